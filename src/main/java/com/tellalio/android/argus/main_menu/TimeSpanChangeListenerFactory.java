/*
 * Builds the listener that reacts to time-span range changes, choosing it by whether the build is
 * the free one. Free builds get a locking listener that is given the pro package name to prompt an
 * upgrade. Other builds get a listener that does not lock. The constructor is private, so
 * instances come only from promptingUpgradeTo.
 */
package com.tellalio.android.argus.main_menu;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeChangedListener;

public class TimeSpanChangeListenerFactory {

    private final String proVersionPackageName;

    public static TimeSpanChangeListenerFactory promptingUpgradeTo(String proVersionPackageName) {
        return new TimeSpanChangeListenerFactory(proVersionPackageName);
    }

    public OnTimeSpanRangeChangedListener create(Resources resources) {
        // The free flag comes from a boolean resource, so the choice follows the build's
        // resources.
        boolean isVersionFree = resources.getBoolean(R.bool.isFree);
        return create(isVersionFree);
    }

    public OnTimeSpanRangeChangedListener create(boolean freeVersion) {
        return freeVersion ? new LockingTimeSpanChangeListener(proVersionPackageName) :
                new NotLockingTimeSpanChangeListener();
    }

    private TimeSpanChangeListenerFactory(String proVersionPackageName) {
        this.proVersionPackageName = proVersionPackageName;
    }
}
