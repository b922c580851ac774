/*
 * Shows the user's saved recipes as the single, always-expanded group of an expandable list inside
 * the add-food screen, filtered by the host activity's search text. Recipes are fetched on every
 * resume: the adapter first shows an empty loading state, then is replaced by a filled one when
 * the response arrives, with each recipe swapped for the matching entry the host already holds as
 * selected. Tapping a recipe opens an edit screen, long-pressing offers deletion through a PUT
 * request, and the header button opens a recipe builder. Results from those screens come back
 * through onActivityResult and are pushed into the host's selected list. Non-premium users see at
 * most five recipes.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeRequest;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.activity.AddRecipeItemsActivity;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.common.CalorieFoodItemWrapper;
import com.tellalio.android.argus.premium.PremiumScreenActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Search Recipes screen
 */
public class SearchRecipeFragment extends PremiumOptionFragment implements OnSearchListener{
    /**
     * Log tag for this class
     */
    private static final String LOG_TAG = SearchRecipeFragment.class.getSimpleName();

    /*
    Result codes to differentiate between the actions for which we are returning from other activity to this fragment
     */
    private static int RESULT_CODE = 1002;
    /**
     * Cap on visible recipes for non-premium users; it also gates the add button, which sends such
     * users to the premium screen once they have this many.
     */
    private static int NON_PREMIUM_RECIPE_LIMIT = 5;
    /**
     * Request code for the edit screen opened by tapping a recipe, kept apart from RESULT_CODE so
     * onActivityResult can tell the two returns apart.
     */
    private static int RESULT_CODE_EDITMODE = 1005;

