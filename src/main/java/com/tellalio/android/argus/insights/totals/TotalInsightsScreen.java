/*
 * Contract the presenter uses to update the totals view, so it can drive it without a concrete
 * fragment. getActivity supplies the Context used to bind the service and to check whether the
 * host is finishing.
 */
package com.tellalio.android.argus.insights.totals;

import android.content.Context;
import android.support.annotation.StringRes;

public interface TotalInsightsScreen {
    void setIncludesDataSince(String oldestKnownDate);
    void setLoadButtonEnabled(boolean enabled);
    void setLoadButtonCaption(@StringRes int buttonMessageCaptionResId);
    void showSpinner(boolean visibility);
    Context getActivity();
}
