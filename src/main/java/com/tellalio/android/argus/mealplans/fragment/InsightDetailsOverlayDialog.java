/*
 * Overlay dialog that inflates its layout, binds its views with Butter Knife, tints the next
 * button and hint backgrounds, and closes only through the next button.
 */
package com.tellalio.android.argus.mealplans.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Globals;

/**
 * Second page of the insights hint overlay: points at the meal-plan test; Next closes it.
 */
public class InsightDetailsOverlayDialog extends Dialog {

    protected AppCompatImageView arrow;
    protected RelativeLayout mealplanTestHint;
    protected RelativeLayout nextBtnView;

    public InsightDetailsOverlayDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches leave it open, so Next is the one way out.
        setCancelable(false);
        setContentView(R.layout.fragment_insight_details_overlay);
        // Binding looks views up in the content just set, so it has to follow setContentView and
        // precede the calls that use the fields.
        ButterKnife.bind(this);
        Globals.changeDrawableBackground(nextBtnView, getContext(), R.color.blue);
        Globals.changeDrawableBackground(mealplanTestHint, getContext(), R.color.white);
        nextBtnView.setOnClickListener(view -> dismiss());
    }
}
