/*
 * Shows the daily calorie budget from CaloriesManager once a goal is set, styled for either the
 * calories flow or the heart-rate flow, and then sends the user on. Extras read in onCreate decide
 * the theme, the colors and where the button leads. Each exit through the button finishes with
 * result 10001. onActivityResult passes a 10001 from a child back to this screen's own caller, so
 * a chain of screens closes together.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.BaseApplication;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.instantheartrate.activity.CholesterolActivity;

import java.text.NumberFormat;

public class GetStartedActivity extends AppCompatActivity {
    private static final String LOG_TAG = GetStartedActivity.class.getSimpleName();
    /**
     * These flags stay false when the launching intent carries no matching extra.
     */
    private boolean isEditMode = false;
    private boolean mOpenedFromIHR = false;
    private boolean showCholestrolView = false;
    private boolean showSodiumView = false;
    private TextView mLblCalorieDescription;
    private TextView mLblCalories;
    private SettingsHelper mSettingsHelper;
    private FillingView mToolbar;

    /**
     * The context must be an Activity, because it is cast to one to start this screen for a result
     * with request code 0.
     */
    public static void start(Context context, Boolean editMode) {
        Intent starter = new Intent(context, GetStartedActivity.class);
        starter.putExtra(CaloriesManager.EDIT_MODE_KEY, editMode);

        ((Activity) context).startActivityForResult(starter, 0);
    }

    /**
     * EDIT_MODE_KEY is not put here, so onCreate reads isEditMode as false for launches through
     * this overload.
     */
    public static void start(Context context, Boolean editMode, Boolean openFromIHR, Boolean showCholestrol, Boolean showSodium) {
        Intent starter = new Intent(context, GetStartedActivity.class);
        starter.putExtra(CaloriesManager.OPENED_FROM_IHR, openFromIHR);
        starter.putExtra(CaloriesManager.SHOW_CHOLESTROL_VIEW, showCholestrol);
        starter.putExtra(CaloriesManager.SHOW_SODIUM_VIEW, showSodium);

        ((Activity) context).startActivityForResult(starter, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so that mOpenedFromIHR is known when the theme is
        // chosen.
        Bundle extras = getIntent().getExtras();


        if (extras != null) {
            // getBoolean returns false when the key is missing, so no containsKey check is needed
            // for this one.
            isEditMode = extras.getBoolean(CaloriesManager.EDIT_MODE_KEY);

            if (extras.containsKey(CaloriesManager.OPENED_FROM_IHR)) {
                mOpenedFromIHR = extras.getBoolean(CaloriesManager.OPENED_FROM_IHR);
            }
            if (extras.containsKey(CaloriesManager.SHOW_CHOLESTROL_VIEW)) {
                showCholestrolView = extras.getBoolean(CaloriesManager.SHOW_CHOLESTROL_VIEW);
            }
            if (extras.containsKey(CaloriesManager.SHOW_SODIUM_VIEW)) {
                showSodiumView = extras.getBoolean(CaloriesManager.SHOW_SODIUM_VIEW);
            }
        }

        super.onCreate(savedInstanceState);

        // The theme is set after super.onCreate but before setContentView, so the layout is
        // inflated with the chosen style.
        if (!mOpenedFromIHR) {
            setTheme(R.style.Calories);
        } else if (mOpenedFromIHR) {
            setTheme(R.style.InstantHeartRate);
        }

        setContentView(R.layout.fragment_getstarted);

        TextView txtcalorie = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        TextView txtcong = (TextView) findViewById(R.id.txtcong);
        LinearLayout circleView = (LinearLayout) findViewById(R.id.circleView);
        Button btnGetStarted = (Button) findViewById(R.id.getstartedbtn);

        // The back arrow finishes without setResult, so the caller gets the default canceled
        // result instead of 10001.
        initBackArrow();

        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);

        if (!mOpenedFromIHR) {
            txtcalorie.setText(getString(R.string.goal_setup));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));

        } else if (mOpenedFromIHR) {

            // setBackgroundTintList is only available from API 21, so older devices keep the
            // circle's default background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                circleView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.calories_color)));
            }

            // INVISIBLE hides the text but keeps its space, so the rest of the layout does not
            // shift.
            txtcong.setVisibility(View.INVISIBLE);
            txtcalorie.setText(getString(R.string.ihr_goal_setup));

            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.black), ContextCompat.getColor(this, R.color.activity_main_background));
            btnGetStarted.setTextColor(ContextCompat.getColor(this, R.color.white));
            btnGetStarted.setBackgroundResource(R.drawable.rounded_blue);

        } else if (mOpenedFromIHR && (showCholestrolView || showSodiumView)) {
            btnGetStarted.setText(R.string.next);
        }

        mSettingsHelper = new SettingsHelper(this);

        UserProfileRetriever userProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        // The same key is used for both the saved state and the intent source, followed by the
        // logged and not-logged sources.
        userProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);

        // Branches in order: heart-rate launch with neither flag just finishes; calories launch in
        // edit mode just finishes; heart-rate launch with either flag opens CholesterolActivity
        // and forwards both flags; any other case, such as a calories launch outside edit mode,
        // opens the nutrition screen first. Each branch returns 10001.
        btnGetStarted.setOnClickListener(v -> {
            if (mOpenedFromIHR && (showCholestrolView == false && showSodiumView == false)) {
                setResult(10001);
                finish();
            } else {
                if (isEditMode && !mOpenedFromIHR) {
                    setResult(10001);
                    finish();
                } else if (mOpenedFromIHR && (showCholestrolView || showSodiumView)) {
                    Intent intent = new Intent(GetStartedActivity.this, CholesterolActivity.class);
                    intent.putExtra(CaloriesManager.SHOW_CHOLESTROL_VIEW, showCholestrolView);
                    intent.putExtra(CaloriesManager.SHOW_SODIUM_VIEW, showSodiumView);
                    startActivity(intent);

                    setResult(10001);
                    finish();
                } else {
                    ((BaseApplication) getApplication()).openNutritionActivity(this);
                    setResult(10001);
                    finish();
                }
            }
        });

        // These labels must be found before calculateDailyCalorie runs, since it writes to both.
        mLblCalorieDescription = (TextView) findViewById(R.id.lblCalorieDescription);
        mLblCalories = (TextView) findViewById(R.id.lblCalories);

        calculateDailyCalorie();
    }

    private void initBackArrow() {
        CenteredCustomFontView mBackArrowView = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        mBackArrowView.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        mBackArrowView.setOnClickListener(v -> finish());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 10001 is acted on; any other result leaves this screen open.
        switch (resultCode) {
            case 10001:
                setResult(10001);
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * For a budget of 2000, the description gets the locale-grouped value, such as "2,000" in a US
     * locale, while the large label shows the plain "2000" from %d.
     */
    void calculateDailyCalorie() {
        int caloriePerDay = CaloriesManager.getBudgetCalorie();

        NumberFormat nf = NumberFormat.getInstance();

        mLblCalorieDescription.setText(String.format(getString(R.string.daily_goal), nf.format(caloriePerDay)));
        mLblCalories.setText(String.format("%d", caloriePerDay));
    }
}
