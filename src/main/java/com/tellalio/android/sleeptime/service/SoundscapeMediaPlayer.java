/*
 * Wraps one Android MediaPlayer that streams a soundscape from a URL, preparing it asynchronously
 * and starting playback once preparation finishes. A shared stop flag lets stop() cancel a start
 * that is still waiting on preparation, and failures are passed to the caller's Runnable.
 */
package com.tellalio.android.sleeptime.service;

import android.media.MediaPlayer;

import java.io.IOException;

public class SoundscapeMediaPlayer {
    private final MediaPlayer mediaPlayer;
    /**
     * Set by stop() and cleared by startAndPlayTrack(); the prepared listener reads it.
     */
    private boolean askedToStop;

    public SoundscapeMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        askedToStop = false;

    }

    public void release() {
        mediaPlayer.release();
    }


    public void stop() {
        askedToStop = true;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }


    public void startAndPlayTrack(String itemUrl, Runnable onError) {
        askedToStop = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Returns the player to the idle state, because MediaPlayer only accepts setDataSource
        // there.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(itemUrl);
            // Start only if stop() was not called while preparing
            mediaPlayer.setOnPreparedListener(player -> {
                if (!askedToStop) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                onError.run();
                // Returning true marks the error as handled, so MediaPlayer does not also call a
                // completion listener.
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // IOException from setDataSource reaches onError here; asynchronous preparation
            // failures reach it through the error listener.
            e.printStackTrace();
            onError.run();
        }

    }

    public void setVolume(float volume) {
        // Applies one gain to both left and right channels.
        this.mediaPlayer.setVolume(volume, volume);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }
}
