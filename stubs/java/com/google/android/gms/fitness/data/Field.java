// Stand-in for com.google.android.gms.fitness.data.Field of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

/**
 * A named field of a data type, with the format of its values.
 */
public final class Field {
    static final int FORMAT_INT32 = 1;
    static final int FORMAT_FLOAT = 2;

    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);

    final String name;
    final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }
}
