/*
 * Reads the platform step-counter sensor and passes its cumulative count to one listener. start
 * stores the listener and calls forceTrigger, which replaces any registered sensor listener with a
 * new inner listener sampling every 250 ms. Each sensor event overwrites the step total and
 * reports it with a wall-clock time derived from the event's own timestamp. stop clears the
 * listener and unregisters from the sensor. The total is static, so every instance shares it, and
 * each constructor call reseeds it with the caller's count.
 */
package com.tellalio.android.argus.tracking.steps.interfaces;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The Android Step counter which uses SensorEvent.
 *
 */
public class StepCounterAndroid implements StepCounterInterface {

    public static final String TAG = StepCounterAndroid.class.getSimpleName();

    //region static members
    private static long mStepsSum;
    //endregion

    private Handler mMainThreadHandler = new Handler();

    //region members
    private SensorManager mSensorManager;
    private Sensor mStepCounterSensor;
    //region volatile
    private volatile OnStepCounterInterfaceChangedListener mOnStepCounterInterfaceChangedListener;
    private volatile SensorEventListener mSensorEventListener;
    //endregion
    //endregion

    private class SensorEventListenerImplementation implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onStepsUpdate(event);

        }

        private void onStepsUpdate(SensorEvent event) {
            printEvent(event);
            // event.values[0] holds the step count reported by the sensor
            if (event.values.length > 0) {
                // The sensor reports a cumulative count rather than a delta, so the value replaces
                // the total; an event with no values keeps the previous total, such as the count
                // seeded by the constructor.
                mStepsSum = (long) event.values[0];
            }
            // Both clocks are read together so the age of the event can be mapped onto wall time.
            long timestamp = System.currentTimeMillis();
            long nanoNow = System.nanoTime();
            // After stop clears the listener, events still arriving only update the total.
            if (mOnStepCounterInterfaceChangedListener != null) {
                // The code treats event.timestamp as nanoseconds on the System.nanoTime clock,
                // divides the event's age by 1,000,000 to get milliseconds and subtracts it from
                // the wall clock; an event 300,000,000 ns old read at wall time 10,000 ms is
                // reported at 9,700 ms.
                mOnStepCounterInterfaceChangedListener
                        .onStepCounterInterfaceChanged(
                                StepCounterAndroid.this,
                                // event timestamp vs current timestamp
                                timestamp - ((nanoNow - event.timestamp) / 1000000),
                                mStepsSum);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

            Log.d(TAG, "Accuracy changed to: " + accuracy);
        }
    }

    /**
     * The default step-counter sensor may be null; isSupported performs the same lookup and
     * returns false in that case.
     */
    @TargetApi(19)
    public StepCounterAndroid(Context context, long currentStepCount) {

        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        mStepsSum = currentStepCount;
    }

    /**
     * Returns true only on SDK 19 and higher when a step counter sensor is present
     *
     * @return true if the device is supported
     */
    @TargetApi(19)
    public static boolean isSupported(Context context) {
        boolean rv = false;
        // Below SDK 19 the step-counter sensor type is not available, so false is returned without
        // touching the sensor service.
        if (Build.VERSION.SDK_INT >= 19) {
            // Any Throwable from the lookup is logged and treated as unsupported.
            try {
                SensorManager sensorManager = getSensorManager(context);
                if (sensorManager != null) {
                    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                    rv = sensor != null;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Could not find android pedometer!", t);
            }
        }

        return rv;
    }

    /**
     * Returns null instead of throwing when getSystemService fails, so isSupported can treat that
     * as no sensor.
     */
    @Nullable
    private static SensorManager getSensorManager(Context context) {
        SensorManager sensorManager = null;
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } catch (Exception ignored) {
        }
        return sensorManager;
    }

    @Override
    public void start(final OnStepCounterInterfaceChangedListener listener) {
        mOnStepCounterInterfaceChangedListener = listener;
        // start does not register with the sensor itself; forceTrigger does, so calling start
        // again re-registers instead of adding a second listener.
        forceTrigger();
    }

    @Override
    public void stop() {
        // Clearing the listener before unregistering means an event delivered in between only
        // updates the total.
        mOnStepCounterInterfaceChangedListener = null;
        if (mSensorEventListener != null) {
            mSensorManager.unregisterListener(mSensorEventListener, mStepCounterSensor);
            mSensorEventListener = null;
        }
    }

    @Override
    public void forceTrigger() {
        // Unregistering the old listener before creating a new one keeps at most one registration
        // per instance, so repeated calls only swap it.
        if (mSensorEventListener != null) {
            mSensorManager.unregisterListener(mSensorEventListener, mStepCounterSensor);
        }
        mSensorEventListener = new SensorEventListenerImplementation();
        // The 250 ms rate is converted to 250,000 microseconds, the unit registerListener takes;
        // events are posted to a Handler built with the no-argument constructor, so they run on
        // the looper of the thread that constructed this counter.
        mSensorManager.registerListener(mSensorEventListener, mStepCounterSensor, (int) TimeUnit.MILLISECONDS.toMicros(250), mMainThreadHandler); //250 milliseconds (4hz)
    }

    @Override
    public String getName() {
        return "Android Sensor";
    }

    /**
     * Builds a one-line description of the sensor name, the values array and the accuracy.
     */
    private String printEvent(SensorEvent event) {
        StringBuilder sensorEventStr = new StringBuilder();
        sensorEventStr.append("event: { name: ").append(event.sensor.getName()).append(", values: ").append(Arrays.toString(event.values)).append(", accuracy:  ").append(event.accuracy).append("}");
        return sensorEventStr.toString();
    }
}
