package com.tellalio.android.argus.tracking.steps.interfaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;

/**
 * Steps from Google Fit: today's step total is read every minute (and on {@link #forceTrigger()})
 * and its growth added to a running sum, so that, like the other sources, this one reports an
 * ever-growing count. The sum starts from the count the service had.
 */
public class StepCounterGoogleFit implements StepCounterInterface {
    private static final String TAG = StepCounterGoogleFit.class.getSimpleName();
    private static final long POLL_INTERVAL_MILLISECONDS = 60 * 1000L;

    private final GoogleApiClient mGoogleApiClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile OnStepCounterInterfaceChangedListener mListener;
    private long mStepsSum;
    /** The last daily total read, or -1 before the first. */
    private long mLastDailyTotal = -1;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            forceTrigger();
            mHandler.postDelayed(this, POLL_INTERVAL_MILLISECONDS);
        }
    };

    public StepCounterGoogleFit(@NonNull final Context context, final long currentCount) {
        mStepsSum = currentCount;
        mGoogleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(Fitness.HISTORY_API)
                .build();
    }

    /**
     * @return whether Google Play services, which Google Fit runs in, are on the device
     */
    public static boolean isSupported(@NonNull final Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            Log.w(TAG, "Could not check Google Play services!", t);
            return false;
        }
    }

    @Override
    public void start(final OnStepCounterInterfaceChangedListener listener) {
        mListener = listener;
        mGoogleApiClient.connect();
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
    }

    @Override
    public void stop() {
        mListener = null;
        mHandler.removeCallbacks(mPoll);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void forceTrigger() {
        if (!mGoogleApiClient.isConnected()) {
            return;
        }
        Fitness.HistoryApi.readDailyTotal(mGoogleApiClient, DataType.TYPE_STEP_COUNT_DELTA)
                .setResultCallback(new ResultCallback<DailyTotalResult>() {
                    @Override
                    public void onResult(@NonNull final DailyTotalResult result) {
                        if (result.getStatus().isSuccess() && result.getTotal() != null) {
                            onDailyTotal(sumOfSteps(result.getTotal()));
                        } else {
                            Log.w(TAG, "Could not read the daily steps: " + result.getStatus());
                        }
                    }
                });
    }

    private static long sumOfSteps(final DataSet dataSet) {
        long steps = 0;
        for (DataPoint dataPoint : dataSet.getDataPoints()) {
            steps += dataPoint.getValue(Field.FIELD_STEPS).asInt();
        }
        return steps;
    }

    /**
     * Adds the growth of the daily total; a smaller total than before means a new day, whose total
     * is all growth.
     */
    private void onDailyTotal(final long dailyTotal) {
        if (mLastDailyTotal >= 0) {
            mStepsSum += dailyTotal >= mLastDailyTotal ? dailyTotal - mLastDailyTotal : dailyTotal;
        }
        mLastDailyTotal = dailyTotal;
        final OnStepCounterInterfaceChangedListener listener = mListener;
        if (listener != null) {
            listener.onStepCounterInterfaceChanged(this, System.currentTimeMillis(), mStepsSum);
        }
    }

    @Override
    public String getName() {
        return "Google Fit";
    }
}
