package com.tellalio.android.argus.newsfeed;

import com.tellalio.android.argus.api.request.NewsFeedsRequest;

/**
 * The public feed: the "discover" tab of the home screen, also shown filtered by a hashtag in
 * HashTagSearcherActivity.
 */
public class DiscoverFragment extends NewsFeedFragmentAbstract {
    public static final String NAME = DiscoverFragment.class.getSimpleName();

    /**
     * This is the tab title until setPageTitle replaces it.
     */
    private CharSequence pageTitle = "Discover";

    @Override
    public CharSequence getPageTitle() {
        return pageTitle;
    }

    @Override
    public void setPageTitle(CharSequence pageTitle) {
        this.pageTitle = pageTitle;
    }

    /**
     * The request builder is the only thing this feed sets itself.
     */
    @Override
    protected NewsFeedsRequest.Builder getBuilder() {
        return NewsFeedsRequest.Builder.newDiscoverBuilder();
    }
}
