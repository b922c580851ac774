package com.tellalio.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.tellalio.android.argus.app_widgets.StepCounterAndActivityTrackerAppWidgetProvider;
import com.tellalio.android.argus.db.LegacyDatabaseHelper;
import com.tellalio.android.argus.tracking.steps.StepCounterService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ProcessUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;

import java.util.logging.Logger;

/**
 * The start-up every process of the app shares: the application context for code without one,
 * the logger (also into files under the logs directory that the support e-mail zips), the
 * Facebook SDK, Picasso, and the import of a legacy database.
 */
public abstract class BaseApplication extends Application {

    private static final String LOG_TAG = BaseApplication.class.getSimpleName();
    private static final String FILE_LOGGER_KEY = "file";
    /** Process name, date and nanoTime, as FileLoggerWrapper formats them. */
    private static final String LOG_FILE_PATH_FORMAT = "/logs/log_%s_%s_%d.txt";
    /** Date and nanoTime, as FileLoggingUncaughtExceptionHandler formats them. */
    private static final String CRASH_LOG_FILE_PATH_FORMAT = "/logs/crash_%s_%d.txt";

    /**
     * Read once, at start-up, to set the tag Log uses by default.
     */
    public abstract String getDefaultLoggerTag();

    /**
     * May return null; then no legacy database is imported.
     */
    protected abstract LegacyDatabaseHelper getLegacyDatabaseHelper();

    public abstract void openNutritionActivity(Context context);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the services and singletons started below read it.
        ApplicationContextProvider.setApplicationContext(this);
        Log.setDefaultTag(getDefaultLoggerTag());
        // Runs before the SDKs and the database import, so a crash in any of them already reaches
        // the crash handler installed here.
        setupFileLogging();
        FacebookSdk.sdkInitialize(this);
        PicassoHttps.init(this);
        upgradeLegacyDatabase();
    }

    protected void startStepCounterService() {
        StepCounterService.startStepCounter(this, false);
    }

    /**
     * Asks the widget provider to refresh; it starts the update service only when widgets are
     * placed.
     */
    protected void setupStepCounterWidgetUpdateService() {
        Intent intent = new Intent(this, StepCounterAndActivityTrackerAppWidgetProvider.class);
        intent.setAction(StepCounterAndActivityTrackerAppWidgetProvider.INTENT_ACTION_FORCE_REFRESH);
        sendBroadcast(intent);
    }

    private void setupFileLogging() {
        try {
            // A null path skips only the file logger; the crash handler below is still installed.
            String logPathFormat = FileUtils.createExternalStorageFilePath(LOG_FILE_PATH_FORMAT);
            if (logPathFormat != null) {
                Logger logger = Logger.getAnonymousLogger();
                // Records then go only to this logger's own handlers, not also to those of the
                // root logger.
                logger.setUseParentHandlers(false);
                Log.setLogger(FILE_LOGGER_KEY,
                        new FileLoggerWrapper(logger, ProcessUtils.getProcessName(this), logPathFormat));
            }
            // Made before it is installed, so it keeps the previous handler to pass crashes on to;
            // installed once per process.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof FileLoggingUncaughtExceptionHandler)) {
                FileLoggingUncaughtExceptionHandler crashHandler = new FileLoggingUncaughtExceptionHandler(
                        FileUtils.createExternalStorageFilePath(CRASH_LOG_FILE_PATH_FORMAT));
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not set up file logging", t);
        }
    }

    private void upgradeLegacyDatabase() {
        LegacyDatabaseHelper helper = getLegacyDatabaseHelper();
        // No helper means there is nothing to import.
        if (helper != null) {
            helper.upgradeDatabase(this, getDatabasePath(helper.getLegacyDatabaseName()));
        }
    }
}
