/*
 * Draws an analog clock from bitmaps, with a set button that the user drags around the rim to pick
 * a wake-up time, and derives that time and the remaining sleep time from the button's angle. The
 * button angle lives in mSetButtonRotation, which is restored from and saved to shared
 * preferences, changed by touch drags or the start-indicator pulse, and read by every wake-up and
 * sleep-time getter. A touch-down on the button posts two fade runnables that raise
 * mSetButtonLock. While it is raised, move events turn the button in 2.5 degree steps and notify
 * the OnTimeChanged listener, and a touch-up fades the overlay out again. When the user profile
 * arrives, the wake-up phase arc is set and a redraw loop starts that is aligned to whole seconds,
 * and each redraw also feeds the optional Ticker.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.sleeptime.util.WeakReferenceRunnable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Clock extends View
        implements UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = "Clock";
    private static final String PREF = "clock_preferences";
    /**
     * Preference key under which saveState writes mSetButtonRotation and restoreState reads it
     * back.
     */
    private static final String PREF_SET_ROTATION = "mSetButtonRotation";
    // Rotation units for the alarm button
    private static final int BUTTON_ROTATION_INC = 1;
    // Alpha values used to show (fade in/out) set button clock
    private static final int ALPHA_INC = 20;
    /**
     * Target alpha of the time text when the overlay fades in, and the upper bound of the
     * start-indicator pulse.
     */
    private static final int ALPHA_FULL = 255;
    /**
     * Lower bound of the start-indicator pulse: once the button alpha falls to this value or
     * below, it starts growing again.
     */
    private static final int ALPHA_HALF = 150;
    private static final int ALPHA_DELAY_TIME = 10;
    // Fraction values used to funny jumps of button-set
    private static final int HOUR_FRACTION = 30;
    /**
     * Degrees of dial per five minutes (30 / 12), so the wake-up minutes come in steps of 5.
     */
    private static final float MIN_FRACTION = 2.5f;
    // Alpha step of the set button start indication
    private static final int BUTTON_ALPHA_INC = 15;

    private static final int SEC_TICKS_IN_HOUR = 5;

    // shows small clock with time in the center
    private static final int MIN_ALPHA = 0;
    private static final int MAX_ALPHA = 200;
    /**
     * The three handlers are static and shared by every Clock instance, so callbacks posted by one
     * view are removed by any view's stopClock.
     */
    private static final Handler startHandler = new Handler();
    // Stuff for doing the overlay fade animation
    private static final Handler mHandler = new Handler();
    // Stuff for refreshing clock
    private static final Handler mClockHandler = new Handler();
    private Ticker ticker = null;
    private Context mContext;
    // Sizes of the bitmaps
    private int width = 0;
    private int height = 0;
    private int clockWidth = 0;
    private int clockHeight = 0;
    private int centerX = 0;
    private int centerY = 0;
    private boolean showOverlay = false;

    /**
     * Button angle in canvas degrees: 0 draws the button at the bottom of the dial (6 o'clock),
     * and getSetButtonRotation adds 180 to give the clock angle measured from 12.
     */
    private float mSetButtonRotation = 0;
    /**
     * Centre of the button in view coordinates, recomputed on each onDraw and used by
     * wasSetButtonTouched, so the hit test reflects the last drawn frame.
     */
    private float mSetButtonX = 0;
    private float mSetButtonXOrig = 0;
    private float mSetButtonY = 0;
    private float mSetButtonYOrig = 0;
    private boolean startIndication = false;
    private double wakeDiff = 0.0;
    private boolean debug = false;
    private boolean mSetButtonEnabled = true;
    /**
     * Raised by the fade runnables while the overlay is visible or fading; it enables dragging in
     * onTouchEvent and drawing of the wake-up time text in onDraw.
     */
    private boolean mSetButtonLock = false;
    private float lastX, lastY;
    /**
     * Last snapped drag angle in clock degrees. It starts at 0 and does not depend on the restored
     * button rotation.
     */
    private float lastAngle = 0;
    /**
     * A drag has to move at least this many degrees before the button is turned, and the button
     * moves by whole multiples of it. It equals MIN_FRACTION, so each step is five minutes.
     */
    private double timeChangeTreshold = 2.5;

    private OnTimeChanged listener;

    /**
     * Last hour, minute and second passed to the Ticker; tickerCheck fires a callback only when a
     * value differs from these.
     */
    private int tickerMin = 0;
    private int tickerSec = 0;
    private int tickerHrs = 0;

    private Calendar tickerCal = null;

    // Paints and bitmaps
    private Paint mAntialias;
    private Paint mTimeText;
    private Paint mLightBackground;
    private Paint mDarkBackground;
    private Paint mTimeTextBgCircle;

    private Paint mHandPaint;
    private Paint mRedBackground;
    private Paint mSetButtonPaint;
    private boolean mRunning = false;
    private boolean mSetButtonAlphaGrow = false;
    private int mSetButtonAlpha = MIN_ALPHA;
    private boolean mSetButtonAlphaRunning = false;
    private float mSetButtonTouchMargin = 0.5f;
    private Paint mOuterCircle;
    private Path mWakeDiffPath;
    // Draw bitmaps
    private Bitmap mBackground;
    private Bitmap mHandHour;
    private Bitmap mHandMinute;
    private Bitmap mHandSecond;
    private Bitmap mSetButton;
    // Draw rects
    private RectF clockRect;
    // tmp stuff
    private double clockR;
    private StringBuilder mWakeUpTimeBuilder = new StringBuilder();
    private Rect mBounds;
    private Path mSleepTimeMarker;
    private Point mDelimiterPoint;
    private Calendar mCurrentTime;
    @Nullable
    private UserProfile mUserProfile;

    // Runnables
    private Runnable toogleClockVisibility = new ToggleClockVisibility(this);
    private Runnable toogleHourMinitesSecondsVisibility = new ToggleTimeVisibility(this);
    private Runnable startIndicator = new StartIndicator(this);

    /**
     * Redraw loop, which is started by startClock and reposts itself on mClockHandler while
     * mRunning is true.
     */
    private Runnable clock = new ClockTimer(this);

    public Clock(Context context) {
        super(context, null, 0);
        mContext = context;
        init();
    }

    public Clock(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mContext = context;
        init();
    }

    public Clock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Clock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    /**
     * Restores the saved button angle first, so the first draw already uses it, then requests the
     * user profile, with onRetrieved as the callback, before decoding the bitmaps and building the
     * paints.
     */
    private void init() {
        restoreState();

        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.alarm_clock);
        mHandHour = BitmapFactory.decodeResource(getResources(), R.drawable.clock_hour);
        mHandMinute = BitmapFactory.decodeResource(getResources(), R.drawable.clock_minute);
        mHandSecond = BitmapFactory.decodeResource(getResources(), R.drawable.clock_second);
        mSetButton = BitmapFactory.decodeResource(getResources(), R.drawable.clock_set);
        // Create paint with antialiasing enabled
        mAntialias = new Paint();
        mAntialias.setAntiAlias(true);
        mAntialias.setFilterBitmap(true);
        // Hand
        mHandPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Main background
        mLightBackground = new Paint();
        mLightBackground.setColor(ContextCompat.getColor(mContext, R.color.clock_bg_light));
        // Second background
        mDarkBackground = new Paint();
        mDarkBackground.setColor(ContextCompat.getColor(mContext, R.color.clock_bg_dark));
        mDarkBackground.setAntiAlias(true);
        // Red background for sleep
        mRedBackground = new Paint();
        mRedBackground.setStyle(Paint.Style.STROKE);
        mRedBackground.setStrokeWidth(4);
        mRedBackground.setColor(ContextCompat.getColor(mContext, R.color.clock_wakeup_time));
        mRedBackground.setAntiAlias(true);
        // Text
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

        mTimeText = new Paint();
        mTimeText.setAntiAlias(true);
        mTimeText.setTextSize(textSize);
        // Text color
        mTimeText.setColor(Color.WHITE);
        // Font
        Typeface font = TextUtils.loadTypefaceFromAssets(mContext, getResources().getString(R.string.font_path_roboto_light));
        mTimeText.setTypeface(font);
        mTimeText.setFakeBoldText(true);
        // Circle background otion for text
        mTimeTextBgCircle = new Paint();
        mTimeTextBgCircle.setAntiAlias(true);
        mTimeTextBgCircle.setColor(Color.BLACK);
        mTimeTextBgCircle.setAlpha(MIN_ALPHA);

        // Outer circle
        mOuterCircle = new Paint();
        mOuterCircle.setStyle(Paint.Style.STROKE);
        mOuterCircle.setStrokeWidth(4);
        mOuterCircle.setAntiAlias(true);
        mOuterCircle.setColor(Color.WHITE);

        mSetButtonPaint = new Paint();
        mSetButtonPaint.setAntiAlias(true);
        mSetButtonPaint.setFilterBitmap(true);
        mSetButtonPaint.setAlpha(ALPHA_FULL);

        mSleepTimeMarker = new Path();
        mWakeDiffPath = new Path();
        mBounds = new Rect();
        mDelimiterPoint = new Point();

        clockRect = new RectF();
        mCurrentTime = Calendar.getInstance();
    }

    @Override
    protected void onMeasure(
            int widthMeasureSpec,
            int heightMeasureSpec) {

        // The incoming measure specs are ignored, and the view always takes 1.2 times the size of
        // the background bitmap.
        clockWidth = mBackground.getWidth();
        clockHeight = mBackground.getHeight();

        // Define sizes
        width = (int) (clockWidth * 1.2f);
        height = (int) (clockHeight * 1.2f);

        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        centerX = width / 2;
        centerY = height / 2;
        // Radius comes from the width only, so it assumes the dial bitmap is round.
        clockR = (double) clockWidth / 2;

        // update clock rect

        clockRect.set(
                (float) (centerX - clockR - clockR * 0.07),
                (float) (centerY - clockR - clockR * 0.07),
                (float) (centerX + clockR + clockR * 0.07),
                (float) (centerY + clockR + clockR * 0.07));

        // Exact specs force the computed size whatever the parent offered.
        super.onMeasure(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All hand angles in this frame come from this one timestamp, through getTimeRotation.
        mCurrentTime.setTimeInMillis(System.currentTimeMillis());

        // The ticker is only polled as often as the view redraws, normally once a second through
        // ClockTimer.
        if (ticker != null) tickerCheck(mCurrentTime.getTimeInMillis());

        // Recompute position of the clock button
        mSetButtonXOrig = width / 2 - mSetButton.getWidth() / 2;
        mSetButtonYOrig = height - mSetButton.getHeight();
        float setBtnX = (mSetButtonXOrig + mSetButton.getWidth() / 2f);
        float setBtnY = (mSetButtonYOrig + mSetButton.getHeight() / 2f);

        float timeRotation = prettyAngle(getTimeRotation(Calendar.HOUR_OF_DAY));
        float btnRotation = prettyAngle(mSetButtonRotation);

        // Clock-time span from the hour hand to the button. At 3:00 the hour angle is 90, and with
        // the button at the bottom (rotation 0) the difference is 180 - 90 + 0 = 90 degrees.
        float angleDiff = prettyAngle(180f - timeRotation + btnRotation);

        mSleepTimeMarker.reset();
        mSleepTimeMarker.setLastPoint(centerX, centerY);
        mSleepTimeMarker.lineTo(setBtnX, setBtnY);
        mSleepTimeMarker.arcTo(clockRect, 90f, -angleDiff);

        canvas.save();
        // Rotating by the button angle puts the canvas bottom (canvas angle 90) at the button, so
        // an arc swept negatively from 90 runs back from the button towards the hour hand.
        canvas.rotate(mSetButtonRotation, centerX, centerY);

        canvas.drawArc(clockRect, 90f, -angleDiff, false, mOuterCircle);
        canvas.restore();

        // Paint small arcs for border under the clock
        canvas.save();
        canvas.rotate(mSetButtonRotation, centerX, centerY);
        canvas.drawPath(mWakeDiffPath, mRedBackground);

        RectF arcRectF = new RectF(
                (float) (clockRect.left - (clockR * 0.04)),
                (float) (clockRect.top - (clockR * 0.04)),
                (float) (clockRect.right + (clockR * 0.04)),
                (float) (clockRect.bottom + (clockR * 0.04)));

        // Red arc just outside the white one, 4% of the radius further out, spanning the wake-up
        // phase back from the button. wakeDiff is already in degrees.
        canvas.drawArc(arcRectF, 90f, -(float) wakeDiff, false, mRedBackground);
        canvas.restore();

        // Draw background
        canvas.drawBitmap(mBackground, (width - clockWidth) / 2, (height - clockHeight) / 2, mAntialias);
        // Rotate and draw hour hand
        canvas.save();
        // Each hand bitmap is placed with its top just above the centre, so it hangs downward. The
        // extra 180 degrees turns it to point at 12 when the time angle is 0.
        canvas.rotate(180f + getTimeRotation(Calendar.HOUR_OF_DAY), centerX, centerY);
        canvas.drawBitmap(mHandHour, centerX - mHandHour.getWidth() / 2, centerY - mHandHour.getWidth() / 2, mHandPaint);
        canvas.restore();
        // Rotate and draw minute hand
        canvas.save();
        canvas.rotate(180f + getTimeRotation(Calendar.MINUTE), centerX, centerY);
        canvas.drawBitmap(mHandMinute, centerX - mHandMinute.getWidth() / 2, centerY - mHandMinute.getWidth() / 2, mHandPaint);
        canvas.restore();
        // Rotate and draw second hand
        canvas.save();
        canvas.rotate(180f + getTimeRotation(Calendar.SECOND), centerX, centerY);
        canvas.drawBitmap(mHandSecond, centerX - mHandSecond.getWidth() / 2, centerY - mHandSecond.getWidth() / 2, mHandPaint);
        canvas.restore();

        // Rotate and draw the clock button
        canvas.save();

        // The button is always drawn at the bottom centre, and the canvas rotation alone moves it
        // around the dial.
        canvas.rotate(mSetButtonRotation, centerX, centerY);

        mSetButtonXOrig = width / 2 - mSetButton.getWidth() / 2;
        mSetButtonYOrig = height - mSetButton.getHeight();
        // Recompute position of the clock button
        mSetButtonY = centerY + (float) Math.cos((float) Math.toRadians(mSetButtonRotation)) * ((width - mSetButton.getWidth()) / 2);
        mSetButtonX = centerX - (float) Math.sin((float) Math.toRadians(mSetButtonRotation)) * ((width - mSetButton.getWidth()) / 2);
        // When disabled, the button is not drawn, and onTouchEvent ignores all events.
        if (mSetButtonEnabled)
            canvas.drawBitmap(mSetButton, mSetButtonXOrig, mSetButtonYOrig, mSetButtonPaint);
        // Restore canvas state
        canvas.restore();
        // While the overlay lock is up, the wake-up time is drawn around a centred colon. It
        // splits getWakeUpTimeString on ":", so that string must hold exactly one colon.
        if (mSetButtonLock) {
            String[] time = getWakeUpTimeString().split(":");
            mTimeText.getTextBounds(":", 0, 1, mBounds);
            mDelimiterPoint.set((int) (centerX - mTimeText.measureText(":") / 2), (int) (centerY + mTimeText.getTextSize() / 3));
            canvas.drawText(":", mDelimiterPoint.x, mDelimiterPoint.y, mTimeText);
            canvas.drawText(time[0], mDelimiterPoint.x - mTimeText.measureText(time[0]), mDelimiterPoint.y, mTimeText);
            canvas.drawText(time[1], mDelimiterPoint.x + mTimeText.measureText(time[1]) / 5, mDelimiterPoint.y, mTimeText);
        }
    }

    /**
     * Changes the target state only. A new fade is posted only when the previous one has fully
     * finished (alpha at 0 or 200). Otherwise, the runnables that are still posting read
     * showOverlay on their next step and reverse direction by themselves.
     */
    private void toggleTimeOverlay(boolean show) {
        if (showOverlay != show) {
            showOverlay = show;
            if ((showOverlay && mTimeTextBgCircle.getAlpha() == MIN_ALPHA) || ((!showOverlay && mTimeTextBgCircle.getAlpha() == MAX_ALPHA))) {
                mHandler.postDelayed(toogleClockVisibility, 0);
                mHandler.postDelayed(toogleHourMinitesSecondsVisibility, 0);
            }
        }
    }

    /**
     * Turning the indicator on starts the pulse unless it is already running. Turning it off only
     * clears the flag, and StartIndicator then stops itself once the alpha is back at full.
     */
    public void toggleStartIndicator(boolean show) {
        if (startIndication != show) {
            startIndication = show;
            if (startIndication) {
                if (!mSetButtonAlphaRunning) startHandler.post(startIndicator);
            }
        }
    }

    /**
     * Brings an angle into 0 to 360 by adding or subtracting 360 recursively. The bounds stay as
     * they are, so both 0 and 360 can be returned.
     */
    private float prettyAngle(float uglyAngle) {
        if (uglyAngle > 360f) {
            uglyAngle = prettyAngle(uglyAngle - 360f);
        } else if (uglyAngle < 0f) {
            uglyAngle = prettyAngle(uglyAngle + 360f);
        }
        return uglyAngle;
    }

    /**
     * Serve to get angle in degree for specifying hour, minute, or second hand
     * using built in calendar class.
     */
    private float getTimeRotation(int handTime) {
        float angle = 0;

        // Reads the field from mCurrentTime, so onDraw must set that calendar before calling this.
        int time = mCurrentTime.get(handTime);

        switch (handTime) {
            case Calendar.HOUR_OF_DAY:
                // Folds to a 12-hour dial. Hour 0 gives 0 degrees and hour 12 gives 360, which
                // points the same way.
                if (time > 12) time = time - 12;
                // The hour hand also advances half a degree per minute. At 3:20 this gives 3 * 30
                // + 0.5 * 20 = 100 degrees.
                angle = time * HOUR_FRACTION + 0.5f * mCurrentTime.get(Calendar.MINUTE);
                break;
            case Calendar.MINUTE:
            case Calendar.SECOND:
                angle = time * 6;
                break;
        }
        return angle;
    }

    /**
     * Sets the length of the wake up phase arc
     *
     * @param wakeDiff time in minutes
     */
    public void setWakeDiff(int wakeDiff) {
        // Half a degree per minute, the hour hand's speed, so a 30 minute phase draws a 15 degree
        // arc.
        this.wakeDiff = wakeDiff * 0.5;
    }

    /**
     * Returns angle in range 0 - 360 of the set button
     */
    private float getSetButtonRotation() {
        // Turns the canvas angle back into a clock angle from 12. A rotation of -165 gives
        // prettyAngle(15) = 15.
        float alarmR = prettyAngle(mSetButtonRotation + 180f);

        return alarmR;
    }

    @Override
    public void setRotation(float rotation) {
        // Overrides View.setRotation without rotating the view itself: the value is taken as a
        // clock angle from 12 and stored as the button angle. For example, 15 is stored as -165.
        mSetButtonRotation = rotation - 180f;
    }

    public void startClock() {
        mRunning = true;
        // Runs the first redraw synchronously. ClockTimer then keeps rescheduling itself while
        // mRunning is true.
        clock.run();
    }

    public void stopClock() {
        mRunning = false;
        // Clearing with a null token drops every pending fade, pulse and redraw callback on the
        // shared handlers. The fade and pulse flags, such as mSetButtonLock and
        // mSetButtonAlphaRunning, keep whatever values they had.
        mHandler.removeCallbacksAndMessages(null);
        mClockHandler.removeCallbacksAndMessages(null);
        startHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Hit box proportional to the button's coordinates rather than its size. With the centre at
     * (300, 540), x must lie in (150, 450) and y in (270, 810).
     */
    public boolean wasSetButtonTouched(float x, float y) {
        return (x > mSetButtonX * (1f - mSetButtonTouchMargin) && x < mSetButtonX * (1f + mSetButtonTouchMargin) &&
                y > mSetButtonY * (1f - mSetButtonTouchMargin) && y < mSetButtonY * (1f + mSetButtonTouchMargin));
    }

    private double getTouchAngle(float x, float y) {
        float tangentX = x - centerX;
        float tangentY = centerY - y;
        // The arguments are swapped relative to the usual atan2(y, x) and y is flipped, so 0 is
        // straight up (12 o'clock) and angles grow clockwise, in -180 to 180.
        return Math.toDegrees(Math.atan2(tangentX, tangentY));
    }

    /**
     * Converts the button's clock angle into an hour from 0 to 12 and minutes that are zero or
     * negative multiples of 5, from -55 to 0. Callers pass these to a lenient Calendar, which
     * normalises them.
     */
    public int[] getWakeUpTime() {
        float alarmR = getSetButtonRotation();
        // The hour is rounded up, so the minutes below count back from it.
        int hr = (int) Math.ceil(alarmR / HOUR_FRACTION);
        // For 45 degrees, the hour is ceil(1.5) = 2 and the minutes are (int)((45 - 60) / 2.5) * 5
        // = -30, which a Calendar reads as 1:30.
        int min = ((int) ((alarmR - hr * HOUR_FRACTION) / MIN_FRACTION)) * 5;
        // When debug is set, the result is replaced by the current time plus one minute, on a
        // 12-hour clock.
        if (debug) {

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.MINUTE, 1);
            hr = cal.get(Calendar.HOUR);
            min = cal.get(Calendar.MINUTE);
        }
        return new int[]{hr, min};
    }

    /**
     * The wake up time is taken in the current AM/PM half of the day;
     * when it is already in the past, the AM/PM value is switched to PM/AM
     **/
    public int[] getWakeUpTimeAMPM() {
        // The hour and minutes in the result are the raw values from getWakeUpTime, and only the
        // AM/PM entry comes from the normalised calendar.
        int[] wakeTime = getWakeUpTime();

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.setTimeInMillis(System.currentTimeMillis());
        // Starts in the current half of the day. If that moment has already passed, adding one
        // AM_PM unit moves it 12 hours later, so at 9:40 PM a 7:00 setting becomes 7:00 AM.
        wakeUp.set(Calendar.AM_PM, currentTime.get(Calendar.AM_PM));
        wakeUp.set(Calendar.HOUR, wakeTime[0]);
        wakeUp.set(Calendar.MINUTE, wakeTime[1]);
        wakeUp.set(Calendar.SECOND, 0);
        wakeUp.set(Calendar.MILLISECOND, 0);

        if (wakeUp.getTimeInMillis() < currentTime.getTimeInMillis())
            wakeUp.add(Calendar.AM_PM, 1);
        int[] ret = {wakeTime[0], wakeTime[1], wakeUp.get(Calendar.AM_PM)};

        return ret;
    }

    /**
     * Gives the next occurrence of the set time within the coming 12 hours, as epoch milliseconds,
     * using the same half-day roll as getWakeUpTimeAMPM.
     */
    public long getWakeUpTimeMillis() {
        int[] wakeTime = getWakeUpTime();

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.setTimeInMillis(System.currentTimeMillis());

        wakeUp.set(Calendar.AM_PM, currentTime.get(Calendar.AM_PM));

        wakeUp.set(Calendar.HOUR, wakeTime[0]);
        wakeUp.set(Calendar.MINUTE, wakeTime[1]);
        wakeUp.set(Calendar.SECOND, 0);
        wakeUp.set(Calendar.MILLISECOND, 0);

        // If time is set in the past set the time to AM/PM -> PM/AM

        if (wakeUp.getTimeInMillis() < currentTime.getTimeInMillis())
            wakeUp.add(Calendar.AM_PM, 1);
        return wakeUp.getTimeInMillis();
    }

    /**
     * Same wake-up computation as getWakeUpTimeMillis, but returns the milliseconds left until
     * then, which is 0 or more because past times roll forward 12 hours.
     */
    public long getSleepTimeMillis() {
        // just wakeuptime - currtime
        int[] wakeTime = getWakeUpTime();

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.setTimeInMillis(System.currentTimeMillis());

        wakeUp.set(Calendar.AM_PM, currentTime.get(Calendar.AM_PM));

        wakeUp.set(Calendar.HOUR, wakeTime[0]);
        wakeUp.set(Calendar.MINUTE, wakeTime[1]);
        wakeUp.set(Calendar.SECOND, 0);
        wakeUp.set(Calendar.MILLISECOND, 0);

        // If time is set in the past set the time to AM/PM -> PM/AM

        if (wakeUp.getTimeInMillis() < currentTime.getTimeInMillis())
            wakeUp.add(Calendar.AM_PM, 1);
        return wakeUp.getTimeInMillis() - currentTime.getTimeInMillis();
    }

    public void setSetButtonEnabled(boolean enabled) {
        mSetButtonEnabled = enabled;
    }

    public boolean getSetBurronEnabled() {
        return mSetButtonEnabled;
    }

    public int[] getSleepTime() {
        long timeMillis = getSleepTimeMillis();

        // Splits the milliseconds by integer division: 7,384,000 ms gives 2 h, 184,000 ms left
        // gives 3 min, and 4,000 ms gives 4 s.
        int hrs = (int) (timeMillis / (1000L * 60 * 60));
        int min = (int) ((timeMillis - hrs * (1000L * 60 * 60)) / (1000L * 60));
        int sec = (int) ((timeMillis - hrs * (1000L * 60 * 60) - min * (1000L * 60)) / 1000L);

        return new int[]{hrs, min, sec};
    }

    /**
     * Returns the amount of time to sleep with the current set alarm time.
     * The string is formatted <hrs>:<min>, or <sec>s when showSeconds is true and less than a minute is left
     */
    public String getSleepTimeString(boolean showSeconds) {
        int[] time = getSleepTime();
        String str;
        // With under a minute left, the seconds are shown, as in "04s", or "00:00" when
        // showSeconds is false. Otherwise the result is "00:mm" when hours are 0, or "hh:mm" as in
        // "02:03".
        if (time[0] == 0 && time[1] == 0) {
            if (showSeconds) str = String.format("%02ds", time[2]);
            else str = "00:00";
        } else if (time[0] == 0 && time[1] > 0 && time[0] < 10) str = String.format("00:%02d", time[1]);
        else if (time[0] == 0 && time[1] > 0) str = String.format("00:%02d", time[1]);
        else str = String.format("%02d:%02d", time[0], time[1]);
        return str;
    }

    public String getWakeUpTimeString() {
        int[] wakeTime = getWakeUpTime();
        long rvTime = System.currentTimeMillis();
        Calendar rv = Calendar.getInstance();
        rv.setTimeInMillis(rvTime);
        // Setting only HOUR keeps the AM/PM of the current time, so the result falls in the
        // current half of the day until the past-time check moves it 12 hours on.
        rv.set(Calendar.HOUR, wakeTime[0]);
        rv.set(Calendar.MINUTE, wakeTime[1]);
        rv.set(Calendar.SECOND, 0);
        rv.set(Calendar.MILLISECOND, 0);

        // If time is set in the past set the time to AM/PM -> PM/AM

        if (rv.getTimeInMillis() < rvTime)
            rv.add(Calendar.AM_PM, 1);
        String rvString;
        // Uses 24-hour or 12-hour digits according to the device setting. Neither pattern adds an
        // AM/PM marker, so onDraw's split on ":" always yields two parts.
        if (DateFormat.is24HourFormat(getContext())) {
            SimpleDateFormat sdfmt = new SimpleDateFormat("HH:mm", Locale.US);
            rvString = sdfmt.format(rv.getTime());
        } else {
            SimpleDateFormat sdfmt = new SimpleDateFormat("hh:mm", Locale.US);
            rvString = sdfmt.format(rv.getTime());
        }


        return rvString;
    }

    /**
     * Computes the next wake-up time the same way as getWakeUpTimeMillis, then builds either a
     * single-time string or a time-range string from string resources.
     */
    public String getWakeUpDescriptionString(UserProfile userProfile) {
        int[] wakeTime = getWakeUpTime();

        Calendar currTime = Calendar.getInstance();
        currTime.setTimeInMillis(System.currentTimeMillis());
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.setTimeInMillis(System.currentTimeMillis());

        wakeUp.set(Calendar.AM_PM, currTime.get(Calendar.AM_PM));

        wakeUp.set(Calendar.HOUR, wakeTime[0]);
        wakeUp.set(Calendar.MINUTE, wakeTime[1]);
        wakeUp.set(Calendar.SECOND, 0);
        wakeUp.set(Calendar.MILLISECOND, 0);

        // If time is set in the past set the time to AM/PM -> PM/AM

        if (wakeUp.getTimeInMillis() < currTime.getTimeInMillis()) {
            wakeUp.add(Calendar.AM_PM, 1);
            Log.i("StreakAlarmManager", "am/pm roll");
        }

        // Phase length in minutes; 30 is used when no profile is given.
        long wakeTimePhase = userProfile == null ? 30 :
                userProfile.getWakeUpPhase(30);
        long wakeTimePhaseMillis = wakeTimePhase * 60 * 1000;

        long wakeUpTimeMillis = wakeUp.getTimeInMillis();

        final SimpleDateFormat timeFormatter;
        if (DateFormat.is24HourFormat(getContext())) {
            timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            timeFormatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        Resources r = mContext.getResources();
        String descriptionString;
        // A phase of 0 or less means a fixed alarm. Otherwise the range ends at the alarm, so a
        // 7:00 alarm with a 30 minute phase gives 6:30 to 7:00.
        if (wakeTimePhase <= 0) {

            descriptionString = r.getString(R.string.clock_sleep_time_alarm_set_to_format,
                    timeFormatter.format(wakeUpTimeMillis));
        } else {
            descriptionString = r.getString(R.string.clock_sleep_time_alarm_set_between_format,
                    wakeTimePhase, timeFormatter.format(wakeUpTimeMillis - wakeTimePhaseMillis),
                    timeFormatter.format(wakeUpTimeMillis));
        }

        return descriptionString;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean rv = false;
        // Returning false here, or on a down event outside the button, means the view receives no
        // further events of that gesture.
        if (!mSetButtonEnabled) return false;

        if (event.getPointerCount() > 0) {
            lastX = event.getX();
            lastY = event.getY();
        }

        // Touching the button starts the fade-in. The lock is raised on the runnable's first step,
        // after this event, so only the following moves turn the button.
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                wasSetButtonTouched(lastX, lastY) && !mSetButtonLock) {
            toggleTimeOverlay(true);
            rv = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Any release fades the overlay out, and the lock drops once the fade reaches 0 alpha.
            toggleTimeOverlay(false);
            rv = true;
        } else if (mSetButtonLock) {

            // Drags are measured as clock angles from 12, which is the unit setRotation expects.
            float angle = prettyAngle((float) getTouchAngle(lastX, lastY));
            if (angle >= lastAngle + timeChangeTreshold || angle <= lastAngle - timeChangeTreshold) {

                // Snaps to whole 2.5 degree steps from the last angle. Moving from 10 to 16.3
                // gives (int)(6.3 / 2.5) = 2 steps, so the new angle is 15.
                lastAngle = (float) (lastAngle + (timeChangeTreshold * (int) ((angle - lastAngle) / timeChangeTreshold)));
                setRotation(lastAngle);
                invalidate();

                // The listener is called only when the snapped angle changes, and it receives the
                // raw hour and minutes plus the AM/PM flag and the formatted time.
                int[] wakeTime = getWakeUpTimeAMPM();
                if (listener != null)
                    listener.timeChanged(wakeTime[0], wakeTime[1], wakeTime[2], getWakeUpTimeString());
            }
            rv = true;
        }
        return rv;
    }

    /**
     * Add the EventListener to be notified of changes in the clock
     */
    public void setOnTimeChangedListener(OnTimeChanged listener) {
        this.listener = listener;
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // The profile is kept for later use, its wake-up phase sets the red arc, and only then
        // does the clock start redrawing.
        mUserProfile = userProfile;
        setWakeDiff(userProfile.getWakeUpPhase(30));
        startClock();
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    /**
     * Called from onDraw with the frame's timestamp. The calendar is reused to avoid creating one
     * per frame.
     */
    private void tickerCheck(final long millis) {
        if (tickerCal == null) tickerCal = Calendar.getInstance();
        tickerCal.setTimeInMillis(millis);
        int hrs = tickerCal.get(Calendar.HOUR_OF_DAY);
        // Uses the same 12-hour folding as the hour hand, so 13 gives 1, while midnight gives 0
        // and noon gives 12.
        if (hrs > 12) hrs = hrs - 12;
        int min = tickerCal.get(Calendar.MINUTE);
        int sec = tickerCal.get(Calendar.SECOND);

        // Since the stored values start at 0, a first reading of 0 fires no callback for that
        // unit.
        if (hrs != tickerHrs) {
            tickerHrs = hrs;
            ticker.hourTicker(hrs);
        }

        if (min != tickerMin) {
            tickerMin = min;
            ticker.minuteTicker(min);
        }

        if (sec != tickerSec) {
            tickerSec = sec;
            ticker.secondTicker(tickerSec);
        }
    }

    /**
     * Writes the button angle synchronously with commit, so the value is on disk when this
     * returns.
     */
    public void saveState() {
        getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putFloat(PREF_SET_ROTATION, mSetButtonRotation).commit();
    }

    /**
     * Leaves the current angle untouched when nothing has been saved yet.
     */
    public void restoreState() {
        SharedPreferences preferences = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (preferences.contains(PREF_SET_ROTATION)) {
            mSetButtonRotation = preferences.getFloat(PREF_SET_ROTATION, 0);
        }
    }

    /**
     * Callback for drags: receives getWakeUpTimeAMPM's three values and getWakeUpTimeString's
     * text.
     */
    public abstract static class OnTimeChanged {
        public abstract void timeChanged(int hr24, int min, int ampm, String rotationString);
    }

    /**
     * Receives the hour (12-hour folded), minute and second each time one of them changes between
     * redraws.
     */
    public abstract static class Ticker {
        public abstract void hourTicker(int hrs);

        public abstract void minuteTicker(int min);

        public abstract void secondTicker(int sec);
    }

    /**
     * Fades the dark circle behind the time text by 20 alpha every 10 ms, from 0 to 200 in 10
     * steps, and reverses when showOverlay flips mid-fade.
     */
    private static class ToggleClockVisibility extends WeakReferenceRunnable<Clock> {
        /**
         * Constructs a new weak reference runnable for the given referent.
         *
         * @param referent the referent
         */
        public ToggleClockVisibility(Clock referent) {
            super(referent);
        }

        @Override
        public void runSafe(Clock referent) {
            // While showing, the text is fully opaque at once, and only the circle fades. When
            // hiding, both lose 20 per step, so the text ends at 55 when the circle reaches 0.
            if (referent.showOverlay) {
                referent.mSetButtonLock = true;
                referent.mTimeTextBgCircle.setAlpha(referent.mTimeTextBgCircle.getAlpha() + ALPHA_INC);
                referent.mTimeText.setAlpha(ALPHA_FULL);
                referent.invalidate();
                if (referent.mTimeTextBgCircle.getAlpha() < MAX_ALPHA)
                    mHandler.postDelayed(this, ALPHA_DELAY_TIME);
            } else if (referent.mTimeTextBgCircle.getAlpha() > MIN_ALPHA) {
                referent.mSetButtonLock = true;
                referent.mTimeTextBgCircle.setAlpha(referent.mTimeTextBgCircle.getAlpha() - ALPHA_INC);
                referent.mTimeText.setAlpha(referent.mTimeText.getAlpha() - ALPHA_INC);
                referent.invalidate();
                // The lock drops only when the circle has fully faded, which ends dragging and the
                // time text.
                if (referent.mTimeTextBgCircle.getAlpha() > MIN_ALPHA)
                    mHandler.postDelayed(this, ALPHA_DELAY_TIME);
                else referent.mSetButtonLock = false;
            }
        }
    }

    /**
     * Runs alongside ToggleClockVisibility and uses the circle's alpha as its progress. It hides
     * the hands while the overlay is shown and restores them while it fades out.
     */
    private static class ToggleTimeVisibility extends WeakReferenceRunnable<Clock> {
        /**
         * Constructs a new weak reference runnable for the given referent.
         *
         * @param referent the referent
         */
        public ToggleTimeVisibility(Clock referent) {
            super(referent);
        }

        @Override
        public void runSafe(Clock referent) {
            if (referent.showOverlay) {
                referent.mSetButtonLock = true;
                referent.mHandPaint.setAlpha(MIN_ALPHA);
                referent.invalidate();
                // Keeps reposting until the circle reaches full overlay alpha, so hand visibility
                // follows showOverlay if it flips mid-fade.
                if (referent.mTimeTextBgCircle.getAlpha() < MAX_ALPHA)
                    mHandler.postDelayed(this, ALPHA_DELAY_TIME);
            } else if (referent.mTimeTextBgCircle.getAlpha() > MIN_ALPHA) {
                referent.mSetButtonLock = true;
                referent.mHandPaint.setAlpha(ALPHA_FULL);
                referent.invalidate();
                if (referent.mTimeTextBgCircle.getAlpha() > MIN_ALPHA)
                    mHandler.postDelayed(this, ALPHA_DELAY_TIME);
                else referent.mSetButtonLock = false;
            }
        }
    }

    private static class StartIndicator extends WeakReferenceRunnable<Clock> {
        /**
         * Constructs a new weak reference runnable for the given referent.
         *
         * @param referent the referent
         */
        public StartIndicator(Clock referent) {
            super(referent);
        }

        @Override
        public void runSafe(Clock referent) {
            // Takes the alpha from the paint, so each step continues from what is actually drawn.
            referent.mSetButtonAlpha = referent.mSetButtonPaint.getAlpha();
            // Pulses the button alpha between ALPHA_HALF and ALPHA_FULL, turning the button 1
            // degree per step along with it. It stops only once indication is off and the alpha
            // has returned to ALPHA_FULL.
            if (referent.mSetButtonAlpha >= ALPHA_FULL) {
                referent.mSetButtonAlphaGrow = false;
            } else if (referent.mSetButtonAlpha <= ALPHA_HALF) {
                referent.mSetButtonAlphaGrow = true;
            }

            // This check comes after the direction update, so a pulse that is turned off mid-dip
            // finishes rising to full alpha before stopping.
            if (!referent.startIndication && referent.mSetButtonAlpha >= ALPHA_FULL) {
                referent.mSetButtonAlphaRunning = false;
                return;
            }

            // From 255, seven steps of 15 reach 150 while the button turns -7 degrees, and seven
            // steps back restore both. A stop at full alpha therefore leaves the angle where it
            // started.
            if (referent.mSetButtonAlphaGrow) {
                referent.mSetButtonAlpha += BUTTON_ALPHA_INC;
                referent.mSetButtonRotation += BUTTON_ROTATION_INC;
            } else {
                referent.mSetButtonAlpha -= BUTTON_ALPHA_INC;
                referent.mSetButtonRotation -= BUTTON_ROTATION_INC;
            }

            referent.mSetButtonPaint.setAlpha(referent.mSetButtonAlpha);
            referent.mSetButtonAlphaRunning = true;

            referent.invalidate();
            // Steps every 20 ms on the shared static startHandler, which stopClock also clears.
            startHandler.postDelayed(this, 20);
        }
    }

    private static class ClockTimer extends WeakReferenceRunnable<Clock> {
        /**
         * Constructs a new weak reference runnable for the given referent.
         *
         * @param referent the referent
         */
        public ClockTimer(Clock referent) {
            super(referent);

        }

        @Override
        public void runSafe(Clock referent) {
            // Each tick just forces a redraw, and onDraw reads the current time itself.
            referent.invalidate();
            // Reschedule at the start of the next second while running
            if (referent.mRunning) {
                // Aligns the next run to the start of the next second: at 300 ms past the second,
                // the delay is 700 ms.
                long delay = (System.currentTimeMillis() % 1000);
                mClockHandler.postDelayed(this, 1000 - delay);
            }
        }

    }
}
