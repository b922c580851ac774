/*
 * Base for full-screen web page fragments, adding a toolbar action icon, a text button, URL
 * interceptors and a WebViewClient wrapper. In onViewCreated the subclass first registers its
 * interceptors and then supplies the icon and title; only then is the client installed. The client
 * rewrites home-host URLs so they carry a "chromeless" query marker and forwards page events to
 * customWebClient. It also sets the fixed title again after each finished page and passes every
 * URL recorded in history to each interceptor. Subclasses control button visibility through
 * showActionButton and showTextButton, which take effect once the progress bar is hidden.
 */
package com.tellalio.android.argus.webintegration;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.FullScreenWebViewFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.webintegration.interceptors.BaseUrlInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class BaseWebIntegrationFragment extends FullScreenWebViewFragment {

    private final static String LOG_TAG = BaseWebIntegrationFragment.class.getSimpleName();

    protected View toolbar;
    protected CenteredCustomFontView actionIcon;
    protected View textButton;

    /**
     * Subclasses set this to false to load home-host pages without the chromeless marker.
     */
    protected boolean useChromelessParam = true;

    protected boolean showActionButton;
    protected boolean showTextButton;

    /**
     * Filled by subclasses in setupUrlInterceptors and emptied in onDestroy.
     */
    protected List<BaseUrlInterceptor> interceptors = new ArrayList<>();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.main_menu_toolbar);
        actionIcon = (CenteredCustomFontView) view.findViewById(R.id.fragment_full_screen_webview_share);
        textButton = view.findViewById(R.id.fragment_full_screen_webview_text_button);

        // Interceptors are registered before the client is installed, so the first history update
        // already reaches them.
        setupUrlInterceptors();
        actionIcon.setText(getActionIcon());
        // Resolved once here; the same string is set as the title after every finished page.
        String groupsTitle = getSafeString(getTitle());
        setupWebViewClient(groupsTitle);
        enableMixedContentResources();
    }

    private void enableMixedContentResources() {
        // setMixedContentMode only exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWebView().getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    abstract protected int getTitle();

    /**
     * Returns an empty string unless ContextUtils.isAttachedToNotFinishing(this) passes; only then
     * is getString called.
     */
    protected String getSafeString(int id) {
        String groupsTitle = "";
        if (ContextUtils.isAttachedToNotFinishing(this)) {
            groupsTitle = getString(id);
        }
        return groupsTitle;
    }

    abstract protected CharSequence getActionIcon();

    abstract protected void setupUrlInterceptors();

    /**
     * Does nothing while the progress bar is visible, so the buttons appear only after loading
     * ends, when hideProgress applies the same flags.
     */
    protected void updateActionButtonsVisibility() {
        if (mProgressbar.getVisibility() != View.VISIBLE) {
            actionIcon.setVisibility(showActionButton ? View.VISIBLE : View.GONE);
            textButton.setVisibility(showTextButton ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void hideProgress() {
        // Each view is null-checked here, unlike in updateActionButtonsVisibility, so this
        // tolerates running before onViewCreated has looked the views up.
        if (mProgressbar != null) {
            mProgressbar.setVisibility(View.GONE);
        }
        if (actionIcon != null) {
            actionIcon.setVisibility(showActionButton ? View.VISIBLE : View.GONE);
        }
        if (textButton != null) {
            textButton.setVisibility(showTextButton ? View.VISIBLE : View.GONE);
        }
    }

    private void setupWebViewClient(final String titleForPage) {
        getWebView().setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Home-host pages without "chromeless" anywhere in the URL are reloaded with
                // "chromeless" added to the query. The added marker stops this from looping.
                if (useChromelessParam && isTellalioUrlWithoutChromelessParam(url)) {
                    view.stopLoading();
                    // The marker goes into the existing query if there is one, and before any
                    // fragment.
                    view.loadUrl(addChromelessParam(url));
                }
                // customWebClient is still told about the start even when that load was just
                // stopped and replaced.
                customWebClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                customWebClient.onPageFinished(view, url);
                setTitle(titleForPage);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Each interceptor sees every URL the WebView records, in list order, before the
                // action icon is updated.
                interceptUrls(url);
                updateActionIcon();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean shouldOverrideUrlLoading;
                // Returning true tells the WebView this navigation is handled, since loadUrl has
                // already started the rewritten URL. All other URLs are left to customWebClient.
                if (useChromelessParam && isTellalioUrlWithoutChromelessParam(url)) {
                    view.loadUrl(addChromelessParam(url));
                    shouldOverrideUrlLoading = true;
                } else {
                    shouldOverrideUrlLoading = customWebClient.shouldOverrideUrlLoading(view, url);
                }
                return shouldOverrideUrlLoading;
            }
        });
    }

    private void interceptUrls(String url) {
        for (BaseUrlInterceptor urlInterceptor : interceptors) {
            urlInterceptor.interceptUrl(url);
        }
    }

    private boolean isTellalioUrlWithoutChromelessParam(String url) {
        Uri uri = Uri.parse(url);
        // URLs such as "about:blank" have no host
        return uri.getHost() != null && uri.getHost().equals(BuildConfig.TELLALIO_HOME.getHost()) && url.indexOf("chromeless") == -1;
    }

    private static String addChromelessParam(String url) {
        int hashIndex = url.indexOf('#');
        String base = hashIndex == -1 ? url : url.substring(0, hashIndex);
        String fragment = hashIndex == -1 ? "" : url.substring(hashIndex);
        return base + (base.indexOf('?') == -1 ? "?" : "&") + "chromeless" + fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The immutable empty list makes later interceptUrls calls no-ops, and adding to it now
        // throws UnsupportedOperationException.
        interceptors = Collections.emptyList();
    }
}
