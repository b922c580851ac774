package com.tellalio.android.argus.goals;

/**
 * One mark on the dotted seek bar: the index of the step it sits on and what is shown there.
 */
public class DottedSeekBarElement<T> {

    /**
     * The index of the step the mark sits on, not a pixel offset; value is only carried.
     */
    private final int position;
    private final T value;

    public DottedSeekBarElement(int position, T value) {
        this.position = position;
        this.value = value;
    }

    public int getPosition() {
        return position;
    }

    public T getValue() {
        return value;
    }
}
