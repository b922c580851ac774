/*
 * Shows one day's food diary as an expandable list of meals, with a two-page chart header (a meal
 * chart page and a pie chart page). onCreateView binds CheckInsSyncService, and onViewCreated
 * starts a user-profile lookup. Only when the profile arrives does createListeners build the query
 * callbacks. onResume then schedules reloadService, which asynchronously queries the "calories"
 * and "consumedcalories" check-ins for mCurrentDate. The consumed-calories callback sets mCheckin
 * and calls refreshData, which rebuilds the list and feeds both chart pages. Edits and deletes
 * change mCheckin in place through CaloriesManager.editCheckin, send an UPDATE intent to the sync
 * service and refresh again.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeRequest;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.activity.AddRecipeItemsActivity;
import com.tellalio.android.argus.calories.activity.CopyMealActivity;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.activity.QuickAddActivity;
import com.tellalio.android.argus.calories.common.CalorieFoodItemWrapper;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.common.TransparentViewStateManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.premium.AssetManager;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Diary screen for a single day, shown as a check-in detail fragment and also acting as the
 * listener for the profile lookup it starts.
 */
@SuppressWarnings("unchecked")
public class ConsumedCaloriesDiaryFragment extends CheckinDetailFragment implements UserProfileRetriever.UserRetrieveListener {
	/**
	 * Set by ServiceConnectionImplementation when the binding connects, and cleared on disconnect
	 * and in onDestroyView. While it is null, reloadService queries nothing.
	 */
	protected CheckInsSyncService mCheckInsSyncService;
	private ServiceConnection mServiceConnection;
	/**
	 * The same application context is used to bind in onCreateView, to rebind on disconnect and to
	 * unbind in onDestroyView, so all three calls refer to one binding.
	 */
	private Context mApplicationContext;
	/**
	 * Bundle key under which fillData expects the list of check-ins.
	 */
	private static final String CHECKINS_KEY = "CHECKINS_KEY";
	/**
	 * Key for the diary's Date in both the fragment arguments and the saved state; onCreate reads
	 * it from whichever of the two applies.
	 */
	public static final String CURRENT_DATE_KEY = "CURRENT_DATE_KEY";
	/**
	 * Extra carrying the lower-cased meal name to the add-food and copy-meal screens.
	 */
	protected static final String FOOD_TYPE_EXTRA_KEY = "food_type";
	public static final String STATE_EXTRA_KEY = "state";
	/**
	 * saveMeal shows the upgrade alert once a non-premium user already has this many recipes or
	 * more. With 5 existing recipes the alert appears; with 4, the recipe screen opens.
	 */
	private static final int NON_PREMIUM_RECIPE_LIMIT=5;
	/**
	 * Process-wide counter; each new fragment object takes the next value into instance, so the
	 * first object gets 1, the second 2, and so on.
	 */
	private static int instanceId = 0;
	private final int instance = ++instanceId;

	private static final String LOG_TAG = ConsumedCaloriesDiaryFragment.class
			.getSimpleName();
	public static final String TAG = LOG_TAG;

	/**
	 * The arguments carry the current time, so a new diary opens on today. Because the instance is
	 * not retained, the fragment is rebuilt on configuration change, and onCreate then restores
	 * the date from the saved state.
	 */
	public static ConsumedCaloriesDiaryFragment newInstance() {
		ConsumedCaloriesDiaryFragment consumedCaloriesFragment = new
				ConsumedCaloriesDiaryFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("CURRENT_DATE_KEY", new Date());
		consumedCaloriesFragment.setArguments(bundle);
		consumedCaloriesFragment.setRetainInstance(false);
		return consumedCaloriesFragment;
	}

	/**
	 * Besides returning the tag, this sets isDetailFragment, which onCreateView checks to add the
	 * footer. The footer appears only if this is called before the view is created.
	 */
	@Override
	public String getDetailFragmentTag() {
		isDetailFragment = true;
		return TAG;
	}

	@Override
	public boolean shouldShowFragment() {
		return true;
	}

	/**
	 * Replaces the date in the bundle with the timestamp of the first check-in in the CHECKINS_KEY
	 * list. The list must be present and non-empty, or get(0) fails.
	 */
	@Override
	public void fillData(@NonNull Bundle bundle, @NonNull
	CheckInFragmentsDescriptor detailDescriptor) {
		super.fillData(bundle, detailDescriptor);
		ArrayList<ICheckIn> checkIns = bundle.getParcelableArrayList(CHECKINS_KEY);
		bundle.putSerializable("CURRENT_DATE_KEY", new Date(checkIns.get(0).getTimeStamp()));
	}

	/**
	 * Groups are the fixed entries of CaloriesManager.MEAL_ORDER, and the children of a group are
	 * the FoodSearchData items of that meal's model in adapterData. Every MEAL_ORDER key must be
	 * in the map, because each lookup dereferences the model directly.
	 */
	public class DairyCaloriesAdapter extends BaseExpandableListAdapter {
		public Map<String, CaloriesCheckInDataModel> adapterData;
		public Context context;

		public DairyCaloriesAdapter(Map<String, CaloriesCheckInDataModel> foodSearchDataList, Context c) {
			adapterData = foodSearchDataList;
			context = c;
		}

