/*
 * Shows a blog page in a full-screen web view built on the shared web-integration base. It adds no
 * URL interceptors and returns no action icon. newInstance sets pull-to-refresh to false in the
 * argument bundle, and onCreateView clears useChromelessParam before handing view creation to the
 * base class.
 */
package com.tellalio.android.argus.webintegration.blog;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.FullScreenWebViewFragment;
import com.tellalio.android.argus.webintegration.BaseWebIntegrationFragment;

public class BlogFullScreenFragment extends BaseWebIntegrationFragment {
    @Override
    protected void setupUrlInterceptors() {
        // no interceptors
    }

    @Override
    protected int getTitle() {
        return R.string.fragment_blog_integration_title;
    }

    @Override
    protected CharSequence getActionIcon() {
        // A null icon means this fragment gives no action icon text.
        return null;
    }

    public static FullScreenWebViewFragment newInstance(final Uri address,
                                  final boolean isSharable, final boolean finishOnJson) {
        FullScreenWebViewFragment fullScreenWebViewFragment = new BlogFullScreenFragment();
        Bundle args = new Bundle();
        args.putParcelable("ADDRESS_KEY", address);
        args.putBoolean("FINISH_ON_JSON_KEY", finishOnJson);
        args.putBoolean("ARGUMENT_SHARABLE_KEY", isSharable);
        // Pull-to-refresh is fixed off here, while the challenges fragment passes true under the
        // same key.
        args.putBoolean("ARGUMENT_ALLOW_PULL_TO_REFRESH", false);
        fullScreenWebViewFragment.setArguments(args);
        return fullScreenWebViewFragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // This is set before the super call, so the base class sees false while it builds the
        // view.
        useChromelessParam = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
