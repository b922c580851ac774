/*
 * Holds the settings of one sleep-time alarm: the initial check-in, wake-up time and phase, snooze
 * type and duration, ringtone name, vibration flag, preferred volume, and two opaque byte-array
 * states. It can be written to and read from a Parcel, and saved to or loaded from
 * SharedPreferences. The public constructors reject a missing check-in or an unknown ringtone, but
 * the Parcel path does not check them. In a Parcel the check-in is encoded with the shared Smile
 * mapper. In preferences it is stored as a JSON string, and the byte arrays as Base64 text.
 */
package com.tellalio.android.sleeptime.service;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.sleeptime.media.SleepTimeAlarmReferences;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;

public class SleepTimeParameters implements Parcelable {

    private static final String LOG_TAG = "SleepTimeParameters";

    /**
     * These keys are shared by fromSharedPreferences, toSharedPreferencesEditor and clearEditor.
     * Renaming one leaves data already stored under the old key unread.
     */
    static final String SHARED_PREFERENCES_PARAMETER_CHECK_IN = "checkIn";
    static final String SHARED_PREFERENCES_PARAMETER_WAKE_UP_TIME = "wakeUpTime";
    static final String SHARED_PREFERENCES_PARAMETER_WAKE_UP_PHASE= "wakeUpPhase";
    static final String SHARED_PREFERENCES_PARAMETER_SNOOZE_TYPE = "snoozeType";
    static final String SHARED_PREFERENCES_PARAMETER_SNOOZE_DURATION = "snoozeDuration";
    static final String SHARED_PREFERENCES_PARAMETER_RINGTONE_NAME = "ringtoneName";
    static final String SHARED_PREFERENCES_PARAMETER_VIBRATION_ENABLED = "vibrationEnabled";
    static final String SHARED_PREFERENCES_PARAMETER_SLEEP_TIME_STATE = "sleepTimeState";
    static final String SHARED_PREFERENCES_PARAMETER_MOTION_DETECTOR_STATE =
            "motionDetectorState";
    static final String SHARED_PREFERENCES_PARAMETER_PREFERRED_RINGTONE_VOLUME =
            "preferredAlarmVolume";

    /**
     * Parcelable requires this factory; it delegates to the Parcel constructor, so the read order
     * there decides the result.
     */
    public static final Parcelable.Creator<SleepTimeParameters> CREATOR =
            new Parcelable.Creator<SleepTimeParameters>() {
        @Override
        public SleepTimeParameters createFromParcel(Parcel source) {
            return new SleepTimeParameters(source);
        }

        @Override
        public SleepTimeParameters[] newArray(int size) {
            return new SleepTimeParameters[size];
        }
    };

    protected ICheckIn mInitialCheckIn;
    protected long mWakeUpTime;
    protected int mWakeUpPhase;
    protected SnoozeType mSnoozeType;
    protected int mSnoozeDuration;
    /**
     * Opaque, possibly null, and kept by reference: the constructor stores the array it is given
     * and the getter returns the same array.
     */
    protected byte[] mMotionDetectionState;
    protected byte[] mSleepTimeState;
    protected String mRingtoneName;
    protected boolean mVibrationEnabled;
    protected int mPreferredRingtoneVolume;

    /**
     * Leaves every field at its default and skips the null and ringtone checks of the public
     * constructors.
     */
    protected SleepTimeParameters() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one method must
     * be mirrored in the other. A null or empty check-in array, or a failed decode, leaves
     * mInitialCheckIn null after logging, so an instance from a Parcel may lack the check-in the
     * public constructors insist on.
     */
    protected SleepTimeParameters(Parcel source) {
        ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();

        byte[] rawCheckIn = ParcelHelper.readNullableByteArray(source);

        if (rawCheckIn != null && rawCheckIn.length > 0) {

            try {
                mInitialCheckIn = objectMapper.readValue(rawCheckIn, CheckIn.class);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not deserialize check in!", t);
            }
        }

        mWakeUpTime = source.readLong();
        mWakeUpPhase = source.readInt();

        String snoozeType = ParcelHelper.readNullableString(source);
        // The snooze type travels as its name() string; null stands for no snooze type.
        mSnoozeType = snoozeType != null ? SnoozeType.valueOf(snoozeType) : null;
        mSnoozeDuration = source.readInt();
        mPreferredRingtoneVolume = source.readInt();
        mMotionDetectionState = ParcelHelper.readNullableByteArray(source);
        mSleepTimeState = ParcelHelper.readNullableByteArray(source);

        mRingtoneName = ParcelHelper.readNullableString(source);
        mVibrationEnabled = ParcelHelper.readBoolean(source);
    }

