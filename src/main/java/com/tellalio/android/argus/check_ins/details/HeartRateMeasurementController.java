/*
 * Turns a heart rate reading into a check-in, then stores it and starts its sync. Each
 * handleHeartRateMeasurement overload either builds a fresh "heartrate" check-in carrying the
 * initial tags or takes one from the caller. It pulls the display waveform from the heart beat
 * processor when there is one and ends in one of two full overloads. These set the value and
 * attachments; when synchronizing immediately they also write the check-in to a file, start
 * CheckInsSyncService for it, report a rate-us event and open the detail screen, and finally
 * notify completeListener.
 */
package com.tellalio.android.argus.check_ins.details;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.googlefit.GoogleFitService;
import com.tellalio.android.argus.googlefit.GoogleFitServiceImpl;
import com.tellalio.android.argus.rate.RateUsController;
import com.tellalio.android.instantheartrate.dsp.HeartBeat;
import com.tellalio.android.instantheartrate.utils.MeasurementEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

/**
 * Helper class which encapsulates heart rate measurement handling: populating, storing and
 * synchronizing the resulting check-in.
 */
public class HeartRateMeasurementController {
    /**
     * May be null; only when it and its processor exist does the waveform become the check-in's
     * "wavedata" property.
     */
    private final HeartBeat heartBeat;
    private static final String ACTIVITY_TYPE = "heartrate";
    /**
     * When true, handling also writes, syncs and opens the check-in; the two shorter constructors
     * pass true.
     */
    private final boolean mSynchronizeImmediately;
    private final Context mContextWrapper;
    private final List<String> mInitialTags;
    /**
     * Called at the end of every full handling, but only when non-null.
     */
    public OnHandleHeartRateMeasurementCompelete completeListener;
    /**
     * Set only by the showRater overload, so other overloads report the value left by the last
     * such call, or false if there was none.
     */
    private boolean mShowRater = false;

    private final GoogleFitService service;

    public interface OnHandleHeartRateMeasurementCompelete {
        void onComplete(boolean showRater, CheckIn checkIn);
    }

    public HeartRateMeasurementController(@NonNull ContextWrapper contextWrapper) {
        this(contextWrapper, true, null, null);
    }

    public HeartRateMeasurementController(@NonNull ContextWrapper contextWrapper, @Nullable List<String> initialTags, @Nullable HeartBeat heartBeat) {
        this(contextWrapper, true, initialTags,heartBeat);
    }

    public HeartRateMeasurementController(@NonNull ContextWrapper contextWrapper, boolean synchronizeImmediately, @Nullable List<String> initialTags, @Nullable HeartBeat heartBeat  ) {
        super();
        // junit's Assert throws AssertionFailedError when the context is null.
        Assert.assertNotNull("contentWrapper", contextWrapper);
        mContextWrapper = contextWrapper;
        mSynchronizeImmediately = synchronizeImmediately;
        mInitialTags = initialTags;
        this.heartBeat= heartBeat;

        service = new GoogleFitServiceImpl();
    }

    public void handleHeartRateMeasurement(int heartRateValue,boolean showRater) {
        this.mShowRater = showRater;
        CheckIn checkIn = createCheckIn();
        handleHeartRateMeasurement(heartRateValue, checkIn);
    }

    public void handleHeartRateMeasurement(int heartRateValue) {
        CheckIn checkIn = createCheckIn();
        handleHeartRateMeasurement(heartRateValue, checkIn);
    }

    /**
     * Runs through the overload that passes fromSetUp on to CheckinDetailActivity.start; that path
     * never calls storePulseToGoogleFit.
     */
    public void handleHeartRateMeasurement(int heartRateValue,String fromSetUp) {
        CheckIn checkIn = createCheckIn();
        handleHeartRateMeasurement(heartRateValue, checkIn,fromSetUp);
    }

    public void handleHeartRateMeasurement(int heartRateValue, CheckIn checkIn,String fromSetUp) {
        List<Double> data=null;
        if(heartBeat!=null && heartBeat.getHrProcessor()!=null)
            data=heartBeat.getHrProcessor().waveformForDisplay();

        handleHeartRateMeasurement(heartRateValue, checkIn,data,fromSetUp);
    }

