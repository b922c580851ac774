package com.tellalio.android.argus.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utils class for analyzing process structure of the application and/or device.
 */
public class ProcessUtils {

    private static final String UNDETERMINED_PROCESS_NAME = "unknown"; //use when cannot determine the name of the current process

    /**
     * @return Name of the current process, {@value #UNDETERMINED_PROCESS_NAME} if process name cannot be detected.
     */
    public static String getProcessName(Context context) {
        return getProcessName(context, null);
    }

    private static String getProcessName(Context context, @Nullable Map<Integer, String> debugProcessData) {
        final int myPid = android.os.Process.myPid();
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();

        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (debugProcessData != null) {
                    debugProcessData.put(processInfo.pid, processInfo.processName);
                }

                // Matches this process by PID among the running app processes, filling
                // debugProcessData along the way when it is given.
                if (processInfo.pid == myPid) {
                    return processInfo.processName;
                }
            }

            //noinspection StringFormatMatches
            return String.format("Process not present in running app processes: PID: %d", myPid);
        }

        if (debugProcessData != null) {
            // Key 0 holds the note here because no real process entry was available to put in the
            // map.
            debugProcessData.put(0, "ActivityManager.getRunningAppProcesses returned null - unable to determine whether code is run on main process");
        }

        return UNDETERMINED_PROCESS_NAME;
    }

    /**
     * Throws {@link UnsupportedOperationException} if the code is invoked in non-main process of the application.
     */
    public static void throwIfNotMainProcess(String exceptionMessage) {
        Context context = ApplicationContextProvider.getApplicationContext();
        String expectedMainProcessName = "com.tellalio.android.argus";

        Map<Integer, String> processList = new HashMap<>();
        // The collected PID-to-name map is added to the exception message to show which processes
        // were seen.
        String currentProcessName = getProcessName(context, processList);

        // Compared ignoring case with the fixed package name; the "unknown" fallback also fails
        // this check and throws.
        if (!expectedMainProcessName.equalsIgnoreCase(currentProcessName)) {
            throw new UnsupportedOperationException(String.format("%s! Main process name: \"%s\", current process name: \"%s\". Detected processes: %s",
                    exceptionMessage, expectedMainProcessName, currentProcessName, processList));
        }
    }

    /**
     * @return true if application's main process is the current process, otherwise - false.
     */
    public static boolean isMainProcess(Context context) {
        String currentProcessName = getProcessName(context);
        return "com.tellalio.android.argus".equalsIgnoreCase(currentProcessName);
    }
}
