/*
 * Shows the alarm clock screen, keeps its labels in step with the Clock view, and starts a sleep
 * session when the start button is pressed. Views are bound in initViews from onCreateView, and
 * the host becomes the start listener in onAttach if it implements the nested interface. A press
 * may first go through an interstitial ad controller. executeOnStartClick then turns the clock's
 * wake-up hour and minute into the next matching moment in epoch milliseconds and passes it to the
 * listener. onPause saves and stops the clock that onResume restarts.
 */
package com.tellalio.android.sleeptime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tellalio.android.argus.GoPremiumPresenter;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.main_menu.ads.InterstitatialAdFactory;
import com.tellalio.android.argus.main_menu.ads.InterstitialAdController;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.Clock;
import com.tellalio.android.sleeptime.activity.SleepTimeSoundscapesActivity;
import com.tellalio.android.sleeptime.info.SleepTimeInfoActivity;
import com.tellalio.android.sleeptime.settings.SleepTimeSettingsActivity;
import com.facebook.share.widget.LikeView;

import java.util.Calendar;

public class FragmentClock extends OptionsFragment implements UserProfileRetriever.UserRetrieveListener
{
	private static final String SOUNDSCAPE_SHARED_PREFERENCES = "SOUNDSCAPE_SHARED_PREFERENCES";
	private static final String LOG_TAG = "FragmentClock";
	private TextView alarmTime;
	private TextView alarmTimePm;
	private TextView clockalarmTimeDesc;
	private TextView clockwakeupDesc;
	private TextView clockwakeTime;
	private TextView clockHours;
	private Button start;
	private Clock clock;
	private Context context;
	private View root;
	private OnFragmentClockStartClickListener mOnFragmentClockStartClickListener;
	private LikeView likeView;
	private InterstitialAdController mInterstitialAdController;

	/**
	 * Runs when the clock's time changes. It copies the clock's formatted alarm time and
	 * sleep-time text into the labels, and shows AM for ampm 0 and PM for any other value.
	 */
	private Clock.OnTimeChanged onTimeChanged = new Clock.OnTimeChanged()
	{
		@Override
		public void timeChanged(int hours, int minutes, int ampm,
				String currentALarmTime)
		{
			alarmTime.setText(currentALarmTime);
			clockwakeTime.setText(clock.getSleepTimeString(false));

			if (ampm == 0)
			{
				alarmTimePm.setTextColor(0xFFFFFFFF);// white color code
				alarmTimePm.setText(getString(R.string.sleep_time_text_AM));
			} else
			{
				alarmTimePm.setTextColor(0xFFFFFFFF);
				alarmTimePm.setText(getString(R.string.sleep_time_text_PM));
			}
		}
	};

	private GoPremiumPresenter goPremiumPresenter;
	private CenteredCustomFontView soundscapeIcon;

