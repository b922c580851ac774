/*
 * Gates switching the insights time span (week, month or year) behind premium status, and labels
 * the toggle views that pick a span. shouldChangeTimeSpanRangeController allows the switch when
 * PaidFeaturesPolicyProvider unlocks time spans or no controller is given. Otherwise it refuses
 * the switch, and if the fragment is in sight and the activity is not finishing, it first stores
 * the requested controller and shows an upgrade dialog. The dialog's upgrade button logs a
 * Facebook app event whose "Selection Screen" label is picked from that stored controller, then
 * opens PremiumPurchaseActivity. setupTimeSpanRangeViewForController writes the span name into a
 * TextView, with a prefix drawn enlarged by a custom ReplacementSpan.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.insights.InsightsStatisticsFragment;
import com.tellalio.android.argus.newsfeed.CustomTypefaceSpan;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.span_range.MonthSpanRangeController;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeChangedListener;
import com.tellalio.android.argus.utils.span_range.TimeSpanRangeController;
import com.tellalio.android.argus.utils.span_range.WeekSpanRangeController;
import com.tellalio.android.argus.utils.span_range.YearSpanRangeController;
import com.facebook.appevents.AppEventsLogger;

import hell.views.Checkable;

/**
 * This class is an {@link OnTimeSpanRangeChangedListener} implementation for changing
 * the time span of a {@link com.tellalio.android.argus.insights.InsightsStatisticsFragment} if the
 * user does not have a premium status. In this scenario, the user is shown a prompt that
 * only premium users can have access to these features.
 */
public class LockingTimeSpanChangeListener implements OnTimeSpanRangeChangedListener {
    /**
     * The last controller whose switch was refused while a prompt was shown; the dialog's upgrade
     * handler reads this field when clicked, not when the dialog was built, so a later refusal
     * replaces the value an open dialog will use.
     */
    private TimeSpanRangeController controller;
    private final String proVersionPackageId;
    /**
     * Replaced with a new logger for the current activity each time a prompt is displayed.
     */
    private AppEventsLogger mEventsLogger;

    public LockingTimeSpanChangeListener(String proVersionPackageId) {
        this.proVersionPackageId = proVersionPackageId;

    }

    @Override
    public boolean shouldChangeTimeSpanRangeController(final Activity activity,
                                                       final InsightsStatisticsFragment fragment,
                                                       @Nullable TimeSpanRangeController controller) {
        // Short-circuits in this order, so with unlocked spans the fragment and activity state are
        // never checked and the switch always goes through.
        if (shouldUnlockTimeSpans(activity) || controller == null) return true;
        // A fragment that is out of sight refuses the switch silently, without storing the
        // controller or prompting.
        if (ContextUtils.isOutOfSight(fragment)) return false;
        // The dialog is only built for an activity that is not finishing; either way the switch is
        // refused below.
        if (ContextUtils.isNotFinishing(activity)) {
            this.controller = controller;
            displayUpgradePrompt(activity);
        }
        // Returning false keeps the current span, so a locked user stays on it whether or not the
        // prompt appeared.
        return false;
    }

