// Stand-in for com.google.android.gms.iid.InstanceID of play-services-iid (not served by any registry here).
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Hands out the push token. There is no push server here: the token is the one a test or run
 * hands in through the system property {@value #TOKEN_PROPERTY}; without it the service is
 * unavailable, as on a device without Play services.
 */
public final class InstanceID {
    static final String TOKEN_PROPERTY = "com.google.android.gms.iid.token";

    private static InstanceID sInstance;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.isEmpty()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return token;
    }
}
