/*
 * Hosts a WebView that loads the address from the fragment arguments, adding the API's session
 * headers when the API requires them for that address. customWebClient drives the progress bar and
 * the pull-to-refresh spinner from page events. When finishing on JSON is on, it also reads each
 * finished page's text through evaluateJavascript and hands it to onPageBody, which may end the
 * activity with a result. The views are found in onCreateView and dropped in onDestroyView, and
 * the page callbacks check them for null. The WebView's history survives recreation through
 * onSaveInstanceState and restoreState.
 */
package com.tellalio.android.argus.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * Shows a web page full screen under a toolbar with a close arrow and, if sharable, a share
 * action. With "finish on JSON", a page whose body is a JSON object ends the screen: the activity
 * finishes with RESULT_OK and the JSON in the RAW_JSON extra.
 */
public class FullScreenWebViewFragment extends Fragment {

    public static final String RAW_JSON = "RAW_JSON";

    protected static final String ADDRESS_KEY = "ADDRESS_KEY";
    protected static final String FINISH_ON_JSON_KEY = "FINISH_ON_JSON_KEY";
    protected static final String ARGUMENT_SHARABLE_KEY = "ARGUMENT_SHARABLE_KEY";
    protected static final String ARGUMENT_ALLOW_PULL_TO_REFRESH = "ARGUMENT_ALLOW_PULL_TO_REFRESH";

    /**
     * Returns an empty string when the page has no body, so the callback still gets a string
     * result rather than a JavaScript null.
     */
    private static final String READ_BODY_SCRIPT = "(function(){return document.body ? document.body.innerText : '';})()";

    protected ProgressBar mProgressbar;

