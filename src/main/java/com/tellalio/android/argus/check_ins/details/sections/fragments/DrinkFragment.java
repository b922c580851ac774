/*
 * Shows a drink check-in as a drink-shaped mask whose coloured fill rises with the day's total
 * intake against the goal, with goal and current amounts and a date label beside it. onCreate
 * fills the subtype table and loads the check-ins before onViewCreated looks them up.
 * onViewCreated then picks the mask and fill colour from the oldest check-in and draws everything
 * through updateUI; refresh redraws later lists the same way. When the check-ins are from today,
 * vertical flings on the view add or remove one check-in through mListener, and a tap opens the
 * helper dialog. onStart asks for the user profile; onRetrieved stores it for getEditability and
 * shows the helper dialog once, for today's own check-ins.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.MaskFrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;

/**
 * Displays the 'drinks' check-ins.
 */
public class DrinkFragment extends CheckinDetailFragment implements UserProfileRetriever.UserRetrieveListener {
    /**
     * Name of the private SharedPreferences file that holds the one-time helper-dialog flag.
     */
    private static final String PREFERENCE_KEY = "PREFERENCE";
    /**
     * Defaults to true when absent; onRetrieved sets it false just before showing the helper
     * dialog, so the dialog opens on its own only once for that preferences file.
     */
    private static final String IS_FIRST_TIME_KEY = "IS_FIRST_TIME_KEY";
    public static final String TAG = "DrinkFragment";
    /**
     * Kept in dp and converted to pixels on each fling, so the required swipe length is the same
     * on every screen density.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 30;
    /**
     * Compared with GestureDetector's fling velocity, which is reported in pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 1000;

    private MaskFrameLayout maskFrameLayout;
    private View progressView;
    private TextView goalAmountTextView;
    private TextView currentIntakeTextView;
    private TextView currentTimestamp;
    private GestureDetector maskFrameLayoutFlingDetector;
    private SharedPreferences sharedPreferences;
    /**
     * Replaced by a copy on every refresh; updateUI reads the first entry for type, subtype and
     * timestamp and sums the values of all entries.
     */
    private ArrayList<ICheckIn> checkIns;
    /**
     * Stays null until onRetrieved runs, and while it is null getEditability answers NONE.
     */
    private UserProfile userProfile;


    /**
     * Per-subtype display data: the mask drawable, the plural unit resource, and the top and
     * bottom padding in pixels inside the mask that the fill must keep clear of.
     */
    private static class DrinkInformant {
        private String name;
        private int imageId;
        private int captionId;
        private int paddingTopInPixels;
        private int paddingBottomInPixels;

        public DrinkInformant(String name, int imageId, int captionId, int top, int bottom) {
            this.name = name;
            this.imageId = imageId;
            this.captionId = captionId;
            this.paddingBottomInPixels = bottom;
            this.paddingTopInPixels = top;
        }
    }

