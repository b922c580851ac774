/*
 * Lets the user enter nutrition values for a food, posts the food to the server and, once the
 * server accepts it, opens an edit screen whose result is passed back to the host activity. save()
 * reads the nutrition definitions from CaloriesManager and finds each value field in the inflated
 * layout by its tag. It puts the converted values into mMapFood, which also serves as the request
 * body. On success it starts EditEntryActivity with the returned id. onActivityResult() applies
 * any serving details from that screen to the food, then finishes the host activity with the food
 * as JSON. mMapFood must be set through newInstance or setFoodData before save() runs.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesInfoData;
import com.tellalio.android.argus.api.model.CaloriesNutritionData;
import com.tellalio.android.argus.api.model.CaloriesNutritionModel;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodDetailRequest;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NutritionCaloriesFragment extends BaseFragment implements OnSaveListener {

    private static final String LOG_TAG = NutritionCaloriesFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in save() and checked again in
     * onActivityResult().
     */
    static int RESULT_CODE = 1009;
    List<CaloriesNutritionData> mNutritionData;
    private View mView;
    CaloriesNutritionModel mCaloriesNutrition;
    FoodSearchData mMapFood;
    /**
     * Set only from the EditEntryActivity result. They hold whatever was last assigned, or null if
     * nothing was, and are forwarded as extras in either case.
     */
    String servingUnit, numberOfServings, servingWeight;

    public void setFoodData(FoodSearchData foodData) {
        mMapFood = foodData;
    }

    /**
     * The food is kept in a field, not in the arguments bundle, so it exists only when the
     * fragment is created here or given to setFoodData.
     */
    public static NutritionCaloriesFragment newInstance(FoodSearchData foodData) {
        NutritionCaloriesFragment entryCaloriesFragment = new NutritionCaloriesFragment();
        entryCaloriesFragment.setFoodData(foodData);
        return entryCaloriesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // save() looks up EditTexts in this layout by tag, so each editable nutrient's field must
        // carry its key as its tag.
        mView = inflater.inflate(R.layout.fragment_edit_nutrition, null);
        return mView;
    }


    @Override
    public void save(TextView save, ProgressBar mProgressBar) {
        // The nutrition definitions are read again on every save, and their list order sets the
        // order of the loop below.
        mCaloriesNutrition = CaloriesManager.readNutritionData(getParent());
        mNutritionData = mCaloriesNutrition.getNutritions();
        Map<String, CaloriesInfoData> mNutritionalFile = mCaloriesNutrition.getInfo();
        HashMap<String, Double> mapNutrition = new HashMap<>();

        for (int i = 0; i < mNutritionData.size(); i++) {
            // A key with no tagged view in the layout is skipped without error.
            if (mView.findViewWithTag(mNutritionData.get(i).getKey()) != null) {
                EditText apEditText = (EditText) mView.findViewWithTag(mNutritionData.get(i).getKey());
                // The calories key, matched ignoring case, must be filled in. If it is blank, an
                // add_calories alert is shown and nothing is posted, even when fields later in the
                // list are filled.
                if (mNutritionData.get(i).getKey().equalsIgnoreCase(CaloriesManager.CALORIES) && apEditText.getText().length() < 1) {
                    DialogUtils.showAlertDialog(getString(R.string.add_calories), getParent());
                    return;
                }

                // Empty fields are left out of the map rather than stored as zero. Non-empty text
                // goes through Double.valueOf, so text that is not a number shows an error and
                // aborts the save.
                if (apEditText.getText().length() > 0) {
                    Double d;
                    try {
                        d = Double.valueOf(apEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        DialogUtils.showAlertDialog(getString(R.string.error), getParent());
                        return;
                    }
                    CaloriesInfoData map = mNutritionalFile.get(mNutritionData.get(i).getKey());
                    // The parsed number is converted through the key's info entry. That entry is
                    // null when the info map has no such key.
                    d = CaloriesManager.getCaloriesInfoData(d, map);
                    mapNutrition.put(mNutritionData.get(i).getKey(), d);
                }
            }
        }

        // Replaces the food's whole nutrition map, so nutrients left blank are absent from the
        // posted food.
        mMapFood.setNutrition(mapNutrition);
        // The progress bar replaces the save button until one of the callbacks swaps them back.
        mProgressBar.setVisibility(View.VISIBLE);
        save.setVisibility(View.GONE);

        // With no format arguments, the path is used as written.
        final String path = String.format("v2/food/");
        final APIRequest<FoodSearchData> apiRequest = new CaloriesFoodDetailRequest(path, "POST", mMapFood);

        API.getInstance().asyncCallRequest(apiRequest, new API.OnAPIAsyncResponse<FoodSearchData>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<FoodSearchData> request, FoodSearchData response) {
                Activity activity = getActivity();
                // If the activity is gone or finishing, the callback returns without touching any
                // views.
                if (!ContextUtils.isNotFinishing(activity)) {
                    return;
                }
                Intent intent = new Intent(getParent(),
                        EditEntryActivity.class);
                // The edit screen receives type "food" and the id the server assigned in its
                // response.
                intent.putExtra("type", "food");
                intent.putExtra("id", response.getId());
                startActivityForResult(intent, RESULT_CODE);
                mProgressBar.setVisibility(View.GONE);
                save.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAPIRequestFailure(APIRequest<FoodSearchData> request, APIException exception) {
                Activity activity = getActivity();
                if (!ContextUtils.isNotFinishing(activity)) {
                    return;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(getString(R.string.error))
                        .setMessage(String.format(getString(R.string.error_message_text) + " %s).", exception.toString()))
                        .setPositiveButton(getString(R.string.action_ok),
                                (dialog, id) -> dialog.cancel());

                android.app.AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
                mProgressBar.setVisibility(View.GONE);
                save.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this fragment's request code is handled. In any other case the
        // host activity stays open.
        if (requestCode == RESULT_CODE && resultCode == Activity.RESULT_OK) {
            Intent it = new Intent();
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // The "data" extra holds a FoodSearchData as JSON. Without it, nothing is
                // forwarded and the activity stays open.
                if (data.getStringExtra("data") != null) {
                    FoodSearchData dataItem = objectMapper.readValue(data.getStringExtra("data"), FoodSearchData.class);
                    // Serving details are applied only when "unit" is present, and
                    // numberOfServings must then be a numeric string for Double.parseDouble to
                    // accept.
                    if (data.getStringExtra("unit") != null) {
                        servingUnit = data.getExtras().getString("unit");
                        servingWeight = data.getExtras().getString("servingWeight");
                        numberOfServings = data.getExtras().getString("numberOfServings");
                        ServingSizeData servingSizeData = new ServingSizeData();
                        servingSizeData.setUnit(servingUnit);
                        servingSizeData.setServingWeight(servingWeight);
                        dataItem.setServingSize(servingSizeData);
                        dataItem.setNumberOfServings(Double.parseDouble(numberOfServings));
                    }
                    // The food is written back to JSON and returned together with the serving
                    // strings, so the caller gets the same extras this screen received.
                    it.putExtra("data", objectMapper.writeValueAsString(dataItem));
                    it.putExtra("unit", servingUnit);
                    it.putExtra("servingWeight", servingWeight);
                    it.putExtra("numberOfServings", numberOfServings);
                    // Finishing the host activity delivers the edited food to whatever started
                    // that activity.
                    getActivity().setResult(Activity.RESULT_OK, it);
                    getActivity().finish();
                }


            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception while handling onActivityResult: ", e);
            }
        }
    }
}
