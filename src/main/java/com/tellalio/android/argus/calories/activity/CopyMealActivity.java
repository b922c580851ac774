/*
 * Copies a list of food items, passed in through the intent, into the calorie check-in of a chosen
 * meal type and date. onCreate reads the items and the starting meal type, highlights the matching
 * meal radio button and starts loading a user profile; once the profile arrives, build fills the
 * date row. Date option changes set mDateValue and the radio group sets mFoodType. Pressing Save
 * binds CheckInsSyncService; the connection callback queries that day's consumed-calories
 * check-in, and the query listener merges the items under the meal type, hands the check-in back
 * to the service as an insert or update, and finishes the activity.
 */
package com.tellalio.android.argus.calories.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Listens both to option changes from the settings fragment and to the asynchronous user profile
 * lookup started in onCreate.
 */
public class CopyMealActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {
    private SettingsHelper mSettingsHelper;
    private Context mApplicationContext;
    private ServiceConnection mServiceConnection;
    /**
     * Holds what bindService returned on Save, and onDestroy unbinds only when it is true.
     */
    private boolean mServiceBound;
    private CheckInsSyncService mCheckInsSyncService;
    private UserProfileRetriever mUserProfileRetriever;
    private static final String LOG_TAG = CopyMealActivity.class.getSimpleName();
    /**
     * Stays null until the user picks a date; the service connection then falls back to the
     * current time.
     */
    private Date mDateValue;
    private static final String FOOD_TYPE_EXTRA_KEY = "food_type";
    /**
     * Meal key under which the items go into mSelectedData; it starts from the intent extra and
     * the radio group then replaces it with a lowercase name.
     */
    private String mFoodType;
    private RadioButton  mActive;
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";
    private List<FoodSearchData> mDataRecipeItems = new ArrayList<>();
    /**
     * Maps a meal type to its items for CaloriesManager.updateCheckin; this activity puts only the
     * current mFoodType entry into it.
     */
    private HashMap<String, List<FoodSearchData>> mSelectedData = new HashMap<>();
    /**
     * Receives the day's check-in query and uses only the first row of the cursor; when there is
     * no row, a new check-in is built for mDateValue.
     */
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
        @Override
        public void onQueryResults(CheckInsCursor resultObject) {
            CheckIn checkIn = null;
            try {
                if (resultObject != null) {
                    if (resultObject.getCount() > 0) {
                        final ICheckIn immutableCheckIn = resultObject.getObjectAtPosition(0);
                        if (immutableCheckIn != null) {
                            checkIn = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());
                        }
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if reading the row throws; the row
                // has already been turned into a new CheckIn before this point.
                if (resultObject != null && !resultObject.isClosed()) {
                    resultObject.close();
                }
            }
            if (checkIn == null) {//if the cursor has no value, let's create the user basic checkin
                checkIn = CaloriesManager.createCheckinForFood(mDateValue);
            }
            mSelectedData.put(mFoodType, mDataRecipeItems);
            CaloriesManager.updateCheckin(checkIn, mSelectedData);
            Intent intent = new Intent(CopyMealActivity.this, CheckInsSyncService.class);
            // The service is told UPDATE when the check-in carries an "id" property and INSERT
            // otherwise; the request goes through startService, and the activity closes without
            // waiting for its result.
            intent.putExtra("ACTION TYPE", checkIn.containsProperty("id") ? "UPDATE" : "INSERT");
            intent.putExtra("CHECK IN", checkIn);
            startService(intent);
            finish();

        }
    };

    @Override
    public void onRetrieved(@NonNull UserProfile profile) {
        // Skips the profile once the activity is finishing or gone, since build reaches into
        // fragments and views.
        if(!ContextUtils.isGoneOrFinishing(this)) {
            mSettingsHelper.setUserProfile(profile);
            build();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_meal);
        mSettingsHelper = new SettingsHelper(this);

        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // Sources are passed as saved state, then intent, then the logged and not-logged defaults,
        // all under the key that onSaveInstanceState writes; the profile comes back through
        // onRetrieved.
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);
        mServiceConnection = new ServiceConnectionImplementation();
        mApplicationContext = getApplicationContext();
        TextView textView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        initBackArrow();
        FillingView toolbar = (FillingView)findViewById(R.id.main_menu_toolbars);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        textView.setText(getString(R.string.copy_meal));

        final RadioButton  radiobreakfast = (RadioButton ) findViewById(R.id.radio_button_breakfast);
        final RadioButton  radioLunch = (RadioButton ) findViewById(R.id.radio_button_lunch);
        final RadioButton  radioDinner = (RadioButton ) findViewById(R.id.radio_button_dinner);
        final RadioButton  radioSnack = (RadioButton ) findViewById(R.id.radio_button_snack);



        final Bundle extras = getIntent().getExtras();

        // Items arrive as a serializable DataWrapper under "data"; a null list leaves
        // mDataRecipeItems empty, so the copy then adds no food.
        final DataWrapper dw =(DataWrapper) getIntent().getSerializableExtra("data");

        if (dw.getList() != null){
            mDataRecipeItems.addAll(dw.getList());
        }
        if(extras.containsKey(FOOD_TYPE_EXTRA_KEY)) {
            mFoodType = extras.getString(FOOD_TYPE_EXTRA_KEY);
        }
        TextView save = findViewById(R.id.activity_save);

