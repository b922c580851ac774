/*
 * Bridges MediaPlayer playback completion to the activity. An instance holds one
 * WorkoutPlayerActivity and forwards each onCompletion call, with the player that finished, to its
 * _lambda$new$688 method.
 */
package com.tellalio.android.argus.workoutplan;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

final class WorkoutPlayerActivity$$Lambda$1 implements OnCompletionListener {
    /**
     * The activity that receives every forwarded event. It is fixed at construction and never
     * replaced.
     */
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$1(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static OnCompletionListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$1(workoutPlayerActivity);
    }

    /**
     * Each call builds a new listener bound to the given activity, so two calls never share an
     * instance.
     */
    public static OnCompletionListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$1(workoutPlayerActivity);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.arg$1._lambda$new$688(mediaPlayer);
    }
}
