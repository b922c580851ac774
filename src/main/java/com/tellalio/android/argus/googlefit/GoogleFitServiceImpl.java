/*
 * Links the app to Google Fit's history store: it asks for the fit-data permission, connects a
 * Google API client and writes heart-rate readings as data points. Every public operation that
 * needs a connection goes through connectClient, which builds a new client in the single apiClient
 * field or adds callbacks to the one already connected or connecting, then calls connect. Each
 * flow ends with closeClient once it has what it needs. Whether integration is on is kept in the
 * preferences manager: it is set after a successful enable and cleared on disable.
 */
package com.tellalio.android.argus.googlefit;

import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.instantheartrate.IhrPreferencesManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

public class GoogleFitServiceImpl implements GoogleFitService {
    /**
     * Request code passed to startResolutionForResult when a connection fails, so the activity can
     * match the result it gets back.
     */
    public static final int GOOGLE_FIT_CHOOSE_ACCOUNT_ACTION = 1;
    /**
     * Name given to the raw data source under which each pulse is written.
     */
    public static final String IHR_PULSE = "IHR pulse";
    private static final String TAG = "GoogleFitServiceImpl";
    /**
     * Shared by every flow, and replaced whenever it is neither connected nor connecting.
     */
    private GoogleApiClient apiClient;
    private IhrPreferencesManager preferencesManager = new IhrPreferencesManager();

    @Override
    public Observable<GoogleFitConnectionEvent> enableIntegration(final AppCompatActivity activity) {

        // Each subscription asks for the permission again and emits connection events; the shown
        // code calls no onComplete, so the stream stays open until it is disposed.
        return Observable.create(emitter -> {
            // When the permission is refused, only AUTHORIZATION_FAILURE is emitted and no
            // connection is attempted.
            IfNotGrantedThen onFailure = () -> emitter.onNext(GoogleFitConnectionEvent.AUTHORIZATION_FAILURE);
            IfGrantedThen callback = createIntegrationSuccessCallback(activity, emitter);
            PermissionsHandler.withContextOf(activity).tryToObtain(Permissions.Preset.FIT_DATA, Permissions.Preset.FIT_DATA.behavingAsUsual(), callback, onFailure);
        });
    }

    @Override
    public Single<Boolean> connectionAvailable() {
        // Uses the application context rather than an activity, so a failure here cannot open a
        // resolution dialog and only reports false.
        final Context context = ApplicationContextProvider.getApplicationContext();
        return Single.create(emitter -> connectClient(context, new GoogleApiConnectionCallback() {
            @Override
            public void onConnected() {
                emitter.onSuccess(true);
                // Disconnects only after a successful probe; suspension and failure emit false and
                // leave the client as it is.
                closeClient();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                emitter.onSuccess(false);
            }

            @Override
            public void onConnectionFailure(ConnectionResult connectionResult) {
                emitter.onSuccess(false);
            }
        }));
    }

