/*
 * Defines a cross-process contract for reading and steering a motion monitor service over Android
 * Binder transactions. A caller turns the service's IBinder into this interface with
 * Stub.asInterface. Inside the same process it gets the implementation itself; otherwise it gets a
 * Proxy that packs each call into a Parcel under a numeric code and sends it through transact. On
 * the service side, a concrete subclass of Stub receives that Parcel in onTransact, checks the
 * interface token, runs the matching method and writes the result back. Both sides must agree on
 * every code and on the exact order of values written to and read from each Parcel.
 */
package com.tellalio.android.argus.sensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;

/**
 * Every method declares RemoteException because a call may cross a process boundary, where the
 * transaction itself can fail.
 */
public interface IMotionMonitorService extends IInterface
{
    /**
     * Sent as code 3, with no arguments and no return value.
     */
    void clearOnMotionMonitorServiceDataChangedListeners() throws RemoteException;

    /**
     * Sent as code 6. A null result travels as a single int 0 instead of a CheckIn, and the caller
     * then receives null.
     */
    CheckIn getCheckIn() throws RemoteException;

    /**
     * Sent as code 5 and marshalled exactly like getCheckIn, with a 1 or 0 presence marker ahead
     * of the CheckIn.
     */
    CheckIn getCheckInWithoutFragments() throws RemoteException;

    /**
     * Sent as code 7. The float is written raw in the reply, with no presence marker.
     */
    float getLocationAccuracy() throws RemoteException;

    /**
     * Sent as code 11. The int is passed back unchanged, so its meaning is set entirely by the
     * implementation.
     */
    int getState() throws RemoteException;

    /**
     * Sent as code 8. Booleans travel as an int: the service writes 1 or 0, and the caller reads
     * any nonzero value as true.
     */
    boolean isGPSEnabled() throws RemoteException;

    /**
     * Sent as code 10, with the result carried as an int in the same way as isGPSEnabled.
     */
    boolean isHeartRateEnabled() throws RemoteException;

    /**
     * Sent as code 9, with the result carried as an int in the same way as isGPSEnabled.
     */
    boolean isStepCounterEnabled() throws RemoteException;

    /**
     * Sent as code 1. The listener travels as its IBinder; a null listener is sent as a null
     * binder.
     */
    void registerOnMotionMonitorServiceDataChangedListener(IOnMotionMonitorServiceDataChangedListener listener) throws RemoteException;

    /**
     * Sent as code 2, with the listener passed as a binder exactly as in the register call.
     */
    void unregisterOnMotionMonitorServiceDataChangedListener(IOnMotionMonitorServiceDataChangedListener listener) throws RemoteException;

    /**
     * Sent as code 4. A null bundle is sent as a single int 0; a non-null bundle is sent as int 1
     * followed by the bundle's own fields.
     */
    void updateCheckInSocialData(CheckInSocialDataBundle checkInSocialDataBundle) throws RemoteException;

    /**
     * Base class for the service-side implementation. Because it is itself a Binder, returning an
     * instance from a bound service lets other processes call into it through onTransact.
     */
    public static abstract class Stub extends Binder implements IMotionMonitorService
    {
        /**
         * Name of this interface. The same string is written as the interface token by Proxy and
         * checked by Stub; a mismatch makes enforceInterface reject the call.
         */
        private static final String DESCRIPTOR = "com.tellalio.android.argus.sensor.IMotionMonitorService";
        /**
         * Transaction codes, one per method. onTransact and the Proxy methods use these same
         * numbers as literals, so renumbering a code means changing all three places.
         */
        static final int TRANSACTION_clearOnMotionMonitorServiceDataChangedListeners = 3;
        static final int TRANSACTION_getCheckIn = 6;
        static final int TRANSACTION_getCheckInWithoutFragments = 5;
        static final int TRANSACTION_getLocationAccuracy = 7;
        static final int TRANSACTION_getState = 11;
        static final int TRANSACTION_isGPSEnabled = 8;
        static final int TRANSACTION_isHeartRateEnabled = 10;
        static final int TRANSACTION_isStepCounterEnabled = 9;
        static final int TRANSACTION_registerOnMotionMonitorServiceDataChangedListener = 1;
        static final int TRANSACTION_unregisterOnMotionMonitorServiceDataChangedListener = 2;
        static final int TRANSACTION_updateCheckInSocialData = 4;
        
