/*
 * Runnable bound to a CheckInDetailsFragment whose run calls the fragment's _lambda$share$211, so
 * the share step can be posted or deferred.
 */
package com.tellalio.android.argus.check_ins;

final class ShareRunnable211 implements java.lang.Runnable {
    private final CheckInDetailsFragment fragment;

    private ShareRunnable211(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static java.lang.Runnable get$Lambda(final CheckInDetailsFragment fragment) {
        return new ShareRunnable211(fragment);
    }

    @Override
    public void run() {
        this.fragment._lambda$share$211();
    }

    /**
     * Each call builds a new Runnable around the given fragment.
     */
    public static java.lang.Runnable lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new ShareRunnable211(fragment);
    }
}
