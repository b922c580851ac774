/*
 * Binder stub that keeps the sleep-time service's shared runtime state for remote clients:
 * lifecycle state, wake-up times, snooze settings and count, audio player state, device
 * orientation and the current check-in. The service side writes through the plain setters. State,
 * audio player state, device orientation and snooze count changes are pushed to registered remote
 * listeners. Each dispatch iterates over a snapshot of the listener list taken under the object
 * lock and drops listeners whose process has died. Audio control and check-in edits are posted to
 * the SleepTimeHandler, so setHandler must be called first; until then those requests are silently
 * ignored.
 */
package com.tellalio.android.sleeptime.service;

import android.net.Uri;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.utils.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

final class SleepTimeBinder extends ISleepTimeService.Stub {

    private static final String LOG_TAG = "SleepTimeBinder";

    private SleepTimeService.State mState;

    /**
     * Guarded by this object's monitor; register, unregister, clear and the snapshot copy are all
     * synchronized on it.
     */
    private Collection<IOnSleepTimeServiceDataChangedListener> mOnSleepTimeServiceDataChangedListeners = new LinkedList<>();

    private long mEffectiveWakeUpTime;

    private long mWakeUpTime;

    private int mSnoozeDuration;

    private int mWakeUpPhase;

    private SnoozeType mSnoozeType;

    private CheckIn mCheckIn;

    /**
     * Drives both isSnoozing (count above zero) and the automatic snooze shortening in
     * isSnoozeEnabled.
     */
    private int mSnoozeCount;

    private int mAudioPlayerState;

    private int mDeviceOrientation;

    private SleepTimeHandler mHandler;

    /**
     * mSnoozeDuration and mCheckIn stay at their Java defaults, 0 and null.
     */
    public SleepTimeBinder() {
        mSnoozeType = null;
        mAudioPlayerState = 0;
        mState = SleepTimeService.State.IDLE;
        mDeviceOrientation = 0;
        mWakeUpTime = 0L;
        mEffectiveWakeUpTime = 0L;
        mSnoozeCount = 0;
        mWakeUpPhase = 0;
    }

    public void setHandler(SleepTimeHandler handler) {
        mHandler = handler;
    }

    public void setSnoozeTypeAndDuration(SnoozeType snoozeType, int snoozeDuration) {
        mSnoozeType = snoozeType;
        mSnoozeDuration = snoozeDuration;
    }

    public SnoozeType getSnoozeType() {
        return mSnoozeType;
    }

    public int getSnoozeDuration() {
        return mSnoozeDuration;
    }

    @Override
    public String getSnoozeTypeName() throws RemoteException {
        return mSnoozeType != null ? mSnoozeType.name() : null;
    }

    public void setSnoozeCount(int snoozeCount) {
        mSnoozeCount = snoozeCount;
    }

    /**
     * Null snooze type means snooze is off. For AUTOMATIC each earlier snooze takes 2 off the
     * duration: duration 10 with count 3 gives 4, so true; with count 5 it gives 0, so false.
     * Other types only need a positive duration.
     */
    @Override
    public boolean isSnoozeEnabled() throws RemoteException {
        boolean rv = false;
        if (mSnoozeType != null){
            int snoozeDurationInMinutes = mSnoozeDuration;
            if (mSnoozeType == SnoozeType.AUTOMATIC) {
                snoozeDurationInMinutes = mSnoozeDuration - (mSnoozeCount * 2);
            }

            rv = snoozeDurationInMinutes > 0;
        }

        return rv;
    }

    /**
     * The pre-increment makes listeners receive the new count: from 0, listeners get 1 and
     * isSnoozing turns true.
     */
    public void increaseSnoozeCount() {
        dispatchCallOnSnoozeRequestedListeners(mSnoozeType, ++mSnoozeCount);
    }

    @Override
    public int getSnoozeCount() throws RemoteException {
        return mSnoozeCount;
    }

    /**
     * Listeners are notified on every call, even when the value is unchanged.
     */
    public void setAudioPlayerState(int audioPlayerState) {
        mAudioPlayerState = audioPlayerState;
        dispatchCallOnAudioPlayerStateChangedListeners(mAudioPlayerState);
    }

    @Override
    public int getAudioPlayerState() throws RemoteException {
        return mAudioPlayerState;
    }

    @Override
    public long getEffectiveWakeUpTime() throws RemoteException {
        return mEffectiveWakeUpTime;
    }

    public void setEffectiveWakeUpTime(long effectiveWakeUpTime) {
        mEffectiveWakeUpTime = effectiveWakeUpTime;
    }

