/*
 * Creates toasts with a fixed placement: info toasts at the bottom and error toasts at the top,
 * each offset by a dimension resource. The toast is returned without being shown, so callers must
 * call show() themselves.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.tellalio.android.argus.R;

public final class ToastUtils {

    public static Toast makeInfoToast(Context context, CharSequence charSequence, int duration) {
        Toast toast = Toast.makeText(context, charSequence, duration);
        return setupInfoToast(context, toast);
    }

    public static Toast makeErrorToast(Context context, CharSequence charSequence, int duration) {
        Toast toast = Toast.makeText(context, charSequence, duration);
        return setupErrorToast(context, toast);
    }

    private static Toast setupInfoToast(Context context, Toast toast) {
        // An x offset of 0 leaves the horizontal placement to the default gravity.
        toast.setGravity(Gravity.BOTTOM, 0, getMarginBottom(context));
        return toast;
    }

    private static Toast setupErrorToast(Context context, Toast toast) {
        toast.setGravity(Gravity.TOP, 0, getMarginTop(context));
        return toast;
    }

    private static int getMarginTop(Context context) {
        // getDimensionPixelOffset converts the dimension to whole pixels by truncating.
        return context.getResources().getDimensionPixelOffset(R.dimen.toast_util_margin_top);
    }

    private static int getMarginBottom(Context context) {
        return context.getResources().getDimensionPixelOffset(R.dimen.toast_util_margin_bottom);
    }
}
