/*
 * Shows one food with a serving picker and a servings count, recalculates calories and macros on
 * every change, and returns the edited food to the caller. The food comes from the "data" JSON
 * extra, or from the server by id when that extra is absent or unreadable. Either way, show()
 * fills the views and wires the listeners. Each change runs updateTotals, which writes the chosen
 * serving and count into mFood through applySelection and enables the button only for a positive
 * count. returnEntry applies the selection once more and sends the food back as JSON plus its
 * unit, serving weight and count.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodDetailRequest;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Food (or recipe) detail: the user picks the serving and the number of servings and sees the
 * resulting calories and macros. Extras: "type", "id", optional "data" (the food as JSON; else it
 * is read from the server), optional "state" = "save" for an entry already logged.
 * RESULT_OK carries "data" (JSON), "unit", "servingWeight" and "numberOfServings".
 */
public class EditEntryActivity extends AppCompatActivity {

    private static final String LOG_TAG = EditEntryActivity.class.getSimpleName();

    private final ObjectMapper mObjectMapper = new ObjectMapper();
    private FoodSearchData mFood;
    /**
     * Spinner choices in display order, so spinner positions index this list. show() rebuilds it
     * and never leaves it empty.
     */
    private List<ServingSizeData> mServings = new ArrayList<>();

