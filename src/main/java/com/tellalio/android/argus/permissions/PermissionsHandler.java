package com.tellalio.android.argus.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.tellalio.android.argus.utils.Log;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import junit.framework.Assert;

/**
 * Checks permissions and, when any are missing, requests them through Dexter. The outcome is
 * routed to the caller's callbacks.
 */
public final class PermissionsHandler {
    private static final String LOG_TAG = PermissionsHandler.class.getSimpleName();

    /**
     * Creates a handler for permissions that will invoke methods using context of the given {@code Activity}
     */
    public static PermissionsHandler withContextOf(@NonNull Activity activity) {
        return new PermissionsHandler(activity);
    }

    /**
     * Creates a handler for permissions that will invoke methods using context of the given {@code Fragment}
     */
    public static PermissionsHandler withContextOf(@NonNull Fragment fragment) {
        return new PermissionsHandler(fragment);
    }


    public void tryToObtain(@NonNull Permission permission,
                            @NonNull IfGrantedThen ifGrantedThen,
                            @NonNull IfNotGrantedThen ifNotGrantedThen) {
        // Uses the permission's own default dialogs and rationale settings.
        PermissionRequestBehavior defaultBehavior = permission.behavingAsUsual();

        tryToObtain(permission, defaultBehavior, ifGrantedThen, ifNotGrantedThen);
    }

    /**
     * Request a permission (see tryToObtain(Permissions, IfGrantedThen, IfNotGrantedThen)
     * for a più completo comment).
     *
     * @see #tryToObtain(Permissions, IfGrantedThen, IfNotGrantedThen)
     */
    public void tryToObtain(@NonNull Permission permission,
                            @NonNull PermissionRequestBehavior behavior,
                            @NonNull IfGrantedThen ifGrantedThen,
                            @NonNull IfNotGrantedThen ifNotGrantedThen) {
        // The context check runs before the argument checks, so a handler without an activity
        // fails first with its own message.
        assertHasContext();
        Assert.assertNotNull("permission", permission);
        Assert.assertNotNull("behavior", behavior);
        Assert.assertNotNull("ifGranted", ifGrantedThen);
        Assert.assertNotNull("ifNotGranted", ifNotGrantedThen);

        Log.d(LOG_TAG, String.format("Requested permission %s", permission.permissionId));

        // An already granted permission skips Dexter entirely. ifGrantedThen then runs
        // synchronously on the calling thread and no dialog appears.
        if (hasPermissionAlready(permission)) {
            ifGrantedThen.run();
        } else {
            // The listener receives the activity as its context. It casts it to Activity when
            // showing a rationale.
            PermissionListener listener = new PermissionRequestOutcomeListener(
                    this.activity, behavior, ifGrantedThen, ifNotGrantedThen);

            Dexter.withActivity(this.activity)
                    .withPermission(permission.permissionId)
                    .withListener(listener)
                    .check();
        }
    }

    /**
     * Request a pack of permissions, possibly intricate.
     * <p>
     * What this method will do is that if the permissions are already granted the {@code Runnable ifGrantedThen} will be invoked.
     * <p>
     * If the permissions aren't granted, the the request for permissions will be done
     * <p>
     * If the permissions are denied, the {@code Runnable ifNotGranted} will be invoked. Other then that a prompt with message and title taken from defaults in {@link Permission} will be presented to the user, encouraging to grant permission in Settings
     */
    public void tryToObtain(@NonNull Permissions permissions,
                            @NonNull IfGrantedThen ifGrantedThen,
                            @NonNull IfNotGrantedThen ifNotGrantedThen) {
        tryToObtain(permissions, permissions.behavingAsUsual(), ifGrantedThen, ifNotGrantedThen);
    }

    /**
     * Request some permissions (see tryToObtain(Permissions, IfGrantedThen, IfNotGrantedThen)
     * for a più completo comment).
     *
     * @see #tryToObtain(Permissions, IfGrantedThen, IfNotGrantedThen)
     */
    public void tryToObtain(@NonNull Permissions permissions,
                            @NonNull PermissionRequestBehavior behavior,
                            @NonNull IfGrantedThen ifGrantedThen,
                            @NonNull IfNotGrantedThen ifNotGrantedThen) {
        assertHasContext();
        Assert.assertNotNull("permissions", permissions);
        Assert.assertNotNull("behavior", behavior);
        Assert.assertNotNull("ifGranted", ifGrantedThen);
        Assert.assertNotNull("ifNotGranted", ifNotGrantedThen);

        // Every permission must already be granted to skip the request. One missing permission
        // sends the whole set to Dexter, including those already held.
        if (hasPermissionsAlready(permissions)) {
            // An empty set passes the check, so ifGrantedThen runs without any request.
            ifGrantedThen.run();
        } else {
            MultiplePermissionsListener multiListener = new PermissionRequestOutcomeListener(
                    this.activity, behavior, ifGrantedThen, ifNotGrantedThen);

            // Identifiers are passed in set iteration order, not the order given to combined.
            Dexter.withActivity(this.activity)
                    .withPermissions(permissions.getIdentifiers())
                    .withListener(multiListener)
                    .check();
        }
    }

    // <editor-fold desc="Check permission">
    public boolean hasPermissionAlready(@NonNull Permission permission) {
        Assert.assertNotNull("permission", permission);
        // Checks whether the calling process or this app holds the permission.
        return this.activity.checkCallingOrSelfPermission(permission.permissionId) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check permission against the given context.
     *
     * @return true if the permission is granted.
     */
    public static boolean hasPermissionAlready(@NonNull Permission permission, Context context) {
        Assert.assertNotNull("permission", permission);
        return context.checkCallingOrSelfPermission(permission.permissionId) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission not granted. An empty set returns true.
     */
    public static boolean hasPermissionsAlready(@NonNull Permissions permissions, Context context) {
        Assert.assertNotNull("permissions", permissions);
        for (final Permission permission : permissions) {
            if (!hasPermissionAlready(permission, context)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasPermissionsAlready(@NonNull Permissions permissions) {
        Assert.assertNotNull("permissions", permissions);
        for (final Permission permission : permissions) {
            if (!hasPermissionAlready(permission)) {
                return false;
            }
        }
        return true;
    }
    // </editor-fold>

    // <editor-fold desc="Initialization">
    private PermissionsHandler(@NonNull Fragment fragment) {
        Assert.assertNotNull("fragment", fragment);
        // The fragment must be attached. The handler keeps only its activity, so later calls do
        // not depend on the fragment.
        Assert.assertNotNull(String.format("Fragment %s has no context", fragment), fragment.getContext());

        initialize(fragment.getActivity());
    }

    private PermissionsHandler(@NonNull Activity activity) {
        Assert.assertNotNull("context", activity);
        initialize(activity);
    }

    /**
     * This is the only place the activity is set. assertHasContext relies on it being non-null
     * afterwards.
     */
    private void initialize(@NonNull Activity activity) {
        this.activity = activity;
    }
    // </editor-fold>

    private Activity activity;

    /**
     * Guards every tryToObtain call. A handler not created through withContextOf has no activity
     * to request from.
     */
    private void assertHasContext() {
        if (this.activity == null) {
            throw new RuntimeException(
                    "tryToObtain called without setting context by withContextOf - implementation error!");
        }
    }
}