		public Object getChild(int groupPosition,
							   int childPosition) {
            String key = CaloriesManager.MEAL_ORDER[groupPosition];
            CaloriesCheckInDataModel data = adapterData.get(key);
            List<FoodSearchData> items = data.getData();
            return items.get(childPosition);
        }

		/**
		 * The child position doubles as its id, even though hasStableIds reports true.
		 */
		public long getChildId(int groupPosition,
		                       int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
            String key = CaloriesManager.MEAL_ORDER[groupPosition];
            CaloriesCheckInDataModel data = adapterData.get(key);
            List<FoodSearchData> items = data.getData();
            return items.size();
		}

		/**
		 * True when childPosition is past the meal's last item. For a meal with 3 items,
		 * childPosition 3 gives true and 2 gives false; a negative group always gives false.
		 */
		public boolean isAddFoodCell(int groupPosition, int childPosition) {
			if (groupPosition >= 0) {
                String key = CaloriesManager.MEAL_ORDER[groupPosition];
                CaloriesCheckInDataModel data = adapterData.get(key);
                List<FoodSearchData> items = data.getData();

				return (childPosition > items.size() - 1);
			}
			return false;
		}

		public Object getGroup(int groupPosition) {
			return CaloriesManager.MEAL_ORDER[groupPosition];
		}

