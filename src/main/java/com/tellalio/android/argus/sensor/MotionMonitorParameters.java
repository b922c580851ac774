/*
 * Holds the start settings for motion monitoring: which of GPS, step counter and heart rate are
 * on, plus an initial check-in. It moves them between processes as a Parcel and across restarts
 * through SharedPreferences. writeToParcel and the Parcel constructor pass the three flags in a
 * fixed order, followed by the check-in serialized to bytes by the shared ObjectMapper.
 * toSharedPreferences saves the check-in to a file and stores that file's URI and the flags;
 * fromSharedPreferences rebuilds an object from the first check-in in the file the stored URI
 * points to.
 */
package com.tellalio.android.argus.sensor;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

/**
 * Immutable.
 */
public class MotionMonitorParameters implements Parcelable
{
    private static final String LOG_TAG = "MotionMonitorParameters";

    //--------------------------------------------------------------------------------

    private boolean mGPSEnabled;

    private boolean mStepCounterEnabled;

    private boolean mHeartRateEnabled;

    /**
     * Never null when built by the public constructor. It can be null after unparcelling, when the
     * bytes are missing, empty or fail to deserialize.
     */
    private ICheckIn mInitialCheckIn;

    //--------------------------------------------------------------------------------

    protected MotionMonitorParameters(final Parcel source)
    {
        // The read order must equal the write order in writeToParcel: the three flags, then the
        // nullable byte array.
        mGPSEnabled = ParcelHelper.readBoolean(source);
        mStepCounterEnabled = ParcelHelper.readBoolean(source);
        mHeartRateEnabled = ParcelHelper.readBoolean(source);

        final ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();
        final byte[] rawInitialCheckIn = ParcelHelper.readNullableByteArray(source);
        // An empty array is treated like null and leaves mInitialCheckIn null.
        if (rawInitialCheckIn != null && rawInitialCheckIn.length > 0)
        {
            try
            {
                // Always deserialized as the concrete CheckIn class, whatever ICheckIn type was
                // written.
                mInitialCheckIn = objectMapper.readValue(rawInitialCheckIn, CheckIn.class);
            }
            catch (final Throwable t)
            {
                // A failure is only logged, so a damaged Parcel still yields an object, with a
                // null check-in.
                Log.e(LOG_TAG, "Could not deserialize check in!", t);
            }
        }
    }

    /**
     * The fields are assigned first; a null check-in then makes the constructor throw
     * NullPointerException.
     */
    public MotionMonitorParameters(final boolean GPSEnabled, final boolean stepCounterEnabled, final boolean heartRateEnabled, @NonNull final ICheckIn initialCheckIn)
    {
        mGPSEnabled = GPSEnabled;
        mStepCounterEnabled = stepCounterEnabled;
        mHeartRateEnabled = heartRateEnabled;
        mInitialCheckIn = initialCheckIn;

        if (mInitialCheckIn == null)
        {
            throw new NullPointerException("Initial check in cannot be null!");
        }
    }

    //--------------------------------------------------------------------------------

    /**
     * @return <b>true</b> when GPS is enabled; otherwise, <b>false</b>
     */
    public boolean isGPSEnabled()
    {
        return mGPSEnabled;
    }

    /**
     * @return <b>true</b> when step counter is enabled; otherwise, <b>false</b>
     */
    public boolean isStepCounterEnabled()
    {
        return mStepCounterEnabled;
    }

    /**
     * @return <b>true</b> when heart rate monitor is enabled; otherwise, <b>false</b>
     */
    public boolean isHeartRateEnabled()
    {
        return mHeartRateEnabled;
    }

    /**
     * @return The initial check in.
     */
    public ICheckIn getInitialCheckIn()
    {
        return mInitialCheckIn;
    }

    //--------------------------------------------------------------------------------
    //  Parcelable.
    //--------------------------------------------------------------------------------

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        ParcelHelper.write(dest, mGPSEnabled);
        ParcelHelper.write(dest, mStepCounterEnabled);
        ParcelHelper.write(dest, mHeartRateEnabled);

        final ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();
        byte[] rawInitialCheckIn = null;
        if (mInitialCheckIn != null)
        {
            try
            {
                rawInitialCheckIn = objectMapper.writeValueAsBytes(mInitialCheckIn);
            }
            catch (final Throwable t)
            {
                // On failure rawInitialCheckIn stays null, and the reading side ends up with a
                // null check-in.
                Log.e(LOG_TAG, "Could not serialize check in!", t);
            }
        }
        ParcelHelper.writeNullable(dest, rawInitialCheckIn);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<MotionMonitorParameters> CREATOR = new Creator<MotionMonitorParameters>()
    {
        @Override
        public MotionMonitorParameters createFromParcel(final Parcel source)
        {
            return new MotionMonitorParameters(source);
        }

        @Override
        public MotionMonitorParameters[] newArray(final int size)
        {
            return new MotionMonitorParameters[size];
        }
    };

