/*
 * Extends Android's Pair with a third value, so three related values can be carried, compared and
 * hashed together as one object.
 */
package com.tellalio.android.argus.utils;

import android.util.Pair;

public class Triplet<F,S,T> extends Pair<F,S> {
    // Members
    public final T third;

    //C'tor
    public Triplet(F first, S second, T third) {
        super(first, second);
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        // Only another Triplet can be equal. first and second are checked by Pair.equals and again
        // here, and a null member matches only null.
        return this == o || o instanceof Triplet && super.equals(o) &&
                (first == null ? ((Triplet) o).first == null : first.equals(((Triplet) o).first)) &&
                (second == null ? ((Triplet) o).second == null : second.equals(((Triplet) o).second)) &&
                (third == null ? ((Triplet) o).third == null : third.equals(((Triplet) o).third));
    }

    @Override
    public int hashCode() {
        int hashCode = super.hashCode();
        hashCode = 31 * hashCode + (first == null ? 0 : first.hashCode());
        hashCode = 31 * hashCode + (second == null ? 0 : second.hashCode());
        return 31 * hashCode + (third == null ? 0 : third.hashCode());
    }
}
