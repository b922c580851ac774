// Stand-in for com.google.android.gms.fitness.data.Value of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

/**
 * The value of one field of a data point, in the field's format; unset until a value is given.
 */
public final class Value {
    private final int format;
    private boolean set;
    private float floatValue;
    private int intValue;

    Value(int format) {
        this.format = format;
    }

    public void setFloat(float value) {
        checkFormat(Field.FORMAT_FLOAT);
        floatValue = value;
        set = true;
    }

    public void setInt(int value) {
        checkFormat(Field.FORMAT_INT32);
        intValue = value;
        set = true;
    }

    public int asInt() {
        checkFormat(Field.FORMAT_INT32);
        return intValue;
    }

    private void checkFormat(int expected) {
        if (format != expected) {
            throw new IllegalStateException("Value is not in " + (expected == Field.FORMAT_INT32 ? "int" : "float") + " format");
        }
    }
}
