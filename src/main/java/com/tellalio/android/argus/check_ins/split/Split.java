/*
 * Holds one split's distance, start time, duration and bar fraction, and derives speed and pace
 * from them with guards against zero.
 */
package com.tellalio.android.argus.check_ins.split;

/**
 * This class represents split. It contains distance, start timestamp,
 * duration and percent of split.
 * 
 * 
 */
public class Split {

	private double distance;

	private long startTimeStamp;

	private long durationInSeconds;

	private float percent;

	public double getSpeed() {

		// A zero duration yields 0 instead of dividing by zero; for example, 1000 over 250 seconds
		// gives 4.0 per second.
		return durationInSeconds == 0 ? 0 : distance / durationInSeconds;

	}

	public double getPace() {

		// Gives seconds per distance unit; a zero distance yields 0, so an empty split never
		// produces infinity.
		return distance != 0 ? durationInSeconds / distance : 0;

	}

	public void setDistance(double distance) {
		this.distance = distance;

	}

	public void setStartTimeStamp(long startTimeStamp) {
		this.startTimeStamp = startTimeStamp;

	}

	public void setDurationInSeconds(long durationInSeconds) {
		this.durationInSeconds = durationInSeconds;

	}

	public void setPercent(float percent) {
		this.percent = percent;

	}

	public double getDistance() {
		return distance;
	}

	public long getStartTimeStamp() {
		return startTimeStamp;
	}

	public long getDurationInSeconds() {
		return durationInSeconds;
	}

	public float getPercent() {
		// The fraction is stored as given and returned scaled to a percentage, for example 0.75
		// returns 75.
		return percent * 100;
	}

}
