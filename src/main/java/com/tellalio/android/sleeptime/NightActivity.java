/*
 * Runs the full-screen night screen shown while sleep tracking is active. It binds to
 * SleepTimeService and registers a listener whose callbacks are posted to the main thread, where
 * they switch between the remaining-time view and the alarm/snooze view and change screen
 * brightness. A Clock ticker refreshes the remaining time every second, and holding the stop
 * button runs a short countdown that ends in stopAlarm, which sends a stop action to the service
 * and finishes. The activity also drives a camera torch toggle, a charger prompt fed by battery
 * broadcasts, and soundscape playback through SoundscapeMediaService, limited by a CountDownTimer.
 * After the user profile is retrieved, an instructions overlay may be shown, depending on an
 * intent extra and a stored preference.
 */
package com.tellalio.android.sleeptime;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.rate.RateUsController;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.Clock;
import com.tellalio.android.sleeptime.activity.SleepTimeSoundscapesActivity;
import com.tellalio.android.sleeptime.service.IOnSleepTimeServiceDataChangedListener;
import com.tellalio.android.sleeptime.service.ISleepTimeService;
import com.tellalio.android.sleeptime.service.SleepTimeService;
import com.tellalio.android.sleeptime.service.SoundscapeMediaService;
import com.tellalio.android.sleeptime.settings.SoundscapesSettings;
import com.tellalio.android.sleeptime.util.TellalioBatteryManager;

import hell.views.Checkable;

import java.util.List;

/**
 * Implements UserRetrieveListener so that onRetrieved receives the profile that onPostResume asks
 * for on every resume.
 */
public class NightActivity extends Activity implements UserProfileRetriever.UserRetrieveListener {
    private static final String LOG_TAG = "NightActivity";

    /**
     * Preferences file and key that hold the "don't show instructions" choice; the checkbox in
     * showInstructions writes it and onRetrieved reads it.
     */
    private static final String SHARED_PREFERENCES_NAME = "NightActivity";
    private static final String SHARED_PREFERENCES_DONT_SHOW_INSTRUCTIONS_KEY =
        "Don'tShowInstructions";
    /**
     * Boolean extra; only when it is present and true on the current intent does onRetrieved
     * consider showing the instructions.
     */
    public static final String INTENT_EXTRA_INTRO = "intro";

    /**
     * Child indices of timerAndSnoozeSwitcher: 0 is the time text page and 1 is the snooze page,
     * so they must match the child order in the layout.
     */
    private static final int ALERT_VIEW_PAGE_TEXT = 0;
    private static final int ALERT_VIEW_PAGE_SNOOZE = 1;

    /**
     * Starting value of offCountdown on each press. With 2, the overlay shows 2, then 1, and about
     * two seconds after the press the third run of eventRunnable stops the alarm.
     */
    private static int COUNTDOWN = 2; // The seconds to count down to disarm the
    // alarm

    public static final String PLAY = "play";
    /**
     * PLAY and PAUSE are keys looked up in ArgusIconMap; the returned value's string is shown as
     * the play/pause button's glyph.
     */
    public static final String PAUSE = "pause";

    private SoundscapesSettings soundscapesSettings;
    private Camera mCamera;
    private SurfaceView mCameraSurfaceView;
    private Checkable mFlashLightCheckable;
    private TextView mTime;
    private TextView mTimeDescription;
    private Clock mClock;
    private View mSnoozeAction;
    private Button mStop;
    private View mView;
    private LinearLayout mTimerHolder;
    private ViewGroup mOffOverlay;
    private TextView mOffCountdownView;
    private TextView mNightSeconds;
    private ViewStub mInstructionsStub;

    private ViewSwitcher timerAndSnoozeSwitcher;

    /**
     * Handler bound to the main looper; binder callbacks arrive off the UI thread, so they post
     * their view work here, and onDestroy drops everything still queued on it.
     */
    final Handler mainThreadHandler =
        new Handler(Looper.getMainLooper());
    /**
     * Battery level taken from TellalioBatteryManager in onCreate; it stays -1 until then.
     */
    private float mBattLevelStart = -1f;
    /**
     * Set when the user taps "got it" on the instructions; onRetrieved checks it so the overlay is
     * not shown again in this activity instance.
     */
    private boolean mShowInstructions = false;

    private TintDrawableHelper mTintDrawableHelper;
    /**
     * Proxy to the bound service. It is null before onServiceConnected, after a disconnect and
     * after onDestroy, so every caller checks for null first.
     */
    private ISleepTimeService mSleepTimeService;
    private ServiceConnection mSleepTimeServiceConnection;

    private UserProfile mUserProfile;

    /**
     * Battery Changed IntentReceiver
     */
    private final BroadcastReceiver mBatteryReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get the battery status.
                int status =
                    intent.getIntExtra(
                        BatteryManager.EXTRA_STATUS,
                        -1);