    /**
     * Same as the full constructor, with both state arrays null.
     */
    public SleepTimeParameters(@NonNull ICheckIn initialCheckIn, long wakeUpTime, int wakeUpPhase,
            SnoozeType snoozeType, int snoozeDuration, int preferredRingtoneVolume,
            String ringtoneName, boolean vibrationEnabled) {

        this(initialCheckIn, wakeUpTime, wakeUpPhase, snoozeType, snoozeDuration,
                preferredRingtoneVolume, ringtoneName, vibrationEnabled, null, null);
    }

    /**
     * Validates before assigning the other fields. A null check-in, a null ringtone name, or a
     * name missing from SleepTimeAlarmReferences.RESOURCES_MAP each throws NullPointerException.
     */
    public SleepTimeParameters(@NonNull ICheckIn initialCheckIn, long wakeUpTime, int wakeUpPhase,
            SnoozeType snoozeType, int snoozeDuration, int preferredRingtoneVolume,
            String ringtoneName, boolean vibrationEnabled, byte[] motionDetectorState,
            byte[] sleepTimeState) {

        this.mInitialCheckIn = initialCheckIn;

        if (this.mInitialCheckIn == null) {
            throw new NullPointerException("Initial check in cannot be null!");
        }

        this.mRingtoneName = ringtoneName;

        if (this.mRingtoneName == null) {
            throw new NullPointerException("Ringtone name cannot be null!");
        }

        // SleepTimeMediaPlayerHandler.play looks up the ringtone name in this same map. An unknown
        // name is reported as NullPointerException here.
        if (SleepTimeAlarmReferences.RESOURCES_MAP.get(this.mRingtoneName) == null) {
            throw new NullPointerException("Ringtone name is not referenced from " +
                    "SleepTimeAlarmReferences!");
        }

        this.mWakeUpTime = wakeUpTime;
        this.mWakeUpPhase = wakeUpPhase;
        this.mSnoozeType = snoozeType;
        this.mSnoozeDuration = snoozeDuration;
        this.mPreferredRingtoneVolume = preferredRingtoneVolume;
        this.mMotionDetectionState = motionDetectorState;
        this.mSleepTimeState = sleepTimeState;
        this.mVibrationEnabled = vibrationEnabled;
    }

    public ICheckIn getCheckIn() {
        return mInitialCheckIn;
    }

    public long getWakeUpTime() {
        return mWakeUpTime;
    }

    public int getWakeUpPhase() {
        return mWakeUpPhase;
    }

    @Nullable
    public SnoozeType getSnoozeType() {
        return mSnoozeType;
    }

    public int getSnoozeDuration() {
        return mSnoozeDuration;
    }

    public int getPreferredRingtoneVolume() {
        return mPreferredRingtoneVolume;
    }

    public String getRingtoneName() {
        return mRingtoneName;
    }

    public boolean isVibrationEnabled() {
        return mVibrationEnabled;
    }

    public byte[] getSleepTimeState() {
        return mSleepTimeState;
    }

    public byte[] getMotionDetectionState() {
        return mMotionDetectionState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A failed Smile encoding is logged and written as null, so the reading side ends up with a
     * null check-in rather than an error.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();

        byte[] rawCheckIn = null;

        if (mInitialCheckIn != null) {

            try {
                rawCheckIn = objectMapper.writeValueAsBytes(mInitialCheckIn);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not serialize check in!", t);
            }
        }

        // The order of these writes is the wire format read by the Parcel constructor; the two
        // must change together.
        ParcelHelper.writeNullable(dest, rawCheckIn);
        dest.writeLong(mWakeUpTime);
        dest.writeInt(mWakeUpPhase);
        ParcelHelper.writeNullable(dest, mSnoozeType != null ? mSnoozeType.name() : null);
        dest.writeInt(mSnoozeDuration);
        dest.writeInt(mPreferredRingtoneVolume);
        ParcelHelper.writeNullable(dest, mMotionDetectionState);
        ParcelHelper.writeNullable(dest, mSleepTimeState);

        ParcelHelper.writeNullable(dest, mRingtoneName);
        ParcelHelper.write(dest, mVibrationEnabled);
    }

