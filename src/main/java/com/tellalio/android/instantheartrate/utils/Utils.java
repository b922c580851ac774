/*
 * Display and navigation helpers. getInstance caches the display density and pixel size in static
 * fields on its first call. dp2px and convertPixelsToDp rely on that cached density, so
 * getInstance must run first; until then density is 0, dp2px returns 0 and the pixel conversion
 * divides by zero. isMediumSizedScreen depends on that conversion. The onboarding helpers resolve
 * simple class names under a fixed package by reflection. The first name is started with the whole
 * flow list as an extra, and handleNextOnBoardingActivity finds the class that follows a given
 * step.
 */
package com.tellalio.android.instantheartrate.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;

public class Utils {
	
	/**
	 * Three entries: transparent at both ends and grey in the middle.
	 */
	public static final int[] listDividerColors = { 0, Color.rgb(104, 104, 104), 0 };

	public static float density;
	public static int height, width;
	static Utils instance;

	/**
	 * Metrics come from the first caller's context only; later calls ignore context, so changes in
	 * screen size are not picked up.
	 */
	public static Utils getInstance(Context context) {
		if (instance == null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			density = dm.density;
			height = dm.heightPixels;
			width = dm.widthPixels;

			instance = new Utils();
		}
		return instance;
	}

	/**
	 * Dp to pixels int.
	 *
	 * @param dp
	 *            the dp
	 * @return the int
	 */
	public int dp2px(final float dp) {
		// Adding 0.5 before truncating rounds non-negative results to the nearest pixel; for
		// example, 3dp at density 1.5 gives 4.5 + 0.5, which is 5.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Dp to pixels int.
	 *
	 * @param dp
	 *            the dp
	 * @return the int
	 */
	public int dp2px(final int dp) {
		return (int) (dp * density + 0.5f);
	}
	
	public static String getVersionName(Context context, Class<?> cls) {
	    String versionName;
	    
	    try {
	      ComponentName comp = new ComponentName(context, cls);
	      // ComponentName built from a Context takes that context's package name, so this looks up
	      // the app's own package info.
	      PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	      versionName = pinfo.versionName;
	    } catch (Exception e) {
	    	
	      Log.e("Could not fetch version name", e);
	      // Falls back to "1" whenever the lookup throws.
	      versionName = "1";
	    }
	    return versionName;
	  }
	
	public static boolean isMediumSizedScreen(Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		float dpHeight = convertPixelsToDp(displaymetrics.heightPixels);
		// Heights up to 595dp count as medium. For example, 800px at density 1.5 is about 533dp,
		// which gives true, while 1920px at density 3 is 640dp, which gives false.
		if(dpHeight > 595){
			return false;
		}else{
			return true;
		}
	}

	public static float convertPixelsToDp(int pixels){
	    // Get the screen's density scale
	    final float scale = density;
	    // Convert the pixels to dps, based on density scale
	    float dp = pixels / scale;

		return dp;
	}

	public static void startOnBoardingActivity(ArrayList<String> onBoardingFlow, Context context){
		// An empty list throws here, before the try block.
		String myClass = onBoardingFlow.get(0);
		try {
			Class<?> clazz = Class.forName("com.tellalio.android.argus.heartrate_setup." + myClass);
			Intent explise = new Intent(context, clazz);
			// The full list travels with the intent so each step can pass it to
			// handleNextOnBoardingActivity to find its successor.
			explise.putExtra("OnBoardingActivities", onBoardingFlow);
			context.startActivity(explise);
		} catch (ClassNotFoundException e) {
			Log.e("startOnBoardingActivity", "Exception : " + e);
		}
	}

	public static Class<?> handleNextOnBoardingActivity(String className, ArrayList<String> onBoardingViews){
		Class<?> clazz = null;
		// Returns null when className is not in the list or reflection fails.
		if(onBoardingViews.contains(className)) {
			int index = onBoardingViews.indexOf(className);
			// For a list [A, B, C], A leads to B, B leads to C, and C, the last entry, leads to
			// MainActivity.
			if (index < onBoardingViews.size() - 1) {
				String myClass = onBoardingViews.get(index + 1);
				try {
					clazz = Class.forName("com.tellalio.android.argus.heartrate_setup." + myClass);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else {//If index >= onBoardingViews.size() - 1 then we've reached the last step and go to the main menu
				try {
					clazz = Class.forName("com.tellalio.android.argus.main_menu.MainActivity");
					return clazz;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return clazz;
	}
}
