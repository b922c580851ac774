// Stand-in for com.google.android.gms.fitness.data.Value of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

/**
 * The value of one field of a data point; unset until a value is given.
 */
public final class Value {
    private boolean set;
    private float floatValue;

    Value() {
    }

    public void setFloat(float value) {
        floatValue = value;
        set = true;
    }
}
