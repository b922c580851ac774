/*
 * Persists, per activity type and subtype, the chosen GPS layout and the tag id for each position,
 * in a private SharedPreferences file. The single instance is created on the first getInstance
 * call and keeps that preferences handle. Reads fall back to defaults when nothing was saved.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

public class CustomGpsLayoutDatabase
{
    private SharedPreferences mSharedPreferences;
    private static CustomGpsLayoutDatabase sCustomGpsLayoutManager;

    private final static String PREFERENCES_NAME = "CustomGpsLayoutDatabase";

    private CustomGpsLayoutDatabase()
    {
        this.mSharedPreferences = ApplicationContextProvider.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static CustomGpsLayoutDatabase getInstance()
    {
        if (sCustomGpsLayoutManager == null)
        {
            sCustomGpsLayoutManager = new CustomGpsLayoutDatabase();
        }
        return sCustomGpsLayoutManager;
    }

    public int getGpsSavedLayoutId(ActivityDefinition activityDefinition)
    {
        // The layout is stored as a GpsLayoutsId enum name rather than an int resource id;
        // GpsViewHelper converts in both directions, and unsaved definitions default to
        // TAB_CUSTOM_GPS_3.
        String keyName = mSharedPreferences.getString(buildKey(activityDefinition), GpsViewHelper.GpsLayoutsId.TAB_CUSTOM_GPS_3.name());
        return GpsViewHelper.getInstance().getLayoutIdFromEnumName(keyName);
    }

    private String buildKey(ActivityDefinition activityDefinition)
    {
        // For type T and subtype S the layout key is "T S"; the position keys below add a space
        // and the position, for example "T S 2".
        return activityDefinition.getType() + " " + activityDefinition.getSubtype();
    }

    public void saveLayoutForActivity(ActivityDefinition activityDefinition, int layoutId)
    {
        String what = GpsViewHelper.getInstance().getEnumNameFromLayoutId(layoutId);
        // commit writes to disk synchronously before returning.
        mSharedPreferences.edit().putString(buildKey(activityDefinition), what).commit();
    }

    private String buildKeyFotCustomTextview(ActivityDefinition activityDefinition, int position)
    {
        return activityDefinition.getType() + " " + activityDefinition.getSubtype() + " " + position;
    }

    public void saveCustomTextViewItem(ActivityDefinition activityDefinition, int position, String value)
    {
        mSharedPreferences.edit().putString(buildKeyFotCustomTextview(activityDefinition, position), value).commit();
    }

    public String getCustomTextViewItem(ActivityDefinition activityDefinition, int position, UnitsType unitsType)
    {
        // The default is the id of the holder at the same position in the factory's list for these
        // units, so position must be below that list's size.
        return mSharedPreferences.getString(buildKeyFotCustomTextview(activityDefinition, position), GpsTagElementFactory.getInstance(unitsType).getListHoldersWithValidators().get(position).getId());
    }
}
