package com.tellalio.android.argus.utils;

/**
 * Common intent constants used for describing certain intents
 */

public class IntentConstants {

    /**
     * Key for current page index
     */
    public static String VIEW_PAGER_CURRENT_ITEM = "ViewPagerCurrentItem";


}
