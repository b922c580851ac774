/*
 * Builds the timeline tiles for a calories check-in: an optional photo tile, then one tile showing
 * basal plus active calories over a background icon. Active calories come from CaloriesCache when
 * an entry exists, otherwise from the check-in itself. When the cache entry is missing or stale, a
 * ConsumedCaloriesMealChartController fetch is started, and its callback stores the exercise
 * calories in CaloriesCache, which notifies its observers. The fetch uses the static sync service
 * set through setService and the user profile requested in the constructor; mUserProfile stays
 * null until onRetrieved runs.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.controllers.ConsumedCaloriesMealChartController;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleBackgroundIconTimelineObject;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.List;

/**
 * Creates timeline objects for calories.
 */
public class CaloriesTransformer implements TimelineObjectsFactory.TransformingFactory,
        UserProfileRetriever.UserRetrieveListener {
    /**
     * Static, so one service is shared by every instance; it must be set through setService before
     * a fetch is started.
     */
    private static CheckInsSyncService sCheckInsSyncService;
    private UserProfile mUserProfile;

    public static void setService(CheckInsSyncService service) {
        sCheckInsSyncService = service;
    }

    private UnitsType mUnitsType;

    @Override
    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType;
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    private final CharSequence mCaloriesSubtitle;

    private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;

    public CaloriesTransformer() {
        UserProfileRetriever retriever = new UserProfileRetriever();
        retriever.setRetrieveListener(this);
        retriever.retrieveCurrentProfile();

        final Context context = ApplicationContextProvider.getApplicationContext();

        mCaloriesSubtitle = context.getResources().getText(
                R.string.timeline_hexagon_subtitle_burned);

        mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
    }

    /**
     * Overridable hook for the tile's background icon; this class returns the calories drawable
     * for every check-in.
     */
    protected int getBackgroundIconId(ICheckIn checkIn) {
        return R.drawable.calories;
    }

    @Override
    public void createTimelineObjects(final ICheckIn checkIn, List<TimelineObject> outTimelineObjects) {
        PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator
                .createPhotoTimelineObjectIfPossible(checkIn);

        if (photoTimelineObject != null) {
            outTimelineObjects.add(photoTimelineObject);
        }

        int basalCalories = 0;

        if (checkIn.getBasalCalories() != null) {
            // Basal calories are rounded to the nearest integer, while active calories stay a
            // float until the final sum.
            basalCalories = Math.round(checkIn.getBasalCalories().floatValue());
        }

        CaloriesCache cache = CaloriesCache.getInstance();

        float activeCalories = 0;

        // A cached figure takes precedence over the check-in's own active calories even when it is
        // stale, so the old figure is shown while a refresh runs.
        if (cache.hasCached(checkIn.getId())) {
            activeCalories = cache.tryGet(checkIn.getId());
        } else if (checkIn.getActiveCalories() != null) {
            activeCalories = checkIn.getActiveCalories().floatValue();
        }

        // A cache entry younger than five seconds suppresses the fetch; otherwise a new controller
        // fetch starts on this call.
        if (cache.isStale(checkIn.getId())) {
            calculateAndCacheAsynchronously(checkIn);
        }

        // The total is clamped at zero and then truncated; for example, basal 1500 plus active
        // 320.7 gives 1820.7, shown as "1820".
        int total = (int) Math.max(basalCalories + activeCalories, 0);

        int backgroundIconResourceId = getBackgroundIconId(checkIn);

        outTimelineObjects.add(new TitleSubtitleBackgroundIconTimelineObject("",
                "", checkIn, String.valueOf(total), mCaloriesSubtitle,
                backgroundIconResourceId));
    }

    private void calculateAndCacheAsynchronously(final ICheckIn checkIn) {
        // A new controller is built for each fetch; only its exercise-calorie callback does any
        // work.
        ConsumedCaloriesMealChartController consumedCaloriesMealChartController = new ConsumedCaloriesMealChartController(new ConsumedCaloriesMealChartController.CheckinServiceEventListener() {
            @Override
            public void onActivitiesFromSelectedDayFetched(List<ConsumedCaloriesMealChartController.ActivityStub> activityStubs) {
                // Only the calories update is used here.
            }

            @Override
            public void onExerciseCaloriesUpdate(int calories) {
                // The int result goes into the shared cache, which notifies observers only if the
                // value is new or larger than the one stored.
                CaloriesCache.getInstance().cache(checkIn, calories);
            }
        });

        consumedCaloriesMealChartController.setService(sCheckInsSyncService);

        consumedCaloriesMealChartController.setCheckin(checkIn);

        // Passes whatever profile has arrived so far, which is null if onRetrieved has not yet
        // run.
        consumedCaloriesMealChartController.fetchServiceForCalories(mUserProfile);
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        this.mUserProfile = userProfile;
    }
}
