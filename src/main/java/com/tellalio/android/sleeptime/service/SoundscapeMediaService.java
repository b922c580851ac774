/*
 * Plays a looping audio file whose path arrives as an intent extra built by createIntent. Each
 * start command releases the previous player before building a new one, so only the latest path
 * plays. Preparation is asynchronous: playback begins in the prepared callback, and a failure,
 * whether thrown during setup or reported later, stops the service, whose onDestroy releases the
 * player.
 */
package com.tellalio.android.sleeptime.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.sleeptime.settings.SoundscapesSettings;

import java.io.IOException;

/**
 * Plays the chosen soundscape file in a loop, at the soundscape volume from the settings, while the
 * night screen is open; the night screen stops the service when the soundscape time is over or the
 * user pauses it. A new start with another file switches to that file.
 */
public class SoundscapeMediaService extends Service {

    private static final String LOG_TAG = "SoundscapeMediaService";

    private static final String EXTRA_FILE_PATH = "filePath";

    private MediaPlayer mMediaPlayer;

    public static Intent createIntent(Context context, String filePath) {
        Intent intent = new Intent(context, SoundscapeMediaService.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filePath = intent != null ? intent.getStringExtra(EXTRA_FILE_PATH) : null;
        // A null intent or one without the path ends only this start, through its own id.
        if (filePath == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Without this release, a second start would leave the earlier player looping alongside
        // the new one.
        releasePlayer();
        float volume = new SoundscapesSettings().getSoundscapeVolume();
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.setVolume(volume, volume);
            mMediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(LOG_TAG, "Could not play soundscape " + filePath + " (" + what + ", " + extra + ")");
                // Stops the service whatever starts came later; returning true marks the error as
                // handled.
                stopSelf();
                return true;
            });
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Could not open soundscape " + filePath, e);
            // Stopping by id leaves the service running if a newer start has already arrived.
            stopSelf(startId);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