    @NonNull
    private IfGrantedThen createIntegrationSuccessCallback(AppCompatActivity activity, ObservableEmitter<GoogleFitConnectionEvent> emitter) {
        return () -> connectClient(activity, new GoogleApiConnectionCallback() {
            @Override
            public void onConnected() {
                emitter.onNext(GoogleFitConnectionEvent.CONNECTED);
                // The flag is set only here, after a real connection, so integrationEnabled turns
                // true only once access has actually worked.
                preferencesManager.setGoogleFitIntegrationEnabled(true);
                closeClient();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // Only network loss and service disconnect map to events; any other cause emits
                // nothing.
                if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                    emitter.onNext(GoogleFitConnectionEvent.INTERNET_FAILURE);
                } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                    emitter.onNext(GoogleFitConnectionEvent.DISCONNECTED);
                }
            }

            @Override
            public void onConnectionFailure(ConnectionResult connectionResult) {
                // The failure goes to Play services for resolution, such as picking an account or
                // granting the scope, and no event is emitted for it.
                onConnectionFailed(activity, connectionResult);
            }
        });
    }

    private void connectClient(Context context, final GoogleApiConnectionCallback callback) {
        // A new client is built only when none exists or the current one is neither connected nor
        // connecting; otherwise the callback is registered on the existing client.
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                callback.onConnected();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                callback.onConnectionSuspended(cause);
            }
        };
        GoogleApiClient.OnConnectionFailedListener failedListener = result -> callback.onConnectionFailure(result);
        if (apiClient == null || (!apiClient.isConnected() && !apiClient.isConnecting())) {
            // The client asks only for the History API with write access to body data, which is
            // what inserting heart-rate points needs.
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                    .addOnConnectionFailedListener(failedListener)
                    .addConnectionCallbacks(connectionCallbacks)
                    .build();

        } else {
            apiClient.registerConnectionCallbacks(connectionCallbacks);
            apiClient.registerConnectionFailedListener(failedListener);
        }
        // Calling connect on a client that is already connected or connecting does not build a new
        // client; the callback registered above hears about the result.
        apiClient.connect();
    }

    @Override
    public void disableIntegration() {
        // The flag is cleared first, so integrationEnabled reports false even when no client was
        // ever built.
        preferencesManager.setGoogleFitIntegrationEnabled(false);
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void storePulse(final int pulse, final long timestamp, final Context context) {
        // The write happens only after the client connects; the suspension and failure callbacks
        // below do nothing, so the reading is not stored in those cases.
        connectClient(context, new GoogleApiConnectionCallback() {
            @Override
            public void onConnected() {
                storePulseAndCloseConnection(pulse, timestamp, context);
            }

            @Override
            public void onConnectionSuspended(int cause) {

            }

            @Override
            public void onConnectionFailure(ConnectionResult connectionResult) {

            }
        });

    }

    @Override
    public boolean integrationEnabled() {
        return preferencesManager.isGoogleFitIntegrationEnabled();
    }

    private void onConnectionFailed(AppCompatActivity activity, ConnectionResult connectionResult) {
        try {
            // Launches the fix that Play services offers; the outcome comes back to the activity
            // with request code 1.
            connectionResult.startResolutionForResult(activity, GOOGLE_FIT_CHOOSE_ACCOUNT_ACTION);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void storePulseAndCloseConnection(int pulse, long timestamp, Context context) {
        // Inserts with whatever client apiClient holds at this moment, which is the one just
        // connected unless another flow has replaced it.
        Fitness.HistoryApi.insertData(apiClient, createDataset(pulse, timestamp, context))
                .setResultCallback(status -> {
                    Log.d(TAG, "Inserted with status: " + status.toString());
                    // Disconnects only when the insert result arrives, whatever its status, so the
                    // client stays open while the write is pending.
                    closeClient();
                });
    }

    private void closeClient() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * Builds a one-point data set for a single reading, under a raw source tied to this app, with
     * its package name as the stream and the local device as the device.
     */
    private DataSet createDataset(int pulse, long timestamp, Context context) {
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setDevice(Device.getLocalDevice(context))
                .setStreamName(context.getPackageName())
                .setType(DataSource.TYPE_RAW)
                .setName(IHR_PULSE)
                .build();
        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint();
        // The integer pulse is stored as a float in the BPM field, so 72 becomes 72.0.
        dataPoint.getValue(Field.FIELD_BPM).setFloat(pulse);
        dataPoint.setTimestamp(timestamp, TimeUnit.MILLISECONDS);
        // The point covers the ten seconds before the reading: a timestamp of 60000 gives the
        // interval 50000 to 60000 ms.
        dataPoint.setTimeInterval(timestamp - 10000, timestamp, TimeUnit.MILLISECONDS);
        dataSet.add(dataPoint);
        return dataSet;
    }

    /**
     * Folds the Google client's two callback types into one listener, so each flow supplies its
     * three outcomes in a single object.
     */
    interface GoogleApiConnectionCallback {
        void onConnected();

        void onConnectionSuspended(int cause);

        void onConnectionFailure(ConnectionResult connectionResult);
    }
}
