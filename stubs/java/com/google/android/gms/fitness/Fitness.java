// Stand-in for com.google.android.gms.fitness.Fitness of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Google Fit entry points. {@link #HISTORY_API} is a Play-services API like the real one: a
 * GoogleApiClient connects to it only where Google Play services are installed (the served base
 * library checks that and reports a connection failure otherwise).
 */
public final class Fitness {
    /** Id of the fitness history service in the client's service request. */
    private static final int HISTORY_SERVICE_ID = 57;

    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = new Api<>("Fitness.HISTORY_API",
            new Api.AbstractClientBuilder<HistoryClient, Api.ApiOptions.NoOptions>() {
                @Override
                public HistoryClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                 Api.ApiOptions.NoOptions options,
                                                 GoogleApiClient.ConnectionCallbacks callbacks,
                                                 GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new HistoryClient(context, looper, settings, callbacks, failedListener);
                }
            }, new Api.ClientKey<HistoryClient>());

    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }

    static final class HistoryClient extends GmsClient<IInterface> {
        HistoryClient(Context context, Looper looper, ClientSettings settings,
                      GoogleApiClient.ConnectionCallbacks callbacks,
                      GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, HISTORY_SERVICE_ID, settings, callbacks, failedListener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.fitness.HistoryApi";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.fitness.internal.IGoogleFitHistoryApi";
        }

        @Override
        protected IInterface createServiceInterface(final IBinder binder) {
            return () -> binder;
        }
    }
}
