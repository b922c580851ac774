package com.tellalio.android.instantheartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.HeartRateResolverActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.handlers.handlers.HeartRateUriHandler;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The heart-rate deep link opens the measurement (with the heart articles below it); the
 * camera (Robolectric's) delivers preview frames the test makes from a fingertip with a 72 bpm
 * pulse, and the result becomes a heart-rate check-in handed to the check-in sync service.
 */
@RunWith(RobolectricTestRunner.class)
// One sandbox (same instrumented packages) for every test that reaches the native sleep-algorithm
// library: a JVM links a native library to one class loader only. The instrumented packages run on
// Robolectric's clock (System.currentTimeMillis/nanoTime), so that a night or a measurement passes
// in seconds.
@Config(instrumentedPackages = {"com.tellalio.android.instantheartrate.dsp", "com.tellalio.android.sleeptime.service"})
public class HeartRateMeasurementTest {

    private static final int WIDTH = 176;
    private static final int HEIGHT = 144;
    private static final int FPS = 30;

    @Rule
    public TemporaryFolder emptyData = new TemporaryFolder();

    /** An NV21 frame of a lit fingertip: the luma follows the pulse, the chroma is constant. */
    private static byte[] frame(long timeMs) {
        double phase = timeMs / 1000.0 * 72 / 60.0;
        phase -= Math.floor(phase);
        double pulse = phase < 0.15 ? phase / 0.15 : Math.exp(-(phase - 0.15) * 4);
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        int luma = (int) Math.round(180 - 3 * pulse);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            data[i] = (byte) (luma + (i % 3) - 1);
        }
        for (int i = WIDTH * HEIGHT; i < data.length; i++) {
            data[i] = (byte) 200;
        }
        return data;
    }

    @Test
    // real text metrics on a phone's screen, so the Learn to measure button and the instruction have the sizes they have on a device
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void fingertipFramesBecomeAHeartRateCheckIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = TestSupport.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        new InstantHeartRateParameters(app).setIsFirstLaunch(false);
        assertTrue(new HeartRateUriHandler().handleUri(app, Uri.parse("com.tellalio.android.argus://checkins/add?type=heartrate"), null));
        Intent open = shadowOf(app).getNextStartedActivity();

        HeartRateResolverActivity activity = Robolectric.buildActivity(HeartRateResolverActivity.class, open).setup().get();
        InstantHeartRateFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InstantHeartRateFragment) {
                fragment = (InstantHeartRateFragment) f;
            }
        }
        assertNotNull(fragment);

        // with "show heart articles" on (its default), the screen shows the served heart articles with their thumbnails
        RecyclerView articles = (RecyclerView) activity.findViewById(R.id.fragment_blog_rv_panel);
        TestSupport.waitFor(() -> articles.getAdapter() != null && articles.getChildCount() == 2
                && ((ImageView) articles.getChildAt(0).findViewById(R.id.item_blog_cell_photo)).getDrawable() != null);
        assertTrue(articles.isShown());

        // the overlay's info and settings show their images, the info one below the Learn to measure button
        ImageView info = (ImageView) activity.findViewById(R.id.img_info);
        assertNotNull(info.getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.img_settings)).getDrawable());
        View learn = activity.findViewById(R.id.learnMeasurement);
        int[] infoAt = TestSupport.inWindow(info);
        int[] learnAt = TestSupport.inWindow(learn);
        assertTrue(infoAt[1] >= learnAt[1] + learn.getHeight());
        // the instruction is shown whole, clear of that button
        TextView status = fragment.monitorView.statusLabel;
        int[] statusAt = TestSupport.inWindow(status);
        float textWidth = 0;
        for (int line = 0; line < status.getLayout().getLineCount(); line++) {
            textWidth = Math.max(textWidth, status.getLayout().getLineWidth(line));
        }
        assertTrue(status.isShown() && textWidth <= status.getWidth()
                && learnAt[0] + learn.getWidth() <= statusAt[0] + (status.getWidth() - textWidth) / 2);

        fragment.monitorView.startMeasurement.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.hb.isRunning());

        for (int i = 0; i < 40 * FPS && !fragment.measurementCompleted; i++) {
            fragment.hb.onPreviewFrame(frame(i * 1000L / FPS), null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / FPS));
        }
        assertTrue(fragment.measurementCompleted);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sync = shadowOf(app).getNextStartedService();
        while (sync != null && !sync.hasExtra("CHECK INS FILE URI KEY")) {
            sync = shadowOf(app).getNextStartedService();
        }
        assertNotNull(sync);
        assertEquals(CheckInsSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("INSERT", sync.getStringExtra("ACTION TYPE"));
        ICheckIn checkIn = CheckInsSyncService.readCheckInsFromFile((Uri) sync.getParcelableExtra("CHECK INS FILE URI KEY"))[0];
        assertEquals("heartrate", checkIn.getType());
        assertEquals(72, checkIn.getValue(), 3);
        assertTrue(activity.isFinishing());
        server.stop();
    }

    @Test
    // the measurement's graphics mode, so the same sandbox as its test (see above)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    // the user opens the measurement while the server has no heart articles to give: the app does not crash, the articles section stays empty
    public void articlesTheServerCannotGiveLeaveTheSectionEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = TestSupport.startServer(emptyData.getRoot());
        // what reaches the main thread's uncaught-exception handler ends the app on a device
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            new InstantHeartRateParameters(app).setIsFirstLaunch(false);
            assertTrue(new HeartRateUriHandler().handleUri(app, Uri.parse("com.tellalio.android.argus://checkins/add?type=heartrate"), null));
            HeartRateResolverActivity activity = Robolectric.buildActivity(HeartRateResolverActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            assertNull(crash.get());
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.fragment_blog_rv_panel)).getChildCount());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
            server.stop();
        }
    }
}
