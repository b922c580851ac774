/*
 * Holds an unordered, duplicate-free set of Permission values that can be iterated, turned into
 * identifier strings for a request, and mapped to a default request behavior through one shared
 * provider. Equality and hashing ignore the order in which permissions were passed, so combined(A,
 * B) equals combined(B, A). Preset offers ready-made groups built through combined.
 */
package com.tellalio.android.argus.permissions;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class Permissions
        implements Iterable<Permission> {
    /**
     * One provider shared by every instance resolves the default behavior returned by
     * behavingAsUsual.
     */
    private static final PermissionBehaviorProvider PROVIDER = new PermissionBehaviorProvider();

    public static class Preset {
        public static final Permissions EXTERNAL_STORAGE =
                combined(Permission.READ_STORAGE, Permission.WRITE_STORAGE);

        public static final Permissions SETTING_PICTURES =
                combined(Permission.CAMERA, Permission.READ_STORAGE, Permission.WRITE_STORAGE);

        public static final Permissions WIDGET =
                combined(Permission.ACCESS_FINE_LOCATION, Permission.STEP_COUNTS_CHANGED);

        public static final Permissions FIT_DATA = createFitPermissions();

        private static Permissions createFitPermissions() {
            List<Permission> permissions = new ArrayList<>();

            permissions.add(Permission.GET_ACCOUNTS);
            // BODY_SENSORS is added only from API 20 (KITKAT_WATCH), where that runtime permission
            // exists; older devices get GET_ACCOUNTS alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                permissions.add(Permission.BODY_SENSORS);
            }

            return combined(permissions.toArray(new Permission[permissions.size()]));
        }
    }

    public static Permissions combined(Permission... permissions) {
        return new Permissions(permissions);
    }

    /**
     * True when the given permissions, taken as a set, match this one; order and repeats in the
     * arguments do not matter.
     */
    public boolean are(Permission... permissions) {
        return equals(combined(permissions));
    }

    public Collection<String> getIdentifiers() {
        List<String> identifiers = new ArrayList<>();
        for (Permission permission : permissions) {
            identifiers.add(permission.permissionId);
        }
        return identifiers;
    }

    public PermissionRequestBehavior behavingAsUsual() {
        return PROVIDER.getBehavior(this);
    }

    @Override public int hashCode() {
        int result;

        if (this.permissions.isEmpty()) {
            // An empty set yields the empty Set hash, which is 0.
            result = Collections.<Permission>emptySet().hashCode();
        } else {
            List<Integer> hashCodes = new ArrayList<>(this.permissions.size());

            for (Permission permission : this.permissions) {
                hashCodes.add(permission.hashCode());
            }
            // Sorting the element hashes before folding makes the result independent of HashSet
            // iteration order; hashes 5 and 3 sort to 3, 5 and fold to 31*3+5 = 98.
            Collections.sort(hashCodes);

            result = 0;
            for (int hashCode : hashCodes) {
                result = 31 * result + hashCode;
            }
        }

        return result;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        // Equality rests on the order-independent hash computed above.
        return this.hashCode() == ((Permissions) other).hashCode();
    }

    @Override public Iterator<Permission> iterator() {
        return this.permissions.iterator();
    }

    /**
     * The field initializer runs before the constructor body, so the set exists when addAll fills
     * it; the HashSet drops duplicate arguments.
     */
    private final Set<Permission> permissions = new HashSet<>();

    private Permissions(Permission... permissions) {
        Collections.addAll(this.permissions, permissions);
    }
}
