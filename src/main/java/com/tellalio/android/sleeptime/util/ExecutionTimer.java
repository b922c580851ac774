/*
 * Logs wall-clock timings. start uses the current millisecond time both as the returned id and as
 * the key for its description, then logs it. end takes that id, logs the elapsed milliseconds
 * under the same description and drops the entry. The map and the string builder are static and
 * shared by every caller.
 */
package com.tellalio.android.sleeptime.util;

import com.tellalio.android.argus.utils.Log;

import java.util.HashMap;

public class ExecutionTimer {

    private static StringBuilder sb = new StringBuilder();

    private static final String LOG_TAG = "ExecutionTimer";

    private static HashMap<Long, String> vals = new HashMap<>();

    /**
     * Use together with {@link #end(long)}.
     */
    public static long start(String description) {
        long t = System.currentTimeMillis();
        // Two starts in the same millisecond share one key, so the later description replaces the
        // earlier one.
        vals.put(t, description);
        log(description, t, true);
        return t;
    }

    public static long end(long id) {
        long t = System.currentTimeMillis();
        long d = t - id;
        // An unknown id gives a null tag, and the message is then logged without a description
        // prefix.
        log(vals.get(id), d, false);
        vals.remove(id);
        return d;
    }

    private static void log(String tag, long time, boolean start) {
        // The shared builder is emptied before each message is built.
        sb.setLength(0);
        if (tag != null) sb.append(tag).append(" |");
        if (start)
            sb.append(" execution started: ");
        else
            sb.append(" execution time:    ");

        sb.append(time).append("ms");

        Log.d(LOG_TAG, sb.toString());
    }

}