    /**
     * Page events the fragment itself handles (progress, JSON results); subclasses that install
     * their own WebViewClient pass the events on to it.
     */
    protected final WebViewClient customWebClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mProgressbar != null) {
                mProgressbar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgress();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            if (isFinishingOnJson()) {
                // evaluateJavascript needs JavaScript enabled, which onCreateView turns on. Its
                // result comes back on the main thread as a JSON-encoded string.
                view.evaluateJavascript(READ_BODY_SCRIPT, FullScreenWebViewFragment.this::onPageBody);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each link tapped in the page itself, so
            // navigation stays inside this screen.
            return false;
        }
    };

    private WebView mWebView;
    private Toolbar mToolbar;
    protected SwipeRefreshLayout refreshLayout;

    /**
     * @param finishOnJson end the screen with the JSON of a page whose body is a JSON object.
     * @param allowPullToRefresh let the user reload the page by pulling it down.
     */
    public static FullScreenWebViewFragment newInstance(Uri address, boolean isSharable, boolean finishOnJson,
                                                        boolean allowPullToRefresh) {
        final FullScreenWebViewFragment fragment = new FullScreenWebViewFragment();
        final Bundle arguments = new Bundle();
        // The settings are kept as arguments, so a fragment recreated by the system gets the same
        // address and flags.
        arguments.putParcelable(ADDRESS_KEY, address);
        arguments.putBoolean(FINISH_ON_JSON_KEY, finishOnJson);
        arguments.putBoolean(ARGUMENT_SHARABLE_KEY, isSharable);
        arguments.putBoolean(ARGUMENT_ALLOW_PULL_TO_REFRESH, allowPullToRefresh);
        fragment.setArguments(arguments);
        return fragment;
    }

    private boolean getBooleanArgument(String key) {
        // Missing arguments read as false for every flag.
        return getArguments() != null && getArguments().getBoolean(key);
    }

    protected Uri getAddress() {
        return getArguments() != null ? (Uri) getArguments().getParcelable(ADDRESS_KEY) : null;
    }

    protected boolean isFinishingOnJson() {
        return getBooleanArgument(FINISH_ON_JSON_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_full_screen_webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.fragment_full_screen_webview_web_view);
        mProgressbar = (ProgressBar) view.findViewById(R.id.full_screen_progress);
        mToolbar = (Toolbar) view.findViewById(R.id.main_menu_toolbar);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_full_screen_webview_refresh);

        // JavaScript is needed by the body-reading script as well as by the pages. DOM storage
        // lets pages keep data in localStorage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(customWebClient);

        final CenteredCustomFontView closeView = (CenteredCustomFontView) view.findViewById(R.id.fragment_full_screen_webview_close);
        closeView.setText(MaterialDesignIconMap.getInstance().get(MaterialDesignIconMap.ARROW_LEFT));
        closeView.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        final View shareView = view.findViewById(R.id.fragment_full_screen_webview_share);
        // The share action shows only when the sharable argument is set. updateActionIcon can show
        // it later, but nothing here hides it again.
        shareView.setVisibility(getBooleanArgument(ARGUMENT_SHARABLE_KEY) ? View.VISIBLE : View.GONE);
        shareView.setOnClickListener(v -> share());

        // Pull-to-refresh is disabled unless it was asked for. After a reload, onPageFinished
        // stops the spinner.
        refreshLayout.setEnabled(getBooleanArgument(ARGUMENT_ALLOW_PULL_TO_REFRESH));
        refreshLayout.setOnRefreshListener(() -> mWebView.reload());

        final Uri address = getAddress();
        // restoreState returns null when the bundle holds no WebView state. So the address is
        // loaded fresh on first creation and whenever restoring fails; otherwise the restored
        // history is shown without a reload.
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            if (address != null) {
                mWebView.loadUrl(address.toString(), sessionHeaders(address));
            }
        }
        return view;
    }

    /**
     * The server's own pages get the session headers the API sends with its requests; other
     * pages get none.
     */
    private static Map<String, String> sessionHeaders(Uri address) {
        final Map<String, String> headers = new HashMap<>();
        if (API.getInstance().areHeadersRequired(address)) {
            // The headers are gathered by letting the API fill an OkHttp request for the same URL.
            // They are then copied into the plain map that WebView.loadUrl accepts.
            final Request.Builder builder = new Request.Builder().url(address.toString());
            API.getInstance().addRequestHeaders(builder, SessionController.getDefaultSession());
            final Headers sessionHeaders = builder.build().headers();
            // Headers.get returns the last value of a name, so a header the API adds more than
            // once is passed with one value.
            for (String name : sessionHeaders.names()) {
                headers.put(name, sessionHeaders.get(name));
            }
        }
        return headers;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Saves the page history so onCreateView can restore it instead of reloading.
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            // Loading is stopped and the WebView destroyed together with the view. The fields are
            // cleared because the fragment instance can outlive its view.
            mWebView.stopLoading();
            mWebView.destroy();
        }
        mWebView = null;
        mProgressbar = null;
        mToolbar = null;
        refreshLayout = null;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void hideProgress() {
        if (mProgressbar != null) {
            mProgressbar.setVisibility(View.GONE);
        }
    }

    protected void setTitle(CharSequence title) {
        if (mToolbar != null) {
            ((TextView) mToolbar.findViewById(R.id.fragment_full_screen_webview_title)).setText(title);
        }
    }

    /**
     * Shows the share action when the page may be shared.
     */
    protected void updateActionIcon() {
        // Does nothing before the view exists or when the page is not sharable; it only ever shows
        // the action.
        final View view = getView();
        final View shareView = view != null ? view.findViewById(R.id.fragment_full_screen_webview_share) : null;

        if (shareView != null && getBooleanArgument(ARGUMENT_SHARABLE_KEY)) {
            shareView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back goes back in the page's history first.
     *
     * @return true if the web view went back.
     */
    public boolean onBackPressed() {
        // Returns false when there is no view or no page history, leaving the back press to the
        // caller.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    private void share() {
        // Shares the page now shown. It falls back to the starting address when the WebView is
        // gone or has no URL yet, and does nothing when neither exists.
        final String url = mWebView != null && mWebView.getUrl() != null ? mWebView.getUrl()
                : (getAddress() != null ? getAddress().toString() : null);

        if (url != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * @param body the page body as a JavaScript string literal (what evaluateJavascript gives).
     */
    private void onPageBody(String body) {
        final Activity activity = getActivity();

        if (activity == null || body == null) {
            return;
        }
        try {
            // Two parses are needed: the first turns the JavaScript string literal into the page
            // text, and the second parses that text. A page reading {"a":1} arrives as
            // "{\"a\":1}", becomes {"a":1}, and is an object node, so the activity finishes with
            // RAW_JSON set to {"a":1}.
            final String text = ObjectMapperProvider.getSharedJsonInstance().readValue(body, String.class);
            final JsonNode json = text != null ? ObjectMapperProvider.getSharedJsonInstance().readTree(text.trim()) : null;

            // Arrays, numbers and other JSON that is not an object leave the page open, as does
            // text that fails to parse.
            if (json != null && json.isObject()) {
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra(RAW_JSON, json.toString()));
                activity.finish();
            }
        } catch (Exception notJson) {
            // An ordinary page; the flow goes on.
        }
    }
}
