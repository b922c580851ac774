/*
 * Supplies the main-menu entry for the workout plan, with a fixed caption, the workout drawable,
 * white text and no deep link. A tap starts WorkoutPlanActivity in a new task.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.workoutplan.WorkoutPlanActivity;

/**
 * Starts Workout Plan activity
 */
public class WorkoutPlanMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "workout";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return "Workout Plan";
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        Intent i = new Intent(activity, WorkoutPlanActivity.class);
        // setFlags overwrites any earlier flags, so NEW_TASK is the only one left on the intent.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