		public int getGroupCount() {
			return CaloriesManager.MEAL_ORDER.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Reuses convertView when given. It binds the upper-cased meal title and total calories,
		 * shows the import icon only when the meal has items, and wires the add button to
		 * AddFoodActivity with the meal name and the current mCheckin.
		 */
		public View getGroupView(final int groupPosition,
		                         boolean isExpanded,
		                         View convertView,
		                         ViewGroup parent) {
			View row = convertView;
			if (null == row) {
				row = LayoutInflater.from(getActivity()).inflate(R.layout.cell_group_diary_list, null);
			}

			final String key = CaloriesManager.MEAL_ORDER[groupPosition];
            CaloriesCheckInDataModel data = adapterData.get(key);
            // The total goes through toString and then Integer.parseInt, so a value whose text is
            // not a whole number (for example "12.5") throws NumberFormatException.
            int totalCal = Integer.parseInt(data.getTotalCal().toString());

			TextView title = (TextView) row.findViewById(R.id.cell_diary_meal_type);
			TextView addDiary = (TextView) row.findViewById(R.id.add_diary);
            TextView totcal = (TextView) row.findViewById(R.id.cell_dairy_calories);
			CenteredCustomFontView importCell = (CenteredCustomFontView) row.findViewById(R.id.import_cell);
			importCell.setText(ArgusIconMap.getInstance().get("layers").toString());
			if (getChildrenCount(groupPosition) > 0
					) {
				importCell.setVisibility(View.VISIBLE);
			} else {
				importCell.setVisibility(View.GONE);
			}
			// Both listeners are reassigned on every bind, so a recycled row always acts on the
			// group it currently shows.
			importCell.setOnClickListener(v -> showPopup(key, data));
			addDiary.setOnClickListener(v -> {
					Intent intent = new Intent(getActivity(), AddFoodActivity.class);
					intent.putExtra(FOOD_TYPE_EXTRA_KEY, CaloriesManager.MEAL_ORDER[groupPosition].toLowerCase());
					intent.putExtra("checkin", mCheckin);
					startActivity(intent);
			});
			title.setText(CaloriesManager.MEAL_ORDER[groupPosition].toUpperCase());
			totcal.setText(String.valueOf(totalCal).toString());
			return row;
		}

		public boolean isChildSelectable(int groupPosition,
		                                 int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * The CalorieFoodItemWrapper is cached in the row's tag, so a recycled row reuses it
		 * instead of building a new one. Visibility is set on every bind, so each row shows the
		 * food layout whatever state it was left in.
		 */
		public View getChildView(int groupPosition,
		                         int childPosition,
		                         boolean isLastChild,
		                         View convertView,
		                         ViewGroup parent) {

			View row = convertView;
			CalorieFoodItemWrapper wrapper;

			if (row == null) {
				row = LayoutInflater.from(getActivity()).inflate(R.layout.cell_child_recent_list, null);

				wrapper = new CalorieFoodItemWrapper(row, getActivity(), false);
				row.setTag(wrapper);
			} else {
				wrapper = (CalorieFoodItemWrapper) row.getTag();
			}
			RelativeLayout progressLayout = (RelativeLayout) row.findViewById(R.id.progressLayout);
			RelativeLayout foodLayout = (RelativeLayout) row.findViewById(R.id.foodLayout);
			progressLayout.setVisibility(View.GONE);
			foodLayout.setVisibility(View.VISIBLE);
            String key = CaloriesManager.MEAL_ORDER[groupPosition];
            CaloriesCheckInDataModel data = adapterData.get(key);
            List<FoodSearchData> items = data.getData();
			wrapper.populateFrom(items.get(childPosition));
			return row;
		}
	}

	/**
	 * The query listeners are only built once the profile arrives; until then both listener fields
	 * stay null.
	 */
	public void onRetrieved(UserProfile userProfile) {
		//User retrieved
		this.mUserProfile = userProfile;
		createListeners();
	}

	protected DairyCaloriesAdapter caloriesAdapter;

	/**
	 * Defaults to now and is overwritten in onCreate from the arguments or the saved state. The
	 * previous and next buttons move it one day at a time.
	 */
	protected Date mCurrentDate = new Date();
	/**
	 * The day's "consumedcalories" check-in: either taken from the query result or created by
	 * CaloriesManager.createCheckinForFood. Edits and deletes modify this object before it is sent
	 * to the service.
	 */
	protected CheckIn mCheckin;

	/**
	 * The (group, child) position recorded by onChildClick, so onActivityResult can find the item
	 * it edited.
	 */
	private Pair<Integer, Integer> mSelectedRow;
	/**
	 * Page index set by onPageSelected and read when the pager settles, to colour the two
	 * indicator dots.
	 */
	private int mFocusedPage = 0;
	/**
	 * Copied from the "activeCalories" property of the exercise check-in and passed to the meal
	 * chart on every refresh.
	 */
	private Integer mTotalExerciseCalories = 0;

	protected UserProfile mUserProfile;
	protected DashboardPagerAdapter dashboardPagerAdapter;
	protected ViewPager dashboardViewPager;
	private LinearLayout mDotView;
	private TextView mLblDate;
	private CenteredCustomFontView mBtnNext, mBtnPrevious;
	private View mView1, mView2;
	private View view;
	/**
	 * Set when onActivityResult has already saved and refreshed, so the onResume that follows
	 * skips its reload; onPause clears it again.
	 */
	private boolean isRefreshHandled = false;

	/**
	 * Saved state takes precedence over the arguments. If neither holds a date, mCurrentDate keeps
	 * its default of now.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle from = getArguments();
		if (savedInstanceState != null) {
			from = savedInstanceState;
		}
		if (from.getSerializable(CURRENT_DATE_KEY) != null) {
			mCurrentDate = (Date) from.getSerializable(CURRENT_DATE_KEY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(CURRENT_DATE_KEY, mCurrentDate);
	}

	/**
	 * Starts the asynchronous profile lookup; onRetrieved continues the setup.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
		userProfileRetriever.setRetrieveListener(this);
		userProfileRetriever.retrieveCurrentProfile();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Builds the callbacks used by reloadService. Both close their cursor in a finally block, even
	 * when reading it throws.
	 */
	protected void createListeners() {
		mOnQueryExercisesResultsListener =
				resultObject -> {

					if (resultObject != null) {
						try {
							if (resultObject.getCount() > 0) {
								ICheckIn immutableCheckIn = resultObject.getObjectAtPosition(0);
								if (immutableCheckIn != null) {
									CheckIn chk = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());
									if (chk.containsProperty("activeCalories")) {
										mTotalExerciseCalories = chk.getPropertyAsInteger("activeCalories");
										// If the pager has no meal chart, nothing is pushed here,
										// but the value stays in mTotalExerciseCalories for the
										// next refreshData.
										ConsumedCaloriesMealChartFragment mMealFragment = getMealChartFragment();
										if (mMealFragment == null) {
											return;
										}
										mMealFragment.setExerciseCalories(mTotalExerciseCalories);
										mMealFragment.fetchData(mUserProfile);
									}
								}

							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							if (!resultObject.isClosed())
								resultObject.close();
						}
					}
				};
		mOnQueryResultsListener =
				resultObject -> {
					// Reset first, so a result with no usable rows falls through to a fresh
					// check-in instead of keeping the previous day's.
					mCheckin = null;
					if (resultObject != null) {
						try {
							if (resultObject.getCount() > 0) {
								// Every row is read and the last non-null one wins: with 3 rows,
								// mCheckin comes from index 2.
								for (int i = 0; i < resultObject.getCount(); i++) {
									ICheckIn immutableCheckIn = resultObject.getObjectAtPosition(i);
									if (immutableCheckIn != null) {
										mCheckin = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());
									}

								}

							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							if (!resultObject.isClosed())
								resultObject.close();
						}
					}
					// A day with no stored entry gets an empty check-in for mCurrentDate, so edits
					// have an object to write into.
					if (null == mCheckin) {
						mCheckin = CaloriesManager.createCheckinForFood(mCurrentDate);
					}
					refreshData();
				};
	}

	// region Private Fields

	private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>
			mOnQueryExercisesResultsListener;
	private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>
			mOnQueryResultsListener;

	// endregion

	private ConsumedCaloriesMealChartFragment getMealChartFragment() {
		return (ConsumedCaloriesMealChartFragment) dashboardPagerAdapter
				.getItem(0);
	}

	/**
	 * Wires the date label, the arrow buttons and the chart pager. The label first shows today's
	 * date in the current time zone, and refreshDateBar later replaces it with the text for
	 * mCurrentDate.
	 */
	protected View createHeaderView(View listHeader, View containerView) {
		mDotView = (LinearLayout) listHeader.findViewById(R.id.layoutdots);
		mLblDate = (TextView) listHeader.findViewById(R.id.txt_date);
		String date = DateUtils.getFormattedForCurrentTimeZone("EEEE  MMM dd, yyyy");
		mLblDate.setText(date);
		mBtnNext = (CenteredCustomFontView) listHeader.findViewById(R.id.right_button);
		mBtnPrevious = (CenteredCustomFontView) listHeader.findViewById(R.id.left_button);

		mBtnNext.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
		mBtnNext.setText(((ArgusIconMap.getInstance().get("next")).toString()));

		mBtnPrevious.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
		mBtnPrevious.setText(ArgusIconMap.getInstance().get("prev").toString());
		// Kept in fields so onDestroyView can drop them.
		previousDayPressed = v -> previousDayPressed();
		nextDayPressed = v -> nextDayPressed();
		mBtnPrevious.setOnClickListener(previousDayPressed);
		mBtnNext.setOnClickListener(nextDayPressed);
		dashboardPagerAdapter = new DashboardPagerAdapter(getChildFragmentManager());
		dashboardViewPager = (ViewPager) listHeader.findViewById(R.id.viewpager);
		dashboardViewPager.setAdapter(dashboardPagerAdapter);
		// With two pages, a limit of 1 keeps both chart fragments alive while either one is shown.
		dashboardViewPager.setOffscreenPageLimit(1);
		mView1 = listHeader.findViewById(R.id.view1);
		mView2 = listHeader.findViewById(R.id.view2);
		dashboardViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mFocusedPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				// The dots change only once scrolling settles. Page 0 fills the first dot, page 1
				// fills the second.
				if (state == ViewPager.SCROLL_STATE_IDLE) {

					if (mFocusedPage == 0) {
						mView1.setBackgroundResource(R.drawable.pageing_indicator_circle);
						mView2.setBackgroundResource(R.drawable.holo_circle);
					} else if (mFocusedPage == 1) {
						mView1.setBackgroundResource(R.drawable.holo_circle);
						mView2.setBackgroundResource(R.drawable.pageing_indicator_circle);
					}
				}

				// Called on every scroll-state change, which snaps the pager back to the last
				// selected page.
				dashboardViewPager.setCurrentItem(mFocusedPage);
			}

		});

