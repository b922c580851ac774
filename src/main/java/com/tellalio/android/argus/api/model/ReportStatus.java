/*
 * Maps the integer status codes in report data to named states.
 */
package com.tellalio.android.argus.api.model;

import com.tellalio.android.argus.utils.Log;

/**
 * Status type of {@link ReportData}.
 */
public enum ReportStatus {
  AVAILABLE, PROCESSING, UNKNOWN;

  /**
   * Only 0 and 1 are known. Any other value, such as 2 or -1, is logged as an error and returns
   * UNKNOWN.
   */
  public static ReportStatus fromInt(int status) {
    ReportStatus result;
    switch (status) {
      case 0: {
        result = AVAILABLE;
        break;
      }
      case 1: {
        result = PROCESSING;
        break;
      }
      default: {
        Log.e(ReportStatus.class.getSimpleName(), "Unrecognized value of status: " + status);
        result = UNKNOWN;
      }
    }
    return result;
  }
}
