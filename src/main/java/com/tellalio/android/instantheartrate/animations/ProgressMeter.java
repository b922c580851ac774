/*
 * Declares what an animated progress display offers: a readable and settable progress value with
 * min and max limits, a Handler for animation messages, and animation requests.
 */
package com.tellalio.android.instantheartrate.animations;

import android.os.Handler;

public interface ProgressMeter {
	void setProgress(int progress);
	int getProgress();
	Handler getAnimationHandler();
	void setAnimationHandler(Handler animationHandler);
	int getProgressMax();
	int getProgressMin();
	void increaseProgress(int progressIncrement);
	void animateIncreasingly(int progressIncrement);
	void animate(int desiredProgress, boolean setProgressOnComplete);
}
