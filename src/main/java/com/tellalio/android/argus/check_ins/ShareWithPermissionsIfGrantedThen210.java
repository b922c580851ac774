/*
 * Implements the IfGrantedThen callback for one CheckInDetailsFragment. Its run calls the
 * fragment's _lambda$shareWithPermissions$210.
 */
package com.tellalio.android.argus.check_ins;

final class ShareWithPermissionsIfGrantedThen210 implements com.tellalio.android.argus.permissions.IfGrantedThen {
    private final CheckInDetailsFragment fragment;

    private ShareWithPermissionsIfGrantedThen210(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static com.tellalio.android.argus.permissions.IfGrantedThen get$Lambda(final CheckInDetailsFragment fragment) {
        return new ShareWithPermissionsIfGrantedThen210(fragment);
    }

    @Override
    public void run() {
        // When this is invoked is decided by whatever code accepts the IfGrantedThen. This class
        // only forwards the call.
        this.fragment._lambda$shareWithPermissions$210();
    }

    public static com.tellalio.android.argus.permissions.IfGrantedThen lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new ShareWithPermissionsIfGrantedThen210(fragment);
    }
}