		dashboardPagerAdapter.notifyDataSetChanged();

		return listHeader;
	}

	protected int getMainLayout() {
		return R.layout.fragment_consumed_calories;
	}

	/**
	 * The order matters. Child fragments from an earlier view are removed first, then the layout
	 * and list are set up, the service is bound, and the header and optional footer are added.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		Log.d("Diary ASD", "Create View");
		clearFragmentTransactions();
		view = inflater.inflate(getMainLayout(),
				container,
				false);
		mMainView = (ExpandableListView) view.findViewById(R.id.dairy_list_view);
		setupListView();
		mServiceConnection = new ServiceConnectionImplementation();
		mApplicationContext = getActivity().getApplicationContext();
		// BIND_AUTO_CREATE starts the service if it is not running; the other two flags raise its
		// importance relative to this client.
		int flags = Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT |
				Context.BIND_AUTO_CREATE;
		if (null != mApplicationContext) {
			mApplicationContext.bindService(new Intent(mApplicationContext,
					CheckInsSyncService.class),
					mServiceConnection,
					flags);

		}

		View hView = createHeaderView(inflater.inflate(R.layout.cell_calories_pager, null), view);

		if (hView != null) {
			mMainView.addHeaderView(hView);
		}
		if (isDetailFragment) {
			View footerView = inflater.inflate(R.layout.calories_footer_layout, null, false);
			mMainView.addFooterView(footerView);
		}
		showTransparentView(false);
		return view;
	}

	/**
	 * Removes every child fragment left by an earlier view, so the new DashboardPagerAdapter
	 * starts empty. commitAllowingStateLoss avoids an exception if state has already been saved.
	 */
	private void clearFragmentTransactions() {
		if (null != getChildFragmentManager().getFragments()) {
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			for (Fragment fragment : getChildFragmentManager().getFragments()) {
				trans.remove(fragment);
			}
			trans.commitAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isRefreshHandled) {
			// refreshData runs at once with whatever mCheckin holds. The query waits DELAY (2000
			// ms) so the binding started in onCreateView can connect; if the service is still null
			// by then, nothing is queried.
			new Handler().postDelayed(() -> reloadService(), DELAY);
			refreshData();
		}

	}

	/**
	 * Saves the scroll position, and clears isRefreshHandled so the next resume reloads.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isRefreshHandled = false;
		mIndex = mMainView.getFirstVisiblePosition();
		View v = mMainView.getChildAt(0);
		mTopOffset = (v == null) ? 0 : v.getTop();
	}


	private int mIndex = 0;
	private int mTopOffset = 0;
	private boolean isDetailFragment = false;

	/**
	 * Both queries use the day count of mCurrentDate. The "calories" result feeds exercise
	 * calories and the "consumedcalories" result feeds the diary; both arrive later through the
	 * listeners.
	 */
	protected void reloadService() {
		if (null != mCheckInsSyncService && null != mCurrentDate) {
			mCheckInsSyncService.queryCheckInsByTypeAsynchronously("calories",
					null,
					CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null),
					mOnQueryExercisesResultsListener);
			mCheckInsSyncService.queryCheckInsByTypeAsynchronously("consumedcalories",
					null,
					CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null),
					mOnQueryResultsListener);
		}
	}

	protected ExpandableListView mMainView;

	/**
	 * Unbinds from the service, then drops the service, adapters, pager and click listeners so the
	 * destroyed view holds none of them.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (null != mServiceConnection)
			mApplicationContext.unbindService(mServiceConnection);
		mCheckInsSyncService = null;
		mServiceConnection = null;
		mOnQueryResultsListener = null;
		dashboardPagerAdapter.clear();
		dashboardPagerAdapter.notifyDataSetChanged();
		dashboardPagerAdapter = null;
		caloriesAdapter = null;
		dashboardViewPager.setAdapter(null);
		dashboardViewPager.clearOnPageChangeListeners();
		dashboardViewPager = null;
		nextDayPressed = null;
		previousDayPressed = null;
		System.gc();
	}

	protected void setupListView() {
		mMainView.setChildDivider(getResources().getDrawable(R.color.divider_color));
		mMainView.setDivider(getResources().getDrawable(R.color.white));
		mMainView.setDividerHeight(1);
	}

	protected View.OnClickListener previousDayPressed, nextDayPressed;

	/**
	 * Moves back one day and tells the meal chart. The list itself changes only when the new query
	 * result reaches mOnQueryResultsListener.
	 */
	public void previousDayPressed() {
		mCurrentDate = DateUtils.getFromDate(mCurrentDate, "D", -1);
		ConsumedCaloriesMealChartFragment mMealFragment = getMealChartFragment();
		if (mMealFragment != null) {
			mMealFragment.setDate(mCurrentDate);
		}
		reloadService();
	}


	/**
	 * Moves forward one day; it works like previousDayPressed.
	 */
	public void nextDayPressed() {
		mCurrentDate = DateUtils.getFromDate(mCurrentDate, "D", 1);
		ConsumedCaloriesMealChartFragment mMealFragment = getMealChartFragment();
		if (mMealFragment != null) {
			mMealFragment.setDate(mCurrentDate);
		}
		reloadService();
	}

	/**
	 * Hides the next arrow when mCurrentDate falls on the same day count as now, so the user
	 * cannot step past today. Viewing yesterday shows the arrow; viewing today hides it.
	 */
	private void refreshDateBar() {
		String date = DateUtils.getFormatedDateString(mCurrentDate, "EEEE  MMM dd, yyyy");
		mLblDate.setText(date);
		if (CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null) ==
				CaloriesManager.countTimeStampInDays((new Date()).getTime(), null)) {
			mBtnNext.setVisibility(View.INVISIBLE);
		} else {
			mBtnNext.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Delay in milliseconds between onResume and the service query.
	 */
	private long DELAY = 2000L;

	/**
	 * Daily budget plus the meal chart's exercise calories: a budget of 2000 with 300 exercise
	 * calories gives 2300. Without a meal chart, it returns the budget alone.
	 */
	public int getTotalCalories() {
		ConsumedCaloriesMealChartFragment mMealFragment = getMealChartFragment();
		return mMealFragment == null ? CaloriesManager.getBudgetCalorie().intValue() : (mMealFragment.getExerciseCalories() + CaloriesManager.getBudgetCalorie().intValue());
	}

	/**
	 * Holds two fixed chart fragments, created together with the adapter. getCount returns the
	 * list size; numberOfPages is only read through getNumberOfPages.
	 */
	protected class DashboardPagerAdapter extends FragmentPagerAdapter {
		private int numberOfPages = 2;

		private final ConsumedCaloriesMealChartFragment mMealFragment = ConsumedCaloriesMealChartFragment.newInstance(getMealFragmentLayoutId());
		private final ConsumedCaloriesPieChartFragment mPieChartFragment = ConsumedCaloriesPieChartFragment.newInstance(getPieChartFragmentLayoutId());
		private List<Fragment> fragments = new ArrayList<Fragment>(Arrays.asList(
				mMealFragment, mPieChartFragment
		));

		public DashboardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public int getNumberOfPages() {
			return numberOfPages;
		}

		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		/**
		 * POSITION_NONE makes ViewPager treat every page as changed on each notifyDataSetChanged.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = fragments.get(position);
			fragmentCreatedAtIndex(position, f);
			return f;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		/**
		 * Empties the page list, after which getCount is 0.
		 */
		public void clear() {
			fragments.clear();
		}

	}

	/**
	 * Layout for the meal chart page; it can be overridden.
	 */
	protected int getMealFragmentLayoutId() {
		return R.layout.cell_group_header;
	}

	/**
	 * Layout for the pie chart page; it can be overridden.
	 */
	protected int getPieChartFragmentLayoutId() {
		return R.layout.fragment_piechart_view;
	}

	public DairyCaloriesAdapter getDairyAdapter(Map<String, CaloriesCheckInDataModel> data) {
		return new DairyCaloriesAdapter(data, getActivity());
	}

	/**
	 * Records the row, then opens QuickAddActivity for "quick" entries and EditEntryActivity for
	 * all other types, passing the item as JSON. The id falls back to parentId and the type falls
	 * back to "food". Both screens use RESULT_CODE_EDIT, which onActivityResult handles. The click
	 * is always consumed.
	 */
	protected boolean onChildClick(ExpandableListView parent, View v,
								   int groupPosition, int childPosition, long id) {
		if (null != caloriesAdapter) {
			mSelectedRow = new Pair<>(groupPosition, childPosition);

			FoodSearchData foodItem = (FoodSearchData) caloriesAdapter.getChild(groupPosition, childPosition);
			String type = (foodItem.getType() == null) ? "food" : foodItem.getType();
			if (type.equalsIgnoreCase("quick")) {
				Intent intent = new Intent(getActivity(), QuickAddActivity.class);
				ObjectMapper mapper = new ObjectMapper();
				try {
					intent.putExtra("data", mapper.writeValueAsString(foodItem));
					startActivityForResult(intent, RESULT_CODE_EDIT);

				} catch (JsonProcessingException e) {
					Log.e(LOG_TAG, "JsonProcessingException while listview click", e);
				}
			} else {
                Intent intent = new Intent(getActivity(), EditEntryActivity.class);
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    intent.putExtra("id", foodItem.getId() == null ? foodItem.getParentId() : foodItem.getId());
                    intent.putExtra("type", foodItem.getType() == null ? "food" : foodItem.getType());
                    intent.putExtra("state", CaloriesManager.SAVE);
                    intent.putExtra("data", objectMapper.writeValueAsString(foodItem));
                    startActivityForResult(intent, RESULT_CODE_EDIT);

                } catch (JsonProcessingException e) {
                    Log.e(LOG_TAG, "JsonProcessingException while listview click", e);
                }
            }
		}
		return true;
	}

	/**
	 * Only child rows get the delete confirmation. A long press on a group returns true as well,
	 * so it is consumed with no dialog.
	 */
	protected boolean onChildLongPressed(AdapterView<?> parent, View view, int position, long id) {

		if (ExpandableListView.getPackedPositionType(id) == ExpandableListView
				.PACKED_POSITION_TYPE_CHILD) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setMessage(R.string.delete_message);
			alertDialogBuilder.setNegativeButton(R.string.action_no,
					(dialog, which) -> {
						dialog.cancel();
					});
			alertDialogBuilder.setPositiveButton(R.string.action_yes,
					(dialog, which) -> {

						ExpandableListAdapter listAdapter = ((ExpandableListView) parent).getExpandableListAdapter();
						// position counts the header view as well; getExpandableListPosition
						// converts it to a packed group/child pair.
						long packedPos = ((ExpandableListView) parent).getExpandableListPosition(position);
						int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
						int childPosition = ExpandableListView.getPackedPositionChild(packedPos);
						mIndex = mMainView.getFirstVisiblePosition();
						View v = mMainView.getChildAt(0);
						mTopOffset = (v == null) ? 0 : v.getTop();
						FoodSearchData foodItem = (FoodSearchData) listAdapter.getChild(groupPosition, childPosition);
						// The item is flagged as deleted rather than removed, and the flagged item
						// goes through editCheckin like any other edit before the UPDATE is sent.
						foodItem.setDeleted(true);
						CaloriesManager.editCheckin(mCheckin, foodItem);

						Intent saveIntent = new Intent(getActivity(), CheckInsSyncService
								.class);
						saveIntent.putExtra("ACTION TYPE", "UPDATE");
						saveIntent.putExtra("CHECK IN", mCheckin);
						getActivity().startService(saveIntent);


						refreshData();
					});

			alertDialogBuilder.show();


		}

		return true;
	}

	/**
	 * Saves the scroll position, rebuilds the adapter from mCheckin grouped by meal type, and
	 * restores the position. It then expands groups 0 to 3, reinstalls the click listeners, pushes
	 * the data to both charts, and decides whether the pie page is kept.
	 */
	protected void refreshData() {
		mIndex = mMainView.getFirstVisiblePosition();

		View firstChild = mMainView.getChildAt(0);
		mTopOffset = (firstChild == null) ? 0 : firstChild.getTop();
		refreshDateBar();
		final Map<String, CaloriesCheckInDataModel> data = CaloriesManager.logsGroupByMealType(mCheckin);
        caloriesAdapter = getDairyAdapter(data);
		mMainView.setAdapter(caloriesAdapter);
		caloriesAdapter.notifyDataSetChanged();
		// setAdapter returns the list to the top, so the position saved above is restored here.
		mMainView.setSelectionFromTop(mIndex, mTopOffset);
		mMainView.expandGroup(0);
		mMainView.expandGroup(1);
		mMainView.expandGroup(2);
		mMainView.expandGroup(3);
		// Returning true consumes group clicks, so the expanded meals cannot be collapsed.
		mMainView.setOnGroupClickListener((ExpandableListView parent, View v, int groupPosition, long id) -> true);
		mMainView.setOnChildClickListener((ExpandableListView parent, View v, int groupPosition, int childPosition, long id) -> onChildClick(parent, v, groupPosition, childPosition, id));
		mMainView.setOnItemLongClickListener((adapterView, v, pos, id) -> onChildLongPressed(adapterView, v, pos, id));
		ConsumedCaloriesMealChartFragment mMealFragment = getMealChartFragment();
		if (mMealFragment != null) {
			mMealFragment.setCheckIn(mCheckin);
			mMealFragment.setGroupedMeal(data);
			mMealFragment.setExerciseCalories(mTotalExerciseCalories);
			mMealFragment.fetchData(mUserProfile);
		}
		ConsumedCaloriesPieChartFragment mPieChartFragment = getPieChartFragment();
		if (mPieChartFragment != null) {
			mPieChartFragment.setCheckin(mCheckin);
			mPieChartFragment.refresh();
		}
		if (mCheckin != null) {
			if (mCheckin.containsProperty("nutrition")) {
				Map<String, Object> nutrition = (Map<String, Object>) this.mCheckin.getProperty("nutrition");
				if (nutrition != null && nutrition.size() > 0) {

					// The macros are summed: carbs 30, protein 20 and fat 10 give 60, which keeps
					// two pages. Missing or zero values call the showOnePage hook. Values are
					// parsed from their text, so both numbers and numeric strings are accepted.
					float totalCarbs = 0, protein = 0, totalFat = 0, nutritionalTotal = 0;
					if (nutrition.get(CaloriesManager.TOTAL_CARBS) != null) {
						totalCarbs = Float.parseFloat(nutrition.get(CaloriesManager.TOTAL_CARBS).toString());
					}
					if (nutrition.get(CaloriesManager.PROTEIN) != null) {
						protein = Float.parseFloat(nutrition.get(CaloriesManager.PROTEIN).toString());
					}
					if (nutrition.get(CaloriesManager.TOTAL_FAT) != null) {
						totalFat = Float.parseFloat(nutrition.get(CaloriesManager.TOTAL_FAT).toString());
					}
					nutritionalTotal = totalCarbs + protein + totalFat;
					if (nutritionalTotal > 0) {
						dashboardPagerAdapter.setNumberOfPages(2);
						mDotView.setVisibility(View.VISIBLE);
						// Returning false leaves every touch to the pager's own swipe handling.
						dashboardViewPager.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return false;
							}
						});
					} else {
						showOnePage();
					}


				} else {
					showOnePage();
				}
			} else {
				showOnePage();
			}
		}
	}

	protected ConsumedCaloriesPieChartFragment getPieChartFragment() {
		return (ConsumedCaloriesPieChartFragment) dashboardPagerAdapter
				.getItem(1);
	}

	/**
	 * Hook with an empty body here; it runs on every getItem call.
	 */
	protected void fragmentCreatedAtIndex(int index, Fragment frag) {

	}

	/**
	 * Hook with an empty body here; refreshData calls it when there are no macros to chart.
	 */
	protected void showOnePage() {

	}

	/**
	 * Request code shared by the quick-add and edit-entry screens.
	 */
	private static int RESULT_CODE_EDIT = 1006;

	/**
	 * Handles two result shapes. With a "unit" extra, it updates the item at mSelectedRow: serving
	 * size, number of servings (which must parse as a double), name and nutrition from the
	 * returned data. Without one, the returned item goes to editCheckin as is. Both paths save
	 * through the service and refresh.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == RESULT_CODE_EDIT && resultCode == Activity.RESULT_OK) {
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				if (null != intent.getStringExtra("data")) {
					FoodSearchData dataItem = objectMapper.readValue(intent.getStringExtra("data"), FoodSearchData.class);
					if (null != intent.getStringExtra("unit")) {
						String servingUnit = intent.getExtras().getString("unit");
						String servingWeight = intent.getExtras().getString("servingWeight");
						String numberOfServings = intent.getExtras().getString("numberOfServings");

						if (null != mSelectedRow && null != caloriesAdapter) {
							// Set so the onResume that follows this result skips its reload and
							// does not overwrite the edit just made.
							isRefreshHandled = true;
							FoodSearchData foodItem = (FoodSearchData) caloriesAdapter.getChild(mSelectedRow.first, mSelectedRow.second);
							ServingSizeData servingSize = new ServingSizeData();
							servingSize.setUnit(servingUnit);
							servingSize.setServingWeight(servingWeight);
							foodItem.setServingSize(servingSize);
							foodItem.setNumberOfServings(Double.parseDouble(numberOfServings));
							foodItem.setName(dataItem.getName());
							foodItem.setNutrition(dataItem.getNutrition());
							CaloriesManager.editCheckin(mCheckin, foodItem);

							Intent saveIntent = new Intent(getActivity(), CheckInsSyncService
									.class);
							saveIntent.putExtra("ACTION TYPE", "UPDATE");
							saveIntent.putExtra("CHECK IN", mCheckin);
							getActivity().startService(saveIntent);
							refreshData();
						}
					} else {
						isRefreshHandled = true;
						CaloriesManager.editCheckin(mCheckin, dataItem);
						Intent saveIntent = new Intent(getActivity(), CheckInsSyncService
								.class);
						saveIntent.putExtra("ACTION TYPE", "UPDATE");
						saveIntent.putExtra("CHECK IN", mCheckin);
						getActivity().startService(saveIntent);
						refreshData();
					}

				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Exception while handling onactivity result ", e);
			}
		}
	}

	/**
	 * Opens a full-width popup, 450 px tall, at the bottom of the screen for one meal. Copy opens
	 * CopyMealActivity with the meal's items; both save controls go to saveMealClick. The overlay
	 * is shown on open and hidden on dismiss.
	 */
	public void showPopup(final String foodType, final CaloriesCheckInDataModel mealData) {
		showTransparentView(true);
		LayoutInflater layoutInflater
				= (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popUpView = layoutInflater.inflate(R.layout.calories_dialog_view, null);
		int width = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		final PopupWindow popupWindow = new PopupWindow(
				popUpView,
				width,
				450,
				true);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.setContentView(popUpView);
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		RelativeLayout copyMeal = (RelativeLayout) popUpView.findViewById(R.id.copyMeal);
		RelativeLayout saveMeal = (RelativeLayout) popUpView.findViewById(R.id.saveMeal);
		CenteredCustomFontView saveBtn = (CenteredCustomFontView) popUpView.findViewById(R.id.save_btn);
		saveBtn.setText(ArgusIconMap.getInstance().get("import").toString());
		List<FoodSearchData> foodSearchDatas = mealData.getData();


		copyMeal.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), CopyMealActivity.class);
			intent.putExtra(FOOD_TYPE_EXTRA_KEY, foodType.toLowerCase());
			intent.putExtra("data", new DataWrapper((ArrayList) foodSearchDatas));
			startActivity(intent);
			popupWindow.dismiss();
			showTransparentView(false);
		});

		saveMeal.setOnClickListener(v -> saveMealClick(foodSearchDatas,popupWindow));

		saveBtn.setOnClickListener(v -> saveMealClick(foodSearchDatas,popupWindow));
		popupWindow.setOnDismissListener(() -> showTransparentView(false));
	}

	/**
	 * Premium users go straight to the recipe screen. Other users first fetch their recipes, and
	 * saveMeal checks the count; if that fetch fails, an event is logged and the purchase screen
	 * opens while the activity is still alive. The popup closes at once, before any reply arrives.
	 */
	private void saveMealClick(List<FoodSearchData> foodSearchDatas, PopupWindow popupWindow) {
		PremiumStatus userPremiumStatus = UserProfile.getPremiumStatus();
		boolean isPremium = PremiumStatus.isPremium(userPremiumStatus);
		if (isPremium){
			showRecipeIntent(foodSearchDatas);
		}else {
			API.getInstance().asyncCallRequest(new CaloriesRecipeRequest("", "GET"), new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
				@Override
				public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel response) {
					saveMeal(response, foodSearchDatas);
				}

				@Override
				public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException exception) {
					Log.e(LOG_TAG, "Exception in failure of CaloriesRecipeRequest : ", exception);
					Activity activity = getActivity();
					AssetManager.logEvent(activity, ConsumedCaloriesDiaryFragment.class.getName(), "0", "");
					if (ContextUtils.isNotFinishing(activity)) {
						PremiumPurchaseActivity.start(activity);
					}
				}
			});
		}
		popupWindow.dismiss();
		showTransparentView(false);
	}

	/**
	 * Returns early if the activity is finishing, since the reply arrives asynchronously.
	 */
	private void saveMeal(CaloriesFoodSearchModel response, List<FoodSearchData> foodSearchDatas) {
		try {
			Activity activity = getActivity();
			if (!ContextUtils.isNotFinishing(activity)){
				return;
			}
			ArrayList<FoodSearchData> recipeDataList = new ArrayList<>(response.getData());
			if (recipeDataList.size() >= NON_PREMIUM_RECIPE_LIMIT) {
				CaloriesManager.showAlertDialog(getString(R.string.recipe_limit), getString(R.string.upgrade_recipes), getActivity(), ConsumedCaloriesDiaryFragment.class.getName(), "");
			} else {
				showRecipeIntent(foodSearchDatas);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while handling success response: ", e);
		}
	}

	/**
	 * Opens AddRecipeItemsActivity with the meal's items and "recipe" set to false.
	 */
	private void showRecipeIntent(List<FoodSearchData> foodSearchDatas) {
		Intent intent = new Intent(getActivity(), AddRecipeItemsActivity.class);
		intent.putExtra("data", new DataWrapper((ArrayList) foodSearchDatas));
		intent.putExtra("recipe", false);
		startActivity(intent);
	}


	/**
	 * Only host activities that implement TransparentViewStateManager get the overlay; for any
	 * other host this does nothing.
	 */
	private void showTransparentView(boolean visible){
		if(getActivity() instanceof TransparentViewStateManager){
			int i = visible ? View.VISIBLE : View.GONE;
			((TransparentViewStateManager)getActivity()).showTransparentView(i);
		}
	}

	/**
	 * onServiceConnected stores the service only while mServiceConnection is non-null, which is
	 * until onDestroyView clears it. onServiceDisconnected clears the service and, while still
	 * active, rebinds with the same flags.
	 */
	private class ServiceConnectionImplementation implements
			ServiceConnection {

		// region ServiceConnection-s Implementation

		/** {@inheritDoc} from interface ServiceConnection */
		public void onServiceConnected(ComponentName name,
		                               IBinder binder) {

			Log.d(LOG_TAG + "ASD", "ServiceConnection.onServiceConnected(ComponentName, IBinder)");

			if (null != mServiceConnection) {
				// Assign the service instance
				CheckInsSyncService service = ((CheckInsSyncServiceBinder) binder)
						.getService();
				if (mCheckInsSyncService != service) {
					mCheckInsSyncService = service;
				}
			}
		}

		/** {@inheritDoc} from interface ServiceConnection */
		public void onServiceDisconnected(ComponentName name) {
			Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");

			mCheckInsSyncService = null;

			if (null != mServiceConnection) {
				int flags = Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT
						| Context.BIND_AUTO_CREATE;
				mApplicationContext.bindService(
						new Intent(mApplicationContext, CheckInsSyncService.class),
						mServiceConnection,
						flags);
			}
		}

		// endregion
	}

	/**
	 * The diary reports itself as not editable through the check-in detail framework; edits go
	 * through its own screens.
	 */
	@Override
	public Editability getEditability() {
		return Editability.NONE;
	}
}
