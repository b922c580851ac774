/*
 * Links MediaPlayer completion to the activity. Each time playback completes, the stored
 * WorkoutPlayerActivity receives the finished player through its _lambda$loadExerciseVideo$699
 * method.
 */
package com.tellalio.android.argus.workoutplan;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

final class WorkoutPlayerActivity$$Lambda$18 implements OnCompletionListener {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$18(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static OnCompletionListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$18(workoutPlayerActivity);
    }

    /**
     * Each call returns a new completion listener bound to the given activity. Registering
     * listeners from separate calls registers separate objects.
     */
    public static OnCompletionListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$18(workoutPlayerActivity);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.arg$1._lambda$loadExerciseVideo$699(mediaPlayer);
    }
}
