/*
 * Binder contract through which the service pushes four kinds of notification to a bound client. A
 * client object extends Stub, whose onTransact decodes each incoming code and calls the matching
 * method. The service side wraps a client's binder with asInterface and calls through Proxy. Each
 * Proxy method writes the interface token and then its arguments, transacts synchronously with
 * flags 0, and reads back only the exception header.
 */
package com.tellalio.android.sleeptime.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks from the Sleep Time service to its bound clients: the previous service state (an
 * ordinal of SleepTimeService.State), the alarm player state (1 = playing), a snooze (type name and
 * new count) and the device orientation (1 = face down).
 */
public interface IOnSleepTimeServiceDataChangedListener extends IInterface {

    void onSleepTimeServiceStateChanged(int oldState) throws RemoteException;

    void onSleepTimeServiceAudioPlayerStateChanged(int audioPlayerState) throws RemoteException;

    void onSleepTimeServiceSnoozeRequested(String snoozeTypeName, int snoozeCount) throws RemoteException;

    void onDeviceOrientationChanged(int deviceOrientation) throws RemoteException;

    abstract class Stub extends Binder implements IOnSleepTimeServiceDataChangedListener {
        /**
         * Written as the interface token by every Proxy request and checked by enforceInterface,
         * so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.tellalio.android.sleeptime.service.IOnSleepTimeServiceDataChangedListener";

        /**
         * Stub and Proxy share these codes, so each code maps to the same method on both ends.
         */
        static final int TRANSACTION_onSleepTimeServiceStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onSleepTimeServiceAudioPlayerStateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onSleepTimeServiceSnoozeRequested = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onDeviceOrientationChanged = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface returns it to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in the same process gives the listener object itself,
         * with no parceling. Any other binder is wrapped in a Proxy.
         */
        public static IOnSleepTimeServiceDataChangedListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOnSleepTimeServiceDataChangedListener) {
                return (IOnSleepTimeServiceDataChangedListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the interface query with the descriptor and skips the token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSleepTimeServiceStateChanged:
                    // Throws SecurityException if the token written by the caller does not match,
                    // before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    onSleepTimeServiceStateChanged(data.readInt());
                    break;
                case TRANSACTION_onSleepTimeServiceAudioPlayerStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onSleepTimeServiceAudioPlayerStateChanged(data.readInt());
                    break;
                case TRANSACTION_onSleepTimeServiceSnoozeRequested: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the arguments in the order the proxy wrote them: the string first,
                    // then the count.
                    String snoozeTypeName = data.readString();
                    onSleepTimeServiceSnoozeRequested(snoozeTypeName, data.readInt());
                    break;
                }
                case TRANSACTION_onDeviceOrientationChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onDeviceOrientationChanged(data.readInt());
                    break;
                default:
                    // Any other code goes to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
            // Reached after each of the four calls, so the proxy's readException finds a clean
            // header. If the method throws, this line is skipped.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IOnSleepTimeServiceDataChangedListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Transacts with flags 0, so the call waits for the reply, and readException rethrows
             * any exception the remote side recorded. Both parcels are recycled in every case, so
             * callers must not touch data afterwards.
             */
            private void send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The token has to come first because the Stub checks it before reading any argument.
             */
            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onSleepTimeServiceStateChanged(int oldState) throws RemoteException {
                Parcel data = request();
                data.writeInt(oldState);
                send(TRANSACTION_onSleepTimeServiceStateChanged, data);
            }

            @Override
            public void onSleepTimeServiceAudioPlayerStateChanged(int audioPlayerState) throws RemoteException {
                Parcel data = request();
                data.writeInt(audioPlayerState);
                send(TRANSACTION_onSleepTimeServiceAudioPlayerStateChanged, data);
            }

            @Override
            public void onSleepTimeServiceSnoozeRequested(String snoozeTypeName, int snoozeCount) throws RemoteException {
                Parcel data = request();
                // Written as the string first, then the int, matching the Stub's read order.
                data.writeString(snoozeTypeName);
                data.writeInt(snoozeCount);
                send(TRANSACTION_onSleepTimeServiceSnoozeRequested, data);
            }

            @Override
            public void onDeviceOrientationChanged(int deviceOrientation) throws RemoteException {
                Parcel data = request();
                data.writeInt(deviceOrientation);
                send(TRANSACTION_onDeviceOrientationChanged, data);
            }
        }
    }
}
