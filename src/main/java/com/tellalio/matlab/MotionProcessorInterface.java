/*
 * Java bridge to a native motion processor. Accelerometer samples and location fixes are forwarded
 * to native code, and step counts, step details, locations and elevation gain are read back from
 * it. getInstance provides a process-wide instance. reset() records the current totals and the
 * last cumulative distance as offsets, which later reads pass back to native code. When the build
 * declares a sensor log path format, each input is also appended as a CSV row to a file that is
 * opened lazily and closed on reset.
 */
package com.tellalio.matlab;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MotionProcessorInterface
{
    private static final String LOG_TAG = "MotionProcessorInterface";

    /**
     * Loads the native library when the class is initialised; if the library cannot be loaded,
     * initialisation fails and no native method below can run.
     */
    static
    {
        System.loadLibrary("motion-processor-interface");

    }

    /**
     * Sensor type codes understood by nativeAddInput.
     */
    private static final int TYPE_ACCELEROMETER = 0;

    private static final int TYPE_MAGNETIC_FIELD = 1;

    private static final int TYPE_GYROSCOPE = 2;

    /**
     * Total steps read at the last reset(), passed to nativeGetTotalSteps on every later read.
     */
    private double mResetTotalStepsOffset;

    /**
     * Wall-clock time minus sensor time, in milliseconds, taken at the first accelerometer sample
     * after construction or reset(); 0 means not yet taken.
     */
    private long mResetSensorEventTimeOffsetInMilliseconds;

    /**
     * Elevation gain read at the last reset(), passed back on every later read.
     */
    private float mResetCumulativeElevationGainOffset;

    /**
     * Cumulative distance of the newest step detail at the last reset(), passed with every step
     * detail read.
     */
    private float mResetCumulativeDistanceOffset;

    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile MotionProcessorInterface sMotionProcessorInterface;

    /**
     * With forceCreate, every call builds and returns a new instance, replacing the old one and
     * its Java-side offsets. Otherwise the first caller creates the instance under the class lock
     * and later callers get that same one.
     */
    public static final MotionProcessorInterface getInstance(boolean forceCreate)
    {
        if (sMotionProcessorInterface == null || forceCreate)
            synchronized (MotionProcessorInterface.class)
            {
                if (sMotionProcessorInterface == null || forceCreate)
                    sMotionProcessorInterface = new MotionProcessorInterface();
            }
        return sMotionProcessorInterface;
    }

    private MotionProcessorInterface()
    {
        try
        {
            // The field is read reflectively, so builds without it still compile. A missing field
            // or any error from createExternalStorageFilePath is swallowed below and leaves
            // logging off.
            String writerPathFormat = (String)BuildConfig.class.getDeclaredField("MOTION_PROCESSOR_SENSORS_LOG_FILE_PATH_FORMAT").get(null);
            if (writerPathFormat != null)
            {
                mWriterPathFormat = FileUtils.createExternalStorageFilePath(writerPathFormat);
            }
        }
        catch (Throwable t)
        {

        }
        // Initialises the native side with no init string.
        nativeInit(null);
    }

    private void closeWriter()
    {
        if (mWriter != null)
        {
            try
            {
                mWriter.flush();
                mWriter.close();
            }
            catch (Throwable t)
            {

            }
            // The writer is dropped even if flush or close failed, so the next logged input opens
            // a fresh file.
            mWriter = null;
        }
    }

    private void createNewWriter()
    {
        // Without a path format, logging is off and no file is created.
        if (mWriterPathFormat == null)
            return;
        closeWriter();
        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Date currentDate = new Date();
            // The format receives two arguments: the current time as yyyyMMddHHmmssSSS, then
            // System.nanoTime().
            File file = new File(String.format(Locale.US, mWriterPathFormat, dateFormat.format(currentDate), System.nanoTime()));
            try
            {
                // A false return from mkdirs is ignored; a path with no parent throws here, which
                // is only logged, and the FileWriter is still attempted.
                file.getParentFile().mkdirs();
            }
            catch (Throwable t)
            {
                Log.e(LOG_TAG, "Could not make log file folder!", t);
            }
            FileWriter fileWriter = new FileWriter(file);
            mWriter = new PrintWriter(fileWriter);
        }
        catch (Throwable t)
        {
            // On failure mWriter stays null, so the next logged input tries again to open a file.
            Log.e(LOG_TAG, "Could not create log file!", t);
        }
    }

    /**
     * Adds accelerometer sensor input data.
     *
     * @param sensorEventTimeInNanos Sensor event time in nanoseconds.
     * @param x Samples X axis accelerometer data.
     * @param y Samples Y axis accelerometer data.
     * @param z Samples Z axis accelerometer data.
     * @return Returns the rate reported by the native processor.
     */
    public int addAccelerometerDataInput(double sensorEventTimeInNanos, float x, float y,
            float z)
    {
        // Example: 1,500,000,000 ns becomes 1500.0 ms; the fraction is kept for the native call.
        final double sensorEventTimestampInMilliseconds = sensorEventTimeInNanos / 1000000.0;
        // Anchors sensor time to the wall clock at the first sample. Example: a wall clock of
        // 1,000,000 ms and a sample at 400 ms give 999,600, so a later sample at 900 ms is logged
        // as 1,000,500.
        if (mResetSensorEventTimeOffsetInMilliseconds == 0)
            mResetSensorEventTimeOffsetInMilliseconds = System.currentTimeMillis()
                    - (long)sensorEventTimestampInMilliseconds;
        // The native processor is fed before logging, so a logging failure never skips a sample.
        int samplingRate = nativeAddInput(TYPE_ACCELEROMETER, sensorEventTimestampInMilliseconds, x, y, z);
        if (mWriterPathFormat != null)
        {
            // If the file cannot be opened, mWriter is still null and the printf below throws,
            // which the catch logs.
            if (mWriter == null)
                createNewWriter();
            try
            {

                // Row layout: wall-clock ms, record type 1, fifteen zero columns, then x, y and z
                // at full %f precision.
                mWriter.printf(Locale.US,
                        "%d,%d,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f," +
                                "%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%f,%f,%f\n",
                        (long)(mResetSensorEventTimeOffsetInMilliseconds + sensorEventTimestampInMilliseconds),
                        1,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.0F,
                        x,
                        y,
                        z);
            }
            catch (Throwable t)
            {
                Log.e(LOG_TAG, "Could not write to log file!", t);
            }
        }
        return samplingRate;
    }

    public void setUserProfile(UserProfile userProfile)
    {
        // A null profile leaves the native user data unchanged.
        if (userProfile != null)
        {
            // Defaults of 25 years and a height of 1.75 apply when the birthday is missing or not
            // in the past, or when the height is null or outside 0.2 to 3.64.
            double age = 25;
            Date birthday = userProfile.getBirthday();
            if (birthday != null)
            {
                long diffInMs = System.currentTimeMillis() - birthday.getTime();
                if (diffInMs > 0)
                {
                    // Divides by 364 days of milliseconds (31,449,600,000); e.g. a birthday
                    // 62,899,200,000 ms ago gives an age of 2.0.
                    age = (double)diffInMs / (364.0 * 24.0 * 3600000.0);
                }
            }
            boolean isMale = userProfile.getGender() == Gender.MALE;
            double height;
            if (userProfile.getHeight() == null || userProfile.getHeight() < 0.2
                    || userProfile.getHeight() > 3.64)
            {
                height = 1.75;
            }
            else
            {
                height = userProfile.getHeight();
            }
            double weight = userProfile.getWeightOrDefault();
            // Headphones are always passed as false. Custom stride is on exactly when automatic
            // stride calculation is off, and each stride getter receives the computed
            // approximation as its argument.
            nativeSetUserData(age, isMale, height, weight, false,
                    !userProfile.isAutomaticStrideCalculationEnabled(true), userProfile
                    .getRunningStrideLength(userProfile.computeApproximateRunningStrideLength()),
                    userProfile
                            .getWalkingStrideLength(userProfile.computeApproximateWalkingStrideLength()));
        }
    }


    public int getStepCounterDetailDataCount()
    {
        return nativeStepCounterDetailDataCount();
    }

    /**
     * Callers index from -offset, and adding the native offset back gives the storage slot; e.g.
     * an offset of 4 makes -4 the lowest index, which maps to slot 0.
     */
    public int getStepCounterDetailDataMinimumAvailableIndex()
    {
        return -nativeStepCounterDetailDataIndexOffset();
    }

    public int getLocationDataCount()
    {
        return nativeLocationDataCount();
    }

    /**
     * Same mapping as for step details, using the location buffer's own offset.
     */
    public int getLocationDataMinimumAvailableIndex()
    {
        return -nativeLocationDataIndexOffset();
    }

    public float getCumulativeElevationGain()
    {
        return nativeGetCumulativeElevationGain(mResetCumulativeElevationGainOffset);
    }

    private int getEffectiveIndexOrThrowOutOfBoundsException(int index, int indexOffset,
            int dataCount)
    {
        // Example: index 3 with offset 2 and count 4 gives 5, which is out of range and throws;
        // index 1 gives 3, which is returned.
        int effectiveIndex = index + indexOffset;
        if (effectiveIndex < 0 || effectiveIndex >= dataCount)
        {
            int minimumAvailableIndex = -indexOffset;
            int maximumAvailableIndex = dataCount - 1;
            throw new IndexOutOfBoundsException("Index " + index + " is out of its bounds: <"
                    + minimumAvailableIndex + "," + maximumAvailableIndex + ">!");
        }
        return effectiveIndex;
    }

    public void addLocation(long timestamp, double longitude, double latitude,
            float horizontalAccuracy, float altitude, float verticalAccuracy, float speed)
    {
        nativeAddLocation(timestamp, longitude, latitude, horizontalAccuracy, altitude,
                verticalAccuracy, speed);
        if (mWriterPathFormat != null)
        {
            if (mWriter == null)
                createNewWriter();
            try
            {
                // Type 2 row: longitude, latitude, horizontal accuracy, altitude, vertical
                // accuracy and speed, then a constant 0.0.
                mWriter.printf(Locale.US,
                        "%d,2,%f,%f,%f,%f,%f,%f,0.0\n",
                        timestamp,
                        longitude,
                        latitude,
                        horizontalAccuracy,
                        altitude,
                        verticalAccuracy,
                        speed);
            }
            catch (Throwable t)
            {
                Log.e(LOG_TAG, "Could not write to log file!", t);
            }
        }
    }

    public MotionProcessorStepCounterDetail getStepCounterDetailAtIndex(int index)
    {
        // The index is checked and mapped to a storage slot first, then both reset-dependent
        // offsets are handed to native code with it.
        return nativeGetStepCounterDetailDataAtEffectiveIndex(
                getEffectiveIndexOrThrowOutOfBoundsException(index, nativeStepCounterDetailDataIndexOffset(),
                        nativeStepCounterDetailDataCount()), mResetSensorEventTimeOffsetInMilliseconds,
                mResetCumulativeDistanceOffset);
    }

    public MotionProcessorLocation getLocationAtIndex(int index)
    {
        return nativeGetLocationDataAtEffectiveIndex(
                getEffectiveIndexOrThrowOutOfBoundsException(index, nativeLocationDataIndexOffset(),
                        nativeLocationDataCount()));
    }

    public double getTotalSteps()
    {
        return nativeGetTotalSteps(mResetTotalStepsOffset);
    }

    public float getGPSDesiredAccuracy()
    {
        return nativeGetGPSDesiredAccuracy();
    }

    public boolean isGPSManualTrackingEnabled()
    {
        return nativeGetGPSManualTracking();
    }

    public void setGPSManualTrackingEnabled(boolean manualTrackingEnabled)
    {
        nativeSetGPSManualTracking(manualTrackingEnabled);
    }

    public void reset()
    {
        // Closing the writer makes the next logged input open a new file.
        closeWriter();
        // Each offset is zeroed before its value is read, so the read returns the unadjusted
        // native total, which then becomes the new offset.
        mResetTotalStepsOffset = 0.0;
        mResetTotalStepsOffset = getTotalSteps();
        // Zero makes the next accelerometer sample recompute the time anchor.
        mResetSensorEventTimeOffsetInMilliseconds = 0;
        mResetCumulativeElevationGainOffset = 0.0f;
        mResetCumulativeElevationGainOffset = getCumulativeElevationGain();
        mResetCumulativeDistanceOffset = 0.0f;
        // Runs at most once and reads only the newest step detail; an empty buffer leaves the
        // distance offset at 0. Example: count 10 and offset 4 give index 9 + (-4) = 5, which maps
        // back to slot 9.
        for (int index = getStepCounterDetailDataCount() - 1; index >= 0; --index)
        {
            MotionProcessorStepCounterDetail stepCounterDetail = getStepCounterDetailAtIndex(index
                    + getStepCounterDetailDataMinimumAvailableIndex());
            mResetCumulativeDistanceOffset = stepCounterDetail.getCumulativeDistance();
            break;
        }
    }

    /**
     * Open CSV log; null before the first logged input and after closeWriter.
     */
    private PrintWriter mWriter;

    /**
     * String.format pattern for log file paths; null turns all logging off.
     */
    private String mWriterPathFormat;

    private static final native String nativeInit(String initString);

    private static final native void nativeSetUserData(double age, boolean isMale, double height,
            double weight, boolean isHeadphones, boolean customStride, double runningStrideLength,
            double walkingStrideLength);

    private static final native int nativeAddInput(int type, double millis, float x, float y,
            float z);

    private static final native void nativeAddLocation(long timeStamp, double longitude,
            double latitude, float horizontalAccuracy, float altitude, float verticalAccuracy,
            float speed);

    private static final native double nativeGetTotalSteps(double totalStepsOffset);

    private static final native int nativeStepCounterDetailDataCount();

    private static final native int nativeStepCounterDetailDataIndexOffset();

    private static final native int nativeLocationDataCount();

    private static final native int nativeLocationDataIndexOffset();

    /**
     * effectiveIndex must already be a storage slot, as produced by
     * getEffectiveIndexOrThrowOutOfBoundsException.
     */
    private static final native MotionProcessorStepCounterDetail nativeGetStepCounterDetailDataAtEffectiveIndex(int effectiveIndex, long timeOffset, float cumulativeDistanceOffset);

    private static final native MotionProcessorLocation nativeGetLocationDataAtEffectiveIndex(int effectiveIndex);

    private static final native float nativeGetCumulativeElevationGain(float offset);

    private static final native float nativeGetGPSDesiredAccuracy();

    private static final native boolean nativeGetGPSManualTracking();

    private static final native void nativeSetGPSManualTracking(boolean enabled);
}
