/*
 * Null-aware equality: safeEquals is true when both values are null or equals holds, and
 * areNotEqual is its inverse with an identity shortcut.
 */
package com.tellalio.android.argus.utils;

import android.support.annotation.Nullable;

public class ComparisonUtils {
    public static <T> boolean safeEquals(@Nullable T one, @Nullable T another){
        if (!(one == null ^ another == null)) {
            if (one == null && another == null) {
                return true;
            } else {
                return one.equals(another);
            }
        } else {
            return false;
        }
    }
    public static boolean areNotEqual(Object o, Object n) {
        return o != n && (o == null || !o.equals(n));
    }
}
