/*
 * Collects foods into a selection and then either stores them in a meal check-in or hands them
 * back to the caller. A submitted query runs search(), which fills mSearchResults;
 * FoodSearchAdapter shows these as one expanded group. Checking a row, or an OK reply from the
 * entry editor or the barcode flow, goes through addToSelectedList, which refreshes the bottom
 * bar. Tab fragments that implement OnSearchListener are gathered from the fragment manager on
 * each event and told about query text, list visibility and removed foods. The barcode tab holds a
 * placeholder, and selecting it attaches a fresh scanner fragment.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.CaloriesSearchLog;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodSearchRequest;
import com.tellalio.android.argus.api.request.CaloriesSearchLogRequest;
import com.tellalio.android.argus.calories.common.BarcodeScanHelper;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.CalorieFoodItemWrapper;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.common.TransparentViewStateManager;
import com.tellalio.android.argus.calories.fragment.OnSearchListener;
import com.tellalio.android.argus.calories.fragment.SearchBarCodeFragment;
import com.tellalio.android.argus.calories.fragment.SearchQuickFragment;
import com.tellalio.android.argus.calories.fragment.SearchRecipeFragment;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.argus.view.ViewPagerTabView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adds foods to a meal: the search box looks foods up on the server, the tabs offer the user's
 * recipes, quick add and the barcode scanner. Every picked food joins the selection shown in the
 * bottom bar; "log" stores the selection in the day's consumed-calories check-in (extras "food_type"
 * = meal, "checkin"), or, with extra "Ingredients", returns it (RESULT_OK, "data" = DataWrapper) to
 * the recipe editor.
 */
public class AddFoodActivity extends BaseFragmentActivity implements TransparentViewStateManager {

    private static final String LOG_TAG = AddFoodActivity.class.getSimpleName();
    public static final String EXTRA_FOOD_TYPE = "food_type";
    public static final String EXTRA_CHECKIN = "checkin";
    /**
     * Boolean extra. When true the screen picks recipe ingredients and returns its selection
     * instead of logging it.
     */
    public static final String EXTRA_INGREDIENTS = "Ingredients";
    /**
     * A food picked from the search results, opened in the entry editor.
     */
    private static final int REQUEST_SEARCH_ENTRY = 1006;
    /**
     * Result of the barcode helper's editor or matcher.
     */
    private static final int REQUEST_BARCODE_ENTRY = 1011;
    /**
     * Index of the barcode tab in the list built in onCreate (recipe 0, quick add 1, barcode 2).
     * Keep it in step if the tabs are reordered.
     */
    private static final int TAB_BARCODE = 2;

    public SearchView mSearchView;
    TextView mTextView;
    Toolbar mToolbar;
    FillingView mFillingView;
    RelativeLayout mBottomLayout;
    TextView mAddLog;
    TextView mLoggedCount;
    TextView mLblTotalItems;
    TextView mTitle;
    TextView mLblTotalCals;
    RelativeLayout mLogItemsView;
    RelativeLayout mCountView;
    RelativeLayout transparentView;
    ImageView closeBtn;
    ExpandableListView mListView;
    LinearLayout mBottomView;
    ViewPager mViewPager;
    ViewPagerTabView mViewPagerTabView;

    /**
     * The fragment shown over the tabs (the barcode scanner); removed before another screen opens.
     */
    public Fragment fragment = new SearchBarCodeFragment();

