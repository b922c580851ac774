/*
 * Shows a check-in as indented JSON in a full-screen dialog, with a button that replaces the
 * check-in's fragment marker properties with the real values. The values come first from the sync
 * service's cache and then asynchronously from the server, and the text is re-rendered after each
 * change. The fragment binds to CheckInsSyncService in onAttach and unbinds in onDetach. Between
 * those calls mServiceConnection is non-null, and mSyncServiceBinder is set only after the
 * connection arrives. onCreate copies the argument check-in into mCheckIn, which the button then
 * mutates in place.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Dialog fragment showing JSON of CheckIn and has button for loading fragmented properties from server.
 */
public class DevCheckinInfoDialogFragment extends DialogFragment {
    /** Log TAG. */
    private static final String LOG_TAG = "DevCheckinInfoDialogFragment";
    /** Bundle KEY for CheckIn object.*/
    public static final String CHECK_IN_KEY = "CHECK_IN_KEY";

    //UI.
    private TextView textView;
    private Button mButton;
    /**
     * Non-null only between onAttach and onDetach; onServiceConnected reads it to tell whether the
     * fragment is still bound.
     */
    private ServiceConnection mServiceConnection;
    /** Service Binder used for loading fragmented object. */
    private CheckInsSyncServiceBinder mSyncServiceBinder;

    /** CheckIn. */
    private CheckIn mCheckIn;
    /** JSON serializer. */
    private ObjectMapper mObjectMapper;