    //--------------------------------------------------------------------------------

    @Nullable
    public static final MotionMonitorParameters fromSharedPreferences(final SharedPreferences sharedPreferences)
    {
        // Returns null unless the URI key exists and the file yields at least one check-in. For
        // example, a file holding three check-ins gives parameters built from the first; the other
        // two are ignored.
        MotionMonitorParameters motionMonitorParameters = null;

        final String rawCheckInFileUri = sharedPreferences.getString("CheckInFileUri", null);
        if (rawCheckInFileUri != null)
        {
            final ICheckIn[] checkIns = CheckInsSyncService.readCheckInsFromFile(Uri.parse(rawCheckInFileUri));
            if (checkIns != null && checkIns.length > 0)
            {
                // A missing flag key defaults to false.
                final boolean gpsEnabled = sharedPreferences.getBoolean("gpsEnabled", false);
                final boolean stepCounterEnabled = sharedPreferences.getBoolean("stepCounterEnabled", false);
                final boolean heartRateMonitorEnabled = sharedPreferences.getBoolean("heartRateMonitorEnabled", false);
                final ICheckIn initialCheckIn = checkIns[0];
                motionMonitorParameters = new MotionMonitorParameters(gpsEnabled, stepCounterEnabled, heartRateMonitorEnabled, initialCheckIn);
            }
        }

        return motionMonitorParameters;
    }

    /**
     * Writes the check-in to a new file under the app's files directory and points the preferences
     * at it, together with the current flags. It then commits and deletes the file the preferences
     * pointed to before.
     */
    public final void toSharedPreferences(final SharedPreferences sharedPreferences)
    {
        // The old URI is captured before editing, so the previous file can be deleted once the new
        // one is recorded.
        final String oldRawUri = sharedPreferences.getString("CheckInFileUri", null);

        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        if (mInitialCheckIn != null)
        {
            final File filesDirectory = ApplicationContextProvider.getApplicationContext().getFilesDir();
            final Uri fileUri = CheckInsSyncService.writeCheckInToFile(mInitialCheckIn, filesDirectory);

            if (fileUri != null)
            {
                sharedPreferencesEditor.putString("CheckInFileUri", fileUri.toString());
                sharedPreferencesEditor.putBoolean("gpsEnabled", mGPSEnabled);
                sharedPreferencesEditor.putBoolean("stepCounterEnabled", mStepCounterEnabled);
                sharedPreferencesEditor.putBoolean("heartRateMonitorEnabled", mHeartRateEnabled);
            }
            else
            {
                // clear removes every key in this preferences file, not only the four written
                // here. Afterwards fromSharedPreferences returns null.
                sharedPreferencesEditor.clear();
            }
        }
        else
        {
            sharedPreferencesEditor.clear();
        }

        // commit applies the edit synchronously, so the preferences refer to the new file before
        // the old one is deleted below.
        sharedPreferencesEditor.commit();

        //  Delete the old check in file.

        if (oldRawUri != null)
        {
            try
            {
                // Only the path part of the stored URI is used to locate the file; any exception
                // from parsing or deleting is swallowed.
                final File checkInsFile = new File(Uri.parse(oldRawUri).getPath());
                checkInsFile.delete();
            }
            catch (final Throwable t)
            {
                // Failing to delete the old file is ignored.
            }
        }
    }

    //--------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        return "MotionMonitorParameters{" +
                "gpsEnabled=" + mGPSEnabled +
                ", stepCounterEnabled=" + mStepCounterEnabled +
                ", heartRateEnabled=" + mHeartRateEnabled +
                ", initialCheckIn=" + mInitialCheckIn +
                '}';
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        // Using instanceof lets a subclass instance compare equal to this class.
        if (!(o instanceof MotionMonitorParameters)) return false;

        final MotionMonitorParameters that = (MotionMonitorParameters) o;

        if (mGPSEnabled != that.mGPSEnabled) return false;
        if (mHeartRateEnabled != that.mHeartRateEnabled) return false;
        if (mStepCounterEnabled != that.mStepCounterEnabled) return false;
        // Check-ins are compared with equals, and two null check-ins count as equal.
        if (mInitialCheckIn != null ? !mInitialCheckIn.equals(that.mInitialCheckIn) : that.mInitialCheckIn != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the fields with multiplier 31. Example: GPS on, step counter off, heart rate on
        // and a null check-in give 1, then 31, then 962, then 29822.
        int result = (mGPSEnabled ? 1 : 0);
        result = 31 * result + (mStepCounterEnabled ? 1 : 0);
        result = 31 * result + (mHeartRateEnabled ? 1 : 0);
        result = 31 * result + (mInitialCheckIn != null ? mInitialCheckIn.hashCode() : 0);
        return result;
    }

    //--------------------------------------------------------------------------------
}
