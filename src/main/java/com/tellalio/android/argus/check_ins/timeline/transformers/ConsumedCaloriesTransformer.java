/*
 * Turns a check-in into timeline entries that show the calories still left in the daily budget. It
 * adds an optional photo entry, then a tile whose title is the budget plus calories burned minus
 * calories eaten. Burned calories come from CaloriesCache when it holds the check-in's id,
 * otherwise from the check-in's active calories, otherwise zero. A stale cache entry starts a
 * background recalculation through ConsumedCaloriesMealChartController, which writes its result
 * back into the cache for later calls. The user profile arrives through onRetrieved and the sync
 * service through the static setService, and both are handed to that controller.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.controllers.ConsumedCaloriesMealChartController;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleBackgroundIconTimelineObject;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.List;

public class ConsumedCaloriesTransformer implements TimelineObjectsFactory.TransformingFactory,
    UserProfileRetriever.UserRetrieveListener
{
    private UnitsType mUnitsType;

    /**
     * Static, so one setService call serves every instance; a recalculation uses whatever was last
     * set, or null if nothing was.
     */
    private static CheckInsSyncService sCheckInsSyncService;

    /**
     * Set only by onRetrieved and null until that callback runs; passed as-is to the chart
     * controller.
     */
    private UserProfile mUserProfile;

    private final CharSequence mCaloriesSubtitle;

    final private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;

    public ConsumedCaloriesTransformer()
    {
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        // The listener is registered before the request is made so the retrieved profile reaches
        // onRetrieved.
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
        Context context = ApplicationContextProvider.getApplicationContext();
        // Loaded once here with getText, which keeps any styling from the string resource.
        mCaloriesSubtitle = context.getResources().getText(R.string.timeline_hexagon_subtitle_consumed_calories);
        mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
    }

    /**
     * Protected so a subclass can pick an icon per check-in; this version ignores the check-in.
     */
    protected int getBackgroundIconId(ICheckIn checkIn)
    {
        return R.drawable.consumed_calories;
    }

    @Override
    public void createTimelineObjects(ICheckIn checkIn, List<TimelineObject> outTimelineObjects)
    {
        PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator
                .createPhotoTimelineObjectIfPossible(checkIn);
        if (photoTimelineObject != null)
        {
            outTimelineObjects.add(photoTimelineObject);
        }

        final float caloriesIntake;
        if (checkIn.getCalories() != null)
        {
            caloriesIntake = checkIn.getCalories();
        }
        else
        {
            caloriesIntake = 0;
        }

        final float caloriesBurned;
        CaloriesCache cache = CaloriesCache.getInstance();
        // A cached figure wins over the check-in's own active calories, which are used only when
        // nothing is cached for this id.
        if (cache.hasCached(checkIn.getId()))
        {
            caloriesBurned = cache.tryGet(checkIn.getId()).floatValue();
        }
        else if (checkIn.getActiveCalories() != null)
        {
            caloriesBurned = checkIn.getActiveCalories().floatValue();
        }
        else
        {
            caloriesBurned = 0;
        }

        // Checked after the burned value is chosen, so this call still shows the cached or
        // fallback figure; the recalculated one appears only when the check-in is transformed
        // again.
        if (cache.isStale(checkIn.getId()))
        {
            calculateAndCacheAsynchronously(checkIn);
        }

        // Example: a budget of 2000, 300.0 burned and 450.7 eaten give 1849.3, which is truncated
        // toward zero to 1849; eating more than the budget plus burned calories yields a negative
        // number.
        int caloriesRemaining
            = (int)(CaloriesManager.getBudgetCalorie().intValue() + caloriesBurned - caloriesIntake);
        int backgroundIconResourceId = getBackgroundIconId(checkIn);

        ICheckIn timelineObjectCheckIn = checkIn;
        TimelineObject timelineObject = new TitleSubtitleBackgroundIconTimelineObject(
            "", "", timelineObjectCheckIn,
            String.valueOf(caloriesRemaining), mCaloriesSubtitle, backgroundIconResourceId
        );
        outTimelineObjects.add(timelineObject);
    }

    public static void setService(CheckInsSyncService service)
    {
        sCheckInsSyncService = service;
    }

    @Override
    public void setUnitsType(final UnitsType unitsType)
    {
        mUnitsType = unitsType;
    }

    @Override
    public UnitsType getUnitsType()
    {
        return mUnitsType;
    }

    /**
     * Starts new asynchronous task expected to estimate the burned calories and cache the result.
     */
    private void calculateAndCacheAsynchronously(final ICheckIn checkIn)
    {
        // The controller reports back through this listener; only the exercise-calories callback
        // matters here, so the activity list is ignored.
        ConsumedCaloriesMealChartController chartController
            = new ConsumedCaloriesMealChartController(
                new ConsumedCaloriesMealChartController.CheckinServiceEventListener()
                {
                    @Override
                    public void onActivitiesFromSelectedDayFetched(
                        List<ConsumedCaloriesMealChartController.ActivityStub> activitiesStubList
                    )
                    {
                        // do nothing
                    }

                    @Override
                    public void onExerciseCaloriesUpdate(int activeCalories)
                    {
                        // Stores the estimate against the check-in so later createTimelineObjects
                        // calls find it through hasCached and tryGet.
                        CaloriesCache.getInstance().cache(checkIn, activeCalories);
                    }
                }
            );
        // Service and check-in are set before fetchServiceForCalories, which is given the profile
        // captured by onRetrieved.
        chartController.setService(sCheckInsSyncService);
        chartController.setCheckin(checkIn);
        chartController.fetchServiceForCalories(mUserProfile);
    }

    @Override
    public void onRetrieved(UserProfile userProfile)
    {
        mUserProfile = userProfile;
    }
}
