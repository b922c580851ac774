/*
 * Draws a ring-shaped progress indicator whose arc sweeps clockwise from the top in proportion to
 * the current value over the maximum, with centre text, a smaller value label and a title at the
 * bottom edge. Data reaches it by two paths: setType starts an asynchronous API request for
 * today's check-ins, and callStepsService binds to a remote sync service and keeps the largest
 * step count for the current day. Both paths end in setCheckInValue, which chooses text and value
 * by check-in type and calls setText and setValue. Those two setters recheck a package through
 * appInstalledOrNot on every call and show "0" when it is absent. onDraw animates the arc by one
 * degree per frame, invalidating itself until the target angle is reached.
 */
package com.tellalio.android.instantheartrate.view;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.utils.NumberFormatUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Circular progress view that draws a ring filled in proportion to mCurrentValue / mMaxValue, with
 * centre text, a value label and a title, and loads today's check-in data to fill itself. Most
 * setters only change what is shown when the "com.tellalio.android.argus" package is installed.
 */
public class CircularView extends View {

    private final int mBarColorStandard = 0xFF009688;
    /**
     * Default progress; parseAttributes uses it as the fallback for the donut_current attribute,
     * so a layout without that attribute starts at 42 of 100.
     */
    float mCurrentValue = 42;
    float mMaxValue = 100;
    /**
     * Stored and returned by getSpinSpeed; parseAttributes truncates the attribute value to an
     * int, so 2.80 becomes 2.0.
     */
    float mSpinSpeed = 2.80f;
    private int mBarWidth = 40;
    private int mRimWidth = 40;

    private Paint mBarPaint = new Paint();
    private Paint mBarSpinnerPaint = new Paint();
    private Paint mRimPaint = new Paint();
    private Paint mBackgroundCirclePaint = new Paint();
    private int mBackgroundCircleColor = 0xFF303337;
    private int mSpinnerColor = 0xFF009688;
    private int mRimColor = 0xAA83D0C9;
    private Paint.Cap mSpinnerStrokeCap = Paint.Cap.ROUND;
    private int mTextColor = 0xFF303337;
    private String mText = "0";
    private String mTextValue = "";

    private String mTitle = "";
    private int mTextSize = 10;
    private int mlabelTextSize = 10;
    private int mTitleTextSize = 10;
    /**
     * Radius in dp; drawArcs converts it with dipToPixels on every frame, so 40 dp at density 2.0
     * gives an 80 px radius and a 160 px square of bounds.
     */
    private int mRadius = 40;

    /**
     * Rebuilt by drawArcs and drawFullCircle on each call from the view size and mRadius, so it
     * always matches the current layout.
     */
    RectF rect;

    /* here the circle starts */
    private float myStart = 270;

    /**
     * Sweep in degrees drawn so far by the animation; init sets it to 1 and onDraw adds SWEEP_INC
     * each frame until it reaches the target angle. It is never lowered.
     */
    private float arcAngle;
    /**
     * Last value sent to the listener; it starts at 0, so an initial setValue(0) does not notify.
     */
    private float previousProgressChangedValue;
    private OnProgressChangedListener onProgressChangedListener;

    /**
     * Fixed when the view is built; its day index selects which check-ins count as today in
     * reloadService and getServiceData.
     */
    private Date mCurrentDate = new Date();
    private String checkinType;
    private String checkinSubType;
    private CheckIn mCheckin;

    /**
     * Chooses the nutrient shown for a consumedcalories check-in: "cholesterol" or "sodium".
     * setCheckInValue calls equalsIgnoreCase on it, so it must be non-null when such a check-in
     * with nutrition is processed.
     */
    private String foodIntakeValue = "";
    private ProgressDialog loading;
    /**
     * Running total of getValue over the processed check-ins, taken at the last drink row; the
     * drink branch of setCheckInValue displays it.
     */
    public int checkinCount;
    /**
     * Highest step count seen by the sync query listener.
     */
    private int steps = 0;
    /**
     * Highest step count found today through the bound service; the steps branch of
     * setCheckInValue prefers it when it is above zero.
     */
    private int stepsValue = 0;
    /**
     * Last same-day steps check-in examined in getServiceData, whether or not it raised the
     * maximum.
     */
    private CheckIn mStepsCheckInData;
    /**
     * The check-in that last raised stepsValue; null until some same-day check-in exceeds the
     * current maximum.
     */
    CheckIn mStepsCheckIn;

    Context mContext;
    public Context mApplicationContext;

    /**
     * Refreshed by setText, setValue and init, so display gating follows the current install
     * state.
     */
    private boolean appInstalled = false;

