/*
 * Shows the user's check-in timeline as a grid of hexagon tiles, fed by a bound sync service.
 * onCreate binds the service, and once the binder exists and the fragment is started and visible,
 * runAsyncQuery asks the service for a TimelineCursor. The query listener hands that cursor to
 * CheckInsAdapter, or keeps it until onRetrieved delivers the user profile and builds the adapter.
 * Pull-to-refresh and the connection callback page in newer data with loadNewest, and fillView
 * pages in older data with loadOlder. Server deep-link tiles and locally created tiles are merged
 * with the cursor's first section, and a live steps tile animates its count from broadcasts.
 */
package com.tellalio.android.argus.check_ins;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.DeepLinkTimelineObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.api.request.NotificationTimelineObjectsRequest;
import com.tellalio.android.argus.api.request.WeatherRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.adapters.BaseTimelineCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;
import com.tellalio.android.argus.check_ins.adapters.TimelineCursorCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.decorator_factories.EmptyHexagonFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.BaseTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.MultilineTextTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.TitleSubtitleBackgroundImageTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sql.SQLTimelineCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.timeline.DescendingTimestampTimelineObjectComparator;
import com.tellalio.android.argus.check_ins.timeline.LocalTimelineObjectsCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineCursor;
import com.tellalio.android.argus.check_ins.timeline.objects.DayTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.transformers.CaloriesCache;
import com.tellalio.android.argus.check_ins.timeline.transformers.CaloriesTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.ConsumedCaloriesTransformer;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexagonCollectionViewLayout;

import hell.views.CollectionView;
import hell.views.ItemPath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * Acts as the swipe refresh listener, as the calories cache observer through update, and as the
 * profile retriever callback through onRetrieved. The instance is retained across activity
 * recreation, so view fields are cleared in onDestroyView and service fields in onDestroy.
 */
