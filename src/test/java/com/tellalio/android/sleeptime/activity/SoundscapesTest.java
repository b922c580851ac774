/*
 * One Robolectric test follows a soundscape from the list to playback. A stub server stands in for
 * the content host, storage permissions are granted, and the shadow media player is given media
 * info for the rain file so that it can be prepared. The list screen loads two entries from the
 * stub catalogue. Choosing the first entry downloads it and starts a preview, which is read
 * through reflection on the presenter's player. The path stored in the soundscape settings is then
 * handed to the soundscape service, whose private player must be playing, looping and at half
 * volume.
 */
package com.tellalio.android.sleeptime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.sleeptime.presenter.SoundscapesPresenterImpl;
import com.tellalio.android.sleeptime.service.SoundscapeMediaPlayer;
import com.tellalio.android.sleeptime.service.SoundscapeMediaService;
import com.tellalio.android.sleeptime.settings.SoundscapesSettings;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * On a fresh install the soundscape list comes from the catalogue on the content host (the
 * server replacement, through the secret settings); choosing the free soundscape downloads and
 * previews it, and the soundscape service plays the chosen file in a loop at the chosen volume.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundscapesTest {

    @Test
    public void choosingTheFreeSoundscapePlaysItInALoop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a fresh install: nothing cached; the content host of the secret settings is the server replacement
        StubServer server = TestSupport.startServer();
        // Both storage permissions are granted up front, so any permission check on the audio
        // directory does not stop the download or the playback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File rain = new File(WorkoutPlanCache.getSTAudioPath(), "rain.wav");
        // The shadow player needs media info registered for a data source before it can prepare
        // it. This entry gives 500 ms of audio with no preparation delay, and its path string must
        // match exactly the one the players are given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WorkoutPlanCache.getSTAudioPath() + "/rain.wav"),
                new ShadowMediaPlayer.MediaInfo(500, 0));

        ActivityController<SleepTimeSoundscapesActivity> controller =
                Robolectric.buildActivity(SleepTimeSoundscapesActivity.class).setup();
        SleepTimeSoundscapesActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.soundscapes_list);
        // The catalogue arrives asynchronously from the stub server, so the test polls until the
        // list has an adapter.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        // A row built with a null convert view is clicked directly, which relies on getView
        // attaching the radio button's listener.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rb_Choice).performClick();
        // the chosen soundscape is downloaded from the server replacement and its preview plays
        Field presenter = SleepTimeSoundscapesActivity.class.getDeclaredField("mPresenter");
        // Reflection reaches the activity's private presenter and then the presenter's player, the
        // only handle on the preview.
        presenter.setAccessible(true);
        Field previewField = SoundscapesPresenterImpl.class.getDeclaredField("soundscapeMediaService");
        previewField.setAccessible(true);
        SoundscapeMediaPlayer preview = (SoundscapeMediaPlayer) previewField.get(presenter.get(activity));
        // The preview is waited for because it can only start once the download has finished.
        TestSupport.waitFor(() -> preview.isPlaying());
        // Matching byte lengths with the stub's file shows that the whole file was downloaded, not
        // a partial one.
        assertEquals(new File("stubs/server/data/cdn/sleeptime-soundscapes/rain.wav").length(), rain.length());
        String path = new SoundscapesSettings().getSoundscapeFilePath();
        assertTrue(path, path.endsWith("/rain.wav"));
        // Choosing a soundscape sets RESULT_OK on the list screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // startCommand(0, 1) delivers the intent with no flags and start id 1, after create().
        SoundscapeMediaService service = Robolectric.buildService(SoundscapeMediaService.class,
                SoundscapeMediaService.createIntent(context, path)).create().startCommand(0, 1).get();
        // Idling runs any work the service posted to the main looper, so the player can be checked
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        Field field = SoundscapeMediaService.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(service);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The service player's left volume must be 0.5.
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 1e-6);
        server.stop();
    }
}
