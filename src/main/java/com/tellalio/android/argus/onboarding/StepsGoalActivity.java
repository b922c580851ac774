/*
 * Hosts the steps-goal setting screen. Callers launch it through one of the start overloads, which
 * put the activity type and subtype (and optionally an opened-from-IHR flag) into the intent.
 * onCreate applies a theme before inflating the layout, binds the finish views, then reads those
 * extras and passes them to a StepsGoalSettingFragment placed in the container. Tapping the finish
 * text moves on to GoogleFitSyncActivity, and the toolbar back arrow closes this screen.
 */
package com.tellalio.android.argus.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.common.BaseCommonActivity;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class StepsGoalActivity extends BaseCommonActivity {

    /**
     * Both start overloads and onCreate use these extra keys; if they stop matching,
     * getStringExtra returns null for the fragment.
     */
    private static final String ACTIVITY_TYPE_EXTRA_KEY = "ACTIVITY_TYPE_EXTRA_KEY";
    private static final String ACTIVITY_SUBTYPE_EXTRA_KEY = "ACTIVITY_SUBTYPE_EXTRA_KEY";

    private static final String APP_CM = "CM";

    public static void start(Context c, String activityType, String activitySubType) {
        Intent intent = new Intent(c, StepsGoalActivity.class);
        intent.putExtra(ACTIVITY_TYPE_EXTRA_KEY, activityType);
        intent.putExtra(ACTIVITY_SUBTYPE_EXTRA_KEY, activitySubType);
        c.startActivity(intent);
    }

    /**
     * Works like the three-argument start but also stores the flag under
     * CaloriesManager.OPENED_FROM_IHR; this class never reads that flag itself.
     */
    public static void start(Context c, String activityType, String activitySubType, boolean openedFromIHR) {
        Intent intent = new Intent(c, StepsGoalActivity.class);
        intent.putExtra(ACTIVITY_TYPE_EXTRA_KEY, activityType);
        intent.putExtra(ACTIVITY_SUBTYPE_EXTRA_KEY, activitySubType);
        intent.putExtra(CaloriesManager.OPENED_FROM_IHR, openedFromIHR);
        c.startActivity(intent);
    }

    @BindView(R.id.finishLayout)
    protected LinearLayout finishLayout;
    @BindView(R.id.finishText)
    protected TextView finishText;

    /**
     * Held as a field so the fragment built in onCreate stays reachable after the transaction.
     */
    StepsGoalSettingFragment mGoalSettingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before setContentView because the theme must be in place before the layout
        // is inflated, or the views keep the previous theme's attributes.
        super.onCreate(savedInstanceState);
        // The app flavour decides between the Calories Mama and Instant Heart Rate look
        if ("argus".equalsIgnoreCase(APP_CM)) {
            setTheme(R.style.CaloriesMama);
        } else {
            setTheme(R.style.InstantHeartRate);
            setupFullscreen();
        }

        setContentView(R.layout.activity_steps_goal);
        // Binding must follow setContentView, since the required-view lookups for finishLayout and
        // finishText search the inflated view tree.
        ButterKnife.bind(this);

        if ("argus".equalsIgnoreCase(APP_CM)) {
            Globals.changeDrawableBackground(finishLayout, this, R.color.calories_color);
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_color), ContextCompat.getColor(this, R.color.calories_color));
        } else {
            Globals.changeDrawableBackground(finishLayout, this, R.color.white);
        }

        // GoogleFitSyncActivity is started without finishing this activity, so pressing back
        // returns here.
        finishText.setOnClickListener((v) -> {
            Intent intent = new Intent(this, GoogleFitSyncActivity.class);
            startActivity(intent);
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A missing extra comes back as null and is handed to the fragment unchanged.
        String activityType = getIntent().getStringExtra(ACTIVITY_TYPE_EXTRA_KEY);
        String activitySubType = getIntent().getStringExtra(ACTIVITY_SUBTYPE_EXTRA_KEY);

        TextView toolbar = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        toolbar.setText(R.string.steps_goal);
        initBackArrow();

        mGoalSettingFragment = StepsGoalSettingFragment.newInstance(activityType, activitySubType);
        // replace rather than add, so a fragment restored into the container after recreation is
        // swapped for a fresh one built from the intent.
        ft.replace(R.id.activity_with_fragment_container,
                mGoalSettingFragment);
        // Unlike commit, this does not throw after state has been saved, but the transaction can
        // then be lost.
        ft.commitAllowingStateLoss();
    }

    private void initBackArrow() {
        CenteredCustomFontView backArrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        // The arrow is a glyph from the icon map's "arrow_left" entry, drawn as text by the custom
        // font view.
        backArrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        backArrow.setOnClickListener(view -> finish());
    }
}
