/*
 * Collects a food's name, calories and optional carbs, protein and fat, and turns them into a
 * quick-type FoodSearchData that is either returned to the caller or added to the selection of
 * AddFoodActivity. An entry to edit arrives as JSON in the "data" argument; onCreateView parses it
 * into mEditedItem and fills the form. Whether mEditedItem is set later decides onAdd's path.
 * buildItem reads the nutrition info from CaloriesManager and converts each non-empty field
 * through it with put. Of the OnSearchListener callbacks, only onViewVisibility does anything.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CaloriesInfoData;
import com.tellalio.android.argus.api.model.CaloriesNutritionModel;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Quick add: a food logged by name and calories (with optional carbs, protein and fat per
 * serving) instead of from the food database. Premium only. In QuickAddActivity the same form edits
 * a quick entry and returns it.
 */
public class SearchQuickFragment extends PremiumOptionFragment implements OnSearchListener {

    private static final String LOG_TAG = SearchQuickFragment.class.getSimpleName();
    private static final String ARG_DATA = "data";
    /**
     * Passed with the class name to the premium alert in onAdd.
     */
    private static final String ENTRY_TYPE = "Calories - Quick Add";

    EditText mName;
    EditText mCalories;
    EditText mCarb;
    EditText mProteins;
    EditText mFat;
    CenteredCustomFontView mCarbohydrates;
    CenteredCustomFontView mProteinValue;
    CenteredCustomFontView mFatValue;

    /**
     * Kept so onViewVisibility can show or hide the whole form; it is null before onCreateView,
     * hence the check there.
     */
    private View mView;
    /**
     * The quick entry being edited, or null when adding new entries.
     */
    private FoodSearchData mEditedItem;

    /**
     * A form that edits the given quick entry (JSON of a FoodSearchData).
     */
    public static SearchQuickFragment newInstance(String foodJson) {
        // A null foodJson is stored as null, so onCreateView skips parsing and the form adds new
        // entries.
        SearchQuickFragment fragment = new SearchQuickFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, foodJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_search_quick, container, false);
        ButterKnife.bind(this, mView);
        mCarbohydrates.setText(getString(R.string.carb));
        mProteinValue.setText(getString(R.string.protein));
        mFatValue.setText(getString(R.string.fat));

