/*
 * Declares the query operations over stored check-ins. Most return a CheckInsCursor, while
 * priorities come back as a SortedSet, statistics as a Number array and the timeline as a
 * TimelineCursor.
 */
package com.tellalio.android.argus.check_ins;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.TimelineCursor;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.db.Statistic;

import java.util.List;
import java.util.SortedSet;

/**
 * Contains all the queries that we could be performing on a check-ins database.
 * Parallel to {@link CheckInsCursor}.
 */
public interface CheckInsDatabase extends ObjectDatabase<ICheckIn> {

    CheckInsCursor queryAll(List<String> list);

    /**
     * Same as the single-argument form plus a limit. The boxed Integer lets a caller pass null,
     * and what null means rests with the implementation.
     */
    CheckInsCursor queryAll(List<String> list, Integer limit);

    CheckInsCursor queryAll(List<String> list, Integer limit, long time);

    CheckInsCursor queryByProperty(String propertyName, Object propertyValue);

    /**
     * Adds a partialMatch flag to the two-argument form.
     */
    CheckInsCursor queryByProperty(String propertyName, Object propertyValue, boolean partialMatch);

    CheckInsCursor queryByType(String checkInClassName, String activityClassName, Long timeFrom);

    /**
     * Adds an upper time bound to the three-argument form. Both bounds are boxed Longs, so either
     * can be null.
     */
    CheckInsCursor queryByType(String checkInClassName, String activityClassName, Long timeFrom, Long timeTo);

    SortedSet<ActivityPriority> queryForLatestActivityPriorities();

    CheckInsCursor queryLiveCheckIns();

    CheckInsCursor queryLiveCheckIns(String sqlPropertyName, Object checkInClassName);

    CheckInsCursor queryLiveCheckInsFromThisDevice();

    CheckInsCursor queryLiveCheckInsFromThisDevice(String sqlPropertyName, Object checkInClassName);

    /**
     * Takes an array of Statistic values and returns a Number array, along with a grouping column,
     * a parameter name and two boxed Long span bounds.
     */
    Number[] queryStatistics(Statistic[] stats, String groupSqlColumn, String groupSqlParameterName, Long sqlSpanStartParameterName, Long sqlSpanEndParameterName);

    TimelineCursor queryTimeline();
}
