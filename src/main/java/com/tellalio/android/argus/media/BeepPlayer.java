package com.tellalio.android.argus.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.tellalio.android.argus.R;

/**
 * Plays the short beat beep (R.raw.beep) through a SoundPool, so that a beep can follow every
 * detected heart beat without delay. A beep asked for before the sound is loaded is skipped.
 */
public class BeepPlayer {

    private final SoundPool mSoundPool;
    private final int mBeepId;
    private volatile boolean mLoaded;

    public BeepPlayer(Context context) {
        // With one stream, a new beep may cut short the one still playing.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Status 0 means the sample loaded; any other status keeps beeps off.
        mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> mLoaded = status == 0);
        mBeepId = mSoundPool.load(context, R.raw.beep, 1);
    }

    public void play() {
        if (mLoaded) {
            mSoundPool.play(mBeepId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void onDestroy() {
        // Cleared first so that a play after release does nothing.
        mLoaded = false;
        mSoundPool.release();
    }
}