    /**
     * Nothing happens after a switch; all gating is done in shouldChangeTimeSpanRangeController.
     */
    @Override
    public void onChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment fragment,
                                                @Nullable TimeSpanRangeController controller) {}

    /**
     * Builds and shows a cancelable dialog; the negative button has no listener, so it only
     * dismisses the dialog.
     */
    private void displayUpgradePrompt(final Activity activity) {
        mEventsLogger = AppEventsLogger.newLogger(activity);
        new AlertDialog.Builder(activity)
            .setCancelable(true)
            .setTitle(R.string.dialog_please_upgrade_title)
            .setMessage(R.string.dialog_please_upgrade_message)
            .setPositiveButton(R.string.action_upgrade, (dialog, which) -> {
                Bundle eventParameters = new Bundle();
                String packageID = "com.tellalio.android.argus";
                if (packageID.equalsIgnoreCase("com.tellalio.android.sleeptime")) {
                    // The span type is found by searching the stored controller's toString() text
                    // for a controller class name; if none matches, the event is logged with an
                    // empty Bundle.
                    if (controller.toString().contains("WeekSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Sleep Insights Week Selection");
                    } else if (controller.toString().contains("MonthSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Sleep Insights Month Selection");
                    } else if (controller.toString().contains("YearSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Sleep Insights Year Selection");
                    }
                } else if (packageID.equalsIgnoreCase("com.tellalio.android.caloriesbuddy")) {
                    if (controller.toString().contains("WeekSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Body Weight Tab - Insights Week Selection");
                    } else if (controller.toString().contains("MonthSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Body Weight Tab - Insights Month Selection");
                    } else if (controller.toString().contains("YearSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Body Weight Tab - Insights Year Selection");
                    }
                } else {
                    if (controller.toString().contains("WeekSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Heart Rate Insights Week Selection");
                    } else if (controller.toString().contains("MonthSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Heart Rate Insights Month Selection");
                    } else if (controller.toString().contains("YearSpanRangeController")) {
                        eventParameters.putString("Selection Screen", "Heart Rate Insights Year Selection");
                    }
                }

                // The event is logged before PremiumPurchaseActivity starts, so it is recorded
                // even if the purchase screen is left at once.
                mEventsLogger.logEvent("AA_Application Premium Select", eventParameters);
                PremiumPurchaseActivity.start(activity);
            })
            .setNegativeButton(R.string.action_cancel, null)
            .create()
            .show();
        }

    private void goToPlayStore(Activity activity) {
        Uri playStoreUri = Uri.parse("market://details?id=" + proVersionPackageId);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, playStoreUri);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            playStoreUri = Uri.parse("http://play.google.com/store/apps/details?id="
                    + proVersionPackageId);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, playStoreUri));
        }
    }

    /**
     * A new PaidFeaturesPolicyProvider is made on each call, so the free flag and premium status
     * are read fresh every time.
     */
    private boolean shouldUnlockTimeSpans(Context context) {
        final PaidFeaturesPolicyProvider featuresPolicyProvider = PaidFeaturesPolicyProvider.from(context);
        return featuresPolicyProvider.shouldUnlockTimeSpans();
    }

    /**
     * Labels the view after its controller type: "week", "month" or "year" from string resources,
     * with a glyph prefix rendered by getReplacementSpan.
     */
    @Override
    public void setupTimeSpanRangeViewForController(final Activity context,
                                                    InsightsStatisticsFragment fragment,
                                                    @Nullable TimeSpanRangeController controller,
                                                    Checkable view) {


        // The two outer branches differ in the prefix: the unlocked branch uses its local lock
        // value, the locked branch uses the "lock" entry of ArgusIconMap.
        if (shouldUnlockTimeSpans(context)) {

            String text = null;
            if (controller instanceof WeekSpanRangeController) {
                text = context.getString(R.string.insights_span_week);
            } else if (controller instanceof MonthSpanRangeController) {
                text = context.getString(R.string.insights_span_month);
            } else if (controller instanceof YearSpanRangeController) {
                text = context.getString(R.string.insights_span_year);
            }

            // Stops without touching the view when it is not a TextView or TextUtils.isEmpty
            // reports the label empty.
            if (!(view instanceof TextView) || TextUtils.isEmpty(text)) return;

            final String lock = "";
            text =  lock + " " + text;

            final Typeface typeface = com.tellalio.android.argus.utils.TextUtils
                    .loadTypefaceFromAssets(context, context.getString(R.string.font_path_argus_set));


            SpannableString sb = new SpannableString(text);
            // Both spans cover only the range [0, lock.length()), so the span name after the space
            // keeps the button's own font and size.
            sb.setSpan(new CustomTypefaceSpan(typeface), 0, lock.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(getReplacementSpan(context), 0, lock.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            final Typeface buttonTypeface = ((TextView) view).getTypeface();

            // A ToggleButton replaces its text with textOn or textOff when its checked state
            // changes, so both are set to the same label, otherwise toggling would drop it.
            if (view instanceof ToggleButton) {
                ((ToggleButton) view).setTextOn(sb);
                ((ToggleButton) view).setTextOff(sb);
            }
            ((TextView) view).setText(sb);

        } else {

            String text = null;
            if (controller instanceof WeekSpanRangeController) {
                text = context.getString(R.string.insights_span_week);
            } else if (controller instanceof MonthSpanRangeController) {
                text = context.getString(R.string.insights_span_month);
            } else if (controller instanceof YearSpanRangeController) {
                text = context.getString(R.string.insights_span_year);
            }
            if (!(view instanceof TextView) || TextUtils.isEmpty(text)) return;

            if (shouldUnlockTimeSpans(context)) {

                final Typeface buttonTypeface = ((TextView) view).getTypeface();

                if (view instanceof ToggleButton) {
                    ((ToggleButton) view).setTextOn(text);
                    ((ToggleButton) view).setTextOff(text);
                }

                ((TextView) view).setText(text);

            } else {
                // The lock glyph comes from ArgusIconMap by the "lock" name, so the prefix's
                // length is whatever that lookup returns.
                final String lock = ArgusIconMap.getInstance().get("lock");
                text = lock + " " + text;

                final Typeface typeface = com.tellalio.android.argus.utils.TextUtils
                        .loadTypefaceFromAssets(context, context.getString(R.string.font_path_argus_set));


                SpannableString sb = new SpannableString(text);
                // The glyph is shown in the icon font loaded from the asset path in
                // R.string.font_path_argus_set, then enlarged by the replacement span.
                sb.setSpan(new CustomTypefaceSpan(typeface), 0, lock.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sb.setSpan(getReplacementSpan(context), 0, lock.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                final Typeface buttonTypeface = ((TextView) view).getTypeface();

                if (view instanceof ToggleButton) {
                    ((ToggleButton) view).setTextOn(sb);
                    ((ToggleButton) view).setTextOff(sb);
                }

                ((TextView) view).setText(sb);
            }
        }

    }

    /**
     * Returns a span that draws its characters at 1.4 times the paint's text size, lifted by one
     * dp from the line bottom.
     */
    @NonNull
    private ReplacementSpan getReplacementSpan(Activity context) {
        return new ReplacementSpan() {
            private static final float TEXT_SIZE_RATIO = 1.4f;
            private static final int PADDING_BOTTOM_DP = 1;
            private float measuredDoubleSize;
            private float paddingBottom;
            // getSize leaves fm untouched, so the span changes only the width it takes, not the
            // line height.
            @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
                final float origOriginalSize = paint.getTextSize();
                // Example: at a 20px text size the glyph is measured at 28px; a measured width of
                // 30 gives round(30 * 0.8) = 24px as the reported width.
                final float doubleSize = TEXT_SIZE_RATIO * origOriginalSize;
                paint.setTextSize(doubleSize);
                measuredDoubleSize = paint.measureText(text, start, end);
                // The paint is shared with the rest of the text, so its size must be restored or
                // later characters would be measured enlarged.
                paint.setTextSize(origOriginalSize);  // Setting back
                return Math.round(measuredDoubleSize * 0.8f);
            }

            @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                final float origOriginalSize = paint.getTextSize();
                final float doubleSize = TEXT_SIZE_RATIO * origOriginalSize;
                paint.setTextSize(doubleSize);
                // Draws on a baseline at bottom minus paddingBottom instead of the given y; at
                // density 2.0 the glyph sits 2px above the line bottom.
                canvas.drawText(text, start, end, x, bottom - paddingBottom, paint);
                // Restores the shared paint's size after drawing, as in getSize.
                paint.setTextSize(origOriginalSize);
            }

            // Called right after construction so paddingBottom is converted from dp to pixels
            // before the span is measured or drawn.
            private ReplacementSpan init(Context context) {
                final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                paddingBottom = (float) PADDING_BOTTOM_DP * dm.density;
                return this;
            }

        }.init(context);
    }

}
