/*
 * Binder interface through which a motion monitor pushes processor state, step details, locations,
 * accuracy changes and Google service connection failures to a listener, which may live in another
 * process. A listener subclasses Stub, whose onTransact unpacks each call from a Parcel and
 * invokes the matching method. A caller wraps a received IBinder with asInterface. That returns
 * the object itself in the same process, or else a Proxy that packs the arguments into a Parcel
 * and sends them one-way. Stub and Proxy must agree on the descriptor, on the transaction codes,
 * and on the order in which each argument is written and read.
 */
package com.tellalio.android.argus.sensor;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * Binder contract of the listeners of {@link IMotionMonitorService}: the recorder screens get the
 * motion processor's state, details and locations through it. One-way calls in the style of a
 * generated AIDL interface.
 */
public interface IOnMotionMonitorServiceDataChangedListener extends IInterface
{
    void onMotionProcessorStateChanged(int state) throws RemoteException;

    void onNewMotionProcessorStepCounterDetails(double totalStepsCount, MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetails) throws RemoteException;

    void onNewMotionProcessorLocations(MotionProcessorLocation[] motionProcessorLocations) throws RemoteException;

    void onLocationAccuracyChanged(float locationAccuracy) throws RemoteException;

    void onGoogleServiceConnectionFailed(int errorCode, PendingIntent resolution) throws RemoteException;

    public static abstract class Stub extends Binder implements IOnMotionMonitorServiceDataChangedListener
    {
        /**
         * Interface token written at the head of every call and checked by enforceInterface, so a
         * parcel meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.tellalio.android.argus.sensor.IOnMotionMonitorServiceDataChangedListener";
        /**
         * Transaction codes shared by Stub and Proxy. A number changed on only one side would
         * route calls to the wrong method.
         */
        static final int TRANSACTION_onMotionProcessorStateChanged = 1;
        static final int TRANSACTION_onNewMotionProcessorStepCounterDetails = 2;
        static final int TRANSACTION_onNewMotionProcessorLocations = 3;
        static final int TRANSACTION_onLocationAccuracyChanged = 4;
        static final int TRANSACTION_onGoogleServiceConnectionFailed = 5;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface on it returns the
            // object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process gives the listener directly, so calls
         * skip parceling. Any other binder is wrapped in a new Proxy.
         */
        public static IOnMotionMonitorServiceDataChangedListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOnMotionMonitorServiceDataChangedListener) {
                return (IOnMotionMonitorServiceDataChangedListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onMotionProcessorStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onMotionProcessorStateChanged(data.readInt());
                    return true;
                case TRANSACTION_onNewMotionProcessorStepCounterDetails:
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the order the Proxy wrote them: the total first, then the
                    // detail array.
                    final double totalStepsCount = data.readDouble();
                    // createTypedArray mirrors writeTypedArray, so a null array sent by the Proxy
                    // arrives here as null.
                    onNewMotionProcessorStepCounterDetails(totalStepsCount, data.createTypedArray(MotionProcessorStepCounterDetail.CREATOR));
                    return true;
                case TRANSACTION_onNewMotionProcessorLocations:
                    data.enforceInterface(DESCRIPTOR);
                    onNewMotionProcessorLocations(data.createTypedArray(MotionProcessorLocation.CREATOR));
                    return true;
                case TRANSACTION_onLocationAccuracyChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onLocationAccuracyChanged(data.readFloat());
                    return true;
                case TRANSACTION_onGoogleServiceConnectionFailed:
                    data.enforceInterface(DESCRIPTOR);
                    final int errorCode = data.readInt();
                    // A leading int says whether a PendingIntent follows: 0 means null, and any
                    // other value means one is read. This matches the 1 or 0 the Proxy writes.
                    final PendingIntent resolution = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    onGoogleServiceConnectionFailed(errorCode, resolution);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side used for binders from another process. Each method packs its arguments and
         * sends them without waiting.
         */
        private static class Proxy implements IOnMotionMonitorServiceDataChangedListener
        {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Every call starts with the interface token that the Stub's enforceInterface checks.
             */
            private Parcel start() {
                final Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * FLAG_ONEWAY with a null reply parcel means the call returns once queued, and no
             * result or exception from the listener comes back. The parcel is recycled in finally,
             * so it is released even when transact throws.
             */
            private void send(final int code, final Parcel data) throws RemoteException {
                try {
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onMotionProcessorStateChanged(final int state) throws RemoteException {
                final Parcel data = start();
                data.writeInt(state);
                send(TRANSACTION_onMotionProcessorStateChanged, data);
            }

            @Override
            public void onNewMotionProcessorStepCounterDetails(final double totalStepsCount, final MotionProcessorStepCounterDetail[] details) throws RemoteException {
                final Parcel data = start();
                data.writeDouble(totalStepsCount);
                data.writeTypedArray(details, 0);
                send(TRANSACTION_onNewMotionProcessorStepCounterDetails, data);
            }

            @Override
            public void onNewMotionProcessorLocations(final MotionProcessorLocation[] locations) throws RemoteException {
                final Parcel data = start();
                data.writeTypedArray(locations, 0);
                send(TRANSACTION_onNewMotionProcessorLocations, data);
            }

            @Override
            public void onLocationAccuracyChanged(final float locationAccuracy) throws RemoteException {
                final Parcel data = start();
                data.writeFloat(locationAccuracy);
                send(TRANSACTION_onLocationAccuracyChanged, data);
            }

            @Override
            public void onGoogleServiceConnectionFailed(final int errorCode, final PendingIntent resolution) throws RemoteException {
                final Parcel data = start();
                data.writeInt(errorCode);
                // Writes the presence marker that the Stub reads before the PendingIntent.
                if (resolution != null) {
                    data.writeInt(1);
                    resolution.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_onGoogleServiceConnectionFailed, data);
            }
        }
    }
}
