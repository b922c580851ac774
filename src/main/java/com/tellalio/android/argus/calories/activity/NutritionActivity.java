/*
 * Hosts the consumed-calories diary screen: onCreate sets the layout, pushes a
 * ConsumedCaloriesDiaryFragment as the root fragment, then colours the toolbar and status bar with
 * the calories colours and wires up the back arrow and the edit-goal menu item. As a
 * TransparentViewStateManager it lets code holding it show or hide an overlay view through
 * showTransparentView. That overlay reference is only set in onCreate, so showTransparentView
 * works only after onCreate has run.
 */
package com.tellalio.android.argus.calories.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.TransparentViewStateManager;
import com.tellalio.android.argus.calories.fragment.ConsumedCaloriesDiaryFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

public class NutritionActivity extends BaseFragmentActivity implements TransparentViewStateManager {

    private static final String LOG_TAG = NutritionActivity.class.getSimpleName();

    private FillingView mToolbar;

    private View mTransparentView;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The soft keyboard stays hidden when the screen opens, even if a field in the fragment
        // takes focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The layout has to be set before push, because push replaces the content of a container
        // view from this layout.
        setContentView(R.layout.activity_calories_resolver);
        // The one-argument push first clears back-stack entries added by BaseFragmentActivity, so
        // the diary becomes the root and back leaves the activity.
        push(ConsumedCaloriesDiaryFragment.newInstance());
        mTransparentView = findViewById(R.id.transparentLayout);
        final TextView textView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        initBackArrow();
        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        textView.setText(getString(R.string.consumed_calories));
        mToolbar.inflateMenu(R.menu.calories_edit_menu);
        // Only the edit-goal item does anything, opening GoalWeightSetupActivity with flags true
        // and false; the listener returns false for every item.
        mToolbar.setOnMenuItemClickListener((MenuItem menuItem) -> {
            switch (menuItem.getItemId()) {
                case R.id.action_edit_calories_goal:
                    GoalWeightSetupActivity.start(this, true, false);
                    break;
                default:
                    break;
            }
            return false;
        });
        // This runs after inflateMenu so the freshly inflated menu icons are tinted white together
        // with the title.
        ColorUtils.setToolbarTextAndIconColors(mToolbar, Color.WHITE);
    }

    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        // The arrow is drawn as an icon-font glyph looked up under the key "arrow_left", not as an
        // image.
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(v -> finish());
    }

    /**
     * The argument goes straight to setVisibility, so callers pass View.VISIBLE, View.INVISIBLE or
     * View.GONE.
     */
    @Override
    public void showTransparentView(int visible) {
        mTransparentView.setVisibility(visible);
    }
}
