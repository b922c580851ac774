/*
 * Shows the user's weight check-ins as a list under a header of weight statistics (average,
 * highest, lowest) hosted in a child InsightsStatisticsFragment. onCreate binds to
 * CheckInsSyncService through the application context. Once the binder arrives, the service
 * answers asynchronous "weight" queries with a CheckInsCursor, which
 * OnQueryResultsListenerImplementation hands to the list adapter. The adapter's data-set observer
 * runs the query again on change, and mIgnoreOnDataSetChanged stops the adapter's own cursor swap
 * from starting another one. onResume reloads the profile, rebuilds the header statistics and
 * refreshes. Time-span changes from the header go to a listener that is rebuilt on each
 * premium-status update.
 */
package com.tellalio.android.argus.bodyweight;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.adapters.CheckInsCursorListAdapter;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.UserActivityResolverActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;
import com.tellalio.android.argus.db.StatisticMethod;
import com.tellalio.android.argus.db.StatisticType;
import com.tellalio.android.argus.insights.CheckInListViewBinder;
import com.tellalio.android.argus.insights.InsightsStatistic;
import com.tellalio.android.argus.insights.InsightsStatisticsFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.main_menu.TimeSpanChangeListenerFactory;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeChangedListener;
import com.tellalio.android.argus.utils.span_range.TimeSpanRangeController;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.utils.Utils;

import hell.views.Checkable;

import it.carlom.stikkyheader.core.StikkyHeaderBuilder;
import it.carlom.stikkyheader.core.animator.AnimatorBuilder;
import it.carlom.stikkyheader.core.animator.HeaderStikkyAnimator;

import java.util.ArrayList;
import java.util.TimeZone;