    /**
     * Foods the user picked, in the order added. addToSelectedList keeps at most one entry per
     * non-null id, with ids compared ignoring case.
     */
    private final List<FoodSearchData> mSelectedList = new ArrayList<>();
    /**
     * Latest server search results. Child positions in FoodSearchAdapter index straight into this
     * list.
     */
    private final List<FoodSearchData> mSearchResults = new ArrayList<>();
    private final ObjectMapper mObjectMapper = new ObjectMapper();
    private String mFoodType;
    private CheckIn mCheckIn;
    private boolean mIngredients;
    /**
     * Trimmed current query text, kept so a picked food can be paired with its search in the
     * server search log.
     */
    private String mSearchText = "";
    private BarcodeScanHelper mBarcodeScanHelper;
    private BasicFragmentsViewPagerAdapter mPagerAdapter;
    private FoodSearchAdapter mSearchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_food);
        ButterKnife.bind(this);

        // In recipe mode the title changes and logSelection returns the selection instead of
        // storing it.
        mIngredients = getIntent().getBooleanExtra(EXTRA_INGREDIENTS, false);
        mFoodType = getIntent().getStringExtra(EXTRA_FOOD_TYPE);
        // Without a meal extra, foods go to the snack meal.
        if (mFoodType == null) {
            mFoodType = CaloriesManager.MEAL_TYPE_SNACK;
        }
        // May be null. In that case logSelection creates a new check-in for the current time.
        mCheckIn = (CheckIn) getIntent().getParcelableExtra(EXTRA_CHECKIN);
        mBarcodeScanHelper = new BarcodeScanHelper(this, !mIngredients);

        // Recipe mode shows the ingredients title. Otherwise the meal name appears in upper case,
        // so a meal of "lunch" reads "LUNCH".
        mTitle.setText(mIngredients ? getString(R.string.add_ingradients) : mFoodType.toUpperCase());
        mTextView.setText(getString(R.string.search_food));
        closeBtn.setOnClickListener(v -> finish());

        ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> tabs = new ArrayList<>();
        tabs.add(new BasicFragmentsViewPagerAdapter.FragmentDefinition(getString(R.string.recipe), SearchRecipeFragment.class, new Bundle()));
        tabs.add(new BasicFragmentsViewPagerAdapter.FragmentDefinition(getString(R.string.quick_add), SearchQuickFragment.class, new Bundle()));
        // The barcode tab holds only an empty BaseFragment. The scanner itself is attached by
        // scanBarcode when the tab is selected.
        tabs.add(new BasicFragmentsViewPagerAdapter.FragmentDefinition(getString(R.string.barcode_btntext), BaseFragment.class, new Bundle()));
        mPagerAdapter = new BasicFragmentsViewPagerAdapter(LOG_TAG, getSupportFragmentManager(), tabs);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPagerTabView.setViewPager(mViewPager);
        // onPageSelected fires when the page changes, so each move onto the barcode tab starts a
        // new scan.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == TAB_BARCODE) {
                    scanBarcode();
                }
            }
        });

        mSearchAdapter = new FoodSearchAdapter();
        mListView.setAdapter(mSearchAdapter);
        // Returning true swallows group clicks, so the single results group can't be collapsed.
        mListView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        // Tapping a row opens that food in the entry editor. With one group, the child position
        // indexes mSearchResults directly.
        mListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            openEntry(mSearchResults.get(childPosition));
            return true;
        });
        mListView.setVisibility(View.GONE);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting passes the final text to the tabs, runs the server search and drops
                // focus to close the keyboard.
                mSearchText = query.trim();
                for (OnSearchListener listener : searchListeners()) {
                    listener.onSearchTextDone(mSearchText);
                }
                search(mSearchText);
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke is passed to the tabs, but only a submit queries the server.
                mSearchText = newText.trim();
                for (OnSearchListener listener : searchListeners()) {
                    listener.onSearchTextChange(mSearchText);
                }
                // Clearing the box swaps the results list back out for the tabs.
                if (mSearchText.length() == 0) {
                    showSearchResults(false);
                }
                return true;
            }
        });

        mAddLog.setOnClickListener(v -> logSelection());
        // The overlay starts hidden, and the empty selection keeps the bottom bar hidden.
        showTransparentView(View.GONE);
        updateBottomBar();
    }

    /**
     * Shows (View.VISIBLE) or hides the overlay that blocks the screen while a request runs.
     */
    @Override
    public void showTransparentView(int viewState) {
        transparentView.setVisibility(viewState);
    }

    /**
     * Gathers, at call time, the attached fragments that implement OnSearchListener. The list is
     * rebuilt on each call, so tabs created or removed later are picked up. A null fragment list
     * yields an empty result.
     */
    private List<OnSearchListener> searchListeners() {
        List<OnSearchListener> listeners = new ArrayList<>();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof OnSearchListener && f.isAdded()) {
                    listeners.add((OnSearchListener) f);
                }
            }
        }
        return listeners;
    }

    /**
     * Shows either the results list or the tab pager with its tab strip, never both. Each
     * listening fragment is told whether its own views are now visible, which is the opposite of
     * show.
     */
    private void showSearchResults(boolean show) {
        mListView.setVisibility(show ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
        mViewPagerTabView.setVisibility(show ? View.GONE : View.VISIBLE);
        for (OnSearchListener listener : searchListeners()) {
            listener.onViewVisibility(!show);
        }
    }

    /**
     * Queries the server for foods matching the text, and does nothing for a blank query. The
     * overlay blocks the screen until one of the two callbacks hides it.
     */
    private void search(String text) {
        if (text.length() == 0) {
            return;
        }
        showTransparentView(View.VISIBLE);
        API.getInstance().asyncCallRequest(new CaloriesFoodSearchRequest(text),
                new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel response) {
                        // A reply that arrives after the screen began finishing is dropped, so no
                        // views are touched.
                        if (!ContextUtils.isNotFinishing(AddFoodActivity.this)) {
                            return;
                        }
                        showTransparentView(View.GONE);
                        mSearchResults.clear();
                        // The list comes from getResult() when present, otherwise from getData().
                        // If both are null the results end up empty.
                        List<FoodSearchData> results = response.getResult() != null ? response.getResult() : response.getData();
                        if (results != null) {
                            mSearchResults.addAll(results);
                        }
                        mSearchAdapter.notifyDataSetChanged();
                        // Results replace the tabs, and the only group is expanded because an
                        // ExpandableListView shows no child rows of a collapsed group.
                        showSearchResults(true);
                        mListView.expandGroup(0);
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException exception) {
                        // On failure the earlier results and visibility stay as they were, and
                        // only the overlay is removed.
                        Log.e(LOG_TAG, "Food search failed", exception);
                        if (ContextUtils.isNotFinishing(AddFoodActivity.this)) {
                            showTransparentView(View.GONE);
                        }
                    }
                });
    }

    /**
     * Sends the food to EditEntryActivity as its type (plain food when missing), its id and its
     * JSON, so the editor can show it without another request. The edited food comes back under
     * REQUEST_SEARCH_ENTRY.
     */
    private void openEntry(FoodSearchData food) {
        try {
            Intent intent = new Intent(this, EditEntryActivity.class);
            intent.putExtra("type", food.getType() != null ? food.getType() : CaloriesManager.LOG_TYPE_FOOD);
            intent.putExtra("id", food.getId());
            intent.putExtra("data", mObjectMapper.writeValueAsString(food));
            startActivityForResult(intent, REQUEST_SEARCH_ENTRY);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not open the food", e);
        }
    }

    /**
     * Detaches any scanner fragment already attached and adds a new one, so each call starts from
     * a fresh SearchBarCodeFragment. commitNow runs both transactions synchronously, so the
     * removal is done before the add and the field ends up pointing at the attached instance.
     */
    private void scanBarcode() {
        if (fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
        fragment = new SearchBarCodeFragment();
        getSupportFragmentManager().beginTransaction().add(fragment, SearchBarCodeFragment.class.getSimpleName()).commitNow();
    }

    /**
     * Takes edited foods back from the entry editor and the barcode flow. The barcode helper sees
     * every result first. Only RESULT_OK replies with a "data" JSON string are used: the food is
     * parsed, given the returned serving when a "unit" extra is present, added to the selection
     * and reported to the search log.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan is started on this activity, so the helper gets the scanner's result here.
        mBarcodeScanHelper.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_SEARCH_ENTRY || requestCode == REQUEST_BARCODE_ENTRY)
                && resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("data") != null) {
            try {
                FoodSearchData item = mObjectMapper.readValue(data.getStringExtra("data"), FoodSearchData.class);
                if (data.getStringExtra("unit") != null) {
                    FoodSearchData.updateFoodItemFromIntent(item, data);
                }
                addToSelectedList(item);
                addItemIDToSearchLog(item.getId());
            } catch (Exception e) {
                // An unparsable reply is only logged, and the selection stays as it was.
                Log.e(LOG_TAG, "Unreadable food result", e);
            }
        }
    }

    /**
     * Returns the live list, not a copy. Changes made through it skip the bottom bar refresh.
     */
    public List<FoodSearchData> getSelectedList() {
        return mSelectedList;
    }

    /**
     * Adds the food to the selection, replacing a selected food with the same id.
     */
    public void addToSelectedList(FoodSearchData item) {
        // Ids match ignoring case, so a new "f12" replaces a selected "F12", and the new item
        // moves to the end. Items without an id never replace anything, so several of them can
        // pile up.
        if (item.getId() != null) {
            removeSelected(item.getId());
        }
        mSelectedList.add(item);
        updateBottomBar();
    }

    /**
     * Listeners hear about the removed food only when one matched, but the bottom bar is refreshed
     * either way.
     */
    public void removeFromSelectedList(String id) {
        FoodSearchData removed = removeSelected(id);
        updateBottomBar();
        if (removed != null) {
            for (OnSearchListener listener : searchListeners()) {
                listener.onRemovedItem(removed);
            }
        }
    }

    /**
     * Removes the first selected food whose id equals the argument ignoring case and returns it.
     * Returns null when none matches, which includes a null argument.
     */
    private FoodSearchData removeSelected(String id) {
        for (Iterator<FoodSearchData> it = mSelectedList.iterator(); it.hasNext(); ) {
            FoodSearchData data = it.next();
            if (data.getId() != null && data.getId().equalsIgnoreCase(id)) {
                it.remove();
                return data;
            }
        }
        return null;
    }

    /**
     * Whether a food with the item's id is selected for the given meal (the meal this screen adds
     * to).
     */
    public boolean containsFoodItem(FoodSearchData item, String type) {
        // A null type skips the meal check. A different meal, compared ignoring case, gives false,
        // for example type "dinner" on a screen adding to "lunch". A food without an id never
        // counts as selected.
        if (item.getId() == null || (type != null && !type.equalsIgnoreCase(mFoodType))) {
            return false;
        }
        for (FoodSearchData data : mSelectedList) {
            if (item.getId().equalsIgnoreCase(data.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The meal the foods are added to.
     */
    public String getType() {
        return mFoodType;
    }

    /**
     * Tells the server which food the user picked for the current search text.
     */
    public void addItemIDToSearchLog(String id) {
        // Nothing is sent for a food without an id, or when no query has been typed, as with a
        // pick made before any search.
        if (id == null || mSearchText.length() == 0) {
            return;
        }
        API.getInstance().asyncCallRequest(new CaloriesSearchLogRequest(new CaloriesSearchLog(mSearchText, id)),
                new API.OnAPIAsyncResponse<String>() {
                    // The call is fire-and-forget: a success needs no handling and a failure is
                    // only logged, never shown to the user.
                    @Override
                    public void onAPIRequestSuccess(APIRequest<String> request, String response) {
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<String> request, APIException exception) {
                        Log.e(LOG_TAG, "Search log failed", exception);
                    }
                });
    }

    /**
     * Recomputes the count, the plural label and the calorie total from the selection. For
     * example, two foods of 120.4 and 80.3 calories give 200.7, shown rounded as 201. The bar
     * stays hidden while nothing is selected.
     */
    private void updateBottomBar() {
        int count = mSelectedList.size();
        mLoggedCount.setText(String.valueOf(count));
        mLblTotalItems.setText(getResources().getQuantityString(R.plurals.add_food_items, count, count));
        double total = 0;
        for (FoodSearchData item : mSelectedList) {
            total += item.calculateTotalCalories();
        }
        mLblTotalCals.setText(getString(R.string.add_food_total_calories, Math.round(total)));
        mBottomLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Redrawing the results re-evaluates each row's check mark against the new selection. The
        // null check covers calls made before the adapter exists.
        if (mSearchAdapter != null) {
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Logs the selection into the meal, or hands it back as recipe ingredients.
     */
    private void logSelection() {
        // An empty selection logs nothing and leaves the screen open.
        if (mSelectedList.isEmpty()) {
            return;
        }
        if (mIngredients) {
            // Recipe mode hands a new list of the selected items back in a DataWrapper and closes,
            // sending nothing to the server.
            Intent result = new Intent();
            result.putExtra("data", new DataWrapper(new ArrayList<>(mSelectedList)));
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        }
        // Uses the check-in passed in, or a new one dated now when none was given.
        CheckIn checkIn = mCheckIn != null ? mCheckIn : CaloriesManager.createCheckinForFood(new Date());
        long now = System.currentTimeMillis();
        // Each item is tagged with this screen's meal. Items without a timestamp all get the same
        // value, so one log action shares one time, while timestamps already set are kept.
        for (FoodSearchData item : mSelectedList) {
            item.setMeal(mFoodType);
            if (item.getTimestamp() == null) {
                item.setTimestamp(now);
            }
        }
        // The check-in is updated with a single meal entry, keyed by mFoodType, that holds a copy
        // of the selection.
        Map<String, List<FoodSearchData>> logs = new HashMap<>();
        logs.put(mFoodType, new ArrayList<>(mSelectedList));
        CaloriesManager.updateCheckin(checkIn, logs);
        Intent intent = new Intent(this, CheckInsSyncService.class);
        // The action is "UPDATE" when the check-in already has an "id" property and "INSERT"
        // otherwise.
        intent.putExtra("ACTION TYPE", checkIn.containsProperty("id") ? "UPDATE" : "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        startService(intent);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The server's food search results: one fixed group of checkable food rows.
     */
    private class FoodSearchAdapter extends BaseExpandableListAdapter {

        /**
         * There is always exactly one group, whose children are the search results, so the list
         * reads as a flat list.
         */
        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mSearchResults.size();
        }

        /**
         * The single group carries no data of its own, and its view is a blank header.
         */
        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mSearchResults.get(childPosition);
        }

        /**
         * Ids are plain positions and hasStableIds is false, because each search replaces the
         * results list.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return convertView != null ? convertView
                    : LayoutInflater.from(AddFoodActivity.this).inflate(R.layout.cell_blank_group_list, parent, false);
        }

        /**
         * Reuses rows through the CalorieFoodItemWrapper kept in the view tag. The check listener
         * is attached once, when a row is inflated, and acts on the food the wrapper passes in
         * rather than on a captured position.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View row = convertView;
            CalorieFoodItemWrapper wrapper;
            if (row == null) {
                row = LayoutInflater.from(AddFoodActivity.this).inflate(R.layout.cell_child_recent_list, parent, false);
                wrapper = new CalorieFoodItemWrapper(row, AddFoodActivity.this, true);
                wrapper.setIItemCheckChangedListener((checkBox, checked, foodItem) -> {
                    // Checking adds the food and logs the pick against the current query.
                    // Unchecking removes it by id.
                    if (checked) {
                        addToSelectedList(foodItem);
                        addItemIDToSearchLog(foodItem.getId());
                    } else {
                        removeFromSelectedList(foodItem.getId());
                    }
                });
                row.setTag(wrapper);
            } else {
                wrapper = (CalorieFoodItemWrapper) row.getTag();
            }
            FoodSearchData item = mSearchResults.get(childPosition);
            // The check mark is set from the selection on every bind, so a recycled row never
            // keeps the previous row's state.
            wrapper.setChecked(containsFoodItem(item, mFoodType));
            wrapper.populateFrom(item);
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows must be selectable for the child click listener that opens the entry editor to
            // fire.
            return true;
        }
    }
}
