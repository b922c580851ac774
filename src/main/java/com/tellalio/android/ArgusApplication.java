/*
 * Application entry point that, on creation, starts the step counter service and its widget update
 * service, then stores itself in a static field so get() can reach it from anywhere.
 */
package com.tellalio.android;

import android.content.Context;
import android.content.Intent;

import com.tellalio.android.argus.calories.activity.NutritionActivity;
import com.tellalio.android.argus.db.LegacyDatabaseHelper;

public class ArgusApplication extends BaseApplication {

  private static ArgusApplication app;

  @Override
  public String getDefaultLoggerTag() {
    return "Argus";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startStepCounterService();
    setupStepCounterWidgetUpdateService();
    app = this;
  }

  @Override
  protected LegacyDatabaseHelper getLegacyDatabaseHelper() {
    return null;
  }

  /**
   * Returns null until onCreate has run, because app is only assigned at the end of onCreate.
   */
  public static ArgusApplication get() {
    return app;
  }

  @Override
  public void openNutritionActivity(Context context) {
    Intent intent = new Intent(context, NutritionActivity.class);
    context.startActivity(intent);
  }
}
