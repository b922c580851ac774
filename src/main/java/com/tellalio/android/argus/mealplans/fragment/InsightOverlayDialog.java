/*
 * Shows a full overlay of hint views that cannot be cancelled. After binding, it sets background
 * colors on five of its panels. The next button opens the details overlay and closes this one half
 * a second later. Pressing back ends the process.
 */
package com.tellalio.android.argus.mealplans.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Globals;

public class InsightOverlayDialog extends Dialog {

    @BindView(R.id.upArrow)
    protected AppCompatImageView upArrow;
    @BindView(R.id.arrow)
    protected AppCompatImageView arrow;
    @BindView(R.id.arrow1)
    protected AppCompatImageView arrow1;

    @BindView(R.id.learnMore)
    protected LinearLayout learnMore;

    @BindView(R.id.mealplanTestHint)
    protected RelativeLayout mealplanTestHint;

    @BindView(R.id.nextBtnView)
    protected RelativeLayout nextBtnView;

    @BindView(R.id.learnMorehint)
    protected RelativeLayout learnMorehint;
    @BindView(R.id.measurementTooltipView)
    protected RelativeLayout measurementTooltipView;
    @BindView(R.id.measurementView)
    protected LinearLayout measurementView;

    @BindView(R.id.generateReport)
    protected Button insightButton;

    public InsightOverlayDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelable off, back and outside touches no longer cancel the dialog, so only the
        // next button or the back handler below move on.
        setCancelable(false);
        setContentView(R.layout.fragment_insight_overlay);
        // Must follow setContentView, because binding looks up the ids in the content that was
        // just set.
        ButterKnife.bind(this);
        Globals.changeDrawableBackground(measurementView, getContext(), R.color.food_details_tag_text_color);
        Globals.changeDrawableBackground(nextBtnView, getContext(), R.color.blue);
        Globals.changeDrawableBackground(measurementTooltipView, getContext(), R.color.white);

        Globals.changeDrawableBackground(mealplanTestHint, getContext(), R.color.white);
        Globals.changeDrawableBackground(learnMorehint, getContext(), R.color.white);

        nextBtnView.setOnClickListener(view -> {
            // The details overlay uses a translucent, full-screen theme with no title bar, so the
            // two overlays sit on top of the screen one after the other.
            InsightDetailsOverlayDialog insightDetailsOverlayDialog = new InsightDetailsOverlayDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            insightDetailsOverlayDialog.show();
            // Close this overlay shortly after the details overlay is shown
            Handler handler = new Handler();
            // The delay is 500 ms; the handler is created on the click's thread, so dismiss runs
            // there as well.
            handler.postDelayed((Runnable) () -> {
                dismiss();
            }, 500);
        });
    }

    @Override
    public void onBackPressed() {
        // Because the dialog is not cancelable, this super call does not close it.
        super.onBackPressed();
        // Leaving the overlay with back terminates the app
        System.gc();
        System.exit(0);
    }
}
