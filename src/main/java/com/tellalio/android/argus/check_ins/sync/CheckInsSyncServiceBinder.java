/*
 * Serves the ICheckInsSyncService stub for a CheckInsSyncService held only through a weak
 * reference, so each service-backed call first fetches the service and returns null or false if it
 * is gone. Check-in queries read the service's cursor and copy each row into a new CheckIn before
 * closing it. Fragment property loads come back wrapped in JsonNodeParcelableObjectWrapper. The
 * session comes from SessionController, and the user profile from a UserProfileRetriever that
 * starts fetching when the binder is built. Step pings go straight to the API when online.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.StepsPingRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.utils.JsonNodeParcelableObjectWrapper;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class CheckInsSyncServiceBinder extends ICheckInsSyncService.Stub implements UserProfileRetriever.UserRetrieveListener
{
    private final static String LOG_TAG = "CheckInsSyncServiceBinder";

    /**
     * A weak reference does not keep the service alive, so every use must handle get() returning
     * null.
     */
    private WeakReference<CheckInsSyncService> mWeakService;
    private UserProfileRetriever mUserProfileRetriever;
    private UserProfile mUserProfile;

    public CheckInsSyncServiceBinder(@NonNull final CheckInsSyncService service)
    {
        mWeakService = new WeakReference<>(service);

        // Registering the listener before starting retrieval lets onRetrieved receive the result
        // even if it is delivered at once.
        mUserProfileRetriever = new UserProfileRetriever();
        mUserProfileRetriever.setRetrieveListener(this);
        mUserProfileRetriever.retrieveCurrentProfile();
    }

    /**
     * Returns null once the service has been collected; callers get that null as it is.
     */
    public CheckInsSyncService getService()
    {
        return mWeakService.get();
    }

    @Override
    public boolean initialDataLoadCompleted()
    {
        // Stays false when the service is gone, so a missing service reads as "not loaded yet".
        boolean rv = false;

        final CheckInsSyncService service = mWeakService.get();
        if (service != null) {
            rv = service.initialDataLoadCompleted();
        }

        return rv;
    }

    @Override
    public Session getSession()
    {
        return SessionController.getDefaultSession();
    }

    @Override
    public UserProfile getUserProfile()
    {
        // The profile last saved, read now (the one cached at binding may be out of date).
        return mUserProfileRetriever.forceRetrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    }

    @SuppressWarnings("unchecked")
    public List<CheckIn> queryCheckInsByProperty(@NonNull final String propertyName, @NonNull final Object propertyValue) throws RemoteException
    {
        List<CheckIn> result = null;

        final CheckInsSyncService syncService = mWeakService.get();
        if (syncService != null)
        {
            final CheckInsCursor cursor = syncService.queryCheckInsByProperty(propertyName, propertyValue);
            if (cursor != null)
            {
                // The finally block closes the cursor even if building a CheckIn throws, and the
                // isClosed check keeps it from being closed twice.
                try
                {
                    result = new LinkedList<>();

                    final int count = cursor.getCount();
                    for (int i = 0; i < count; ++i)
                    {
                        final ICheckIn immutableCheckIn = cursor.getObjectAtPosition(i);
                        if (immutableCheckIn != null)
                        {
                            final CheckIn checkIn = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());
                            result.add(checkIn);
                        }
                    }
                }
                finally
                {
                    if (!cursor.isClosed())
                    {
                        cursor.close();
                    }
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<CheckIn> queryCheckInsByStringProperty(@NonNull final String propertyName, @NonNull final String propertyValue) throws RemoteException
    {
        // Each typed overload boxes its value (float to Float, int to Integer, and so on) and
        // delegates to the generic query, so the boxed type is what reaches the service's property
        // query.
        return queryCheckInsByProperty(propertyName, propertyValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<CheckIn> queryCheckInsByFloatProperty(@NonNull final String propertyName, final float propertyValue) throws RemoteException
    {
        return queryCheckInsByProperty(propertyName, propertyValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<CheckIn> queryCheckInsByDoubleProperty(@NonNull final String propertyName, final double propertyValue) throws RemoteException
    {
        return queryCheckInsByProperty(propertyName, propertyValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<CheckIn> queryCheckInsByIntProperty(@NonNull final String propertyName, final int propertyValue) throws RemoteException
    {
        return queryCheckInsByProperty(propertyName, propertyValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<CheckIn> queryCheckInsByLongProperty(@NonNull final String propertyName, final long propertyValue) throws RemoteException
    {
        return queryCheckInsByProperty(propertyName, propertyValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void sendStepsPing(final int steps, final long dayNumber, final long timestamp, final double timezoneOffset) throws RemoteException
    {
        // When offline or without a session the ping is dropped here, with no queueing or retry in
        // this method.
        final Session session = SessionController.getDefaultSession();
        if (InternetReachabilityManager.isOnline() && session != null)
        {
            // Success is ignored and a failure is only logged, so the caller of sendStepsPing
            // never learns the outcome.
            final API.OnAPIAsyncResponse<Boolean> listener = new API.OnAPIAsyncResponse<Boolean>() {
                @Override
                public void onAPIRequestSuccess(@NonNull APIRequest<Boolean> request, Boolean response)
                {

                }

                @Override
                public void onAPIRequestFailure(@NonNull APIRequest<Boolean> request, APIException exception)
                {
                    Log.w(LOG_TAG, "Error occurred while sending steps ping request", exception);
                }
            };

            API.getInstance().asyncCallRequest(new StepsPingRequest(session, steps, dayNumber, timestamp, timezoneOffset), listener);
        }
    }

    @Override
    public JsonNodeParcelableObjectWrapper loadFragmentProperty(@NonNull final CheckIn checkIn, @NonNull final String propertyName) throws RemoteException
    {
        JsonNodeParcelableObjectWrapper rv = null;

        final CheckInsSyncService service = mWeakService.get();
        if (service != null) {
            // An APIException from the download is logged and turned into null, so a null result
            // covers both a missing service and a failed download.
            try {
                JsonNode jsonNode = service.loadFragmentProperty(checkIn, JsonNode.class, propertyName);
                rv = new JsonNodeParcelableObjectWrapper(jsonNode);
            } catch (APIException e) {
                Log.w(LOG_TAG, "Could not download check in property!", e);
            }
        }

        return rv;
    }

    @Override
    public JsonNodeParcelableObjectWrapper loadFragmentPropertyFromCache(@NonNull final CheckIn checkIn, @NonNull final String propertyName) throws RemoteException
    {
        JsonNodeParcelableObjectWrapper rv = null;

        final CheckInsSyncService service = mWeakService.get();
        if (service != null) {
            // Unlike loadFragmentProperty, no APIException is caught here; whenever the service is
            // present the result is a wrapper around whatever node the cache lookup returned.
            JsonNode jsonNode = service.loadFragmentPropertyFromCache(checkIn, JsonNode.class, propertyName);
            rv = new JsonNodeParcelableObjectWrapper(jsonNode);
        }

        return rv;
    }

    @Override
    public void onRetrieved(UserProfile userProfile)
    {
        // Callback from the retriever registered in the constructor; each result overwrites the
        // profile kept earlier.
        mUserProfile = userProfile;
    }
}
