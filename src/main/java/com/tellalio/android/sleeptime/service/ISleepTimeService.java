/*
 * Binder contract for reading the service's snooze, wake-up, audio, orientation and check-in
 * state, pausing or resuming its audio player, managing listener callbacks, and updating check-in
 * social data. Stub.onTransact rejects codes outside its range, checks the token once, and then
 * dispatches to the implementation. It writes the exception header before any return value. Proxy
 * builds each request with request, sends it with call, and reads the value through callInt,
 * callLong or a direct read. Booleans travel as ints, and the nullable Uri and CheckIn are each
 * sent with a leading presence flag.
 */
package com.tellalio.android.sleeptime.service;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.tellalio.android.argus.api.model.CheckIn;

/**
 * Binder contract of the Sleep Time service. In the same process asInterface returns the service's
 * own binder; from another process calls go through the Proxy, whose parcel layout matches the
 * Stub's onTransact.
 */
public interface ISleepTimeService extends IInterface {

    String getSnoozeTypeName() throws RemoteException;

    boolean isSnoozeEnabled() throws RemoteException;

    int getSnoozeCount() throws RemoteException;

    int getAudioPlayerState() throws RemoteException;

    long getEffectiveWakeUpTime() throws RemoteException;

    boolean isSnoozing() throws RemoteException;

    void pauseAudioPlayer() throws RemoteException;

    void resumeAudioPlayer() throws RemoteException;

    /**
     * The listener travels as a binder. On the service side it arrives as the same object
     * in-process, or as a listener Proxy from another process.
     */
    void registerOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException;

    void unregisterOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException;

    void clearOnMotionMonitorServiceDataChangedListeners() throws RemoteException;

    /**
     * imageUri may be null; it is marked with a flag int rather than written.
     */
    void updateCheckInSocialData(String note, Uri imageUri, int privacy) throws RemoteException;

    int getWakeUpPhase() throws RemoteException;

    long getWakeUpTime() throws RemoteException;

    int getDeviceOrientation() throws RemoteException;

    /**
     * May return null, which is sent as a zero flag with no CheckIn data.
     */
    CheckIn getCheckInWithoutFragments() throws RemoteException;

    int getState() throws RemoteException;

    abstract class Stub extends Binder implements ISleepTimeService {
        /**
         * Used as the interface token on every request and checked once per call in onTransact.
         */
        private static final String DESCRIPTOR = "com.tellalio.android.sleeptime.service.ISleepTimeService";

        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 16.
         * onTransact's range check depends on this, so a new code placed after getState means
         * widening that check.
         */
        static final int TRANSACTION_getSnoozeTypeName = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isSnoozeEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getSnoozeCount = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getAudioPlayerState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getEffectiveWakeUpTime = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isSnoozing = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_pauseAudioPlayer = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_resumeAudioPlayer = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_clearListeners = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_updateCheckInSocialData = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getWakeUpPhase = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getWakeUpTime = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getDeviceOrientation = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getCheckInWithoutFragments = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 16;

