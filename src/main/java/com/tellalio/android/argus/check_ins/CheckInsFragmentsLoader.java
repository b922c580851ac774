package com.tellalio.android.argus.check_ins;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * An interface for classes that load selected activity fragments.
 *
 * Such classes would normally load fragments from the back-end via a {@link
 * com.tellalio.android.argus.api.API} interface.
 */
public interface CheckInsFragmentsLoader {

    /**
     * Asynchronously loads the activity fragment described by the check-in,
     * class and name arguments. Uses the default synchronization {@link
     * Handler}.
     * <p>
     * If the fragment is already available, calls the callback with the result
     * onAPIResponse event immediately.
     *
     * @see #loadFragmentPropertyAsynchronous(ICheckIn, Class, String,
     * OnAPIAsyncResponse, Handler)
     */
    <T> void loadFragmentPropertyAsynchronous(
            @NonNull ICheckIn checkIn,
            @NonNull Class<T> fragmentClass,
            @NonNull String fragmentName,
            API.OnAPIAsyncResponse<T> callback);

    /**
     * Asynchronously loads the activity fragment described by the check-in,
     * class and name arguments.
     * <p>
     * If the fragment is already available, {@link
     * OnAPIAsyncResponse#onAPIResponse} will be called immediately. Otherwise,
     * the handler argument will be used to synchronize data loading.
     *
     * @param handler       used to synchronize the loadFragmentProperty result
     * @see #loadFragmentPropertyFromCache(ICheckIn, Class, String)
     * @see #loadFragmentProperty(ICheckIn, Class, String)
     */
    <T> void loadFragmentPropertyAsynchronous(
            @NonNull ICheckIn checkIn,
            @NonNull Class<T> fragmentClass,
            @NonNull String fragmentName,
            API.OnAPIAsyncResponse<T> callback,
            Handler handler
    );

    /**
     * Tries to load an activity fragment property from the cache. If the
     * fragment is cached, calls
     * {@link API.OnAPIAsyncResponse#onAPIResponse(APIRequest,
     * Object)}  and returns the property. Otherwise does nothing and
     * returns null.
     * <p>
     * The method name is parallel to {@link #loadFragmentProperty(ICheckIn,
     * Class, String)}.
     */
    <T> T loadFragmentPropertyFromCache(
            @NonNull ICheckIn checkIn,
            @NonNull Class<T> fragmentClass,
            @NonNull String fragmentName
    );

    /**
     * Synchronously loads the activity fragment described by the check-in,
     * class and name arguments. Checks the fragment {@link
     * com.tellalio.android.argus.check_ins.cloud.ICheckInCloudObject.URLStatus}
     * to decide whether the fragment needs to be loaded.
     *
     * @return loaded fragment property, or null if not available
     */
    <T> T loadFragmentProperty(
            @NonNull ICheckIn checkIn,
            @NonNull Class<T> fragmentClass,
            @NonNull String fragmentName) throws APIException;
}
