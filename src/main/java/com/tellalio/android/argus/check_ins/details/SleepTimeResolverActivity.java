/*
 * Hosts a sleep-tracking screen for one activity definition, read from saved state or the launch
 * extras, and finishes at once when none is found. When the stored first-time flag is false or
 * absent it also opens an info screen. The layout starts on a clock frame; tapping the manual
 * label swaps it for a pager holding a single log fragment, and the back arrow either swaps back
 * or closes the screen. A log click from that fragment runs onLogClick, which turns the fragment's
 * value definitions and chosen options into a check-in, derives the end time and time-zone offset,
 * adds calories, hands the check-in to the sync service as an insert and finishes. Each resume
 * fetches the user profile again and it arrives through onRetrieved, so calorie and clock handling
 * see whatever profile is set at that moment, possibly null; every lifecycle callback is also
 * forwarded to the ad helper.
 */
package com.tellalio.android.argus.check_ins.details;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.ads.AdPaymentHelper;
import com.tellalio.android.argus.ads.AdsContainer;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.sleeptime.DefaultOnFragmentClockStartClickHandler;
import com.tellalio.android.sleeptime.FragmentClock;
import com.tellalio.android.sleeptime.info.SleepTimeInfoActivity;
import com.tellalio.android.sleeptime.settings.SleepTimeSettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the listener for three callbacks: log clicks from the pager fragment, start clicks from
 * the sleep clock, and user profile retrieval.
 */