                // A missing status extra gives -1, which counts as not charging. Only
                // BATTERY_STATUS_CHARGING counts as charging, so any other status, full included,
                // shows the prompt.
                final boolean isCharging =
                    status == BatteryManager.BATTERY_STATUS_CHARGING;
                setPromptSheetVisibility(!isCharging);
            }
        };
    /**
     * Binder stub handed to the service. Its methods run on a binder thread, so each one that
     * touches views posts to mainThreadHandler. onServiceConnected also calls it directly once to
     * sync the initial audio state.
     */
    private IOnSleepTimeServiceDataChangedListener mOnSleepTimeServiceDataChangedListener =
        new IOnSleepTimeServiceDataChangedListener.Stub() {
            @Override
            public void onSleepTimeServiceStateChanged(int newState)
                throws RemoteException {

            }

            @Override
            public void onSleepTimeServiceAudioPlayerStateChanged(
                int newAudioPlayerState) throws RemoteException {
                // Posting is also harmless when onServiceConnected calls this from the main
                // thread; the work simply runs on the next loop pass.
                mainThreadHandler.post(() -> {

                    // state 1 means the alarm is playing
                    if (newAudioPlayerState == 1) {
                        showAlarmDialog();
                    } else {
                        hideAlarmDialog();
                    }
                });
            }

            @Override
            public void onSleepTimeServiceSnoozeRequested(
                String snoozeType, int snoozeCount) throws RemoteException {
                // Refreshes the remaining time at once after a snooze, instead of waiting for the
                // next second tick of the clock.
                mainThreadHandler.post(
                    () -> updateSleepTime());
            }

            @Override
            public void onDeviceOrientationChanged(
                int deviceOrientation) throws RemoteException {
                mainThreadHandler.post(
                    () -> {
                        try {
                            Window w = getWindow();
                            if (w != null) {
                                WindowManager.LayoutParams lp =
                                    w.getAttributes();
                                // A value of 1 sets window brightness to 0; any other value
                                // restores the system brightness by clearing the override.
                                if (deviceOrientation == 1) {
                                    Log.i(
                                        LOG_TAG,
                                        "Requested window brightness off");
                                    lp.screenBrightness = 0;
                                } else {
                                    Log.i(
                                        LOG_TAG,
                                        "Requested restore default window brightness");
                                    lp.screenBrightness =
                                        WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                                }
                                w.setAttributes(lp);
                            }
                        } catch (Throwable t) {
                            Log.w(
                                LOG_TAG,
                                "Could not setup screen brightness!",
                                t);
                        }
                    });
            }
        };
    /**
     * Ticks left before the alarm stops; it is reset to COUNTDOWN on each press and set to -1 once
     * the stop has been triggered.
     */
    private int offCountdown = COUNTDOWN;
    /**
     * Keeps a new ACTION_DOWN from queuing a second countdown while one is running; release,
     * cancel and a finished countdown all clear it.
     */
    private boolean countdownRunning = false;
    /**
     * Runs once per second while the stop button is held. Trace with COUNTDOWN 2: first run shows
     * "2" and leaves 1, second run shows "1" and leaves 0, and third run hides the overlay and
     * calls stopAlarm.
     */
    private final Runnable eventRunnable = new Runnable() {
        @Override
        public void run() {

            countdownRunning = true;
            // Zero is reached only after every earlier tick has run, so the alarm stops only after
            // the full hold.
            if (offCountdown == 0) {
                mOffOverlay.setVisibility(View.GONE);

                stopAlarm();

                countdownRunning = false;
                offCountdown = -1;

            } else {
                mOffCountdownView.setText(String.valueOf(offCountdown));
                offCountdown--;

                // The label is chosen from the value after the decrement, so it is worked out one
                // step ahead of the number shown.
                mNightSeconds.setText(
                    ((offCountdown) == 1) ? "SECONDS" : "SECOND");

                // Reposts itself; the chain ends either at zero or when ACTION_UP or ACTION_CANCEL
                // removes the pending callback.
                mainThreadHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Implements press-and-hold to stop the alarm: a press starts the countdown and an early
     * release cancels it, so a brief tap never stops the alarm.
     */
    private View.OnTouchListener stopTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    Log.d(LOG_TAG, "stopTouchListener - ACTION_DOWN");

                    if(!countdownRunning) {

                        // Delay 0 still queues the runnable for later on this main thread, so
                        // resetting offCountdown on the next line takes effect before its first
                        // run.
                        mainThreadHandler.postDelayed(eventRunnable, 0); // every
                        // second
                        offCountdown = COUNTDOWN;
                        mOffOverlay.setVisibility(View.VISIBLE);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    Log.d(LOG_TAG, "stopTouchListener - ACTION_UP");
                    // Removing the pending runnable and hiding the overlay here means the hold
                    // must last the full countdown to reach stopAlarm.
                    countdownRunning = false;
                    mainThreadHandler.removeCallbacks(eventRunnable);
                    mOffOverlay.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            // Every event is consumed, so the button's own touch handling, clicks included, never
            // runs.
            return true;
        }
    };

    /**
     * The lock-screen, keyguard and screen-on flags are tied to the window attachment: added here
     * and cleared again in onDetachedFromWindow.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setWindowFlags();
    }

    @Override
    public void onDetachedFromWindow() {
        clearWindowFlags();
        super.onDetachedFromWindow();
    }

    /**
     * Starts from 25 dp converted to pixels (for example 75 px at density 3.0) and uses the
     * platform's status_bar_height dimension when getIdentifier finds it, since it returns 0 when
     * absent.
     */
    public int getStatusBarHeight() {
        int result = (int) (25 * getResources().getDisplayMetrics().density);
        int resourceId = getResources().getIdentifier("status_bar_height","dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade transition when opening; stopAlarm uses the same pair when finishing.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Window w = getWindow();
        if (w != null) {
            // requestFeature must come before setContentView, otherwise the platform throws.
            w.requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.activity_sleeptime_night);

        // Sets the top spacer to the status bar height so the content below it starts below the
        // status bar area.
        Space topSpaceStatusBarCompensationView =
            (Space) findViewById(R.id.space_clock_top_spacing);
        if (topSpaceStatusBarCompensationView != null) {
            ViewGroup.LayoutParams lp =
                topSpaceStatusBarCompensationView.getLayoutParams();
            lp.height = getStatusBarHeight();
            topSpaceStatusBarCompensationView.setLayoutParams(lp);
        }

        // Must run before any of the view fields are used in the rest of onCreate.
        initializeViews();

        mClock.restoreState();
        // The clock here only shows the alarm state; its set button is disabled.
        mClock.setSetButtonEnabled(false);

        // Register event handlers

        mSnoozeAction.setOnClickListener(view -> {
            snooze();
        });
        View attachChargerPrompt =
            findViewById(R.id.attach_charger_prompt);
        // Pushes the charger prompt down by the status bar height, matching the top spacer.
        ViewUtils.setMarginToView(
            attachChargerPrompt,
            0,
            getStatusBarHeight(),
            0,
            0);
        mStop.setOnTouchListener(stopTouchListener);
        // Only the second tick is used, to refresh the remaining time once per second.
        mClock.setTicker(new Clock.Ticker() {
            @Override
            public void secondTicker(int sec) {
                updateSleepTime();
            }

            @Override
            public void minuteTicker(int min) {
            }

            @Override
            public void hourTicker(int hourOfDay) {
            }
        });
        // The camera, once opened, is attached to this surface when it is created. When the
        // surface goes away the preview is stopped, the camera is released and the torch toggle is
        // unchecked so it matches the hardware.
        mCameraSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (mCamera != null) {
                        mCamera.setPreviewDisplay(holder);
                    }
                } catch (Throwable t) {
                    Log.e(
                        LOG_TAG,
                        "Could not setup preview display!",
                        t);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
                if (mFlashLightCheckable != null) {
                    mFlashLightCheckable.setChecked(false);
                }
            }
        });
        // mSleepTimeService is still unset here because binding is asynchronous, so this returns
        // without effect; the time appears on the first tick after the service connects.
        updateSleepTime();

        TellalioBatteryManager batMan = new TellalioBatteryManager();
        mBattLevelStart = batMan.getLevelFloat();
        // Kept in a local so the connection can reuse it when it binds again after a disconnect.
        Intent sleepTimeServiceIntent = new Intent(this, SleepTimeService.class);
        mSleepTimeServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(
                ComponentName componentName,
                IBinder iBinder) {
                mSleepTimeService =
                    ISleepTimeService.Stub.asInterface(iBinder);
                try {
                    mSleepTimeService
                        .registerOnSleepTimeServiceDataChangedListener(
                            mOnSleepTimeServiceDataChangedListener);
                    // Pushes the current audio player state through the listener once, so the
                    // alarm view is correct even if the alarm was already playing before binding.
                    mOnSleepTimeServiceDataChangedListener
                        .onSleepTimeServiceAudioPlayerStateChanged(mSleepTimeService
                            .getAudioPlayerState());
                } catch (RemoteException re) {
                    Log.e(
                        LOG_TAG,
                        "Could not register service data change listener!",
                        re);
                }
            }

            @Override
            public void onServiceDisconnected(
                ComponentName componentName) {
                mSleepTimeService = null;

                try {
                    // onDestroy nulls mSleepTimeServiceConnection before this could run, so no new
                    // binding is made after the activity is torn down.
                    if (mSleepTimeServiceConnection != null) {
                        bindService(
                            sleepTimeServiceIntent,
                            mSleepTimeServiceConnection,
                            Context.BIND_ABOVE_CLIENT |
                                Context.BIND_IMPORTANT |
                                Context.BIND_AUTO_CREATE);
                    }
                } catch (Throwable t) {
                    Log.e(
                        LOG_TAG,
                        "Could not re-bind to sleep time service!",
                        t);
                }
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running; BIND_IMPORTANT and
        // BIND_ABOVE_CLIENT raise the service's priority relative to this activity.
        bindService(
            sleepTimeServiceIntent,
            mSleepTimeServiceConnection,
            Context.BIND_ABOVE_CLIENT |
                Context.BIND_IMPORTANT |
                Context.BIND_AUTO_CREATE);

        // mCamera is still null here, so setUpFlashlight always starts with the toggle unchecked.
        setUpFlashlight();
        soundscapesSettings = new SoundscapesSettings();
        musicFileName = soundscapesSettings.getSoundscapeFilePath();
        setupSoundscapes();
    }
    private TextView mMusicName;
    private CountDownTimer timer;
    private CenteredCustomFontView mPausePlay;

    /**
     * Assumes the layout contains each of these ids with the cast types; a different type would
     * fail with ClassCastException.
     */
    private void initializeViews() {
        mFlashLightCheckable = (Checkable) findViewById(R.id.checkable_flash_light);
        mCameraSurfaceView = (SurfaceView) findViewById(R.id.surface_view_camera);
        mClock = (Clock) findViewById(R.id.a_night_clock);
        mStop = (Button) findViewById(R.id.a_night_done);
        mTime = (TextView) findViewById(R.id.a_night_time);
        mTimeDescription =
            (TextView) findViewById(R.id.a_night_description);
        mTimerHolder =
            (LinearLayout) findViewById(R.id.a_night_timer);

        mOffOverlay =
            (ViewGroup) findViewById(R.id.a_night_countdown_overlay);
        mOffCountdownView =
            (TextView) findViewById(R.id.a_night_countdown);
        mNightSeconds =
            (TextView) findViewById(R.id.a_night_seconds);

        mInstructionsStub =
            (ViewStub) findViewById(R.id.a_night_instructions_stub);

        timerAndSnoozeSwitcher =
            (ViewSwitcher) findViewById(R.id.view_switcher_timer_and_snooze);
        mSnoozeAction =
            findViewById(R.id.action_snooze);
        mPausePlay =
            (CenteredCustomFontView) findViewById(R.id.play_pause_btn);
    }

    /**
     * Holds the soundscape path from settings; after a new pick in onActivityResult it holds the
     * extracted display name instead.
     */
    private String musicFileName;
    /**
     * Records whether playback was running when the picker opened, so a changed pick only restarts
     * playback that was already on.
     */
    private boolean mSoundscapePlayingBeforePicker = false;

    private static final int INTENT_CHOOSE_SOUNDSCAPE = 1010;

    /**
     * Does nothing when no soundscape path is known. The timer is created once and reused: a
     * duration of 30 gives 1,800,000 ms with a tick every 60,000 ms, and onFinish stops the media
     * service.
     */
    private void startSoundscape() {
        if (!TextUtils.isEmpty(musicFileName)) {
            if (timer == null) {
                timer = new CountDownTimer(soundscapesSettings.getSoundscapeDuration() * 60 * 1000, 1000 * 60) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d(LOG_TAG, "Tick");
                    }

                    @Override
                    public void onFinish() {
                        stopMediaService();
                    }
                };
            }
            // Re-reads the path from settings so the file actually played is the current setting,
            // whatever musicFileName held before.
            musicFileName = soundscapesSettings.getSoundscapeFilePath();
            // CountDownTimer.start begins the full duration again each time, so pause and play
            // restart the sleep limit.
            timer.start();
            startService(SoundscapeMediaService.createIntent(
                this,
                musicFileName));
            String soundscapeName = extractFromFileName(musicFileName);
            mMusicName.setText(soundscapeName);
            mPausePlay.setText(ArgusIconMap.getInstance().get(PAUSE)
                .toString());
        }
    }

    /**
     * Returns the file name without folder and extension, with underscores turned into spaces;
     * "/sounds/ocean_waves.mp3" gives "ocean waves". Null or empty input is returned as it is.
     */
    private String extractFromFileName(String musicFileName) {
        if (!TextUtils.isEmpty(musicFileName)) {
            int slashIndex = musicFileName.lastIndexOf("/");
            int dotIndex = musicFileName.lastIndexOf(".");
            musicFileName =
                musicFileName.substring(slashIndex + 1, dotIndex).replaceAll("_", " ");
        }
        return musicFileName;
    }

    /**
     * Profile retrieval is started on every resume; the result arrives through onRetrieved.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    /**
     * Registers the Battery Receiver
     */
    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current status
        // right away and the prompt is set as soon as the activity resumes.
        registerReceiver(
            mBatteryReceiver,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Does nothing without an open camera or when the requested mode is already set. A mode the
     * camera doesn't list is logged and skipped; otherwise the parameters are applied and preview
     * is started, and a preview failure is logged only.
     */
    private void switchFlash(boolean on) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            String newFlashMode = on ?
                Camera.Parameters.FLASH_MODE_TORCH :
                Camera.Parameters.FLASH_MODE_OFF;
            boolean requestedFlashModeIsSet =
                newFlashMode.equals(parameters.getFlashMode());
            if (!requestedFlashModeIsSet) {
                List<String> supportedFlashModes =
                    parameters.getSupportedFlashModes();
                if (!supportedFlashModes.contains(newFlashMode)) {
                    Log.w(
                        LOG_TAG,
                        String.format(
                            "Selected flash mode: %s is not supported by this camera!",
                            newFlashMode));
                } else {
                    parameters.setFlashMode(newFlashMode);
                    mCamera.setParameters(parameters);
                    try {
                        mCamera.startPreview();
                    } catch (Throwable t) {
                        Log.e(
                            LOG_TAG,
                            String.format(
                                "Could not %s preview!",
                                on ?
                                    "start" :
                                    "stop"),
                            t);
                    }
                }
            }
        }
    }

    /**
     * Hides the stop button while the overlay is up. While the stub still has a parent it is
     * inflated and the result kept in mView; after that, making the stub visible shows the view it
     * already inflated.
     */
    private void showInstructions() {
        Log.i(LOG_TAG, "showInstructions");
        mStop.setVisibility(View.INVISIBLE);
        if(mInstructionsStub instanceof ViewStub) {
            if(mInstructionsStub != null) {

                if(mInstructionsStub.getParent() != null) {
                    mView = mInstructionsStub.inflate();
                } else {
                    mInstructionsStub.setVisibility(View.VISIBLE);
                }

                mTintDrawableHelper = new TintDrawableHelper(this);

                Drawable gotItImg =
                    mTintDrawableHelper.getControlDrawable(
                        null,
                        null,
                        ContextCompat.getColor(this, R.color.radio_color),
                        R.drawable.abc_btn_radio_material);

                final CheckBox gotItRB = (CheckBox) findViewById(R.id.radiobtn);

                final TextView alarmDetail = (TextView) findViewById(R.id.a_instructions_alarmDetail);
                alarmDetail.setText(mClock.getWakeUpDescriptionString(mUserProfile));
                gotItRB.setButtonDrawable(null);
                gotItRB.setCompoundDrawablesWithIntrinsicBounds(
                    gotItImg,
                    null,
                    null,
                    null);

                // Looked up in mView, which is set only by the first inflation and reused on later
                // calls.
                final TextView gotIt = (TextView) mView.findViewById(R.id.got_it);

                // Each change is stored at once, so the choice persists whether or not "got it" is
                // tapped.
                gotItRB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    SharedPreferences sharedPreferences =
                        getSharedPreferences(
                            SHARED_PREFERENCES_NAME,
                            Context.MODE_PRIVATE);
                    sharedPreferences
                        .edit()
                        .putBoolean(
                            SHARED_PREFERENCES_DONT_SHOW_INSTRUCTIONS_KEY,
                            isChecked)
                        .apply();
                });
                final RelativeLayout dontShow =
                    (RelativeLayout) findViewById(R.id.dontshow);

                // Tapping the whole row flips the checkbox, which in turn triggers the listener
                // that stores the preference.
                dontShow.setOnClickListener(view -> gotItRB.setChecked(!gotItRB.isChecked()));

                gotIt.setOnClickListener(v -> {
                    mView.setVisibility(View.GONE);
                    mStop.setVisibility(View.VISIBLE);
                    mShowInstructions = true;
                });
            }
        }
    }

    /**
     * Sends a snooze only when the service is bound, snooze is enabled and the alarm window has
     * begun. With wake-up 07:00 and a phase of 30, the window starts at 06:30: a tap at 06:45
     * snoozes, while one at 06:15 does nothing. Returns whether the request was sent.
     */
    private boolean snooze() {
        boolean snoozeCtaSelected = false;

        try {
            if (mSleepTimeService != null &&
                mSleepTimeService.isSnoozeEnabled()) {

                // Don't go through around if the
                // alarm time is not over
                long wakeUpTime =
                    mSleepTimeService.getWakeUpTime();
                int wakeUpPhase =
                    mSleepTimeService.getWakeUpPhase();

                long wakeUpAlarmStart =
                    wakeUpTime - (wakeUpPhase * 60 * 1000L);
                long currentTimeMillis =
                    System.currentTimeMillis();
                if (currentTimeMillis > wakeUpAlarmStart) {
                    Intent intent =
                        new Intent(
                            NightActivity.this,
                            SleepTimeService.class);
                    // The service picks the action from this "ActionType" extra; stopAlarm uses
                    // the same key for its stop action.
                    intent.putExtra(
                        "ActionType",
                        "com.tellalio.android.argus.sensor.SLEEP_TIME_SNOOZE");
                    getApplicationContext()
                        .startService(intent);
                    snoozeCtaSelected = true;
                }
            }
        } catch (RemoteException re) {
            Log.w(
                LOG_TAG,
                "Could not request snooze!",
                re);
        }
        return snoozeCtaSelected;
    }

    /**
     * Replaces the stored intent so the next onRetrieved reads the intro extra from the newest
     * launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The clock ticks only between onResume and onPause, so time updates stop while the screen
        // is hidden.
        mClock.startClock();

        // Register Receiver
        registerBatteryReceiver();
    }

    /**
     * With a path set, the name and the play glyph are shown, and playback starts automatically if
     * settings ask for it, which switches to the pause glyph. With no path, any timer is cancelled
     * and dropped and the media service is stopped.
     */
    private void setupSoundscapes() {
        mMusicName = (TextView) findViewById(R.id.musicName);

        musicFileName = soundscapesSettings.getSoundscapeFilePath();
        if (!TextUtils.isEmpty(musicFileName)) {
            String soundscapeName = extractFromFileName(musicFileName);
            mMusicName.setText(soundscapeName);
            mPausePlay.setText(ArgusIconMap
                .getInstance()
                .get(PLAY)
                .toString());
            if (soundscapesSettings.getStartWhenAlarmSet()) {
                startSoundscape();
            }
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            stopMediaService();
        }
        mPausePlay.setTextColor(
            ContextCompat.getColor(this, R.color.white));
        mPausePlay.setOnClickListener(v -> {
            // Play versus pause is decided by whether SoundscapeMediaService is currently running,
            // not by a stored flag; stopping also cancels the sleep timer.
            if (isMyServiceRunning(SoundscapeMediaService.class)) {
                stopMediaService();
                timer.cancel();
                mPausePlay
                    .setText(ArgusIconMap
                        .getInstance()
                        .get(PLAY)
                        .toString());
            } else {
                startSoundscape();
            }
        });
        // Stops playback before opening the picker and records whether it had been running for
        // onActivityResult.
        mMusicName.setOnClickListener(v -> {
            mSoundscapePlayingBeforePicker =
                isMyServiceRunning(SoundscapeMediaService.class);
            stopMediaService();
            Intent intent =
                new Intent(this, SleepTimeSoundscapesActivity.class);
            startActivityForResult(
                intent,
                INTENT_CHOOSE_SOUNDSCAPE);
        });
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data);
        // Acts only on an OK result whose path is non-empty and differs from musicFileName;
        // playback restarts only if it was running when the picker opened.
        if (requestCode == INTENT_CHOOSE_SOUNDSCAPE) {
            if (resultCode == RESULT_OK) {
                String newFile =
                    soundscapesSettings.getSoundscapeFilePath();
                if (!TextUtils.isEmpty(newFile) &&
                    !newFile.equals(musicFileName)) {

                    // The field now holds the display name; startSoundscape reads the path from
                    // settings again, so playback still uses the real file.
                    musicFileName = extractFromFileName(newFile);
                    mMusicName.setText(musicFileName);
                    if (mSoundscapePlayingBeforePicker) {
                        stopMediaService();
                        startSoundscape();
                    }
                }
            }
        }
    }

    /**
     * Scans the services reported by ActivityManager and compares class names; it returns true on
     * the first match and false when none matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager =
            (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
            Integer.MAX_VALUE)) {
            if (serviceClass.getName()
                .equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        // unregister the Receiver
        unregisterReceiver(mBatteryReceiver);

        super.onPause();
        mClock.stopClock();
    }

    /**
     * Opens the camera once, only when the device reports a camera flash, and attaches it to the
     * preview surface. Any failure is logged and leaves mCamera null, which every caller checks.
     */
    private void initializeFlashlight() {
        if (mCamera == null) {
            try {
                if (isFlashlightSupported()) {
                    mCamera = Camera.open();
                    mCamera.setPreviewDisplay(mCameraSurfaceView.getHolder());
                }
            } catch (Throwable t) {
                Log.e(
                    LOG_TAG,
                    "Failed to open camera!",
                    t);
            }
        }
    }

    private boolean isFlashlightSupported() {
        return getApplicationContext()
            .getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * The checked listener is removed before the state is set, so setting the initial state does
     * not start a permission request. The toggle is hidden when the device has no flash.
     */
    private void setUpFlashlight() {
        if (mFlashLightCheckable != null) {
            View flashLightCheckableView = (View) mFlashLightCheckable;
            if (!isFlashlightSupported()) {
                flashLightCheckableView.setVisibility(View.GONE);
            } else {
                flashLightCheckableView.setVisibility(View.VISIBLE);
                mFlashLightCheckable.setOnCheckedChangeListener(null);

                if (mCamera != null) {
                    Camera.Parameters p = mCamera.getParameters();
                    final String flashMode = p.getFlashMode();
                    mFlashLightCheckable.setChecked(
                        Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode));
                } else {
                    mFlashLightCheckable.setChecked(false);
                }

                // Every toggle asks for the CAMERA permission with a rationale; once it is
                // granted, the camera is opened lazily and the torch is set to match the new
                // checked state. A refusal changes nothing.
                mFlashLightCheckable.setOnCheckedChangeListener((
                                                                    checked,
                                                                    isChecked) -> PermissionsHandler.withContextOf(
                    this).tryToObtain(Permission.CAMERA,
                    Permission.CAMERA.behavingAsUsual().withRationale(
                        R.string.permission_rationale_message_flashlight,
                        R.string.permission_rationale_title_flashlight),
                    (IfGrantedThen) () -> {
                        initializeFlashlight();
                        if (mCamera != null) {
                            switchFlash(isChecked);
                        }
                    },
                    IfNotGrantedThen.DO_NOTHING));
            }
        }
    }

    /**
     * Turns the torch off before releasing the camera; it is opened again only on the next toggle
     * through initializeFlashlight.
     */
    @Override
    protected void onStop() {
        switchFlash(false);
        super.onStop();
        try {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        } catch (Throwable t) {
            Log.e(
                LOG_TAG,
                "Could not release camera!",
                t);
        }
    }

    /**
     * Also resets the button to the play glyph; the glyph is changed only if the button was found.
     */
    private void stopMediaService() {
        stopService(new Intent(this, SoundscapeMediaService.class));
        if (mPausePlay != null) {
            mPausePlay.setText(ArgusIconMap.getInstance().get(PLAY).toString());
        }
    }

    /**
     * Order matters: queued main-thread work is dropped so nothing touches views afterwards,
     * listeners are cleared, and the connection is nulled right after unbinding so
     * onServiceDisconnected will not bind again. Then both services are stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainThreadHandler.removeCallbacksAndMessages(null);
        if (mSleepTimeService != null) {
            try {
                mSleepTimeService.clearOnMotionMonitorServiceDataChangedListeners();
                mOnSleepTimeServiceDataChangedListener = null;
            } catch (RemoteException re) {
                Log.w(
                    LOG_TAG,
                    "Could not unregister the listener!",
                    re);
            }
        }
        unbindService(mSleepTimeServiceConnection);
        mSleepTimeServiceConnection = null;
        stopService(new Intent(this, SleepTimeService.class));

        stopMediaService();

        mSleepTimeService = null;
    }

    /**
     * Full screen, show over the lock screen, dismiss the keyguard and turn the screen on;
     * clearWindowFlags removes exactly the same set.
     */
    private void setWindowFlags() {
        Window w = getWindow();
        if (w != null) {
            w.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private void clearWindowFlags() {
        Window w = getWindow();
        if (w != null) {
            w.clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Returns an empty string for zero or negative input. 5,430,000 ms gives hours 1, minutes 30,
     * seconds 30, shown as "01:30 H". 45,000 ms gives hours and minutes 0, shown as "45 S". The
     * last two characters, the space and unit letter, are drawn at 65% size.
     */
    public CharSequence getFormattedTime(long milliseconds) {

        CharSequence rv = "";
        if(milliseconds > 0) {

            final int hours = (int) (milliseconds / (1000 * 60 * 60));
            final int minutes =
                (int)
                    ((milliseconds - (hours * (1000L * 60 * 60))) / (1000 * 60));
            final int seconds =
                (int) ((milliseconds -
                    (hours * (1000L * 60 * 60)) -
                    (minutes * (1000L * 60))) /
                    1000);

            String hhmmString;
            if ((hours == 0) && (minutes == 0)) {
                hhmmString = String.format("%02d S", seconds);
            } else {
                hhmmString = String.format("%02d:%02d H", hours, minutes);
            }

            SpannableString spannable =
                new SpannableString(hhmmString);
            rv = spannable;
            spannable.setSpan(
                new RelativeSizeSpan(.65f),
                hhmmString.length() - 2,
                hhmmString.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return rv;
    }

    /**
     * Shows the time left until the service's effective wake-up time, and clears the text once
     * that time has passed. Without a bound service nothing changes.
     */
    final void updateSleepTime() {
        if (mSleepTimeService != null) {
            try {
                long effectiveWakeUpTime =
                    mSleepTimeService.getEffectiveWakeUpTime();
                long timeDiff =
                    effectiveWakeUpTime - System.currentTimeMillis();
                if (timeDiff > 0) {
                    CharSequence sleepTimeString =
                        getFormattedTime(timeDiff);
                    mTime.setText(sleepTimeString);
                } else {
                    mTime.setText("");
                }
            } catch (RemoteException re) {
                Log.w(
                    LOG_TAG,
                    "Could not update sleep time!",
                    re);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Block the back button from closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so the stop button countdown is the way out of this screen.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows the remaining time again and labels it as snooze or wake-up. If the snooze state
     * cannot be read, it is treated as not snoozing, and the switcher goes back to the text page.
     */
    final void hideAlarmDialog() {
        Log.i(LOG_TAG, "hideAlarmDialog");
        mTime.setVisibility(View.VISIBLE);
        boolean isSnoozing = false;
        if(mSleepTimeService != null) {
            try {
                isSnoozing = mSleepTimeService.isSnoozing();
            } catch (RemoteException re) {
                Log.w(
                    LOG_TAG,
                    "Could not get snoozing state - assuming no snooze!",
                    re);
            }
        }

        mTimeDescription.setText(
            isSnoozing ?
                R.string.activity_sleep_time_snooze :
                R.string.activity_sleep_time_wakeup);


        if (timerAndSnoozeSwitcher.getDisplayedChild() != ALERT_VIEW_PAGE_TEXT) {
            timerAndSnoozeSwitcher.setDisplayedChild(ALERT_VIEW_PAGE_TEXT);
        }
    }

    /**
     * Hides the remaining time and shows the rise text. The switcher moves to the snooze page only
     * when snooze is enabled; otherwise the page is left as it is.
     */
    final void showAlarmDialog() {
        Log.i(LOG_TAG, "showAlarmDialog");
        mTime.setVisibility(View.INVISIBLE);
        mTimeDescription.setText(R.string.activity_sleep_time_night_rise);
        boolean snoozeEnabled = false;
        try {
            if (mSleepTimeService != null) {
                snoozeEnabled = mSleepTimeService.isSnoozeEnabled();
            }
        } catch (Throwable t) {
            Log.w(
                LOG_TAG,
                "Could not get snooze type!",
                t);

        }
        if (snoozeEnabled) {
            if(timerAndSnoozeSwitcher.getDisplayedChild() != ALERT_VIEW_PAGE_SNOOZE) {
                timerAndSnoozeSwitcher.setDisplayedChild(ALERT_VIEW_PAGE_SNOOZE);
            }
        }
    }

    /**
     * Colors the prompt banner and shows its text when the charger should be attached; otherwise
     * it sets color 0, which is fully transparent, and hides the text. All four views must exist,
     * or only an error is logged.
     */
    private void setPromptSheetVisibility(boolean attachChargerVisible) {
        View promptSheetShadowTop =
            findViewById(R.id.border_top);
        View promptSheetShadowBottom =
            findViewById(R.id.border_bottom);

        View promptSheetContainer =
            findViewById(R.id.sheet_container);
        View promptSheetText =
            findViewById(R.id.charger_prompt);

        if(promptSheetContainer != null
            && promptSheetShadowTop != null
            && promptSheetShadowBottom != null
            && promptSheetText != null) {


            int newBgColor;
            int newShadowBgColor;
            int newTextVisibility;
            if(attachChargerVisible) {
                newShadowBgColor =
                    ContextCompat.getColor(
                        this,
                        R.color.prompt_sheet_border_background);
                newBgColor =
                    ContextCompat.getColor(
                        this,
                        R.color.prompt_sheet_background);
                newTextVisibility = View.VISIBLE;
            } else {
                newBgColor = 0;
                newShadowBgColor = 0;
                newTextVisibility = View.INVISIBLE;
            }

            promptSheetContainer.setBackgroundColor(newBgColor);
            promptSheetShadowTop.setBackgroundColor(newShadowBgColor);
            promptSheetShadowBottom.setBackgroundColor(newShadowBgColor);

            promptSheetText.setVisibility(newTextVisibility);
        } else {
            Log.e("The prompt sheet banner (recommending plugging the charger in) wasn't present in the layout");
        }

    }

    /**
     * A check-in lasting over 300,000 ms (5 minutes) is reported to RateUsController. Any failure
     * there, a null check-in included, is caught and logged, so the stop action and finish always
     * follow.
     */
    private void stopAlarm() {
        Log.d(LOG_TAG, "stopAlarm");
        if(mSleepTimeService != null) {
            try {
                ICheckIn checkIn =
                    mSleepTimeService.getCheckInWithoutFragments();
                if(checkIn.getEnd() - checkIn.getStart() > 300000L) {
                    RateUsController rateUsController =
                        new RateUsController(this);
                    rateUsController.reportSignificantEvent(
                        checkIn.getRemoteId());
                }
            } catch (Throwable t) {
                Log.w(
                    LOG_TAG,
                    "Could not get check-in from sleep time service!",
                    t);
            }
        }

        Intent intent =
            new Intent(NightActivity.this, SleepTimeService.class);
        intent.putExtra(
            "ActionType",
            "com.tellalio.android.argus.sensor.SLEEP_TIME_STOP");
        getApplicationContext().startService(intent);
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Stores the profile, which showInstructions uses for the wake-up description. It shows the
     * instructions only when the intro extra is true, the preference does not suppress them and
     * they were not already dismissed here.
     */
    @Override
    public void onRetrieved(UserProfile userProfile) {


        final Intent intent = getIntent();
        mUserProfile = userProfile;
        if(intent != null && intent.hasExtra(INTENT_EXTRA_INTRO)
            && intent.getBooleanExtra(INTENT_EXTRA_INTRO, false)) {


            final SharedPreferences sharedPreferences =
                getSharedPreferences(
                    SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            boolean doNotShowInstructions =
                sharedPreferences
                    .getBoolean(
                        SHARED_PREFERENCES_DONT_SHOW_INSTRUCTIONS_KEY,
                        false);
            if(!doNotShowInstructions) {
                Log.d(LOG_TAG, "Showing the InstructionsActivity");
                if (!mShowInstructions) {
                    showInstructions();
                }
            } else {
                Log.d(LOG_TAG, "Not showing the InstructionsActivity");
            }
        }
    }
}
