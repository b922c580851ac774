package com.tellalio.android.argus.permissions;

import android.support.annotation.NonNull;

import junit.framework.Assert;

/*default*/ final class PermissionBehaviorProvider {

    /*default*/ PermissionRequestBehavior getBehavior(@NonNull final Permission permission) {
        // Fails fast with an assertion error on a null permission.
        Assert.assertNotNull("permission", permission);
        final PermissionRequestBehavior behavior = PermissionRequestBehavior.getDefault();
        // Any permission-specific override must replace the behavior here; with no cases every
        // permission gets the default.
        switch (permission) {
            // No permission currently overrides the default behavior.
        }
        return behavior;
    }

    /*default*/ PermissionRequestBehavior getBehavior(final Permissions permissions) {
        final PermissionRequestBehavior behavior = PermissionRequestBehavior.getDefault();
        // The storage pair is matched as a group so both could share one behavior; for now it is
        // the default.
        if (permissions.are(Permission.WRITE_STORAGE, Permission.READ_STORAGE)) {
            // Storage permissions currently keep the default behavior.
        }

        return behavior;
    }
}