    /**
     * Returns null when no check-in is stored or its JSON cannot be decoded. Missing numeric keys
     * fall back to 0, the volume to 100, vibration to false, and the snooze type to null. A stored
     * check-in without a ringtone name makes the constructor throw NullPointerException rather
     * than return null.
     */
    @Nullable
    public static SleepTimeParameters fromSharedPreferences(SharedPreferences sharedPreferences) {
        SleepTimeParameters rv = null;

        String rawCheckIn = sharedPreferences.getString(SHARED_PREFERENCES_PARAMETER_CHECK_IN,
                null);

        if (rawCheckIn != null) {
            ICheckIn checkIn = null;
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();

            try {
                checkIn = objectMapper.readValue(rawCheckIn, CheckIn.class);
            } catch (IOException ioException) {
                Log.e(LOG_TAG, "Could not decode CheckIn!", ioException);
            }

            if (checkIn != null) {
                long wakeUpTime = sharedPreferences.getLong(SHARED_PREFERENCES_PARAMETER_WAKE_UP_TIME,
                        0L);
                int wakeUpPhase = sharedPreferences.getInt(SHARED_PREFERENCES_PARAMETER_WAKE_UP_PHASE,
                        0);
                String snoozeType = sharedPreferences.getString(SHARED_PREFERENCES_PARAMETER_SNOOZE_TYPE,
                        null);
                int snoozeDuration = sharedPreferences.getInt(SHARED_PREFERENCES_PARAMETER_SNOOZE_DURATION,
                        0);
                // 100 matches the default mPreferedAlarmVolume in SleepTimeMediaPlayerHandler,
                // that is the full stream maximum.
                int mPreferredRingtoneVolume = sharedPreferences.getInt(SHARED_PREFERENCES_PARAMETER_PREFERRED_RINGTONE_VOLUME,
                        100);
                String ringtoneName = sharedPreferences.getString(SHARED_PREFERENCES_PARAMETER_RINGTONE_NAME,
                        null);
                boolean vibrationsEnabled = sharedPreferences.getBoolean(SHARED_PREFERENCES_PARAMETER_VIBRATION_ENABLED,
                        false);

                byte[] motionDetectorState = null;
                byte[] sleepTimeState = null;

                String state = sharedPreferences.getString(SHARED_PREFERENCES_PARAMETER_MOTION_DETECTOR_STATE,
                        null);

                if (state != null) {
                    // NO_WRAP matches the flag used when encoding in toSharedPreferencesEditor.
                    motionDetectorState = Base64.decode(state, Base64.NO_WRAP);
                }

                state = sharedPreferences.getString(SHARED_PREFERENCES_PARAMETER_SLEEP_TIME_STATE,
                        null);

                if (state != null) {
                    sleepTimeState = Base64.decode(state, Base64.NO_WRAP);
                }

                rv = new SleepTimeParameters(
                        checkIn, wakeUpTime, wakeUpPhase,
                        snoozeType != null ? SnoozeType.valueOf(snoozeType) : null,
                        snoozeDuration,
                        mPreferredRingtoneVolume,
                        ringtoneName,
                        vibrationsEnabled,
                        motionDetectorState, sleepTimeState);
            }
        }

        return rv;
    }

    /**
     * Only stages changes on the editor; the caller must still commit or apply it. If the check-in
     * is null, or cannot be encoded as JSON, every key is removed instead, so
     * fromSharedPreferences then returns null.
     */
    public void toSharedPreferencesEditor(SharedPreferences.Editor editor) {

        if (mInitialCheckIn != null) {

            String rawCheckIn = null;

            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();

            try {
                rawCheckIn = objectMapper.writeValueAsString(mInitialCheckIn);
            } catch (IOException ioException) {
                Log.e(LOG_TAG, "Could not encode CheckIn!", ioException);
            }

            if (rawCheckIn != null) {
                editor.putString(SHARED_PREFERENCES_PARAMETER_CHECK_IN, rawCheckIn);
                editor.putLong(SHARED_PREFERENCES_PARAMETER_WAKE_UP_TIME, mWakeUpTime);
                editor.putInt(SHARED_PREFERENCES_PARAMETER_WAKE_UP_PHASE, mWakeUpPhase);
                editor.putString(SHARED_PREFERENCES_PARAMETER_SNOOZE_TYPE,
                        mSnoozeType != null ? mSnoozeType.name() : null);
                editor.putInt(SHARED_PREFERENCES_PARAMETER_SNOOZE_DURATION, mSnoozeDuration);
                editor.putInt(SHARED_PREFERENCES_PARAMETER_PREFERRED_RINGTONE_VOLUME,
                        mPreferredRingtoneVolume);
                editor.putString(SHARED_PREFERENCES_PARAMETER_RINGTONE_NAME, mRingtoneName);
                editor.putBoolean(SHARED_PREFERENCES_PARAMETER_VIBRATION_ENABLED, mVibrationEnabled);

                // A null state removes its key, so a blob from an earlier session does not survive
                // into the next load.
                if (mMotionDetectionState != null) {
                    editor.putString(SHARED_PREFERENCES_PARAMETER_MOTION_DETECTOR_STATE,
                            Base64.encodeToString(mMotionDetectionState, Base64.NO_WRAP));
                } else {
                    editor.remove(SHARED_PREFERENCES_PARAMETER_MOTION_DETECTOR_STATE);
                }

                if (mSleepTimeState != null) {
                    editor.putString(SHARED_PREFERENCES_PARAMETER_SLEEP_TIME_STATE,
                            Base64.encodeToString(mSleepTimeState, Base64.NO_WRAP));
                } else {
                    editor.remove(SHARED_PREFERENCES_PARAMETER_SLEEP_TIME_STATE);
                }

            } else {
                clearEditor(editor);
            }

        } else {
            clearEditor(editor);
        }
    }

