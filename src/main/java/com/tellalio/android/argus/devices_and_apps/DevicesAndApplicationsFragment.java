/*
 * Shows a pull-to-refresh list of remote device and service definitions fetched from the API, with
 * a retry panel when nothing has loaded yet. Every fetch goes through loadData, which is called
 * from onCreate, onStart, swipe refresh, the retry button and a successful sync. The
 * mDownloadInProgress guard collapses overlapping calls into one request. Each result replaces
 * mDeviceRemoteServiceDefinitions and a new adapter is built over it, and the list is carried
 * across recreation in the saved-instance bundle. Row clicks open full-screen web pages, and the
 * connect and settings pages return JSON that onActivityResult uses to patch the matching entry.
 */
package com.tellalio.android.argus.devices_and_apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.DeviceRemoteServiceDefinition;
import com.tellalio.android.argus.api.model.DeviceRemoteServiceStatus;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.DeviceRemoteServiceSyncRequest;
import com.tellalio.android.argus.api.request.DevicesRemoteServicesDefinitionsRequest;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Devices and applications fragment.
 */
public class DevicesAndApplicationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String LOG_TAG = "DevicesAndApplicationsFragment";
    private ViewGroup mRootView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ViewGroup mRetryViewGroup;
    private View mRetryActionView;
    private ListView mListView;
    /**
     * True from the moment loadData issues a request until either of its callbacks runs. It drives
     * the swipe spinner and keeps the retry panel hidden while a fetch is running.
     */
    private boolean mDownloadInProgress;
    /**
     * Null until the first successful response or a restore from saved state. Null together with
     * no running download is the only case that shows the retry panel; an empty list is not null,
     * so it shows an empty list instead.
     */
    private ArrayList<DeviceRemoteServiceDefinition> mDeviceRemoteServiceDefinitions;
    private static final String SAVED_INSTANCE_DEVICES_REMOTE_SERVICES_KEY = "DeviceRemoteServiceDefinition";
    /**
     * Each of these two codes fits in 16 bits, so the masked comparison in onActivityResult can
     * match it.
     */
    public static final int ACTIVITY_CONNECT_REQUEST_CODE = 0x4EC7;
    public static final int ACTIVITY_SETTINGS_REQUEST_CODE = 0x5E79;

    /**
     * Produces the server URI with "v2/connect/<service>/authorize" appended. For example, service
     * "my fit" encodes to "my+fit", giving ".../v2/connect/my+fit/authorize". If encoding throws
     * for any reason, the placeholder "unknown" stays in the path. appendEncodedPath adds the
     * segment as given, so the already-encoded service is not encoded a second time.
     */
    private static Uri buildConnectAndSettingsUri(DeviceRemoteServiceDefinition deviceRemoteServiceDefinition) {
        Context appContext = ApplicationContextProvider.getApplicationContext();
        SecretSettingsPreferences buildSettings = SecretSettingsPreferences.getInstance(appContext);
        Uri serverUri = buildSettings.getServerUri();
        Uri.Builder builder = serverUri.buildUpon();
        String encodedService = "unknown";
        try {
            encodedService = URLEncoder.encode(deviceRemoteServiceDefinition.getService(), "UTF-8");
        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "Could url encode device service!", throwable);
        }
        String encodedPath = String.format("v2/connect/%s/authorize", encodedService);
        builder.appendEncodedPath(encodedPath);

        return builder.build();
    }

    /**
     * One shared instance, attached to every adapter the fragment creates so that all rows report
     * their clicks here.
     */
    private DevicesAndApplicationsAdapter.OnDevicesAndApplicationsAdapterItemClickListener mOnDevicesAndApplicationsAdapterItemClickListener = new DevicesAndApplicationsAdapter.OnDevicesAndApplicationsAdapterItemClickListener() {
        @Override
        public void onDevicesAndApplicationsAdapterConnectClick(DevicesAndApplicationsAdapter adapter, DeviceRemoteServiceDefinition deviceRemoteServiceDefinition, int position) {
            // Connect and settings open the same URI but with different request codes. Both are
            // launched only while the hosting activity exists and is not finishing, and both are
            // handled the same way in onActivityResult.
            final FragmentActivity activity = DevicesAndApplicationsFragment.this.getActivity();
            if (ContextUtils.isNotFinishing(activity)) {
                Uri connectAndSettingsUri = buildConnectAndSettingsUri(deviceRemoteServiceDefinition);
                FullScreenWebViewActivity.startForJsonResult(activity, ACTIVITY_CONNECT_REQUEST_CODE, connectAndSettingsUri, false);
            }
        }

        @Override
        public void onDevicesAndApplicationsAdapterSettingsClick(DevicesAndApplicationsAdapter adapter, DeviceRemoteServiceDefinition deviceRemoteServiceDefinition, int position) {
            FragmentActivity activity = DevicesAndApplicationsFragment.this.getActivity();
            if (ContextUtils.isNotFinishing(activity)) {
                Uri connectAndSettingsUri = buildConnectAndSettingsUri(deviceRemoteServiceDefinition);
                FullScreenWebViewActivity.startForJsonResult(activity, ACTIVITY_SETTINGS_REQUEST_CODE, connectAndSettingsUri, false);
            }
        }

        @Override
        public void onDevicesAndApplicationsAdapterInfoClick(DevicesAndApplicationsAdapter adapter, DeviceRemoteServiceDefinition deviceRemoteServiceDefinition, int position) {
            // Opens the details page without expecting a result; a row with no details URI is only
            // logged.
            Uri detailsPageUri = deviceRemoteServiceDefinition.getDetailsPageUri();
            if (detailsPageUri != null) {
                FullScreenWebViewActivity.start(detailsPageUri, false);
            } else {
                Log.w(LOG_TAG, "Trying to open null URI!");
            }
        }

        @Override
        public void onDevicesAndApplicationsAdapterSyncClick(DevicesAndApplicationsAdapter adapter, DeviceRemoteServiceDefinition deviceRemoteServiceDefinition, int position) {
            // The application context serves only as a check that the fragment is still attached;
            // if it is not, the click does nothing.
            Context context = DevicesAndApplicationsFragment.this.getActivity() != null ? DevicesAndApplicationsFragment.this.getActivity().getApplicationContext() : null;
            if (context != null) {
                DeviceRemoteServiceStatus status = deviceRemoteServiceDefinition.getStatus();
                // Sets status code 1 locally and redraws the rows at once, before the server
                // answers. A successful sync then reloads the whole list, which replaces this
                // local change with server data.
                if (status != null) {
                    status.setCode(1);
                    adapter.notifyDataSetChanged();
                }

                DeviceRemoteServiceSyncRequest deviceRemoteServiceSyncRequest = new DeviceRemoteServiceSyncRequest(deviceRemoteServiceDefinition);
                API.getInstance().asyncCallRequest(deviceRemoteServiceSyncRequest, new API.OnAPIAsyncResponse<Boolean>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
                        loadData();
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception) {
                        Log.w(LOG_TAG, "API error while attempting to connect with remote devices", exception);
                        // getActivity() may return null by the time this callback runs; it is
                        // passed to the resolver as is.
                        ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, null);
                    }
                });
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Re-fetches each time the fragment starts. If the request from onCreate is still running,
        // the guard in loadData makes this call do nothing.
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored list is shown straight away while the fresh fetch from loadData runs in the
        // background.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_INSTANCE_DEVICES_REMOTE_SERVICES_KEY)) {
                mDeviceRemoteServiceDefinitions = savedInstanceState.getParcelableArrayList(SAVED_INSTANCE_DEVICES_REMOTE_SERVICES_KEY);
            }
        }
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_devices_and_applications, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
        // The request from onCreate may already be running before the views exist, so the spinner
        // is synced to the current flag here.
        mSwipeRefreshLayout.setRefreshing(mDownloadInProgress);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListView = (ListView) mRootView.findViewById(R.id.list_view_devices);
        // With no data yet, the list gets no adapter here; loadData attaches one when its response
        // arrives.
        if (mDeviceRemoteServiceDefinitions != null) {
            DevicesAndApplicationsAdapter adapter = new DevicesAndApplicationsAdapter(mDeviceRemoteServiceDefinitions);
            adapter.setOnDevicesAndApplicationsAdapterItemClickListener(mOnDevicesAndApplicationsAdapterItemClickListener);
            mListView.setAdapter(adapter);
        }
        mRetryViewGroup = (ViewGroup) mRootView.findViewById(R.id.container_retry_initial_loading_data);
        mRetryActionView = mRootView.findViewById(R.id.action_retry_initial_loading_data);
        mRetryActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button takes the same path as a swipe refresh.
                onRefresh();
            }
        });
        // Applies the retry-versus-list rule now that both views exist.
        updateViewsVisibilityDependingOnDataAvailability();
        ViewUtils.setLayoutTransitionToAnimateAll(mRootView, false);
        return mRootView;
    }

    private void loadData() {

        // The flag is set before the request is sent, so any call made before a callback arrives
        // is ignored rather than starting a second request.
        if (!mDownloadInProgress) {
            mDownloadInProgress = true;
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(mDownloadInProgress);
            }
            API.getInstance().asyncCallRequest(new DevicesRemoteServicesDefinitionsRequest(), new API.OnAPIAsyncResponse<List<DeviceRemoteServiceDefinition>>() {
                // Clears the flag before the visibility update runs, so that check sees the
                // download as finished.
                private void updateDownloadInProgressState() {
                    mDownloadInProgress = false;
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(mDownloadInProgress);
                    }

                }

                @Override
                public void onAPIRequestSuccess(APIRequest<List<DeviceRemoteServiceDefinition>> request, List<DeviceRemoteServiceDefinition> response) {
                    updateDownloadInProgressState();
                    // A null response keeps the previous list. If there was none, the retry panel
                    // appears.
                    if (response != null) {
                        mDeviceRemoteServiceDefinitions = new ArrayList<>(response);
                    }
                    updateViewsVisibilityDependingOnDataAvailability();
                    // The view may be gone when the callback arrives; in that case only the data
                    // and flag are updated, and onCreateView later builds the adapter from the
                    // stored list.
                    if (mListView != null) {
                        DevicesAndApplicationsAdapter adapter = new DevicesAndApplicationsAdapter(mDeviceRemoteServiceDefinitions);
                        adapter.setOnDevicesAndApplicationsAdapterItemClickListener(mOnDevicesAndApplicationsAdapterItemClickListener);
                        mListView.setAdapter(adapter);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<List<DeviceRemoteServiceDefinition>> request, APIException exception) {
                    Log.w(LOG_TAG, "Error while attempting to fetch data of remote devices", exception);
                    // Any list already loaded stays on screen. The retry panel appears only if
                    // nothing was ever loaded.
                    updateDownloadInProgressState();
                    updateViewsVisibilityDependingOnDataAvailability();
                    ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, null);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing these references makes later callbacks skip the spinner and retry panel instead
        // of touching views that are no longer shown.
        mRootView = null;
        mSwipeRefreshLayout = null;
        mRetryViewGroup = null;
        mRetryActionView = null;
        super.onDestroyView();
    }

    private void updateViewsVisibilityDependingOnDataAvailability() {
        // During the first load the list stays visible (empty, under the spinner). The retry panel
        // appears only after a load has ended with no data.
        if (mDeviceRemoteServiceDefinitions == null && !mDownloadInProgress) {
            if (mListView != null) {
                mListView.setVisibility(View.GONE);
            }
            if (mRetryViewGroup != null) {
                mRetryViewGroup.setVisibility(View.VISIBLE);
            }
        } else {
            if (mListView != null) {
                mListView.setVisibility(View.VISIBLE);
            }
            if (mRetryViewGroup != null) {
                mRetryViewGroup.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the low 16 bits are compared, so any bits set above them in the delivered code do
        // not affect the match.
        if ((0xFFFF & requestCode) == ACTIVITY_CONNECT_REQUEST_CODE || (0xFFFF & requestCode) == ACTIVITY_SETTINGS_REQUEST_CODE) {
            String rawJson = null;
            if (data != null) {
                rawJson = data.getStringExtra("RAW_JSON");
            }
            // Cancelled results, and results with a missing or empty RAW_JSON extra, are ignored,
            // leaving the list unchanged.
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(rawJson)) {
                try {
                    // The returned JSON is parsed into a full definition, but only its connection
                    // flag and status are used.
                    DeviceRemoteServiceDefinition deviceRemoteServiceDefinition = ObjectMapperProvider.getSharedJsonInstance().readValue(rawJson, DeviceRemoteServiceDefinition.class);
                    if (mDeviceRemoteServiceDefinitions != null) {
                        ListIterator<DeviceRemoteServiceDefinition> iterator = mDeviceRemoteServiceDefinitions.listIterator();
                        while (iterator.hasNext()) {
                            DeviceRemoteServiceDefinition next = iterator.next();
                            // Entries are matched by service name, and only the first match is
                            // replaced. If no entry has that service, the list is left as it was,
                            // though the adapter is still rebuilt.
                            if (next.getService().equals(deviceRemoteServiceDefinition.getService())) {
                                // keep title, details, service, icon and url; take connection state and status from the result
                                DeviceRemoteServiceDefinition newNext = new DeviceRemoteServiceDefinition(next.getTitle(),
                                        next.getDetails(),
                                        next.getService(),
                                        deviceRemoteServiceDefinition.isConnected(),
                                        deviceRemoteServiceDefinition.getStatus(),
                                        next.getIconUri(),
                                        next.getDetailsPageUri());
                                // Replaces the entry in place, so the row keeps its position in
                                // the list.
                                iterator.set(newNext);
                                break;
                            }
                        }
                    }
                    // update list
                    if (mListView != null) {
                        // A new adapter is built rather than notifying the old one, matching how
                        // loadData refreshes the list.
                        DevicesAndApplicationsAdapter adapter = new DevicesAndApplicationsAdapter(mDeviceRemoteServiceDefinitions);
                        adapter.setOnDevicesAndApplicationsAdapterItemClickListener(mOnDevicesAndApplicationsAdapterItemClickListener);
                        mListView.setAdapter(adapter);
                    }
                } catch (Throwable t) {
                    // Parse failures and any other throwable in this block are only logged, and
                    // the current list stays on screen.
                    Log.e(LOG_TAG, "Could not parse response!", t);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Also reached from the retry button; while a download is running, loadData ignores the
        // call.
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mDeviceRemoteServiceDefinitions != null) {
            // The list is saved only when present. onCreate reads it back under the same key, so
            // after recreation the last list appears before the new fetch finishes.
            outState.putParcelableArrayList(SAVED_INSTANCE_DEVICES_REMOTE_SERVICES_KEY, mDeviceRemoteServiceDefinitions);
        }
    }
}
