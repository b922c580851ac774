/*
 * An ArrayList that keeps its elements ordered by a required comparator and refuses any element
 * that compares equal to one already added. add() binary-searches for the insertion point, and
 * indexOf, contains and remove use the same binary search, so they match by comparator result
 * rather than equals. Positional insertion and set throw, since they could break the ordering.
 */
package com.tellalio.android.argus.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SortedList <E> extends ArrayList<E> {

    private Comparator<E> mComparator;

    public SortedList(@NonNull Comparator<E> comparator, int capacity) {
        super(capacity);
        init(comparator);
    }

    public SortedList(@NonNull Comparator<E> comparator) {
        init(comparator);
    }

    public SortedList(@NonNull Comparator<E> comparator, Collection<? extends E> collection) {
        super(collection);
        init(comparator);
    }

    private void init(Comparator<E> comparator) {
        if (comparator == null) {
            throw new NullPointerException("Comparator cannot be null!");
        }
        mComparator = comparator;
        // Orders elements copied in by the collection constructor; the list is empty for the other
        // constructors.
        Collections.sort(this, mComparator);
    }

    @Override
    public boolean add(E object) {
        boolean result = false;
        // A null element is refused and add returns false.
        if (object != null) {
            int index = Collections.binarySearch(this, object, mComparator);
            if (index < 0) {
                result = true;
                // binarySearch returns minus the insertion point minus one when absent; e.g. -3
                // becomes |-3 + 1| = 2, so the object goes in at index 2. A non-negative result
                // means an equal element exists, and add returns false.
                index = Math.abs(index + 1);
                super.add(index, object);
            }
        }
        return result;
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean result = false;
        if (collection != null && !collection.isEmpty()) {
            for (E e : collection) {
                // Once any element is added the result stays true, so addAll reports whether at
                // least one element went in.
                if (add(e) || result) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean addAll(int location, Collection<? extends E> collection) {
        throw new UnsupportedOperationException(
                "addAll(int, Collection<? extends E>) is not supported in SortedList!");
    }

    @Override
    public void add(int location, E object) {
        throw new UnsupportedOperationException(
                "add(int, E) is not supported in SortedList!");
    }

    @Override
    public boolean contains(Object object) {
        boolean result = false;
        if (object != null) {
            // Containment is decided by the comparator, not by equals.
            result = indexOf(object) >= 0;
        }
        return result;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        boolean result = true;
        if (collection != null && !collection.isEmpty()) {
            for (Object e : collection) {
                // Once one element is missing the result stays false; a null or empty collection
                // yields true.
                if (contains(e) && result) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean remove(Object object) {
        boolean result = false;
        if (object != null) {
            @SuppressWarnings("unchecked")
            E e = (E)object;
            int index = indexOf(e);
            if (index >= 0) {
                // The int argument selects ArrayList.remove(int), not this method, so there is no
                // recursion.
                remove(index);
                result = true;
            }
        }
        return result;
    }

    @Override
    public int indexOf(Object object) {
        // When absent this returns a negative value, not necessarily -1, so callers test for >= 0.
        return Collections.binarySearch(this, (E) object, mComparator);
    }

    @Override
    public int lastIndexOf(Object object) {
        // Binary search yields a single matching position, so this gives the same answer as
        // indexOf.
        return indexOf(object);
    }

    @Override
    public E set(int location, E object) {
        throw new UnsupportedOperationException(
                "SortedList does not support set operation!");
    }

    public Comparator<E> getComparator() {
        return mComparator;
    }

    @Override
    public Object clone() {
        try {
            // ArrayList.clone gives a new backing array holding the same element references, and
            // the copy shares the comparator.
            SortedList<E> newInstance = (SortedList<E>)super.clone();
            newInstance.mComparator = mComparator;
            return newInstance;
        } catch (Throwable e) {
            throw new AssertionError();
        }
    }


}
