/*
 * Lets the user link a scanned barcode to a food item. It opens with a no-match dialog. A
 * submitted text search fills a one-group expandable list of foods. Tapping a result opens
 * EditEntryActivity, and the no-match button opens AddRecipeItemsActivity. When either returns
 * RESULT_OK with a "data" JSON extra, onActivityResult decodes the food, stamps it with the
 * barcode, posts it to "v2/food/" and shows a match-found dialog. Confirming that dialog hands the
 * food and its serving extras back to the caller through closeActivity. The search list is shared
 * by the adapter and the child click listener, and the decoded result fields are written by
 * onActivityResult and read by closeActivity.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodDetailRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodSearchRequest;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.NumberFormatUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchBarCodeActivity extends BaseFragmentActivity {
    private static final String LOG_TAG = MatchBarCodeActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private SearchView mSearchView;
    private String mBarcode;
    /**
     * Replaced on each successful search. The adapter and the child click listener both index into
     * this same list by child position.
     */
    private List<FoodSearchData> mFoodSearchDataList;
    private ExpandableListView mMainView;
    private SearchFoodAdapter mAdapter;
    /**
     * mResultData and the three serving strings below stay null until onActivityResult accepts a
     * result. closeActivity reads them only after that.
     */
    private FoodSearchData mResultData;
    private String mServingUnit;
    private String mServingWeight;
    private String mNumberOfServings;
    /**
     * Stays false, which keeps the no-match button visible, unless the starting intent carries the
     * removeNoMatch extra.
     */
    private Boolean mHideNoMatchBtn = false;
    private static final String REMOVE_NO_MATCH_EXTRA_KEY = "removeNoMatch";
    /**
     * Used as the request code for both EditEntryActivity and AddRecipeItemsActivity, so
     * onActivityResult handles a result from either one in exactly the same way.
     */
    private static  int RESULT_CODE = 1007;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match_barcode);
        mMainView = (ExpandableListView) findViewById(R.id.list_view);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View footerView =
                inflater.inflate(R.layout.matchbarcode_footer_layout, null, false);
        // The footer is attached here, before refreshData ever sets an adapter on this list.
        mMainView.addFooterView(footerView);
        mToolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        mToolbar.setNavigationOnClickListener(v -> finish());

        TextView textView =
                (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));

        textView.setOnClickListener(view -> openSearchView());

        mToolbar.inflateMenu(R.menu.search_friend_menu);

        // Reports every toolbar menu click as unhandled, so the search item keeps its default
        // action-view behaviour.
        mToolbar.setOnMenuItemClickListener(menuItem -> false);

        MenuItem searchItem =
                mToolbar.getMenu().findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQueryHint(getString(R.string.search_food));

        CaloriesManager.shohSearchViewCursor(mSearchView, this);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String sText) {
                // Empty submissions are ignored, and nothing is searched once the activity is
                // finishing, so no request starts for a dying screen.
                if(sText.length()>0){
                    // Check if we should do search
                    if(ContextUtils.isNotFinishing(MatchBarCodeActivity.this)){
                        // Perform search
                        KeyboardUtils.hideSoftKeyboard(mSearchView);
                        searchTextDone(sText);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the SearchView's default handling; a search
                // runs only on submit.
                return false;
            }
        });

        // Expanding the search view makes the query field visible at once. The keyboard is hidden
        // right after, so the no-match dialog shown below does not open over the keyboard.
        openSearchView();
        KeyboardUtils.hideSoftKeyboard(mSearchView);
        if(mSearchView.toString().length() == 0){
            KeyboardUtils.hideSoftKeyboard(mSearchView);
        }

        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color),
                ContextCompat.getColor(this, R.color.calories_color));
        // On start the screen always announces that the barcode had no match. This dialog's OK
        // only dismisses it and leaves the user on the search screen.
        showDialog(false);
        Bundle mExtras = getIntent().getExtras();
        // With no extras, mBarcode stays null and that null is what onActivityResult later stamps
        // onto the chosen food.
        if (mExtras != null) {
            mBarcode = mExtras.getString("barcode");
            if(mExtras.containsKey(REMOVE_NO_MATCH_EXTRA_KEY)){
                mHideNoMatchBtn = mExtras.getBoolean(REMOVE_NO_MATCH_EXTRA_KEY);
            }
        }
        Button matchbtn = (Button) findViewById(R.id.noMatchBtn);
        RelativeLayout bottomLayout=(RelativeLayout) findViewById(R.id.bottomLayout);
        // INVISIBLE rather than GONE hides the no-match button but keeps its layout space.
        if(mHideNoMatchBtn){
            bottomLayout.setVisibility(View.INVISIBLE);
        }else{
            bottomLayout.setVisibility(View.VISIBLE);
        }
        matchbtn.setOnClickListener(v -> {
            Intent i = new Intent(MatchBarCodeActivity.this, AddRecipeItemsActivity.class);
            startActivityForResult(i, RESULT_CODE);
        });
    }

    private void openSearchView() {
        if (mSearchView != null) {
            mSearchView.setIconified(false);
        }
    }

    /**
     * Builds one of two variants of a custom dialog. It does nothing if the activity is gone or
     * finishing. Focus is cleared from the search view first so the dialog does not open with the
     * query field active.
     */
    void showDialog(boolean matchFound) {
        if (!ContextUtils.isGoneOrFinishing(MatchBarCodeActivity.this)) {
            mSearchView.clearFocus();
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_view);

            TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
            TextView okbtn = (TextView) dialog.findViewById(R.id.dialogButtonOK);
            TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
            ImageView imageView = (ImageView) dialog.findViewById(R.id.image);

            if (matchFound) {
                imageView.setBackgroundResource(R.drawable.found_match);
                textTitle.setText(getString(R.string.match_found));
                textMessage.setText(getString(R.string.barcode_match_message));
                okbtn.setText(getString(R.string.barcode_btntext));
                okbtn.setTextColor(ContextCompat.getColor(this, R.color.barcode_text));

            } else {
                imageView.setBackgroundResource(R.drawable.no_match_barcode);
                textTitle.setText(getString(R.string.no_match_found_title));
                textMessage.setText(getString(R.string.no_match_found_message));
                okbtn.setText(getString(R.string.action_ok));
            }
            // Keeps the soft keyboard hidden while the dialog is up.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.show();

            // The listener uses the matchFound argument. Only the match-found variant goes on to
            // return the result and finish; the no-match variant just closes.
            okbtn.setOnClickListener(v -> {
                dialog.dismiss();
                if (matchFound) {
                    closeActivity();
                }
            });

        }

    }

    /**
     * Returns the chosen food to the caller as JSON under "data", plus the serving unit, weight
     * and count strings. writeValueAsString runs before any putExtra, so if serialization throws,
     * the intent carries no extras at all, yet RESULT_OK is still set and the activity finishes.
     */
    private  void closeActivity() {
        Intent intent = new Intent();
        ObjectMapper mObjectMapper = new ObjectMapper();
        try {
            intent.putExtra("data", mObjectMapper.writeValueAsString(mResultData));
            intent.putExtra("unit", mServingUnit);
            intent.putExtra("servingWeight", mServingWeight);
            intent.putExtra("numberOfServings", mNumberOfServings);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "JsonProcessingException while writing foodsearchdata as string", e);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs the food search asynchronously. On success the results replace the list only while the
     * activity is not finishing. On failure the error is only logged, and the list shown before
     * stays as it was.
     */
    void searchTextDone(String text) {

        API.getInstance().asyncCallRequest(new CaloriesFoodSearchRequest(text), new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel response) {
                try {
                    if(ContextUtils.isNotFinishing(MatchBarCodeActivity.this)){
                        // refreshData builds a fresh adapter over this new list rather than
                        // updating the old one.
                        mFoodSearchDataList = response.getResult();
                        refreshData();
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception while getting resposne ", e);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException exception) {
                Log.e(LOG_TAG, "Exception while onAPIRequestFailure ", exception);
            }
        });
    }

    /**
     * Rebuilds the list from mFoodSearchDataList. If mMainView is null, it falls back to looking
     * up the recent_list_view id.
     */
    private void refreshData() {
        mAdapter = new SearchFoodAdapter(mFoodSearchDataList);
        if (mMainView == null) {
            mMainView = (ExpandableListView) findViewById(R.id.recent_list_view);
        }
        mMainView.setAdapter(mAdapter);
        // The adapter always reports exactly one group, so expanding group 0 shows every result.
        mMainView.expandGroup(0);
        // Consuming every group click keeps the single group from being collapsed by a tap.
        mMainView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        // Because there is one group, childPosition indexes the list directly. Tapping the third
        // row gives childPosition 2 and sends the id of mFoodSearchDataList.get(2).
        mMainView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Intent intent = new Intent(MatchBarCodeActivity.this, EditEntryActivity.class);
            intent.putExtra("type", "food");
            intent.putExtra("id", mFoodSearchDataList.get(childPosition).getId());
            startActivityForResult(intent, RESULT_CODE);
            return true;
        });
    }

    /**
     * Acts only on RESULT_CODE with RESULT_OK and a non-null "data" extra; anything else is
     * ignored. The JSON is decoded into mResultData, the serving extras are stored, and the
     * barcode is attached before posting. Jackson read failures surface as IOException, are
     * logged, and then no dialog appears.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                ObjectMapper mObjectMapper = new ObjectMapper();
                try {
                    if (intent.getStringExtra("data") != null) {
                        mResultData =
                                mObjectMapper.readValue(intent.getStringExtra(
                                        "data"),
                                        FoodSearchData.class);
                        mServingUnit = intent.getExtras().getString("unit");
                        mServingWeight = intent.getExtras().getString("servingWeight");
                        mNumberOfServings = intent.getExtras().getString("numberOfServings");
                        mResultData.setBarCode(mBarcode);
                        // String.format with no arguments yields the path unchanged.
                        String path = String.format("v2/food/");
                        // The POST outcome is only logged; neither success nor failure changes
                        // what the screen does next.
                        API.getInstance()
                                .asyncCallRequest(new CaloriesFoodDetailRequest(path, "POST", mResultData), new API.OnAPIAsyncResponse<FoodSearchData>() {
                                    @Override
                                    public void onAPIRequestSuccess(APIRequest<FoodSearchData> request, FoodSearchData response) {
                                        Log.v(LOG_TAG, "Barcode data posted successfully with response: " + response);
                                    }

                                    @Override
                                    public void onAPIRequestFailure(APIRequest<FoodSearchData> request, APIException exception) {
                                        Log.e(LOG_TAG, "Failure while posting Barcode data: ", exception);
                                    }
                                });
                        // Shown straight after the request is queued, without waiting for the POST
                        // callback.
                        showDialog(true);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception while handling onActivityResult: ", e);
                }
            }
        }
    }

    /**
     * Caches one child row's views. It is stored as the row's tag so that recycled rows skip
     * repeated findViewById lookups.
     */
    class RecentItemWrapper {

        private CheckBox mCheckBox;
        private TextView mRecentCalories;
        private RelativeLayout mRightLayout;

        private TextView recentLunchtype = null;
        private TextView calories = null;
        private View row = null;

        public RecentItemWrapper(View row) {
            this.row = row;
            // Called for its side effect. The first lookup hides the multi-select checkbox and
            // pads the right layout, once per inflated row.
            getCheckBox();
        }

        /**
         * Binds one search result. The name goes in the title, the subtitle is the brand followed
         * by ", " and a serving unit, and the right-hand cell gets a rounded calorie total when
         * one can be computed.
         */
        public void populateFrom(FoodSearchData foodItem) {

            String dashBoardCalories = "";
            // An empty default map lets the size check below treat a null nutrition map as "no
            // nutrition data".
            Map<String, Double> nutritionInfo = new HashMap<>();
            if (foodItem.getNutrition() != null) {
                nutritionInfo = foodItem.getNutrition();
            }
            getRecentDashboardCalories().setVisibility(View.VISIBLE);
            getrecentLunchType().setText(foodItem.getName());

            StringBuilder calorie = new StringBuilder();
            if (foodItem.getBrand() != null) {
                calorie.append(foodItem.getBrand());
                calorie.append(", ");
            }

            // Unit choice: the servingSize unit, or CaloriesManager.CALORIES_UNIT when that unit
            // is empty. Without a servingSize it uses the first entry of servingSizes. With
            // neither, the subtitle ends with the brand's trailing ", ", or is empty if there is
            // no brand.
            if (foodItem.getServingSize() != null) {
                String servingUnit = "";
                if (foodItem.getServingSize() != null) {
                    servingUnit = foodItem.getServingSize().getUnit();
                }
                if (servingUnit.length() < 1) {
                    servingUnit = CaloriesManager.CALORIES_UNIT;
                }
                calorie.append(servingUnit);
            } else if (foodItem.getServingSizes() != null &&
                    foodItem.getServingSizes().size() > 0) {
                calorie.append(foodItem.getServingSizes().get(0).getUnit());
            }

            getCalories().setText(calorie);

            // Putting nutrition in dashboard calorie
            if (nutritionInfo.size() > 0) {
                // With nutrition data but no servingSize, no total is computed and the calorie
                // cell is left empty.
                if (foodItem.getServingSize() != null) {

                    // Serving weight rules: a non-empty string is parsed; an empty string leaves
                    // 0, which makes the total 0; a null string uses
                    // CaloriesManager.SERVING_WEIGHT.
                    Double servingWeight = 0.00d;

                    if (foodItem.getServingSize().getServingWeight() != null) {
                        if (foodItem.getServingSize().getServingWeight().length() > 0) {
                            servingWeight = Double.valueOf(foodItem.getServingSize().getServingWeight());
                        }
                    } else {
                        servingWeight = CaloriesManager.SERVING_WEIGHT;
                    }

                    // Defaults to CaloriesManager.NUMBER_OF_SERVINGS when the item has no serving
                    // count.
                    Double unit = CaloriesManager.NUMBER_OF_SERVINGS;
                    if (foodItem.getNumberOfServings() != null) {
                        unit = foodItem.getNumberOfServings();
                    }

                    // The total is per-unit calories × serving weight × servings, shown without
                    // fraction digits. For example, 0.5 × "100" × 2 gives 100.0, displayed as
                    // "100". A nutrition map without the CALORIES key leaves the cell blank.
                    if (nutritionInfo.containsKey(CaloriesManager.CALORIES)) {
                        Double dashBoardCal = nutritionInfo.get(CaloriesManager.CALORIES) * servingWeight * unit;
                        NumberFormat numberFormat = NumberFormatUtils.newInstance();
                        numberFormat.setMaximumFractionDigits(0);
                        dashBoardCalories = numberFormat.format(dashBoardCal);
                    } else {
                        dashBoardCalories = "";
                    }
                }

            } else if (foodItem.getCalories() != null) {
                if (foodItem.getServingSize() != null) {
                    Double servingWeight = 0.00d;

                    if (foodItem.getServingSize().getServingWeight() != null) {
                        if (foodItem.getServingSize().getServingWeight().length() > 0) {
                            servingWeight = Double.valueOf(foodItem.getServingSize().getServingWeight());
                        }
                    } else {
                        servingWeight = CaloriesManager.SERVING_WEIGHT;
                    }

                    Double dashBoardCal = Double.valueOf(foodItem.getCalories()) * servingWeight;
                    NumberFormat numberFormat = NumberFormatUtils.newInstance();
                    numberFormat.setMaximumFractionDigits(0);
                    dashBoardCalories = numberFormat.format(dashBoardCal);
                }
            } else {
                dashBoardCalories = "";
            }

            // The calorie cell is set on every bind, empty when no total could be computed, so a
            // recycled row shows no stale total.
            if (dashBoardCalories.length() > 0) {
                getCalories().setText(String.format("%s",
                                getCalories().getText().toString()));
            }
            getRecentDashboardCalories().setText(String.format("%s", dashBoardCalories));
        }

        /**
         * This getter and the three below each look up their view on first use and return the
         * cached reference afterwards.
         */
        TextView getrecentLunchType() {
            if (recentLunchtype == null) {
                recentLunchtype = (TextView) row.findViewById(R.id.cell_recent_lunch_type);
            }
            return (recentLunchtype);
        }

        TextView getCalories() {
            if (calories == null) {
                calories = (TextView) row.findViewById(R.id.cell_recent_lunch_details);
            }
            return (calories);
        }

        TextView getRecentDashboardCalories() {

            if (mRecentCalories == null) {

                mRecentCalories = (TextView) row.findViewById(R.id.cell_recent_calories);

            }
            return mRecentCalories;
        }

        RelativeLayout getRightLayout() {

            if (mRightLayout == null) {

                mRightLayout = (RelativeLayout) row.findViewById(R.id.layout_right);
            }
            return mRightLayout;
        }

        CheckBox getCheckBox() {

            if (mCheckBox == null) {

                mCheckBox = (CheckBox) row.findViewById(R.id.add_food_multiselect);
                // Runs only on the first lookup: the checkbox is hidden, and padding from
                // R.dimen.calories_padding is applied to the left edge of the right layout.
                mCheckBox.setVisibility(View.GONE);
                getRightLayout().setPadding(getResources().getDimensionPixelOffset(
                        R.dimen.calories_padding), 0, 0, 0);

            }
            return mCheckBox;
        }

    }

    /**
     * Presents the search results as one group whose children are all the list items.
     */
    public class SearchFoodAdapter extends BaseExpandableListAdapter {

        List<FoodSearchData> mFoodSearchData;

        SearchFoodAdapter(List<FoodSearchData> array) {
            mFoodSearchData = array;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // groupPosition is ignored because there is only one group, so the child position
            // alone selects the item.
            return mFoodSearchData.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Ids are the child positions, and hasStableIds below declares them stable.
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {

            return mFoodSearchData.size();
        }

        public Object getGroup(int groupPosition) {

            // The single group has no data object behind it; its view is a blank cell.
            return null;
        }

        public int getGroupCount() {

            return 1;
        }

        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(MatchBarCodeActivity.this);
                row = inflater.inflate(R.layout.cell_blank_group_list, null);
            }

            return row;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            RecentItemWrapper wrapper;
            View row = convertView;
            // A new row is inflated and tagged with its wrapper only when there is no view to
            // recycle; otherwise the cached wrapper is reused.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(MatchBarCodeActivity.this);
                row = inflater.inflate(R.layout.cell_child_list, null);
                wrapper = new RecentItemWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (RecentItemWrapper) row.getTag();
            }

            wrapper.populateFrom(mFoodSearchData.get(childPosition));
            // The background is set again on every bind, whether the row is new or recycled.
            row.setBackgroundResource(R.drawable.ic_cell_gradient_middle);

            return row;
        }

    }
}
