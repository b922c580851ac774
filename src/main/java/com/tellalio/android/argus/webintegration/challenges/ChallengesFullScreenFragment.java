/*
 * Shows the challenges section in a full-screen web view. Once the view exists, it wires the
 * action icon to open a new challenge and the text button to finish inviting friends, and it
 * answers the page's JavaScript prompts by copying text to the clipboard. URL interceptors match
 * challenge pages and set the shared showActionButton and showTextButton flags and the refresh
 * layout's enabled state. Each change to the flags must be followed by
 * updateActionButtonsVisibility, which applies them.
 */
package com.tellalio.android.argus.webintegration.challenges;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.FullScreenWebViewFragment;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.webintegration.BaseWebIntegrationFragment;
import com.tellalio.android.argus.webintegration.helpers.WebIntegrationHelper;
import com.tellalio.android.argus.webintegration.interceptors.ChallengesInviteFriendsUrlInterceptor;
import com.tellalio.android.argus.webintegration.interceptors.ChallengesListUrlInterceptor;
import com.tellalio.android.argus.webintegration.interceptors.MobilePopupInterceptor;
import com.tellalio.android.argus.webintegration.interceptors.SimpleChallengePageUrlInterceptor;

public class ChallengesFullScreenFragment extends BaseWebIntegrationFragment {
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The add-challenge button is shown from the start and stays until a matching interceptor
        // changes the flags.
        showActionButton = true;
        updateActionButtonsVisibility();
        actionIcon.setOnClickListener((v) -> {
            WebIntegrationHelper.openNewChallenge(getWebView());
        });
        textButton.setOnClickListener((v) -> {
            WebIntegrationHelper.finishInvitingFriends(getWebView());
        });
        // Any chrome client set earlier is replaced. Every prompt is treated as a copy request:
        // its default value goes to the clipboard, and a link-copied message is shown through the
        // callback.
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
                WebIntegrationHelper.copyToClipboard(getActivity(), defaultValue,
                        () -> {
                            WebIntegrationHelper.showSuccessMessage(getActivity(), R.string.challenges_link_copied, webView);
                        });
                // Returning true after confirm tells the WebView the prompt was handled here, so
                // it shows no dialog of its own.
                result.confirm();
                return true;
            }
        });
    }

    @Override
    protected void setupUrlInterceptors() {
        // The callbacks ignore hasAppeared. The two page-matching callbacks here turn
        // pull-to-refresh back on, undoing the popup interceptor's disable.
        interceptors.add(new SimpleChallengePageUrlInterceptor((hasAppeared) -> {
            showActionButton = false;
            showTextButton = false;
            refreshLayout.setEnabled(true);
            updateActionButtonsVisibility();
        }));
        interceptors.add(new ChallengesListUrlInterceptor( (hasAppeared) -> {
            showActionButton = true;
            showTextButton = false;
            refreshLayout.setEnabled(true);
            updateActionButtonsVisibility();
        }));
        interceptors.add(new ChallengesInviteFriendsUrlInterceptor( (hasAppeared) -> {
            showActionButton = false;
            // On the invite-friends page only the text button shows, which lets the user finish
            // the invite.
            showTextButton = true;
            updateActionButtonsVisibility();
            refreshLayout.setEnabled(true);
        }));
        // A mobile popup turns off pull-to-refresh without touching the button flags.
        interceptors.add(new MobilePopupInterceptor( (hasAppeared) -> {
            refreshLayout.setEnabled(false);
        }));
    }

    @Override
    protected int getTitle() {
        return R.string.menu_challenges;
    }

    @Override
    protected CharSequence getActionIcon() {
        // The icon is looked up by name in the shared icon map and returned as text.
        return ArgusIconMap.getInstance().get("argus-add-challenge");
    }

    public static FullScreenWebViewFragment newInstance(final Uri address,
                                  final boolean isSharable, final boolean finishOnJson) {
        FullScreenWebViewFragment fullScreenWebViewFragment = new ChallengesFullScreenFragment();
        Bundle args = new Bundle();
        args.putParcelable("ADDRESS_KEY", address);
        args.putBoolean("FINISH_ON_JSON_KEY", finishOnJson);
        args.putBoolean("ARGUMENT_SHARABLE_KEY", isSharable);
        args.putBoolean("ARGUMENT_ALLOW_PULL_TO_REFRESH", true);
        fullScreenWebViewFragment.setArguments(args);
        return fullScreenWebViewFragment;
    }
}