public class WeightFragment extends Fragment implements
								OnTimeSpanRangeChangedListener, PremiumStatusHandler.PremiumWatcher {

	/**
	 * Tag used to find the statistics child fragment again, so an instance the child manager
	 * already holds is reused instead of recreated.
	 */
	private static final String FRAGMENT_TAG_STATISTICS = "Statistics";

	/**
	 * Reloaded in every onResume; its units decide how weights are formatted in the header
	 * statistics and in each row.
	 */
	private UserProfile userProfile;

	private static final String LOG_TAG = "WeightFragment";
	/**
	 * The application context outlives the activity, so the service bind and unbind both go
	 * through it.
	 */
	private Context mApplicationContext;

	/**
	 * Kept across view recreation, because onCreateView reuses a non-null adapter rather than
	 * building a new one.
	 */
	private CheckInsCursorListAdapter mCursorAdapter;

	/**
	 * Latest non-null query result; stays null until the first result, and is reset to null when
	 * results arrive with no list to show them.
	 */
	private CheckInsCursor mCursor;

	/**
	 * Set to null in onDestroyView after unbinding; both service callbacks check it, to return
	 * early or to skip rebinding.
	 */
	private ServiceConnection mServiceConnection;

	private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryResultsListener;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; onRefresh and
	 * runAsyncQuery do nothing while it is null.
	 */
	private CheckInsSyncService mSyncService;

	/**
	 * Raised only around changeCursor in the query listener, so the observer's onChanged does not
	 * start a new query from results just delivered.
	 */
	private boolean mIgnoreOnDataSetChanged = false;

	/**
	 * When true at connect time, onServiceConnected clears it and calls onRefresh.
	 */
	private boolean mLoadNewest = false;

	/**
	 * mCachedCanLoadOlder is refreshed from the service's canLoadOlder before each runAsyncQuery.
	 */
	private boolean mRefreshInProgress = true, mCachedCanLoadOlder = true;

	/**
	 * Changed only by premium-status updates that carry a non-null status.
	 */
	private boolean isPremium = false;

	private CheckInListViewBinder mCheckInListViewBinder;

	private ListView mInsightsListView;

	/**
	 * Rebuilt in onResume and on every premium update; the three time-span callbacks delegate to
	 * it.
	 */
	private OnTimeSpanRangeChangedListener mTimeSpanRangeChangedListener;

	/**
	 * Rebuilt on each addInsights call and passed as arguments only when a new statistics fragment
	 * is created.
	 */
	private ArrayList<InsightsStatistic> mInsightsStatistics;
	private View fragmentView;

	/**
	 * Held false for about one second after each onResume; during that time
	 * shouldChangeTimeSpanRangeController returns false.
	 */
	private boolean isLoaded = false;

	/**
	 * Registered on every adapter built by createCheckInsAdapter. Both a change and an
	 * invalidation run a query, but only when both adapter and cursor exist and the ignore flag is
	 * down.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			reQueryIfPossible();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			reQueryIfPossible();
		}

		private void reQueryIfPossible() {
			if (!mIgnoreOnDataSetChanged && mCursorAdapter != null
					&& mCursor != null) {
				runAsyncQuery();
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		fragmentView = inflater.inflate(R.layout.fragment_weight_insight,
				container, false);
		Context context = fragmentView.getContext();

		// The binder creates and fills the rows for the adapter's getView and also supplies the
		// list divider.
		mCheckInListViewBinder = new WeightCheckInListViewBinder();

		mInsightsListView = (ListView) fragmentView
				.findViewById(R.id.list_view_insights);
		mInsightsListView.setHeaderDividersEnabled(true);

		Drawable drawable = mCheckInListViewBinder
				.createSeparatorDrawable(context);
		// The default divider is replaced only when the binder returns a drawable; the divider
		// height is 1 pixel.
		if (drawable != null) {
			mInsightsListView.setDivider(drawable);
			mInsightsListView.setDividerHeight(1);
		}

		// The cursor may still be null here. The loader set next is null until the service
		// connects, and onServiceConnected sets it again at that point.
		mCursorAdapter = mCursorAdapter != null ? mCursorAdapter
				: createCheckInsAdapter(getActivity(), mCursor);
		mCursorAdapter.setCheckInsFragmentsLoader(mSyncService);
		mInsightsListView.setAdapter(mCursorAdapter);

		View footerView = inflater
				.inflate(R.layout.footer_food_diary, null, false);
		mInsightsListView.addFooterView(footerView);

		final View headerView = fragmentView.findViewById(R.id.headerView);

		final CenteredCustomFontView back = (CenteredCustomFontView) fragmentView
				.findViewById(R.id.toolbar_back_arrow);
		// The back control is a custom-font view whose text is an icon glyph looked up by the name
		// "arrow_left".
		back.setText(MaterialDesignIconMap.getInstance().get("arrow_left")
				.toString());

		if (back != null)
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		Button btnLog = (Button) fragmentView.findViewById(R.id.btnRecord);
		if (btnLog != null)
			btnLog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the resolver for the "weight" activity definition in "LOG" mode.
					ActivityDefinition weightDefinition = ActivityDefinitionsProvider
							.getInstance().getActivityForType("weight", null);
					UserActivityResolverActivity.start(getActivity(),
							weightDefinition, null, "LOG");
				}
			});

		// Pins headerView to the top of the list and lets it shrink no lower than 77dp converted
		// to pixels. Touches on the area behind the header do not reach the list.
		StikkyHeaderBuilder.stickTo(mInsightsListView)
				.setHeader(headerView)
				.minHeightHeader(
						Utils.getInstance(getActivity()).dp2px((int) 77))
				.animator(mMaterialLikeAnimator)
				.allowTouchBehindHeader(false).build();

		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the fragment to be attached, since getActivity supplies the context.
		mApplicationContext = getActivity().getApplicationContext();

		mOnQueryResultsListener = new OnQueryResultsListenerImplementation();
		mServiceConnection = new ServiceConnectionImplementation();
		// BIND_AUTO_CREATE starts the service if needed; BIND_IMPORTANT and BIND_ABOVE_CLIENT
		// raise its priority relative to this client.
		mApplicationContext.bindService(new Intent(mApplicationContext,
						CheckInsSyncService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
						| Context.BIND_ABOVE_CLIENT);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Once the connection is nulled, later callbacks on it return early or skip rebinding.
		if (mServiceConnection != null) {
			mApplicationContext.unbindService(mServiceConnection);
			mServiceConnection = null;
		}
	}

	/**
	 * Called when observed object change is detected
	 *
	 * @param observed
	 *            - observed premium status source
	 * @param object
	 *            - changed object
	 */
	@Override
	public void update(LooperAwareObservable<PremiumStatus> observed,
					   PremiumStatus object) {
		// A null status keeps the previous isPremium, but the listener is rebuilt in either case.
		if (object != null) {
			isPremium = PremiumStatus.isPremium(object);
		}
		setTimeSpanRangeChangedListener();
	}

	private void setTimeSpanRangeChangedListener() {
		// The factory's listener prompts an upgrade to the given package and needs resources, so
		// the fragment must be attached.
		mTimeSpanRangeChangedListener = TimeSpanChangeListenerFactory
				.promptingUpgradeTo("com.tellalio.android.argus")
				.create(getResources());
	}

	@Override
	public void onPause() {
		// Pairs with addPremiumObserver in onResume, so premium updates arrive only while the
		// fragment is resumed.
		PremiumStatusHandler.removePremiumObserver(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		PremiumStatusHandler.addPremiumObserver(this);
		UserProfileRetriever mProfileRetriever = new UserProfileRetriever();
		// Force-retrieved before addInsights, which reads the units from this profile.
		userProfile = mProfileRetriever
				.forceRetrieve(UserProfileSources.LOGGED);
		// Reset on each resume; the handler is created on the main thread here, so the runnable
		// sets the flag on that thread after 1000 ms.
		isLoaded = false;
		super.onResume();
		setTimeSpanRangeChangedListener();
		// Each call appends two new containers to the header and replaces the fragment in the
		// list_view_header container.
		addInsights();
		// Does nothing before the service connects; in that case the first query comes from
		// onServiceConnected, because mCursor is still null.
		onRefresh();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isLoaded = true;
			}
		}, 1000);

	}

	/**
	 * Does nothing before onCreateView sets fragmentView. All three statistics use the "value"
	 * column with one formatter in the profile's units, so userProfile must be non-null here.
	 */
	void addInsights() {

		if (fragmentView != null) {
			final WeightFormatter weightFormatter = new WeightFormatter();
			weightFormatter.setUnitsType(userProfile.getUnitsOrDefault());
			mInsightsStatistics = new ArrayList<InsightsStatistic>();
			mInsightsStatistics.add(new InsightsStatistic(getString(com.tellalio.android.argus.R.string.insights_title_average_weight),
					StatisticMethod.AVERAGE, StatisticType.VALUE, "value", weightFormatter));
			mInsightsStatistics.add(new InsightsStatistic(
					getString(com.tellalio.android.argus.R.string.insights_title_high_weight),
					StatisticMethod.MAX, StatisticType.VALUE, "value", weightFormatter));
			mInsightsStatistics.add(new InsightsStatistic(
					getString(com.tellalio.android.argus.R.string.insights_title_low_weight),
					StatisticMethod.MIN, StatisticType.VALUE, "value", weightFormatter));

			LinearLayout headerContainer = (LinearLayout) fragmentView
					.findViewById(R.id.header_insight_container);
			addInsightStatistics(headerContainer, getActivity());
		}
	}

	/**
	 * Requests all "weight" check-ins; the results reach mOnQueryResultsListener. Unlike
	 * runAsyncQuery, it does not refresh mCachedCanLoadOlder.
	 */
	public void onRefresh() {
		Log.d(LOG_TAG, "onRefresh()");
		if (mSyncService != null) {
			mSyncService.queryCheckInsByTypeAsynchronously("weight", null,
					mOnQueryResultsListener);
		}
	}

	@Override
	public boolean shouldChangeTimeSpanRangeController(Activity activity,
													   InsightsStatisticsFragment fragment,
													   @Nullable TimeSpanRangeController forController) {
		// Changes are refused until the one-second delay after onResume has passed.
		return isLoaded ? mTimeSpanRangeChangedListener.shouldChangeTimeSpanRangeController(activity, fragment, forController): false;
	}

	@Override
	public void onChangeTimeSpanRangeController(Activity activity,
												InsightsStatisticsFragment fragment,
												@Nullable TimeSpanRangeController toController) {
		mTimeSpanRangeChangedListener.onChangeTimeSpanRangeController(activity,
				fragment, toController);
	}

	@Override
	public void setupTimeSpanRangeViewForController(Activity activity,
													InsightsStatisticsFragment fragment,
													@Nullable TimeSpanRangeController controller,
													Checkable checkable) {
		// Skipped when no listener has been built yet.
		if (mTimeSpanRangeChangedListener != null) {
			mTimeSpanRangeChangedListener
					.setupTimeSpanRangeViewForController(activity, fragment,
							controller, checkable);
		}
	}

	private void addInsightStatistics(LinearLayout headerContainer,
			Context context) {

		// Both containers are full width and wrap their content height. Only the first, with id
		// list_view_header, receives a fragment here; the blog container is added empty.
		FrameLayout headerFragmentContainer = new FrameLayout(context);
		headerFragmentContainer.setId(R.id.list_view_header);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		headerFragmentContainer.setLayoutParams(linearLayoutParams);
		headerContainer.addView(headerFragmentContainer);

		FrameLayout headerBlogContainer = new FrameLayout(context);
		headerBlogContainer.setId(R.id.list_view_header_blog);
		linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		headerBlogContainer.setLayoutParams(linearLayoutParams);
		headerContainer.addView(headerBlogContainer);

		// A fragment found by tag keeps the arguments it was created with; only a new one gets
		// this fragment as its span-range listener and the statistics just built.
		Fragment statFragment = getChildFragmentManager().findFragmentByTag(
				FRAGMENT_TAG_STATISTICS);
		if (statFragment == null) {
			statFragment = new InsightsStatisticsFragment();
			((InsightsStatisticsFragment) statFragment)
					.setAddTintToDateSelector(false);
			((InsightsStatisticsFragment) statFragment)
					.setOnInsightStatisticsFragmentSpanRangeControllerChangeListener(this);
			statFragment.setArguments(InsightsStatisticsFragment
					.newArguments(false, "weight", null, mInsightsStatistics,
							null));
		}
		replaceFragment(statFragment, R.id.list_view_header,
				FRAGMENT_TAG_STATISTICS);
	}

	private void replaceFragment(Fragment fragment, int containerResourceId,
			String tag) {
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		// replace removes whatever the container holds before adding the fragment; commit runs the
		// transaction later on the main thread.
		transaction.replace(containerResourceId, fragment, tag);
		transaction.commit();
	}

	private class WeightCheckInListViewBinder extends CheckInListViewBinder {

		@Override
		public WeightViewHolder createView(LayoutInflater layoutInflater,
				ViewGroup parent) {

			// Runs before the inherited tint helper is read below, just as renderView calls it
			// before the date formats are used.
			ensureFieldsAreInitialized(layoutInflater.getContext());
			View rootView = layoutInflater.inflate(
					R.layout.insights_list_item, parent, false);
			WeightViewHolder viewHolder = new WeightViewHolder(rootView);


            // The go-to icon uses the control-normal colour for its first two colour arguments and
            // black for the third.
            int controlNormal = mTintDrawableHelper.getControlNormalColor();
			final Drawable drawable = mTintDrawableHelper.getControlDrawable(controlNormal,
					controlNormal, layoutInflater.getContext().getResources().getColor(android.R.color.black), R.drawable.button_go_to_mtrl_am_alpha);

            viewHolder.goToUriImageButton.setImageDrawable(drawable);
			((View) viewHolder.noteCheckable).setEnabled(false);
			viewHolder.sleeptimeIcons.setVisibility(View.GONE);
			return viewHolder;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.tellalio.android.argus.insights.CheckInListViewBinder
		 *      #renderView(com.tellalio.android.argus.api.model.ICheckIn,
		 *      com.tellalio.android.argus.insights
		 *      .CheckInListViewBinder.CheckInViewHolder)
		 */
		@Override
		public void renderView(@Nullable ICheckIn checkin,
				CheckInViewHolder checkInViewHolder) {
            // Built for each rendered row; with no profile it keeps its own default units.
            WeightFormatter mFormatter = new WeightFormatter();
			if (userProfile != null) {
				mFormatter.setUnitsType(userProfile.getUnitsOrDefault());
            }else{
				Log.d("User Profile is null!!");
            }

			WeightViewHolder viewHolder = (WeightViewHolder) checkInViewHolder;
			ensureFieldsAreInitialized(viewHolder.rootView.getContext());

			// A null check-in clears the recycled row, so values from an earlier item do not
			// remain.
			if (checkin == null) {
				viewHolder.titleTextView.setText(null);
				viewHolder.subtitleTextView.setText(null);
				viewHolder.descriptionTextView.setText(null);
				viewHolder.noteCheckable.setChecked(false);
			} else {
				// The shared date formats take each check-in's own time zone before the inherited
				// getFormattedTimestamp formats its timestamp.
				TimeZone timeZone = DateUtils.establishTimeZone(checkin);
				mCurrentYearDateFormat.setTimeZone(timeZone);
				mOtherYearDateFormat.setTimeZone(timeZone);
				long timestamp = checkin.getTimeStamp();
				viewHolder.titleTextView
						.setText(mFormatter.format(checkin.getValue()));
				String formattedDescription = getFormattedTimestamp(timestamp);
				viewHolder.descriptionTextView.setText(formattedDescription);
				// Checked only when the note is non-empty.
				viewHolder.noteCheckable
						.setChecked(!TextUtils.isEmpty(checkin.getNote()));

				new TintDrawableHelper(getActivity());

				viewHolder.space.setVisibility(View.GONE);

			}
		}

		@Override
		public CharSequence getUnsyncedItemsText(Context context,
				int unsyncedItemsCount) {
			// The count is passed twice: once to pick the plural form and once to fill its
			// placeholder, so 1 picks the singular form with "1".
			return context
					.getResources()
					.getQuantityString(
							R.plurals.unsynced_items_instant_heart_rate,
							unsyncedItemsCount, unsyncedItemsCount);
		}

		@Override
		protected int getEmptyViewMessageId() {
			return R.string.message_empty_insights_heartrate;
		}

		@Override
		protected int getEmptyViewLayoutId() {
			return R.layout.clean_slate_insights;
		}

		@Override
		protected int getEmptyViewDrawableId() {
			return R.drawable.heartrate_measurement_mockup;
		}

		/**
		 * Looks up each child view once per inflated row, so recycled rows skip findViewById.
		 */
		private class WeightViewHolder extends CheckInViewHolder {

			public final TextView titleTextView;
			public final TextView subtitleTextView;
			public final TextView descriptionTextView;
			public final android.widget.Checkable noteCheckable;
			public final ImageButton goToUriImageButton;
			public final View space;
			public final View sleeptimeIcons;

			public WeightViewHolder(View rootView) {
				super(rootView);

				this.titleTextView = (TextView) rootView
						.findViewById(R.id.text_view_title);
				this.subtitleTextView = (TextView) rootView
						.findViewById(R.id.text_view_subtitle);
				this.descriptionTextView = (TextView) rootView
						.findViewById(R.id.text_view_description);
				this.noteCheckable = (android.widget.Checkable) rootView
						.findViewById(R.id.checkable_note);
				this.goToUriImageButton = (ImageButton) rootView
						.findViewById(R.id.img_go_to);
				this.space = rootView.findViewById(R.id.space);
				this.sleeptimeIcons = rootView
						.findViewById(R.id.sleeptime_icons_container);
			}
		}
	}

	private class OnQueryResultsListenerImplementation implements
			CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> {

		/**
		 * Counts consecutive null results; any non-null result resets it to zero.
		 */
		private int mRetryCount = 0;

		@Override
		public void onQueryResults(CheckInsCursor checkInsCursor) {
			if (checkInsCursor == null) {
				// A null cursor triggers a new query at most three times in a row. After nulls 1,
				// 2 and 3 the count reaches 3, so a fourth null stops the retries.
				if (mRetryCount < 3) {
					runAsyncQuery();
					mRetryCount++;
				}
			} else {
				mRetryCount = 0;

				mCursor = checkInsCursor;
				if (mCursorAdapter != null) {
					// The flag is raised only around changeCursor, so observer callbacks fired by
					// the swap do not start another query.
					mIgnoreOnDataSetChanged = true;
					mCursorAdapter.changeCursor(mCursor);
					mIgnoreOnDataSetChanged = false;
				} else if (mInsightsListView != null) {
					// With a list but no adapter yet, a new adapter is built around the cursor,
					// and mCachedCanLoadOlder is reset to true.
					mCachedCanLoadOlder = true;
					mCursorAdapter = createCheckInsAdapter(mInsightsListView
							.getContext(), mCursor);
				} else {
					// No list to show the results in, so release the cursor
					if (!mCursor.isClosed()) {
						mCursor.close();
					}
					mCursor = null;
				}

				if (!mRefreshInProgress && mCursor == null) {
				}
			}
		}
	}

	private void runAsyncQuery() {
		// Reads both fields once, so the null check and the calls use the same references.
		CheckInsSyncService service = mSyncService;
		CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> onQueryResultsListener = mOnQueryResultsListener;
		if (service != null && onQueryResultsListener != null) {
			Log.d(LOG_TAG, "runAsyncQuery() executed");
			// Read before the query starts, so the cached value reflects the service state at
			// request time.
			mCachedCanLoadOlder = service.canLoadOlder();

			service.queryCheckInsByTypeAsynchronously("weight", null, onQueryResultsListener);
		}
	}

	private class CheckInsCursorAdapter extends CheckInsCursorListAdapter {
		private LayoutInflater mLayoutInflater;

		public CheckInsCursorAdapter(Context context, CheckInsCursor cursor) {
			super(context, cursor);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckInListViewBinder.CheckInViewHolder viewHolder;
			// A new row stores its holder as the view tag and gets the click listener once;
			// recycled rows fetch the holder back from the tag.
			if (convertView == null) {
				viewHolder = mCheckInListViewBinder.createView(
						mLayoutInflater, parent);
				viewHolder.rootView.setTag(viewHolder);
				viewHolder.rootView.setOnClickListener(mOnItemClickListener);
			} else {
				viewHolder = (CheckInListViewBinder.CheckInViewHolder) convertView.getTag();
			}
			// Updated on every bind, so the click listener reads the position the recycled row
			// currently shows.
			viewHolder.setPosition(position);
			ICheckIn checkin = getItem(position);
			mCheckInListViewBinder.renderView(checkin, viewHolder);

			return viewHolder.rootView;
		}

		private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The item is resolved through mCursorAdapter at the holder's position; a click
				// does nothing when the adapter or the item is null.
				CheckInListViewBinder.CheckInViewHolder viewHolder = (CheckInListViewBinder.CheckInViewHolder) view
						.getTag();
				if (mCursorAdapter != null) {
					ICheckIn checkIn = mCursorAdapter.getItem(viewHolder
							.getPosition());
					if (checkIn != null) {
						CheckinDetailActivity.start(checkIn);
					}
				}
			}
		};
	}

	private class ServiceConnectionImplementation implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d(LOG_TAG,
					"ServiceConnection.onServiceConnected(ComponentName, IBinder)");
			// Returns early when onDestroyView has already released the connection.
			if (mServiceConnection == null) {
				return;
			}
			// The binder is cast to CheckInsSyncServiceBinder, so the bound service must return
			// that type.
			CheckInsSyncService syncService = ((CheckInsSyncServiceBinder) binder)
					.getService();
			mSyncService = syncService;
			// onCreateView may have run before the connection and passed a null loader, so the
			// adapter gets the service here.
			if (mCursorAdapter != null) {
				mCursorAdapter
						.setCheckInsFragmentsLoader(((CheckInsSyncServiceBinder) binder)
								.getService());
			}

			// The first query starts here when no cursor has arrived yet.
			if (mCursor == null) {
				runAsyncQuery();
			}

			CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> onQueryResultsListener = mOnQueryResultsListener;
			if (mLoadNewest && syncService != null
					&& onQueryResultsListener != null) {
				mLoadNewest = false;
				onRefresh();
			}
			return;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(LOG_TAG,
					"ServiceConnection.onServiceDisconnected(ComponentName)");
			// Drops the service and the adapter's loader, then binds again with the same flags
			// while the connection is still held.
			mSyncService = null;
			if (mCursorAdapter != null) {
				mCursorAdapter.setCheckInsFragmentsLoader(null);
			}
			if (mServiceConnection != null) {
				mApplicationContext
						.bindService(
								new Intent(mApplicationContext,
										CheckInsSyncService.class),
								mServiceConnection, Context.BIND_AUTO_CREATE
										| Context.BIND_IMPORTANT
										| Context.BIND_ABOVE_CLIENT);
			}
		}

	}

	public static Fragment newInstance(){
		// An empty argument bundle; the fragment reads no arguments.
		Bundle args = new Bundle();

		Fragment fragment = new WeightFragment();
		fragment.setArguments(args);

		return fragment;
	}


	private CheckInsCursorListAdapter createCheckInsAdapter(Context context,
			CheckInsCursor cursor) {
		CheckInsCursorAdapter checkInsCursorListAdapter = new CheckInsCursorAdapter(context, cursor);
		// Every adapter built here re-queries through mDataSetObserver.
		checkInsCursorListAdapter
				.registerDataSetObserver(mDataSetObserver);
		return checkInsCursorListAdapter;
	}

    //Animations
	private HeaderStikkyAnimator mMaterialLikeAnimator = new HeaderStikkyAnimator() {

		@Override
		public AnimatorBuilder getAnimatorBuilder() {
			// fade the insights header while the list scrolls
			return AnimatorBuilder
					.create()
					.applyFade(
							getHeader().findViewById(
									R.id.header_insight_container),
							0.0f);
		}

		@Override
		protected void onAnimatorReady() {
			super.onAnimatorReady();
		}

		@Override
		public void onScroll(int y) {
			super.onScroll(y);

			Button btnRecord = (Button) getHeader()
					.findViewById(R.id.btnRecord);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) btnRecord
					.getLayoutParams();
			// The bottom margin becomes max(dp2px(40) + y/2, dp2px(2)), using integer halving. For
			// example, where 40dp is 120px, y = -100 gives 70px, and y = -300 gives -30px, which
			// is raised to the 2dp floor.
			param.setMargins(
					param.leftMargin,
					param.topMargin,
					param.rightMargin,
					Math.max(
							Utils.getInstance(getActivity())
									.dp2px(40)
									+ y / 2,
							Utils.getInstance(getActivity()).dp2px(
									2)));
			btnRecord.setLayoutParams(param);

		}
	};

}
