/*
 * Collects a custom food item from four text fields and, when save is called, checks them and
 * builds a FoodSearchData that is passed on to a NutritionCaloriesFragment. onCreateView must run
 * before save, because save reads the EditText fields it binds. A missing required field shows an
 * alert dialog and stops the save, and so does a servings value that is not a number. Only a fully
 * valid entry moves on.
 */
package com.tellalio.android.argus.calories.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.calories.activity.AddRecipeItemsActivity;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnSaveListener so that the host can start save with its save view and progress bar;
 * save uses neither argument.
 */
public class CaloriesFoodItemsFragment extends BaseFragment implements OnSaveListener {

	private static final String LOG_TAG = CaloriesFoodItemsFragment.class
			.getSimpleName();

	private String mBarcode = "";

	private EditText mCellItemBrand;
	private EditText mCellItemName;
	private EditText mCellItemServingSize;
	private EditText mCellItemServingCount;

	public static CaloriesFoodItemsFragment newInstance() {
		CaloriesFoodItemsFragment foodItemsFragment = new CaloriesFoodItemsFragment();
		return foodItemsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_food_items, null);
		mCellItemBrand = (EditText) view.findViewById(R.id.cell_brand_name);
		mCellItemName = (EditText) view.findViewById(R.id.cell_item_name);
		mCellItemServingSize = (EditText) view
				.findViewById(R.id.cell_serving_size);
		mCellItemServingCount = (EditText) view
				.findViewById(R.id.cell_serving_count);

		return view;
	}

	@Override
	public void save(TextView save, ProgressBar progressBar) {
		// SAVING
		// brand name
		FoodSearchData mapFood = new FoodSearchData();
		// Brand is optional, so an empty field leaves the brand unset on the model.
		if (mCellItemBrand.getText().length() > 0) {
			mapFood.setBrand(mCellItemBrand.getText().toString());
		}
		// item name
		if (mCellItemName.getText().length() < 1) {
			// Name is required: an empty name shows this prompt, and no other field is read or
			// saved.
			DialogUtils.showAlertDialog(getString(R.string.enter_food_name),
					getParent());
		} else {
			
		
		if (mCellItemName.getText().length() > 0) {
			mapFood.setName(mCellItemName.getText().toString());
		}
		// serving size
		if (mCellItemServingSize.getText().length() < 1) {
			DialogUtils.showAlertDialog(
					getString(R.string.enter_servings_size), getParent());

		} else {
			if (mCellItemServingSize.getText().length() > 0) {
				// the entered serving size is stored as the unit label
				String servingSize = mCellItemServingSize.getText().toString();
				if(servingSize.length() < 1){
					DialogUtils.showAlertDialog(
							getString(R.string.serving_size_format), getParent());
					return;
					}
				 List<ServingSizeData> servingSizeData = new ArrayList<ServingSizeData>();
				 ServingSizeData sizeData = new ServingSizeData();
				 // The whole serving size text, for example "1 cup", becomes the unit label of a
				 // one-element serving size list; no amount is parsed from it.
				 sizeData.setUnit(String.format("%s",servingSize));
				servingSizeData.add(sizeData);
			
				 mapFood.setServingSizes(servingSizeData);

			}

			// servings per container with validation
			if (mCellItemServingCount.getText().length() <= 0) {
				DialogUtils.showAlertDialog(
						getString(R.string.servings_per_container), getParent());
			} else {
				try {
					// Servings per container must parse as a double, so "2.5" gives 2.5. Text such
					// as "two" throws NumberFormatException, shows the same prompt as an empty
					// field, and returns.
					mapFood.setTotalServings(Double.valueOf(mCellItemServingCount.getText().toString()));
				} catch (NumberFormatException e) {
					DialogUtils.showAlertDialog(
							getString(R.string.servings_per_container), getParent());
					return;
				}

				// The barcode is attached only when it has more than one character. The model is
				// then pushed as a NutritionCaloriesFragment, and the cast requires the host
				// activity to be an AddRecipeItemsActivity.
				if (this.mBarcode != null && this.mBarcode.length() > 1) {
					mapFood.setBarCode(this.mBarcode);
				}

				 ((AddRecipeItemsActivity)
				 getActivity()).push(NutritionCaloriesFragment
				 .newInstance(mapFood),true);
			}

		}
	}
	}
}
