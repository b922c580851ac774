/*
 * Plain serializable holder for one numbered exercise step, with its text and image file name.
 */
package com.tellalio.android.argus.workoutplan.data.programs;

import java.io.Serializable;

public class DataExerciseStep implements Serializable {

    public String description;
    public String imageName;
    public Integer step;
}
