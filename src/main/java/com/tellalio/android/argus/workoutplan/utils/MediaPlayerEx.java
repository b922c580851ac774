/*
 * Extends MediaPlayer with its own record of the playback state, so that pause, resume and stop
 * call only the platform methods allowed in that state. It remembers the last file path and
 * playback position. resumePlayBack uses these to reload the file and seek back after a stop,
 * reset or error. The instance is its own completion and error listener and passes completion on
 * to an optional outside listener.
 */
package com.tellalio.android.argus.workoutplan.utils;

import android.media.MediaPlayer;

import com.tellalio.android.argus.utils.Log;

import java.io.IOException;

public class MediaPlayerEx extends MediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = MediaPlayerEx.class.getSimpleName();

	private static final float MAX_VOL = 1.0f;
	private static final int SEEK_TO_BEGINNING = 0;

	private enum MediaPlayerState {
		IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR
	}

	/**
	 * Kept in step by hand: each platform call here is followed by setting the matching state,
	 * since MediaPlayer offers no public getter for its state.
	 */
	private MediaPlayerState currentState = MediaPlayerState.IDLE;

	private OnCompletionListener onMediaCompletionListener;
	private String lastPlayedFilePath;
	/**
	 * Position in milliseconds to resume from. It is set to the seek time on load and to the
	 * current position on each pause or stop.
	 */
	private Integer lastPlayedFileDur;

	public MediaPlayerEx() {
		super();
		setOnCompletionListener(this);
		setOnErrorListener(this);
		currentState = MediaPlayerState.IDLE;
	}

	public void setOnMediaCompletionListener(OnCompletionListener onMediaCompletionListener) {
		this.onMediaCompletionListener = onMediaCompletionListener;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		currentState = MediaPlayerState.COMPLETED;
		if (onMediaCompletionListener != null)
			onMediaCompletionListener.onCompletion(mp);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		currentState = MediaPlayerState.ERROR;
		stopPlayBack();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

    public void playFile(String filePath) throws IOException {
        playFile(filePath, 0);
    }
	/**
	 *
	 * @param filePath
	 * @param mSecSeekTime
	 * @throws IOException
	 */
	public void playFile(String filePath, int mSecSeekTime) throws IOException {
		if (filePath == null || filePath.length() == 0)
			return;
        changeTrack(filePath, mSecSeekTime);
		if (mSecSeekTime > 0) {
            seekTo(mSecSeekTime);
        }
        start();
        currentState = MediaPlayerState.STARTED;
	}

    public void changeTrack(String filePath) throws IOException {
        changeTrack(filePath, 0);
    }

    private void changeTrack(String filePath, int mSecSeekTime) throws IOException {
        // Stopping first brings the player back to IDLE, where setDataSource is allowed.
        stopPlayBack();
        if (filePath == null || filePath.length() == 0)
            return;

        setDataSource(filePath);
        setVolume(MAX_VOL, MAX_VOL);
        prepare();
        lastPlayedFilePath = filePath;
        lastPlayedFileDur = mSecSeekTime;
        currentState = MediaPlayerState.PREPARED;
    }

	public boolean resumePlayBack() {
		// Returns false if already playing. PREPARED or PAUSED simply start. Any other state
		// reloads the last file at the saved position.
		switch (currentState) {
			case STARTED : {
				break;
			}
			case PREPARED:
			case PAUSED: {
				start();
				currentState = MediaPlayerState.STARTED;
				return true;
			}
			default : {
				// stopPlayBack saves the current position before resetting, so playback continues
				// from where it was.
				stopPlayBack();
				try {
					playFile(lastPlayedFilePath, lastPlayedFileDur);
					return true;
				} catch (IOException e) {
					Log.e(TAG, "IOException", e);
				}
			}
		}
		return false;
	}

	public void pausePlayBack() {
		// The position is not read in ERROR, where getCurrentPosition is not valid, nor in IDLE,
		// where it would overwrite the saved position with zero.
		if (currentState != MediaPlayerState.ERROR && currentState != MediaPlayerState.IDLE)
			lastPlayedFileDur = getCurrentPosition();
		switch (currentState) {
			case STARTED:
			case PAUSED:
			case COMPLETED: {
				pause();
				currentState = MediaPlayerState.PAUSED;
				break;
			}
			default: {
				reset();
				currentState = MediaPlayerState.IDLE;
			}
		}
	}

	public void stopPlayBack() {
		if (currentState != MediaPlayerState.ERROR && currentState != MediaPlayerState.IDLE)
			lastPlayedFileDur = getCurrentPosition();
		switch (currentState) {
			case STARTED:
			case PREPARED:
			case PAUSED:
			case COMPLETED:
			case STOPPED: {
				stop();
				currentState = MediaPlayerState.STOPPED;
			}
		}
		// Reset runs whatever the state, so the player always ends in IDLE, ready for a new data
		// source.
		reset();
		currentState = MediaPlayerState.IDLE;
	}
}
