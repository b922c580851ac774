// Stand-in for com.crashlytics.android.core.CrashlyticsCore of Fabric Crashlytics (not served by any registry here).
package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the user identifier, e-mail and custom keys that crash reports would carry.
 */
public class CrashlyticsCore {
    private String userIdentifier;
    private String userEmail;
    private final Map<String, String> attributes = new HashMap<>();

    public synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public synchronized void setString(String key, String value) {
        attributes.put(key, value);
    }
}
