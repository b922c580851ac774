/*
 * Declares permission name strings as compile-time constants for symbolic use in code. The nested
 * permission class only groups them and carries no state or behavior.
 */
package com.tellalio.android.argus;

public final class Manifest
{

    public static final class permission
    {
        /**
         * Current activity tracker state changed
         */
        public static final String ACTIVITY_TRACKER_STATE_CHANGED =
            "com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED";

        /**
        * Current sync service read data
        */
       public static final String SYNC_SERVICE_READ = "com.tellalio.android.argus.intents.SYNC_SERVICE_READ";

       /**
       * Current step count changed
       */
      public static final String STEPS_COUNT_CHANGED = "com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED";

      /**
      * Notification settings changed
      */
     public static final String NOTIFICATION_STATE_CHANGED = "com.tellalio.android.argus.gcm.NOTIFICATION_STATE_CHANGED";

      /**
       * Lies in the app's own permission namespace, unlike the other constants, which sit under
       * the intents or gcm prefixes.
       */
      public static final String C2D_MESSAGE = "com.tellalio.android.argus.permission.C2D_MESSAGE";
    }


}