    public void handleHeartRateMeasurement(CheckIn checkIn) {
        // The value is parsed as a Double and truncated by intValue, so a stored 72.9 is handled
        // as 72.
        Double checkInValue = Double.valueOf((checkIn.getValue()));

        handleHeartRateMeasurement(checkInValue.intValue(), checkIn);
    }

    public void handleHeartRateMeasurement(int heartRateValue, CheckIn checkIn) {
        List<Double> data=null;

        if(heartBeat!=null && heartBeat.getHrProcessor()!=null)
            data=heartBeat.getHrProcessor().waveformForDisplay();

        handleHeartRateMeasurement(heartRateValue, checkIn, data);
    }

    public void handleHeartRateMeasurement(int heartRateValue, CheckIn checkIn, List<Double> data,String fromSetUp) {
        // The check-in is filled before it is written, so the file holds the value and
        // attachments. A null file Uri skips only the sync service; the rate-us report and the
        // detail screen still follow.
        populateCheckIn(checkIn, heartRateValue, data);
        if (mSynchronizeImmediately) {
            final Uri checkInsFile = CheckInsSyncService.writeCheckInToFile(checkIn);
            if (checkInsFile != null) {
                synchronizeMeasurement(checkInsFile);
            }
            final RateUsController rateUsController = new RateUsController(mContextWrapper);
            rateUsController.reportSignificantEvent(checkIn.getRemoteId());
            CheckinDetailActivity.start(checkIn,fromSetUp);
        }
        if (completeListener != null)
            completeListener.onComplete(mShowRater, checkIn);
    }

    /**
     * Same steps as the fromSetUp overload, but storePulseToGoogleFit runs whether or not
     * synchronizeImmediately is set.
     */
    public void handleHeartRateMeasurement(int heartRateValue, CheckIn checkIn, List<Double> data) {

        populateCheckIn(checkIn, heartRateValue, data);
        if (mSynchronizeImmediately) {
            final Uri checkInsFile = CheckInsSyncService.writeCheckInToFile(checkIn);
            if (checkInsFile != null) {
                synchronizeMeasurement(checkInsFile);
            }
            final RateUsController rateUsController = new RateUsController(mContextWrapper);
            rateUsController.reportSignificantEvent(checkIn.getRemoteId());

            CheckinDetailActivity.start(checkIn);
        }
        storePulseToGoogleFit(heartRateValue);
        if (completeListener != null)
            completeListener.onComplete(mShowRater, checkIn);
    }

    /**
     * Stores the pulse only when the integration is enabled, stamped with the current time rather
     * than the time of the measurement.
     */
    private void storePulseToGoogleFit(int heartRateValue){
        if(service.integrationEnabled()){
            service.storePulse(heartRateValue, System.currentTimeMillis(), mContextWrapper.getApplicationContext());
        }
    }

    /**
     * Starts CheckInsSyncService with action "INSERT" and the file Uri as extras.
     */
    public void synchronizeMeasurement(@NonNull Uri checkInsFile) {
        final Intent intent = new Intent(mContextWrapper, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK INS FILE URI KEY", checkInsFile);
        mContextWrapper.startService(intent);
    }

    /**
     * Tags are set only for a non-null, non-empty list, so an empty list leaves the check-in's
     * tags as the constructor made them.
     */
    private CheckIn createCheckIn() {
        CheckIn checkIn = new CheckIn(ACTIVITY_TYPE);
        APIObjectUtils.tryAttachCurrentUserIdToCheckIn(checkIn);
        if (mInitialTags != null && !mInitialTags.isEmpty()) {
            checkIn.setTags(mInitialTags);
        }
        return checkIn;
    }

    /**
     * The single "pulse" attachment takes its base64 payload from the shared MeasurementEncoder
     * instance, not from data; data is stored as is under "wavedata" and is null when there is no
     * heart beat processor.
     */
    private void populateCheckIn(CheckIn checkIn, int heartRateValue, List<Double> data) {

        HashMap<String, String> waveFileDictionary = new HashMap<>();
        waveFileDictionary.put("name", "pulse");

        String base640 = MeasurementEncoder.instance().getDataAsBase64();
        waveFileDictionary.put("file", base640);

        List<HashMap<String, String>> attachments = new ArrayList<>();
        attachments.add(waveFileDictionary);
        checkIn.setProperty("attachments", (Object) attachments);
        checkIn.setProperty("wavedata", (Object) data);

        checkIn.setValue(heartRateValue);
    }


}
