// Stand-in for com.google.android.gms.plus.Account of play-services-plus (not served by any registry here).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Only clearDefaultAccount here; the Plus Account API also has getAccountName and
 * revokeAccessAndDisconnect.
 */
public interface Account {
    void clearDefaultAccount(GoogleApiClient googleApiClient);
}