        // Save only binds the service; the copy itself starts in onServiceConnected, and each
        // click calls bindService again.
        save.setOnClickListener(view -> {
            final Intent intent = new Intent(CopyMealActivity.this, CheckInsSyncService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; BIND_ABOVE_CLIENT and
            // BIND_IMPORTANT raise its priority relative to this activity.
            final int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
            mServiceBound = bindService(intent, mServiceConnection, flags);
        });

        RadioGroup rgp = (RadioGroup)findViewById(R.id.radio_group);


        final List<RadioButton> radios = Arrays.asList(radiobreakfast, radioLunch, radioDinner, radioSnack);


        // Matching ignores case, so an extra of "Lunch" highlights the lunch button.
        if (mFoodType.equalsIgnoreCase("breakfast")) {
            mActive = radiobreakfast;
        } else if (mFoodType.equalsIgnoreCase("lunch")) {
           mActive = radioLunch;
        } else if (mFoodType.equalsIgnoreCase("dinner")) {
            mActive = radioDinner;
        } else if (mFoodType.equalsIgnoreCase("snack")) {
            mActive = radioSnack;
        }
        mActive.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        mActive.setTextColor(ContextCompat.getColor(this, R.color.white));

        // Any unrecognised id falls through to breakfast. The loop repaints all four buttons, so
        // picking dinner gives dinner white text on the calories colour and the other three
        // calories-coloured text on grey.
        rgp.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_button_lunch:
                    mActive = radioLunch;
                    mFoodType = "lunch";
                    break;
                case R.id.radio_button_dinner:
                    mActive = radioDinner;
                    mFoodType = "dinner";
                    break;
                case R.id.radio_button_snack:
                    mActive = radioSnack;
                    mFoodType = "snack";
                    break;
                case R.id.radio_button_breakfast:
                default:
                    mActive = radiobreakfast;
                    mFoodType = "breakfast";
                    break;
            }
            for (RadioButton radio : radios) {
                int backgroundColor = ContextCompat.getColor(CopyMealActivity.this, radio == mActive ?
                        R.color.calories_color : R.color.grey_color);
                int textColor = ContextCompat.getColor(CopyMealActivity.this, radio == mActive ?
                        R.color.white : R.color.calories_color);
                radio.setBackgroundColor(backgroundColor);
                radio.setTextColor(textColor);
            }

        });
    }

    private void initBackArrow() {
        final CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(v -> finish());
    }

    void copyMealData (final Date date){
        if (mCheckInsSyncService != null) {
            // Queries "consumedcalories" check-ins for the day derived from the date's timestamp;
            // nothing happens while the service is not connected.
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously("consumedcalories", null, CaloriesManager.countTimeStampInDays(date.getTime(), null),
                    mOnQueryResultsListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps only the low 16 bits, since the support library puts a fragment index in the high
        // bits of requests started from fragments; for example 0x00020005 becomes 5.
        int requestIndex = requestCode & 0x0000ffff;
        if (mSettingsHelper != null) {
            mSettingsHelper.onActivityResult(this, requestIndex, resultCode, data);
        } else {
            Log.i(LOG_TAG, "SettingsHelper cannot be null at this point!");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate offers to the retriever first, so a recreated
        // activity can reuse it.
        mUserProfileRetriever.saveTo(outState, "SubSettingsActivity:UserProfile", SAVED_INSTANCE_USES_DEFAULT_PROFILE);
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the date fragment before the fields it uses are cleared
        // below.
        setOnOptionValueChangeListenerToFragments(null);
        // A bound flag decides the unbind, so a binding made by Save is released even when its
        // connection never completed.
        if (mServiceConnection != null && mServiceBound) {
            unbindService(mServiceConnection);
        }
        // A null connection makes any later ServiceConnectionImplementation callback do nothing,
        // including the rebind on disconnect.
        mServiceConnection = null;
        mUserProfileRetriever = null;
        mSettingsHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached on every resume but removed only in onDestroy, so changes while paused still
        // reach this activity.
        setOnOptionValueChangeListenerToFragments(this);
    }

    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        final OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(optionFragmentId);
        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }

    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_detail, listener);
    }

    /**
     * Runs after the profile arrives: adds the date option to the settings fragment and labels the
     * button with today's date. mDateValue stays null until the user changes it, and the
     * connection then uses the current time, which matches that label.
     */
    private void build() {
        final SettingsFragment setupDetail = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_detail);
        if (setupDetail != null) {
            mSettingsHelper.addDate(setupDetail);
            TextView dateTime = (TextView) findViewById(R.id.text_view_name);
            dateTime.setText(getString(R.string.date));

            String date = new SimpleDateFormat("dd MMM yyyy").format(new Date());

            Button dateView = (Button) findViewById(R.id.action_date);
            dateView.setText(date);
        }

    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object from, Object to) {
        switch (optionId) {
            // date option
            case 4:
                Date selectDate = (Date) to;
                String date = new SimpleDateFormat("dd MMM yyyy").format(selectDate);
                Button dateView = (Button) findViewById(R.id.action_date);
                dateView.setText(date);
                mDateValue = selectDate;

                break;
            default:
                break;
        }
    }


    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {
        // Delegates to SettingsHelper, whose return value says whether the URI launch was handled.
        return mSettingsHelper.onOptionValueLaunchUri(fragment, optionId, launchUri);
    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");
            // Ignores a connection that completes after onDestroy has cleared mServiceConnection.
            if (mServiceConnection != null) {
                final CheckInsSyncService service = ((CheckInsSyncServiceBinder) binder).getService();
                mCheckInsSyncService = service;
                if (service != null) {
                    // Falls back to now when no date was picked, so the query and a newly created
                    // check-in both use today.
                    if (mDateValue == null) {
                        mDateValue = new Date();
                    }
                    copyMealData(mDateValue);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
            mCheckInsSyncService = null;
            // After an unexpected disconnect it binds again through the application context with
            // the same flags, unless the activity is already destroyed; a fresh connection then
            // reruns the copy.
            if (mServiceConnection != null) {
                final int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
                mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class), mServiceConnection, flags);
            }
        }
    }
}
