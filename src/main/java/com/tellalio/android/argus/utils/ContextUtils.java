package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Checks on the life state of activities and fragments, and starting activities from any context.
 */
public final class ContextUtils {

    /**
     * Static helpers only; no instances.
     */
    private ContextUtils() {
    }

    /**
     * @return true if the activity is gone (null) or finishing.
     */
    public static boolean isGoneOrFinishing(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    /**
     * @return true if the activity exists and is not finishing.
     */
    public static boolean isNotFinishing(Activity activity) {
        return !isGoneOrFinishing(activity);
    }

    /**
     * @return true if the fragment is attached to an activity which is not finishing.
     */
    public static boolean isAttachedToNotFinishing(Fragment fragment) {
        // Null and isAdded are checked before getActivity, which is null while the fragment is
        // detached.
        return fragment != null && fragment.isAdded() && isNotFinishing(fragment.getActivity());
    }

    /**
     * @return true if the fragment is detached, or attached to a finishing activity.
     */
    public static boolean isDetachedOrAttachedToFinishing(Fragment fragment) {
        return !isAttachedToNotFinishing(fragment);
    }

    /**
     * @return true if the fragment can't be seen: detached, hidden, not resumed or its activity finishing.
     */
    public static boolean isOutOfSight(Fragment fragment) {
        // Short-circuit keeps a null fragment from reaching isHidden: the first check is already
        // true for null.
        return isDetachedOrAttachedToFinishing(fragment) || fragment.isHidden() || !fragment.isResumed();
    }

    /**
     * Finishes the context if it is (or wraps) an activity.
     */
    public static void finishIfActivity(Context context) {
        final Activity activity = findActivity(context);

        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Starts an activity from any context; a context that is not an activity starts it in a new task.
     */
    public static void startActivity(Context context, Intent intent, Bundle options) {
        if (findActivity(context) == null) {
            // A start from a context that is not an activity needs a new task. The flag is added
            // to the caller's intent itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent, options);
    }

    /**
     * Returns the activity the context is or wraps, or null.
     */
    public static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Follows wrapper chains, e.g. a theme wrapper around an activity, down to the base. A
            // base that is neither activity nor wrapper ends the search with null.
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return null;
    }
}
