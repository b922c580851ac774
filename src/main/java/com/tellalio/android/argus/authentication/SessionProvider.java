/*
 * Returns `SessionController`'s default session through an instance method; the result may be
 * null.
 */
package com.tellalio.android.argus.authentication;

import com.tellalio.android.argus.api.model.Session;

public class SessionProvider {
    public Session provide() {
        return SessionController.getDefaultSession();
    }
}
