/*
 * Hosts the groups web pages in a full-screen WebView and lets those pages pick a photo through
 * the app's own take-photo dialog instead of the system chooser. The WebChromeClient wraps the
 * WebView's file callback in a Consumer and passes it to showChooseDialog, which stores it in
 * onCompleteCallback. The result then comes back through onActivityResult, or through the dialog's
 * cancel action. URL interceptors switch the toolbar, action button and pull-to-refresh to suit
 * the kind of page loaded. The client also grants geolocation requests and turns JavaScript
 * prompts into copy-to-clipboard actions.
 */
package com.tellalio.android.argus.webintegration.groups;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.FullScreenWebViewFragment;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.settings.PictureProvider;
import com.tellalio.android.argus.utils.Consumer;
import com.tellalio.android.argus.webintegration.BaseWebIntegrationFragment;
import com.tellalio.android.argus.webintegration.helpers.WebIntegrationHelper;
import com.tellalio.android.argus.webintegration.interceptors.CreateGroupUrlInterceptor;
import com.tellalio.android.argus.webintegration.interceptors.GroupPageUrlInterceptor;
import com.tellalio.android.argus.webintegration.interceptors.GroupsPageUrlInterceptor;
import com.tellalio.android.argus.webintegration.interceptors.MobilePopupInterceptor;
import com.tellalio.android.argus.webintegration.interceptors.PendingGroupsPageUrlInterceptor;

import java.util.ArrayList;

public class GroupsFullScreenFragment extends BaseWebIntegrationFragment {

    private PictureProvider pictureProvider;
    private String LOG_TAG = "GroupsFullScreenFragment";

    /**
     * Holds the WebView callback that is waiting for a picked photo. It starts as Consumer.NULL,
     * the value it is reset to after each null delivery.
     */
    private Consumer<Uri> onCompleteCallback = Consumer.NULL;

    /**
     * A non-null Uri from pictureProvider goes to the pending callback and the method returns at
     * once. If pictureProvider is null, or no Uri could be read, the callback gets null and is
     * then reset. Sending null still answers the page's chooser request.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pictureProvider != null) {
            final Uri uri = pictureProvider.getUriFromActivityResult(getActivity(), requestCode, resultCode, data);
            if (uri != null) {
                onCompleteCallback.consume(uri);
                return;
            }
        }
        onCompleteCallback.consume(null);
        onCompleteCallback = Consumer.NULL;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // pictureProvider is only created here, so an activity result that arrives before the view
        // exists falls through to the null delivery.
        pictureProvider = new PictureProvider();
        setupChromeWebView();
        // The action icon asks the loaded page, through the WebView, to open its create-group
        // popup.
        actionIcon.setOnClickListener(v -> {
            WebIntegrationHelper.openCreateGroupPopup(getWebView());
        });
    }

    @Override
    protected CharSequence getActionIcon() {
        return ArgusIconMap.getInstance().get("argus-fb-custom");
    }

    @Override
    protected int getTitle() {
        return R.string.webview_title_groups;
    }

    /**
     * Stores the callback before showing the dialog, so onActivityResult can find it later. The
     * cancel action answers with null and resets it.
     */
    final void showChooseDialog(final CharSequence title, final Consumer<Uri> callback) {
        onCompleteCallback = callback;
        pictureProvider.showTakePhotoDialog(getActivity(), title, 4, () -> {
            onCompleteCallback.consume(null);
            onCompleteCallback = Consumer.NULL;
        });
    }

    @Override
    protected void setupUrlInterceptors() {
        // Each interceptor's lambda sets up the UI for one kind of page. Group, groups-list and
        // pending-groups pages show the toolbar and allow refresh, and only the groups list shows
        // the action button. The create-group page hides the toolbar, and a mobile popup turns
        // refresh off.
        interceptors = new ArrayList<>();
        interceptors.add(new GroupPageUrlInterceptor(value -> {
            showActionButton = false;
            updateActionButtonsVisibility();
            toolbar.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
        }));
        interceptors.add(new GroupsPageUrlInterceptor(value -> {
            showActionButton = true;
            updateActionButtonsVisibility();
            toolbar.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
        }));
        interceptors.add(new PendingGroupsPageUrlInterceptor(value -> {
            showActionButton = false;
            updateActionButtonsVisibility();
            toolbar.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
        }));
        interceptors.add(new CreateGroupUrlInterceptor(value -> {
            toolbar.setVisibility(View.GONE);
        }));
        interceptors.add(new MobilePopupInterceptor(value -> {
            refreshLayout.setEnabled(false);
        }));
    }

