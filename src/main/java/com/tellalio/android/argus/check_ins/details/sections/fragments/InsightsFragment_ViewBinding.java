/*
 * Connects an InsightsFragment to its layout by setting ten of its view fields from a root view,
 * and clears them again. The constructor looks up each id in source through ButterKnife's
 * findRequiredViewAsType, which fails with the given field description when the view is missing or
 * has another type. unbind nulls the same fields so the fragment drops its view references; a
 * second call throws because target is already null.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class InsightsFragment_ViewBinding<T extends InsightsFragment> implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind; it also marks whether the bindings are still
     * live.
     */
    protected T target;

    @UiThread
    public InsightsFragment_ViewBinding(T target, View source) {
        this.target = target;


        // Each lookup must succeed; one missing id or wrong view class stops the whole binding.
        target.premiumText = Utils.findRequiredViewAsType(source,
                R.id.premiumText, "field 'premiumText'", TextView.class);
        target.insightText = Utils
                .findRequiredViewAsType(source, R.id.insightsText, "field 'insightText'",
                        TextView.class);
        target.upgradeNow = Utils
                .findRequiredViewAsType(source, R.id.upgradeNow, "field 'upgradeNow'",
                        Button.class);
        target.dailyInsights = Utils.findRequiredViewAsType(source, R.id.dailyInsights,
                "field 'dailyInsights'", LinearLayout.class);
        target.mainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout,
                "field 'mainLayout'", RelativeLayout.class);
        target.tier3Text = Utils
                .findRequiredViewAsType(source, R.id.tier3Text,
                        "field 'tier3Text'", TextView.class);
        target.premiumLayout = Utils
                .findRequiredViewAsType(source, R.id.premiumLayout,
                        "field 'premiumLayout'", LinearLayout.class);
        target.premiumLayout1 = Utils
                .findRequiredViewAsType(source, R.id.premiumLayout1,
                        "field 'premiumLayout1'", LinearLayout.class);
        target.dailyInsightsText = Utils
                .findRequiredViewAsType(source, R.id.dailyInsightsText,
                        "field 'dailyInsightsText'", TextView.class);
        target.premiumazbText = Utils
                .findRequiredViewAsType(source, R.id.premiumazbText,
                        "field 'premiumazbText'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind after the bindings were cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.premiumText = null;
        target.insightText = null;
        target.upgradeNow = null;
        target.dailyInsights = null;
        target.mainLayout = null;
        target.tier3Text = null;
        target.premiumLayout = null;
        target.premiumLayout1 = null;
        target.dailyInsightsText = null;
        target.premiumazbText = null;

        // Cleared last, so a later unbind call hits the guard above.
        this.target = null;
    }
}
