/*
 * Measures heart rate from the phone camera: it opens the default camera, with the torch when
 * useCameraLed is set, and reads low-resolution preview frames. It sums each frame's luma and
 * feeds one filtered value per frame into HRProcessorRealTime, then relays that processor's
 * heart-rate and RR callbacks to a BeatListener. Camera callbacks arrive on the camera thread, and
 * each frame is posted to the main looper, where addSample runs and the buffer goes back to the
 * camera. start opens the camera only while the SurfaceView's surface is valid, and a pending
 * request is replayed when the surface is created. Stopping clears running, detaches the camera at
 * once and releases it on an io scheduler.
 */
package com.tellalio.android.instantheartrate.dsp;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.instantheartrate.utils.ISuck;
import com.tellalio.android.instantheartrate.utils.SessionEventLogger;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class HeartBeat implements Camera.PreviewCallback, HRListener {

    //region ////////////////////////////////////////////////////////////////////////////// Fields

    private static final String LOG_TAG = "HeartBeat";

    /**
     * Receives samples, beat and RR updates, and start, stop and error events; it is set through
     * setBPMListener and may be null.
     */
    BeatListener listener = null;

    /**
     * Receives each filtered sample from addSample; the constructor registers this object as its
     * HRListener, so results come back through onHRUpdate, onValidRR and onValidatedRR.
     */
    private HRProcessorRealTime hrProcessor = new HRProcessorRealTime();
    private Flashlight flashLight = new Flashlight();

    // by default the stream comes as YUV. first 2/3 are Y. We need to deal only with Y .
    // for small screens and better performance, don't do every each pixel, but rather skip
    private int skipSamples = 25;

    // indicates if we're currently running the camera
    boolean running = false;

    // a flag to indicate that the camera should be running, but it will be initialized only
    // when the surface is created
    boolean startRequest = false;

    // a synchronization object guarding the release of the camera
    private Object cameraSyncMonitor = new Object();

    // a global indicator of the preview surface (like the SurfaceView) being valid (ready) or not
    private boolean previewSurfaceValid = true;

    // Counts incoming samples, wrapping around after yuvSampleSkip
    private int sampleCounter = 0;

    /**
     * Upper bound for sampleCounter, which runs 0 through 10 and then returns to 0, a cycle of 11
     * samples.
     */
    private int yuvSampleSkip = 10;

    /**
     * Set only after a camera has been fully configured and is previewing, and cleared by
     * stopCamera; surfaceDestroyed and setFlash act only while it is true.
     */
    private AtomicBoolean cameraOpen = new AtomicBoolean(false);

    // Preview frame rate reported by the camera
    private int frameRate = 30;

    // When true, buffered preview callbacks are not used.
    boolean oldCameraApi = false;

    /**
     * The currently opened camera, or null; stopCamera and safeReleaseCamera clear it while
     * holding cameraSyncMonitor.
     */
    Camera camera = null;
    /**
     * When true, both start paths request torch flash mode while configuring the camera.
     */
    boolean useCameraLed = true;

    /**
     * Handler on the main looper: preview frames and listener start and error events are posted
     * here, and stop empties its queue.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    // referring to old Camera API method...
    Method setPreviewCallbackWithBuffer;

    // referring to old Camera API method...
    Method addCallbackBuffer;

    private SurfaceView previewSurface;
    /**
     * Its callback drives previewSurfaceValid, and both start paths pass it to setPreviewDisplay.
     */
    private SurfaceHolder previewSurfaceHolder;

    public HRProcessorRealTime getHrProcessor() {
        return hrProcessor;
    }

    //endregion

    //region /////////////////////////////////////////////////////////////////////////// Constructor

    public HeartBeat(SurfaceView surface) {
        // Runs first so the reflected buffer methods are resolved before the surface callback can
        // start the camera.
        preinit();
        previewSurface = surface;
        previewSurfaceHolder = surface.getHolder();
        // From here on, surface creation and destruction start and stop the camera.
        previewSurfaceHolder.addCallback(getPreviewSurfaceCallback());
        hrProcessor.setHrListener(this);
    }

    //endregion

    public void setBPMListener(BeatListener listener) {
        this.listener = listener;
    }

    /**
     * Sums the unsigned luma bytes of a preview frame, reading every step-th byte of the first two
     * thirds, which hold the Y plane at 12 bits per pixel. For 176x144, data holds 38016 bytes and
     * ylen is 25344. A step of 25 then reads 1014 bytes, so the sum is at most 1014 * 255 =
     * 258570.
     */
    public int analyze(byte[] data, int step) {
        int val = 0;
        int len = data.length;
        int ylen = len * 2 / 3; // only Y
        for (int i = 0; i < ylen; i += step) {
            //Using & 0xff to convert [-128 127] to [0 255] so we can sum for luma avareging (mean)
            val += (((int) data[i]) & 0xFF);
        }
        return val;
    }

    /**
     * Turns one frame into one sample. The luma sum is negated and passed through HrpFilter's
     * _dcFilter stage and then its _lpFilter stage. The result is reported to the listener next to
     * the unfiltered value and given to hrProcessor with its timestamp. It is called on the main
     * thread from the runnable posted in onPreviewFrameOld.
     */
    public synchronized int addSample(byte[] data, long timeNow) {
        // Negated, so a darker frame gives a larger value.
        int val = -analyze(data, skipSamples);

        int newVal = val;

        if (sampleCounter == yuvSampleSkip) {
            sampleCounter = 0;
        } else {
            sampleCounter++;
        }

        // The _dcFilter output is the input of the _lpFilter stage, and the result is truncated to
        // int.
        int valFiltered = (int) HrpFilter.hrp_filter(HrpFilter._lpFilter, HrpFilter.hrp_filter(HrpFilter._dcFilter, newVal));

        // The listener receives the timestamp twice, then the filtered value and the raw negated
        // sum.
        if (this.listener != null)
            this.listener.onSample(timeNow, timeNow, valFiltered, val);
        hrProcessor.addSample(timeNow, valFiltered);
        return 0;
    }

    /**
     * Ties the camera's lifetime to the preview surface.
     */
    SurfaceHolder.Callback getPreviewSurfaceCallback() {
        SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Marked valid before start runs, so startCamera no longer refuses.
                previewSurfaceValid = true;
                try {
                    // Replays a start requested while the surface was invalid. start sets
                    // startRequest again, so it is cleared afterwards to keep a later
                    // surfaceCreated from restarting.
                    if (startRequest) {
                        start();
                    }
                    startRequest = false;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not create surface!", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                try {
                    // Invalidated first, so a start arriving during teardown returns without
                    // opening the camera.
                    previewSurfaceValid = false;
                    // Only a fully opened camera is stopped here, because the display it previews
                    // into is going away.
                    if (cameraOpen.get()) {
                        stopCamera();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not destroy surface!", e);
                }
            }
        };
        return surfaceCallback;
    }

    /**
     * Refuses while the surface is invalid or a camera is already held, which leaves startRequest
     * as start set it so that surfaceCreated can retry. Otherwise it configures through
     * startCamera2 and calls the callback synchronously on this thread. It returns true in every
     * case, so callers learn the outcome only from the callback.
     */
    synchronized boolean startCamera(StartCameraCallback callback) {
        if (!this.previewSurfaceValid) {
            Log.w("Preview surface invalid");
            return true;
        }

        if (camera != null) {
            return true;
        }

        boolean didStart;

        didStart = startCamera2();
        if (didStart)
            callback.onSuccess();
        else
            callback.onError();

        return true;
    }

    /**
     * Older start path with a fixed 176x144 preview; it reports failure through its return value
     * and listener.onCameraError rather than through a callback.
     */
    boolean startCameraDeprecated() {
        boolean result = false;

        if (!this.previewSurfaceValid)
            return false;

        if (camera != null) {
            return true;
        }
        try {
            camera = getDefault();
            Camera.Parameters params = camera.getParameters();

            try {
                camera.setPreviewDisplay(previewSurfaceHolder);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error in StartCameraDeprecated!", e);
            }
            // Fixed size; skipSamples is not recalculated here and keeps its current value.
            params.setPreviewSize(176, 144);
            camera.setParameters(params);
            try {
                if (useCameraLed) {
                    // Torch is applied in its own setParameters call; if the camera rejects it,
                    // the parameters are reloaded so the rejected key does not break later calls.
                    params.set("flash-mode", "torch");
                    camera.setParameters(params);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while setting parameters in startCameraDeprecated", e);
                params = camera.getParameters();
            }
            try {
                // Infinity focus and zero exposure compensation are tried together, and both are
                // dropped if the camera rejects them.
                params.set("focus-mode", "infinity");
                params.setExposureCompensation(0);
                camera.setParameters(params);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while setting exposure compensation in startCameraDeprecated", e);
                params = camera.getParameters();
            }

            // 20 fps only where ISuck.get().inGeneral() is true; other devices keep the camera's
            // default rate.
            if (ISuck.get().inGeneral()) {
                params.setPreviewFrameRate(20);
            }

            camera.setParameters(params);
            // The callback and buffers are in place before startPreview, so the first frames
            // already have somewhere to go.
            setPreviewCallback();
            allocatePreviewBuffers();
            camera.startPreview();

            camera.setErrorCallback((error, camera) -> {
                Throwable throwable = new RuntimeException(String.format("Error code: %d", error));
                Log.e(LOG_TAG, "Camera error", throwable);
            });

            // Marked open only once the preview is running, so stopCamera and setFlash ignore a
            // half-configured camera.
            cameraOpen.set(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "General exception in startCameraDeprecated", e);
            // Releases any camera already opened so a later attempt can call Camera.open() again.
            try {
                safeReleaseCamera();
            } catch (Exception e2) {
                Log.e(LOG_TAG, "Another exception while releasing a Camera instance in exception handler", e);
            }
            listener.onCameraError(e, null);
            return result;
        }
        result = true;
        running = true;
        return result;

    }

    /**
     * Releases and clears camera under cameraSyncMonitor, the lock stopCamera holds while
     * detaching it, so an instance stopCamera has already detached is no longer seen here.
     */
    private void safeReleaseCamera() {
        synchronized (cameraSyncMonitor) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Main start path: it opens the camera, picks the preview size, then applies torch, focus,
     * exposure and frame-rate settings one step at a time. It then registers the frame callback,
     * queues buffers and starts the preview. Each optional setting is tried on its own, and on
     * failure the parameters are reloaded from the camera so one rejected value does not undo the
     * rest. If a required step throws, it releases the camera and returns false.
     */
    boolean startCamera2() {
        boolean result = false;
        try {
            camera = getDefault();
            Camera.Parameters params = camera.getParameters();

            try {
                camera.setPreviewDisplay(previewSurfaceHolder);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error while setting preview display in startCamera2", e);
            }

            // Fixed to false, so the block does not run. When enabled, setCameraParametersSafe
            // applies each pair in order, and a later value for the same key replaces the earlier
            // one.
            boolean enableAdvancedSettings = false;
            if (enableAdvancedSettings) {
                // Optional camera tuning, currently disabled
                params = this.setCameraParametersSafe(params, "video-stabilization", "false");
                params = this.setCameraParametersSafe(params, "whitebalance", "daylight");
                params = this.setCameraParametersSafe(params, "whitebalance", "cloudy-daylight");
                params = this.setCameraParametersSafe(params, "whitebalance", "twilight");
                params = this.setCameraParametersSafe(params, "focus-mode", "infinity");
                params = this.setCameraParametersSafe(params, "focus-mode", "macro");
                params = this.setCameraParametersSafe(params, "auto-exposure-lock", "true");
            }

            // Selecting lowest possible preview resolution.
            int psW = 0, psH = 0;
            int psWDefault = 176, psHDefault = 144;
            // Keeps 176x144 if the camera offers it. Otherwise the first size seeds the choice,
            // and a later size replaces it only when smaller in both width and height. Example:
            // 640x480, 320x240, 352x288 gives 320x240, because 352x288 is not smaller than
            // 320x240.
            if (params.getSupportedPreviewSizes() != null) {
                for (Camera.Size s : params.getSupportedPreviewSizes()) {
                    if (s.width == psWDefault && s.height == psHDefault) {
                        psW = s.width;
                        psH = s.height;
                        break;
                    }
                    if (psW == 0 || psH == 0) {
                        psW = s.width;
                        psH = s.height;
                        continue;
                    }
                    if (s.width < psW && s.height < psH) {
                        psW = s.width;
                        psH = s.height;
                    }
                }
            }
            // One luma sample per thousand pixels: 176x144 gives 25344 / 1000 = 25, and 320x240
            // gives 76.
            skipSamples = psW * psH / 1000;

            // The preview size is set only when ISuck.get().inGeneral() is false. It is then
            // 176x144 if needDefaultPreviewSize() is true, otherwise the size picked above.
            if (!ISuck.get().inGeneral()) {
                if (ISuck.get().needDefaultPreviewSize()) {
                    params.setPreviewSize(psWDefault, psHDefault);
                } else {
                    params.setPreviewSize(psW, psH);
                }
            }

            // Applied before the torch step, so a torch failure cannot lose the size.
            camera.setParameters(params);

            try {
                if (useCameraLed) {
                    params.set("flash-mode", "torch");
                    camera.setParameters(params);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while setting parameters on camera (if useCameraLed) in startCamera2", e);
                params = camera.getParameters();
            }

            try {
                // Infinity focus is set only when the camera lists it; exposure compensation is
                // set by looking up the method through reflection at run time.
                if (params.getSupportedFocusModes().contains("infinity")) {
                    params.set("focus-mode", "infinity");
                }

                try {
                    @SuppressLint("InlinedApi") Method method = Camera.Parameters.class.getMethod("setExposureCompensation", int.class);
                    if (method != null) {
                        method.invoke(params, 0);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception in startCamera2 while attempting to set infinite focus on exposure by reflection", e);
                }

                camera.setParameters(params);
            } catch (Exception e) {
                Log.e(LOG_TAG, "General exception in startCameraDeprecated while trying to set infinite focus mode as camera parameters", e);
                params = camera.getParameters();
            }

            // Devices where inGeneral() is true get 20 fps. Others on API 9 and up take the last
            // range the camera lists, passing both bounds unchanged.
            if (ISuck.get().inGeneral()) {
                try {
                    params.setPreviewFrameRate(20);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "General exception in startCameraDeprecated while trying to set infinite focus mode as camera parameters", e);
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 9) {
                    List<int[]> fpsRangeSupportedList = params.getSupportedPreviewFpsRange();
                    if (fpsRangeSupportedList != null && fpsRangeSupportedList.size() != 0) {
                        int[] fpsSelected = fpsRangeSupportedList.get(fpsRangeSupportedList.size() - 1); // Take the last supported range
                        try {
                            params.setPreviewFpsRange(fpsSelected[0], fpsSelected[1]);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error trying to set preview fsp range in startCamera2", e);
                        }
                    }
                }
            }

            try {
                // Read back from the parameters; if that throws, 20 or 30 is used, matching the
                // branch above.
                frameRate = params.getPreviewFrameRate();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting preview frame rate in startCamera2", e);
                if (ISuck.get().inGeneral()) {
                    frameRate = 20;
                } else {
                    frameRate = 30;
                }
            }

            camera.setParameters(params);

            // Must follow setParameters, because allocatePreviewBuffers sizes its buffers from the
            // camera's current preview size.
            setPreviewCallback();
            allocatePreviewBuffers();

            camera.startPreview();

            camera.setErrorCallback((error, camera) -> {
                Log.e(LOG_TAG, "Camera error callback (from startCamera2) called with error code " + error);
            });

            // Set last, so cameraOpen being true means the camera is previewing.
            cameraOpen.set(true);

        } catch (Exception e) {
            Log.e(LOG_TAG, "General error in startCamera2", e);
            try {
                safeReleaseCamera();
            } catch (Exception e2) {
                Log.e(LOG_TAG, "Error trying to release the camera in startCamera2", e2);
            }
            return result;
        }

        result = true;
        running = true;
        return result;
    }

    /**
     * Sets one key and applies it. If the camera rejects it, returns parameters reloaded from the
     * camera instead of the changed copy, so callers must keep the returned object.
     */
    private Camera.Parameters setCameraParametersSafe(Camera.Parameters params, String parameterName, String parmaterValue) {
        try {
            params.set(parameterName, parmaterValue);
            camera.setParameters(params);
        } catch (Exception e) {
            Log.w(LOG_TAG, String.format("Error on setCameraParametersSafe while trying to set %s to %s", parameterName, parmaterValue), e);
            params = camera.getParameters();
        }
        return params;
    }

    /**
     * Logs the open as a session event, then calls Camera.open(), which returns the first
     * back-facing camera or null when the device has none.
     */
    private Camera getDefault() {
        SessionEventLogger.get().event("Camera.open()");
        Camera mCamera = Camera.open();
        return mCamera;
    }

    /**
     * Looks up the buffered preview methods by reflection. If a lookup fails, that field stays
     * null, and the plain preview callback is used with no buffers.
     */
    private void preinit() {
        try {
            setPreviewCallbackWithBuffer = Camera.class.getMethod("setPreviewCallbackWithBuffer", new Class[]{Camera.PreviewCallback.class});
            addCallbackBuffer = Camera.class.getMethod("addCallbackBuffer", new Class[]{byte[].class});
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Security exception in preinit", e);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "NoSuchMethod exception in preinit", e);
        }
    }

    /**
     * Queues NV21-sized buffers of width*height*12/8 bytes, with the count clamped to 1..16 and
     * about 4,000,000 bytes in total. At 176x144 each buffer is 38016 bytes, and 4000000/38016 =
     * 105 is capped to 16 buffers. At 640x480, 460800 bytes give 8 buffers, and at 1920x1080,
     * 3110400 bytes give 1.
     */
    void allocatePreviewBuffers() {
        if (addCallbackBuffer != null && !oldCameraApi) {
            Camera.Parameters p = camera.getParameters();
            Camera.Size size = p.getPreviewSize();
            int bitsPerPixel = 12;
            int bufferSize = size.height * size.width * bitsPerPixel / 8;
            byte[] cbb;
            int maxTotalSize = 1 * 4000000;
            int cnt = 16;
            if (bufferSize != 0)
                cnt = Math.max(Math.min(maxTotalSize / bufferSize, 16), 1);
            for (int i = 0; i < cnt; ++i) {
                cbb = new byte[bufferSize];
                try {
                    addCallbackBuffer.invoke(camera, cbb);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error trying to invoke callback buffers in allocatePreviewBuffers", e);
                }
            }
        }
    }

    /**
     * Requeues a processed frame buffer. With the buffered callback the camera fills only queued
     * buffers, so each buffer not returned leaves the pool one short.
     */
    void returnBuffer(final byte[] cbb) {
        if (addCallbackBuffer != null && !oldCameraApi) {
            try {
                addCallbackBuffer.invoke(camera, cbb);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error trying to return buffer", e);
            }
        }
    }

    /**
     * Uses the plain callback when the buffered method is missing or oldCameraApi is set;
     * otherwise uses the buffered variant, which depends on allocatePreviewBuffers for its
     * buffers.
     */
    private void setPreviewCallback() {
        if (setPreviewCallbackWithBuffer == null || oldCameraApi) {
            camera.setPreviewCallback(this);
        } else {
            try {
                setPreviewCallbackWithBuffer.invoke(camera, this);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not preview callback!", e);
            }
        }
    }

    /**
     * Deprecated start: resets the processor, opens through startCameraDeprecated, turns on the
     * flash and calls onHBStart directly on the calling thread. It returns true whatever the
     * outcome.
     */
    public boolean startDeprecated() {
        try {
            hrProcessor.reset();

            startRequest = true;
            boolean cameraStarted = this.startCameraDeprecated();
            if (cameraStarted == true) {

                // Comes after startCameraDeprecated has set cameraOpen; setFlash does nothing
                // while it is false.
                setFlash(true);

                camera.startPreview();
                running = true;
                if (listener != null)
                    listener.onHBStart();
            } else {
                if (listener != null) {
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in startDeprecated!", e);
            if (listener != null)
                listener.onCameraError(e, null);
        }
        return true;
    }

    /**
     * Resets the processor and marks the start as requested before trying the camera, so a start
     * refused because of an invalid surface is replayed by surfaceCreated. Listener events from
     * the callback are posted to the main thread, and the return value is always true.
     */
    public synchronized boolean start() {
        // Start the camera.

        try {
            hrProcessor.reset();

            startRequest = true;
            startCamera(new StartCameraCallback() {
                @Override public void onSuccess() {
                    // Runs before the null check below; setFlash itself returns early when camera
                    // is null.
                    setFlash(true);

                    if (camera == null) {
                        Log.e(LOG_TAG, "No camera in start.onSuccess");
                        // Should not happen
                    } else {
                        // startCamera2 already started the preview, so this call repeats it.
                        camera.startPreview();
                        running = true;
                        runOnUiThread(() -> {
                            if (listener != null)
                                listener.onHBStart();
                        });
                    }
                }

                @Override public void onError() {
                    Log.e(LOG_TAG, "Camera callback's onError called");
                    // The error event carries a new NullPointerException, plus the current
                    // parameters if a camera object is still held.
                    runOnUiThread(() -> {
                        if (listener != null)
                            listener.onCameraError(new NullPointerException(), camera != null ? camera.getParameters() : null);
                    });
                }
            });

        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not start camera!", e);
            if (listener != null)
                listener.onCameraError(e, camera != null ? camera.getParameters() : null);
        }
        return true;
    }

    /**
     * Always posts, even when already on the main thread, so the runnable runs on a later loop
     * iteration.
     */
    final void runOnUiThread(Runnable r) {
        mainThreadHandler.post(r);
    }

    /**
     * Acts only on a fully opened camera. It writes torch flash mode in both cases and passes on
     * only to flashLight.
     */
    public void setFlash(boolean on) {
        if (camera == null) {
            Log.w(LOG_TAG, "Exiting setFlash due to camera being null");
            return;
        }

        if (cameraOpen.get()) {
            try {
                Camera.Parameters p = camera.getParameters();
                p.set("flash-mode", "torch");
                camera.setParameters(p);

                flashLight.setFlashlightEnabled(on);

            } catch (Exception e) {
                Log.wtf("Failed setting flashlight to " + on, e);
            }
        }
    }

    /**
     * Clears startRequest so a later surfaceCreated will not restart the camera. It then switches
     * the flash off while the camera is still attached, releases the camera and reports onHBStop.
     */
    public synchronized void stop() {
        // Stop the camera.
        startRequest = false;
        try {
            // Must come before stopCamera, because setFlash returns without acting once camera is
            // null.
            setFlash(false);
            running = false;
            stopCamera();

            if (listener != null) {
                listener.onHBStop();
            }

            // Drops frame runnables and start or error notifications still queued on the main
            // thread.
            mainThreadHandler.removeCallbacksAndMessages(null);


        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while stopping the camera!", e);
        }
    }

    /**
     * Clearing running first makes frame runnables already posted skip addSample and returnBuffer.
     * The camera reference is captured before the field is cleared, so the background work stops
     * and releases that instance even if a new camera opens meanwhile.
     */
    private synchronized void stopCamera() {
        Log.d(LOG_TAG, "stopCamera");
        running = false;

        if (cameraOpen.get()) {
            // The camera is detached and cameraOpen cleared right away, so a later start opens a
            // fresh camera. The stop and release of the detached camera run on an io scheduler.
            final Camera cam = camera;
            synchronized (cameraSyncMonitor) {
                camera = null;
            }
            cameraOpen.set(false);
            // Errors are logged inside the callable; the returned 1 only gives the Single a value,
            // and the subscriber ignores it.
            Single.fromCallable(() -> {
                try {
                    if (cam != null) {
                        cam.setOneShotPreviewCallback(null);
                        cam.stopPreview();

                        cam.release();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error while stopping camera!", e);
                }
                return 1;
            }).compose(SchedulersHelper.ioSingle()).subscribe(integer -> {

            }, Throwable::printStackTrace);
        }

    }

    /**
     * The value read back in startCamera2, or its 20/30 fallback; it is 30 until a camera has
     * started.
     */
    public int getFramerate() {
        return frameRate;
    }

    public boolean isOptimizerEnabled() {
        return false;
    }

    /**
     * Entry point on the camera thread for every preview frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        onPreviewFrameOld(data, cam);
    }

    /**
     * Hands the preview frame to the main thread, where it is sampled and its buffer returned.
     */
    public void onPreviewFrameOld(final byte[] data, final Camera cam) {
        // Milliseconds from the monotonic clock, taken on the camera thread so that main-thread
        // queue delay does not shift sample times.
        final long timestamp = System.nanoTime() / 1000000;
        Runnable r = () -> {
            // running is checked when the runnable executes, not when it is posted, so frames
            // queued before a stop are discarded without sampling.
            if (running) {
                addSample(data, timestamp);
                returnBuffer(data);
            }
        };
        runOnUiThread(r);
    }

    /**
     * True only while a camera is held and running is set.
     */
    public boolean isRunning() {
        return camera != null && running;
    }

    /**
     * Forwards the current BPM and avgBPM divided by 1000 with integer truncation, so 72500
     * becomes 72; pressure is not passed on.
     */
    @Override
    public void onHRUpdate(int currentBPM, int avgBPM, int pressure) {
        if (listener != null) {
            listener.onBeat(currentBPM, (int) (avgBPM / 1000));
        }

    }

    /**
     * RR events from hrProcessor reach the listener unchanged.
     */
    @Override
    public void onValidRR(long rrTime, int rrPreviousPeak) {
        if (listener != null) {
            listener.onValidRR(rrTime, rrPreviousPeak);
        }
    }

    /**
     * Validated RR events likewise pass through unchanged.
     */
    @Override
    public void onValidatedRR(long rrTime, int rrTimeLength) {
        if (listener != null) {
            listener.onValidatedRR(rrTime, rrTimeLength);
        }
    }

    /**
     * Inner callback for startCamera. Its methods run synchronously on the thread that called
     * startCamera, so they post their listener events themselves.
     */
    public abstract class StartCameraCallback {
        public abstract void onSuccess();

        public abstract void onError();
    }
}
