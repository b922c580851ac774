/*
 * Lets the user pick one of five activity levels on radio buttons and saves the choice in the
 * private preferences file "Calories_Weight" under "calorie_goal_active". It then moves on to
 * GoalBodyDetailSetupActivity. Callers launch it through one of two start overloads: a
 * calorie-goal flow carrying edit-mode and opened-from-goals flags, or an IHR flow carrying flags
 * for the cholesterol and sodium views. onCreate reads those extras first, because the IHR flag
 * picks the theme, title, colors and which next-screen overload is used. A result of 10001 from
 * later screens is passed back and closes this screen too.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Activity responsible for displaying and edit GoalLevel for UserProfile
 */
public class GoalLevelSetupActivity extends BaseFragmentActivity {

    /**
     * Activity levels with their display strings. The display string is the JSON form, through
     * JsonValue and JsonCreator, while the preferences in this screen store the constant name
     * instead, for example LIGHTLY_ACTIVE rather than "Lightly Active".
     */
    public enum NormalLevel {
        /**
         * Has a null display string, so it is only reached as the fallback of fromStringValue and
         * never matches there.
         */
        UNKNOWN(null),
        SEDENTARY("Sedentary"),
        LIGHTLY_ACTIVE("Lightly Active"),
        ACTIVE("Active"),
        VERY_ACTIVE("Very Active"),
        EXTREME("Extreme");

        private final String mValue;

        /**
         * Compares the input case-insensitively against each display string in declaration order,
         * so "very active" gives VERY_ACTIVE. Null, or any text that matches none, gives UNKNOWN.
         * Because equalsIgnoreCase is called on the constant's string, a null input is just a
         * non-match.
         */
        @JsonCreator
        public static final NormalLevel fromStringValue(String value) {
            return SEDENTARY.getStringValue().equalsIgnoreCase(value) ? SEDENTARY :
                    LIGHTLY_ACTIVE.getStringValue().equalsIgnoreCase(value) ? LIGHTLY_ACTIVE :
                            ACTIVE.getStringValue().equalsIgnoreCase(value) ? ACTIVE :
                                    VERY_ACTIVE.getStringValue().equalsIgnoreCase(value) ? VERY_ACTIVE :
                                            EXTREME.getStringValue().equalsIgnoreCase(value) ? EXTREME :
                                                    UNKNOWN;
        }

        private NormalLevel(String value) {
            mValue = value;
        }

        /**
         * Serialized JSON form; null for UNKNOWN.
         */
        @JsonValue
        public String getStringValue() {
            return mValue;
        }
    }

        private final static String LOG_TAG = GoalLevelSetupActivity.class.getSimpleName();


    /**
     * Extra key to specify edited profile
     */
    public static final String SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT = "SubSettingsActivity:UserProfile";

    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";


    private FillingView mToolbar;

    /**
     * Opened in onCreate before the radio listener is set; both the listener and the restore step
     * use it.
     */
    private SharedPreferences mSharedPreferences;

    private TintDrawableHelper mTintDrawableHelper;

    /**
     * Read from the launch extras and only forwarded to the next screen; stays false when the
     * extra is absent.
     */
    private boolean isEditMode = false;


    /**
     * Likewise only forwarded unchanged, in the calorie flow.
     */
    private boolean isOpenedFromGoals = false;
    /**
     * Chooses between the two flows: theme, title, status bar and text colors, the next button
     * background and which next-screen launcher is called.
     */
    private boolean openedFromIHR = false;

