/*
 * Shows the details of one meal plan: a header image with name and title, day pagers and a list of
 * recommendation instructions, with premium gating on several controls. setupUi inflates a list
 * header holding the day pagers and a footer holding the learn-more button, attaches both to the
 * list and then calls initializeUi. initializeUi creates the presenter with this fragment as its
 * view and passes it the plan id from the arguments. showMealPlan, setProgressVisible and
 * isPremium implement the view contract given to that presenter. The premium state read from
 * UserProfile, and pushed through update while the observer is registered, switches the footer
 * between the learn-more button and an empty view. A chosen plan is reported through a local
 * broadcast.
 */
package com.tellalio.android.argus.mealplans.details;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.mealplans.MealViewPager;
import com.tellalio.android.argus.mealplans.fragment.CustomFragmentPagerAdapter;
import com.tellalio.android.argus.mealplans.model.DayPlan;
import com.tellalio.android.argus.mealplans.model.MealPlanData;
import com.tellalio.android.argus.mealplans.model.Recommendation;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.premium.PremiumScreenActivity;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.utils.Utils;
import com.facebook.appevents.AppEventsLogger;

import it.carlom.stikkyheader.core.StikkyHeaderBuilder;
import it.carlom.stikkyheader.core.animator.AnimatorBuilder;
import it.carlom.stikkyheader.core.animator.HeaderStikkyAnimator;

import java.util.HashMap;
import java.util.List;

