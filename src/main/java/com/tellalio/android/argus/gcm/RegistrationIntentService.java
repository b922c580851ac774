/*
 * Fetches a GCM registration token on a background worker thread and reports it to the API server,
 * then keeps it in the private "gcmPrefs" preferences, where getGcmToken reads it. The server and
 * the stored copy both receive the token with the "android_" prefix. The server call is
 * asynchronous, so the token is stored without waiting for the server's answer. Only an
 * IOException while fetching the token skips both steps.
 */
package com.tellalio.android.argus.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.PushRegisterResponse;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.RegisterForPushRequest;
import com.tellalio.android.argus.utils.Log;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * @brief Service for registering with GCM.
 */
public class RegistrationIntentService extends IntentService {
    /**
     * Also names the IntentService worker thread, through the constructor.
     */
    private static final String TAG = "RegIntentService";
    private static final String GCM_PREFS = "gcmPrefs";
    private static final String GCM_TOKEN = "gcmToken";
    private static final String ANDROID_SUFFIX = "android_";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = "YOUR_GCM_SENDER_ID";
            // This is a blocking network call, and an IOException here skips both the server
            // report and storage.
            String token = instanceID.getToken(senderId, "GCM", null);

            Log.i(TAG, "GCM Registration Token received");

            // The request is only queued here, so the token is stored next whether or not the
            // server later accepts it.
            sendRegistrationToServer(token);
            storeToken(token);
        } catch (IOException e) {
            // The failure is only printed: nothing retries, and any token stored earlier stays in
            // place.
            e.printStackTrace();

        }
    }

    /**
     * Stores the prefixed form, so token abc is saved as android_abc, the same string sent to the
     * server.
     */
    private void storeToken(String token) {

        // Adding a prefix as android
        String gcmToken = ANDROID_SUFFIX + token;

        // Get the shared preference
        SharedPreferences sharedPreferences = getSharedPreferences(GCM_PREFS, MODE_PRIVATE);

        // Create an editor
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Store the token
        editor.putString(GCM_TOKEN, gcmToken).apply();
    }

    /**
     * Gets token from shared preferences and returns.
     *
     * @param context context to use
     * @return stored gcm token
     */
    public static String getGcmToken(Context context) {

        // Returns null for a null context, and also when no token has been stored yet.
        if (context != null) {
            // Get the shared preference
            SharedPreferences sharedPreferences = context.getSharedPreferences(GCM_PREFS, MODE_PRIVATE);

            // Read the token
            return sharedPreferences.getString(GCM_TOKEN, null);
        } else {
            return null;
        }
    }

    /**
     * Sends registration confirmation query to server.
     * @param token gcm token
     */
    private void sendRegistrationToServer(String token) {

        // Adding a prefix as android
        String gcmToken = ANDROID_SUFFIX + token;

        API api = API.getInstance();
        api.asyncCallRequest(new RegisterForPushRequest(gcmToken),
                new API.OnAPIAsyncResponse<PushRegisterResponse>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<PushRegisterResponse> request,
                                                    PushRegisterResponse response) {
                        Log.d(TAG, "RegisterForPushRequest success!");
                    }
                    @Override
                    public void onAPIRequestFailure(APIRequest<PushRegisterResponse> request,
                                                    APIException exception) {
                        // The failure is only logged, and the token already stored is left as it
                        // is.
                        Log.e(TAG, "Error occurred while attempting to register for push notifications", exception);
                    }
                });
    }
}
