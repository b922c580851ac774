// Stand-in for com.google.android.gms.fitness.data.Field of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

/**
 * A named field of a data type.
 */
public final class Field {
    public static final Field FIELD_BPM = new Field("bpm");

    final String name;

    private Field(String name) {
        this.name = name;
    }
}