        /**
         * Lets queryLocalInterface find this object, so in-process callers skip the Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local binder gives the service object, and anything else
         * gives a Proxy.
         */
        public static ISleepTimeService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISleepTimeService) {
                return (ISleepTimeService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the range check, and without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's own handling, so the token check
            // below runs only for calls defined here.
            if (code < TRANSACTION_getSnoozeTypeName || code > TRANSACTION_getState) {
                return super.onTransact(code, data, reply, flags);
            }
            // One check covers every code in the range. A mismatched token throws
            // SecurityException before any method runs.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getSnoozeTypeName: {
                    String rv = getSnoozeTypeName();
                    // The header goes before the value, because the proxy's readException consumes
                    // it before the proxy reads the result.
                    reply.writeNoException();
                    reply.writeString(rv);
                    break;
                }
                case TRANSACTION_isSnoozeEnabled: {
                    boolean rv = isSnoozeEnabled();
                    reply.writeNoException();
                    // A boolean is sent as 1 or 0; the proxy treats any nonzero value as true.
                    reply.writeInt(rv ? 1 : 0);
                    break;
                }
                case TRANSACTION_getSnoozeCount: {
                    int rv = getSnoozeCount();
                    reply.writeNoException();
                    reply.writeInt(rv);
                    break;
                }
                case TRANSACTION_getAudioPlayerState: {
                    int rv = getAudioPlayerState();
                    reply.writeNoException();
                    reply.writeInt(rv);
                    break;
                }
                case TRANSACTION_getEffectiveWakeUpTime: {
                    long rv = getEffectiveWakeUpTime();
                    reply.writeNoException();
                    reply.writeLong(rv);
                    break;
                }
                case TRANSACTION_isSnoozing: {
                    boolean rv = isSnoozing();
                    reply.writeNoException();
                    reply.writeInt(rv ? 1 : 0);
                    break;
                }
                case TRANSACTION_pauseAudioPlayer:
                    pauseAudioPlayer();
                    reply.writeNoException();
                    break;
                case TRANSACTION_resumeAudioPlayer:
                    resumeAudioPlayer();
                    reply.writeNoException();
                    break;
                case TRANSACTION_registerListener:
                    // Turns the received binder back into a listener: the caller's own object
                    // in-process, a listener Proxy across processes, and null for a null binder.
                    registerOnSleepTimeServiceDataChangedListener(
                            IOnSleepTimeServiceDataChangedListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterListener:
                    unregisterOnSleepTimeServiceDataChangedListener(
                            IOnSleepTimeServiceDataChangedListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_clearListeners:
                    clearOnMotionMonitorServiceDataChangedListeners();
                    reply.writeNoException();
                    break;
                case TRANSACTION_updateCheckInSocialData: {
                    String note = data.readString();
                    // Reads note, flag, Uri and privacy in the proxy's write order. A zero flag
                    // means no Uri data follows, and imageUri stays null.
                    Uri imageUri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    int privacy = data.readInt();
                    updateCheckInSocialData(note, imageUri, privacy);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getWakeUpPhase: {
                    int rv = getWakeUpPhase();
                    reply.writeNoException();
                    reply.writeInt(rv);
                    break;
                }
                case TRANSACTION_getWakeUpTime: {
                    long rv = getWakeUpTime();
                    reply.writeNoException();
                    reply.writeLong(rv);
                    break;
                }
                case TRANSACTION_getDeviceOrientation: {
                    int rv = getDeviceOrientation();
                    reply.writeNoException();
                    reply.writeInt(rv);
                    break;
                }
                case TRANSACTION_getCheckInWithoutFragments: {
                    CheckIn rv = getCheckInWithoutFragments();
                    reply.writeNoException();
                    // A flag of 1 is followed by the CheckIn parcel, and 0 stands for null.
                    // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                    // return value.
                    if (rv != null) {
                        reply.writeInt(1);
                        rv.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case TRANSACTION_getState: {
                    int rv = getState();
                    reply.writeNoException();
                    reply.writeInt(rv);
                    break;
                }
                default:
                    break;
            }
            // Returns true for every code in the range, after its case has written the reply.
            return true;
        }

        private static class Proxy implements ISleepTimeService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call; the reply is returned positioned after the exception header and must
             * be recycled by the caller.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // If the transaction or readException throws, the reply is recycled here and the
                // exception is rethrown. The request parcel is recycled on every path, so callers
                // must not reuse it.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Used for calls that take no arguments and return an int, including booleans, which
             * are then compared with zero. The reply is recycled after the read, even if the read
             * throws.
             */
            private int callInt(int code) throws RemoteException {
                Parcel reply = call(code, request());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Same pattern as callInt, for the two long-valued calls.
             */
            private long callLong(int code) throws RemoteException {
                Parcel reply = call(code, request());
                try {
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * The reply holds only the exception header, so it is recycled as soon as call
             * returns.
             */
            private void callVoid(int code, Parcel data) throws RemoteException {
                call(code, data).recycle();
            }

            @Override
            public String getSnoozeTypeName() throws RemoteException {
                // The string is read directly from the reply, which is then recycled; the value
                // may be null if the service returned null.
                Parcel reply = call(TRANSACTION_getSnoozeTypeName, request());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isSnoozeEnabled() throws RemoteException {
                // Any nonzero int counts as true.
                return callInt(TRANSACTION_isSnoozeEnabled) != 0;
            }

            @Override
            public int getSnoozeCount() throws RemoteException {
                return callInt(TRANSACTION_getSnoozeCount);
            }

            @Override
            public int getAudioPlayerState() throws RemoteException {
                return callInt(TRANSACTION_getAudioPlayerState);
            }

            @Override
            public long getEffectiveWakeUpTime() throws RemoteException {
                return callLong(TRANSACTION_getEffectiveWakeUpTime);
            }

            @Override
            public boolean isSnoozing() throws RemoteException {
                return callInt(TRANSACTION_isSnoozing) != 0;
            }

            @Override
            public void pauseAudioPlayer() throws RemoteException {
                callVoid(TRANSACTION_pauseAudioPlayer, request());
            }

            @Override
            public void resumeAudioPlayer() throws RemoteException {
                callVoid(TRANSACTION_resumeAudioPlayer, request());
            }

            @Override
            public void registerOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException {
                Parcel data = request();
                // A null listener is written as a null binder, which the Stub turns back into a
                // null listener.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                callVoid(TRANSACTION_registerListener, data);
            }

            @Override
            public void unregisterOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                callVoid(TRANSACTION_unregisterListener, data);
            }

            @Override
            public void clearOnMotionMonitorServiceDataChangedListeners() throws RemoteException {
                callVoid(TRANSACTION_clearListeners, request());
            }

            @Override
            public void updateCheckInSocialData(String note, Uri imageUri, int privacy) throws RemoteException {
                Parcel data = request();
                data.writeString(note);
                // The flag lets the Stub tell a null Uri from a present one. Example: a null
                // imageUri writes note, 0, privacy.
                if (imageUri != null) {
                    data.writeInt(1);
                    imageUri.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeInt(privacy);
                callVoid(TRANSACTION_updateCheckInSocialData, data);
            }

            @Override
            public int getWakeUpPhase() throws RemoteException {
                return callInt(TRANSACTION_getWakeUpPhase);
            }

            @Override
            public long getWakeUpTime() throws RemoteException {
                return callLong(TRANSACTION_getWakeUpTime);
            }

            @Override
            public int getDeviceOrientation() throws RemoteException {
                return callInt(TRANSACTION_getDeviceOrientation);
            }

            @Override
            public CheckIn getCheckInWithoutFragments() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCheckInWithoutFragments, request());
                try {
                    // A zero flag gives null. Otherwise the CheckIn is built from the rest of the
                    // reply.
                    return reply.readInt() != 0 ? CheckIn.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                return callInt(TRANSACTION_getState);
            }
        }
    }
}
