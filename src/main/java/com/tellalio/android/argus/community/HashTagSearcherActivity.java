/*
 * Shows a news-feed fragment filtered by a hashtag under a toolbar search field that suggests
 * matching hashtags. The caller passes the fragment type and the starting hashtag as extras
 * through start; onCreate binds the list and toolbar, inflates the menu before reading the search
 * item from it, prefills the query with the hashtag and commits the chosen fragment. Each change
 * to the query text asks the API for matching hashtags and shows them in an overlay list; tapping
 * one puts it in the query, retags the fragment and reloads its feed, then hides the list and
 * keyboard.
 */
package com.tellalio.android.argus.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.SearchHashTagsRequest;
import com.tellalio.android.argus.newsfeed.DiscoverFragment;
import com.tellalio.android.argus.newsfeed.NewsFeedFragmentAbstract;
import com.tellalio.android.argus.newsfeed.NewsFeedsFragment;
import com.tellalio.android.argus.newsfeed.SmallAvatarListAdapter;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity with searchView that shows SmallAvatarListAdapter
 */
public class HashTagSearcherActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys written by start and read in initFragment and searchViewInit.
     */
    public static final String FRAGMENT_TYPE = "FRAGMENT_TYPE";
    public static final String FILTER_HASH_TAG = "FILTER_HASH_TAG";
    private static final String LOG_TAG = HashTagSearcherActivity.class.getSimpleName();
    private ListView listview;
    private SmallAvatarListAdapter adapter;
    private SearchView searchView;
    private NewsFeedFragmentAbstract fragment;
    private Toolbar toolbar;

    public static void start(Context context, String fragmentType, String filterHashTag, Bundle options){
        Intent intent = new Intent(context, HashTagSearcherActivity.class);
        intent.putExtra(HashTagSearcherActivity.FRAGMENT_TYPE, fragmentType);
        intent.putExtra(HashTagSearcherActivity.FILTER_HASH_TAG, filterHashTag);
        // NEW_TASK lets start be called with a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextUtils.startActivity(context,intent,options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_searcher);
        listview = (ListView)findViewById(R.id.hash_tag_searcher_listview);
        toolbar = (Toolbar) findViewById(R.id.activity_hashtag_searcher_toolbar);

        // initViews and openSearchView both use listview and toolbar, so the two lookups must come
        // first.
        initViews();
        openSearchView();
        ColorUtils.setStatusBarColor(this,Color.BLACK, Color.WHITE);
        ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color));
    }

    private void initViews() {

        toolbarInit();
        searchViewInit();
        // Runs after searchViewInit has prefilled the query, so the suggestion list is left hidden
        // at the end of setup.
        listViewInit();
        initFragment();
        initBackArrow();
    }

    private void listViewInit() {

        // The activity is passed as the click listener, so tapping a suggestion row lands in
        // onClick.
        adapter = new SmallAvatarListAdapter(this, this);
        listview.setAdapter(adapter);
        listview.setVisibility(View.GONE);
    }

    private void toolbarInit() {
        toolbar.inflateMenu(R.menu.search_friend_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Returning false marks no menu click as handled here.
                return false;
            }
        });
    }

    private void searchViewInit() {
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        // Depends on toolbarInit having inflated search_friend_menu first; before that findItem
        // has no search item to return.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Search by #hashtag");
        // Keeping the field unfocusable stops it from taking focus when the screen opens.
        searchView.setFocusable(false);
        searchView.setFocusableInTouchMode(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Searching already happens on every text change, so submit only drops focus.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Sends one API request per text change and reveals the suggestion list, which the
                // request fills when it returns.
                handleHashTags(s);
                listview.setVisibility(View.VISIBLE);
                return true;
            }
        });
        String filterHashTag = getIntent().getStringExtra(FILTER_HASH_TAG);
        // Prefixes '#' to the extra for display; passing false sets the text without calling
        // onQueryTextSubmit.
        searchView.setQuery("#" + filterHashTag, false);
        searchView.clearFocus();
        listview.requestFocus();
    }

    private void initFragment() {
        String fragmentType = getIntent().getStringExtra(HashTagSearcherActivity.FRAGMENT_TYPE);
        String filterHashTag = getIntent().getStringExtra(HashTagSearcherActivity.FILTER_HASH_TAG);
        fragment = getFragment(fragmentType);
        // An unrecognised fragment type yields null, and then nothing is placed in the container.
        if (fragment != null) {
            fragment.setTag(filterHashTag);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.activity_hashtag_searcher_container, fragment);
            // commitAllowingStateLoss commits even if the activity state has already been saved,
            // at the cost of the change being lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void openSearchView() {
        if (searchView != null) {
            // setIconified(false) expands the search field; focus then moves to the list so the
            // field stays open without holding focus.
            searchView.setIconified(false);
            searchView.clearFocus();
            listview.requestFocus();
        }
    }

    private void initBackArrow() {
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    private void handleHashTags(String rawHastag) {
        // Only the first '#' is removed, so "#run" is sent as "run".
        String tag = rawHastag.replaceFirst("#","");
        API.getInstance().asyncCallRequest(new SearchHashTagsRequest(tag), new API.OnAPIAsyncResponse<List<String>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<String>> request, List<String> response) {
                // A late response is dropped if the adapter or fragment is missing, the activity
                // is finishing or the fragment is detached.
                if (adapter == null || fragment==null
                        || HashTagSearcherActivity.this.isFinishing()
                        || fragment.isDetached()) {
                    return;
                }
                ArrayList<UserPointer> pointers = new ArrayList<>();
                for (String string : response) {
                    // Each result becomes a row with an empty first field and the text "#" plus
                    // the tag, which onClick later reads back.
                    pointers.add(new UserPointer("", "#" + string));
                }
                adapter.swapData(pointers);
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<String>> request, APIException exc) {
                ExceptionHandlerResolver.resolveApiFailure(HashTagSearcherActivity.this, request, exc, null);
                Log.w(LOG_TAG, "Error occurred while retrieving search hashtags from the API", exc);
            }
        });
    }

    @Nullable
    private NewsFeedFragmentAbstract getFragment(String fragmentType) {
        // Case-insensitive match on the fragment names; any other type, including null, returns
        // null.
        return DiscoverFragment.NAME.equalsIgnoreCase(fragmentType)?
               new DiscoverFragment():
               NewsFeedsFragment.NAME.equalsIgnoreCase(fragmentType) ?
               new NewsFeedsFragment():
               null;
    }

    @Override
    public void onClick(View view) {
        // The row's tag holds the adapter's Holder, whose text view carries the "#tag" string
        // built in handleHashTags.
        SmallAvatarListAdapter.Holder holder = (SmallAvatarListAdapter.Holder)view.getTag();
        String hashtag = holder.getTextView().getText().toString();
        searchView.setQuery(hashtag,false);
        // The fragment filters by the bare tag, so "#run" becomes "run" before downloadData
        // reloads the feed.
        String newTag = hashtag.replaceFirst("#","");
        fragment.setTag(newTag);
        fragment.downloadData();

        KeyboardUtils.hideSoftKeyboard(searchView);
        listview.setVisibility(View.GONE);
        searchView.clearFocus();
    }

}