    @Override
    public boolean isSnoozing() throws RemoteException {
        return mSnoozeCount > 0;
    }

    @Override
    public void pauseAudioPlayer() throws RemoteException {
        // Reading mHandler once into a final local makes the null check and the posted lambda use
        // the same handler, even if setHandler runs in between.
        final SleepTimeHandler handler = mHandler;
        if (handler != null) {
            handler.post(() -> handler.pauseAudioPlayer());
        }
    }

    @Override
    public void resumeAudioPlayer() throws RemoteException {
        final SleepTimeHandler handler = mHandler;
        if (handler != null) {
            handler.post(() -> handler.resumeAudioPlayer());
        }
    }

    @Override
    public synchronized void registerOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException {
        mOnSleepTimeServiceDataChangedListeners.add(listener);
    }

    @Override
    public synchronized void unregisterOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException {
        // Matches on asBinder identity because separate proxy objects for the same remote listener
        // differ, while their binder is the same. Only the first match is removed, so a listener
        // registered twice needs two unregister calls.
        final Iterator<IOnSleepTimeServiceDataChangedListener> it = mOnSleepTimeServiceDataChangedListeners.iterator();
        while (it.hasNext()) {
            if (it.next().asBinder() == listener.asBinder()) {
                it.remove();
                break;
            }
        }
    }

    @Override
    public synchronized void clearOnMotionMonitorServiceDataChangedListeners() throws RemoteException {
        mOnSleepTimeServiceDataChangedListeners.clear();
    }

    @Override
    public void updateCheckInSocialData(String note, Uri imageUri, int privacy) throws RemoteException {
        // The edit runs later on the handler and reads mCheckIn at that point, so a check-in set
        // after this call is the one changed. The version goes up whenever a check-in exists, even
        // if nothing else changes. The note is checked for emptiness before it is trimmed. Privacy
        // is always overwritten.
        if (mHandler != null) {
            mHandler.post(() -> {
                if (mCheckIn != null) {
                    mCheckIn.setVersion(mCheckIn.getVersion() + 1);
                    if (note != null && !note.isEmpty()) {
                        mCheckIn.setNote(note.trim());
                    }

                    if (imageUri != null) {
                        mCheckIn.setProperty("photos", (Object) APIObjectUtils.createPhotoJsonObject(imageUri));
                    }

                    mCheckIn.setPrivacy(privacy);
                }
            });
        }
    }

    /**
     * Allowed moves are IDLE to IDLE or LAUNCHING, LAUNCHING to LAUNCHED or STOPPING, LAUNCHED to
     * STOPPING only, and STOPPING to IDLE, LAUNCHING or LAUNCHED. A rejected move, such as
     * LAUNCHED to LAUNCHING, is logged, leaves mState unchanged, notifies no one and returns
     * false.
     */
    public boolean setState(SleepTimeService.State state) {
        boolean allow = false;
        final SleepTimeService.State oldState = mState;
        switch (oldState){
            case IDLE:
                switch (state){
                    case IDLE:
                    case LAUNCHING:
                        allow = true;
                        break;
                    default:
                        break;
                }
                break;
            case LAUNCHING:
                switch (state){
                    case LAUNCHED:
                    case STOPPING:
                        allow = true;
                        break;
                    default:
                        break;
                }
                break;
            case LAUNCHED:
                switch (state){
                    case STOPPING:
                        allow = true;
                        break;
                    default:
                        break;
                }
                break;
            case STOPPING:
                switch (state){
                    case IDLE:
                    case LAUNCHING:
                    case LAUNCHED:
                        allow = true;
                        break;
                    default:
                        break;
                }
                break;
        }

        if (allow) {
            mState = state;
            // Listeners receive the old state's ordinal and can read the new one through getState.
            // IDLE to IDLE is allowed and still notifies them.
            dispatchCallOnStateChangedListeners(oldState);
        } else {
            Log.e(LOG_TAG, "Cannot move from state " + oldState + " to state " + state);
        }

        return allow;
    }

    @Override
    public int getWakeUpPhase() throws RemoteException {
        return mWakeUpPhase;
    }

    @Override
    public long getWakeUpTime() throws RemoteException {
        return mWakeUpTime;
    }

    public void setWakeUpTimeAndPhase(long wakeUpTime, int wakeUpPhase) {
        mWakeUpTime = wakeUpTime;
        mWakeUpPhase = wakeUpPhase;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
        dispatchCallOnDeviceOrientationChangedListeners(mDeviceOrientation);
    }

