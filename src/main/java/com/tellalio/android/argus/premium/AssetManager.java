/*
 * Sends one analytics event, "AA_Application Premium Select", through the Facebook
 * AppEventsLogger, attaching only the parameters that are non-empty.
 */
package com.tellalio.android.argus.premium;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

//logs premium selection events to facebook analytics
public class AssetManager {

  private static final String PREMIUM_SELECTED = "Premium Selected";
  private static final String SELECTION_SCREEN = "Selection Screen";
  private static final String FACEBOOK_EVENT_PREMIUM_SELECT = "AA_Application Premium Select";

  public static void logEvent(Context context, String premiumSelected, String selectionScreen,
      String screen) {
    AppEventsLogger logger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    // All three strings must be non-null, since length() is called on each. Empty ones are left
    // out of the bundle rather than sent as blank values.
    if(screen.length() > 0){
      parameters.putString("screen", screen);
    }
    if(selectionScreen.length() > 0) {
      parameters.putString(SELECTION_SCREEN, selectionScreen);
    }
    if(premiumSelected.length() > 0) {
      parameters.putString(PREMIUM_SELECTED, premiumSelected);
    }
    logger.logEvent(FACEBOOK_EVENT_PREMIUM_SELECT, parameters);
  }
}