    //Added for showing info of view
    private boolean showCholestrolView = false;
   /**
    * Together with showCholestrolView, only forwarded to the next screen in the IHR flow.
    */
   private boolean showSodiumView = false;
    /**
     * Calorie-flow launcher. The context must be an Activity, because it is cast in order to start
     * this screen for a result with request code 0, so the caller's onActivityResult receives the
     * 10001 pass-back.
     */
    public static void start(final Context context, Boolean isInEditMode, Boolean openedFromGoals) {
        Intent intent = new Intent(context, GoalLevelSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_GOALS_KEY, openedFromGoals);
        intent.putExtra(CaloriesManager.EDIT_MODE_KEY, isInEditMode);
        ((Activity) context).startActivityForResult(intent, 0);
    }
    /**
     * IHR-flow launcher with the same Activity precondition and request code. It leaves the
     * edit-mode and goals extras unset, so those fields stay false.
     */
    public static void start(final Context context, Boolean openedFromIHR, Boolean showCholestrolView,Boolean showSodiumView) {
        Intent intent = new Intent(context, GoalLevelSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_IHR, openedFromIHR);
        intent.putExtra(CaloriesManager.SHOW_CHOLESTROL_VIEW, showCholestrolView);
        intent.putExtra(CaloriesManager.SHOW_SODIUM_VIEW, showSodiumView);
        ((Activity) context).startActivityForResult(intent, 0);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // recover caller params

        Bundle bundle = getIntent().getExtras();
        // Absent extras leave every flag at false, so a bare launch falls back to the calorie
        // flow.
        if (bundle != null) {

            if (bundle.containsKey(CaloriesManager.EDIT_MODE_KEY)) {
                isEditMode = bundle.getBoolean(CaloriesManager.EDIT_MODE_KEY);
            }

            if (bundle.containsKey(CaloriesManager.OPENED_FROM_GOALS_KEY)) {
                isOpenedFromGoals = bundle.getBoolean(CaloriesManager.OPENED_FROM_GOALS_KEY);

            }

            if (bundle.containsKey(CaloriesManager.OPENED_FROM_IHR)) {
                openedFromIHR = bundle.getBoolean(CaloriesManager.OPENED_FROM_IHR);

            }

            if (bundle.containsKey(CaloriesManager.SHOW_CHOLESTROL_VIEW)) {
                showCholestrolView = bundle.getBoolean(CaloriesManager.SHOW_CHOLESTROL_VIEW);

            }
            if (bundle.containsKey(CaloriesManager.SHOW_SODIUM_VIEW)) {
                showSodiumView = bundle.getBoolean(CaloriesManager.SHOW_SODIUM_VIEW);

            }
        }


        // The theme is set after super.onCreate but before setContentView, because the layout must
        // be inflated with the chosen theme.
        super.onCreate(savedInstanceState);

        //set the theme
        if(!openedFromIHR)
        setTheme(R.style.Calories);
        else if(openedFromIHR)
            setTheme(R.style.InstantHeartRate);

        setContentView(R.layout.fragment_goal_setup3);

        TextView titleTextView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        Button nextSetUp = (Button)findViewById(R.id.nextbtn);
        initBackArrow();

        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);