        /**
         * attachInterface registers this object under the descriptor. queryLocalInterface on the
         * same binder then returns it, which is what lets asInterface skip marshalling within one
         * process.
         */
        public Stub() {
            this.attachInterface(this, "com.tellalio.android.argus.sensor.IMotionMonitorService");
        }
        
        /**
         * Returns null for a null binder. If the binder lives in this process and implements the
         * interface, it returns that object; otherwise it returns a Proxy that forwards every call
         * over the binder.
         */
        public static IMotionMonitorService asInterface(final IBinder binder) {
            IMotionMonitorService motionMonitorService;
            if (binder == null) {
                motionMonitorService = null;
            }
            else {
                final IInterface queryLocalInterface = binder.queryLocalInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                if (queryLocalInterface == null || !(queryLocalInterface instanceof IMotionMonitorService)) {
                    // A new Proxy is created on each call, so two calls with the same remote
                    // binder give distinct but equivalent objects.
                    return new Proxy(binder);
                }
                motionMonitorService = (IMotionMonitorService)queryLocalInterface;
            }
            return motionMonitorService;
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Dispatches an incoming call by its code. Each case checks the interface token, reads
         * arguments in the order the Proxy wrote them, calls the abstract method, then writes
         * writeNoException followed by any result. Unknown codes go to Binder's own handling,
         * whose return value becomes the result; every case handled here returns true.
         */
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            boolean result = true;
            switch (code) {
                default: {
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
                // Answers with the interface name and checks no token.
                case 1598968902: {
                    reply.writeString("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    break;
                }
                case 1: {
                    // enforceInterface throws if the first value in the data is not this
                    // interface's token. A Parcel meant for another interface is therefore
                    // rejected before any argument is read.
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    // When the caller sent a null binder, the implementation receives a null
                    // listener here.
                    this.registerOnMotionMonitorServiceDataChangedListener(IOnMotionMonitorServiceDataChangedListener.Stub.asInterface(data.readStrongBinder()));
                    // writeNoException must come before any result, because the Proxy calls
                    // readException first and only then reads the payload.
                    reply.writeNoException();
                    break;
                }
                case 2: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.unregisterOnMotionMonitorServiceDataChangedListener(IOnMotionMonitorServiceDataChangedListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                case 3: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.clearOnMotionMonitorServiceDataChangedListeners();
                    reply.writeNoException();
                    break;
                }
                case 4: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    CheckInSocialDataBundle socialDataBundle;
                    // Reads the presence marker written by Proxy.updateCheckInSocialData: 0 means
                    // null, and any other value means a bundle follows.
                    if (data.readInt() != 0) {
                        socialDataBundle = CheckInSocialDataBundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        socialDataBundle = null;
                    }
                    this.updateCheckInSocialData(socialDataBundle);
                    reply.writeNoException();
                    break;
                }
                case 5: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    final CheckIn checkInWithoutFragments = this.getCheckInWithoutFragments();
                    reply.writeNoException();
                    if (checkInWithoutFragments != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object
                        // as a return value. The Proxy reads it back with CheckIn.CREATOR after
                        // seeing the int 1 marker.
                        checkInWithoutFragments.writeToParcel(reply, 1);
                        break;
                    }
                    reply.writeInt(0);
                    break;
                }
                case 6: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    final CheckIn checkIn = this.getCheckIn();
                    reply.writeNoException();
                    if (checkIn != null) {
                        reply.writeInt(1);
                        checkIn.writeToParcel(reply, 1);
                        break;
                    }
                    reply.writeInt(0);
                    break;
                }
                case 7: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    final float locationAccuracy = this.getLocationAccuracy();
                    reply.writeNoException();
                    reply.writeFloat(locationAccuracy);
                    break;
                }
                case 8: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    final boolean gpsEnabled = this.isGPSEnabled();
                    reply.writeNoException();
                    // The boolean is encoded as 1 or 0; the Proxy turns any nonzero value into
                    // true.
                    if (gpsEnabled) {
                        reply.writeInt(1);
                        break;
                    }
                    reply.writeInt(0);
                    break;
                }
                case 9: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    final boolean stepCounterEnabled = this.isStepCounterEnabled();
                    reply.writeNoException();
                    if (stepCounterEnabled) {
                        reply.writeInt(1);
                        break;
                    }
                    reply.writeInt(0);
                    break;
                }
                case 10: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    final boolean heartRateEnabled = this.isHeartRateEnabled();
                    reply.writeNoException();
                    if (heartRateEnabled) {
                        reply.writeInt(1);
                        break;
                    }
                    reply.writeInt(0);
                    break;
                }
                case 11: {
                    data.enforceInterface("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    final int state = this.getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    break;
                }
            }
            return result;
        }
        
        /**
         * Client-side forwarder used when the service lives in another process. Each method
         * obtains two pooled Parcels, writes the token and arguments, and calls transact
         * synchronously with flags 0. It then rethrows any remote exception through readException
         * and reads the result.
         */
        private static class Proxy implements IMotionMonitorService
        {
            /**
             * The service's binder, which asBinder hands back so the caller can pass it on.
             */
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            @Override
            public void clearOnMotionMonitorServiceDataChangedListeners() throws RemoteException {
                // Parcels come from a shared pool and are recycled in finally, so they are
                // released even when transact or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.mRemote.transact(3, data, reply, 0);
                    // readException rethrows an exception that the service wrote in place of
                    // writeNoException. Skipping it would shift every later read of the reply.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public CheckIn getCheckIn() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                CheckIn checkIn;
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    // Example: if getCheckIn returned null on the service, the reply holds 0 here,
                    // and this returns null without calling CREATOR.
                    if (reply.readInt() != 0) {
                        checkIn = CheckIn.CREATOR.createFromParcel(reply);
                    }
                    else {
                        checkIn = null;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                // checkIn was fully built inside try, before the Parcels were recycled, so
                // returning it after finally is safe.
                return checkIn;
            }
            
            @Override
            public CheckIn getCheckInWithoutFragments() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                CheckIn checkIn;
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        checkIn = CheckIn.CREATOR.createFromParcel(reply);
                    }
                    else {
                        checkIn = null;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return checkIn;
            }
            
            /**
             * Returns the same name that is written as the interface token.
             */
            public String getInterfaceDescriptor() {
                return "com.tellalio.android.argus.sensor.IMotionMonitorService";
            }
            
            @Override
            public float getLocationAccuracy() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    // The float is read before finally recycles the reply, since a recycled Parcel
                    // must not be read.
                    return reply.readFloat();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public int getState() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean isGPSEnabled() throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    // Any nonzero int gives true; the Stub writes 1 for true and 0 for false.
                    final int value = reply.readInt();
                    if (value != 0) {
                        result = true;
                    }
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean isHeartRateEnabled() throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    final int value = reply.readInt();
                    if (value != 0) {
                        result = true;
                    }
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean isStepCounterEnabled() throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    final int value = reply.readInt();
                    if (value != 0) {
                        result = true;
                    }
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void registerOnMotionMonitorServiceDataChangedListener(final IOnMotionMonitorServiceDataChangedListener motionMonitorServiceDataChangedListener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    IBinder binder;
                    if (motionMonitorServiceDataChangedListener != null) {
                        binder = motionMonitorServiceDataChangedListener.asBinder();
                    }
                    else {
                        binder = null;
                    }
                    // Written as a strong binder, which the service turns back into a listener
                    // through IOnMotionMonitorServiceDataChangedListener.Stub.asInterface.
                    data.writeStrongBinder(binder);
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void unregisterOnMotionMonitorServiceDataChangedListener(final IOnMotionMonitorServiceDataChangedListener motionMonitorServiceDataChangedListener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    IBinder binder;
                    if (motionMonitorServiceDataChangedListener != null) {
                        binder = motionMonitorServiceDataChangedListener.asBinder();
                    }
                    else {
                        binder = null;
                    }
                    data.writeStrongBinder(binder);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void updateCheckInSocialData(final CheckInSocialDataBundle checkInSocialDataBundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tellalio.android.argus.sensor.IMotionMonitorService");
                    if (checkInSocialDataBundle != null) {
                        data.writeInt(1);
                        // Written with flags 0; the service writes its CheckIn return values with
                        // flag 1 instead.
                        checkInSocialDataBundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Code 4 selects the case in onTransact that reads the marker and the bundle
                    // in this same order.
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
