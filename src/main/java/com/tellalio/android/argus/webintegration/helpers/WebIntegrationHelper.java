/*
 * Gives native screens control over the loaded web page and a way to report results. Each of the
 * three actions becomes a javascript: url that calls the page function of that name only when the
 * page defines it, so a page without that function ignores the call. copyToClipboard and
 * showSuccessMessage first check that the activity exists and is not gone or finishing, and do
 * nothing when it is.
 */
package com.tellalio.android.argus.webintegration.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.webkit.WebView;

import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;

/**
 * Native side of the web integration pages (groups, challenges): runs the page's own JavaScript
 * actions and shows the results of page requests.
 */
public final class WebIntegrationHelper {
    private static final String LOG_TAG = "WebIntegrationHelper";

    /**
     * The class holds only static methods, so it is not instantiated.
     */
    private WebIntegrationHelper() {
    }

    public static void openNewChallenge(@NonNull WebView webView) {
        runPageFunction(webView, "openNewChallenge");
    }

    public static void finishInvitingFriends(@NonNull WebView webView) {
        runPageFunction(webView, "finishInvitingFriends");
    }

    public static void openCreateGroupPopup(@NonNull WebView webView) {
        runPageFunction(webView, "openCreateGroupPopup");
    }

    /**
     * Calls a function of the loaded page if the page defines it.
     */
    private static void runPageFunction(WebView webView, String function) {
        // The typeof guard means a missing function is skipped rather than raising a JavaScript
        // error. The name is pasted into the script text as it is, so it must be a plain
        // identifier like the three passed above.
        webView.loadUrl("javascript:if(typeof " + function + " === 'function'){" + function + "();}");
    }

    /**
     * Puts the text on the clipboard, then runs onDone.
     */
    public static void copyToClipboard(Activity activity, String text, Runnable onDone) {
        if (activity == null || ContextUtils.isGoneOrFinishing(activity)) {
            return;
        }
        try {
            // The same text is used as both the clip's label and its content.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
            if (onDone != null) {
                // onDone runs only after the clip has been set; if anything in the try block
                // throws, onDone is skipped and the failure is only logged.
                onDone.run();
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not copy \"" + text + "\" to clipboard!", t);
        }
    }

    public static void showSuccessMessage(Activity activity, @StringRes int message, View view) {
        // A null view or a dead activity drops the message without any sign, since a Snackbar
        // needs a view to attach to.
        if (activity != null && !ContextUtils.isGoneOrFinishing(activity) && view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
