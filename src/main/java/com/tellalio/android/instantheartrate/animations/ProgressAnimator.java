package com.tellalio.android.instantheartrate.animations;

import android.os.Handler;

import com.tellalio.android.argus.utils.Log;

/**
 * Steps a ProgressMeter one progressStep at a time towards desiredProgress, re-posting itself on
 * the meter's animation handler until the two are equal.
 */
public class ProgressAnimator implements Runnable {

	/**
	 * Log tag.
	 */
	private static final String LOG_TAG = "ProgressAnimator";
	/**
	 * Indicates that an animation has started.
	 */
	public static final int ANIMATION_STARTED = 0x00000100;
	/**
	 * Indicates that an animation has finished.
	 */
	public static final int ANIMATION_ENDED = 0x00000101;
	
	/**
	 * The time (in ms) between two step of the progress animation.
	 */
	private int animationStepDelay = 100;
	/**
	 * {@link ProgressMeter} to which this {@link ProgressAnimator} is attached. 
	 */
	private ProgressMeter progressMeter;
	/**
	 * Progress meter's {@link Handler}.
	 */
	private Handler handler;
	/**
	 * The progress that the {@link ProgressAnimator} should reach at the end of the animation.
	 */
	private int desiredProgress;
	/**
	 * Is the animation still running?
	 */
	private boolean running = false;
	
	/**
	 * The step by which we increase/decrease the progress until it reaches the desired progress.
	 */
	private int progressStep = 1;

	/**
	 * Constructs a new {@link ProgressAnimator} that will use the specified {@link ProgressMeter}.
	 * @param progressMeter - the progress meter to animate.
	 */
	public ProgressAnimator(ProgressMeter progressMeter) {
		// check if a null progress meter is specified
		if (progressMeter == null) throw new NullPointerException("You can't initialize a new ProgressAnimator withouth a ProgressMeter!");
		
		// set the progress meter
		this.progressMeter = progressMeter;
	}

	/**
	 * Sets the desired progress for the progress animator.
	 * @param desiredProgress - the desired progress. 
	 */
	public void setDesiredProgress(int desiredProgress) {
		// set the desired progress and validate it
		if (desiredProgress < progressMeter.getProgressMin())
			this.desiredProgress = progressMeter.getProgressMin(); 
		else if (desiredProgress > progressMeter.getProgressMax())
			this.desiredProgress = progressMeter.getProgressMax();
		else
			this.desiredProgress = desiredProgress;
	}
	
	/**
	 * Sets the time (in ms) between two step of the progress animation.
	 * @param animationStepDelay - the delay between two step of the progress animation
	 */
	public void setAnimationStepDelay(int animationStepDelay) {
		this.animationStepDelay = animationStepDelay;
	}

	/**
	 * Aborts the current progress animation.
	 */
	public void abort() {
		// running only becomes true once run() has taken a step, so an abort right after start()
		// removes nothing.
		if (running) {
			try {
				// handler is only assigned in start(); the catch also covers aborting an animator
				// that was never started.
				this.handler.removeCallbacks(this);
			} catch(Exception ex) {
				Log.e(LOG_TAG, "error aborting animation", ex);
			}
		}
	}

	/**
	 * Gets a value indicating whether the progress animation is running.
	 * @return true if the progress animation is running. false otherwide.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Starts the progress animation.
	 */
	public void start() {
		// get the handler
		handler = progressMeter.getAnimationHandler();

		// send the start message
		handler.sendEmptyMessage(ANIMATION_STARTED);
		
		// start the animation
		handler.post(this);
	}

	/**
	 * Ends only on exact equality; with a progressStep above 1 the progress could step past
	 * desiredProgress and then swing back and forth.
	 */
	@Override
	public void run() {
		// check if we've finished animating
		if (progressMeter.getProgress() == desiredProgress) {
			// remove pending callbacks
			handler.removeCallbacks(this);
			
			// set the flag
			running = false;
			
			// we've finished, send a finished message
			handler.sendEmptyMessage(ANIMATION_ENDED);
		} else {
			// the animation is running
			running = true;
			
			// move the progress one step towards the desired progress
			if(progressMeter.getProgress() < desiredProgress) {
				// No clamp here; setDesiredProgress keeps the target inside the meter's min and
				// max, which holds while progressStep is 1.
				progressMeter.setProgress(progressMeter.getProgress() + progressStep);
			}
			else {
				progressMeter.setProgress(progressMeter.getProgress() - progressStep);
			}

			// schedule our next call
			handler.postDelayed(this, this.animationStepDelay);
		}
	}
}
