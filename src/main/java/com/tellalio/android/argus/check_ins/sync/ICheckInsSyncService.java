/*
 * Carries calls to the check-ins sync service across a Binder. A caller turns an IBinder into this
 * interface with Stub.asInterface. That gives the service object itself when it is in the same
 * process, and otherwise a Proxy. Each Proxy method writes the interface token and its arguments
 * into a Parcel, sends them under a fixed transaction code and reads the result back. On the
 * service side, Stub.onTransact checks the token, reads the same arguments in the same order,
 * calls the matching abstract method and writes a no-exception header followed by the result. Both
 * ends share the codes and the argument order, so changing only one side corrupts every call.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.JsonNodeParcelableObjectWrapper;

import java.util.List;

/**
 * Binder contract of the check-ins sync service, written in the style of a generated AIDL
 * interface. The Stub's transaction codes and the Proxy's parcel layout must stay in step.
 */
public interface ICheckInsSyncService extends IInterface
{
    /**
     * Travels as an int in the reply: onTransact writes 1 or 0, and the Proxy reads any non-zero
     * value as true.
     */
    boolean initialDataLoadCompleted() throws RemoteException;

    Session getSession() throws RemoteException;

    UserProfile getUserProfile() throws RemoteException;

    /**
     * Each query method returns a raw List; across processes the Proxy rebuilds it with the
     * CheckIn class loader.
     */
    List queryCheckInsByStringProperty(String propertyName, String propertyValue) throws RemoteException;

    List queryCheckInsByFloatProperty(String propertyName, float propertyValue) throws RemoteException;

    List queryCheckInsByDoubleProperty(String propertyName, double propertyValue) throws RemoteException;

    List queryCheckInsByIntProperty(String propertyName, int propertyValue) throws RemoteException;

    List queryCheckInsByLongProperty(String propertyName, long propertyValue) throws RemoteException;

    /**
     * Returns nothing, but the call is not one-way (flags 0), so the caller still waits for the
     * reply and gets any exception the service writes into it.
     */
    void sendStepsPing(int steps, long dayNumber, long timestamp, double timezoneOffset) throws RemoteException;

    /**
     * This and the cache variant share one argument layout (check-in, then property name) and
     * differ only in their transaction code.
     */
    JsonNodeParcelableObjectWrapper loadFragmentProperty(CheckIn checkIn, String propertyName) throws RemoteException;

    JsonNodeParcelableObjectWrapper loadFragmentPropertyFromCache(CheckIn checkIn, String propertyName) throws RemoteException;

