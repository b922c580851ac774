/*
 * Lazily created singleton that checks the lowercased device model string against two substrings.
 * Each check is computed on first call and cached.
 */
package com.tellalio.android.instantheartrate.utils;

import android.os.Build;

public class ISuck {
  private static ISuck instance;
  /**
   * Tri-state cache shared by both checks: -1 means not yet computed, 0 means false and 1 means
   * true.
   */
  private int inGeneral = -1;
  private int defaultPreviewSize = -1;
  private String model = Build.MODEL.toLowerCase();

  public static ISuck get() {
    if (instance == null) {
      instance = new ISuck();
    }
    return instance;
  }

  private ISuck() {
  }

  public boolean inGeneral() {
    if (inGeneral == -1) {
      if (model.contains("droid")) {
        inGeneral = 1;
      } else {
        inGeneral = 0;
      }
    }
    return inGeneral == 1;
  }

  public boolean needDefaultPreviewSize() {
    if (defaultPreviewSize == -1) {
      if (model.contains("desire hd")) {
        defaultPreviewSize = 1;
      } else {
        defaultPreviewSize = 0;
      }
    }
    return defaultPreviewSize == 1;
  }
}
