/*
 * Hosts the goal-setting fragment for one activity type and subtype passed in the launching
 * intent. The start helpers pack type, subtype and optionally the OPENED_FROM_IHR flag into
 * extras. onCreate reads them back, applies the InstantHeartRate theme and dark colors when the
 * flag is set, and places a GoalSettingFragment built from the same values into the container. The
 * toolbar title comes from the matching activity definition's goal when one exists, and both the
 * back arrow and the optional done view leave through onBackPressed.
 */
package com.tellalio.android.argus.goals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class GoalSettingActivity extends AppCompatActivity {

    private static final String ACTIVITY_TYPE_EXTRA_KEY = "ACTIVITY_TYPE_EXTRA_KEY";
    private static final String ACTIVITY_SUBTYPE_EXTRA_KEY = "ACTIVITY_SUBTYPE_EXTRA_KEY";

    /**
     * Puts no IHR extra, so onCreate leaves mOpenedFromIHR false and uses the default styling.
     */
    public static void start(Context context, String type, String subtype) {
        Intent intent = new Intent(context, GoalSettingActivity.class);
        intent.putExtra(ACTIVITY_TYPE_EXTRA_KEY, type);
        intent.putExtra(ACTIVITY_SUBTYPE_EXTRA_KEY, subtype);
        context.startActivity(intent);
    }

    public static void start(Context context, String type, String subtype, boolean openedFromIHR) {
        Intent intent = new Intent(context, GoalSettingActivity.class);
        intent.putExtra(ACTIVITY_TYPE_EXTRA_KEY, type);
        intent.putExtra(ACTIVITY_SUBTYPE_EXTRA_KEY, subtype);
        intent.putExtra(CaloriesManager.OPENED_FROM_IHR, openedFromIHR);
        context.startActivity(intent);
    }

    /**
     * Package-private and reassigned in every onCreate with a new fragment instance.
     */
    GoalSettingFragment mGoalSettingFragment;
    private boolean mOpenedFromIHR = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // The flag is read before super.onCreate; missing extras or a missing key leave it false.
        if (extras != null && extras.containsKey(CaloriesManager.OPENED_FROM_IHR)) {
            mOpenedFromIHR = extras.getBoolean(CaloriesManager.OPENED_FROM_IHR);
        }
        super.onCreate(savedInstanceState);
        if (mOpenedFromIHR) {
            // Applied before setContentView so the inflated layout picks up this theme's
            // attributes.
            setTheme(R.style.InstantHeartRate);
        }
        setContentView(R.layout.activity_with_fragment);
        View mainView = findViewById(R.id.main_layout);
        if (mOpenedFromIHR) {
            // IHR mode sets the background and status bar by hand and shows the toolbar done view,
            // which leaves through onBackPressed; the null check skips that view when the layout
            // lacks it.
            mainView.setBackgroundColor(ContextCompat.getColor(this, R.color.activity_main_background));
            ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
            TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);
            CenteredCustomFontView doneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);
            if (doneActionView != null) {
                doneActionView.setVisibility(View.VISIBLE);
                doneActionView.setTextColor(tintDrawableHelper.getToolbarColorStateList());
                doneActionView.setOnClickListener(view -> onBackPressed());
            }
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Either extra is null if the activity was started without it; both values go unchanged to
        // the fragment and to the definitions lookup.
        String type = getIntent().getStringExtra(ACTIVITY_TYPE_EXTRA_KEY);
        String subtype = getIntent().getStringExtra(ACTIVITY_SUBTYPE_EXTRA_KEY);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        if (mOpenedFromIHR) {
            // Only this branch passes the flag on; the other branch uses the two-argument factory.
            mGoalSettingFragment = GoalSettingFragment.newInstance(type, subtype, mOpenedFromIHR);
            fragmentTransaction.replace(R.id.activity_with_fragment_container, mGoalSettingFragment);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(this, R.color.white));
        } else {
            mGoalSettingFragment = GoalSettingFragment.newInstance(type, subtype);
            fragmentTransaction.replace(R.id.activity_with_fragment_container, mGoalSettingFragment);
            ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color));
        }
        // commitAllowingStateLoss lets the transaction run even after state has been saved, at the
        // cost that the change may be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
        toolbar.setNavigationOnClickListener(view -> {
            // Skips onBackPressed when the activity is already gone or finishing, so a late tap
            // does nothing.
            if (!ContextUtils.isGoneOrFinishing(GoalSettingActivity.this)) {
                onBackPressed();
            }
        });
        // INVISIBLE rather than GONE hides the shared layout's progress bar while keeping its
        // space in the toolbar.
        toolbar.findViewById(R.id.activity_with_fragment_progressbar).setVisibility(View.INVISIBLE);
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance()
                .getActivityForType(type, subtype);
        // Without a definition or a goal, the title view keeps whatever text the layout gives it.
        if (activityDefinition != null && activityDefinition.getGoal() != null) {
            TextView toolbarTextView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
            toolbarTextView.setText(activityDefinition.getGoal().getTitle());
            if (mOpenedFromIHR) {
                // Matches the white toolbar text and icons set for IHR mode above.
                toolbarTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        }
    }
}