public class MealPlanDetailFragment extends LazyFragment implements MealPlanDetailContract.View, View.OnClickListener,
        PremiumStatusHandler.PremiumWatcher {

    /**
     * Parameter key and values logged with AA_APPLICATION_PREMIUM_SELECT, recording which control
     * led a non-premium user to the premium screen.
     */
    private static final String KEY_SELECTION_SCREEN = "Selection Screen";
    private static final String SELECTION_SCREEN_VALUE_LEARN_MORE = "Meal Plan Details - Learn More";
    private static final String SELECTION_SCREEN_VALUE_MANY_MORE = "Meal Plan Details-All Recipes";
    private static final String SELECTION_SCREEN_VALUE_START_PLAN = "Meal Plan Details - Start Plan";
    private static final String AA_APPLICATION_PREMIUM_SELECT = "AA_Application Premium Select";
    /**
     * Entry point handed to whichever premium activity openPremiumScreen starts.
     */
    private static String MEAL_PLAN_ENTRY_POINT = "MEAL_PLAN";

    /**
     * Argument key holding the meal plan id; initializeUi, isPremium, onActivityResult and onClick
     * all read it back.
     */
    public static final String PLAN_ID = "planId";

    /**
     * Used both as the Bundle key of the "already selected" flag and as the plan id passed to
     * changeMealPlans and sendBroadCast when a plan is already selected.
     */
    public static final String MEAL_PLAN_SELECTD = "";
    /**
     * Created in initializeUi and still null before then, which is why onDestroyView checks it.
     */
    private MealPlanDetailContract.Presenter presenter;

    @Nullable
    @BindView(R.id.imageview)
    protected ImageView mImageView;

    @Nullable
    @BindView(R.id.recommenedList)
    protected ListView recommenedList;

    @Nullable
    @BindView(R.id.startPlan)
    protected RelativeLayout startPlan;

    @Nullable
    @BindView(R.id.mealName)
    protected TextView mealName;

    @Nullable
    @BindView(R.id.mealTitle)
    protected TextView mealTitle;

    @BindView(R.id.main_menu_toolbar)
    protected Toolbar toolbar;

    @BindView(R.id.cross)
    protected CenteredCustomFontView crossview;

    @BindView(R.id.full_screen_progress)
    protected View progress;

    /**
     * These header and footer views are looked up by hand in setupUi, because they live in
     * separately inflated layouts rather than in the view that ButterKnife binds.
     */
    private TextView samplePlanText;
    private TextView manyMore;
    /**
     * Containers for days 3 to 7, made visible by onClick on manyMore for premium users.
     */
    private LinearLayout mealDayPagerView3, mealDayPagerView4, mealDayPagerView5, mealDayPagerView6, mealDayPagerView7;
    private LinearLayout emptyView;
    private RelativeLayout learnMoreAboutMealPlan;

    private RecommenedInstructions recommenedInstructionsAdapter;
    private AppEventsLogger mEventsLogger;

    /**
     * Whether we currently selected a meal plan or not.
     */
    boolean mealPlanSelected = false;
    /**
     * Shared by all day pagers: true while any of them is being dragged, and read by their touch
     * listeners.
     */
    boolean isPaging = false;
    /**
     * Filled by initPagerViews in day order; showMealPlan indexes it by day plan, so a plan with
     * more than seven days would throw ArrayIndexOutOfBoundsException.
     */
    private MealViewPager pagerViews[] = new MealViewPager[7];
    /**
     * Last plan passed to showMealPlan; it may be null.
     */
    private MealPlanData data;

    /**
     * Without the selected flag, getBoolean later reads false, so the fragment opens in "not yet
     * selected" mode.
     */
    public static MealPlanDetailFragment newInstance(String mealPlanId) {
        Bundle args = new Bundle();
        args.putString(PLAN_ID, mealPlanId);
        MealPlanDetailFragment fragment = new MealPlanDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static MealPlanDetailFragment newInstance(String mealPlanId, boolean selected) {
        Bundle args = new Bundle();
        args.putString(PLAN_ID, mealPlanId);
        args.putBoolean(MEAL_PLAN_SELECTD, selected);
        MealPlanDetailFragment fragment = new MealPlanDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fades the name and title views (fade value 0) as the sticky header collapses; the scroll and
     * ready callbacks only delegate to the base class.
     */
    private HeaderStikkyAnimator mMaterialLikeAnimator = new HeaderStikkyAnimator() {
        @Override
        public AnimatorBuilder getAnimatorBuilder() {
            final View imageTitle = getHeader().findViewById(R.id.mealName);
            final Point titleInitPos = new Point(0, 0);
            float scaleFactor = 0.0f;
            final AnimatorBuilder animatorBuilder = AnimatorBuilder.create().applyFade(mealName, scaleFactor).applyFade(mealTitle, scaleFactor);
            return animatorBuilder;
        }

        @Override
        protected void onAnimatorReady() {
            super.onAnimatorReady();
        }

        @Override
        public void onScroll(int scrollY) {
            super.onScroll(scrollY);
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; views are bound later, in setupUi.
        final View view = inflater.inflate(R.layout.fragment_meal_plan_details, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The premium observer is added only once the UI exists, because update writes to header
        // and footer views that are null before setupUi.
        if (uiInitialized) {
            PremiumStatusHandler.addPremiumObserver(this);
        }
    }

    @Override
    protected void setupUi(LayoutInflater inflater, View view) {
        // Inflated without a parent because it becomes the list's header view.
        View header = inflater.inflate(R.layout.cell_mealplan_details_view,null,false);

        // Must run first, since crossview, toolbar, startPlan and recommenedList are used right
        // after.
        ButterKnife.bind(this, view);
        mEventsLogger = AppEventsLogger.newLogger(getActivity());

        samplePlanText = header.findViewById(R.id.samplePlanText);
        manyMore = header.findViewById(R.id.manymore);
        // Pager references are collected here, before showMealPlan can set their adapters.
        initPagerViews(header);
        mealDayPagerView3 = header.findViewById(R.id.mealdayPagerView3);
        mealDayPagerView4 = header.findViewById(R.id.mealdayPagerView4);
        mealDayPagerView5 = header.findViewById(R.id.mealdayPagerView5);
        mealDayPagerView6 = header.findViewById(R.id.mealdayPagerView6);
        mealDayPagerView7 = header.findViewById(R.id.mealdayPagerView7);
        crossview.setText(ArgusIconMap.getInstance().get("close"));
        // The close icon finishes the whole host activity.
        crossview.setOnClickListener(v -> {
            getActivity().finish();
        });

        View headerView = view.findViewById(R.id.header);

        // Pins headerView above the list, letting it shrink to 77 dp (converted to pixels) while
        // the title fade animator runs.
        StikkyHeaderBuilder.stickTo(recommenedList).setHeader(headerView).minHeightHeader(Utils.getInstance(getActivity()).dp2px(77)).animator(mMaterialLikeAnimator).build();
        // The pager header is added as a list header, so it scrolls together with the
        // recommendation rows.
        recommenedList.addHeaderView(header);

        // Create a footer view and bind it to the variables we're using
        View footerView = inflater.inflate(R.layout.mealplan_footer_layout,null,false);

        learnMoreAboutMealPlan = footerView.findViewById(R.id.learnMore);
        emptyView = footerView.findViewById(R.id.emptyView);

        Globals.changeDrawableBackground(learnMoreAboutMealPlan, getActivity(), R.color.calories_color);

        // Header and footer are both attached before initializeUi asks the presenter for the plan,
        // and so before showMealPlan sets the adapter.
        recommenedList.addFooterView(footerView);

        // Runs last so that all header and footer views already exist when presenter callbacks
        // touch them.
        initializeUi();
    }

    /**
     * Collect references to all the pagers so that they can be used later.
     */
    private void initPagerViews(View mainView) {
        // Array index 0 to 6 corresponds to day 1 to 7.
        int[] buttonIDs = {
                R.id.pagerDay1,
                R.id.pagerDay2,
                R.id.pagerDay3,
                R.id.pagerDay4,
                R.id.pagerDay5,
                R.id.pagerDay6,
                R.id.pagerDay7
        };

        for (int i = 0; i < buttonIDs.length; i++) {
            pagerViews[i] = mainView.findViewById(buttonIDs[i]);
        }
    }

    /**
     * Initialize the states of the UI elements
     */
    private void initializeUi() {

        presenter = new MealPlanDetailsPresenter(this, getActivity());

        // Only newInstance sets arguments, so a fragment created any other way stops here.
        if (getArguments() == null) {
            throw new IllegalArgumentException("MealPlanId is missing");
        }

        String planId = getArguments().getString(PLAN_ID);
        // When the flag is absent this reads false, as with the one-argument newInstance.
        mealPlanSelected = getArguments().getBoolean(MEAL_PLAN_SELECTD);
        presenter.onViewCreated(planId);
        // Already-selected mode hides the start and close controls and the sample text, relabels
        // manyMore, and adds an edit menu to the toolbar.
        if (mealPlanSelected) {
            startPlan.setVisibility(View.GONE);
            crossview.setVisibility(View.GONE);
            samplePlanText.setVisibility(View.GONE);
            manyMore.setText(getString(R.string.see_more_days));

            toolbar.inflateMenu(R.menu.mealplan_edit_menu);
            toolbar.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_edit_meal_plan:
                        // Editing passes MEAL_PLAN_SELECTD rather than the argument plan id.
                        presenter.changeMealPlans(MEAL_PLAN_SELECTD);
                        break;
                }
                // Returning false reports the menu click as not consumed.
                return false;
            });
            ColorUtils.setToolbarTextAndIconColors(toolbar, Color.WHITE);
        }


        // The same footer switch as in update, here based on the status currently stored in
        // UserProfile.
        if (!PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
            learnMoreAboutMealPlan.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            samplePlanText.setVisibility(View.GONE);
            learnMoreAboutMealPlan.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // All three controls are routed to onClick, which tells them apart by view id.
        startPlan.setOnClickListener(this);
        manyMore.setOnClickListener(this);
        learnMoreAboutMealPlan.setOnClickListener(this);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // presenter is null if the view is destroyed before initializeUi ran.
        if (presenter != null) {
            presenter.onDestroy();
        }

        // Removal is done unconditionally, even when onResume never added the observer.
        PremiumStatusHandler.removePremiumObserver(this);
    }


    @Override
    public void showMealPlan(MealPlanData plan) {
        data = plan;

        // A null plan stores null and leaves every view as it was.
        if (data != null) {
            PicassoHttps.getInstance().load(data.getDetailPictureUrl()).into(mImageView);
            mealName.setText(data.getName());
            mealTitle.setText(data.getTitle());

            final List<DayPlan> dayPlans = data.getDayPlan();

            // Each day plan gets its own pager adapter built with the child fragment manager; with
            // padding and clipToPadding set to false, neighbouring pages show at the edges.
            for (int dayPagerIndex = 0; dayPagerIndex < dayPlans.size(); dayPagerIndex++) {
                // Effectively final copy of the loop index, so the listeners below can capture it.
                final int pageIndex = dayPagerIndex;
                CustomFragmentPagerAdapter customFragmentPageAdapter = new CustomFragmentPagerAdapter(getChildFragmentManager(), dayPlans.get(dayPagerIndex), 3);
                pagerViews[dayPagerIndex].setAdapter(customFragmentPageAdapter);
                pagerViews[dayPagerIndex].setClipToPadding(false);
                pagerViews[dayPagerIndex].setPadding(getResources().getDimensionPixelOffset(R.dimen.daymealpager_margin), 0, getResources().getDimensionPixelOffset(R.dimen.daymealpager_margin), 0);

                pagerViews[dayPagerIndex].addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // While a pager is dragged, both the pager's parent and the list's parent
                        // are told not to intercept, so the horizontal swipe stays with the pager;
                        // any other scroll state clears isPaging.
                        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                            isPaging = true;
                            pagerViews[pageIndex].getParent().requestDisallowInterceptTouchEvent(true);
                            recommenedList.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            isPaging = false;
                        }
                    }
                });

                // Re-applies the disallow request on each touch according to isPaging; returning
                // false lets the pager still handle the event itself.
                pagerViews[dayPagerIndex].setOnTouchListener((v, event) -> {
                    if (isPaging) {
                        pagerViews[pageIndex].getParent().requestDisallowInterceptTouchEvent(true);

                    } else {
                        pagerViews[pageIndex].getParent().requestDisallowInterceptTouchEvent(false);

                    }
                    return false;
                });
            }


            // Only premium users get the recommendation list; the one-argument adapter has no
            // list, so it shows zero rows.
            if (PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
                recommenedInstructionsAdapter = new RecommenedInstructions(getActivity(), data.getRecommendations());
            } else {
                recommenedInstructionsAdapter = new RecommenedInstructions(getActivity());
            }

            recommenedList.setAdapter(recommenedInstructionsAdapter);
            recommenedList.setDivider(null);
        }
    }


    @Override
    public void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    @Override
    public void isPremium(boolean isPremiumUser) {
        if (!isPremiumUser) {

            Bundle bundle = new Bundle();
            bundle.putString(KEY_SELECTION_SCREEN, SELECTION_SCREEN_VALUE_START_PLAN);
            mEventsLogger.logEvent(AA_APPLICATION_PREMIUM_SELECT, bundle);

            openPremiumScreen();
        } else {
            if (mealPlanSelected) {
                sendBroadCast(MEAL_PLAN_SELECTD);
            } else {
                sendBroadCast(getArguments().getString(PLAN_ID));
            }

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1007 is handled. If the user is now premium, the plan is requested
        // again just as in initializeUi; if not, the footer shows learn-more.
        if (resultCode == 1007) {
            if (PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
                if (getArguments() == null) {
                    throw new IllegalArgumentException("MealPlanId is missing");
                }
                String planId = getArguments().getString(PLAN_ID);
                mealPlanSelected = getArguments().getBoolean(MEAL_PLAN_SELECTD);
                presenter.onViewCreated(planId);

            }
            if (!PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
                learnMoreAboutMealPlan.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

            }
        }
    }


    /**
     * Sends SELECTED_MEAL_EVENT with the id and a true selected flag through
     * LocalBroadcastManager, then finishes the activity unless a plan was already selected.
     */
    private void sendBroadCast(String mealPlanId) {
        Intent intent = new Intent("SELECTED_MEAL_EVENT");
        intent.putExtra("MEAL_PLAN_ID", mealPlanId);
        intent.putExtra("MEAL_PLAN_SELECTED", true);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        if (!mealPlanSelected) {
            getActivity().finish();
        }
    }


    @Override
    public void onClick(View v) {
        // One bundle is shared by every branch, and only the premium-gated branches fill it.
        Bundle bundle = new Bundle();

        switch (v.getId()) {
            // For premium users, manyMore reveals the day 3 to 7 containers and hides itself;
            // everyone else is logged and sent to the premium screen.
            case R.id.manymore: {
                if (PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
                    mealDayPagerView3.setVisibility(View.VISIBLE);
                    mealDayPagerView4.setVisibility(View.VISIBLE);
                    mealDayPagerView5.setVisibility(View.VISIBLE);
                    mealDayPagerView6.setVisibility(View.VISIBLE);
                    mealDayPagerView7.setVisibility(View.VISIBLE);
                    manyMore.setVisibility(View.GONE);
                } else if (!PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {

                    bundle.putString(KEY_SELECTION_SCREEN, SELECTION_SCREEN_VALUE_MANY_MORE);
                    mEventsLogger.logEvent(AA_APPLICATION_PREMIUM_SELECT, bundle);
                    openPremiumScreen();
                }

            }
            break;

            case R.id.learnMore:
                if (!PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
                    bundle.putString(KEY_SELECTION_SCREEN, SELECTION_SCREEN_VALUE_LEARN_MORE);
                    mEventsLogger.logEvent(AA_APPLICATION_PREMIUM_SELECT, bundle);
                    openPremiumScreen();
                    // This break sits inside the if, so only non-premium users stop here.
                    break;
                }
                // premium users go on to start the plan

            case R.id.startPlan:
                // Asks the presenter to change to the plan id from the arguments.
                presenter.changeMealPlans(getArguments().getString(PLAN_ID));
                break;
        }
    }

    /**
     * When the lookup for the "calorieapp_premium" item returns a map, PremiumScreenActivity is
     * opened, otherwise PremiumPurchaseActivity; both are started for a result with the meal plan
     * entry point.
     */
    private void openPremiumScreen() {
        HashMap<String, Object> caloriePremiumItem = AZB.getCaloriePremiumDetails("calorieapp_premium");

        if (caloriePremiumItem != null) {
            PremiumScreenActivity.startActivityForResult(getActivity(), MEAL_PLAN_ENTRY_POINT);
        } else {
            PremiumPurchaseActivity.startActivityForResult(getActivity(), MEAL_PLAN_ENTRY_POINT);
        }
    }


    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus data) {
        if (PremiumStatus.isPremium(data)) {
            samplePlanText.setVisibility(View.GONE);
            learnMoreAboutMealPlan.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            learnMoreAboutMealPlan.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * List adapter whose rows each show a fixed check icon and one recommendation's instruction
     * text.
     */
    public static class RecommenedInstructions extends BaseAdapter {
        private Context context;
        private List<Recommendation> recommendationList;
        private LayoutInflater inflater;

        public RecommenedInstructions(Context applicationContext, List<Recommendation> recommendationList) {
            context = applicationContext;
            this.recommendationList = recommendationList;
        }

        public RecommenedInstructions(Context applicationContext) {
            context = applicationContext;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, which covers the non-premium constructor.
            return recommendationList != null ? recommendationList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the Recommendation object.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // New rows are inflated and get a ViewHolder stored as their tag; recycled rows reuse
            // that holder.
            if (view == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_detailed_mealplan_instructions, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The icon and its colour are the same on every row and are set again on each call.
            holder.iconCode.setText(ArgusIconMap.getInstance().get("argus-selected2"));
            holder.iconCode.setTextColor(ContextCompat.getColor(context, R.color.calorie_color));

            // The guard skips the text only for an empty or null list, in which case getCount
            // returns 0 and no rows are requested.
            if (recommendationList != null && recommendationList.size() > 0) {
                holder.title.setText(recommendationList.get(i).instructions);
            }
            return view;
        }

        static protected class ViewHolder {

            @BindView(R.id.iconCode)
            protected CenteredCustomFontView iconCode;
            @BindView(R.id.instructionText)
            protected TextView title;

            /**
             * Constructor.
             *
             * @param root item view
             */
            public ViewHolder(View root) {
                // ButterKnife.bind fills iconCode and title from the row view through the
                // generated ViewHolder binding.
                ButterKnife.bind(this, root);
            }
        }
    }
}