    /**
     * Also created again in refreshData if it is ever null.
     */
    private ExpandableListView mMainView;
    /**
     * Search text of the SearchView
     */
    private String mSearchText = "";
    /**
     * Replaced wholesale by getSearchResult and refreshData rather than updated in place, so any
     * listener reading it sees the latest instance.
     */
    private SearchRecipeAdapter mAdapter;
    private View mView;
    /**
     * Master list of fetched recipes; the adapter may hold a filtered subset of it, or this same
     * list when the search text is empty. Stays null until the first successful fetch.
     */
    private ArrayList<FoodSearchData> mRecipeDataList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_search_recent,null);
        mMainView =  (ExpandableListView) mView.findViewById(R.id.recent_list_view);

        // Every tab shows a shared footer row below the list, inflated through the parent's layout
        // inflater.
        LayoutInflater inflater_footer = (LayoutInflater)getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater_footer.inflate(R.layout.calories_footer_layout, null, false);
        mMainView.addFooterView(footerView);

        //If in search mode then after navigate to Recipes tab should display the same search result
        if(((AddFoodActivity)getActivity()).mSearchView.getQuery().length() > 0){
            // Copies the host's current query so that switching to this tab keeps the same filter
            // the other tabs already apply.
            mSearchText = ((AddFoodActivity)getActivity()).mSearchView.getQuery().toString();
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Puts a loading adapter in place and starts a fresh fetch. If a list was already loaded,
        // refreshData then shows that cached list straight away, and the fetch replaces it when it
        // completes.
        getSearchResult();
        if(mRecipeDataList!=null && mRecipeDataList.size()>0)
            refreshData();

    }

    public void getSearchResult() {

        // A null list with fetchingData true is safe: getChildrenCount returns 0 and never reads
        // the list, so only the header row is drawn.
        mAdapter = new SearchRecipeAdapter(null, true);

        mMainView.setAdapter(mAdapter);
        // The empty first argument and GET fetch the user's whole recipe list; the response
        // arrives on the callback, possibly after the fragment has gone, hence the finishing
        // check.
        API.getInstance().asyncCallRequest(new CaloriesRecipeRequest("", "GET"),
                new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {

                    @Override
                    public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel response) {
                        try {
                            Activity mActivity = getActivity();
                            if (ContextUtils.isNotFinishing(mActivity)) {
                                mRecipeDataList = new ArrayList<>(response.getData());

                                if(response.getData() != null) {
                                    for (int i = 0; i < mRecipeDataList.size(); i++) {
                                        FoodSearchData item = mRecipeDataList.get(i);
                                        if(item.getServingSizes()!=null) {
                                            // Picks the first listed serving size as the recipe's
                                            // current serving.
                                            item.setServingSize(item.getServingSizes().get(0));
                                        }
                                        // Uses the host's selected copy in place of the fetched
                                        // one when ids match, so recipes already ticked keep their
                                        // state and chosen serving.
                                        item = checkInSelectedValues(item);
                                        mRecipeDataList.set(i, item);
                                    }
                                }

                                refreshData();
                            }
                        } catch (Exception e) {
                            // Any failure while building the list is only logged, which leaves the
                            // loading adapter on screen.
                            Log.e(LOG_TAG, "Exception while handling success response: " , e);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException exception) {
                        Log.e(LOG_TAG, "Exception in failure of CaloriesRecipeRequest : " , exception);
                    }
                });
    }

    /**
     * Walks the host activity's selected list and returns the first entry whose id equals the
     * recipe's id, ignoring case; otherwise returns the recipe passed in. A recipe with a null id
     * is never matched.
     */
    public FoodSearchData checkInSelectedValues(FoodSearchData recipeItem){
        AddFoodActivity activity = ((AddFoodActivity) getActivity());
        List<FoodSearchData> list = activity.getSelectedList();
        FoodSearchData ifValuePresentInList = recipeItem;
        for (Iterator<FoodSearchData> iterator = list.iterator(); iterator.hasNext(); ) {
            FoodSearchData data = iterator.next();
            if (recipeItem.getId() != null && data.getId().equalsIgnoreCase(recipeItem.getId())) {
                return data;
            }
        }
        return ifValuePresentInList;
    }

    private void refreshData(){
        // Builds a new adapter from the current filter. Listeners are set again on each refresh,
        // and each reads mAdapter when it fires, so it always acts on the adapter showing at that
        // moment.
        mAdapter = new SearchRecipeAdapter(getFilteredRecentWithSearchText(), false);

        mMainView.setOnChildClickListener(
                (parent, v, groupPosition, childPosition, id) -> {
                    // Removes the host's overlay fragment first if it is showing, so it is not
                    // left over the edit screen when the user returns.
                    if (((AddFoodActivity)getParent()).fragment.isVisible()) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(((AddFoodActivity)getParent()).fragment).commit();
                    }
                    Intent intent = new Intent(getParent(), EditEntryActivity.class);
                    intent.putExtra("type", "recipe");
                    // childPosition indexes the adapter's current, possibly filtered, list, which
                    // is the same list the rows are drawn from.
                    intent.putExtra("id", mAdapter.getData().get(childPosition).getId());
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        // Sends the recipe as JSON so the edit screen can rebuild it. If
                        // serialization fails the error is only logged and the screen still opens,
                        // without the data extra.
                        intent.putExtra("data", objectMapper.writeValueAsString(mAdapter.getData().get(childPosition)));
                    } catch (JsonProcessingException e) {
                        Log.e(LOG_TAG, "JsonProcessingException while listview click",e);
                    }

                    startActivityForResult(intent,RESULT_CODE_EDITMODE);

                    return true;
                });

        if (mAdapter != null) {
            mMainView.setOnItemLongClickListener(
                    (adapterView, view, position, id) -> {
                        // In the flat list, position 0 is the group header and children follow
                        // from position 1. So with 3 visible recipes only positions 1 to 3 are
                        // recipes; anything else, such as the footer or header, is ignored and not
                        // consumed.
                        if (position < 1 || position > mAdapter.getChildrenCount(0)) {
                            return false;
                        }
                        if (getFilteredRecentWithSearchText() != null) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.delete_recipe)
                                    .setNegativeButton(R.string.action_no, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setPositiveButton(R.string.action_yes, (dialog, which) -> {
                                        // Converts the flat position back to a child index:
                                        // position 1 gives child 0.
                                        FoodSearchData foodItem = (FoodSearchData)mAdapter.getChild(0, position-1);
                                        // Deletion is sent as an update: the recipe is marked
                                        // deleted and PUT to the server under its own id.
                                        foodItem.setDeleted(true);
                                        API.getInstance().asyncCallRequest(new CaloriesRecipeRequest("", "PUT", foodItem,foodItem.getId()),
                                                new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {

                                                    @Override
                                                    public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel response) {
                                                        try {
                                                            Activity mActivity = getActivity();
                                                            if (ContextUtils.isNotFinishing(mActivity)) {
                                                                for(int i =0;i< mRecipeDataList.size();i++){
                                                                    FoodSearchData data = mRecipeDataList.get(i);

                                                                    // Drops local entries whose id matches the first
                                                                    // recipe in the server's reply, ignoring case;
                                                                    // refreshData then rebuilds the adapter so the row
                                                                    // disappears.
                                                                    if (data.getId().equalsIgnoreCase(response.getData().get(0).getId())){
                                                                        mRecipeDataList.remove(mRecipeDataList.get(i));
                                                                    }
                                                                }
                                                                refreshData();
                                                            }
                                                        } catch (Exception e) {
                                                            Log.e(LOG_TAG, "Exception while handling success response: " , e);
                                                        }
                                                    }

                                                    @Override
                                                    public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException exception) {
                                                        Log.e(LOG_TAG, "Exception in failure of CaloriesRecipeRequest : ", exception);
                                                    }
                                                });

                                    });
                            alertDialogBuilder.show();
                        }
                        return true;
                    });
        }

        if(mMainView == null)
            mMainView =  (ExpandableListView) mView.findViewById(R.id.recent_list_view);

        // Expanding group 0 after setting the adapter is needed because a new adapter starts
        // collapsed. The group click listener that follows consumes header taps, so the group
        // cannot be collapsed.
        mMainView.setAdapter(mAdapter);
        mMainView.expandGroup(0);
        mMainView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Return from the recipe builder opened by the header's add button.
        if (requestCode == RESULT_CODE && resultCode == Activity.RESULT_OK) {

            ObjectMapper objectMapper = new ObjectMapper();
            try {
                if (intent.getStringExtra("data") != null) {
                    FoodSearchData dataItem = objectMapper.readValue(intent.getStringExtra("data"), FoodSearchData.class);
                    if (intent.getStringExtra("unit") != null) {
                        // Only done when a unit extra is present; the item is then adjusted from
                        // the remaining extras.
                        FoodSearchData.updateFoodItemFromIntent(dataItem, intent);
                    }
                    if(mAdapter != null) {
                        // Copies whatever the adapter shows, appends the new recipe and makes that
                        // copy the master list, so the new recipe appears at once without
                        // refetching. Items whose type is not "recipe" are not added to this list.
                        ArrayList<FoodSearchData> selectedValue = new ArrayList<>(mAdapter.getData());
                        if ("recipe".equals(dataItem.getType())){
                            selectedValue.add(dataItem);
                            mRecipeDataList = selectedValue;
                            mAdapter.setData(mRecipeDataList);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    ((AddFoodActivity) getActivity()).addToSelectedList(dataItem);
                    ((AddFoodActivity) getActivity()).addItemIDToSearchLog(dataItem.getId());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception while handling onActivityResult: " , e);
            }
        }

        // Return from the edit screen: only the host's selection and search log are updated; this
        // list is left unchanged.
        if (requestCode == RESULT_CODE_EDITMODE && resultCode == Activity.RESULT_OK) {

            ObjectMapper objectMapper = new ObjectMapper();
            try {
                if (intent.getStringExtra("data") != null) {
                    FoodSearchData dataItem = objectMapper.readValue(intent.getStringExtra("data"), FoodSearchData.class);
                    if (intent.getStringExtra("unit") != null) {
                        FoodSearchData.updateFoodItemFromIntent(dataItem, intent);
                    }
                    ((AddFoodActivity) getActivity()).addToSelectedList(dataItem);
                    ((AddFoodActivity) getActivity()).addItemIDToSearchLog(dataItem.getId());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while handling edit onActivityResult: " , e);
            }
        }
    }

    @Override
    public void onSearchTextDone(String searchText) {

    }

    @Override
    public void onSearchTextChange(String text) {
        // Stores the text for later refreshes and, once an adapter exists, swaps its data for the
        // new filter and re-expands the group.
        mSearchText = text;
        if (mAdapter != null) {
            mAdapter.setData(getFilteredRecentWithSearchText());
            mAdapter.notifyDataSetChanged();
            mMainView.expandGroup(0);
        }
    }

    @Override
    public void onMealTypeChanged(String type) {

    }

    /**
     * Case-insensitive substring match on the recipe name, with a null name treated as empty:
     * "pas" keeps "Pasta Bake". With empty search text it returns the master list itself, not a
     * copy, and that can be null before the first fetch.
     */
    private List<FoodSearchData> getFilteredRecentWithSearchText(){
        List<FoodSearchData> returnList = new ArrayList<>();
        if(mSearchText.length()>0) {
            if(mRecipeDataList != null) {
                for (FoodSearchData d : mRecipeDataList) {

                    String name = d.getName() != null ? d.getName() : "";
                    if (name.toUpperCase().contains(mSearchText.toUpperCase())) {
                        returnList.add(d);
                    }
                }
            }
        }else{
            returnList = mRecipeDataList;
        }

        return returnList;
    }

    @Override
    public void onViewVisibility(boolean showHide) {
        // Shows or hides only the list view, with GONE so it takes no space.
        if (showHide){
            mMainView.setVisibility(View.VISIBLE);
        } else{
            mMainView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRemovedItem(FoodSearchData foodItem) {
        // Redraws rows so their checkboxes pick up the host's changed selection.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshPremiumStatus() {
        // getChildrenCount reads isPremium each time, so a redraw is enough to apply or lift the
        // five-recipe cap.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter with one group: the header row holds the add-recipe button, and the children are the
     * recipes.
     */
    public class SearchRecipeAdapter extends BaseExpandableListAdapter {

        /**
         * True only for the loading adapter: it reports no children and draws no child rows.
         */
        boolean fetchingData;
        List<FoodSearchData> mRecipeData;

        SearchRecipeAdapter(List<FoodSearchData> recipeDataList, boolean fetchingData) {
            mRecipeData = recipeDataList;
            this.fetchingData = fetchingData;
        }

        void setData(List<FoodSearchData> recipeDataList) {
            mRecipeData = recipeDataList;
        }

        List<FoodSearchData> getData() {
            return mRecipeData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null while loading; otherwise the group argument is ignored because there is
            // only one group.
            return fetchingData ? null : mRecipeData.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Premium users see every recipe; others see min(5, size), so with 8 recipes only the
            // first 5 rows appear.
            return fetchingData ? 0 : isPremium() ? mRecipeData.size() : Math.min(NON_PREMIUM_RECIPE_LIMIT, mRecipeData.size());
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() { return 1; }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View row = convertView;


            if (row == null) {
                // The header row is inflated once and reused; the button listener below is
                // attached again on every call.
                row = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_search_recipe, null);
            }

            Button addRecipe = (Button) row.findViewById(R.id.add_recipe);

            ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressView);

            addRecipe.setOnClickListener(view -> {
                // A non-premium user who already has at least the limit of recipes is sent to the
                // premium screen instead of the builder; while the list is null the builder always
                // opens.
                if(!isPremium() && mRecipeData !=null && mRecipeData.size() >= NON_PREMIUM_RECIPE_LIMIT) {
                    PremiumScreenActivity.start(getActivity(), "Search-recipes");
                } else {
                    Intent intent = new Intent(getActivity(), AddRecipeItemsActivity.class);
                    // Started from the fragment so that the result reaches this fragment's
                    // onActivityResult with RESULT_CODE.
                    startActivityForResult(intent, RESULT_CODE);
                }
            });

            return row;

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View row;
            if(fetchingData) {
                // Not reached in practice, because the loading adapter reports zero children.
                row = null;
            }
            else {
                row = convertView ;
                CalorieFoodItemWrapper allPurposeItemWrapper;

                if (row == null) {
                    row = LayoutInflater.from(getActivity()).inflate(R.layout.cell_child_recent_list, null);
                    allPurposeItemWrapper = new CalorieFoodItemWrapper(row, getActivity(), true);

                    // The check listener is set once, when the row is first inflated; ticking adds
                    // the recipe to the host's selected list and unticking removes it by id.
                    allPurposeItemWrapper.setIItemCheckChangedListener((checkbox, checked, foodItem) -> {
                        if (checked) {
                            ((AddFoodActivity) getActivity()).addToSelectedList(foodItem);
                        } else {
                            ((AddFoodActivity) getActivity()).removeFromSelectedList(foodItem.getId());
                        }
                    });
                    // Keeps the wrapper on the row so recycled rows reuse it instead of looking up
                    // their views again.
                    row.setTag(allPurposeItemWrapper);
                } else {
                    allPurposeItemWrapper = (CalorieFoodItemWrapper) row.getTag();
                }

                AddFoodActivity act = (AddFoodActivity) getActivity();
                // The tick state comes from the host's selection for this recipe and the host's
                // current type, so recycled rows never keep a stale tick.
                allPurposeItemWrapper.setChecked(act.containsFoodItem(mRecipeData.get(childPosition),act.getType()));
                allPurposeItemWrapper.populateFrom(mRecipeData.get(childPosition));

                row.setBackgroundResource(R.drawable.ic_cell_gradient_middle);

            }
            return row;
        }
    }
}