        // Each radio button gets its own drawable instance, since a Drawable holds a single set of
        // bounds and state and each button must show its own checked state.
        mTintDrawableHelper = new TintDrawableHelper(this);
        Drawable sedentaryDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
        Drawable lightlyActiveDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
        Drawable activeDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
        Drawable veryActiveDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
        Drawable extremeDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);

        if(!openedFromIHR) {
            titleTextView.setText(getResources().getString(R.string.goal_setup));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        }
        else if(openedFromIHR){
            titleTextView.setText(getResources().getString(R.string.ihr_goal_setup));
            textTitle.setTextColor(ContextCompat.getColor(this, R.color.white));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.black), ContextCompat.getColor(this, R.color.activity_main_background));
            nextSetUp.setBackgroundResource(R.drawable.rounded_blue);

            sedentaryDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
            lightlyActiveDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
            activeDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
            veryActiveDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
            extremeDrawable = mTintDrawableHelper.getControlDrawable(null,null,null, R.drawable.abc_btn_radio_material);
        }


        //Replace the default radio buttons with right-side drawables
        final RadioButton sedentary = (RadioButton) findViewById(R.id.radio_button_sedentary);
        // Removing the built-in indicator lets the tinted drawable, placed on the right side
        // below, act as the indicator.
        sedentary.setButtonDrawable(null);
        final RadioButton lightlyActive = (RadioButton) findViewById(R.id.radio_button_lightly_active);
        lightlyActive.setButtonDrawable(null);
        final RadioButton active = (RadioButton) findViewById(R.id.radio_button_active);
        active.setButtonDrawable(null);
        final RadioButton veryActive = (RadioButton) findViewById(R.id.radio_button_very_active);
        veryActive.setButtonDrawable(null);
        final RadioButton extreme = (RadioButton) findViewById(R.id.radio_button_extreme);
        extreme.setButtonDrawable(null);
        sedentary.setCompoundDrawablesWithIntrinsicBounds(null, null, sedentaryDrawable, null);
        lightlyActive.setCompoundDrawablesWithIntrinsicBounds(null, null, lightlyActiveDrawable, null);
        active.setCompoundDrawablesWithIntrinsicBounds(null, null, activeDrawable, null);
        veryActive.setCompoundDrawablesWithIntrinsicBounds(null, null, veryActiveDrawable, null);
        extreme.setCompoundDrawablesWithIntrinsicBounds(null, null, extremeDrawable, null);


        // Captions come from resources while descriptions are fixed English text. setRadioButton
        // reads openedFromIHR, which is already set at this point.
        setRadioButton(sedentary,getString(R.string.sedentary),"Little to no exercise. Minimal daily activity");
        setRadioButton(lightlyActive,getString(R.string.lightly_active),"Light exercise 1-3 days/week. Busy lifestyle");
        setRadioButton(active,getString(R.string.active),"Moderate exercise 3-5 days/week");
        setRadioButton(veryActive,getString(R.string.very_active),"Hard exercise 6-7 days/week. Labor intensive job");
        setRadioButton(extreme,getString(R.string.extreme),"Non-stop training or very physically demanding job");

        //add onclick to next button
        Button next = (Button)findViewById(R.id.nextbtn);
        // Launches the next step with the flags of the current flow. This screen stays underneath
        // until a 10001 result arrives or the back arrow is used.
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!openedFromIHR)
                GoalBodyDetailSetupActivity.start(v.getContext(), isEditMode, isOpenedFromGoals);
                else if(openedFromIHR)
                GoalBodyDetailSetupActivity.start(v.getContext(), openedFromIHR, showCholestrolView,showSodiumView);
            }
        });

        mSharedPreferences = getSharedPreferences("Calories_Weight", MODE_PRIVATE);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_normal_level);
        // Registered before the saved level is restored, so the setChecked call below fires this
        // listener and writes the same value back.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Stores the enum name, not the display string; an id outside the five buttons
                // stores SEDENTARY.
                switch (checkedId) {
                    case R.id.radio_button_sedentary:
                        mSharedPreferences.edit().putString("calorie_goal_active", NormalLevel.SEDENTARY.toString()).apply();
                        break;
                    case R.id.radio_button_lightly_active:
                        mSharedPreferences.edit().putString("calorie_goal_active", NormalLevel.LIGHTLY_ACTIVE.toString()).apply();
                        break;
                    case R.id.radio_button_active:
                        mSharedPreferences.edit().putString("calorie_goal_active", NormalLevel.ACTIVE.toString()).apply();
                        break;
                    case R.id.radio_button_very_active:
                        mSharedPreferences.edit().putString("calorie_goal_active", NormalLevel.VERY_ACTIVE.toString()).apply();
                        break;
                    case R.id.radio_button_extreme:
                        mSharedPreferences.edit().putString("calorie_goal_active", NormalLevel.EXTREME.toString()).apply();
                        break;
                    default:
                        mSharedPreferences.edit().putString("calorie_goal_active", NormalLevel.SEDENTARY.toString()).apply();
                        break;
                }
            }
        });
        // Upper-cases the name written by the listener and maps it back with valueOf. With no
        // stored value the default is SEDENTARY, so a first visit checks Sedentary. The stored
        // text must be one of the constant names for valueOf to succeed.
        NormalLevel goal = NormalLevel.valueOf(mSharedPreferences.getString("calorie_goal_active", NormalLevel.SEDENTARY.toString()).toUpperCase());

        // UNKNOWN has no button and lands in the default case, which checks Sedentary.
        switch (goal) {
            case SEDENTARY:
                sedentary.setChecked(true);
                break;
            case LIGHTLY_ACTIVE:
                lightlyActive.setChecked(true);
                break;
            case ACTIVE:
                active.setChecked(true);
                break;
            case VERY_ACTIVE:
                veryActive.setChecked(true);
                break;
            case EXTREME:
                extreme.setChecked(true);
                break;
            default:
                sedentary.setChecked(true);
                break;
        }
    }

    /**
     * The arrow is an icon-font glyph looked up under "arrow_left"; tapping it closes the screen
     * without setting a result.
     */
    private void initBackArrow() {
        CenteredCustomFontView backArrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        backArrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 10001 is acted on: it is set as this screen's own result before finishing, so the
        // code travels back through each screen of the chain. Any other code leaves the screen
        // open.
        switch (resultCode) {
            case 10001:
                setResult(10001);
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds two-line text: the caption in a sized, normal-weight span, then a newline and the
     * description in grey, with colors chosen by flow. For caption "Active" the caption spans
     * cover 0 to 6, and the description span starts at 6 and covers the description's length plus
     * one for the newline.
     */
    private void setRadioButton(RadioButton radioButton, String caption, String description){
        SpannableStringBuilder str = new SpannableStringBuilder();

        int start = str.length();
        str.append(caption);
        if(openedFromIHR)
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), start, start+caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.calories_text)), start, start+caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The text size comes from a pixel dimension. The null family and color lists leave the
        // foreground color set just above in effect.
        str.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getResources().getDimensionPixelSize(R.dimen.calories_goal_setup_span_dimen), null, null), start, start + caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String sedText = "\n"+description;
        start = str.length();
        str.append(sedText);
        if(openedFromIHR)
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.grey_ihr_color)), start, start + sedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.grey_colortxt)), start, start + sedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        radioButton.setText(str);
    }
}
