package com.tellalio.android.argus.check_ins.timeline.formatters;

/**
 * Marks the formatters of durations (values in seconds).
 */
public interface TimeFormatter extends NumberFormatter {
}
