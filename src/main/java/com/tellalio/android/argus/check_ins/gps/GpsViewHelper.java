/*
 * Translates between the GpsLayoutsId names and the custom GPS layout resources. The constructor
 * registers six pairs and stores resource entry names, not raw ids, in two maps, one for each
 * direction. Lookups turn entry names back into layout ids through Resources. It is a lazily
 * created singleton that reads resources from ApplicationContextProvider at construction and on
 * each lookup.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.HashMap;

public class GpsViewHelper
{
    private static GpsViewHelper instance;

    /**
     * Maps an enum name to its layout's resource entry name; layoutNameToEnumName holds the
     * reverse pairs.
     */
    private HashMap<String, String> enumKeyToLayoutName;
    private HashMap<String, String> layoutNameToEnumName;


    public enum GpsLayoutsId
    {
        TAB_CUSTOM_GPS_2,
        TAB_CUSTOM_GPS_3,
        TAB_CUSTOM_GPS_4_A,
        TAB_CUSTOM_GPS_4_B,
        TAB_CUSTOM_GPS_5,
        TAB_CUSTOM_GPS_6

    }

    /**
     * Builds the instance on first use; the constructor needs the application context to be
     * available by then.
     */
    public static GpsViewHelper getInstance()
    {
        if (GpsViewHelper.instance == null)
        {
            GpsViewHelper.instance = new GpsViewHelper();
        }
        return GpsViewHelper.instance;
    }

    public GpsViewHelper()
    {
        enumKeyToLayoutName = new HashMap<>();
        layoutNameToEnumName = new HashMap<>();
        register(GpsLayoutsId.TAB_CUSTOM_GPS_2, R.layout.tab_custom_gps_2);
        register(GpsLayoutsId.TAB_CUSTOM_GPS_3, R.layout.tab_custom_gps_3);
        register(GpsLayoutsId.TAB_CUSTOM_GPS_4_A, R.layout.tab_custom_gps_4a);
        register(GpsLayoutsId.TAB_CUSTOM_GPS_4_B, R.layout.tab_custom_gps_4b);
        register(GpsLayoutsId.TAB_CUSTOM_GPS_5, R.layout.tab_custom_gps_5);
        register(GpsLayoutsId.TAB_CUSTOM_GPS_6, R.layout.tab_custom_gps_6);
    }

    /**
     * Both maps are filled from one pair. For example, TAB_CUSTOM_GPS_4_B gives the key
     * "TAB_CUSTOM_GPS_4_B" and the entry name "tab_custom_gps_4b". name() and toString() are equal
     * here because the enum does not override toString.
     */
    private void register(GpsLayoutsId uniqueKey, int layoutId)
    {
        this.enumKeyToLayoutName.put(uniqueKey.name(), ApplicationContextProvider.getApplicationContext().getResources().getResourceEntryName(layoutId));
        this.layoutNameToEnumName.put(ApplicationContextProvider.getApplicationContext().getResources().getResourceEntryName(layoutId), uniqueKey.toString());

    }

    /**
     * An unregistered name, including null, falls back to tab_custom_gps_3. A registered name is
     * resolved from its entry name with getIdentifier in the app package, so "TAB_CUSTOM_GPS_5"
     * gives the id of tab_custom_gps_5.
     */
    public int getLayoutIdFromEnumName(String enumName)
    {
        int layoutId;
        if(enumKeyToLayoutName.get(enumName)==null)
        {
            layoutId = R.layout.tab_custom_gps_3;
        }
        else
        {
            Context context = ApplicationContextProvider.getApplicationContext();
            layoutId = ApplicationContextProvider.getApplicationContext().getResources().getIdentifier(enumKeyToLayoutName.get(enumName), "layout", context.getPackageName());
        }
        return layoutId;
    }

    /**
     * Resolves the id to its entry name first. A valid layout that is not one of the six
     * registered returns null.
     */
    public String getEnumNameFromLayoutId(int layoutId)
    {
        return layoutNameToEnumName.get(ApplicationContextProvider.getApplicationContext().getResources().getResourceEntryName(layoutId));
    }
}
