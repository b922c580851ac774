/*
 * Runnable that captures a CheckInDetailsFragment and an APIRequest. When run, it calls the
 * fragment's _lambda$onAPIRequestFailure$207 with that request, so failure handling can be posted
 * and run later.
 */
package com.tellalio.android.argus.check_ins;

final class OnAPIRequestFailureRunnable207 implements java.lang.Runnable {
    private final CheckInDetailsFragment fragment;
    /**
     * Kept from construction so the handler knows which request the failure belongs to, even if it
     * runs later.
     */
    private final com.tellalio.android.argus.api.request.APIRequest request;

    private OnAPIRequestFailureRunnable207(final CheckInDetailsFragment fragment, final com.tellalio.android.argus.api.request.APIRequest request) {
        this.fragment = fragment;
        this.request = request;
    }

    private static java.lang.Runnable get$Lambda(final CheckInDetailsFragment fragment, final com.tellalio.android.argus.api.request.APIRequest request) {
        return new OnAPIRequestFailureRunnable207(fragment, request);
    }

    @Override
    public void run() {
        // Executes on whichever thread calls run, so the poster decides where this failure
        // handling runs.
        this.fragment._lambda$onAPIRequestFailure$207(request);
    }

    public static java.lang.Runnable lambdaFactory$(final CheckInDetailsFragment fragment, final com.tellalio.android.argus.api.request.APIRequest request) {
        return new OnAPIRequestFailureRunnable207(fragment, request);
    }
}