    private Spinner mServingSpinner;
    private EditText mNumberOfServings;
    private TextView mCalories, mCarbs, mFat, mProtein;
    private View mProgress;
    private Button mSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_entry);
        mServingSpinner = (Spinner) findViewById(R.id.edit_entry_serving_size);
        mNumberOfServings = (EditText) findViewById(R.id.edit_entry_servings);
        mCalories = (TextView) findViewById(R.id.edit_entry_calories);
        mCarbs = (TextView) findViewById(R.id.edit_entry_carbs);
        mFat = (TextView) findViewById(R.id.edit_entry_fat);
        mProtein = (TextView) findViewById(R.id.edit_entry_protein);
        mProgress = findViewById(R.id.edit_entry_progress);
        mSave = (Button) findViewById(R.id.edit_entry_save);
        // The button reads Save when the "state" extra equals CaloriesManager.SAVE, and Add
        // otherwise.
        mSave.setText(CaloriesManager.SAVE.equals(getIntent().getStringExtra("state")) ? R.string.save : R.string.add);
        // Stays disabled until a food is shown and a valid count is entered.
        mSave.setEnabled(false);
        mSave.setOnClickListener(v -> returnEntry());
        findViewById(R.id.edit_entry_close).setOnClickListener(v -> finish());

        String json = getIntent().getStringExtra("data");
        // Inline JSON avoids a request. If it can't be parsed, the error is logged and the food is
        // loaded by id instead.
        if (json != null) {
            try {
                show(mObjectMapper.readValue(json, FoodSearchData.class));
                return;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unreadable food data", e);
            }
        }
        load(getIntent().getStringExtra("id"));
    }

    private void load(String id) {
        mProgress.setVisibility(View.VISIBLE);
        // The id is URI-encoded into the path, so id "a b" gives "v2/food/a%20b".
        API.getInstance().asyncCallRequest(new CaloriesFoodDetailRequest("v2/food/" + Uri.encode(id)),
                new API.OnAPIAsyncResponse<FoodSearchData>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<FoodSearchData> request, FoodSearchData response) {
                        if (ContextUtils.isNotFinishing(EditEntryActivity.this)) {
                            mProgress.setVisibility(View.GONE);
                            show(response);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<FoodSearchData> request, APIException exception) {
                        Log.e(LOG_TAG, "Food detail request failed", exception);
                        // On failure the name field shows the error text, mFood stays null and the
                        // button stays disabled.
                        if (ContextUtils.isNotFinishing(EditEntryActivity.this)) {
                            mProgress.setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.edit_entry_name)).setText(R.string.error_message);
                        }
                    }
                });
    }

    private void show(FoodSearchData food) {
        mFood = food;
        // A food without a type takes the "type" extra, or plain food when that extra is missing
        // too.
        if (mFood.getType() == null) {
            mFood.setType(getIntent().getStringExtra("type") != null ? getIntent().getStringExtra("type") : CaloriesManager.LOG_TYPE_FOOD);
        }
        ((TextView) findViewById(R.id.edit_entry_name)).setText(food.getName());
        ((TextView) findViewById(R.id.edit_entry_brand)).setText(food.getBrand() != null ? food.getBrand() : "");

        mServings = new ArrayList<>();
        if (food.getServingSizes() != null) {
            mServings.addAll(food.getServingSizes());
        }
        // The food's own serving goes first when its unit isn't in the sizes list. For example,
        // sizes [cup, g] with current "oz" become [oz, cup, g] with "oz" selected, while current
        // "g" just selects index 1.
        int selected = 0;
        if (food.getServingSize() != null) {
            selected = indexOf(food.getServingSize());
            if (selected < 0) {
                mServings.add(0, food.getServingSize());
                selected = 0;
            }
        }
        // With no sizes at all, a single default serving (calorie unit and weight from
        // CaloriesManager) keeps the spinner and applySelection off an empty list.
        if (mServings.isEmpty()) {
            ServingSizeData serving = new ServingSizeData();
            serving.setUnit(CaloriesManager.CALORIES_UNIT);
            serving.setServingWeight(CaloriesManager.CALORIES_WEIGHT);
            mServings.add(serving);
        }
        List<String> units = new ArrayList<>();
        for (ServingSizeData serving : mServings) {
            units.add(serving.getUnit());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, units);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServingSpinner.setAdapter(adapter);
        mServingSpinner.setSelection(selected);
        mServingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTotals();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A missing count defaults to CaloriesManager.NUMBER_OF_SERVINGS. Whole counts print
        // without a fraction, so 2.0 shows as "2" while 1.5 stays "1.5".
        Double servings = food.getNumberOfServings() != null ? food.getNumberOfServings() : CaloriesManager.NUMBER_OF_SERVINGS;
        mNumberOfServings.setText(servings % 1 == 0 ? String.valueOf(servings.longValue()) : String.valueOf(servings));
        mNumberOfServings.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotals();
            }
        });
        // Sets the button state and the labels for the initial serving and count.
        updateTotals();
    }

    /**
     * Returns the position of the first serving whose unit equals the given one (case-sensitive),
     * or -1 when none does. Servings with a null unit never match.
     */
    private int indexOf(ServingSizeData serving) {
        for (int i = 0; i < mServings.size(); i++) {
            ServingSizeData s = mServings.get(i);
            if (s.getUnit() != null && s.getUnit().equals(serving.getUnit())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies the chosen serving and count to the food; false when the count is not a positive
     * number.
     */
    private boolean applySelection() {
        // Clamps the spinner position into range: -1 (nothing selected) becomes 0, and a position
        // past the end becomes the last serving. The serving is stored even if the count check
        // then fails.
        int position = Math.max(0, mServingSpinner.getSelectedItemPosition());
        mFood.setServingSize(mServings.get(Math.min(position, mServings.size() - 1)));
        try {
            // Blank or non-numeric text throws and counts as invalid. "0" or "-1.5" are rejected
            // below, which leaves mFood's previous count in place.
            double servings = Double.parseDouble(mNumberOfServings.getText().toString().trim());
            if (servings <= 0) {
                return false;
            }
            mFood.setNumberOfServings(servings);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Totals are always recomputed from mFood. With an invalid count they still reflect the last
     * valid count while the button is disabled.
     */
    private void updateTotals() {
        boolean valid = applySelection();
        mSave.setEnabled(valid);
        CaloriesManager.formatCaloriesLabel(CaloriesManager.getNutritionSummation(Collections.singletonList(mFood)),
                mCalories, mCarbs, mFat, mProtein);
    }

    /**
     * Re-applies the inputs so the returned food matches what is on screen. Does nothing before a
     * food is shown or while the count is invalid.
     */
    private void returnEntry() {
        if (mFood == null || !applySelection()) {
            return;
        }
        try {
            Intent result = new Intent();
            result.putExtra("data", mObjectMapper.writeValueAsString(mFood));
            result.putExtra("unit", mFood.getServingSize().getUnit());
            // Falls back to CaloriesManager.SERVING_WEIGHT when the serving has no weight.
            result.putExtra("servingWeight", mFood.getServingSize().getServingWeight() != null
                    ? mFood.getServingSize().getServingWeight() : CaloriesManager.SERVING_WEIGHT.toString());
            // The count travels as text, so 2 servings arrive as "2.0".
            result.putExtra("numberOfServings", String.valueOf(mFood.getNumberOfServings()));
            setResult(Activity.RESULT_OK, result);
            finish();
        } catch (Exception e) {
            // A serialization failure is logged, and the screen stays open with no result set.
            Log.e(LOG_TAG, "Could not return the entry", e);
        }
    }
}