    private void setupChromeWebView() {
        // The title is read once and shared by every chooser entry point below.
        final CharSequence title = getText(R.string.groups_fragment_select_group_photo);
        setupGeolocation();
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(final WebView webView,
                                             final ValueCallback<Uri[]> filePathCallback,
                                             final WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app will call filePathCallback itself; that
                // happens later through the wrapping consumer.
                showChooseDialog(title, new LollipopValueCallbackConsumer(filePathCallback));
                return true;
            }

            // These overloads carry no @Override and are matched by signature only. Each wraps the
            // single-Uri callback the same way, whatever the accept type or capture value.
            public void openFileChooser(final ValueCallback<Uri> uploadMsg) {
                showChooseDialog(title, new OldAndroidValueCallbackConsumer(uploadMsg));
            }

            public void openFileChooser(final ValueCallback uploadMsg, final String acceptType) {
                showChooseDialog(title, new OldAndroidValueCallbackConsumer(uploadMsg));
            }

            public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType, final String capture) {
                showChooseDialog(title, new OldAndroidValueCallbackConsumer(uploadMsg));
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Grants location to the requesting origin for this request only; false means the
                // choice is not retained.
                callback.invoke(origin, true, false);
            }

            // The prompt's default value is copied to the clipboard
            @Override
            public boolean onJsPrompt(final WebView view, String url, String message, final String defaultValue, final JsPromptResult result) {
                WebIntegrationHelper.copyToClipboard(getActivity(), defaultValue, () -> {
                    WebIntegrationHelper.showSuccessMessage(getActivity(), R.string.groups_link_copied, view);
                });
                // Confirming without a value and returning true means the WebView shows no prompt
                // dialog of its own.
                result.confirm();
                return true;
            }
        });
    }

    private void setupGeolocation() {
        getWebView().getSettings().setGeolocationEnabled(true);
    }

    /**
     * Pull-to-refresh is always allowed on creation; the interceptors turn it on or off per page
     * later.
     */
    public static FullScreenWebViewFragment newInstance(final Uri address, final boolean isSharable, final boolean finishOnJson) {
        final FullScreenWebViewFragment fullScreenWebViewFragment = new GroupsFullScreenFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("ADDRESS_KEY", address);
        bundle.putBoolean("FINISH_ON_JSON_KEY", finishOnJson);
        bundle.putBoolean("ARGUMENT_SHARABLE_KEY", isSharable);
        bundle.putBoolean("ARGUMENT_ALLOW_PULL_TO_REFRESH", true);
        fullScreenWebViewFragment.setArguments(bundle);
        return fullScreenWebViewFragment;
    }

    /**
     * Adapts the single Uri from the photo dialog to the array form that onShowFileChooser
     * expects. For example, a picked content Uri u becomes {u}, and null stays null, which cancels
     * the pick.
     */
    class LollipopValueCallbackConsumer implements Consumer<Uri> {
        private final ValueCallback<Uri[]> callback;

        public LollipopValueCallbackConsumer(final ValueCallback<Uri[]> callback) {
            this.callback = callback;
        }

        @Override
        public void consume(final Uri param) {
            if (callback != null) {
                callback.onReceiveValue(param == null ? null : new Uri[]{param});
            }
        }
    }

    /**
     * Passes the Uri through unchanged for the single-Uri callbacks from openFileChooser; a null
     * callback is ignored.
     */
    class OldAndroidValueCallbackConsumer implements Consumer<Uri> {
        private final ValueCallback<Uri> callback;

        public OldAndroidValueCallbackConsumer(final ValueCallback<Uri> callback) {
            this.callback = callback;
        }

        @Override
        public void consume(final Uri param) {
            if (callback != null) {
                callback.onReceiveValue(param);
            }
        }
    }
}