    //Paint Text
    Paint mTextPaint = new Paint();
    Paint mTextValuePaint = new Paint();
    Paint title = new Paint();

    /**
     * Last list returned by the API request, exposed through getCheckInsList.
     */
    List<ICheckIn> checkInsList;

    public CheckInsSyncService mCheckInsSyncService;
    /**
     * Built by createListeners and passed by reloadService to the sync service query as the result
     * callback.
     */
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryResultsListener;
    public ICheckInsSyncService service;
    public ServiceConnection mServiceConnection;

    /**
     * setValue uses an ordinal of this enum as the what field of the Message it builds.
     */
    enum AnimationMsg {
        START_SPINNING,
        STOP_SPINNING,
        SET_VALUE,
        SET_VALUE_ANIMATED,
        TICK
    }

    ;

    /**
     * Degrees added to arcAngle per frame; reaching 151 degrees from 1 takes about 150 redraws.
     */
    private static final float SWEEP_INC = 1f;
    private static long DELAY = 5000;
    /**
     * Default session captured in init; getServiceData reads data only when the bound service
     * reports the same user id.
     */
    Session session;


    public CircularView(Context context) {
        super(context);
        // mContext must be set before init, which reads it for styled attributes, the package
        // check, the dialog and the application context.
        mContext = context;

        init(null, 0);
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init(attrs, 0);
    }

