/*
 * Lists the permissions the app may request, each tied to its permission string. behavingAsUsual
 * asks one provider, shared by all constants, for the dialog texts and rationale setting; that
 * provider currently returns a fresh default PermissionRequestBehavior for every permission.
 */
package com.tellalio.android.argus.permissions;

import android.support.annotation.NonNull;

/**
 * Permissions, which might be requested from the application.
 */
public enum Permission {
    CAMERA("android.permission.CAMERA"),
    ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    READ_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    WRITE_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    GET_ACCOUNTS("android.permission.GET_ACCOUNTS"),
    /**
     * An app-defined string in the app's own namespace, not a platform permission.
     */
    STEP_COUNTS_CHANGED("com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED"),
    BODY_SENSORS("android.permission.BODY_SENSORS");

    /*default*/ @NonNull final String permissionId;

    Permission(@NonNull final String permissionId) {
        this.permissionId = permissionId;
    }

    private static final PermissionBehaviorProvider PROVIDER = new PermissionBehaviorProvider();

    public PermissionRequestBehavior behavingAsUsual() {
        return PROVIDER.getBehavior(this);
    }

    @Override
    public String toString() {
        // Prints, for example, Permission{android.permission.CAMERA}.
        return String.format("Permission{%s}", permissionId);
    }
}