        // If parsing fails, the error is logged and mEditedItem stays null, so the form then
        // behaves as add-new rather than edit.
        if (getArguments() != null && getArguments().getString(ARG_DATA) != null) {
            try {
                mEditedItem = new ObjectMapper().readValue(getArguments().getString(ARG_DATA), FoodSearchData.class);
                fill(mEditedItem);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unreadable quick entry", e);
            }
        }
        mView.findViewById(R.id.quick_add_button).setOnClickListener(v -> onAdd());
        return mView;
    }

    private void fill(FoodSearchData item) {
        mName.setText(item.getName());
        // The totals come from summing a one-item list, so each field shows what the summation
        // gives for this entry alone. A missing key gives null, which setValue shows as an empty
        // field.
        Map<String, Double> totals = CaloriesManager.getNutritionSummation(java.util.Collections.singletonList(item));
        // US locale, no grouping and at most one fraction digit, so 1234.56 shows as "1234.6"
        // rather than "1,234.6". That is text Double.valueOf in put can read back.
        NumberFormat format = NumberFormat.getInstance(java.util.Locale.US);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(1);
        setValue(mCalories, totals.get(CaloriesManager.CALORIES), format);
        setValue(mCarb, totals.get(CaloriesManager.TOTAL_CARBS), format);
        setValue(mProteins, totals.get(CaloriesManager.PROTEIN), format);
        setValue(mFat, totals.get(CaloriesManager.TOTAL_FAT), format);
    }

    private static void setValue(EditText field, Double value, NumberFormat format) {
        field.setText(value != null ? format.format(value) : "");
    }

    private void onAdd() {
        // Only calories are required; the other fields may stay empty. A field holding only spaces
        // passes this length check, and put then trims it and leaves calories out of the map.
        if (mCalories.getText().length() < 1) {
            DialogUtils.showAlertDialog(getString(R.string.add_calories), getActivity());
            return;
        }
        // Null means buildItem has already shown the alert.
        FoodSearchData item = buildItem();
        if (item == null) {
            return;
        }
        // Edit mode is tested before premium, so an edited entry is returned without the premium
        // check.
        if (mEditedItem != null) {
            try {
                Intent result = new Intent();
                result.putExtra(ARG_DATA, new ObjectMapper().writeValueAsString(item));
                // The result uses the same "data" key the entry came in under.
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not write the quick entry", e);
            }
        } else if (!isPremium()) {
            CaloriesManager.showAlertDialog(getString(R.string.quick_add_premium_title),
                    getString(R.string.quick_add_premium_message), getActivity(),
                    SearchQuickFragment.class.getName(), ENTRY_TYPE);
        } else if (getActivity() instanceof AddFoodActivity) {
            ((AddFoodActivity) getActivity()).addToSelectedList(item);
            // The form is cleared so the next quick entry starts blank; with any other host
            // activity, nothing is added or cleared.
            mName.setText("");
            mCalories.setText("");
            mCarb.setText("");
            mProteins.setText("");
            mFat.setText("");
        }
    }

    /**
     * The typed values are for one serving; like the nutrition editor they are stored in the units
     * of nutritionalInfo.json (grams as kilograms...). Returns null when a value is not a number.
     */
    private FoodSearchData buildItem() {
        // With no nutrition model the info map is empty, and every value is stored exactly as
        // typed.
        CaloriesNutritionModel model = CaloriesManager.readNutritionData(getActivity());
        Map<String, CaloriesInfoData> info = model != null ? model.getInfo() : new HashMap<>();
        HashMap<String, Double> nutrition = new HashMap<>();
        // Double.valueOf throws for text such as "12,5" or "abc"; the partly built map is then
        // discarded and no item is made.
        try {
            put(nutrition, info, CaloriesManager.CALORIES, mCalories);
            put(nutrition, info, CaloriesManager.TOTAL_CARBS, mCarb);
            put(nutrition, info, CaloriesManager.PROTEIN, mProteins);
            put(nutrition, info, CaloriesManager.TOTAL_FAT, mFat);
        } catch (NumberFormatException e) {
            DialogUtils.showAlertDialog(getString(R.string.add_calories), getActivity());
            return null;
        }
        // When editing, the same object is reused, so its id and any properties not set below are
        // kept; a new entry gets a fresh remote id.
        FoodSearchData item = mEditedItem != null ? mEditedItem : new FoodSearchData();
        if (item.getId() == null) {
            item.setId(APIObjectUtils.generateNewRemoteId());
        }
        String name = mName.getText().toString().trim();
        // A blank name falls back to the quick_add string.
        item.setName(name.length() > 0 ? name : getString(R.string.quick_add));
        item.setType(CaloriesManager.LOG_TYPE_QUICK);
        item.setNumberOfServings(CaloriesManager.NUMBER_OF_SERVINGS);
        // The map replaces the old nutrition entirely, so clearing a field removes that nutrient
        // from an edited entry.
        item.setNutrition(nutrition);
        return item;
    }

    private static void put(Map<String, Double> nutrition, Map<String, CaloriesInfoData> info, String key, EditText field) {
        String text = field.getText().toString().trim();
        // An empty field leaves its key absent rather than storing 0.
        if (text.length() > 0) {
            Double value = Double.valueOf(text);
            CaloriesInfoData data = info != null ? info.get(key) : null;
            // Keys that have an info entry are converted by getCaloriesInfoData; all other keys
            // keep the typed value.
            nutrition.put(key, data != null ? CaloriesManager.getCaloriesInfoData(value, data) : value);
        }
    }

    @Override
    public void onSearchTextChange(String searchText) {
    }

    @Override
    public void onSearchTextDone(String searchText) {
    }

    /**
     * The only listener callback with an effect here.
     */
    @Override
    public void onViewVisibility(boolean isVisible) {
        if (mView != null) {
            mView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRemovedItem(FoodSearchData mapFood) {
    }

    @Override
    public void onRefreshPremiumStatus() {
    }

    @Override
    public void onMealTypeChanged(String mealName) {
    }
}