    public CircularView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        init(attrs, defStyle);
    }

    /**
     * Scales dp by the display density, so 25 dp at density 3.0 gives 75 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public void setCheckinCount(int count) {
        this.checkinCount = count;
    }

    public CheckIn getCheckin() {
        return mCheckin;
    }

    public CheckIn getStepsCheckInData() {
        return mStepsCheckInData;
    }

    public CheckIn getStepsCheckIn() {
        return mStepsCheckIn;
    }

    public List<ICheckIn> getCheckInsList() {
        return checkInsList;
    }

    /**
     * Builds the callback for sync service queries. It resets mCheckin first, so an empty cursor
     * leaves it null, then walks every row, summing values and durations, keeping the last
     * non-null row in mCheckin and the highest step count in steps. setCheckInValue runs only when
     * the cursor has rows, and the finally block closes the cursor even when processing throws.
     */
    private void createListeners() {
        mOnQueryResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
            @Override
            public void onQueryResults(CheckInsCursor resultObject) {
                mCheckin = null;
                if (resultObject != null) {
                    try {
                        Double sleepDuration = 0.0;
                        int drinkIntakeCount = 0;
                        if (resultObject.getCount() > 0) {
                            for (int i = 0; i < resultObject.getCount(); i++) {
                                ICheckIn checkIn = resultObject.getObjectAtPosition(i);

                                // Every row's value is added regardless of type, and a null row
                                // adds zero; with two drink rows of values 2 and 3, checkinCount
                                // ends at 5.
                                drinkIntakeCount += checkIn != null ? checkIn.getValue() : 0;
                                if (checkIn != null) {
                                    mCheckin = new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
                                    if (mCheckin.getType().equalsIgnoreCase("sleepreport") || mCheckin.getType().equalsIgnoreCase("activity")) {
                                        // Here both sleepreport and every activity duration go
                                        // into the same sum, which setCheckInValue then formats
                                        // according to the last row's type.
                                        if (mCheckin.containsProperty("duration")) {
                                            sleepDuration += mCheckin.getDuration();
                                        }
                                    }
                                    if (mCheckin.getType().equalsIgnoreCase("drink")) {
                                        checkinCount = drinkIntakeCount;
                                    }
                                    if (mCheckin.getType().equalsIgnoreCase("steps")) {
                                        // Keeps the maximum rather than the sum, so rows of 3000
                                        // and 4500 steps leave 4500.
                                        if (steps < mCheckin.getSteps()) {
                                            steps = mCheckin.getSteps();
                                        }
                                    }
                                }
                            }
                            setCheckInValue(mCheckin, sleepDuration);
                        }
                    } finally {
                        if (!resultObject.isClosed()) {
                            resultObject.close();
                        }
                    }
                }
            }
        };
    }

    /**
     * Queries the sync service only when the service, the date and a type are set. Activity is
     * always queried and drink only with a subtype; any other type is queried only when the
     * previous mCheckin was a steps check-in, which requires mCheckin to be non-null on that path.
     * The day index comes from CaloriesManager.countTimeStampInDays for mCurrentDate.
     */
    private void reloadService() {
        if (mCheckInsSyncService != null && mCurrentDate != null && checkinType != null) {
            if (checkinType.equalsIgnoreCase("activity") || (checkinType.equalsIgnoreCase("drink") && (checkinSubType != null))) {
                mCheckInsSyncService.queryCheckInsByTypeAsynchronously(checkinType, checkinSubType, CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null), mOnQueryResultsListener);
            } else {
                if (mCheckin.getType().equalsIgnoreCase("steps")) {
                    mCheckInsSyncService.queryCheckInsByTypeAsynchronously(checkinType, null, CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null), mOnQueryResultsListener);
                }
            }
        }
    }

    /**
     * Requests check-ins of the current type and subtype modified after the start of today as
     * given by DateUtils.resetFromDate. On success it stores the list, sums values, adds durations
     * for sleepreport and for activity of subtype workout, and records the drink total; the last
     * element decides which branch of setCheckInValue runs. An empty or null list sets the value
     * to 0, and a failed request leaves the display as it was.
     */
    private void loadAPIData() {
        final long tstoday = DateUtils.resetFromDate(new Date()).getTime();
        CheckInsRequest request = new CheckInsRequest.Builder().setType(checkinType).setSubtype(checkinSubType).setModifiedAfter(tstoday).build();
        API.getInstance().asyncCallRequest(request, new API.OnAPIAsyncResponse<CheckIns>() {
            public void onAPIRequestSuccess(APIRequest<CheckIns> request, CheckIns result) {
                checkInsList = result.getCheckIns();
                Double sleepDuration = 0.0, sleepStart = 0.0;
                int drinkIntakeCount = 0;
                if (checkInsList != null && !checkInsList.isEmpty()) {
                    for (ICheckIn checkIn : checkInsList) {
                        drinkIntakeCount += checkIn.getValue();
                        mCheckin = new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
                        // Unlike the sync listener, only activity rows of subtype workout add
                        // duration here; getSubtype must be non-null for activity rows.
                        if (mCheckin.getType().equalsIgnoreCase("sleepreport") || (mCheckin.getType().equalsIgnoreCase("activity") && mCheckin.getSubtype().equalsIgnoreCase("workout"))) {
                            if (mCheckin.containsProperty("duration")) {
                                sleepDuration += mCheckin.getDuration();
                            }
                        }
                        if (mCheckin.getType().equalsIgnoreCase("drink")) {
                            checkinCount = drinkIntakeCount;
                        }
                    }
                    setCheckInValue(mCheckin, sleepDuration);
                } else {
                    setValue(0);
                }
            }

            public void onAPIRequestFailure(APIRequest<CheckIns> request, APIException e) {

            }
        });
    }

    /**
     * Updates text and value by the type of the given check-in, which shadows the field of the
     * same name. Each type test is independent, and for consumedcalories the nutrient branch at
     * the end can replace the calorie text and value set first. A null check-in changes nothing.
     */
    private void setCheckInValue(CheckIn mCheckin, Double sleepDuration) {
        NumberFormat nf = NumberFormatUtils.newInstance();
        if ((mCheckin != null) && (mCheckin.getType().equalsIgnoreCase("consumedcalories"))) {
            // Calories are truncated to an int, so 512.7 shows and fills as 512.
            mCurrentValue = mCheckin.getCalories().intValue();
            nf.setMaximumFractionDigits(0);
            setText("" + nf.format(mCurrentValue));
            setValue(mCurrentValue);
        }
        if ((mCheckin != null) && (mCheckin.getType().equalsIgnoreCase("steps"))) {
            // When the service has supplied no steps, the current value is kept and only
            // reformatted.
            if(stepsValue > 0)
                mCurrentValue    = stepsValue;
            nf.setMaximumFractionDigits(0);
            setText(nf.format(mCurrentValue));
            setValue(mCurrentValue);
        }

        if ((mCheckin != null) && (mCheckin.getType().equalsIgnoreCase("sleepreport") && (mCheckin.containsProperty("duration")))) {
            // Duration is in seconds and getFormattedTime takes milliseconds. For 27000 s the text
            // is "07:30 H", split[0] is "07:30", the leading zero is removed to show "7:30", and
            // setValue receives 7.30, hours and minutes joined as a decimal. A zero duration
            // yields empty text and leaves the value unchanged.
            CharSequence time = getFormattedTime(sleepDuration.longValue() * 1000);
            String[] split = time.toString().split(" ");
            String[] timeSplit = split[0].split(":");
            String finaltimevalue = "";
            if (timeSplit[0].startsWith("0")) {
                timeSplit[0] = timeSplit[0].replace("0", "");
                finaltimevalue = timeSplit[0] + ":" + timeSplit[1];
            }
            if (finaltimevalue.length() > 0) {
                setText(finaltimevalue);
            } else
                setText(split[0]);
            // The seconds form such as "45 S" has no colon, so under a minute only the text
            // changes.
            if (split[0].contains(":")) {
                setValue(Float.valueOf(split[0].replace(":", ".")));
            }

        }
        if ((mCheckin != null) && (mCheckin.getType().equalsIgnoreCase("drink"))) {
            // Drink shows the running total collected while looping, not the last check-in's own
            // value.
            mCurrentValue = checkinCount;
            nf.setMaximumFractionDigits(0);
            setText("" + nf.format(mCurrentValue));
            setValue(mCurrentValue);
        }
        if ((mCheckin != null) && (mCheckin.getType().equalsIgnoreCase("activity")) && sleepDuration > 0) {
            // Activity is shown in whole minutes: 5400 s formats to "01:30 H", giving 1 * 60 + 30
            // = 90. Under a minute the text is "0" and the value is not changed.
            int time_Min = 0;
            CharSequence time = getFormattedTime(sleepDuration.longValue() * 1000);
            String[] split = time.toString().split(" ");
            if (split[0].contains(":")) {
                String[] timeSplit = split[0].split(":");
                time_Min = Integer.valueOf(timeSplit[0]) * 60 + Integer.valueOf(timeSplit[1]);
            }
            setText(String.valueOf(time_Min));
            if (split[0].contains(":")) {
                setValue(Float.valueOf(time_Min));
            }
        }
        // For a nutrient display the "foods" property must be present and non-empty; the amount is
        // read from the "nutrition" map by parsing its string form, and a missing entry shows 0.
        if ((mCheckin != null) && (mCheckin.getType().equalsIgnoreCase("consumedcalories"))) {
            if (mCheckin.containsProperty("nutrition")) {
                if (foodIntakeValue.equalsIgnoreCase("cholesterol")) {
                    ArrayList<HashMap<String, Object>> foodList;
                    foodList = (ArrayList<HashMap<String, Object>>) mCheckin.getProperty("foods");
                    if (foodList.size() > 0) {
                        Map<String, Object> foodmapValues = (Map<String, Object>) mCheckin.getProperty("nutrition");
                        Float cholestrol = 0f;
                        if (foodmapValues != null && foodmapValues.size() > 0) {
                            if (foodmapValues.get("cholesterol") != null)
                                cholestrol = Float.parseFloat(foodmapValues.get("cholesterol").toString());
                        }
                        nf.setMaximumFractionDigits(0);
                        setText("" + nf.format(cholestrol));
                        setValue(cholestrol);
                    }
                }
                if (mCheckin.containsProperty("nutrition")) {
                    if (foodIntakeValue.equalsIgnoreCase("sodium")) {
                        ArrayList<HashMap<String, Object>> foodList;
                        foodList = (ArrayList<HashMap<String, Object>>) mCheckin.getProperty("foods");
                        if (foodList.size() > 0) {
                            Map<String, Object> fMapValues = (Map<String, Object>) mCheckin.getProperty("nutrition");
                            Float sodiumVal = 0f;
                            if (fMapValues != null && fMapValues.size() > 0) {
                                if (fMapValues.get("sodium") != null)
                                    sodiumVal = Float.parseFloat(fMapValues.get("sodium").toString());
                            }
                            nf.setMaximumFractionDigits(0);
                            setText("" + nf.format(sodiumVal));
                            setValue(sodiumVal);
                        }
                    }

                }
            }
        }
    }


    /**
     * Splits milliseconds into hours, minutes and seconds. Below one minute it returns two-digit
     * seconds with " S", otherwise "HH:MM H" with the seconds dropped; 3,725,000 ms gives 1 h 2
     * min 5 s and so "01:02 H". The last two characters, the space and unit letter, are shrunk to
     * 65 percent. Zero or negative input gives an empty string.
     */
    public CharSequence getFormattedTime(long time) {


        if (time <= 0) {
            return "";
        }
        int hours = (int) ((time) / (60 * 60 * 1000L));
        int minutes = (int) ((time - hours * 60 * 60 * 1000L) / (60 * 1000L));
        int seconds = (int) ((time - hours * 60 * 60 * 1000L - minutes * 60 * 1000L) / (1000L));

        String rv = hours == 0 && minutes == 0 ? String.format("%02d S", seconds) : String.format("%02d:%02d H", hours, minutes);

        SpannableString ss = new SpannableString(rv);
        ss.setSpan(new RelativeSizeSpan(0.65f), rv.length() - 2, rv.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * Binds to the remote sync service by action and package only when the package is detected and
     * no service interface is held; results arrive in
     * ServiceConnectionImplementation.onServiceConnected. BIND_AUTO_CREATE starts the service if
     * it is not running.
     */
    public void callStepsService() {
        if (appInstalled) {
            mServiceConnection = new ServiceConnectionImplementation();
            Intent updateIntent = null;
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
            if (mContext != null && service == null) {
                updateIntent = new Intent("com.tellalio.android.argus.check_ins.sync.CheckInsSyncService");
                updateIntent.setPackage("com.tellalio.android.argus");
                mContext.bindService(updateIntent, mServiceConnection, flags);
            }
        }
    }

    /**
     * Stores the filters and requests data at once, so type, subtype and nutrient must all be
     * passed together here.
     */
    public void setType(String type, String subtype, String foodIntake) {
        this.checkinType = type;
        this.checkinSubType = subtype;
        this.foodIntakeValue = foodIntake;
        loadAPIData();
    }

    public String getFoodIntakeValue() {
        return foodIntakeValue;
    }

    public String getCheckinType() {
        return checkinType;
    }

    /**
     * Only stores the nutrient; nothing reloads until setType or a later query result.
     */
    public void foodIntake(String foodIntake) {
        this.foodIntakeValue = foodIntake;
    }

    /**
     * Only stores the subtype; it takes effect on the next setType or reloadService.
     */
    public void setSubType(String subType) {
        this.checkinSubType = subType;
    }

    /**
     * Reads the styled attributes and then sets up the paints; the order matters because
     * parseAttributes sets widths and colours through setters, and setupPaints reapplies those
     * fields while adding anti-aliasing and stroke style.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        final TypedArray attributes = mContext.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        parseAttributes(attributes);
        setupPaints();

        // the arc sweep animation starts at one degree
        arcAngle = myStart - (myStart - 1);
        mApplicationContext = mContext.getApplicationContext();

        // Checked here and again in every setText and setValue, so the gate reflects the current
        // install state.
        appInstalled = appInstalledOrNot("com.tellalio.android.argus");
        loading = new ProgressDialog(mContext);
        loading.setCancelable(true);
        loading.setMessage("loading...");
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        session = SessionController.getDefaultSession();
    }

    public int getFillColor() {
        return mBackgroundCirclePaint.getColor();
    }

    /**
     * Each attribute falls back to the current field value, so an absent attribute keeps the
     * defaults declared above.
     */
    private void parseAttributes(TypedArray a) {
        // -- get spin width
        setBarWidth((int) a.getDimension(R.styleable.CircleProgressView_donut_circle_starting_degree, mBarWidth));
        setRimWidth((int) a.getDimension(R.styleable.CircleProgressView_donut_unfinished_stroke_width, mRimWidth));
        setSpinSpeed((int) a.getFloat(R.styleable.CircleProgressView_donut_spinning_bar_length, mSpinSpeed));
        setFillCircleColor(a.getColor(R.styleable.CircleProgressView_donut_background_color, mBackgroundCircleColor));
        setSpinBarColor(a.getColor(R.styleable.CircleProgressView_donut_progress_spinner_color, mSpinnerColor));

        // hasValue guards keep setters from running for absent attributes, so defaults such as the
        // "0" text stay in place.
        if (a.hasValue(R.styleable.CircleProgressView_donut_text)) {
            setText(a.getString(R.styleable.CircleProgressView_donut_text));
        }
        if (a.hasValue(R.styleable.CircleProgressView_donut_text_color)) {
            setTextColor(a.getColor(R.styleable.CircleProgressView_donut_text_color, mTextColor));
        }
        if (a.hasValue(R.styleable.CircleProgressView_donut_text_size)) {
            setTextSize((int) a.getDimension(R.styleable.CircleProgressView_donut_text_size, mTextSize));
        }
        if (a.hasValue(R.styleable.CircleProgressView_donut_label_text_size)) {
            setLabelTextSize((int) a.getDimension(R.styleable.CircleProgressView_donut_label_text_size, mlabelTextSize));
        }

        if (a.hasValue(R.styleable.CircleProgressView_donut_title_text_size)) {
            setTitleSize((int) a.getDimension(R.styleable.CircleProgressView_donut_title_text_size, mTitleTextSize));
        }

        if (a.hasValue(R.styleable.CircleProgressView_donut_radius)) {
            setRadius((int) a.getDimension(R.styleable.CircleProgressView_donut_radius, mRadius));
        }
        setMaxValue(a.getFloat(R.styleable.CircleProgressView_donut_max, mMaxValue));
        // setValue may zero mCurrentValue when the package is absent; the next line stores the
        // attribute value regardless, so the ring still reflects the layout.
        float value = a.getFloat(R.styleable.CircleProgressView_donut_current, mCurrentValue);
        setValue(value);
        mCurrentValue = value;
    }

    /**
     * The text is kept only when the package is detected or it equals "Set Goal" ignoring case;
     * otherwise "0" is shown. Null becomes empty and commas are removed, so a grouped "1,234" from
     * NumberFormat shows as "1234".
     */
    public void setText(String _text) {
        appInstalled = appInstalledOrNot("com.tellalio.android.argus");
        if (appInstalled || "Set Goal".equalsIgnoreCase(_text)) {
            mText = (_text == null) ? "" : _text;
            if (mText.contains(",")) {
                String finaltext = mText.replace(",", "");
                mText = finaltext;
            }
        } else {
            mText = "0";
        }
        invalidate();
    }

    public String getText() {
        return mText;
    }

    /**
     * Label drawn just below the centre text; unlike setText it is not gated by the package check.
     */
    public void setTextValue(String _text) {
        mTextValue = (_text == null) ? "" : _text;
        invalidate();
    }

    public void setTitle(String _text) {
        mTitle = (_text == null) ? "" : _text;
        invalidate();
    }

    /**
     * Sets raw pixels, but onDraw resets the title paint to 13 dp on every frame.
     */
    public void setTitleSize(final @IntRange(from = 0) int _size) {
        title.setTextSize(_size);
        mTitleTextSize = _size;
    }

    public int getTextSize() {
        return mTextSize;
    }

    /**
     * Converts dp to pixels, but onDraw resets this paint to 25 dp on every frame, so only
     * mTextSize keeps the requested size.
     */
    public void setTextSize(final @IntRange(from = 0) int _size) {
        mTextPaint.setTextSize(dipToPixels(mContext, _size));
        mTextSize = _size;
    }

    /**
     * onDraw resets this paint to 14 dp on every frame.
     */
    public void setLabelTextSize(final @IntRange(from = 0) int _size) {
        mTextValuePaint.setTextSize(_size);
        mlabelTextSize = _size;
    }

    /**
     * No invalidate is called; the new radius appears on the next draw.
     */
    public void setRadius(final @IntRange(from = 0) int _size) {
        mRadius = _size;
    }

    /**
     * onDraw copies mTextColor into both text paints on every frame.
     */
    public void setTextColor(final @ColorInt int _color) {
        mTextColor = _color;
        mTextPaint.setColor(mTextColor);
    }

    /**
     * Sets the typeface of text
     *
     * @param _tf
     */
    public void setTextTypeface(final Typeface _tf) {
        mTextPaint.setTypeface(_tf);
    }

    /**
     * Sets the typeface of the value label
     *
     * @param _tf
     */
    public void setTextTypefaceTitleLabel(final Typeface _tf) {
        mTextValuePaint.setTypeface(_tf);
    }

    /**
     * Set the progress to a specific value
     */
    public void setValue(float _value) {
        appInstalled = appInstalledOrNot("com.tellalio.android.argus");
        if (appInstalled) {
            mCurrentValue = _value;
            Message msg = new Message();
            msg.what = CircularView.AnimationMsg.SET_VALUE.ordinal();
            msg.obj = new float[]{_value, mCurrentValue};
            triggerOnProgressChanged(_value);
        } else {
            mCurrentValue = 0.0f;
        }
    }

    /**
     * Get progress value
     */
    public float getValue() {
        return mCurrentValue;
    }

    public Paint.Cap getSpinnerStrokeCap() {
        return mSpinnerStrokeCap;
    }

    public void setSpinnerStrokeCap(final Paint.Cap _spinnerStrokeCap) {
        mSpinnerStrokeCap = _spinnerStrokeCap;
        mBarSpinnerPaint.setStrokeCap(_spinnerStrokeCap);
    }

    /**
     * Colour of the progress arc that onDraw draws.
     */
    public void setSpinBarColor(final @ColorInt int _color) {
        mSpinnerColor = _color;
        mBarSpinnerPaint.setColor(mSpinnerColor);
    }

    /**
     * Sets both bar paints; the background ring uses mBarWidth only when
     * setupBackgroundCirclePaint runs again.
     */
    public void setBarWidth(final @IntRange(from = 0) int barWidth) {
        mBarWidth = barWidth;
        mBarPaint.setStrokeWidth(barWidth);
        mBarSpinnerPaint.setStrokeWidth(barWidth);
    }

    public void setRimWidth(final @IntRange(from = 0) int rimWidth) {
        mRimWidth = rimWidth;
        mRimPaint.setStrokeWidth(rimWidth);
    }

    /**
     * Set the spin speed
     */
    public void setSpinSpeed(final float _spinSpeed) {
        mSpinSpeed = _spinSpeed;

    }

    public float getSpinSpeed() {
        return mSpinSpeed;
    }

    /**
     * Bounds are a square of side twice the radius in pixels, centred on the view, so the arc
     * stays circular however the view is sized.
     */
    private void drawArcs(Canvas canvas, RectF oval, boolean useCenter, float startangle, float sweepangle, Paint paint) {
        rect = new RectF();
        rect.set(((this.getWidth() / 2) - dipToPixels(mContext, mRadius)), ((this.getHeight() / 2) - dipToPixels(mContext, mRadius)), ((this.getWidth() / 2) + dipToPixels(mContext, mRadius)), ((this.getHeight() / 2) + dipToPixels(mContext, mRadius)));
        canvas.drawArc(rect, startangle, sweepangle, useCenter, paint);
    }

    /**
     * Start 360 and sweep 360 draw a closed ring with the same bounds as the progress arc.
     */
    private void drawFullCircle(Canvas canvas, RectF oval, boolean useCenter, Paint paint) {
        rect = new RectF();
        rect.set(((this.getWidth() / 2) - dipToPixels(mContext, mRadius)), ((this.getHeight() / 2) - dipToPixels(mContext, mRadius)), ((this.getWidth() / 2) + dipToPixels(mContext, mRadius)), ((this.getHeight() / 2) + dipToPixels(mContext, mRadius)));
        canvas.drawArc(rect, 360, 360, useCenter, paint);
    }

    /**
     * Target angle is 360 / max * value; with max 100 and value 42 that is 151.2 degrees. The
     * background ring and all text are drawn only when the background colour is non-zero. Text
     * baselines subtract the label paint's descent plus ascent, which is negative, to move the
     * baseline down toward vertical centring; the centre text shifts up 4 dp more when a label is
     * present.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float degrees = ((float) 360 / mMaxValue) * (float) mCurrentValue;
        if (mBackgroundCircleColor != 0x00000000) {
            drawFullCircle(canvas, rect, false, mBackgroundCirclePaint);
            //Center Text Paint
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(mTextColor);
            mTextPaint.setTextSize(dipToPixels(mContext, 25));

            if (mTextValue.length() == 0) {
                canvas.drawText(mText, canvas.getWidth() / 2, (((canvas.getHeight()) / 2) - (mTextValuePaint.descent() + mTextValuePaint.ascent() + dipToPixels(mContext, 4))), mTextPaint);
            } else {
                canvas.drawText(mText, canvas.getWidth() / 2, (((canvas.getHeight()) / 2) - (mTextValuePaint.descent() + mTextValuePaint.ascent() + dipToPixels(mContext, 8))), mTextPaint);
            }
            //Center Value Paint
            mTextValuePaint.setTextAlign(Paint.Align.CENTER);
            mTextValuePaint.setColor(mTextColor);
            mTextValuePaint.setTextSize(dipToPixels(mContext, 14));
            int xPos = (canvas.getWidth() / 2);
            int yPos = (int) (((canvas.getHeight()) / 2) - (mTextValuePaint.descent() + mTextValuePaint.ascent() - dipToPixels(mContext, 8)));
            canvas.drawText(mTextValue, xPos, yPos, mTextValuePaint);

            //Title Paint
            title.setColor(ContextCompat.getColor(mContext, R.color.grey_colortxt));
            title.setTextAlign(Paint.Align.CENTER);
            title.setTextSize(dipToPixels(mContext, 13));
            // The title baseline sits on the bottom edge of the canvas.
            canvas.drawText(mTitle, canvas.getWidth() / 2, canvas.getHeight(), title);
        }
        // The arc grows one degree per frame by invalidating itself until arcAngle reaches the
        // target. Because arcAngle never decreases, a lower value redraws at once at the new
        // angle, while a higher one resumes growing from the previous sweep.
        if (arcAngle >= degrees) {
            drawArcs(canvas, rect, false, myStart, degrees, mBarSpinnerPaint);
        } else {
            drawArcs(canvas, rect, false, myStart, arcAngle, mBarSpinnerPaint);
            arcAngle += SWEEP_INC;
            invalidate();
        }
    }

    /**
     * A colour of 0 hides the background ring and all text in onDraw.
     */
    public void setFillCircleColor(final @ColorInt int circleColor) {
        mBackgroundCircleColor = circleColor;
        mBackgroundCirclePaint.setColor(circleColor);
    }

    private void setupBackgroundCirclePaint() {
        mBackgroundCirclePaint.setColor(mBackgroundCircleColor);
        mBackgroundCirclePaint.setAntiAlias(true);
        // The background ring takes the bar width, so it sits exactly under the progress arc.
        mBackgroundCirclePaint.setStrokeWidth(mBarWidth);
        mBackgroundCirclePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Reapplies colours, widths, caps and styles from the fields; calling it again overwrites
     * paint changes made by other means.
     */
    public void setupPaints() {
        setupBarSpinnerPaint();
        setupRimPaint();
        setupBackgroundCirclePaint();
    }

    private void setupRimPaint() {
        mRimPaint.setColor(mRimColor);
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mRimWidth);
    }

    private void setupBarSpinnerPaint() {
        mBarSpinnerPaint.setAntiAlias(true);
        mBarSpinnerPaint.setStrokeCap(mSpinnerStrokeCap);
        mBarSpinnerPaint.setStyle(Paint.Style.STROKE);
        mBarSpinnerPaint.setStrokeWidth(mBarWidth);
        mBarSpinnerPaint.setColor(mSpinnerColor);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener onProgressChangedListener) {
        this.onProgressChangedListener = onProgressChangedListener;
    }

    /**
     * Notifies only when the value differs from the last one reported.
     */
    private void triggerOnProgressChanged(float currentValue) {
        if (this.onProgressChangedListener != null && currentValue != this.previousProgressChangedValue) {
            this.onProgressChangedListener.onProgressChanged(currentValue);
            this.previousProgressChangedValue = currentValue;
        }
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    /**
     * Divisor of the target angle in onDraw.
     */
    public void setMaxValue(final @FloatRange(from = 0) float _maxValue) {
        mMaxValue = _maxValue;
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(float newValue);
    }


    /**
     * Looks the package up in PackageManager; NameNotFoundException means absent.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Turns the binder into the AIDL interface and reads steps data; any exception during
     * connection ends the callback without changing the view.
     */
    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            if (mServiceConnection != null) {
                try {
                    service = com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService.Stub.asInterface(binder);
                    if (service != null) {
                        getServiceData();
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * Runs only when the service's session user id matches the local session ignoring case. It
         * scans all steps check-ins, keeps those on mCurrentDate's day and tracks the highest
         * count, then shows that check-in; if none raised the maximum it shows the last same-day
         * one, and with no same-day check-ins it passes null, which changes nothing. A
         * RemoteException leaves the view unchanged.
         */
        private void getServiceData() {
            try {
                if (service.getSession().getUserId().equalsIgnoreCase(session.getUserId())) {
                    List<CheckIn> checkStepsInsList = new ArrayList<CheckIn>();
                    checkStepsInsList.clear();
                    checkStepsInsList = service.queryCheckInsByStringProperty("type", "steps");

                    if (checkStepsInsList.size() > 0) {
                        for (int i = 0; i < checkStepsInsList.size(); i++) {
                            if (CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null) == CaloriesManager.countTimeStampInDays(checkStepsInsList.get(i).getTimeStamp(), null)) {
                                ICheckIn checkInsData = checkStepsInsList.get(i);
                                if (checkInsData != null) {
                                    mStepsCheckInData = new CheckIn(checkInsData.getPrimaryValues(), checkInsData.getSecondaryValues());
                                    if (mStepsCheckInData.getType().equalsIgnoreCase("steps")) {
                                        if (stepsValue < mStepsCheckInData.getSteps()) {
                                            stepsValue = mStepsCheckInData.getSteps();
                                            mStepsCheckIn = mStepsCheckInData;
                                        }
                                    }
                                }
                            }

                        }
                        if (mStepsCheckIn == null)
                            setCheckInValue(mStepsCheckInData, 0.0);
                        else
                            setCheckInValue(mStepsCheckIn, 0.0);
                    }
                    // Unbinding and clearing service lets a later callStepsService pass its null
                    // check and bind again; when user ids differ this step is skipped and the
                    // binding stays.
                    mContext.unbindService(mServiceConnection);
                    mServiceConnection = null;
                    service = null;
                }
            } catch (RemoteException e) {

            }
        }

        /**
         * Clears the sync service reference and, while the connection is still held, rebinds by
         * explicit class through the application context; after getServiceData has cleared
         * mServiceConnection no rebind happens.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCheckInsSyncService = null;
            if (mServiceConnection != null && mApplicationContext != null) {
                Intent updateIntent = new Intent(mApplicationContext, CheckInsSyncService.class);
                int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
                mApplicationContext.bindService(updateIntent, mServiceConnection, flags);
            }
        }
    }
}
