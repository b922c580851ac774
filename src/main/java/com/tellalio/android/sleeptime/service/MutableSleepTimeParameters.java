/*
 * Mutable variant of SleepTimeParameters: it adds setters that write straight into the parent's
 * protected fields, and it offers several ways to build one: from a Parcel, by copying an existing
 * instance, or from SharedPreferences. It adds no fields of its own, so parcelling goes entirely
 * through the parent and the Parcel layout is the parent's. It can be copied from a read-only
 * instance, changed in place, and then handed on wherever a SleepTimeParameters is expected.
 */
package com.tellalio.android.sleeptime.service;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;

class MutableSleepTimeParameters extends SleepTimeParameters {

    /**
     * Parcelable needs this CREATOR so that unparcelling yields this mutable subclass rather than
     * the parent type; both methods just delegate to the Parcel constructor or array allocation.
     */
    public static final Parcelable.Creator<MutableSleepTimeParameters> CREATOR = new Creator<MutableSleepTimeParameters>() {
        @Override
        public MutableSleepTimeParameters createFromParcel(Parcel source) {
            return new MutableSleepTimeParameters(source);
        }

        @Override
        public MutableSleepTimeParameters[] newArray(int size) {
            return new MutableSleepTimeParameters[size];
        }
    };

    protected MutableSleepTimeParameters(Parcel source) {
        super(source);
    }

    /**
     * Copies every getter value of the original into a new instance. The CheckIn is rebuilt as a
     * new object from the original's primary and secondary values instead of reusing the
     * original's CheckIn reference.
     */
    public MutableSleepTimeParameters(SleepTimeParameters original) {
        this(
                new CheckIn(original.getCheckIn().getPrimaryValues(), original.getCheckIn().getSecondaryValues())
                , original.getWakeUpTime()
                , original.getWakeUpPhase()
                , original.getSnoozeType()
                , original.getSnoozeDuration()
                , original.getPreferredRingtoneVolume()
                , original.getRingtoneName()
                , original.isVibrationEnabled()
                , original.getMotionDetectionState()
                , original.getSleepTimeState()
        );
    }

    /**
     * Convenience form with no saved motion detection or sleep time state; both byte arrays are
     * passed on as null.
     */
    public MutableSleepTimeParameters(@NonNull CheckIn initialCheckIn, long wakeUpTime,
            int wakeUpPhase, SnoozeType snoozeType, int snoozeDuration,
            int preferredRingtoneVolume, String ringtoneName, boolean vibrationEnabled) {
        this(initialCheckIn
                , wakeUpTime
                , wakeUpPhase
                , snoozeType
                , snoozeDuration
                , preferredRingtoneVolume
                , ringtoneName
                , vibrationEnabled
                , null
                , null
        );
    }

    public MutableSleepTimeParameters(@NonNull CheckIn initialCheckIn, long wakeUpTime,
            int wakeUpPhase, SnoozeType snoozeType, int snoozeDuration,
            int preferredRingtoneVolume, String ringtoneName, boolean vibrationEnabled,
            byte[] motionDetectorState, byte[] sleepTimeState) {
        super(initialCheckIn, wakeUpTime, wakeUpPhase, snoozeType, snoozeDuration,
                preferredRingtoneVolume, ringtoneName, vibrationEnabled, motionDetectorState,
                sleepTimeState);
    }

    @Override
    public CheckIn getCheckIn() {
        //noinspection RedundantCast
        return (CheckIn) super.getCheckIn();
    }

    /**
     * Replaces the check-in reference held in the parent's field; later getCheckIn calls return
     * this object.
     */
    public void setInitialCheckIn(CheckIn checkIn) {
        mInitialCheckIn = checkIn;
    }

    public void setWakeUpTime(long wakeUpTime) {
        mWakeUpTime = wakeUpTime;
    }

    public void setWakeUpPhase(int wakeUpPhase) {
        mWakeUpPhase = wakeUpPhase;
    }

    /**
     * Stores the given array reference as is, so later writes by the caller to that array show
     * through this instance.
     */
    public void setMotionDetectionState(byte[] motionDetectionState) {
        mMotionDetectionState = motionDetectionState;
    }

    public void setSleepTimeState(byte[] sleepTimeState) {
        mSleepTimeState = sleepTimeState;
    }

    public void setRingtoneName(String ringtoneName) {
        mRingtoneName = ringtoneName;
    }

    public void setSnoozeDuration(int snoozeDuration) {
        mSnoozeDuration = snoozeDuration;
    }

    public void setVibrationEnabled(boolean vibrationEnabled) {
        mVibrationEnabled = vibrationEnabled;
    }

    /**
     * Writes the field that the copy constructor reads back through getPreferredRingtoneVolume.
     */
    public void setPreferredAlarmVolume(int volume) {
        mPreferredRingtoneVolume = volume;
    }

    public void setSnoozeType(SnoozeType snoozeType) {
        mSnoozeType = snoozeType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Returns null when the parent finds no stored parameters; otherwise it wraps the loaded
     * instance through the copy constructor.
     */
    @Nullable
    public static MutableSleepTimeParameters fromSharedPreferences(SharedPreferences sharedPreferences) {
        MutableSleepTimeParameters rv = null;
        final SleepTimeParameters sleepTimeParameters = SleepTimeParameters.fromSharedPreferences(sharedPreferences);
        if (sleepTimeParameters != null) {
            rv = new MutableSleepTimeParameters(sleepTimeParameters);
        }
        return rv;
    }
}