    @Override
    public int getDeviceOrientation() throws RemoteException {
        return mDeviceOrientation;
    }

    public void setCheckIn(CheckIn checkIn) {
        mCheckIn = checkIn;
    }

    @Override
    public CheckIn getCheckInWithoutFragments() throws RemoteException {
        CheckIn checkIn = null;
        if (mCheckIn != null) {
            // The secondary values are copied into a new HashMap before editing, so mCheckIn's own
            // secondary map is untouched. The primary map is passed on directly.
            Map<String, Object> primaryValues = mCheckIn.getPrimaryValues();
            Map<String, Object> secondaryValues = new HashMap<>(mCheckIn.getSecondaryValues());
            for (String property: APIObjectUtils.FRAGMENTS_PROPERTIES_SET) {
                // Each fragment property whose value is present and non-null is swapped for its
                // fragment key mapped to 0. An entry holding null is removed without a
                // replacement, because remove then returns null.
                if (secondaryValues.remove(property) != null) {
                    secondaryValues.put(APIObjectUtils.createFragmentForProperty(property), 0);
                }
            }

            checkIn = new CheckIn(primaryValues, secondaryValues);
        }
        return checkIn;
    }

    public SleepTimeService.State getStateEnum() {
        return mState != null ? mState : SleepTimeService.State.IDLE;
    }

    @Override
    public int getState() throws RemoteException {
        // Clients get the enum ordinal, with 0 when unset, so reordering the State constants
        // changes the values clients decode.
        return mState != null ? mState.ordinal() : 0;
    }

    /**
     * Dispatching over a copy means the loops run without holding the lock. Removing a dead
     * listener during dispatch changes only the live list, not the copy being iterated.
     */
    private synchronized Collection<IOnSleepTimeServiceDataChangedListener> getLocalListenersDispatchCollection() {
        return new LinkedList<>(mOnSleepTimeServiceDataChangedListeners);
    }

    private void dispatchCallOnStateChangedListeners(SleepTimeService.State oldState) {
        final Collection<IOnSleepTimeServiceDataChangedListener> listeners = getLocalListenersDispatchCollection();
        for(IOnSleepTimeServiceDataChangedListener listener: listeners) {
            // DeadObjectException is a RemoteException, so the inner catch must come first to
            // unregister the dead listener. Any other RemoteException, including one from that
            // unregister call, is logged by the outer catch, and the loop goes on to the remaining
            // listeners.
            try {
                try {
                    listener.onSleepTimeServiceStateChanged(oldState != null ? oldState.ordinal() : 0);
                } catch(DeadObjectException doe) {
                    unregisterOnSleepTimeServiceDataChangedListener(listener);
                }
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not inform listener!", re);
            }
        }
    }

    private void dispatchCallOnAudioPlayerStateChangedListeners(int audioPlayerState) {
        final Collection<IOnSleepTimeServiceDataChangedListener> listeners = getLocalListenersDispatchCollection();
        for(IOnSleepTimeServiceDataChangedListener listener: listeners) {
            try {
                try {
                    listener.onSleepTimeServiceAudioPlayerStateChanged(audioPlayerState);
                } catch(DeadObjectException doe) {
                    unregisterOnSleepTimeServiceDataChangedListener(listener);
                }
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not inform listener!", re);
            }
        }
    }

    private void dispatchCallOnSnoozeRequestedListeners(SnoozeType snoozeType, int snoozeCount) {
        final Collection<IOnSleepTimeServiceDataChangedListener> listeners = getLocalListenersDispatchCollection();
        for(IOnSleepTimeServiceDataChangedListener listener: listeners) {
            try {
                try {
                    // The snooze type is sent by enum name, or null when none is set, matching
                    // getSnoozeTypeName.
                    listener.onSleepTimeServiceSnoozeRequested(snoozeType != null ? snoozeType.name() : null, snoozeCount);
                } catch(DeadObjectException doe) {
                    unregisterOnSleepTimeServiceDataChangedListener(listener);
                }
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not inform listener!", re);
            }
        }
    }

    private void dispatchCallOnDeviceOrientationChangedListeners(int deviceOrientation) {
        final Collection<IOnSleepTimeServiceDataChangedListener> listeners = getLocalListenersDispatchCollection();
        for(IOnSleepTimeServiceDataChangedListener listener: listeners) {
            try {
                try {
                    listener.onDeviceOrientationChanged(deviceOrientation);
                } catch(DeadObjectException doe) {
                    unregisterOnSleepTimeServiceDataChangedListener(listener);
                }
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not inform listener!", re);
            }
        }
    }
}
