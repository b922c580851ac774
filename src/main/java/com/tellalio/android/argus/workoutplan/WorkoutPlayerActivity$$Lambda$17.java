/*
 * Routes the MediaPlayer prepared callback to the activity, along with a list captured at
 * creation. onPrepared hands _lambda$loadExerciseAtIndex$698 that list first and then the player
 * that became ready.
 */
package com.tellalio.android.argus.workoutplan;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

import java.util.ArrayList;

final class WorkoutPlayerActivity$$Lambda$17 implements OnPreparedListener {
    private final WorkoutPlayerActivity arg$1;
    /**
     * This is a raw ArrayList held by reference, and no copy is made here. The handler therefore
     * sees the list's contents as they stand when preparation completes.
     */
    private final ArrayList arg$2;

    private WorkoutPlayerActivity$$Lambda$17(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        this.arg$1 = workoutPlayerActivity;
        this.arg$2 = arrayList;
    }

    private static OnPreparedListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        return new WorkoutPlayerActivity$$Lambda$17(workoutPlayerActivity, arrayList);
    }

    /**
     * Each call binds the given activity and list into a new listener. The list argument keeps its
     * position as the first value passed on.
     */
    public static OnPreparedListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        return new WorkoutPlayerActivity$$Lambda$17(workoutPlayerActivity, arrayList);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.arg$1._lambda$loadExerciseAtIndex$698(this.arg$2, mediaPlayer);
    }
}
