/*
 * Shows recipes grouped by MealType, with a header and a horizontal pager for each type, below a
 * search field and a row of tag check boxes, all driven by RecipesPresenter. The presenter is
 * created in onViewCreated and started with onCreate; it calls back showRecipes, showTags and
 * showProgressVisible. It receives query changes, tag toggles, and favourite additions and
 * removals, which arrive through the AddRemoveFavouriteItem callbacks given to the pager adapters.
 * The pagers and headers maps cache each type's views, so later showRecipes calls reuse them
 * instead of adding duplicates.
 */
package com.tellalio.android.argus.mealplans;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.mealplans.fragment.AddRemoveFavouriteItem;
import com.tellalio.android.argus.mealplans.fragment.CustomFragmentPagerAdapter;
import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The recipes of the meal plans by meal, with the favourites; filtered by name and by tags.
 */
public class RecipesFragment extends Fragment implements RecipesContract.View, AddRemoveFavouriteItem {

    private RecipesContract.Presenter presenter;
    private LinearLayout tagsView;
    private LinearLayout groupsView;
    private View progress;
    /**
     * Keyed by meal type and filled the first time showRecipes meets a type; both maps are emptied
     * for each new view.
     */
    private final Map<MealType, MealViewPager> pagers = new EnumMap<>(MealType.class);
    private final Map<MealType, TextView> headers = new EnumMap<>(MealType.class);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meal_plan_recipes, container, false);
        tagsView = (LinearLayout) view.findViewById(R.id.recipes_tags);
        groupsView = (LinearLayout) view.findViewById(R.id.recipes_groups);
        progress = view.findViewById(R.id.recipes_progress);
        ((EditText) view.findViewById(R.id.recipes_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit sends the whole current text to the presenter.
                presenter.onQueryTextChanged(s.toString());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the view is recreated, the maps would still point at views of the old hierarchy;
        // clearing them makes showRecipes build new header and pager pairs in the new groupsView.
        pagers.clear();
        headers.clear();
        presenter = new RecipesPresenter(this, getActivity());
        // The spinner stays until the first showRecipes call hides it.
        showProgressVisible(true);
        presenter.onCreate();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void showRecipes(Map<MealType, Set<MealPlanRecipe>> recipeData) {
        showProgressVisible(false);
        // All types are walked in declaration order, FAVOURITES included, so the on-screen order
        // of the groups follows the enum and not the map passed in.
        for (MealType type : MealType.values()) {
            Set<MealPlanRecipe> recipes = recipeData.get(type);
            MealViewPager pager = pagers.get(type);
            if (pager == null) {
                TextView header = (TextView) LayoutInflater.from(getActivity())
                        .inflate(R.layout.cell_meal_plan_recipes_header, groupsView, false);
                header.setText(type.name());
                groupsView.addView(header);
                pager = new MealViewPager(getActivity());
                // Each pager needs its own id because it shares the child fragment manager with
                // the other pagers, and the fragment adapter uses the container id to tag its page
                // fragments.
                pager.setId(View.generateViewId());
                groupsView.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.meal_plan_recipes_pager_height)));
                pagers.put(type, pager);
                headers.put(type, header);
            }
            // A type missing from the map counts as empty; for example, when a search leaves no
            // DINNER recipes, that header and pager are hidden but kept for reuse.
            boolean empty = recipes == null || recipes.isEmpty();
            headers.get(type).setVisibility(empty ? View.GONE : View.VISIBLE);
            pager.setVisibility(empty ? View.GONE : View.VISIBLE);
            // Only non-empty groups get a new adapter, so a hidden pager keeps its previous one.
            if (!empty) {
                pager.setAdapter(new CustomFragmentPagerAdapter(getChildFragmentManager(), type.name(), recipes,
                        recipes.size(), this));
            }
        }
    }

    @Override
    public void showProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTags(List<MealTag> tags) {
        // The boxes are rebuilt from scratch, so earlier check states are not carried over.
        tagsView.removeAllViews();
        for (MealTag tag : tags) {
            CheckBox box = new CheckBox(getActivity());
            box.setText(tag.displayName());
            // Each box reports its own tag and new state; the fragment does not store which tags
            // are checked.
            box.setOnCheckedChangeListener((button, checked) -> presenter.onTagToggled(tag, checked));
            tagsView.addView(box);
        }
    }

    @Override
    public void onAddFav(MealPlanRecipe mealPlanRecipe) {
        presenter.addRecipeToFavourites(mealPlanRecipe);
    }

    @Override
    public void onRemoveFav(MealPlanRecipe mealPlanRecipe) {
        presenter.removeRecipeFromFavourites(mealPlanRecipe);
    }
}