public class SleepTimeResolverActivity extends AppCompatActivity implements LogUserActivityFragment.OnLogClickListener,
		com.tellalio.android.sleeptime.FragmentClock.OnFragmentClockStartClickListener,UserProfileRetriever.UserRetrieveListener {
	private static final String LOG_TAG = "SleepTimeResolverActivity";
	public static final String EXTRA_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
	private ActivityDefinition mActivityDefinition;
	private FillingView mToolbar;
	private BasicFragmentsViewPagerAdapter userActivityResolverFragmentPager;
	private FrameLayout mFrameLayout;
	private ViewPager mViewPager;
	private TextView manual;
	/**
	 * True while the manual log pager is shown instead of the clock frame; the back arrow reads it
	 * to decide between returning to the clock and finishing.
	 */
	private boolean manualClickStatus = false;
	/**
	 * Stays null until onRetrieved runs, and both the calorie calculator and the clock handler
	 * receive it as it stands.
	 */
	@Nullable
	private UserProfile mUserProfile;
	private DefaultOnFragmentClockStartClickHandler mOnFragmentClockStartClickHandler;
	private static final String ST = "ST";
	private AdPaymentHelper adPaymentHelper;
	public static final String PREF = "Sleeptime_preferences";
	/**
	 * Key of the boolean preference read in onCreate; with the false default, the info screen
	 * opens on every creation until true is stored under this key.
	 */
	public static final String PREF_FIRSTTIME_ST = "mSetSleeoTime";
    private View.OnClickListener manualClick = new View.OnClickListener(){

		@Override
		public void onClick(final View v) {

			manualClickStatus = true;
			// The adapter is built on the first tap and reused on later taps, so the log fragment
			// definition is created once per activity instance.
			if (userActivityResolverFragmentPager == null)
				userActivityResolverFragmentPager = new BasicFragmentsViewPagerAdapter(LOG_TAG,getSupportFragmentManager(),
						getFragmentsDefinitions());
			mFrameLayout.setVisibility(View.GONE);
			// The label is blanked while the pager shows; initActionBarMenu puts the text back
			// when the back arrow returns to the clock.
			manual.setText("");
			mViewPager.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(userActivityResolverFragmentPager);

		}
	};
	private View.OnClickListener settingsClick = new View.OnClickListener(){

		@Override
		public void onClick(final View v) {
			Intent intent = new Intent(SleepTimeResolverActivity.this, SleepTimeSettingsActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			SleepTimeResolverActivity.this.startActivity( intent );
		}
	};
	
	@Override
	protected void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);
		mOnFragmentClockStartClickHandler = new DefaultOnFragmentClockStartClickHandler();
		Bundle intentBundle = null;
		// Saved state wins over launch extras, so after recreation the definition comes from what
		// onSaveInstanceState stored.
		if (savedInstance != null){
			intentBundle = savedInstance;
		}else if (getIntent() != null){
			intentBundle = getIntent().getExtras();
		}
		final SharedPreferences mPref = getSharedPreferences(PREF, 0);
			final boolean mSetSleeoTime = mPref.getBoolean(PREF_FIRSTTIME_ST, false);
		if (intentBundle != null) {
			mActivityDefinition = intentBundle.getParcelable(EXTRA_ACTIVITY_DEFINITION_KEY);
		}
		// Without a definition the else branch is skipped, so no layout, views or ad helper are
		// set up before finishing.
		if(mActivityDefinition == null){
			Log.e(LOG_TAG, "Started without activity definition! The activity will force finish...");
			finish();
		} else {
			if(!mSetSleeoTime) {
				final Intent intent = new Intent(this,SleepTimeInfoActivity.class);
				startActivity(intent);
			}
			setContentView(R.layout.activity_sleeptime_activity_resolver);

			mViewPager = (ViewPager) findViewById(R.id.view_pager_motion_processor_launcher);

			mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
			mFrameLayout = (FrameLayout) findViewById(R.id.frame_layout);

			mToolbar.setVisibility(View.VISIBLE);
			TextView title = (TextView) mToolbar.findViewById(R.id.activity_with_fragment_toolbar_textview);
			CharSequence name = mActivityDefinition.getTitle();
			// Capitalizes the first character and lowercases the rest, e.g. "SLEEP time" becomes
			// "Sleep time".
			String English_format_name = String.valueOf(name.toString().charAt(0)).toUpperCase()+name.toString().substring(1, name.toString().length()).toLowerCase();
			title.setText((English_format_name).toString());
			manual = (TextView) findViewById(R.id.fragment_sleeptime_manual);

			mToolbar.setBackgroundColor(DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));
			ColorUtils.setStatusBarColor(this, DetailsBackgroundColorResolver.getStatusBarColorForLollipop(mActivityDefinition), DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));
			initBackArrow();
			initActionBarMenu();
			// Must follow setContentView because initAds looks up the ads container in the
			// inflated layout.
			initAds();
		}
	}

	private void initAds(){
		AdsContainer container = (AdsContainer) findViewById(R.id.my_ads_container);
		adPaymentHelper = new AdPaymentHelper(container,this, ST);
		adPaymentHelper.initialize();
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the definition under the same key onCreate reads, so a recreated activity does
		// not finish for lack of one.
		outState.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition); 
	}

	@Override
	public void onLogClick(final LogUserActivityFragment logUserActivityFragment, final View v) {
		CheckIn checkIn = APIObjectUtils.createCheckInWithCurrentUserId(mActivityDefinition);
		Map<Integer, Object> options = logUserActivityFragment.getOptions();
		ValueDefinition[] vds = logUserActivityFragment.getValueDefinitions();
		// var to see if timezone needs fix
		boolean fixTimeZone = false;
		// Options are keyed by index, so the option at key ix is the value for vds[ix].
		if (vds != null && vds.length > 0 ) {
			// see if about start and duration, so we could need
			// to fill the end date-time
			boolean hasStart = false;
			boolean hasDuration = false;
			for(int ix = 0; ix < vds.length; ix++) {
				ValueDefinition vd = vds[ix];
				Object val = options.get(ix);
				if (ValueDefinition.ValueType.DATETIME == vd.getValueType()) {
					if (val != null) {
						fixTimeZone = true;
						// A DATETIME option holds a Date, stored on the check-in as epoch
						// milliseconds under the definition's tag.
						long timestamp = ((Date) val).getTime();
						checkIn.setProperty(vd.getTag(), timestamp);
						if ("start".equals(vd.getTag())) { hasStart = true; } 
					}
				} else if (ValueDefinition.ValueType.DURATION == vd.getValueType()) {
					if (val != null) {
						// duration is on seconds
						checkIn.setProperty(vd.getTag(), ((Number) val).doubleValue() / 1000.0);
						if ("duration".equals(vd.getTag())) { hasDuration = true; } 
					}
				} else if (val != null) { 
					checkIn.setProperty(vd.getTag(), val); 
				}
			}
			// Only when tags named exactly "start" and "duration" were both filled: start
			// 1,000,000 ms plus 27000 s gives end 28,000,000 ms, and the timestamp is set to that
			// end.
			if (hasDuration && hasStart) {
				long startTime = checkIn.getStart(); 
				double durationSeconds = checkIn.getDuration();
				long endTime = startTime + (long) (durationSeconds * 1000.0); 
				checkIn.setEnd(endTime);
				checkIn.setTimestamp(checkIn.getEnd());
			}

			// fix timezone
			if (fixTimeZone) {
				Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
				long checkInTimeStamp = checkIn.getTimeStamp();
				cal.setTimeInMillis(checkInTimeStamp);
				long timeInMillis = cal.getTimeInMillis();
				int timeZoneOffset = cal.getTimeZone().getOffset(timeInMillis);
				// Converts the millisecond offset to hours, e.g. 19,800,000 ms becomes 5.5.
				float timeZone = (timeZoneOffset/3.6E6f);
				checkIn.setTimeZone(timeZone);
			}
			
		}
		
		// The profile may still be null here if retrieval has not completed.
		CheckInCaloriesStatisticsCalculator calculator = new CheckInCaloriesStatisticsCalculator(mUserProfile, mActivityDefinition);
		Float calories = calculator.computeCalories(mUserProfile, checkIn);
		// Calories are only stored when the calculator returns a positive value.
		if (calories != null && calories > 0) {
			checkIn.setCalories(calories);
		}
		// The sync service receives the check-in as an INSERT action, and this screen closes right
		// after handing it off.
		Intent intent = new Intent(this, CheckInsSyncService.class);
		intent.putExtra("ACTION TYPE", "INSERT");
		intent.putExtra("CHECK IN", checkIn);
		startService(intent);
		finish();
	}
	
	private BasicFragmentsViewPagerAdapter.FragmentDefinition newLogFragmentDefinition() {
		Context applicationContext = ApplicationContextProvider.getApplicationContext();
		Bundle args = new Bundle();
		// The fragment only gets the definition argument when one is set.
		if (mActivityDefinition != null) {
			args.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
		}
		return new BasicFragmentsViewPagerAdapter.FragmentDefinition(applicationContext.getText(R.string.activity_launcher_log_title),
				LogUserActivityFragment.class, args);
	}

	private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
		ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fDefinitions = new ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition>();
		fDefinitions.add(newLogFragmentDefinition());
		return fDefinitions;
	}
	
	private void initActionBarMenu() {
		// Also called by the back arrow to restore the label text cleared by the manual click.
		manual.setText(R.string.activity_launcher_log_title);
		manual.setOnClickListener(manualClick);
	}
	
	private void initBackArrow() {
		CenteredCustomFontView arrow = (CenteredCustomFontView) mToolbar.findViewById(R.id.activity_with_fragment_arrow);
		arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
		arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Back from the pager returns to the clock frame and resets the flag; back from
				// the clock closes the screen.
				if(manualClickStatus){
					initActionBarMenu();
					mFrameLayout.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.GONE);
					manualClickStatus = false;
				}else {
					finish();
				}
			}
		});
	}
	@Override
	public void onFragmentClockStartClick( FragmentClock fragmentClock, long wakeUpTime) {
		// Delegates to the shared handler with the application context and the current profile,
		// which may be null.
		mOnFragmentClockStartClickHandler.onFragmentClockStartClick(this.getApplicationContext(),fragmentClock,wakeUpTime,this.mUserProfile);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adPaymentHelper.onResume();
		// A new retriever is made on each resume, so the profile and the ad helper's user are
		// refreshed whenever the screen returns to the foreground.
		UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
		userProfileRetriever.setRetrieveListener(this);
		userProfileRetriever.retrieveCurrentProfile();
	}

	@Override
	protected void onDestroy() {
		// Guarded because onCreate can finish before initAds ever creates the helper.
		if (adPaymentHelper != null) {
			adPaymentHelper.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		adPaymentHelper.onPause();
		super.onPause();
	}

	@Override
	public void onRetrieved(UserProfile userProfile) {
		mUserProfile = userProfile;
		adPaymentHelper.onUserUpdated(userProfile);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the ad helper can handle results of activities it started.
		adPaymentHelper.onActivityResult(requestCode, resultCode, data);
	}
}
