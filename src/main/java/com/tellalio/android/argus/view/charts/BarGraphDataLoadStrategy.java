package com.tellalio.android.argus.view.charts;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;

import java.util.List;

/**
 * Generic algorithm for converting check in data to chart elements and
 * selecting proper adapter for specified data type.
 *
 * The unification of data interface is specified by
 * generic class T, in order to take advantage of BarGraph View.
 */
public abstract class BarGraphDataLoadStrategy<T> {

    /**
     * Converts check-in data into chart elements of type T; the raw list holds the property
     * values.
     */
    public abstract List<T> convertCheckInFragmentToChartElement(ICheckIn checkIn, List list, UserProfile user) throws Exception;

    /**
     * Return adapter of type class. It is responsible for generating bars.
     * Logic is used in BarGraph View.
     *
     * @see BarGraph
     */
    public abstract BarGraphAdapter getAdapter(Context context);

    /**
     * Name of the check-in property this strategy reads its data from.
     */
    public abstract String getPropertyName();

    /**
     * Type that data load strategy can handle in conversion
     */
    public abstract String getHandledType();
}
