/*
 * Lists the privacy levels the API uses, each with a lowercase string code and an integer code,
 * and converts either code back to a level.
 */
package com.tellalio.android.argus.api.model;

import com.tellalio.android.argus.utils.Log;

public enum Privacy {
  PUBLIC("public", 1),
  FRIENDS("friends", 2),
  FAMILY("family", 3),
  PRIVATE("private", 4),
  HIDDEN("hidden", 5);

  private final static String LOG_TAG = Privacy.class.getSimpleName();
  /**
   * Fallback returned by both lookups below; PrivacySettings also uses it to replace null values.
   */
  public final static Privacy DEFAULT_VALUE = PRIVATE;
  private final String mValue;
  private final int mIntValue;

  Privacy(String value, int intValue) {
    mValue = value;
    mIntValue = intValue;
  }

  /**
   * Matches only PUBLIC, PRIVATE and FRIENDS, ignoring case. FAMILY, HIDDEN, null and any other
   * text log a debug message with an attached exception and return PRIVATE. For example, "Friends"
   * gives FRIENDS, while "family" gives PRIVATE.
   */
  public final static Privacy fromStringValue(final String value) {
    Privacy result;
    if (PUBLIC.getStringValue().equalsIgnoreCase(value)) {
      result = PUBLIC;
    } else if (PRIVATE.getStringValue().equalsIgnoreCase(value)) {
      result = PRIVATE;
    } else if (FRIENDS.getStringValue().equalsIgnoreCase(value)) {
      result = FRIENDS;
    } else {
      final String message = "Privacy value from string: " + value + " not found!! Returning " + DEFAULT_VALUE.getStringValue();
      Log.d(LOG_TAG, message, new RuntimeException(message));
      result = DEFAULT_VALUE;
    }
    return result;
  }

  public String getStringValue() {
    return mValue;
  }

  /**
   * Matches only the codes 1, 4 and 2. Any other number, such as 3 or 5, is logged and mapped to
   * PRIVATE.
   */
  public final static Privacy fromIntValue(final int value) {
    Privacy result;
    if (PUBLIC.getIntValue() == value) {
      result = PUBLIC;
    } else if (PRIVATE.getIntValue() == value) {
      result = PRIVATE;
    } else if (FRIENDS.getIntValue() == value) {
      result = FRIENDS;
    } else {
      Log.d(LOG_TAG, "Privacy value from int: " + value + " not found!! Returning " + DEFAULT_VALUE.getStringValue());
      result = DEFAULT_VALUE;
    }
    return result;
  }

  public int getIntValue() {
    return mIntValue;
  }
}