    /* One subtype has one bitmap mask and one caption.
    * */
    final HashMap<String, DrinkInformant> subTypeToDrinkInformantMap = new HashMap<>();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerAllDrinks();
        maskFrameLayoutFlingDetector = new GestureDetector(getActivity(), new GestureListener());
        // Needs the fragment to be attached, as getActivity is used here and dpToPx in
        // registerAllDrinks reads the resources.
        sharedPreferences = getActivity().getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        checkIns = getCheckIns();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_drink, container, false);

        maskFrameLayout = (MaskFrameLayout) root.findViewById(R.id.fragment_drink_mask_frame_layout);
        progressView = root.findViewById(R.id.fragment_drink_progress);
        goalAmountTextView = (TextView) root.findViewById(R.id.fragment_drink_goal_amount);
        currentIntakeTextView = (TextView) root.findViewById(R.id.fragment_drink_current_amount);
        currentTimestamp = (TextView) root.findViewById(R.id.fragment_drink_current_timestamp);
        ViewUtils.setLayoutTransitionToAnimateAll(maskFrameLayout, true);

        initMaskLayout();

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no check-ins, the mask stays without a drawable, nothing is filled in and no touch
        // listener is attached.
        if (checkIns == null || checkIns.isEmpty()) {
            return;
        }

        ICheckIn checkIn = getOldestCheckIn();
        // Plain map lookup: a subtype missing from the table gets null here rather than the
        // "default" entry, and the mask, fill and texts are then left unset.
        DrinkInformant drinkInformant = subTypeToDrinkInformantMap.get(checkIn.getSubtype());
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
        if (drinkInformant != null && activityDefinition != null) {
            Drawable drawable = ResourcesCompat.getDrawable(view.getResources(), drinkInformant.imageId, view.getContext().getTheme());
            maskFrameLayout.setMaskDrawable(drawable);
            setProgressViewBackgroundDrawable(new ColorDrawable(DetailsBackgroundColorResolver.getStatusBarColorForLollipop(activityDefinition)));
            updateUI(checkIns);
        }

        // Gestures are wired only for today's check-ins, so entries from other days cannot be
        // changed by flinging or tapping.
        if (isFromToday()) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning the detector's answer matters: GestureListener.onDown returns
                    // true, which makes the view keep receiving the rest of the gesture so onFling
                    // and onSingleTapConfirmed can fire.
                    return maskFrameLayoutFlingDetector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Puts one third of the space left over by the mask above it. For example, a 1920 px screen
     * and a 600 px mask give a top margin of (1920 - 600) / 3 = 440 px.
     */
    private void initMaskLayout() {
        final Point screenSizePoint = getScreenSizePoint();
        final int maskFrameLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.drink_mask_size);
        final int topMargin = (int) ((screenSizePoint.y - maskFrameLayoutHeight) / 3.0);
        ViewUtils.setMarginToView(maskFrameLayout, 0, topMargin, 0, 0);
    }


    private Point getScreenSizePoint() {
        // The application context is used, so the size comes from the default display rather than
        // from the fragment's own window.
        WindowManager windowManager = (WindowManager) ApplicationContextProvider.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    @Override
    public void onStart() {
        super.onStart();
        // A new retriever is created on each start, so onRetrieved can run again each time the
        // fragment becomes visible.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    private boolean isFromToday() {
        // Same calendar day means the same day count for now and for the oldest check-in's
        // timestamp.
        return countTimestampInDays() == getOldestCheckIn().countTimestampInDays();
    }

    /**
     * Computes the goal from the first check-in's activity and the current amount from the sum
     * over all check-ins. It then writes both amounts, sizes the fill and sets the date label. An
     * unregistered subtype stops it before any view is touched.
     */
    private void updateUI(List<ICheckIn> checkIns) {
        if (checkIns == null || checkIns.isEmpty()) {
            return;
        }
        ICheckIn checkIn = checkIns.get(0);
        int goal = getGoalAmount(checkIn);
        int current = getCurrentAmount(checkIns);
        DrinkInformant drinkInformant = subTypeToDrinkInformantMap.get(checkIn.getSubtype());
        if (drinkInformant == null) {
            return;
        }
        fillGoalSection(drinkInformant, goal);
        fillCurrentSection(drinkInformant, current);

        drawProgress(drinkInformant, current, goal);
        // Falls back to a medium-style date in the default locale, taken from the first check-in's
        // timestamp, when the check-ins are not from today.
        String dateString = "Today";
        if (!isFromToday()) {
            SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
            dateString = simpleDateFormat.format(new Date(checkIns.get(0).getTimeStamp()));
        }
        currentTimestamp.setText(dateString);
    }

    private int getGoalAmount(ICheckIn checkIn) {
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
        int goal;

        // Four is the goal whenever the activity or its goal is unknown; drawProgress also uses
        // four for any goal below one.
        if (activityDefinition == null || activityDefinition.getGoal() == null) {
            goal = 4;
        } else {
            goal = activityDefinition.getGoal().getDefault();

        }
        return goal;
    }

    private void fillGoalSection(DrinkInformant drinkInformant, int goalAmount) {
        // The count both picks the plural form and fills the number in; only the unit word is
        // kept, and the bare number is put in front of it again in white.
        String captionWithValue = progressView.getResources().getQuantityString(drinkInformant.captionId, goalAmount, goalAmount);
        CharSequence spannable = TextUtils.createSpannable(String.valueOf(goalAmount), Color.WHITE, getCorrectUnitFromQuantityString(captionWithValue), Color.WHITE, 0.5f, " ", null);
        goalAmountTextView.setText(spannable);
    }

    /**
     * The total is held in an int; an empty list gives 0.
     */
    private int getCurrentAmount(List<ICheckIn> read) {
        int current = 0;
        for (ICheckIn checkIn : read) {
            current += checkIn.getValue();
        }
        return current;
    }

    private void fillCurrentSection(DrinkInformant drinkInformant, int currentAmount) {
        String captionWithValue = progressView.getResources().getQuantityString(drinkInformant.captionId, currentAmount, currentAmount);
        CharSequence spannable = TextUtils.createSpannable(String.valueOf(currentAmount), Color.WHITE, getCorrectUnitFromQuantityString(captionWithValue), Color.WHITE, 0.5f, " ", null);
        currentIntakeTextView.setText(spannable);
    }

    public long countTimestampInDays() {
        long currentCheckinTimestampInMilliseconds = System.currentTimeMillis();
        // The day count is taken from the current time, with a null DateTimeZone passed to
        // DateUtils.
        return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(currentCheckinTimestampInMilliseconds, (DateTimeZone) null);
    }

    /**
     * Sets the fill height to the space between the bottom and top paddings scaled by current /
     * goal, plus the bottom padding. For example, a 200 px mask with top 20 and bottom 10 leaves
     * 170 px; 2 of 4 gives ratio 0.5 and a height of 85 + 10 = 95 px.
     */
    private void drawProgress(DrinkInformant drinkInformant, int current, int max) {
        if (max < 1) {
            // Fall back to the default goal
            max = 4;
        }
        int size = getResources().getDimensionPixelSize(R.dimen.drink_mask_size);

        float ratio = current / (float) max;

        size = size - drinkInformant.paddingBottomInPixels - drinkInformant.paddingTopInPixels;

        ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
        layoutParams.height = (int) (size * ratio + drinkInformant.paddingBottomInPixels);
        progressView.setLayoutParams(layoutParams);
    }

    /**
     * @param quantityString assumes, that the first part of the string is amount digit, the rest is a caption
     * @return only the last word of the caption e.g  ("2 cups" returns "cups"),
     */
    private String getCorrectUnitFromQuantityString(String quantityString) {
        if (TextUtils.isEmpty(quantityString)) {
            return "";
        }
        // Splits on single spaces, so "2 cups" gives "cups"; a string of only spaces splits to an
        // empty array and yields "".
        String[] split = quantityString.split(" ");
        return split.length == 0 ? "" : split[split.length - 1];

    }

    /**
     * Asks the listener to add a check-in with the same type and subtype as the first one and a
     * value of 1; nothing happens when the list is empty or no listener is set.
     */
    private void addCheckIn() {
        if (checkIns != null && !checkIns.isEmpty()) {
            CheckIn addedCheckIn = new CheckIn(checkIns.get(0).getType(), checkIns.get(0).getSubtype());
            addedCheckIn.setValue(1d);
            if (mListener != null) {
                mListener.onAddCheckIn(addedCheckIn);
            }
        }
    }

    private void removeCheckIn() {
        // Removes the last check-in in the list, and only while more than one remains, so a fling
        // never removes the final check-in.
        if (checkIns.size() > 1 && mListener != null) {
            mListener.onRemoveCheckIn(checkIns.get(checkIns.size() - 1));
        }
    }


    @SuppressWarnings("deprecation")
    private void setProgressViewBackgroundDrawable(Drawable drawable) {
        ViewUtils.setBackground(progressView, drawable);
    }

    /**
     * Keyed by the informant's name, so registering the same name twice keeps only the later
     * entry.
     */
    private void register(DrinkInformant drinkInformant) {
        subTypeToDrinkInformantMap.put(drinkInformant.name, drinkInformant);
    }


    /**
     * Pads are converted from dp once here, so this must run while resources are available. The
     * three soft-drink subtypes, redbull, energydrink and soda, share one mask, one unit and one
     * set of paddings.
     */
    private void registerAllDrinks() {
        register(new DrinkInformant("beer", R.drawable.beverage_mask_beer, R.plurals.unit_bottle, dpToPx(20), dpToPx(10)));
        register(new DrinkInformant("redbull", R.drawable.beverage_mask_soda, R.plurals.unit_can, dpToPx(10), dpToPx(6)));
        register(new DrinkInformant("energydrink", R.drawable.beverage_mask_soda, R.plurals.unit_can, dpToPx(10), dpToPx(6)));
        register(new DrinkInformant("default", R.drawable.beverage_mask_default, R.plurals.unit_cup, dpToPx(10), dpToPx(10)));
        register(new DrinkInformant("tea", R.drawable.beverage_mask_tea, R.plurals.unit_cup, dpToPx(10), dpToPx(42)));
        register(new DrinkInformant("soda", R.drawable.beverage_mask_soda, R.plurals.unit_can, dpToPx(10), dpToPx(6)));
        register(new DrinkInformant("water", R.drawable.beverage_mask_water, R.plurals.unit_glass, dpToPx(10), dpToPx(60)));
        register(new DrinkInformant("wine", R.drawable.beverage_mask_wine, R.plurals.unit_glass, dpToPx(10), dpToPx(10)));
        register(new DrinkInformant("coffee", R.drawable.beverage_mask_coffee, R.plurals.unit_cup, dpToPx(10), dpToPx(40)));
        register(new DrinkInformant("alcohol", R.drawable.beverage_mask_alcohol, R.plurals.unit_shot, dpToPx(50), dpToPx(16)));
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * True only when the profile id is not empty and equals the user id of the first check-in; a
     * missing profile or an empty list gives false.
     */
    private boolean isFromLoggedUser(UserProfile userProfile) {
        if (checkIns == null || checkIns.isEmpty() || userProfile == null) {
            return false;
        }
        return !TextUtils.isEmpty(userProfile.getId()) && userProfile.getId().equals(checkIns.get(0).getUserId());
    }


    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // The field gets its own copy of the list, while updateUI is called with the list as
        // passed in.
        this.checkIns = new ArrayList<>(checkIns);
        updateUI(checkIns);
    }

    @Override
    public int getBackgroundColor() {
        // Besides returning the colour, this also paints the root view when it already exists.
        int backgroundColor = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
        return backgroundColor;
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        this.userProfile = userProfile;
        // The flag is cleared before the dialog is shown, and only when both conditions hold;
        // other users' check-ins or past days leave it set for a later retrieval.
        if (sharedPreferences != null && sharedPreferences.getBoolean(IS_FIRST_TIME_KEY, true)) {
            if (isFromLoggedUser(userProfile) && isFromToday()) {
                sharedPreferences.edit().putBoolean(IS_FIRST_TIME_KEY, false).apply();
                DrinkFlingHelperDialogFragment.createAndShow(getChildFragmentManager());
            }
        }
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    @Override
    public Editability getEditability() {
        if (getOldestCheckIn() == null) {
            return Editability.NONE;
        }
        // Editable only for the logged user's own check-ins from today, the same two conditions
        // that gate the automatic helper dialog.
        boolean isEditable = isFromLoggedUser(userProfile) && countTimestampInDays() == getOldestCheckIn().countTimestampInDays();

        return isEditable ? Editability.FROM_COMPLETION_ONLY : Editability.NONE;
    }


    /**
     * Interprets touches on the fragment's root view, which it only receives for today's
     * check-ins.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap reopens the helper dialog at any time, without checking the
            // first-time flag.
            DrinkFlingHelperDialogFragment.createAndShow(getChildFragmentManager());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float SWIPE_MIN_DISTANCE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MIN_DISTANCE_DP, getResources().getDisplayMetrics());

            // Screen y grows downward, so a start y larger than the end y is an upward swipe,
            // which adds a check-in. A downward swipe removes one. Each needs at least 30 dp of
            // travel and more than 1000 px/s vertical speed; anything else is still consumed and
            // does nothing.
            if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                addCheckIn();
            } else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                removeCheckIn();
            }
            return true;
        }
    }
}