    /**
     * Creates this dialog {@link Fragment} with {@link CheckIn} as arguments.
     * @return fragment instance.
     */
    public static DevCheckinInfoDialogFragment newInstance(ICheckIn checkIn){
        // The check-in travels as a Parcelable in the arguments Bundle, and onCreate reads it back
        // under CHECK_IN_KEY.
        DevCheckinInfoDialogFragment checkInDetailsFragment = new DevCheckinInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(CHECK_IN_KEY ,checkIn );
        checkInDetailsFragment.setArguments(bundle);
        return checkInDetailsFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INDENT_OUTPUT makes writeValueAsString produce multi-line, indented JSON, which is
        // easier to read in the text view.
        mObjectMapper = new ObjectMapper();
        mObjectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        ICheckIn checkIn = (ICheckIn) getArguments().getParcelable(CHECK_IN_KEY);
        // getArguments() must hold a check-in under CHECK_IN_KEY, or this line throws; mCheckIn is
        // the object that loadFragments later edits and re-renders.
        mCheckIn = new CheckIn(checkIn.getPrimaryValues(),checkIn.getSecondaryValues());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.dialog_fragment_dev_checkin_info,container,false);
        mButton = (Button) view.findViewById(R.id.dialog_fragment_checkin_info_button);
        textView = (TextView) view.findViewById(R.id.dialog_fragment_dev_checkin_info_textview);
        return view;
    }

    /**
     * Writes {@link CheckIn} object as {@link String} encoded JSON.
     * @param checkIn to be serialized.
     * @return serialized CheckIn.
     */
    public String getCheckInAsString(ICheckIn checkIn){
        // On a JsonProcessingException the error is only logged and this initial value is
        // returned, so callers never see the exception.
        String str = "";
        try {
            str = mObjectMapper.writeValueAsString(checkIn);
        } catch (JsonProcessingException ex){
            Log.e(LOG_TAG, "Could not serialize check in!",ex);
        }
        return str;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView.setText(getCheckInAsString(mCheckIn));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragments();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the bindService call in onAttach; nulling the connection afterwards makes a
        // late onServiceConnected drop the binder.
        getActivity().unbindService(mServiceConnection);
        mServiceConnection = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mServiceConnection = new ServiceConnectionImplementation();
        Intent syncServiceIntent = new Intent(activity, CheckInsSyncService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, so the bind does not
        // depend on the service having been started elsewhere.
        int serviceCreateFlag = Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE;
        activity.bindService(syncServiceIntent, mServiceConnection, serviceCreateFlag);
    }

    /**
     * Collects every key from FRAGMENTS_SET that the check-in contains, in that set's iteration
     * order; a null check-in gives an empty list, never null.
     */
    protected static final List<String> fragmentsList(ICheckIn checkIn){
        LinkedList<String> fragments = new LinkedList<>();
        if (checkIn!=null){
            for (String s : APIObjectUtils.FRAGMENTS_SET) if (checkIn.containsProperty(s)) fragments.add(s);
        }
        return fragments;
    }

    private void loadFragments(){
        List<String> fragmentsList = fragmentsList(mCheckIn);
        if (fragmentsList.size()>0){
            // Before the binding completes, or after onServiceDisconnected, mSyncServiceBinder is
            // null and the service is treated as not available.
            CheckInsSyncService service = mSyncServiceBinder != null ? mSyncServiceBinder.getService() : null;
            boolean addedFromCache = false;
            // With no bound service the click does nothing at all: no toast, no cache lookup and
            // no request.
            if (service != null){
                // First pass: each cache hit sets the real property, drops the marker and is
                // removed through the iterator, so only misses remain in the list for the server
                // pass.
                for (Iterator<String> iterator = fragmentsList.iterator(); iterator.hasNext();){
                    final String fragment = iterator.next();
                    final String property = APIObjectUtils.propertyOfFragment(fragment);
                    JsonNode jsonNode = service.loadFragmentPropertyFromCache(mCheckIn, JsonNode.class, property);
                    if (jsonNode!=null){
                        mCheckIn.setProperty(property,jsonNode);
                        mCheckIn.removeProperty(fragment);
                        iterator.remove();
                        addedFromCache = true;
                    }
                }

                // Second pass: one async request per remaining fragment, each re-rendering on its
                // own success. For example, with 3 fragments and 1 cache hit, the hit is shown
                // once below and up to 2 more renders follow as responses arrive.
                if (!fragmentsList.isEmpty()) {
                    for (final String fragment : fragmentsList){
                        final String property = APIObjectUtils.propertyOfFragment(fragment);
                        service.loadFragmentPropertyAsynchronous(mCheckIn, JsonNode.class, property, new API.OnAPIAsyncResponse<JsonNode>() {
                            @Override
                            public void onAPIRequestSuccess(APIRequest<JsonNode> request, JsonNode response) {
                                // The marker is removed only on success, so a failed fragment
                                // stays in mCheckIn and a later click requests it again.
                                mCheckIn.setProperty(property, response);
                                mCheckIn.removeProperty(fragment);
                                try {
                                    // Rendering is wrapped because the response may arrive after
                                    // the view state has changed; any Throwable is logged instead
                                    // of crashing the callback.
                                    textView.setText(getCheckInAsString(mCheckIn));
                                } catch (Throwable ex){
                                    Log.e(LOG_TAG, "Could not create serialize check in!", ex);
                                }
                            }

                            @Override
                            public void onAPIRequestFailure(APIRequest<JsonNode> request, APIException exception) {
                                Toast.makeText(ApplicationContextProvider.getApplicationContext(), "Exception while loading fragments from server: " + exception,
                                        Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                }

                //Updating displayed check in if added from cache..
                if (addedFromCache){
                    textView.setText(getCheckInAsString(mCheckIn));
                }
            }

        } else {
            Toast.makeText(ApplicationContextProvider.getApplicationContext(), "Has not fragments!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //Sync fragment may be already unbinded from service but service may be still connected
            //so we need to check is fragment still bound to service so to prevent service leak.
            if (mServiceConnection != null) {
                // The binder is kept only while the fragment is still bound; otherwise
                // loadFragments keeps treating the service as unavailable.
                mSyncServiceBinder = (CheckInsSyncServiceBinder)service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, clicks do nothing until a new connection arrives.
            mSyncServiceBinder = null;
        }
    }
}
