/*
 * Resolves a named list property of a check-in and passes it to the listener given at
 * construction. Sources are tried in order. First, a property held inline is passed straight
 * through. If the check-in holds only the fragment entry for that property, the sync service cache
 * is tried, then an asynchronous server load when the check-in has an ID. When neither entry is
 * present the listener gets an empty list. Problems are reported to the listener as message
 * strings, not thrown.
 */
package com.tellalio.android.argus.view.charts;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides value on check in callback for checkin which may have
 * its property in one of these locations:
 *     - in itself
 *     - in the fragment cache
 *     - on the server
 */
public class CheckInPropertyProvider<T> {

    public interface CheckInPropertyFetchListener<T> {

        void onPropertyFetchSuccess(List<T> property);

        void onPropertyFetchError(String errorMessage);
    }

    private String propertyName;
    private CheckInPropertyFetchListener<T> checkInPropertyFetchListener;

    public CheckInPropertyProvider(String propertyName, CheckInPropertyFetchListener<T> checkInPropertyFetchListener) {
        this.propertyName = propertyName;
        this.checkInPropertyFetchListener = checkInPropertyFetchListener;
    }

    /**
     * Passes the loaded property to the listener on success. If something went wrong
     * onPropertyFetchError is invoked with its message.
     */
    public void fetchProperty(ICheckIn checkIn, CheckInsSyncServiceBinder mSyncServiceBinder) {
        // An inline property wins, and no service is contacted.
        if (checkIn.containsProperty(propertyName)) {
            checkInPropertyFetchListener.onPropertyFetchSuccess(checkIn.getPropertyAsList(propertyName));
        } else if (checkIn.containsProperty(APIObjectUtils.createFragmentForProperty(propertyName))) {
            // The binder can return no service while unbound, and that case is reported as an
            // error.
            CheckInsSyncService syncService = mSyncServiceBinder.getService();
            if (syncService == null) {
                checkInPropertyFetchListener.onPropertyFetchError(
                        "CheckInsSyncService not connected!");
            } else {
                // A null result means the cache had nothing, so loading falls through to the
                // server.
                ArrayList<T> loadedStepsProfile =
                        syncService.loadFragmentPropertyFromCache(checkIn, ArrayList.class, propertyName);

                if (loadedStepsProfile != null) {
                    checkInPropertyFetchListener.onPropertyFetchSuccess(loadedStepsProfile);
                } else {
                    // A server load needs the check-in's ID; the return keeps the error from being
                    // followed by a request.
                    if (checkIn.getId() == null) {
                        checkInPropertyFetchListener.onPropertyFetchError(
                                "CheckIn contains fragment, but does not check in ID! As result check profile cannot be loaded!");
                        return;
                    }

                    // fetchProperty returns before this completes; the listener gets the result
                    // later through these callbacks, and failures carry the exception text in the
                    // message.
                    syncService.loadFragmentPropertyAsynchronous(checkIn, ArrayList.class, propertyName,
                            new API.OnAPIAsyncResponse<ArrayList>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<ArrayList> request, ArrayList loadedStepsProfile) {
                            checkInPropertyFetchListener.onPropertyFetchSuccess(loadedStepsProfile);
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<ArrayList> request, APIException exception) {
                            checkInPropertyFetchListener.onPropertyFetchError(
                                    "Exception while loading fragments from server! " + exception);
                        }
                    });
                }
            }
        } else {
            // Having neither the property nor its fragment counts as success with an empty list,
            // not as an error.
            checkInPropertyFetchListener.onPropertyFetchSuccess(Collections.<T>emptyList());
        }
    }
}
