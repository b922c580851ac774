/*
 * Gives first-launch helpers a Context and a private SharedPreferences file named by
 * getPreferencesName, which subclasses are expected to override; remindMeLater does nothing here.
 */
package com.tellalio.android;

import android.content.Context;
import android.content.SharedPreferences;

public class AbstractFirstTimeLaunchController {

    protected Context context;
    public AbstractFirstTimeLaunchController(Context cntxt) {
        this.context = cntxt;
    }
    public void remindMeLater() {
    	
    }
    
    public SharedPreferences getPrefs() {
        return context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    public String getPreferencesName() {
        return "overrideMe";
    }
    
}
