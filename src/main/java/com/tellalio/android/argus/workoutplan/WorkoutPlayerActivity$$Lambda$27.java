/*
 * Routes the MediaPlayer prepared callback to the activity, together with a list captured at
 * creation. onPrepared passes _lambda$loadFTExerciseAtIndex$712 that list first and the ready
 * player second.
 */
package com.tellalio.android.argus.workoutplan;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

import java.util.ArrayList;

final class WorkoutPlayerActivity$$Lambda$27 implements OnPreparedListener {
    private final WorkoutPlayerActivity arg$1;
    /**
     * The list is held by reference with no copy made here. The handler works on whatever the list
     * contains when the player becomes prepared.
     */
    private final ArrayList arg$2;

    private WorkoutPlayerActivity$$Lambda$27(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        this.arg$1 = workoutPlayerActivity;
        this.arg$2 = arrayList;
    }

    private static OnPreparedListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        return new WorkoutPlayerActivity$$Lambda$27(workoutPlayerActivity, arrayList);
    }

    /**
     * Each call binds the given activity and list into a new listener. The list keeps its place as
     * the first value forwarded.
     */
    public static OnPreparedListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        return new WorkoutPlayerActivity$$Lambda$27(workoutPlayerActivity, arrayList);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.arg$1._lambda$loadFTExerciseAtIndex$712(this.arg$2, mediaPlayer);
    }
}