    /**
     * Service-side base: subclasses implement the interface methods, and onTransact unpacks each
     * incoming call into one of them.
     */
    public static abstract class Stub extends Binder implements ICheckInsSyncService
    {
        /**
         * Written as the token at the start of every Proxy request and checked by
         * enforceInterface; it is also the key under which attachInterface and queryLocalInterface
         * find a same-process service.
         */
        private static final String DESCRIPTOR = "com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService";
        /**
         * The codes must stay contiguous from 1 to 11: onTransact claims every code in that range
         * and passes all others to Binder, so a new method needs the next code and an updated
         * range check.
         */
        static final int TRANSACTION_initialDataLoadCompleted = 1;
        static final int TRANSACTION_getSession = 2;
        static final int TRANSACTION_getUserProfile = 3;
        static final int TRANSACTION_queryCheckInsByStringProperty = 4;
        static final int TRANSACTION_queryCheckInsByFloatProperty = 5;
        static final int TRANSACTION_queryCheckInsByDoubleProperty = 6;
        static final int TRANSACTION_queryCheckInsByIntProperty = 7;
        static final int TRANSACTION_queryCheckInsByLongProperty = 8;
        static final int TRANSACTION_sendStepsPing = 9;
        static final int TRANSACTION_loadFragmentProperty = 10;
        static final int TRANSACTION_loadFragmentPropertyFromCache = 11;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface return it directly
            // in the same process instead of parcelling the calls.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is this type is returned as is,
         * so calls become direct Java calls. Any other binder is wrapped in a new Proxy on each
         * call.
         */
        public static ICheckInsSyncService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICheckInsSyncService) {
                return (ICheckInsSyncService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // The interface query is answered with the descriptor before any token check, since
            // that request carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..11 go to Binder's default handling, and its result is returned
            // unchanged.
            if (code < TRANSACTION_initialDataLoadCompleted || code > TRANSACTION_loadFragmentPropertyFromCache) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the request does not start with DESCRIPTOR, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Used only in the default branch, to rebuild the parcelled CheckIn.
            final ClassLoader classLoader = getClass().getClassLoader();
            switch (code) {
                case TRANSACTION_initialDataLoadCompleted:
                    final boolean completed = initialDataLoadCompleted();
                    // The no-exception header must come before the result, because the Proxy's
                    // readException consumes it first.
                    reply.writeNoException();
                    reply.writeInt(completed ? 1 : 0);
                    break;
                case TRANSACTION_getSession:
                    final Session session = getSession();
                    reply.writeNoException();
                    // Flags 0 with writeParcelable stores the class name and then the contents; a
                    // null session is written as a null marker and read back as null.
                    reply.writeParcelable(session, 0);
                    break;
                case TRANSACTION_getUserProfile:
                    final UserProfile userProfile = getUserProfile();
                    reply.writeNoException();
                    reply.writeParcelable(userProfile, 0);
                    break;
                case TRANSACTION_queryCheckInsByStringProperty:
                case TRANSACTION_queryCheckInsByFloatProperty:
                case TRANSACTION_queryCheckInsByDoubleProperty:
                case TRANSACTION_queryCheckInsByIntProperty:
                case TRANSACTION_queryCheckInsByLongProperty:
                    // All five query codes read the property name first, matching the Proxy, and
                    // only then read a value whose type depends on the code; code 7, for example,
                    // reads an int after the name.
                    final String propertyName = data.readString();
                    final List result;
                    if (code == TRANSACTION_queryCheckInsByStringProperty) {
                        result = queryCheckInsByStringProperty(propertyName, data.readString());
                    } else if (code == TRANSACTION_queryCheckInsByFloatProperty) {
                        result = queryCheckInsByFloatProperty(propertyName, data.readFloat());
                    } else if (code == TRANSACTION_queryCheckInsByDoubleProperty) {
                        result = queryCheckInsByDoubleProperty(propertyName, data.readDouble());
                    } else if (code == TRANSACTION_queryCheckInsByIntProperty) {
                        result = queryCheckInsByIntProperty(propertyName, data.readInt());
                    } else {
                        result = queryCheckInsByLongProperty(propertyName, data.readLong());
                    }
                    reply.writeNoException();
                    reply.writeList(result);
                    break;
                case TRANSACTION_sendStepsPing:
                    // Java evaluates arguments left to right, so the reads run int, long, long,
                    // double, matching the order of the Proxy's writes.
                    sendStepsPing(data.readInt(), data.readLong(), data.readLong(), data.readDouble());
                    reply.writeNoException();
                    break;
                // Reached only by codes 10 and 11, since the range check and the cases above cover
                // 1 to 9.
                default:
                    final CheckIn checkIn = data.readParcelable(classLoader);
                    final String property = data.readString();
                    final JsonNodeParcelableObjectWrapper wrapper = code == TRANSACTION_loadFragmentProperty
                            ? loadFragmentProperty(checkIn, property)
                            : loadFragmentPropertyFromCache(checkIn, property);
                    reply.writeNoException();
                    reply.writeParcelable(wrapper, 0);
                    break;
            }
            // True tells the Binder that every code in range was handled.
            return true;
        }

        /**
         * Client side for a service in another process: every call is parcelled in the order
         * onTransact reads it.
         */
        private static class Proxy implements ICheckInsSyncService
        {
            /**
             * The service's binder; asBinder hands it back to callers.
             */
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Takes ownership of data and always recycles it, so callers must not touch it
             * afterwards. On success it returns the reply positioned past the exception header,
             * and the caller must recycle it. On failure the reply is recycled here and the
             * exception rethrown.
             */
            private Parcel call(final int code, final Parcel data) throws RemoteException {
                final Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the transaction synchronous: the calling thread waits until
                    // the service has replied.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows any exception that the service side wrote into the reply.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private Parcel start() {
                // Every request must start with the interface token, because onTransact enforces
                // it before reading arguments.
                final Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public boolean initialDataLoadCompleted() throws RemoteException {
                final Parcel reply = call(TRANSACTION_initialDataLoadCompleted, start());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Session getSession() throws RemoteException {
                final Parcel reply = call(TRANSACTION_getSession, start());
                try {
                    // The Session class loader resolves the class name that writeParcelable stored
                    // on the service side.
                    return reply.readParcelable(Session.class.getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public UserProfile getUserProfile() throws RemoteException {
                final Parcel reply = call(TRANSACTION_getUserProfile, start());
                try {
                    return reply.readParcelable(UserProfile.class.getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Takes ownership of the reply and recycles it even when reading fails; the elements
             * were written by writeList in onTransact.
             */
            private List readList(final Parcel reply) {
                try {
                    return reply.readArrayList(CheckIn.class.getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List queryCheckInsByStringProperty(final String propertyName, final String propertyValue) throws RemoteException {
                final Parcel data = start();
                // Name before value, the order in which onTransact reads them; the same holds for
                // the other four queries.
                data.writeString(propertyName);
                data.writeString(propertyValue);
                return readList(call(TRANSACTION_queryCheckInsByStringProperty, data));
            }

            @Override
            public List queryCheckInsByFloatProperty(final String propertyName, final float propertyValue) throws RemoteException {
                final Parcel data = start();
                data.writeString(propertyName);
                data.writeFloat(propertyValue);
                return readList(call(TRANSACTION_queryCheckInsByFloatProperty, data));
            }

            @Override
            public List queryCheckInsByDoubleProperty(final String propertyName, final double propertyValue) throws RemoteException {
                final Parcel data = start();
                data.writeString(propertyName);
                data.writeDouble(propertyValue);
                return readList(call(TRANSACTION_queryCheckInsByDoubleProperty, data));
            }

            @Override
            public List queryCheckInsByIntProperty(final String propertyName, final int propertyValue) throws RemoteException {
                final Parcel data = start();
                data.writeString(propertyName);
                data.writeInt(propertyValue);
                return readList(call(TRANSACTION_queryCheckInsByIntProperty, data));
            }

            @Override
            public List queryCheckInsByLongProperty(final String propertyName, final long propertyValue) throws RemoteException {
                final Parcel data = start();
                data.writeString(propertyName);
                data.writeLong(propertyValue);
                return readList(call(TRANSACTION_queryCheckInsByLongProperty, data));
            }

            @Override
            public void sendStepsPing(final int steps, final long dayNumber, final long timestamp, final double timezoneOffset) throws RemoteException {
                final Parcel data = start();
                data.writeInt(steps);
                data.writeLong(dayNumber);
                data.writeLong(timestamp);
                data.writeDouble(timezoneOffset);
                // The reply carries only the exception header, so it is recycled at once; call has
                // already rethrown any service exception.
                call(TRANSACTION_sendStepsPing, data).recycle();
            }

            /**
             * The check-in is written as a parcelable with its class name, then the property name,
             * so the Stub can read both in that order.
             */
            private JsonNodeParcelableObjectWrapper loadFragment(final int code, final CheckIn checkIn, final String propertyName) throws RemoteException {
                final Parcel data = start();
                data.writeParcelable(checkIn, 0);
                data.writeString(propertyName);
                final Parcel reply = call(code, data);
                try {
                    return reply.readParcelable(JsonNodeParcelableObjectWrapper.class.getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public JsonNodeParcelableObjectWrapper loadFragmentProperty(final CheckIn checkIn, final String propertyName) throws RemoteException {
                return loadFragment(TRANSACTION_loadFragmentProperty, checkIn, propertyName);
            }

            @Override
            public JsonNodeParcelableObjectWrapper loadFragmentPropertyFromCache(final CheckIn checkIn, final String propertyName) throws RemoteException {
                return loadFragment(TRANSACTION_loadFragmentPropertyFromCache, checkIn, propertyName);
            }
        }
    }
}
