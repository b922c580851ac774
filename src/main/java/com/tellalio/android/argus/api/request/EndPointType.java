/*
 * Names the endpoint roots that DeleteCommentRequest prefixes to its comment path, each holding
 * one fixed path.
 */
package com.tellalio.android.argus.api.request;

/**
 * Available endpoint paths.
 */
public enum  EndPointType {

    NEWS_FEED("v2/newsfeed"), CHECK_IN("v2/checkins");

    private final String mEndPointPath;

    EndPointType(final String endPointPath) {
        mEndPointPath = endPointPath;
    }

    public String getEndPointPath() {
        return mEndPointPath;
    }
}