	/**
	 * The start is wrapped in a Runnable so the ad controller can run it with an interstitial when
	 * one is due; otherwise it runs straight away.
	 */
	private View.OnClickListener onStartClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			StartSleepSessionRunnable startSleepSessionRunnable = new StartSleepSessionRunnable();
			if (mInterstitialAdController.shouldShowInterstitial())
			{
				mInterstitialAdController.showInterstitialAnd(startSleepSessionRunnable);
			} else
			{
				startSleepSessionRunnable.run();
			}
		}

	};

	public static FragmentClock newInstance()
	{
		FragmentClock fragmentClock = new FragmentClock();
		return fragmentClock;
	}

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // A null profile or an unset wake-up phase leaves the clock with the default of 30.
        clock.setWakeDiff(userProfile != null && userProfile.getWakeUpPhase() != null ? userProfile.getWakeUpPhase(30) : 30);
    }

	/**
	 * Sets today's date to the current AM/PM half with the clock's hour and minute. If that moment
	 * has already passed, it adds one AM/PM step, which is 12 hours. For example, at 10:30 PM with
	 * a wake-up of 7:00, the first result is 7:00 PM today; that has passed, so it becomes 7:00 AM
	 * tomorrow.
	 */
	private void executeOnStartClick()
	{
		Log.i(LOG_TAG, "onStartClick");
		int[] alarmtime = clock.getWakeUpTime();
		Calendar ncal = Calendar.getInstance();
		ncal.setTimeInMillis(System.currentTimeMillis());

		Calendar acal = Calendar.getInstance();
		acal.setTimeInMillis(System.currentTimeMillis());
		acal.set(Calendar.AM_PM, ncal.get(Calendar.AM_PM));
		acal.set(Calendar.HOUR, alarmtime[0]);
		acal.set(Calendar.MINUTE, alarmtime[1]);
		acal.set(Calendar.SECOND, 0);
		acal.set(Calendar.MILLISECOND, 1);

		if (acal.getTimeInMillis() < ncal.getTimeInMillis())
		{
			acal.add(Calendar.AM_PM, 1);
			Log.i(LOG_TAG, " am/pm roll");
		}

		// If no listener was set, the press is only logged.
		if (mOnFragmentClockStartClickListener != null)
			mOnFragmentClockStartClickListener.onFragmentClockStartClick(
					this, acal.getTimeInMillis());
		else
			Log.d(LOG_TAG, "listener is null");

	}

	@Override
	public void onResume()
	{
		super.onResume();
		goPremiumPresenter.onResume();
		Log.i(LOG_TAG, "onResume");
		clock.startClock();
		// This uses the context stored by initViews, so it depends on onCreateView running before
		// onResume, which the fragment lifecycle ensures.
		SharedPreferences sharedPreferences=context.getSharedPreferences(SOUNDSCAPE_SHARED_PREFERENCES,0);
		soundscapeIcon.setText(ArgusIconMap.getInstance().get("soundscape"));
		soundscapeIcon.setTextSize(getResources().getDimensionPixelOffset(R.dimen.icon_textsize));
		// The soundscape icon is white when the "Start_When_Alarm_Set" preference is true, and
		// grey otherwise, including when the preference was never saved.
		if(sharedPreferences.getBoolean("Start_When_Alarm_Set",false)){
			soundscapeIcon.setTextColor(ContextCompat.getColor(context, R.color.white));
		}else{
			soundscapeIcon.setTextColor(ContextCompat.getColor(context, R.color.grey_colortxt));
		}
	}

	@Override
	public void onPause()
	{
		goPremiumPresenter.onPause();
		super.onPause();
		Log.i(LOG_TAG, "onPause");
		clock.saveState();
		clock.stopClock();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Refreshes the alarm labels each time the fragment starts, because initViews only fills
		// them when the view is created.
		initialRefreshOfAlarmTime();
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);

		// The host becomes the listener only if it implements the interface. Otherwise
		// setOnFragmentClockStartClickListener must be called, or start presses are only logged.
		if (activity instanceof OnFragmentClockStartClickListener)
			setOnFragmentClockStartClickListener((OnFragmentClockStartClickListener) activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Fetches the profile so that onRetrieved can set the clock's wake difference. The ad
        // controller gets its show delay from an integer resource.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
        int showDelay= getResources().getInteger(R.integer.interstitial_show_delay_in_minutes);
		mInterstitialAdController = InterstitatialAdFactory.newInstance
				(getActivity(), R.string.ad_interstitial_id_st, "SLEEP_TIME_INTERSTITIAL_PREFERENCE", showDelay);
	}



	public void setOnFragmentClockStartClickListener(
			OnFragmentClockStartClickListener l)
	{
		mOnFragmentClockStartClickListener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.fragment_clock, container, false);
		Log.i(LOG_TAG, "onCreateView");
		initViews(inflater.getContext());
		return root;
	}

	/**
	 * Stores the inflating context for onResume, binds each view from root, and attaches click
	 * handlers that open the soundscapes, info and settings screens. The info and settings buttons
	 * are skipped when the layout lacks them.
	 */
	private void initViews(final Context context)
	{
		this.context = context;
		TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(context);
		soundscapeIcon = (CenteredCustomFontView) root.findViewById(R.id.soundscapeIcon);
		soundscapeIcon.setOnClickListener(view ->
		{
			Intent intent = new Intent(context, SleepTimeSoundscapesActivity.class);
			startActivity(intent);
		});

		clock = (Clock) root.findViewById(R.id.f_clock_clock);
		start = (Button) root.findViewById(R.id.action_alarmclock_start);
		alarmTime = (TextView) root.findViewById(R.id.text_view_clock_alarmTime);
		alarmTimePm = (TextView) root.findViewById(R.id.text_view_clock_pm);
		clockalarmTimeDesc = (TextView) root.findViewById(R.id.text_view_clock_alarmTimeDescription);
		clockwakeupDesc = (TextView) root.findViewById(R.id.text_view_clock_wakeupDescription);
		clockwakeTime = (TextView) root.findViewById(R.id.text_view_clock_wakeTime);
		clockwakeTime.setText(clock.getSleepTimeString(false));
		clockHours = (TextView) root.findViewById(R.id.text_view_clock_hours);

		clock.setOnTimeChangedListener(onTimeChanged);
		start.setOnClickListener(onStartClick);
		ImageButton infoImageButton = (ImageButton) root.findViewById(R.id.image_button_info);
		if (infoImageButton != null)
		{
			Drawable d = tintDrawableHelper.getControlDrawable(Color.WHITE, Color.WHITE, null,  R.drawable.icon_info_small);
			infoImageButton.setImageDrawable(d);
			infoImageButton.setOnClickListener(view ->
			{
				Intent i = new Intent(getActivity(), SleepTimeInfoActivity.class);
				startActivity(i);
			});
		}

		ImageButton settingsImageButton = (ImageButton) root.findViewById(R.id.image_button_settings);

		if (settingsImageButton != null)
		{
			Drawable d = tintDrawableHelper.getControlDrawable(Color.WHITE, Color.WHITE, null, R.drawable.icon_settings_small);
			settingsImageButton.setImageDrawable(d);
			settingsImageButton.setOnClickListener(view ->
			{
				Intent i = new Intent(getActivity(), SleepTimeSettingsActivity.class);
				startActivity(i);
			});
		}

		View goPremiumIcon = root.findViewById(R.id.image_go_premium);
		goPremiumPresenter = new GoPremiumPresenter
				(getActivity(), goPremiumIcon, false, "ST");

		// Fills the alarm labels now so they show the wake-up time before the clock reports any
		// change.
		initialRefreshOfAlarmTime();
		// Pressing the alarm time shows the clock's start indicator until the finger lifts or the
		// gesture is cancelled. Returning true consumes every touch on this label.
		alarmTime.setOnTouchListener((view, motionEvent) ->
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				clock.toggleStartIndicator(true);
			}
			else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
			{
				clock.toggleStartIndicator(false);
			}

			return true;
		});
		LikeView likeView= (LikeView) root. findViewById(R.id.facebook_like_view);
		if (likeView!=null){
			likeView.setObjectIdAndType("https://www.facebook.com/ExamplePage", null);

		}
	}

	/**
	 * Returns early until initViews has bound the clock and both labels. In 24-hour format the
	 * AM/PM label is made invisible, which keeps its layout space. Otherwise index 2 of
	 * getWakeUpTimeAMPM picks AM for 0 and PM for any other value.
	 */
	private void initialRefreshOfAlarmTime()
	{
		if (clock == null || alarmTime == null || alarmTimePm == null)
			return;

		alarmTime.setText(clock.getWakeUpTimeString());

		if (!DateFormat.is24HourFormat(getActivity()))
		{
			int[] amPm = clock.getWakeUpTimeAMPM();
			alarmTimePm.setVisibility(View.VISIBLE);

			if (amPm[2] == 0)
			{
				alarmTimePm.setText("AM");
				alarmTimePm.setTextColor(0xFFFFFFFF); // white code
			} else
			{
				alarmTimePm.setText("PM");
				alarmTimePm.setTextColor(0xFFFFFFFF);
			}
		} else
			alarmTimePm.setVisibility(View.INVISIBLE);
	}


	/**
	 * Lets the start logic be handed to the ad controller as a callback.
	 */
	private class StartSleepSessionRunnable implements Runnable
	{

		@Override
		public void run()
		{
			executeOnStartClick();
		}
	}

	/**
	 * Receives the alarm moment in epoch milliseconds, as computed by executeOnStartClick.
	 */
	public interface OnFragmentClockStartClickListener
	{
		void onFragmentClockStartClick(FragmentClock fragment, long alarmTime);
	}

}
