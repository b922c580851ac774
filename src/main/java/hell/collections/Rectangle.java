/*
 * An integer rectangle stored as left, top, right and bottom edges, with right kept no lower than
 * left and bottom no lower than top, so width and height are never negative. It answers geometry
 * queries and round-trips through a space-separated string (flattenToString, unflattenFromString)
 * and an Android Parcel (writeToParcel, CREATOR). Both use the order left, top, right, bottom, and
 * both rebuild through the four-int constructor, so restored values are clamped the same way.
 */
package hell.collections;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Rectangle implements Parcelable {

    /**
     * Returns null unless the text is exactly four space-separated, optionally negative integers;
     * a digit run too large for an int makes Integer.parseInt throw. Values pass through the
     * clamping constructor, so "5 0 1 0" yields Rect(5, 0 - 5, 0).
     */
    public static Rectangle unflattenFromString(String str) {
        Matcher matcher = FLATTENED_PATTERN.matcher(str);
        if (!matcher.matches())
            return null;
        return new Rectangle(Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(4)));
    }

    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    private static final Pattern FLATTENED_PATTERN = Pattern.compile(
            "(-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+)");

    /**
     * An inverted edge collapses onto its opposite instead of being swapped: (10, 0, 4, 8) becomes
     * (10, 0, 10, 8), a zero-width rectangle.
     */
    public Rectangle(int aLeft, int aTop, int aRight, int aBottom) {
        mLeft = aLeft;
        mTop = aTop;

        if(aRight < aLeft)
            aRight = aLeft;

        if(aBottom < aTop)
            aBottom = aTop;

        mRight = aRight;
        mBottom = aBottom;
    }

    public Rectangle(@NonNull Rectangle aRectangle) {
        this(aRectangle.getLeft(), aRectangle.getTop(), aRectangle.getRight(), aRectangle.getBottom());
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getRight() {
        return mRight;
    }

    public int getBottom() {
        return mBottom;
    }

    @Override
    public boolean equals(Object aObject) {
        if (this == aObject) return true;
        if (aObject == null || !(aObject instanceof Rectangle)) return false;
        Rectangle r = (Rectangle) aObject;
        return (getLeft() == r.getLeft() && getTop() == r.getTop() && getRight() == r.getRight() &&
                getBottom() == r.getBottom());
    }

    @Override
    public int hashCode() {
        int result = getLeft();
        result = 31 * result + getTop();
        result = 31 * result + getRight();
        result = 31 * result + getBottom();
        return result;
    }

    @Override
    public String toString() {
        return "Rect(" + getLeft() + ", " + getTop() + " - " + getRight() + ", " + getBottom() + ")";
    }

    public String flattenToString() {
        return String.valueOf(getLeft()) + ' '
                + getTop() + ' '
                + getRight() + ' '
                + getBottom();
    }

    /**
     * Because the constructor clamps, this is true exactly when width or height is zero, e.g. (2,
     * 2, 2, 5).
     */
    public final boolean isEmpty() {
        return getLeft() >= getRight() || getTop() >= getBottom();
    }

    public final int getWidth() {
        return getRight() - getLeft();
    }

    public final int getHeight() {
        return getBottom() - getTop();
    }

    /**
     * Addition binds tighter than the shift, so this is (left + right) >> 1, which rounds toward
     * negative infinity: left -3, right 0 gives -2.
     */
    public final int getCenterX() {
        return getLeft() + getRight() >> 1;
    }

    public final int getCenterY() {
        return getTop() + getBottom() >> 1;
    }

    /**
     * The sum is taken in int before scaling, so (1, 0, 4, 0) gives 2.5.
     */
    public final float getExactCenterX() {
        return (getLeft() + getRight()) * 0.5f;
    }

    public final float getExactCenterY() {
        return (getTop() + getBottom()) * 0.5f;
    }

    /**
     * Right and bottom edges are excluded: (0, 0, 10, 10) contains (9, 9) but not (10, 5), and an
     * empty rectangle contains no point.
     */
    public boolean contains(int aX, int aY) {
        return aX >= getLeft() && aX < getRight() && aY >= getTop() && aY < getBottom();
    }

    /**
     * Inverted arguments are rejected rather than clamped; otherwise edges are inclusive, so a
     * rectangle contains itself.
     */
    public boolean contains(int aLeft, int aTop, int aRight, int aBottom) {
        if (aLeft > aRight || aTop > aBottom)
            return false;

        return getLeft() <= aLeft && getTop() <= aTop && getRight() >= aRight &&
                getBottom() >= aBottom;
    }

    public boolean contains(Rectangle aRectangle) {
        return getLeft() <= aRectangle.getLeft() && getTop() <= aRectangle.getTop() &&
                getRight() >= aRectangle.getRight() && getBottom() >= aRectangle.getBottom();
    }

    /**
     * Comparisons are strict, so rectangles that only share an edge, like (0, 0, 5, 5) and (5, 0,
     * 10, 5), do not intersect, while a zero-size rectangle strictly inside this one does.
     */
    public boolean intersects(int aLeft, int aTop, int aRight, int aBottom) {
        if (aLeft > aRight || aTop > aBottom)
            return false;

        return getLeft() < aRight && aLeft < getRight() && getTop() < aBottom && aTop < getBottom();
    }

    public boolean intersects(Rectangle aRectangle) {
        return getLeft() < aRectangle.getRight() && aRectangle.getLeft() < getRight() && getTop() <
                aRectangle.getBottom() && aRectangle.getTop() < getBottom();
    }

    /**
     * @param aRectangle - rectangle to calculate intersection with
     * @return - rectangle of intersection if there is intersection or
     * an empty rectangle with size == 0 placed at the computed
     * top-left corner
     */
    public Rectangle intersection(Rectangle aRectangle) {
        int resLeft = Math.max(getLeft(), aRectangle.getLeft());
        int resTop = Math.max(getTop(), aRectangle.getTop());

        int resRight = Math.min(getRight(), aRectangle.getRight());
        int resBottom = Math.min(getBottom(), aRectangle.getBottom());

        // With no overlap the result starts at (resLeft, resTop). Right and bottom are then
        // set to left and top, giving a zero-size rectangle there. Touching edges (resLeft
        // == resRight) fall through and also give zero size.
        if(resLeft > resRight || resTop > resBottom) {
            // Clamping alone would fix only one axis: for (0, 0, 4, 4) and (6, 1, 9, 3) the bounds
            // are 6, 1, 4, 3, and passing them on would give (6, 1, 6, 3) with height 2.
            return new Rectangle(resLeft, resTop, resLeft, resTop);
        }

        return new Rectangle(resLeft, resTop, resRight, resBottom);
    }

    public static final Creator<Rectangle> CREATOR = new Creator<Rectangle>() {
        @Override
        public Rectangle createFromParcel(Parcel in) {
            int left = in.readInt();
            int top = in.readInt();
            int right = in.readInt();
            int bottom = in.readInt();
            return new Rectangle(left, top, right, bottom);
        }

        @Override
        public Rectangle[] newArray(int aSize) {
            return new Rectangle[aSize];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aOut, int aFlags) {
        // The write order must match the read order in CREATOR, or unparcelled edges get swapped.
        aOut.writeInt(getLeft());
        aOut.writeInt(getTop());
        aOut.writeInt(getRight());
        aOut.writeInt(getBottom());
    }
}
