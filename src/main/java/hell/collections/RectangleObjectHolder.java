/*
 * Pairs an object with the rectangle that places it in a SpatialTree. Equality and hashing use
 * only the rectangle, so holders with equal rectangles but different objects match each other in
 * the tree's contains and remove.
 */
package hell.collections;

import android.support.annotation.NonNull;

public final class RectangleObjectHolder<T> {
    private Rectangle mRectangle;
    private T mObject;

    public RectangleObjectHolder(int aX, int aY, int aWidth, int aHeight, T aObject) {
        // A negative width or height is clamped to zero by Rectangle.
        this(new Rectangle(aX, aY, aX + aWidth, aY + aHeight), aObject);
    }

    public RectangleObjectHolder(@NonNull Rectangle aRectangle, @NonNull T aObject) {
        mRectangle = aRectangle;
        mObject = aObject;
    }

    public Rectangle getRectangle() {
        return mRectangle;
    }

    public T getObject() {
        return mObject;
    }

    @Override
    public boolean equals(Object aObject) {
        if(this == aObject)
            return true;
        if(aObject == null || !(aObject instanceof RectangleObjectHolder))
            return false;

        return getRectangle().equals(((RectangleObjectHolder) aObject).getRectangle());
    }

    @Override
    public int hashCode() {
        return getRectangle().hashCode();
    }
}
