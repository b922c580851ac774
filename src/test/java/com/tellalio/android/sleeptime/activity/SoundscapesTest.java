package com.tellalio.android.sleeptime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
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

/**
 * E3: the soundscape list (from the app's cache of the soundscape catalogue), choosing the free
 * soundscape, and the soundscape service playing the chosen file in a loop at the chosen volume.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundscapesTest {

    private static final String CATALOGUE = "{\"soundscapes\":["
            + "{\"title\":\"Rain\",\"caption\":\"Soft rain\",\"icon\":\"rain.png\",\"audio\":\"rain.mp3\"},"
            + "{\"title\":\"Waves\",\"caption\":\"Sea waves\",\"icon\":\"waves.png\",\"audio\":\"waves.mp3\"}]}";

    @Test
    public void choosingTheFreeSoundscapePlaysItInALoop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new SoundscapesSettings().saveCachedSoundscapes(CATALOGUE);
        assertTrue(new File(WorkoutPlanCache.getSTAudioPath(), "rain.mp3").createNewFile());

        ActivityController<SleepTimeSoundscapesActivity> controller =
                Robolectric.buildActivity(SleepTimeSoundscapesActivity.class).setup();
        SleepTimeSoundscapesActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.soundscapes_list);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.rb_Choice).performClick();
        String path = new SoundscapesSettings().getSoundscapeFilePath();
        assertTrue(path, path.endsWith("/rain.mp3"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SoundscapeMediaService service = Robolectric.buildService(SoundscapeMediaService.class,
                SoundscapeMediaService.createIntent(context, path)).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        Field field = SoundscapeMediaService.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(service);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 1e-6);
    }
}
