/*
 * Shows the current user's friends, friend requests, following and followers as four swipeable
 * tabs, with a toolbar button that opens FriendsActivity and a back arrow that finishes the
 * screen. Each resume rebuilds the fragment list, the adapter and the tab strip binding, dims
 * every tab but the first, and adds a page listener that keeps the dimming in step with swipes.
 * The list fragments report back through onDataDownloadedSuccess, which maps the list type to the
 * tab position fixed by getFragments and rewrites that tab's title as a count such as "12
 * friends".
 */
package com.tellalio.android.argus.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.TitledViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendsAndFollowersActivity extends AppCompatActivity implements UserPointerListFragment.OnDataDownloaded {
    private static final String LOG_TAG = FriendsAndFollowersActivity.class.getSimpleName();
    /**
     * Opacity of unselected tabs; the selected tab is drawn at 1.0.
     */
    public static final float MIN_ALPHA = 0.5f;

    private PagerSlidingTabStrip mViewPagerTabView;
    TitledViewPagerAdapter titledViewPagerAdapter;
    /**
     * Fragments in tab order, replaced on every resume; onDataDownloadedSuccess indexes into it by
     * the fixed positions 0 to 3.
     */
    List<TitledFragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_and_followers);
        TextView toolbar_title = (TextView)findViewById(R.id.activity_friends_and_followers_toolbar_text_view);
        toolbar_title.setText("Friends & Followers");
        // The toolbar's notification slot is used as an add-friend button whose glyph comes from
        // the icon-font map.
        CenteredCustomFontView addFriendButton = (CenteredCustomFontView)findViewById(R.id.main_menu_toolbar_notification);
        addFriendButton.setText(MaterialDesignIconMap.getInstance().get("account-plus"));
        addFriendButton.setOnClickListener(view -> {
            Context ctx = view.getContext();
            Intent intent = new Intent(ctx, FriendsActivity.class);
            ctx.startActivity(intent);
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> finish());
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this,R.color.default_status_bar_color));
        ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(this,R.color.settings_activity_toolbar_text_color));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so the pager gets fresh fragments and the
        // tab strip is bound again each time the screen returns.
        initViewPagerAndSlidingTabLayout();

    }

    private void initViewPagerAndSlidingTabLayout() {
        fragments = getFragments();
        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_friends_and_followers_view_pager);
        // Setting the limit to the page count (4) keeps every page alive, so each list fragment
        // can load and report its total without the user swiping to it.
        viewPager.setOffscreenPageLimit(fragments.size());
        titledViewPagerAdapter= new TitledViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(titledViewPagerAdapter);
        // Find the sliding tabs
        mViewPagerTabView = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // Attach the view pager to the tab strip
        mViewPagerTabView.setViewPager(viewPager);

        mViewPagerTabView.setTextColor(ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color));
        // Must run after setViewPager, which builds the tab views being dimmed; the pager starts
        // on page 0, so tab 0 is drawn opaque.
        fadeTabsText();
        setupFadeEffectOnPageChanged(viewPager);
    }

    private void setupFadeEffectOnPageChanged(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The strip's first child is taken as the row of tab views. Example: selecting
                // page 2 sets tab 2 to alpha 1.0 and tabs 0, 1 and 3 to 0.5.
                ViewGroup vg = (ViewGroup) mViewPagerTabView.getChildAt(0);
                int tabsCount = vg.getChildCount();
                for (int j = 0; j < tabsCount; j++) {
                    View tabView = vg.getChildAt(j);
                    tabView.setAlpha(j == position ? 1.0f : MIN_ALPHA);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void fadeTabsText() {
        ViewGroup vg = (ViewGroup) mViewPagerTabView.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            View tabView = vg.getChildAt(j);
            tabView.setAlpha(j ==0 ? 1.0f : MIN_ALPHA);
        }
    }

    /**
     * The add order defines the tab positions, friends 0, requests 1, following 2 and followers 3,
     * which onDataDownloadedSuccess hard-codes.
     */
    private List<TitledFragment> getFragments() {
        List<TitledFragment> fragments = new ArrayList<>();

        UserPointerListFragment friends = UserPointerListFragment.createForCurrentUser("friends","Pending Friends");
        fragments.add(friends);
        fragments.add(new FriendRequestListFragment());
        UserPointerListFragment following = UserPointerListFragment.createForCurrentUser("following","Pending Following");
        fragments.add(following);
        UserPointerListFragment followers = UserPointerListFragment.createForCurrentUser("followers","Pending Followers");
        fragments.add(followers);
        return fragments;
    }

    @Override
    public void onDataDownloadedSuccess(String listType, int totalCount) {

        // Matches the list type case-insensitively against each known type and takes its tab
        // position and a fixed label, so "FOLLOWING" gives index 2 with the label "following".
        int index =-1;
        String resultType = "";
        if("friends".equalsIgnoreCase(listType)){
            index = 0;
            resultType = "friends";
        }
        if("Requests".equalsIgnoreCase(listType)){
            index = 1;
            resultType = "Requests";
        }
        if("following".equalsIgnoreCase(listType)){
            index = 2;
            resultType = "following";
        }
        if("followers".equalsIgnoreCase(listType)){
            index = 3;
            resultType = "followers";
        }
        CharSequence sequence = createSpannable(resultType,totalCount);
        // The title is stored on the fragment so the adapter reports it, and is also written into
        // the tab view already on screen, since the strip is not asked to rebuild its tabs here.
        fragments.get(index).setPageTitle(sequence);
        updateTabText(index, sequence);
    }

    private void updateTabText(int index, CharSequence sequence) {
        // Does nothing unless the strip has a first child that is a ViewGroup and the view at the
        // index is a TextView, so a tab built differently is left unchanged.
        if(mViewPagerTabView.getChildCount()!= 0
                && mViewPagerTabView.getChildAt(0) instanceof ViewGroup ){
            ViewGroup viewGroup = (ViewGroup) mViewPagerTabView.getChildAt(0);
            if(viewGroup.getChildCount() >= index){
                View view = viewGroup.getChildAt(index);
                if(view instanceof TextView){
                    TextView textViewTab = (TextView) view;
                    textViewTab.setText(sequence);
                }
            }
        }
    }

    @Override
    public void onStartDownload(String listType) {

    }

    private CharSequence createSpannable(String type, int totalCount) {
        // Builds the tab text as count, space, label, with both parts in the gray detail colour
        // and the space unstyled; totalCount 12 and type "friends" give "12 friends".
        Spannable totalCountSpannable = new SpannableString(String.valueOf(totalCount));
        totalCountSpannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this,R.color.user_details_gray)),
                0, totalCountSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable typeSpannable = new SpannableString(type);
        typeSpannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this,R.color.user_details_gray)),
                0, typeSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(totalCountSpannable, " ", typeSpannable);
    }
}
