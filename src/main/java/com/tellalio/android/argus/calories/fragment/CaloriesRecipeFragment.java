/*
 * Edits a recipe made of a name, a servings count and a list of ingredient FoodSearchData items,
 * shown in a ListView with running nutrition totals. Ingredients arrive in onActivityResult from
 * AddFoodActivity or from the edit screens, and each change goes through refreshData, which
 * rebuilds the adapter and recomputes the totals. The adapter's constructor points mFoodSearchData
 * at mDataRecipeItems, so the click handlers, the adapter and save all work on one list. save
 * checks the form, works out per-serving nutrition and sends the recipe with POST, or with PUT in
 * edit mode, then returns the server's copy to the parent activity as its result.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.CaloriesInfoData;
import com.tellalio.android.argus.api.model.CaloriesNutritionModel;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeSaveRequest;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.activity.QuickAddActivity;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.calories.common.CalorieFoodItemWrapper;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaloriesRecipeFragment extends BaseFragment implements OnSaveListener {
	

	/**
	 * Intent extra key that tells EditEntryActivity which state to open in; ingredient edits set
	 * it to CaloriesManager.SAVE.
	 */
	private static final String STATE_EXTRA_KEY = "state";
	private static final String LOG_TAG = CaloriesRecipeFragment.class
			.getSimpleName();

	/**
	 * Request code for editing an existing ingredient. onActivityResult uses it to tell these
	 * results apart from RESULT_CODE, which adds new ingredients.
	 */
	private static int RESULT_CODE_EDITMODE = 10012;
	
	private TextView mLblTotalCalories;
	private TextView mLblTotalCarbs;
	private TextView mLblTotalFats;
	private TextView mLblTotalProteins;
	private EditText mRecipeName;
	private EditText mServingCount;
	private ListView mListView;
	/**
	 * Set by IngredientAdapter's constructor to the list that the adapter shows. It stays null
	 * until refreshData first runs, which is why the click handlers check it before they act.
	 */
	private List<FoodSearchData> mFoodSearchData;
	private IngredientAdapter mAdapter;
	private FoodSearchData mRecipeSave;
	private CaloriesNutritionModel mNutritionData;
	/**
	 * When true, save updates the recipe named by mRecipeId with PUT; otherwise save creates a new
	 * recipe with POST.
	 */
	private boolean mEditMode;
	private String mRecipeId;
	/**
	 * Name and servings can be set before the view exists; onCreateView copies them into the text
	 * fields when they are not empty.
	 */
	private String mName; 
	private String mServings; 

	
	/**
	 * Latest ingredient totals from reloadNutritionDic, keyed by nutrient name. save builds its
	 * own per-serving map and does not reuse this one.
	 */
	HashMap<String, Double> mapNutrition;
	
	/**
	 * Ingredients. FoodSearchData objects
	 */
	private ArrayList<FoodSearchData> mDataRecipeItems = new ArrayList<FoodSearchData>();
	
	public ArrayList<FoodSearchData> getDataRecipeItems() {
		return mDataRecipeItems;
	}
	public boolean isEditMode() {
		return mEditMode;
	}

	public void setEditMode(boolean editMode) {
		this.mEditMode = editMode;
	}

	public String getRecipeId() {
		return mRecipeId;
	}

	public void setRecipeId(String recipeId) {
		this.mRecipeId = recipeId;
	}


	/**
	 * Replaces the list reference without refreshing. The new items appear when onCreateView runs
	 * with a non-empty list, or on the next refreshData.
	 */
	public void setDataRecipeItems(ArrayList<FoodSearchData> dataRecipeItems) {
		this.mDataRecipeItems = dataRecipeItems;
	}


	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getServings() {
		return mServings;
	}

	public void setServings(String servings) {
		this.mServings = servings;
	}

	/**
	 * Request code for adding ingredients
	 */
	static int RESULT_CODE = 1002;
	

	public static CaloriesRecipeFragment newInstance() {
		CaloriesRecipeFragment goalSetupFragment = new CaloriesRecipeFragment();
		return goalSetupFragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recipes, null);
		
		mRecipeName = (EditText) view.findViewById(R.id.cell_recipe_name);
		mServingCount = (EditText) view.findViewById(R.id.cell_serving_count);
	
		
		mLblTotalCalories = (TextView) view.findViewById(R.id.lblTotalCalories);
		mLblTotalCarbs = (TextView) view.findViewById(R.id.lblTotalCarbs);
		mLblTotalFats = (TextView) view.findViewById(R.id.lblTotalFat);
		mLblTotalProteins = (TextView) view.findViewById(R.id.lblTotalProtien);

		Button addIngredient = (Button) view
				.findViewById(R.id.add_ingradient);
		addIngredient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the food search flagged as an ingredient picker; the chosen items come
				// back to onActivityResult under RESULT_CODE.
				Intent intent = new Intent(getActivity(), AddFoodActivity.class);
				intent.putExtra("Ingredients", true);
				startActivityForResult(intent, RESULT_CODE);
			}
		});

		mListView = (ListView) view.findViewById(R.id.listview);

		// add the footer
		if (mFoodSearchData != null && mFoodSearchData.size() > 0) {
			// The footer is added only when the adapter list already holds items at the time the
			// view is created, which can only happen after refreshData has run.
			View footerView = inflater.inflate(R.layout.calories_footer_layout,
					null, false);
			mListView.addFooterView(footerView);
		}

		// Shows an ingredient list that is already filled, for example one given through
		// setDataRecipeItems, so the list and its totals appear at once.
		if (mDataRecipeItems != null && mDataRecipeItems.size() > 0) {
			this.refreshData();
		}

		// back populate the data if any
		if(mName != null && mName.length() > 0){
			mRecipeName.setText(mName);
		}
		if(mServings != null && mServings.length() > 0){
			mServingCount.setText(mServings);
		}
		
		// The click handlers are always attached; they act only once refreshData has created an adapter.
		if (mListView != null) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0,
						View arg1, final int position, long arg3) {
					// A long press asks for confirmation. Yes removes the pressed item and
					// refreshes; No only closes the dialog.
					if (mFoodSearchData != null && mFoodSearchData.size() > 0) {
						AlertDialog.Builder alertDialogBuilder = null;
						alertDialogBuilder = new AlertDialog.Builder(
								getActivity())
								.setMessage(R.string.delete_message)
								.setNegativeButton(R.string.action_no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int id) {
												dialog.cancel();

											}
										})
								.setPositiveButton(R.string.action_yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int id) {
												// Removing from mFoodSearchData also removes the
												// item from mDataRecipeItems, since both refer to
												// the same list after refreshData, so the totals
												// recomputed next no longer include it.
												mFoodSearchData
														.remove(mFoodSearchData
																.get(position));
												refreshData();
											}
										});
						alertDialogBuilder.show();
					}
					return true;
				}
			});

		}
		if (mListView != null) {
			mListView
					.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int position, long arg3) {
							if (mFoodSearchData != null
									&& mFoodSearchData.size() > 0) {
								// Clicks are forwarded only once the adapter has data, so
								// handleChildClick can read the item from mAdapter.
								handleChildClick(position);
							}
						}
					});
		}
		
		return view;
	}
	
	/**
	 * Handle child click
	 * @param childPosition
	 */
	private void handleChildClick(int childPosition){
		
		// Stored so that onActivityResult can replace this row with the edited item that comes
		// back under RESULT_CODE_EDITMODE.
		mSelectedRow = childPosition;
			FoodSearchData foodItem = (FoodSearchData) mAdapter
					.getItem(childPosition);
			String foodType = foodItem.getType() == null ? "food" : foodItem
					.getType();
			// Items with a null type count as food. Quick-add entries (type "quick", in any case)
			// open QuickAddActivity with only the JSON data; every other type opens
			// EditEntryActivity.
			if (foodType.equalsIgnoreCase("quick")) {
				Intent intent = new Intent(
						getActivity(), QuickAddActivity.class);

				ObjectMapper mapper = new ObjectMapper();
				// If serialization fails, the error is logged and the activity is still started,
				// only without the data extra.
				try {
					intent.putExtra("data",
							mapper.writeValueAsString(foodItem));
				} catch (JsonProcessingException e) {
					Log.e(LOG_TAG,"JsonProcessingException while listview click",e);
				}
				startActivityForResult(intent, RESULT_CODE_EDITMODE);
			} else 
			{
				Intent intent = new Intent(getActivity(),
						EditEntryActivity.class);
				// Uses the item's id, or its parent id when the id is null.
				intent.putExtra(
						"id",
						foodItem.getId() == null ? foodItem.getParentId() : foodItem
								.getId());

				// type
				if(foodItem.getType() == null){
					// The type is normalized on the list item itself, so a null or "foods" type is
					// written back as "food" in the recipe list before the item is serialized
					// below.
					foodItem.setType("food");
				}
								
				// normalize "foods" type to "food"
				if(foodItem.getType().equalsIgnoreCase("foods")){
					foodItem.setType("food");
				}
				
				intent.putExtra(
						"type",
						foodItem.getType() == null ? "food" : foodItem
								.getType());
				intent.putExtra(
						STATE_EXTRA_KEY,
						CaloriesManager.SAVE);
				
				ObjectMapper mapper = new ObjectMapper();
				try {
					intent.putExtra("data",
							mapper.writeValueAsString(foodItem));
				} catch (JsonProcessingException e) {
					Log.e(LOG_TAG,"JsonProcessingException while listview click ",e);
				}
				startActivityForResult(intent, RESULT_CODE_EDITMODE);
			}
		
	}


	/**
	 * Reload the nutrition dic 
	 */
	void reloadNutritionDic(){
		// Sums nutrient values over all ingredients and writes the totals into the four labels, so
		// it needs onCreateView to have bound those labels first.
		mapNutrition = CaloriesManager.getNutritionSummation(mDataRecipeItems);
		CaloriesManager.formatCaloriesLabel(mapNutrition, mLblTotalCalories, mLblTotalCarbs, mLblTotalFats, mLblTotalProteins);
		
		
	}
	
	private void refreshData() {
		// A new adapter is built on every refresh, and its constructor rebinds mFoodSearchData to
		// mDataRecipeItems.
		mAdapter = new IngredientAdapter(mDataRecipeItems);
		mListView.setAdapter(mAdapter);
		reloadNutritionDic();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.i(LOG_TAG,"onActivityREsult >> " + resultCode + " requestCode > " + requestCode);
		// A result other than RESULT_OK, such as a cancelled picker, leaves the list unchanged.
		if (resultCode == (Activity.RESULT_OK)) {
			if (requestCode == RESULT_CODE) {
				// Picked ingredients arrive as a serializable DataWrapper. A null list adds
				// nothing, but the list is still refreshed.
				DataWrapper dw = (DataWrapper) intent
						.getSerializableExtra("data");
				if (dw.getList() != null) {
					mDataRecipeItems.addAll(dw.getList());
				}
				// Reload the data
				this.refreshData();
			}
			if(requestCode == RESULT_CODE_EDITMODE){
				// Handling calorie EDIT MODE 
				ObjectMapper omapper = new ObjectMapper();

				FoodSearchData dwdata;
				try {
					if(intent.getStringExtra("data") != null){
					// The edited item arrives as JSON. When a unit extra is also present,
					// updateFoodItemFromIntent applies the intent's serving fields to the item
					// before it replaces the selected row.
					dwdata = omapper.readValue(intent.getStringExtra("data"),
							FoodSearchData.class);

					// Updating only if a unit exitsts
					if(intent.getStringExtra("unit") != null){
						FoodSearchData.updateFoodItemFromIntent(dwdata,intent);
					}
					// The replacement is skipped when no adapter exists yet. Otherwise the item at
					// mSelectedRow is overwritten and the totals are recomputed.
					if (mAdapter != null) {						
						mDataRecipeItems.set(mSelectedRow, dwdata);
						// Refreshing the list
						this.refreshData();
					}
					}
				} catch (IOException e) {	
					// A JSON parse failure is logged, and the list keeps the old item.
					Log.e(LOG_TAG,"Exception while handling onActivityResult",e);
				}
			}
		}
	}

	/**
	 * Selected adapter row
	 */
	private int mSelectedRow;

	/**
	 * Each row is a cell_child_recent_list view. Its CalorieFoodItemWrapper is kept in the row
	 * tag, so a recycled row reuses its wrapper instead of creating a new one.
	 */
	class IngredientAdapter extends BaseAdapter {

		IngredientAdapter(List<FoodSearchData> foodSearchDataList) {
			mFoodSearchData = foodSearchDataList;
		}

		@Override
		public int getCount() {
			return mFoodSearchData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mFoodSearchData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position also serves as the id, so an item's id changes when an earlier row
			// is removed.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			CalorieFoodItemWrapper wrapper = null;
			
				if (row == null) {
					 row = LayoutInflater.from(getActivity())
							.inflate(R.layout.cell_child_recent_list,
									null);
					wrapper = new CalorieFoodItemWrapper(row, getActivity(), false);
					row.setTag(wrapper);
				} else {
					wrapper = (CalorieFoodItemWrapper) row.getTag();
				}
			
			 CenteredCustomFontView mDeleteCells = (CenteredCustomFontView) row.findViewById(R.id.next);
			 
			 // The next arrow is hidden in this list, although its icon text is still set.
			 mDeleteCells.setVisibility(View.GONE);
				mDeleteCells.setText(ArgusIconMap.getInstance()
						. get("next").toString());
				wrapper.populateFrom((FoodSearchData)mFoodSearchData.get(position));
			
			row.setBackgroundResource(R.drawable.ic_cell_gradient_middle);
			return row;
		}
	}
	
	@Override
	public void save(TextView save, ProgressBar progressBar) {
		// SAVING
		mRecipeSave = new FoodSearchData();
		// A new model is built on each save; it is typed "recipe" and given one serving size in
		// the calories unit.
		mRecipeSave.setType("recipe");
		
		// recipes use the calories unit
		 List<ServingSizeData> servingSizeData = new ArrayList<ServingSizeData>();
		 ServingSizeData sizeData = new ServingSizeData();
		 sizeData.setUnit(CaloriesManager.CALORIES_UNIT);
		servingSizeData.add(sizeData);
		mRecipeSave.setServingSizes(servingSizeData);
		
		// Checks run in this order: name, servings, ingredients. The first failure shows its
		// alert, and the rest of the save is skipped.
		if (mRecipeName.getText().length() < 1) {
			DialogUtils.showAlertDialog(
					getString(R.string.set_recipe_name), getParent());
		} else {
			if (mRecipeName.getText().length() > 0) {
				mRecipeSave.setName(mRecipeName.getText().toString());
			}
			// number of servings
			if (mServingCount.getText().length() < 1) {
				DialogUtils.showAlertDialog(
						getString(R.string.enter_number_of_servings), getParent());
			} else {
				if (mServingCount.getText().length() > 0) {
					// Servings text that is not a number shows the servings prompt and aborts the
					// save.
					try {
						// For example "4" gives 4.0 servings, while "four" shows the prompt and
						// returns before anything is sent.
						mRecipeSave.setTotalServings(Double.valueOf(mServingCount.getText().toString()));
					} catch (NumberFormatException e) {
						DialogUtils.showAlertDialog(
								getString(R.string.enter_number_of_servings), getParent());
						return;
					}
				}

				if(mDataRecipeItems.size() < 1){
					DialogUtils.showAlertDialog(
							getString(R.string.add_ingradients), getParent());
				}
				else
				{
				mRecipeSave.setFoods(mDataRecipeItems);

				// Get Nutritional value
				
			HashMap<String, Double> nutritionalIngredients = CaloriesManager.getNutritionSummation(mDataRecipeItems);
			
			// Reads the nutrient info table through the parent activity; its entries share keys
			// with the summed totals and are passed to getCaloriesInfoData for the conversion.
			mNutritionData = CaloriesManager.readNutritionData(getParent());
			Map<String, CaloriesInfoData> nutritionalFile = mNutritionData.getInfo();
			
			// A local map, separate from the mapNutrition field that feeds the labels.
			HashMap<String, Double> mapNutrition = new HashMap<String,Double>();
			
			// per-serving nutrition values
			for (Map.Entry<String, Double> item : nutritionalIngredients.entrySet()) {
			    String nutritionSet = (String) item.getKey();
			    Double value = nutritionalIngredients.get(nutritionSet);
			    
			    CaloriesInfoData map = nutritionalFile.get(nutritionSet);
			    
			    // Nutrients with a total of zero or less, or with no entry in the info table, are
			    // left out. For example, if getCaloriesInfoData turns a total into 600 and the
			    // recipe has 4 servings, 150 is stored.
			    if(value > 0 && map != null){
			    	Double totalServingWeightPerUnit = CaloriesManager.getCaloriesInfoData(value.doubleValue(),
			    			(CaloriesInfoData)map);
			    	
			    	mapNutrition.put(nutritionSet, totalServingWeightPerUnit/mRecipeSave.getTotalServings());
			    }
			  			}
			
			mRecipeSave.setNutrition(mapNutrition);
			
			// Saving the recipe
			if(mEditMode){
				
				// Edit mode updates the existing recipe, named by mRecipeId, with PUT. The
				// callback reads the saved recipe from the first entry of the response data.
				API.getInstance().asyncCallRequest(
						new CaloriesRecipeRequest("", "PUT", mRecipeSave, mRecipeId), 
						new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {

							@Override
							public void onAPIRequestSuccess(
									APIRequest<CaloriesFoodSearchModel> request,
									CaloriesFoodSearchModel response) {
								try {
									Activity mActivity = getActivity();
									ObjectMapper objectMapper = new ObjectMapper();
									
									// The result is set only when ContextUtils.isNotFinishing
									// returns true for the current activity. Its extras use the
									// same data and unit keys that the edit-mode branch of
									// onActivityResult reads.
									if(ContextUtils.isNotFinishing(mActivity)) 
									{
										Intent intent = new Intent();
										intent.putExtra(
												"data",objectMapper.writeValueAsString((response.getData().get(0))));
										intent.putExtra("unit",((ServingSizeData)((FoodSearchData)response.getData().get(0)).getServingSizes().get(0)).getUnit());
										if(((ServingSizeData)((FoodSearchData)response.getData().get(0)).getServingSizes().get(0)).getServingWeight() != null){
											intent.putExtra("servingWeight",String.valueOf(((ServingSizeData)((FoodSearchData)response.getData().get(0)).getServingSizes().get(0)).getServingWeight()));
										}else{
											// When the server sends no serving weight, the default
											// CaloriesManager.SERVING_WEIGHT is sent instead.
											intent.putExtra("servingWeight",CaloriesManager.SERVING_WEIGHT.toString());
										}
										intent.putExtra("numberOfServings",String.valueOf(((FoodSearchData)response.getData().get(0)).getTotalServings()));
										getParent().setResult(
												Activity.RESULT_OK, intent);
										getParent().finish();
									}
								} catch (Exception e) {
									// Any exception while the result is built, for example from an
									// empty data list, is logged and the screen stays open.
									Log.e(LOG_TAG,"Error while executing CaloriesRecipeRequest success response. ", e);																
								}								
							}
							@Override
							public void onAPIRequestFailure(
									APIRequest<CaloriesFoodSearchModel> request,
									APIException exception) {
								// A request failure is only logged: no dialog is shown and the
								// screen stays open.
								Log.e(LOG_TAG,"Error while CaloriesRecipeRequest failure. ", exception);
							}
						});
				
			}else{
			
				// A new recipe is created with POST, and the callback receives the saved
				// FoodSearchData directly.
				API.getInstance().asyncCallRequest(
						new CaloriesRecipeSaveRequest("", "POST", mRecipeSave), 
						new API.OnAPIAsyncResponse<FoodSearchData>() {

							@Override
							public void onAPIRequestSuccess(
									APIRequest<FoodSearchData> request,
									FoodSearchData response) {
								try {
									Activity mActivity = getActivity();
									ObjectMapper objectMapper = new ObjectMapper();
									if(ContextUtils.isNotFinishing(mActivity)){
										Intent intent = new Intent();
										intent.putExtra(
												"data",objectMapper.writeValueAsString((response)));
										intent.putExtra("unit",((ServingSizeData)response.getServingSizes().get(0)).getUnit());
										if(((ServingSizeData)response.getServingSizes().get(0)).getServingWeight() != null){
											intent.putExtra("servingWeight",String.valueOf(((ServingSizeData)response.getServingSizes().get(0)).getServingWeight()));
										}else{
											intent.putExtra("servingWeight",CaloriesManager.SERVING_WEIGHT.toString());
										}
										intent.putExtra("numberOfServings",String.valueOf(((FoodSearchData)response).getTotalServings()));
										getParent().setResult(
												Activity.RESULT_OK, intent);
										getActivity().finish();
									}
								} catch (Exception e) {
									Log.e(LOG_TAG,"Error while executing CaloriesRecipeRequest POST success response. ", e);
								}	
								
							}
							@Override
							public void onAPIRequestFailure(
									APIRequest<FoodSearchData> request,
									APIException exception) {
								Log.e(LOG_TAG,"Error while CaloriesRecipeRequest failure. ", exception);											
							}
						});
			}
				} 
			}
		}
	}
}
