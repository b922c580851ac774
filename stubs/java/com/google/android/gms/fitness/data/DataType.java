// Stand-in for com.google.android.gms.fitness.data.DataType of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

/**
 * A kind of fitness data: its name and the fields each of its points holds.
 */
public final class DataType {
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", Field.FIELD_BPM);
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);

    final String name;
    final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Arrays.asList(fields);
    }
}
