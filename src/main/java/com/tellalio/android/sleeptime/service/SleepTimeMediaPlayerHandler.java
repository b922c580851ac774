/*
 * Plays a looping alarm sound through a MediaPlayer while raising the music stream volume step by
 * step and, if enabled, pulsing the vibrator in a pattern that grows stronger. play() saves the
 * current music-stream volume, mutes the stream, and posts two self-rescheduling runnables on one
 * Handler. stop() removes those runnables and puts the saved volume back. The AudioManager and
 * Vibrator are fetched from the Context on the first play or stop, and the runnables are only
 * posted after that.
 */
package com.tellalio.android.sleeptime.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.sleeptime.media.AudioBrowser;
import com.tellalio.android.sleeptime.media.SleepTimeAlarmReferences;

public class SleepTimeMediaPlayerHandler {

    private static final String LOG_TAG = "SleepTimeMediaPlayerHandler";

    private MediaPlayer mMediaPlayer;
    private String mRingtone;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private int mOriginalStreamVolume = 0;
    /**
     * Created with the constructing thread's Looper, so both runnables run on that thread.
     */
    private Handler mVolumeManagerHandler = new Handler();
    private int mPreferedAlarmVolume = 100;
    private boolean mVibratorEnabled;
    private float mVibratorDuration = 200;
    private float mVibratorDelay = 10000;

    public SleepTimeMediaPlayerHandler(String ringtoneName, int preferredAlarmVolume,
                                       boolean vibratorEnabled) {
        this.mRingtone = ringtoneName;
        this.mVibratorEnabled = vibratorEnabled;
        this.mPreferedAlarmVolume = preferredAlarmVolume;
    }

    private Runnable mIncreaseVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            // The ceiling is a share of the stream maximum; for example a maximum of 15 at 60%
            // gives (int) 9. The raise happens before the check, so a run that reads 9 still
            // raises to 10 and then stops rescheduling.
            int maxVol = (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) *
                    (mPreferedAlarmVolume / 100f));

            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, 0);
            if (currentVolume < maxVol) {
                mVolumeManagerHandler.postDelayed(mIncreaseVolumeRunnable, 4000);
            }
        }
    };

    /**
     * Each run reschedules itself with the delay as it stood before shrinking. The delay drops by
     * 20% while it is at least 2000 ms (10000, 8000, 6400 … 2097, 1677, then fixed). The pulse
     * grows by 10% while it is at most 500 ms (200, 220 … 471, 518, then fixed).
     */
    private Runnable mVibrateRunnable = new Runnable() {
        @Override
        public void run() {
            mVibrator.vibrate((int) mVibratorDuration);
            mVolumeManagerHandler.postDelayed(mVibrateRunnable, (int) mVibratorDelay);
            if((mVibratorDelay)>=2000) {
                mVibratorDelay=mVibratorDelay * 0.8f;
            }

            if(mVibratorDuration<=500) {

                mVibratorDuration=mVibratorDuration * 1.1f;

            }
            Log.d(LOG_TAG, String.format("duration: %s", mVibratorDuration));
            Log.d(LOG_TAG, String.format("delay:    %s", mVibratorDelay));
        }
    };

    public void play(Context context) {

        Log.i(LOG_TAG, "Play");

        // A paused player is not playing, so it is replaced by a new one here, and the volume is
        // saved again.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {

            manageVolume(false, context);

            mMediaPlayer = new MediaPlayer();

            int res = SleepTimeAlarmReferences.RESOURCES_MAP.get(mRingtone);
            AudioBrowser.play(res, mMediaPlayer, context, true);

            // Restores the starting pulse and gap, which mVibrateRunnable changes on every run.
            mVibratorDuration = 200;
            mVibratorDelay = 10000;


        }
    }

    public void stop(Context context) {

        Log.i(LOG_TAG, "stop");

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.stop();
        }
        // This runs even when nothing is playing; before any play the saved volume is 0, so the
        // music stream is muted.
        manageVolume(true, context);
    }

    public void pause() {

        Log.i(LOG_TAG, "StreakAlarmManager pause");

        // Pausing leaves the volume ramp and vibration runnables queued.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
        }
    }

    public void resume() {

        Log.i(LOG_TAG, "StreakAlarmManager resume");

        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()){
            mMediaPlayer.start();
        }
    }

    public boolean isPlaying() {

        Log.i(LOG_TAG, "StreakAlarmManager isPlaying");

        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    private void manageVolume(boolean reset, Context context) {

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (mVibrator == null) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (!reset) {

            mOriginalStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            mVolumeManagerHandler.post(mIncreaseVolumeRunnable);

            if (mVibratorEnabled) {
                mVolumeManagerHandler.post(mVibrateRunnable);
            }

        } else {
            // The pending ramp steps are removed before the volume is restored, so none is left
            // queued to raise it again.
            mVolumeManagerHandler.removeCallbacks(mIncreaseVolumeRunnable);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalStreamVolume, 0);
            mVolumeManagerHandler.removeCallbacks(mVibrateRunnable);
        }
    }
}