    /**
     * Removes all ten keys. A new key constant must be added here too, or it will outlive a
     * cleared session.
     */
    private static void clearEditor(SharedPreferences.Editor editor) {
        editor.remove(SHARED_PREFERENCES_PARAMETER_CHECK_IN);
        editor.remove(SHARED_PREFERENCES_PARAMETER_WAKE_UP_TIME);
        editor.remove(SHARED_PREFERENCES_PARAMETER_WAKE_UP_PHASE);
        editor.remove(SHARED_PREFERENCES_PARAMETER_SNOOZE_TYPE);
        editor.remove(SHARED_PREFERENCES_PARAMETER_SNOOZE_DURATION);
        editor.remove(SHARED_PREFERENCES_PARAMETER_RINGTONE_NAME);
        editor.remove(SHARED_PREFERENCES_PARAMETER_VIBRATION_ENABLED);
        editor.remove(SHARED_PREFERENCES_PARAMETER_MOTION_DETECTOR_STATE);
        editor.remove(SHARED_PREFERENCES_PARAMETER_SLEEP_TIME_STATE);
        editor.remove(SHARED_PREFERENCES_PARAMETER_PREFERRED_RINGTONE_VOLUME);
    }

    /**
     * Compares every field, including the state arrays by content through Arrays.equals. A
     * check-in is compared through its own equals, and two null values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean rv = false;

        if (this == o) {
            rv = true;
        } else if (o instanceof SleepTimeParameters) {
            SleepTimeParameters that = (SleepTimeParameters) o;

            rv = this.mWakeUpTime == that.mWakeUpTime &&
                    this.mWakeUpPhase == that.mWakeUpPhase &&
                    this.mSnoozeDuration == that.mSnoozeDuration &&
                    this.mVibrationEnabled == that.mVibrationEnabled &&
                    this.mPreferredRingtoneVolume == that.mPreferredRingtoneVolume &&
                    (this.mInitialCheckIn != null ? this.mInitialCheckIn.equals(that.mInitialCheckIn) : that.mInitialCheckIn == null) &&
                    this.mSnoozeType == that.mSnoozeType &&
                    Arrays.equals(this.mMotionDetectionState, that.mMotionDetectionState) &&
                    Arrays.equals(this.mSleepTimeState, that.mSleepTimeState) &&
                    (this.mRingtoneName != null ? this.mRingtoneName.equals(that.mRingtoneName) : that.mRingtoneName == null);
        }

        return rv;
    }

    /**
     * Combines the same fields as equals, each step multiplying by 31. The long is folded by
     * XOR-ing its halves; for example 0x100000002 becomes (int)(0x100000002 ^ 0x1) = 3.
     */
    @Override
    public int hashCode() {
        int result = mInitialCheckIn != null ? mInitialCheckIn.hashCode() : 0;
        result = 31 * result + (int) (mWakeUpTime ^ (mWakeUpTime >>> 32));
        result = 31 * result + mWakeUpPhase;
        result = 31 * result + (mSnoozeType != null ? mSnoozeType.hashCode() : 0);
        result = 31 * result + mSnoozeDuration;
        result = 31 * result + (mMotionDetectionState != null ? Arrays.hashCode(mMotionDetectionState)
                : 0);
        result = 31 * result + (mSleepTimeState != null ? Arrays.hashCode(mSleepTimeState) : 0);
        result = 31 * result + (mRingtoneName != null ? mRingtoneName.hashCode() : 0);
        result = 31 * result + (mVibrationEnabled ? 1 : 0);
        result = 31 * result + mPreferredRingtoneVolume;
        return result;
    }

    /**
     * The two state arrays are left out of the text.
     */
    @Override
    public String toString() {
        return "SleepTimeParameters{" +
                "mRingtoneName='" + mRingtoneName + '\'' +
                ", mVibrationEnabled=" + mVibrationEnabled +
                ", mPreferredRingtoneVolume=" + mPreferredRingtoneVolume +
                ", mInitialCheckIn=" + mInitialCheckIn +
                ", mWakeUpTime=" + mWakeUpTime +
                ", mWakeUpPhase=" + mWakeUpPhase +
                ", mSnoozeType=" + mSnoozeType +
                ", mSnoozeDuration=" + mSnoozeDuration +
                '}';
    }
}