public class CheckInsFragment extends TitledFragment
		implements SwipeRefreshLayout.OnRefreshListener, Observer<List<ICheckIn>>, UserProfileRetriever.UserRetrieveListener {
	private static final String LOG_TAG = "CheckInsFragment";
	/**
	 * Packed colour passed to the empty-hexagon filler and to the item view factories as the tile
	 * background.
	 */
	private static final int BACKGROUND_COLOR_TILE = -1578516;

	/**
	 * Created in onCreate and nulled in onDestroy; runAsyncQuery, onRefresh and the connection
	 * callback copy these into locals and skip the call when they are null.
	 */
	private CheckInsSyncService.OnQueryResultsListener<TimelineCursor> mOnQueryResultsListener;
	private CheckInsSyncService.OnLoadResultsListener mOnLoadMoreResultsListener;
	private CheckInsSyncService.OnLoadResultsListener mOnLoadNewerResultsListener;
	private ServiceConnection mServiceConnection;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onDestroy; readers
	 * copy it into a local before use.
	 */
	private CheckInsSyncServiceBinder mSyncServiceBinder;
	/**
	 * Last successful server response; createCheckInsAdapter seeds every new adapter with it so
	 * server tiles survive adapter rebuilds.
	 */
	private List<DeepLinkTimelineObject> mServerTimelineObjects;
	/**
	 * True from onStart to onStop; runAsyncQuery refuses to query while it is false.
	 */
	private boolean mRunningInForeground = false;
	/**
	 * Set by onStart and consumed by whichever of onStart or onServiceConnected first has a
	 * service, so one loadNewest refresh runs per start.
	 */
	private boolean mLoadNewest = false;
	/**
	 * Mirrors the spinner state, and while true it also stops fillView and the query listener from
	 * requesting another older page.
	 */
	private boolean mRefreshInProgress;
	private CheckInsAdapter mCursorAdapter;
	private CollectionView mCollectionView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private HexagonDimension mHexagonDimension;
	/**
	 * Registered in onCreateView and removed in onDestroyView; it pushes each new profile into the
	 * adapter, which then reapplies the units only if they changed.
	 */
	private Observer<UserProfile> mUserProfileChangeObserver = new Observer<UserProfile>() {
		@Override
		public void update(LooperAwareObservable<UserProfile> observable, UserProfile data) {
			if(mCursorAdapter != null) {
				mCursorAdapter.setUserProfile(data);
				mCursorAdapter.onUserProfileChanged();
			}
		}
	};
	private TimelineCursor mCursor;
	private Context mApplicationContext;
	private long mWeatherRequestDate;
	private UserProfile mUserProfile;

	/**
	 * Maps the tapped view to its item path and timeline object, then takes one action: open the
	 * deep link URL, show details for the object's check-ins, or, for a drink tile with no
	 * check-ins, open the add-check-in screen for its type and subtype. Any failure, including a
	 * stale path, is logged instead of thrown into the click dispatch.
	 */
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View itemView) {
			ItemPath itemPath = null;
			try {
				FragmentActivity activity = getActivity();
				if(mCollectionView != null && activity != null) {
					itemPath = mCollectionView.getItemPathOfView(itemView);
					// isDataValid prevents lookups while the adapter has no cursor, for example
					// between cleanUpAfterCursor and the next query result.
					if(mCursorAdapter != null && mCursorAdapter.isDataValid()) {
						TimelineObject timelineObject = mCursorAdapter.getTimelineObject(itemPath);
						if(timelineObject != null) {
							if(timelineObject instanceof DeepLinkTimelineObject) {
								ParseDeepLinkActivity.launchDeepLinkActivity(activity, ((DeepLinkTimelineObject) timelineObject).getUrl());
							} else {
								List<ICheckIn> checkIns = timelineObject.getAssociatedCheckIns();
								if (checkIns != null && !checkIns.isEmpty()) {
									CheckinDetailActivity.start(checkIns);
								}
								else if ("drink".equals(timelineObject.getType())) {
									ActivityDefinitionsProvider activityDefinitions = ActivityDefinitionsProvider.getInstance();
									ActivityDefinition addCheckInActivityDefinition = activityDefinitions.
											getActivityForType(timelineObject.getType(), timelineObject.getSubtype());
									if (addCheckInActivityDefinition != null) {
										ParseDeepLinkActivity.launchAddCheckInActivity(activity, addCheckInActivityDefinition);
									}
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				Log.e(LOG_TAG, "Could not launch activity for item path "+itemPath+"!", e);
			}
		}
	};
	/**
	 * Quick-add button on a drink tile. It builds a CheckIn with the tile's type and subtype and
	 * value 1, and sends it to the sync service as an INSERT command through startService, so the
	 * insert does not depend on mSyncServiceBinder.
	 */
	private View.OnClickListener mOnConsumableButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View consumableView) {
			Activity activity = getActivity();
			if (activity != null && mCollectionView != null && mCursorAdapter != null) {
				ItemPath itemPath = mCollectionView.getItemPathOfView(consumableView);
				if (itemPath != null) {
					try {
						TimelineObject consumable = mCursorAdapter.getTimelineObject(itemPath);
						if (consumable != null) {
							CheckIn newCheckIn = new CheckIn(consumable.getType(), consumable.getSubtype());
							newCheckIn.setValue(1d);
							Intent insertCheckInIntent = new Intent(activity, CheckInsSyncService.class);
							insertCheckInIntent.putExtra("ACTION TYPE", "INSERT");
							insertCheckInIntent.putExtra("CHECK IN", newCheckIn);
							activity.startService(insertCheckInIntent);
						} else {
							Log.e(LOG_TAG, "Could not execute consumable action due to invalid timeline object!");
						}
					} catch (Throwable e) {
						Log.e(LOG_TAG, "Could not execute consumable action for item path "+itemPath+"!", e);
					}
				} else {
					Log.e(LOG_TAG, "Could not execute consumable action due to invalid item path!");
				}
			}
		}
	};
	/**
	 * Root inflated in onCreateView; onRetrieved uses it to look up the collection view again when
	 * that field has been cleared.
	 */
	private View view;
	/**
	 * On success the list is stored and, if not null, pushed into the adapter, whose
	 * setServerTimelineObjects also stops the spinner. On failure only the spinner is stopped,
	 * guarded by ContextUtils.isAttachedToNotFinishing.
	 */
	private API.OnAPIAsyncResponse<List<DeepLinkTimelineObject>> mOnServerTimelineObjectsListener =
			new API.OnAPIAsyncResponse<List<DeepLinkTimelineObject>>() {
		@Override
		public void onAPIRequestSuccess(APIRequest<List<DeepLinkTimelineObject>> request,
										 List<DeepLinkTimelineObject> response) {
			mServerTimelineObjects = response;
			if(mServerTimelineObjects != null && mCursorAdapter != null) {
				mCursorAdapter.setServerTimelineObjects(mServerTimelineObjects);
			}
		}

		@Override
		public void onAPIRequestFailure(APIRequest<List<DeepLinkTimelineObject>> request, APIException exception) {
			mRefreshInProgress = false;
			if(ContextUtils.isAttachedToNotFinishing(CheckInsFragment.this)) {
				if(mSwipeRefreshLayout != null) {
					mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
				}
			}
			Log.w(LOG_TAG, "Could not load server timeline objects!", exception);
		}
	};
	/**
	 * Last answer from the service's canLoadOlder. While it is true, getSectionsCount hides the
	 * cursor's last section and fillView may request an older page. It starts true, so the first
	 * render assumes more history exists.
	 */
	private boolean mCachedCanLoadOlder = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate(Bundle)");
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		mOnQueryResultsListener = new OnQueryResultsListenerImplementation();
		mOnLoadMoreResultsListener = new OnLoadMoreResultsListenerImplementation();
		mOnLoadNewerResultsListener = new OnLoadNewerResultsListenerImplementation();
		mServiceConnection = new ServiceConnectionImplementation();
		mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE |
						Context.BIND_ABOVE_CLIENT |
						Context.BIND_IMPORTANT);
		// Server tiles are requested only when none are held yet; onRefresh fetches them again on
		// demand.
		if(mServerTimelineObjects == null) {
			API.getInstance().asyncCallRequest(new NotificationTimelineObjectsRequest(),
					mOnServerTimelineObjectsListener);
		}

		// Calorie changes are delivered on this thread's looper, and update forwards them to the
		// adapter.
		CaloriesCache.getInstance().addObserver(this, Looper.myLooper());
	}

	@Override
	public void onAttach(Context context) {
		Log.d(LOG_TAG, "onAttach(Activity)");
		super.onAttach(context);
		mApplicationContext = context.getApplicationContext();
	}

	/**
	 * Falls back in order from the laid-out width to the measured width, then to the screen width
	 * in pixels, because the container may be null or not yet laid out. Example: a container with
	 * width 0 and measured width 0 on a 1080-pixel-wide screen gives 1080.
	 */
	private int getWidth(View container) {
		int containerWidth = 0;
		if(container != null) {
			containerWidth = container.getWidth();
			if(containerWidth == 0) {
				containerWidth = container.getMeasuredWidth();
			}
		}
		if(containerWidth == 0) {
			DisplayMetrics configurationMetrics = mApplicationContext.getResources().getDisplayMetrics();
			containerWidth = configurationMetrics.widthPixels;
		}
		return containerWidth;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView(LayoutInflater, ViewGroup, Bundle)");
		UserProfileManager.addLoggedUserProfileChangeObserver(mUserProfileChangeObserver);
		UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
		userProfileRetriever.setRetrieveListener(this);
		userProfileRetriever.retrieveCurrentProfile();

		view = inflater.inflate(R.layout.fragment_check_ins, container, false);
		mCollectionView = (CollectionView) view.findViewById(R.id.collection_view);
		// Tile size follows the container width, so the grid fits the page.
		mHexagonDimension = new HexagonDimension(getWidth(container));
		EmptyHexagonFactory emptyHexagonFactory = new EmptyHexagonFactory(mHexagonDimension, BACKGROUND_COLOR_TILE);
		mCollectionView.setLayout(new HexagonCollectionViewLayout(true, mHexagonDimension, emptyHexagonFactory));

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		// Restores the spinner, since a refresh can still be running when the retained fragment
		// gets a new view.
		mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		return view;
	}

	@Override
	public void onStart() {
		Log.d(LOG_TAG, "onStart()");
		super.onStart();
		mLoadNewest = true;
		mRunningInForeground = true;
		runAsyncQuery();
		final CheckInsSyncServiceBinder serviceBinder = mSyncServiceBinder;
		if(mLoadNewest && serviceBinder != null && mOnQueryResultsListener != null) {
			CheckInsSyncService checkInsFragmentsLoader = serviceBinder.getService();
			setServiceToTransformers(checkInsFragmentsLoader);
			if(checkInsFragmentsLoader != null) {
				mLoadNewest = false;
				onRefresh();
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Log.d(LOG_TAG, "setUserVisibleHint(boolean): " + isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
		if(mRunningInForeground && isVisibleToUser) {
			runAsyncQuery();
		} else {
			cleanUpAfterCursor();
		}
	}

	@Override
	public void onStop() {
		Log.d(LOG_TAG, "onStop()");
		mRunningInForeground = false;
		super.onStop();
		cleanUpAfterCursor();
	}

	/**
	 * Detaches the cursor from the adapter before closing it, so the adapter never reads a closed
	 * cursor. It closes the cursor only if it is still open, and mCursor is null afterwards, which
	 * lets onServiceConnected requery.
	 */
	private void cleanUpAfterCursor() {
		if(mCursorAdapter != null) {
			mCursorAdapter.changeCursor(null);
		}
		if(mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}

	@Override
	public void onDestroyView() {
		Log.d(LOG_TAG, "onDestroyView()");
		super.onDestroyView();
		UserProfileManager.deleteLoggedUserProfileChangeObserver(mUserProfileChangeObserver);
		mCollectionView = null;
		cleanUpAfterCursor();
		mCursorAdapter = null;
		mSwipeRefreshLayout = null;
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy()");
		super.onDestroy();
		CaloriesCache.getInstance().deleteObserver(this);
		setServiceToTransformers(null);
		mApplicationContext.unbindService(mServiceConnection);
		mSyncServiceBinder = null;
		mServiceConnection = null;
		mOnQueryResultsListener = null;
		mOnLoadMoreResultsListener = null;
		mOnLoadNewerResultsListener = null;
	}

	@Override
	public void onRefresh() {
		Log.d(LOG_TAG, "onRefresh()");
		final CheckInsSyncServiceBinder serviceBinder = mSyncServiceBinder;
		final CheckInsSyncService.OnLoadResultsListener onLoadNewerResultsListener = mOnLoadNewerResultsListener;
		if(serviceBinder != null && onLoadNewerResultsListener != null) {
			mRefreshInProgress = true;
			if(mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
			}
			CheckInsSyncService checkInsFragmentsLoader = serviceBinder.getService();
			setServiceToTransformers(checkInsFragmentsLoader);
			checkInsFragmentsLoader.loadNewest(onLoadNewerResultsListener);
		}
		if(mOnServerTimelineObjectsListener != null) {
			API.getInstance().asyncCallRequest(new NotificationTimelineObjectsRequest(),
					mOnServerTimelineObjectsListener);
		}
	}

	@Override
	public String getPageTitle() {
		return "Me";
	}

	@Override
	public void setPageTitle(CharSequence newTitle) {

	}

	/**
	 * Queries only for a started, visible fragment with a bound service. canLoadOlder is sampled
	 * before the query so getSectionsCount already knows whether to hide the last section when the
	 * cursor arrives in OnQueryResultsListenerImplementation.
	 */
	private void runAsyncQuery() {
		if(mRunningInForeground && getUserVisibleHint()) {
			final CheckInsSyncServiceBinder serviceBinder = mSyncServiceBinder;
			final CheckInsSyncService.OnQueryResultsListener<TimelineCursor> onQueryResultsListener =
					mOnQueryResultsListener;
			if(serviceBinder != null && onQueryResultsListener != null) {
				CheckInsSyncService checkInsFragmentsLoader = serviceBinder.getService();
				if(checkInsFragmentsLoader != null) {
					Log.d(LOG_TAG, "runAsyncQuery() executed");
					mCachedCanLoadOlder = checkInsFragmentsLoader.canLoadOlder();
					checkInsFragmentsLoader.queryTimelineAsynchronously(onQueryResultsListener);
				}
				setServiceToTransformers(checkInsFragmentsLoader);
			}
		}
	}

	/**
	 * A null profile yields null units, which CheckInsAdapter.setUnitsType turns into
	 * UnitsType.DEFAULT.
	 */
	private CheckInsAdapter createCheckInsAdapter(UserProfile userProfile, Context context, TimelineCursor cursor) {
		CheckInsAdapter checkInsAdapter = new CheckInsAdapter(userProfile, context, cursor);
		checkInsAdapter.setUnitsType(userProfile != null ? userProfile.getUnitsOrDefault() : null);
		if (mServerTimelineObjects != null) {
			checkInsAdapter.setServerTimelineObjects(mServerTimelineObjects);
		}
		return checkInsAdapter;
	}

	@Override
	public void update(LooperAwareObservable<List<ICheckIn>> observable, List<ICheckIn> checkIns) {
		// Called by the calories cache; passes a null cursor so the adapter refreshes visible
		// calorie tiles without a requery. Before the profile arrives there is no adapter yet.
		if (mCursorAdapter != null) {
			mCursorAdapter.onDataChanged(null, checkIns);
		}
	}

	@Override
	public void onRetrieved(@Nullable UserProfile userProfile) {
		mUserProfile = userProfile;
		mCursorAdapter = mCursorAdapter != null ? mCursorAdapter : createCheckInsAdapter(mUserProfile, getContext(), mCursor);
		mCursorAdapter.setCheckInsFragmentsLoader(mSyncServiceBinder != null ? mSyncServiceBinder.getService() : null);
		if (mCollectionView == null) {
			mCollectionView = (CollectionView) view.findViewById(R.id.collection_view);
		}
		mCursorAdapter.buildAndRegisterItemViewFactoriesIntoCollectionView(mCollectionView, mHexagonDimension, BACKGROUND_COLOR_TILE);
		mCollectionView.setAdapter(mCursorAdapter);
	}

	/**
	 * Handles each cursor the service delivers. A null cursor is retried up to three times, and
	 * the counter resets on the next non-null cursor. A real cursor goes to the adapter, is kept
	 * for onRetrieved, or is closed when there is no view. Then, unless a refresh is running, the
	 * listener either requests an older page for an empty cursor or decides whether to fetch
	 * weather.
	 */
	private class OnQueryResultsListenerImplementation implements CheckInsSyncService.OnQueryResultsListener<TimelineCursor> {
		private int mRetryCount = 0;
		@Override
		public void onQueryResults(TimelineCursor checkInsCursor) {
			if(checkInsCursor == null) {
				// Retry the query a limited number of times
				if(mRetryCount < 3) {
					runAsyncQuery();
					mRetryCount ++;
				}
			} else {
				mRetryCount = 0;
				mCursor = checkInsCursor;
				if(mCursorAdapter != null) {
					mCursorAdapter.changeCursor(mCursor);
				} else if(mCollectionView != null) {
					mCachedCanLoadOlder = true;
					// Before the profile arrives the cursor is kept for onRetrieved, which builds the
					// adapter with it.
					if(mUserProfile != null) {
						mCursorAdapter = createCheckInsAdapter(mUserProfile, mCollectionView.getContext(), mCursor);
					}
				} else {
					// With no collection view there is nothing to show, so the cursor is closed
					// instead of kept.
					if(!mCursor.isClosed()) {
						mCursor.close();
					}
					mCursor = null;
				}
				if(!mRefreshInProgress) {
					boolean showWeather = true;
					// With no sections there are no tiles for fillView to trigger a load from, so
					// the first older page is requested here directly.
					if (mCursor != null && mCursor.getSectionsCount() == 0) {
						final CheckInsSyncServiceBinder serviceBinder = mSyncServiceBinder;
						CheckInsSyncService checkInsFragmentsLoader = serviceBinder != null ? serviceBinder.getService() : null;
						if (checkInsFragmentsLoader != null) {
							mCachedCanLoadOlder = checkInsFragmentsLoader.canLoadOlder();
							if (mCachedCanLoadOlder) {
								mRefreshInProgress = true;
								if (mSwipeRefreshLayout != null) {
									mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
								}
								checkInsFragmentsLoader.loadOlder(mOnLoadMoreResultsListener);
							}
						}
						setServiceToTransformers(checkInsFragmentsLoader);
					} else if (mCursor != null) {
						// Weather is requested at most once per day. The day is recorded before
						// the scan, so a weather tile found today also suppresses later scans. The
						// scan over section 0 stops at the first null item or the first item from
						// another day. Example: a last day of 100 and a today of 101 runs the
						// scan, while a second query on day 101 skips straight to showWeather
						// false. When no cursor is kept, showWeather stays true.
						long today = DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null);
						if (today != mWeatherRequestDate) {
							mWeatherRequestDate = today;
							for (int item = 0; item < mCursor.getItemsCount(0); ++item) {
								TimelineObject objectAtPath = mCursor.getObjectAtItemPath(0, item);
								if (objectAtPath == null)
									break;
								long timestamp = objectAtPath.getTimestampInDays();
								if (timestamp != today)
									break;
								if ("date".equals(objectAtPath.getType()) && "Weather".equals(objectAtPath.getSubtype())) {
									showWeather = false;
									break;
								}
							}
						} else {
							showWeather = false;
						}
					}
					// The request needs a session. On success the newest check-ins are pulled
					// through the service and the transformers get the current service.
					if (showWeather && SessionController.getDefaultSession() != null) {
						Context context = ApplicationContextProvider.getApplicationContext();
						API.getInstance()
								.asyncCallRequest(
										new WeatherRequest
												.Builder(context)
												.build(),
										new API.OnAPIAsyncResponse<Boolean>() {
											@Override
											public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
												final CheckInsSyncServiceBinder loaderServiceBinder = mSyncServiceBinder;
												CheckInsSyncService syncService = loaderServiceBinder != null ? loaderServiceBinder.getService() : null;
												if (syncService != null) {
													syncService.loadNewest(mOnLoadNewerResultsListener);
												}
												setServiceToTransformers(syncService);
											}

											@Override
											public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception) {
												// Clearing the day makes the next query result try
												// the weather request again.
												mWeatherRequestDate = 0;
											}
										});
					}
				}
			}
		}
	}

	/**
	 * Static setters: both calorie transformers reach the service only through this shared
	 * reference, so it is refreshed on each path that obtains the service and set to null in
	 * onDestroy.
	 */
	private void setServiceToTransformers(CheckInsSyncService service) {
		CaloriesTransformer.setService(service);
		ConsumedCaloriesTransformer.setService(service);
	}

	/**
	 * Older-page results only clear mRefreshInProgress, on success and failure alike, which
	 * re-enables the loadOlder trigger in fillView.
	 */
	private class OnLoadMoreResultsListenerImplementation implements CheckInsSyncService.OnLoadResultsListener {
		private void updateRefreshInProgress() {
			mRefreshInProgress = false;
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
			}
		}

		@Override
		public void onLoadResultsSuccess(CheckInsRequest request, CheckIns loadResults) {
			updateRefreshInProgress();
		}

		@Override
		public void onLoadResultsFailure(CheckInsRequest request, APIException apiException) {
			updateRefreshInProgress();
		}
	}

	/**
	 * Keeps calling loadNewest with itself while the result reports hasMore, so one refresh drains
	 * every pending newer page. Example: three pending pages lead to two more calls. The spinner
	 * stops on the last page, on failure, or when the service is gone.
	 */
	private class OnLoadNewerResultsListenerImplementation implements CheckInsSyncService.OnLoadResultsListener {
		private void updateRefreshInProgress() {
			mRefreshInProgress = false;
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
			}
		}

		@Override
		public void onLoadResultsSuccess(CheckInsRequest request, CheckIns loadResults) {
			CheckInsSyncService checkInsFragmentsLoader = mSyncServiceBinder != null ? mSyncServiceBinder.getService() : null;
			if (checkInsFragmentsLoader != null && loadResults != null && loadResults.hasMore()) {
				checkInsFragmentsLoader.loadNewest(this);
			} else {
				updateRefreshInProgress();
			}
		}

		@Override
		public void onLoadResultsFailure(CheckInsRequest request, APIException apiException) {
			updateRefreshInProgress();
		}
	}

	/**
	 * mServiceConnection is null after onDestroy, so a connection that arrives later is ignored.
	 */
	private class ServiceConnectionImplementation implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");
			if(mServiceConnection != null) {
				mSyncServiceBinder = (CheckInsSyncServiceBinder)service;
				if(mCursorAdapter != null) {
					mCursorAdapter.setCheckInsFragmentsLoader(((CheckInsSyncServiceBinder) service).getService());
				}
				// Queries only when no cursor is held, which covers an onStart query that was
				// skipped because the binder was missing.
				if(mCursor == null) {
					runAsyncQuery();
				}

				final CheckInsSyncServiceBinder serviceBinder = mSyncServiceBinder;
				if(mLoadNewest && serviceBinder != null && mOnQueryResultsListener != null) {
					CheckInsSyncService checkInsFragmentsLoader = serviceBinder.getService();
					if(checkInsFragmentsLoader != null) {
						mLoadNewest = false;
						onRefresh();
					}

					setServiceToTransformers(checkInsFragmentsLoader);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
			mSyncServiceBinder = null;
			if(mCursorAdapter != null) {
				mCursorAdapter.setCheckInsFragmentsLoader(null);
			}
		}
	}

	/**
	 * Wraps the TimelineCursor but serves section 0 from mSectionZero, which holds the cursor's
	 * first-section items plus local and server tiles sorted newest first. Other sections read
	 * through to the cursor. The adapter also decides which tiles are refilled in place on live
	 * changes, and it triggers older-page loads from fillView.
	 */
	private class CheckInsAdapter extends TimelineCursorCollectionAdapter {
		private static final String LOG_TAG = "CheckInsAdapter";
		/**
		 * Rebuilt on every cursor swap and every unit change; server tiles are taken out and put
		 * back with removeAll and addAll in setServerTimelineObjects.
		 */
		private final List<TimelineObject> mSectionZero = new ArrayList<>();

		/**
		 * Today's day number, recomputed in init and on every cursor swap; tiles from other days
		 * are not refreshed, and their drink buttons are hidden.
		 */
		private long mTodayTimestampInDays;
		private List<DeepLinkTimelineObject> mServerTimelineObjects;
		private LocalTimelineObjectsCreator mLocalTimelineObjectsCreator;
		private Comparator<TimelineObject> mTimelineObjectComparator;

		public CheckInsAdapter(UserProfile userProfile, Context context, TimelineCursor cursor) {
			super(userProfile, context, cursor);
		}

		/**
		 * Only logs an off-thread call, with a stack trace; it never throws.
		 */
		private void logIfNotOnMainThread() {
			if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
				Log.e(LOG_TAG, "Method called not on main thread!", new UnsupportedOperationException("Calling this method on thread different than main is not supported!"));
			}
		}

		@Override
		public void onDataAdded(ObjectCursor<TimelineObject, ICheckIn> objectCursor, Collection<ICheckIn> added) {
			if(objectCursor == mCursor) {
				logIfNotOnMainThread();
				runAsyncQuery();
			}
		}

		@Override
		public void onDataChanged(ObjectCursor<TimelineObject, ICheckIn> objectCursor, Collection<ICheckIn> changed) {
			if(objectCursor != null) {
				if(objectCursor != mCursor) {
					return;
				}
				logIfNotOnMainThread();
				if(!((SQLTimelineCursor)objectCursor).didOnlyLiveItemsOFirstSectionChanged()) {
					runAsyncQuery();
					return;
				}
				if(mCollectionView == null) {
					return;
				}
			}
			SortedSet<ItemPath> sortedSet = mCollectionView.getVisibleItemViewsPaths();
			for(ItemPath itemPath : sortedSet) {
				try {
					boolean isSectionZero = itemPath.getSection() == 0;
					boolean isCalorieTile = false;
					// Only a single changed check-in is matched against the calories cache; with
					// several, no tile counts as a calorie tile.
					if (changed.size() == 1) {
						String changedId = changed.iterator().next().getId();
						isCalorieTile = CaloriesCache.getInstance().hasCached(changedId);
					}
					// Update only tiles from the first section or calorie tiles
					if (isSectionZero || isCalorieTile) {
						int item = itemPath.getItem();
						if (mSectionZero.size() > item) {
							TimelineObject timelineObject = mSectionZero.get(item);
							ICheckIn checkIn = timelineObject != null ? timelineObject.getAssociatedCheckIn() : null;
							if (checkIn != null) {
								Boolean live = checkIn.getLive();
								//update data only in real-time data tiles.
								if ((live != null && live) || isCalorieTile) {
									if (!(timelineObject instanceof DayTimelineObject)) {
										View view = mCollectionView.getItemViewAtPath(itemPath);

										// the existing view has to come from the expected factory to be refilled in place
										int viewFactoryId = mCollectionView.getItemViewFactoryId(view);
										int expectedViewFactoryId = getItemViewFactoryId(mCollectionView, itemPath);
										if(expectedViewFactoryId != viewFactoryId)
										{
											// Built only to give the log entry the section,
											// visible-path and failing-path context.
											RuntimeException me = new RuntimeException("SectionZero: " + mSectionZero + ", VisibleItemPaths: " + sortedSet + ", failed view item path" + itemPath);
											Log.wtf(LOG_TAG, "Something is seriously wrong with reloading timeline live items!", me);
											runAsyncQuery();
											break;
										}
										try {
											fillView(mCollectionView, view, itemPath);
										} catch (Throwable t) {
											runAsyncQuery();
											break;
										}
										// Schedules a redraw, since the view was refilled without
										// a layout pass.
										ViewCompat.postInvalidateOnAnimation(view);
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					Log.e(LOG_TAG, "Could not complete on update of item at index path "+itemPath+"!", t);
				}
			}
		}

		@Override
		public void onDataRemoved(ObjectCursor<TimelineObject, ICheckIn> objectCursor, Collection<ICheckIn> removed) {
			if(objectCursor == mCursor) {
				logIfNotOnMainThread();
				runAsyncQuery();
			}
		}

		@Override
		protected void init(Context context, TimelineCursor cursor) {
			mTodayTimestampInDays = DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null);
			mTimelineObjectComparator = new DescendingTimestampTimelineObjectComparator();
			mServerTimelineObjects = Collections.emptyList();
			mLocalTimelineObjectsCreator = new LocalTimelineObjectsCreator();
			super.init(context, cursor);
		}

		/**
		 * Applies the units only when they differ from the current ones, so other profile edits do
		 * not rebuild section 0.
		 */
		public void onUserProfileChanged() {
			if(mUserProfile != null && mUnitsType != mUserProfile.getUnitsOrDefault()) {
				setUnitsType(mUserProfile.getUnitsOrDefault());
			}
		}

		@Override
		public void setUnitsType(UnitsType unitsType) {
			if(unitsType == null) {
				unitsType = UnitsType.DEFAULT;
			}
			if(mUnitsType != unitsType) {
				mUnitsType = unitsType;
				if(mDataValid) {
					mCursor.setUnitsType(mUnitsType);
					rebuildFirstSection(mCursor);
					mDataSetObservable.notifyChanged();
				}
			}
		}

		@Override
		public int getSectionsCount() {
			int rv = 0;
			final TimelineCursor cursor = mCursor;
			try {
				if(isDataValid()) {
					rv = mCachedCanLoadOlder ? cursor.getSectionsCount() - 1 : cursor.getSectionsCount();
					rv = Math.max(rv, mSectionZero.isEmpty() ? 0 : 1);
				}
			} catch(Throwable t) {
				Log.w(LOG_TAG, "Could not get section count!", t);
			}
			return rv;
		}

		@Override
		public int getItemsCount(int section) {
			int rv = 0;
			final TimelineCursor cursor = mCursor;
			if(isDataValid()){
				if(section == 0) {
					if(mSectionZero != null) {
						rv = mSectionZero.size();
					}
				} else {
					rv = cursor.getItemsCount(section);
				}
			}
			return rv;
		}

		@Nullable
		@Override
		public TimelineObject getTimelineObject(ItemPath itemPath) {
			final TimelineObject rv;
			if(itemPath.getSection() == 0) {
				if (mSectionZero.size() > itemPath.getItem()) {
					rv = mSectionZero.get(itemPath.getItem());
				} else {
					Log.e(LOG_TAG, "First section contains only "+mSectionZero.size()+" elements while item "+itemPath.getItem()+" has been requested! Returning null...");
					rv = null;
				}
			} else {
				rv = super.getTimelineObject(itemPath);
			}
			return rv;
		}

		@Override
		public void buildAndRegisterItemViewFactoriesIntoCollectionView(CollectionView collectionView,
																		HexagonDimension hexagonDimension,
																		int defaultItemViewBackgroundColor) {
			super.buildAndRegisterItemViewFactoriesIntoCollectionView(collectionView, hexagonDimension, defaultItemViewBackgroundColor);
			collectionView.registerItemViewFactory(new LiveStepsItemViewFactory(hexagonDimension));
			collectionView.registerItemViewFactory(new MultilineTextTimelineItemViewFactory(hexagonDimension) {
				@Override
				public int getId() {
					return R.id.deep_linked_hexagon_view_factory;
				}

				@Override
				protected int getItemViewLayoutResourceId() {
					return R.layout.collection_item_view_big_text_and_background_icon;
				}

				@Override
				protected void setupViewHolder(BaseTimelineItemViewFactory.BasicTimelineItemViewHolder baseHolder, View inflatedView) {
					super.setupViewHolder(baseHolder, inflatedView);
					baseHolder.getContainer().setBackgroundResource(R.drawable.hexagon_dash_stroke);
				}
			});
		}

		@Override
		public int getItemViewFactoryId(CollectionView collectionView, ItemPath itemPath) {
			TimelineObject timelineObject = getTimelineObject(itemPath);
			if(timelineObject != null) {
				ICheckIn checkIn = timelineObject.getAssociatedCheckIn();
				if(itemPath.getSection() == 0 && "com.tellalio.android.argus:internal".equals(timelineObject.getType())) {
					return R.id.deep_linked_hexagon_view_factory;
				} else if("steps".equals(timelineObject.getType()) &&
						checkIn != null &&
						"steps".equals(checkIn.getType()) &&
						"com.tellalio.android.argus".equals(checkIn.getClientId())) {
					String liveStepsTileRemoteId = APIObjectUtils.generateStepsRemoteId(mTodayTimestampInDays);
					if(liveStepsTileRemoteId.equals(checkIn.getRemoteId())) {
						return R.id.live_steps_hexagon_view_factory;
					}
				}
			}
			return super.getItemViewFactoryId(collectionView, itemPath);
		}

		@Override
		public void fillView(CollectionView collectionView, View view, ItemPath itemPath) {
			try {
				view.setOnClickListener(mOnItemClickListener);
				TimelineObject timelineObject = getTimelineObject(itemPath);
				ICheckIn checkIn = timelineObject != null ? timelineObject.getAssociatedCheckIn() : null;
				if (!(timelineObject instanceof DeepLinkTimelineObject)) {
					super.fillView(collectionView, view, itemPath);
				}
				if (timelineObject != null) {
					if (timelineObject instanceof TitleSubtitleTimelineObject) {
						CharSequence titleText = null;
						CharSequence subtitleText = null;

						// Only tiles from today get live values and the quick-add button.
						boolean canUpdate = timelineObject.getTimestampInDays() == mTodayTimestampInDays;
						if (canUpdate && "calories".equals(timelineObject.getType())) {
							if (checkIn != null) {
								Float basalCaloriesObj = checkIn.getBasalCalories();
								Float activeCaloriesObj = checkIn.getActiveCalories();
								double basalCalories = basalCaloriesObj != null ? basalCaloriesObj : 0d;
								double activeCalories = activeCaloriesObj != null ? activeCaloriesObj : 0d;
								long now = System.currentTimeMillis();
								TimeZone timeZone = checkIn.countDateTimeZone().toTimeZone();
								// Basal calories are scaled to the current time in the check-in's
								// zone, then both parts are rounded separately, summed and floored
								// at 0. Example: a scaled basal of 812.4 and active 230.6 give 812
								// + 231 = 1043.
								basalCalories = CheckInCaloriesStatisticsCalculator.computeBasalCalories(basalCalories, now, timeZone);
								long calories = Math.max(
										Math.round(basalCalories) + Math.round(activeCalories),
										0);
								titleText = String.valueOf(calories);
							} else {
								titleText = "0";
							}
							subtitleText = collectionView.getContext().getResources().getText(R.string.timeline_hexagon_subtitle_current_calories);
						} else if (view.getTag() instanceof LiveStepsItemViewFactory.LiveStepsItemViewHolder) {
							LiveStepsItemViewFactory.LiveStepsItemViewHolder viewHolder = (LiveStepsItemViewFactory.LiveStepsItemViewHolder) view.getTag();
							Integer stepsCount = checkIn != null ? checkIn.getSteps() : null;
							// The stored steps can raise the animated count but never lower it;
							// the title shows the animated value truncated to an int.
							viewHolder.mLiveUpdateRunnable.setInitialStepsCounts(stepsCount != null ? stepsCount : 0);
							titleText = String.valueOf((int) viewHolder.mLiveUpdateRunnable.getDisplayedStepsCount());
							subtitleText = ((TitleSubtitleTimelineObject) timelineObject).getSubtitle();
						} else if ("drink".equals(timelineObject.getType())) {
							BaseTimelineCollectionAdapter.DrinkTimelineItemViewHolder viewHolder = (BaseTimelineCollectionAdapter.DrinkTimelineItemViewHolder) view.getTag();
							// The quick-add button is shown and wired only for today's drink tile;
							// older ones hide it and drop the listener so reused views do not keep
							// it.
							if (canUpdate) {
								viewHolder.getConsumptionButtonContainer().setVisibility(View.VISIBLE);
								viewHolder.getConsumptionButton().setOnClickListener(mOnConsumableButtonClickListener);
							} else {
								viewHolder.getConsumptionButtonContainer().setVisibility(View.GONE);
								viewHolder.getConsumptionButton().setOnClickListener(null);
							}
						}
						// Only the calories and live steps branches set both texts; other
						// title-subtitle tiles keep what the base fill wrote.
						if (titleText != null && subtitleText != null) {
							BaseTimelineCollectionAdapter.TitleSubtitleTimelineItemViewHolder viewHolder = (BaseTimelineCollectionAdapter.TitleSubtitleTimelineItemViewHolder) view.getTag();
							viewHolder.getTitleTextView().setText(titleText);
							viewHolder.getSubtitleTextView().setText(subtitleText);
						}
					} else if(timelineObject instanceof DeepLinkTimelineObject) {
						DeepLinkTimelineObject deepLinkTimelineObject = (DeepLinkTimelineObject)timelineObject;
						Object tag = view.getTag();
						if(tag instanceof BaseTimelineCollectionAdapter.MultilineTextTimelineItemViewHolder) {
							BaseTimelineCollectionAdapter.MultilineTextTimelineItemViewHolder textViewHolder = (BaseTimelineCollectionAdapter.MultilineTextTimelineItemViewHolder)tag;
							textViewHolder.getMultilineTextView().setText(deepLinkTimelineObject.getText());
						}
						// The server image is cropped to a hexagon and sized to the tile.
						if(tag instanceof BaseTimelineCollectionAdapter.ImageTimelineItemViewHolder) {
							BaseTimelineCollectionAdapter.ImageTimelineItemViewHolder imageViewHolder = (BaseTimelineCollectionAdapter.ImageTimelineItemViewHolder)tag;
							PicassoHttps.loadResized(deepLinkTimelineObject.getImage())
									.transform(mHexagonTransformation)
									.centerCrop()
									.resize(mHexagonSize.getWidth(), mHexagonSize.getHeight())
									.into(imageViewHolder.getImageView());
						}
					}
				}
				view.setEnabled(timelineObject != null && timelineObject.isEnabled());
				// Infinite scroll: filling any tile at or beyond mLoadMoreMinTriggerSection asks
				// canLoadOlder again and, if more history exists, requests one older page.
				// mRefreshInProgress stays true until the page listener clears it, so later fills
				// do not start a second request.
				if (mCachedCanLoadOlder && !mRefreshInProgress && itemPath.getSection() >= mLoadMoreMinTriggerSection) {
					CheckInsSyncService checkInsFragmentsLoader = mSyncServiceBinder != null ? mSyncServiceBinder.getService() : null;
					if(checkInsFragmentsLoader != null) {
						mCachedCanLoadOlder = checkInsFragmentsLoader.canLoadOlder();
						if (mCachedCanLoadOlder) {
							mRefreshInProgress = true;
							if(mSwipeRefreshLayout != null) {
								mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
							}
							checkInsFragmentsLoader.loadOlder(mOnLoadMoreResultsListener);
						}
					}
				}
			} catch(Throwable t) {
				mDataSetObservable.notifyInvalidated();
				mDataSetObservable.notifyChanged();
				Log.wtf(LOG_TAG, "This should not happen!", t);
			}
		}

		/**
		 * Replaces the previous server tiles in section 0 rather than appending them, treating
		 * null as empty, then re-sorts and notifies. It also clears the refresh flag and the
		 * spinner.
		 */
		public void setServerTimelineObjects(List<DeepLinkTimelineObject> serverTimelineObjects) {
			List<DeepLinkTimelineObject> tmpServerTimelineObjects = serverTimelineObjects == null ? Collections.<DeepLinkTimelineObject>emptyList() : serverTimelineObjects;
			mSectionZero.removeAll(mServerTimelineObjects);
			mServerTimelineObjects = tmpServerTimelineObjects;
			mSectionZero.addAll(mServerTimelineObjects);
			Collections.sort(mSectionZero, mTimelineObjectComparator);
			mDataSetObservable.notifyChanged();
			mRefreshInProgress = false;
			if(mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
			}
		}

		/**
		 * Builds section 0 in this order: the cursor's first section, then local tiles from the
		 * profile and cursor, then server tiles, then a newest-first sort. A null or closed cursor
		 * leaves only server tiles, and a failure creating local tiles is logged so the cursor
		 * items still show.
		 */
		private void rebuildFirstSection(TimelineCursor cursor) {
			mSectionZero.clear();
			if(cursor != null && !cursor.isClosed()) {
				// Units are pushed into the cursor before reading, so the copied objects reflect
				// the current units.
				cursor.setUnitsType(mUnitsType);
				int sectionCount = cursor.getSectionsCount();
				if(sectionCount > 0) {
					int firstSectionItemCount = cursor.getItemsCount(0);
					if(firstSectionItemCount > 0) {
						for(int i = 0; i < firstSectionItemCount; ++i) {
							mSectionZero.add(cursor.getObjectAtItemPath(0, i));
						}
					}
				}
				try {
					List<TimelineObject> localTimelineObjects = mLocalTimelineObjectsCreator
							.createLocalTimelineObjects(mUserProfile, mContext, cursor);

					if(localTimelineObjects != null) {
						mSectionZero.addAll(localTimelineObjects);
					}
				} catch (Throwable t) {
					Log.e(LOG_TAG, "Could not add local timeline objects to first section!", t);
				}
			}
			mSectionZero.addAll(mServerTimelineObjects);
			Collections.sort(mSectionZero, mTimelineObjectComparator);
		}

		@Override
		public TimelineCursor swapCursor(TimelineCursor newCursor) {
			if(newCursor != mCursor) {
				mTodayTimestampInDays = DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null);
				rebuildFirstSection(newCursor);
			}
			return super.swapCursor(newCursor);
		}

	}

	/**
	 * A title, subtitle and background tile whose holder owns a LiveStepsUpdateRunnable that
	 * animates the step count; getItemViewFactoryId selects it only for today's live steps tile.
	 */
	private static class LiveStepsItemViewFactory extends TitleSubtitleBackgroundImageTimelineItemViewFactory {
		private LiveStepsItemViewFactory(HexagonDimension hexagonDimension) {
			super(hexagonDimension);
		}

		@Override
		public int getId() {
			return R.id.live_steps_hexagon_view_factory;
		}

		@Override
		protected BaseTimelineItemViewFactory.BasicTimelineItemViewHolder newViewHolder() {
			return new LiveStepsItemViewHolder();
		}

		/**
		 * Hands itself to the runnable from whichever setter completes the pair of container and
		 * title view; the runnable registers its receiver only on the first complete hand-off.
		 */
		private static class LiveStepsItemViewHolder extends TitleSubtitleBackgroundImageTimelineItemViewFactory.TitleSubtitleImageTimelineItemViewHolder {
			final LiveStepsUpdateRunnable mLiveUpdateRunnable = new LiveStepsUpdateRunnable();

			@Override
			public void setContainer(ViewGroup container) {
				super.setContainer(container);
				if(getTitleTextView() != null && container != null) {
					mLiveUpdateRunnable.setLiveStepsItemViewHolder(this);
				}
			}

			@Override
			public void setTitleTextView(TextView titleText) {
				super.setTitleTextView(titleText);
				if(titleText != null && getContainer() != null) {
					mLiveUpdateRunnable.setLiveStepsItemViewHolder(this);
				}
			}
		}

		/**
		 * Receives step-count broadcasts and animates the title toward the latest count. onReceive
		 * sets the target and a per-frame increment, and run advances the shown value and reposts
		 * itself on the container every 100 ms. Once the holder is gone or lacks its views, run
		 * unregisters the receiver and stops reposting.
		 */
		private static class LiveStepsUpdateRunnable extends BroadcastReceiver implements Runnable {
			private static final long REFRESH_RATE_MILLISECONDS = 100;
			/**
			 * Weak, so the runnable does not keep the holder and its views alive.
			 */
			private WeakReference<LiveStepsItemViewHolder> mWeakHolder;
			/**
			 * Registration and unregistration both use the application context, so the receiver is
			 * not tied to an activity.
			 */
			private Context mContext = ApplicationContextProvider.getApplicationContext();
			/**
			 * A float, so fractional per-frame increments add up across frames.
			 */
			private float mDisplayedStepsCount;
			private int mStepsCount;
			/**
			 * The count stored on the check-in; fillView sets it through setInitialStepsCounts.
			 */
			private int mInitialStepsCount;
			/**
			 * The day of the last broadcast; a different day resets the animation.
			 */
			private long mStepsDay;
			private boolean mBroadcastReceiverRegistered;
			private float mIncreaseRate;
			private long mLastUpdate;

			public LiveStepsUpdateRunnable() {

			}

			public void setLiveStepsItemViewHolder(LiveStepsItemViewHolder holder) {
				mWeakHolder = holder != null ? new WeakReference<>(holder) : null;
				if(holder != null && holder.getContainer() != null && holder.getTitleTextView() != null) {
					if(!mBroadcastReceiverRegistered) {
						mBroadcastReceiverRegistered = true;
						IntentFilter intentFilter = new IntentFilter("com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED");
						// Registered with a permission, so only senders holding it reach the
						// receiver. The main-looper handler runs onReceive on the same thread as
						// run, which reads the same fields.
						mContext.registerReceiver(
								this,
								intentFilter,
								"com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED",
								new Handler(Looper.getMainLooper()));
						Log.d(LOG_TAG, "Steps broadcast receiver registered");
						// Starts the animation loop at once.
						run();
					}
				} else {
					Log.e(LOG_TAG, "Could not register steps broadcast receiver for live steps timeline tile!");
				}
			}

			public void setInitialStepsCounts(int stepsCount) {
				mInitialStepsCount = stepsCount;
				if(stepsCount > mDisplayedStepsCount) {
					mDisplayedStepsCount = stepsCount;
				}
			}

			public float getDisplayedStepsCount() {
				return mDisplayedStepsCount;
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				long currentTime = System.currentTimeMillis();
				// Missing extras read as 0.
				mStepsCount = intent.getIntExtra("com.tellalio.android.argus.intents:steps_count", 0);
				long day = intent.getLongExtra("com.tellalio.android.argus.intents:day", 0);

				// A broadcast count below the stored count is added to it. Example: stored 4000
				// and broadcast 250 give a target of 4250, while a broadcast of 4100 stays 4100.
				if (mStepsCount < mInitialStepsCount) {
					mStepsCount += mInitialStepsCount;
				}

				// On a new day the display jumps straight to the target with no animation.
				if(mStepsDay != day) {
					mDisplayedStepsCount = mStepsCount;
					mStepsDay = day;
					mIncreaseRate = 0;
				} else {
					// A lower target snaps the display down, since the animation only counts
					// upward.
					if (mStepsCount < mDisplayedStepsCount) {
						mDisplayedStepsCount = mStepsCount;
					} else {
						// The rate is in steps per 100 ms frame: the gap times 100 divided by the
						// milliseconds since the last broadcast, never below the current rate.
						// Example: 50 steps behind after 1000 ms gives 100 × 50 / 1000 = 5 per
						// frame, so the gap closes in about 10 frames.
						float diff = Math.max((float) mStepsCount - mDisplayedStepsCount, 0);
						long timeDiff = Math.max(currentTime - mLastUpdate, 0);
						if (timeDiff != 0) {
							mIncreaseRate = Math.max(mIncreaseRate, (100f * diff) / ((float) timeDiff));
						}
					}
				}
				mLastUpdate = currentTime;
			}

			@Override
			public void run() {
				// Each frame adds the rate, capped at the target; once the target is reached the
				// rate resets, so the next broadcast computes a fresh one.
				LiveStepsItemViewHolder holder = mWeakHolder != null ? mWeakHolder.get() : null;
				if(holder != null && holder.getContainer() != null && holder.getTitleTextView() != null) {
					if (mDisplayedStepsCount < mStepsCount) {
						mDisplayedStepsCount = Math.min(mDisplayedStepsCount + mIncreaseRate, mStepsCount);
					} else {
						mIncreaseRate = 0;
					}
					holder.getTitleTextView().setText(String.valueOf((int) mDisplayedStepsCount));
					ViewCompat.postOnAnimationDelayed(holder.getContainer(), this, REFRESH_RATE_MILLISECONDS);
				} else if(mBroadcastReceiverRegistered) {
					mBroadcastReceiverRegistered = false;
					mContext.unregisterReceiver(this);
					Log.d(LOG_TAG, "Steps broadcast receiver unregistered");
				}
			}
		}
	}
}
