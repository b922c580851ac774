/*
 * Opens MainActivity on its meal plans page for app-scheme links with authority mealPlans; the
 * authority compare ignores case, so mealplans matches too.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.utils.IntentConstants;

public class IhrMealPlansUriHandler implements UriHandler {
    /**
     * Stored under VIEW_PAGER_CURRENT_ITEM; the insights handler uses 1 for its page.
     */
    private static final int TAB_MEAL_PLANS = 2;

    /**
     * Invoked for ihr meal plans links.
     */
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        if (DeepLinkUtils.isAppScheme(uri) && "mealPlans".equalsIgnoreCase(uri.getAuthority())) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra(IntentConstants.VIEW_PAGER_CURRENT_ITEM, TAB_MEAL_PLANS);
            // Launched directly on the context with no flags, which leaves the options bundle
            // unused.
            context.startActivity(intent);
            return true;
        }
        return false;
    }

}
