/*
 * Holds one process-wide map from check-in id to the latest exercise calorie figure, plus the time
 * each figure was stored, so callers can reuse a value and judge when it is too old. cache()
 * stores the value and its time, then notifies registered observers with the check-in when the
 * value is new or larger. addObserver registers observers, each with an optional looper passed on
 * to the observable. Only cache() is synchronized; the read methods are not.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public final class CaloriesCache {
    /**
     * Five seconds, in milliseconds; isStale compares an entry's age against it.
     */
    private static final long CACHE_TIMEOUT = 5 * 1000;

    private static final CaloriesCache instance = new CaloriesCache();

    private final LooperAwareObservable<List<ICheckIn>> observable = new LooperAwareObservable<>();

    private final Map<String, Float> mCache = new HashMap<>();
    private final Map<String, Long> mCacheTimes = new HashMap<>();

    private CaloriesCache() {

    }

    public static CaloriesCache getInstance() {
        return instance;
    }

    public synchronized void cache(@NonNull ICheckIn checkIn, float exercisesCalories) {
        Assert.assertNotNull("checkIn", checkIn);

        String checkInId = checkIn.getId();

        // The first value for an id always notifies; a later value notifies only if it is strictly
        // larger. Lower or equal values are still stored and their time refreshed, so 300 followed
        // by 250 stores 250 silently.
        boolean changed = true;

        if (hasCached(checkInId)) {
            float oldValue = tryGet(checkInId);
            if (exercisesCalories > oldValue) {
                changed = true;
            } else {
                changed = false;
            }
        }

        mCache.put(checkInId, exercisesCalories);
        mCacheTimes.put(checkInId, System.currentTimeMillis());

        if (changed) {
            observable.notifyObservers(Collections.singletonList(checkIn));
        }
    }

    @Nullable
    public Float tryGet(String checkInId) {
        return mCache.get(checkInId);
    }

    public boolean hasCached(String checkInId) {
        return mCache.containsKey(checkInId);
    }

    public boolean isStale(String checkInId) {
        if (!hasCached(checkInId)) {
            return true;
        } else {
            // Uncached ids count as stale; an entry stored at time t becomes stale once more than
            // 5000 ms have passed.
            return System.currentTimeMillis() - mCacheTimes.get(checkInId) > CACHE_TIMEOUT;
        }
    }

    public void addObserver(@NonNull Observer<List<ICheckIn>> observer, @Nullable Looper looper) {
        Assert.assertNotNull("observer", observer);
        observable.addObserver(observer, looper);
    }

    public void deleteObserver(@NonNull Observer<List<ICheckIn>> observer) {
        Assert.assertNotNull("observer", observer);
        observable.deleteObserver(observer);
    }
}
