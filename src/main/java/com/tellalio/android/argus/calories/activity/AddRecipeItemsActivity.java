/*
 * Hosts the screen for building or editing a recipe, choosing the first fragment from the
 * launching intent's extras. A true "recipe" extra means "data" holds JSON for an existing recipe,
 * which opens in edit mode. Otherwise, unless "food" is true, "data" holds a serialized list of
 * items for a recipe fragment that is not in edit mode. A true "food" extra opens the food-items
 * fragment instead. When no branch pushes a fragment, RecipesItemFragment is pushed. The save
 * button is delegated to whichever fragment is active when it is tapped.
 */
package com.tellalio.android.argus.calories.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.fragment.CaloriesFoodItemsFragment;
import com.tellalio.android.argus.calories.fragment.CaloriesRecipeFragment;
import com.tellalio.android.argus.calories.fragment.OnSaveListener;
import com.tellalio.android.argus.calories.fragment.RecipesItemFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddRecipeItemsActivity extends BaseFragmentActivity {

    private static final String LOG_TAG = AddRecipeItemsActivity.class.getSimpleName();

    private FillingView mToolbar;
    /**
     * Items of the recipe being built or edited; fragments receive copies, so changes they make do
     * not reach this list.
     */
    private List<FoodSearchData> mDataRecipeItems = new ArrayList<FoodSearchData>();
    private TextView mSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens, even if a text field takes focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_add_recipe_items);


        TextView title = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);

        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color)); 
        // The status bar and the toolbar both take the calories colours.
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        
        // Set only when a branch below pushes a fragment; it decides whether the fallback fragment
        // is pushed at the end of onCreate.
        Boolean flagHandled = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // "recipe" is checked before "food", so an intent carrying both opens the recipe
            // editor.
            if (getIntent().getBooleanExtra("recipe", false)) {
                //recipe
                ObjectMapper mapper = new ObjectMapper();
                try {
                	

                    // Jackson's readValue reports malformed JSON as an IOException subtype, which
                    // lands in the catch below before any fragment is pushed.
                    FoodSearchData mealData = mapper.readValue(extras.getString("data"), FoodSearchData.class);
                    // Replaces the empty starting list with the parsed recipe's foods.
                    this.mDataRecipeItems = mealData.getFoods();
                    title.setText(getString(R.string.edit_recipe));

                    flagHandled = true;
                    
                    CaloriesRecipeFragment cFragment = CaloriesRecipeFragment.newInstance();
                    
                    cFragment.setName(mealData.getName());
                    cFragment.setRecipeId(mealData.getId());
                    // Servings are passed to the fragment only when the parsed recipe has them.
                    if (mealData.getTotalServings() != null ){
                        cFragment.setServings(mealData.getTotalServings().toString());
                     }
                     
                    cFragment.setDataRecipeItems(new ArrayList<FoodSearchData>(this.mDataRecipeItems));
                    cFragment.setEditMode(true);
                    push(cFragment);
                } catch (IOException e) {
                    // flagHandled is still false at this point, so the fallback fragment is pushed
                    // further down.
                    Log.e(LOG_TAG, "IOException while handling bundle extra data: ", e);
                }
            } else if (!getIntent().getBooleanExtra("food", false)) {
                //recipe items
                DataWrapper dw = (DataWrapper)getIntent().getSerializableExtra("data");
                // A wrapper with a null list leaves the recipe empty, but the fragment still
                // opens.
                if(dw.getList() != null){
                	this.mDataRecipeItems.addAll(dw.getList());
                }
                
                

                flagHandled = true;
                CaloriesRecipeFragment cFragment = CaloriesRecipeFragment.newInstance();
                
                // No name or id is passed here, and edit mode is off, unlike the branch for an
                // existing recipe.
                cFragment.setDataRecipeItems(new ArrayList<FoodSearchData>(this.mDataRecipeItems));
                cFragment.setEditMode(false);
                push(cFragment);

            }else if(getIntent().getBooleanExtra("food", false)){
            	 // Reached only when "food" is true, since the previous branch took every other
            	 // case without "recipe".
            	 title.setText(getString(R.string.edit_food));
                 CaloriesFoodItemsFragment fFragment = CaloriesFoodItemsFragment.newInstance();
                 flagHandled = true;
                 
                 push(fFragment);
            	
            }
        }


        // Found once here and captured by the click listener, so the active fragment can show
        // progress while it saves.
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressView);
        mSave = (TextView) findViewById(R.id.btn_calories_add);
        mSave.setText(getString(R.string.save));

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is looked up at click time, so saving follows whichever fragment is
                // active; if it is not an OnSaveListener, the tap does nothing.
                if (getActiveFragment() instanceof OnSaveListener) {
                    ((OnSaveListener)getActiveFragment()).save(mSave, progressBar);
                }
            }
        });

        // Covers a launch with no extras and a failed JSON parse.
        if (!flagHandled) {
            push(RecipesItemFragment.newInstance());
        }

        initBackArrow();
    }

    /**
     * Set back_arrow button action.
     */
    private void initBackArrow() {
        // The arrow is looked up inside the toolbar view rather than in the whole window.
        CenteredCustomFontView backArrow = (CenteredCustomFontView)mToolbar.findViewById(R.id.activity_with_fragment_arrow);

        backArrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() closes the whole activity, however many fragments have been pushed.
                finish();
            }
        });
    }
}
