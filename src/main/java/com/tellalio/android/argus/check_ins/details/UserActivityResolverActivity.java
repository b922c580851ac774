/*
 * Shows the record and log choices for one activity definition that arrives in the start intent or
 * in saved state. The definition and an optional user profile are read in onCreate before the
 * pager fragments are built, since both go into the fragments' arguments. Logging turns the log
 * fragment's values into a check-in, adds a calorie estimate and hands it to the sync service.
 * Recording launches the motion-processing screen with the fragment's sensor toggles. Both paths
 * finish this screen, and a profile retrieved asynchronously serves as a fallback when none was
 * passed in.
 */
package com.tellalio.android.argus.check_ins.details;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.gps.MotionProcessorActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.ViewPagerTabView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * Lets the user either record or log a check-in for an activity definition.
 * 
 */

public class UserActivityResolverActivity extends AppCompatActivity implements LogUserActivityFragment.OnLogClickListener, RecordUserActivityFragment.OnRecordClickListener,
        UserProfileRetriever.UserRetrieveListener {
	/**
	 * Extra and saved-state keys; the definition and profile keys are also reused as fragment
	 * argument keys and for the recording intent.
	 */
	public final static String EXTRA_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
	public final static String EXTRA_ACTIVITY_USER_PROFILE_KEY = "USER PROFILE";
	public final static String EXTRA_TAB_KEY = "TAB";

	public final static String EXTRA_TAB_VALUE_LOG = "LOG";
	public final static String EXTRA_TAB_VALUE_RECORD = "RECORD";

	private final static String LOG_TAG = "MotionProcessorLauncherActivity";

	private ViewPagerTabView mViewPagerTabView;
	private ViewPager mViewPager;

	private ActivityDefinition mActivityDefinition;

	private UserProfile mUserProfile;

	/**
	 * Profile delivered by onRetrieved; it stays null until that callback runs and is only used
	 * when no profile was passed in.
	 */
	private UserProfile mUserProfileRetrieved;

	/**
	 * A tab tag of exactly "log" selects the log tab, and any other non-null tag selects the
	 * record tab; a null tag adds no extra, so the pager opens on its first page.
	 */
	public static void start(@NonNull final Context context, ActivityDefinition activityDefinition, @Nullable Bundle bundle, final String tabTag) {
		final Intent intent = createStartIntent(context, activityDefinition);
		if (tabTag != null) {
			intent.putExtra(EXTRA_TAB_KEY, "log".equals(tabTag) ? EXTRA_TAB_VALUE_LOG : EXTRA_TAB_VALUE_RECORD);
		}
		start(context, bundle, intent);
	}

	/**
	 * The intent is built with the host fragment's activity but started with the given context,
	 * always with the profile attached and no options bundle.
	 */
	public static void start(Context context, ActivityDefinition activityDefinition, OptionsFragment hostFragment, UserProfile userProfile) {
		final Intent intent = createStartIntent(hostFragment.getActivity(), activityDefinition);
		intent.putExtra(EXTRA_ACTIVITY_USER_PROFILE_KEY, (Parcelable) userProfile);
		start(context, null, intent);
	}

	private static void start(@NonNull final Context context, @Nullable final Bundle bundle, final Intent intent) {
		ContextUtils.startActivity(context, intent, bundle);
	}

	private static Intent createStartIntent(final Context context, final Parcelable activityDefinition) {
		final Intent intent = new Intent(context, UserActivityResolverActivity.class);
		intent.putExtra(EXTRA_ACTIVITY_DEFINITION_KEY, activityDefinition);
		return intent;
	}

	/**
	 * Keyguard flags are added while attached and cleared on detach, so they only apply while this
	 * window is shown.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		WindowUtils.addKeyguardFlags(getWindow());
	}

	@Override
	public void onDetachedFromWindow() {
		WindowUtils.clearKeyguardFlags(getWindow());
		super.onDetachedFromWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Profile retrieval is started before the extras are read; its result only matters later,
		// when a log is submitted.
		final UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
		userProfileRetriever.setRetrieveListener(this);
		userProfileRetriever.retrieveCurrentProfile();

		// Saved state takes precedence over intent extras, so a recreated screen uses what
		// onSaveInstanceState wrote instead of the original intent.
		Bundle instanceBundle = savedInstance;
		if (instanceBundle == null && getIntent() != null) {
			instanceBundle = getIntent().getExtras();
		}
		if (instanceBundle != null) {
			mActivityDefinition = instanceBundle.getParcelable(EXTRA_ACTIVITY_DEFINITION_KEY);
			mUserProfile = instanceBundle.getParcelable(EXTRA_ACTIVITY_USER_PROFILE_KEY);
		}

		// Without a definition the layout is never set and mViewPager stays null, which
		// handleIntent tolerates.
		if (mActivityDefinition == null) {
			Log.e(LOG_TAG, "Started without activity definition! The activity will force finish...");
			finish();
		} else {
			setContentView(R.layout.activity_user_activity_resolver);
			TextView toolbarTitleView = (TextView) findViewById(R.id.toolbar_text_view_title);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
			mViewPager = (ViewPager) findViewById(R.id.view_pager_motion_processor_launcher);
			mViewPagerTabView = (ViewPagerTabView) findViewById(R.id.view_pager_tab_view_motion_processor_launcher);

			CharSequence toolbarTitle = mActivityDefinition.getTitle();
			// Falls back to the upper-cased type, so a type of "running" shows as "RUNNING".
			if ( toolbarTitle == null) {
				toolbarTitle = mActivityDefinition.getType().toUpperCase(Locale.getDefault());
			}
			toolbarTitleView.setText(toolbarTitle);
			setSupportActionBar(toolbar);
			final int toolbarIconsColor = ContextCompat.getColor(this, R.color.white);
			Drawable drawable = new TintDrawableHelper(this)
					.getControlDrawable(toolbarIconsColor, toolbarIconsColor, mActivityDefinition.getIconColor(), R.drawable.abc_ic_ab_back_material);

			toolbar.setNavigationIcon(drawable);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});

			// mViewPagerTabView is already assigned at this point, so getFragmentsDefinitions can
			// hide the tab strip when there is only the log page.
			BasicFragmentsViewPagerAdapter pagerAdapter = new BasicFragmentsViewPagerAdapter(LOG_TAG,
					getSupportFragmentManager(), getFragmentsDefinitions());

			mViewPager.setAdapter(pagerAdapter);
			mViewPagerTabView.setViewPager(mViewPager);
			toolbar.setBackgroundColor(DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));
			mViewPagerTabView.setBackgroundColor(DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));
			ColorUtils.setStatusBarColor(this, DetailsBackgroundColorResolver.
					getStatusBarColorForLollipop(mActivityDefinition), DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));
			// Applies any requested tab only after the adapter is set, because the tab choice
			// checks the adapter's page count.
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Tab selection needs a non-empty adapter; the extra is removed either way, so one intent
	 * switches tabs at most once.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			if (intent.hasExtra(EXTRA_TAB_KEY)) {
				PagerAdapter pagerAdapter = (mViewPager != null) ? mViewPager.getAdapter() : null;
				if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
					String tagValue = intent.getStringExtra(EXTRA_TAB_KEY);
					if (EXTRA_TAB_VALUE_RECORD.equals(tagValue)) {
						// Record is page 0 because it is always added before the log page when
						// present.
						mViewPager.setCurrentItem(0, true);
					} else if (EXTRA_TAB_VALUE_LOG.equals(tagValue)) {
						mViewPager.setCurrentItem(Math.max(1, pagerAdapter.getCount()), true);
					}
				}
				intent.removeExtra(EXTRA_TAB_KEY);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:

			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same keys that onCreate reads, so restore goes through the same path
		// as a fresh start.
		outState.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
		if (mUserProfile != null) {
			outState.putParcelable(EXTRA_ACTIVITY_USER_PROFILE_KEY, mUserProfile);
		}
	}

	@Override
	public void onLogClick(LogUserActivityFragment logUserActivityFragment, View view) {
		// Each option value is looked up by the index of its value definition in the fragment's
		// array, not by tag.
		CheckIn checkIn = APIObjectUtils.createCheckInWithCurrentUserId(this.mActivityDefinition);

		LogUserActivityFragment fragment = logUserActivityFragment;
		Map<Integer, Object> options = fragment.getOptions();
		ValueDefinition[] valueDefinitions = fragment.getValueDefinitions();

		if( valueDefinitions != null && valueDefinitions.length > 0) {
			boolean hasStart = false;
			boolean hasDuration = false;
			boolean shouldFixTimeZone = false;

			for(int i=0; i< valueDefinitions.length; i++) {
				ValueDefinition valueDefinition = valueDefinitions[i];
				Object value = options.get(i);

				// Date values are stored as epoch milliseconds and mark the check-in for a
				// time-zone fix.
				if(ValueDefinition.ValueType.DATETIME == valueDefinition.getValueType() ) {
					if( value != null) {
						shouldFixTimeZone = true;
						checkIn.setProperty(valueDefinition.getTag(), ((Date) value).getTime());
						if("start".equals(valueDefinition.getTag())) hasStart = true;
					}

				}else if(ValueDefinition.ValueType.DURATION == valueDefinition.getValueType() ) {
					if (value != null) {
						// Duration values are converted from milliseconds to seconds, so 1800000
						// becomes 1800.0.
						checkIn.setProperty(valueDefinition.getTag(), ((Number) value).doubleValue() / 1000d);
						if("duration".equals(valueDefinition.getTag())) hasDuration = true;
					}
				} else {
					if (value != null) {
						checkIn.setProperty(valueDefinition.getTag(), value);
					}
				}
			}
			// The end is only derived when both the "start" and "duration" tags were filled; for
			// example, a start of 1000000 ms and a duration of 1800 s give an end of 2800000 ms,
			// which also becomes the timestamp.
			if( hasDuration && hasStart )
			{
				long start = checkIn.getStart();
				double duration = checkIn.getDuration();
				long end = start + ((long)(duration*1000));
				checkIn.setEnd(end);
				checkIn.setTimestamp(checkIn.getEnd());
			}

			if(shouldFixTimeZone )
			{
				// The offset is taken at the check-in's timestamp, so daylight saving time follows
				// that moment; an offset of 19800000 ms gives 5.5 hours.
				Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
				cal.setTimeInMillis(checkIn.getTimeStamp());
				long currentOffset = cal.getTimeInMillis();
				long gmtOffset = cal.getTimeZone().getOffset(currentOffset);
				float timezoneHours = gmtOffset/3600000f; // 1000ms*60s*60m
				checkIn.setTimeZone(timezoneHours);
			}
		}
		// A profile passed in through the extras wins over the retrieved one; both may be null if
		// nothing was passed and retrieval has not finished.
		UserProfile userProfile = mUserProfile == null ? this.mUserProfileRetrieved : mUserProfile;
		CheckInCaloriesStatisticsCalculator calc = new CheckInCaloriesStatisticsCalculator(userProfile, this.mActivityDefinition );

		Float computedEstimatedCalories = calc.computeCalories(userProfile, checkIn);
		// Calories are only set for a positive estimate, so null or zero leaves the check-in's
		// value untouched.
		if( computedEstimatedCalories != null && computedEstimatedCalories > 0 ) {
			checkIn.setCalories(computedEstimatedCalories);
		}
		// The insert is handed to the sync service and this screen closes at once without waiting
		// for the result.
		Intent actionIntent = new Intent(this, CheckInsSyncService.class);
		actionIntent.putExtra("ACTION TYPE", "INSERT");
		actionIntent.putExtra("CHECK IN", checkIn);
		startService(actionIntent);

		finish();
	}

	@Override
	public void onRecordClick(RecordUserActivityFragment recordUserActivityFragment, @Nullable View view) {
		final Intent recordingIntent = new Intent(this, MotionProcessorActivity.class);

		// The new task and clear-top flags make recording start as the top of its task, and
		// finish() then removes this chooser.
		recordingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

		// The three sensor toggles are read from the record fragment at click time, so the
		// recording uses whatever the user last selected.
		recordingIntent.putExtra("GPS ENABLED", recordUserActivityFragment.isGPSEnabled());
		recordingIntent.putExtra("HEART RATE ENABLED", recordUserActivityFragment.isHeartRateEnabled());
		recordingIntent.putExtra("STEP COUNTER ENABLED", recordUserActivityFragment.isStepCounterEnabled());
		recordingIntent.putExtra(EXTRA_ACTIVITY_DEFINITION_KEY, (Parcelable) mActivityDefinition);
		startActivity(recordingIntent);
		finish();
	} // method onRecordClick

	/**
	 * Uses the application context only to load the tab title; the record fragment gets the
	 * definition but never the profile.
	 */
	private BasicFragmentsViewPagerAdapter.FragmentDefinition newRecordFragmentDefinition() {
		Context context = ApplicationContextProvider.getApplicationContext();
		Bundle bundle = new Bundle();
		if (mActivityDefinition != null) {
			bundle.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
		}
		return new BasicFragmentsViewPagerAdapter.FragmentDefinition(context.getText(R.string.activity_launcher_record_title),
				RecordUserActivityFragment.class, bundle);
	} // method newRecordFragmentDefinition

	private boolean shouldAddRecordTab() {
		// A record tab is offered when any of step counting, GPS or time-only tracking applies to
		// the definition.
		return mActivityDefinition.isStepCounterAvailable() || mActivityDefinition.isGPSAvailable() || mActivityDefinition.isTimeOnly();
	} // method shouldAddRecordTab

	/**
	 * Only the log fragment receives the profile, and only when one was passed in, because it
	 * belongs to the logging flow.
	 */
	private BasicFragmentsViewPagerAdapter.FragmentDefinition newLogFragmentDefinition() {
		Context context = ApplicationContextProvider.getApplicationContext();
		Bundle bundle = new Bundle();
		if (mActivityDefinition != null) {
			bundle.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
			if (mUserProfile != null) {
				bundle.putParcelable(EXTRA_ACTIVITY_USER_PROFILE_KEY, mUserProfile);
			}
		}
		return new BasicFragmentsViewPagerAdapter.FragmentDefinition(context.getText(R.string.activity_launcher_log_title),
				LogUserActivityFragment.class, bundle);
	} // method newLogFragmentDefinition

	/**
	 * The order is fixed as record then log; without a record tab the strip is hidden and the
	 * pager holds only the log page.
	 */
	private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
		ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragmentDefinitions = new ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition>();

		if (shouldAddRecordTab()) {
			fragmentDefinitions.add(newRecordFragmentDefinition());
		} else {
			if (mViewPagerTabView != null) {
				mViewPagerTabView.setVisibility(View.GONE);
			}
		}
		fragmentDefinitions.add(newLogFragmentDefinition());
		return fragmentDefinitions;
	} // method getFragmentsDefinitions

	@Override
	public void onRetrieved(UserProfile userProfile) {
		this.mUserProfileRetrieved = userProfile;

	}
}
