/*
 * A dialog fragment that fetches the current user profile, then prepares a MediaPlayer and finds
 * the position of the profile's ringtone in the shared alarm sound list. The profile request
 * starts in onActivityCreated, and init runs from its onRetrieved callback, so the player exists
 * only after that callback. onPause stops playback, and onDestroy stops and releases the player.
 * The static play method takes any player and context and plays a raw alarm sound.
 */
package com.tellalio.android.sleeptime.media;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.utils.Log;

public class AudioBrowser extends DialogFragment implements UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = "AudioBrowser";

    public static final String PREF_AUDIO_RES = "pref_audio_res";

    private MediaPlayer mediaPlayer;

    /**
     * Index into TITLES_LIST of the selected sound; it is -1 when no match is found or when a clip
     * has completed.
     */
    private int currentlyPlaying = -1;
    private Integer selectedRes;
    private String selectedTitle = "";


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error stopping media player", e);
        }
    }

    @Override
    public void onDestroy() {
        // Any exception here, including one from a player that was never created, is logged, so
        // super.onDestroy still runs.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error stopping media player", e);
        }
        super.onDestroy();
    }

    private void initializeMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    currentlyPlaying = -1;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.i(LOG_TAG, "Error occurred while playing audio.");
                    // The broken player is released and the field is replaced by a fresh one;
                    // returning true marks the error as handled.
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    initializeMediaPlayer();
                    return true;
                }
            });

        } catch (Exception e) {
            Log.e(LOG_TAG, "error initializing media player", e);
        }
    }


    private void init(UserProfile userProfile) {
        initializeMediaPlayer();

        // Null when the profile's ringtone name is not a key, in which case currentlyPlaying stays
        // -1.
        selectedRes = SleepTimeAlarmReferences.RESOURCES_MAP.get(userProfile.getRingtone());

        if (selectedRes != null) {

            for (int i = 0; i < SleepTimeAlarmReferences.TITLES_LIST.size(); i++) {
                // Every TITLES_LIST entry is a key of RESOURCES_MAP, and res == selectedRes
                // unboxes selectedRes, so the ids compare by value; for example, the ringtone Harp
                // matches at index 12.
                int res = SleepTimeAlarmReferences.RESOURCES_MAP.get(SleepTimeAlarmReferences.TITLES_LIST.get(i));
                if (res == selectedRes) {
                    currentlyPlaying = i;
                    break;
                }
            }

        }
    }


    public static void play(int res, final MediaPlayer mediaPlayer, Context context, boolean looping) {
        // -1 means no choice and falls back to the default alarm sound.
        if (res == -1) {
            res = R.raw.alarm;
        }

        // Raw resources live inside the package file, so the descriptor's offset and length mark
        // where this sound's bytes are.
        final AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);
        if (mediaPlayer.isPlaying()) {

            mediaPlayer.stop();
        }
        try {
            // reset() puts the player back into the idle state that setDataSource requires,
            // whatever it was playing before.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            // prepare() blocks until the player is ready.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(looping);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    if (mp == mediaPlayer) {
                        mediaPlayer.start();
                    }
                }
            });

        } catch (Exception e) {
            Log.e(LOG_TAG, "could not play media", e);
        }
    }

    private void play(int pos) {
        // pos must be a valid TITLES_LIST index, and the sound plays once, without looping.
        int res = SleepTimeAlarmReferences.RESOURCES_MAP.get(SleepTimeAlarmReferences.TITLES_LIST.get(pos));


        play(res, mediaPlayer, getActivity(), false);

    }


    @Override
    public void onRetrieved(UserProfile userProfile) {

        init(userProfile);
    }
}
