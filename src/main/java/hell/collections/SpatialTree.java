/*
 * Indexes rectangle-bound objects in a tree of SpatialTreeNode instances under a fixed root
 * rectangle, with collection-style add, remove, contains, retain and size plus a rectangle query.
 * The single-object operations check the holder with isValid first, so only holders whose
 * rectangle lies inside the root rectangle, edges included, reach the nodes that way. How each
 * node's rectangle is divided into children is delegated to a SpacePartitioner; three four-way
 * strategies are provided.
 */
package hell.collections;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Spatial tree of rectangle-bound objects whose space is split
 * by a pluggable SpacePartitioner.
 * <p/>
 * Note : this class is not thread-safe.
 */
public class SpatialTree<T> {

    /**
     * split returns a node's child rectangles, or null or an empty array when the rectangle is too
     * small, after which that node stops trying to split until cleared.
     */
    public static interface SpacePartitioner {
        Rectangle[] split(Rectangle aRect);

        int splitLength();
    }

    /**
     * Halves both axes into four quadrants, giving odd remainders to the right and bottom ones:
     * (0, 0, 5, 3) yields (0, 0, 2, 1), (2, 0, 5, 1), (0, 1, 2, 3) and (2, 1, 5, 3).
     */
    public static class QuadTreeByXYSpacePartitioner implements SpacePartitioner {
        @Override
        public Rectangle[] split(Rectangle aRect) {
            int halveWidth = aRect.getWidth() >> 1;// >> 1 halves the value
            int halveHeight = aRect.getHeight() >> 1;

            // A width or height below 2 halves to zero, so such a rectangle is not split.
            if (halveWidth <= 0 || halveHeight <= 0) // can't split by X or Y
                return null;

            int midX = aRect.getLeft() + halveWidth;
            int midY = aRect.getTop() + halveHeight;

            Rectangle[] children = new Rectangle[4];

            children[0] = new Rectangle(aRect.getLeft(), aRect.getTop(), midX, midY);
            children[1] = new Rectangle(midX, aRect.getTop(), aRect.getRight(), midY);
            children[2] = new Rectangle(aRect.getLeft(), midY, midX, aRect.getBottom());
            children[3] = new Rectangle(midX, midY, aRect.getRight(), aRect.getBottom());
            return children;
        }

        @Override
        public int splitLength() {
            return 4;
        }
    }

    /**
     * Cuts the width into four full-height strips at a quarter, the center, and center plus a
     * quarter: width 10 from 0 gives edges 0, 2, 5, 7, 10. Widths below 4 are not split.
     */
    public static class QuadTreeByXSpacePartitioner implements SpacePartitioner {
        @Override
        public Rectangle[] split(Rectangle aRect) {
            int quadWidth = aRect.getWidth() >> 2; // /4

            if (quadWidth <= 0)
                return null;

            int quad1X = aRect.getLeft() + quadWidth;
            int midX = aRect.getCenterX();
            int quad2X = midX + quadWidth;

            Rectangle[] children = new Rectangle[4];

            children[0] = new Rectangle(aRect.getLeft(), aRect.getTop(), quad1X, aRect.getBottom());
            children[1] = new Rectangle(quad1X, aRect.getTop(), midX, aRect.getBottom());
            children[2] = new Rectangle(midX, aRect.getTop(), quad2X, aRect.getBottom());
            children[3] = new Rectangle(quad2X, aRect.getTop(), aRect.getRight(), aRect.getBottom());
            return children;
        }

        @Override
        public int splitLength() {
            return 4;
        }
    }

    /**
     * Same scheme on the vertical axis, giving four full-width bands; heights below 4 are not
     * split.
     */
    public static class QuadTreeByYSpacePartitioner implements SpacePartitioner {
        @Override
        public Rectangle[] split(Rectangle aRect) {
            int quadHeight = aRect.getHeight() >> 2; // /4

            if (quadHeight <= 0)
                return null;

            int quad1Y = aRect.getTop() + quadHeight;
            int midY = aRect.getCenterY();
            int quad2Y = midY + quadHeight;

            Rectangle[] children = new Rectangle[4];

            children[0] = new Rectangle(aRect.getLeft(), aRect.getTop(), aRect.getRight(), quad1Y);
            children[1] = new Rectangle(aRect.getLeft(), quad1Y, aRect.getRight(), midY);
            children[2] = new Rectangle(aRect.getLeft(), midY, aRect.getRight(), quad2Y);
            children[3] = new Rectangle(aRect.getLeft(), quad2Y, aRect.getRight(), aRect.getBottom());
            return children;
        }

        @Override
        public int splitLength() {
            return 4;
        }
    }

    private SpatialTreeNode<T> mRootNode;

    public SpatialTree(Rectangle aQuadTreeRect, int aPreferredMaxChildrenPerNode, int aMaxLevelsCount) {
        this(aQuadTreeRect, aPreferredMaxChildrenPerNode, aMaxLevelsCount, new QuadTreeByXYSpacePartitioner());
    }

    /**
     * The root is level 0 and a node at level aMaxLevelsCount never splits, so aMaxLevelsCount is
     * how many levels may exist below the root. The per-node count is only a preference: nodes
     * hold more when they cannot split or when objects straddle child edges.
     */
    public SpatialTree(Rectangle aQuadTreeRect, int aPreferredMaxChildrenPerNode, int aMaxLevelsCount, SpacePartitioner aSpacePartitioner) {
        if (aQuadTreeRect == null)
            throw new NullPointerException("aQuadTreeRect argument cannot be null!");

        if (aSpacePartitioner == null)
            throw new NullPointerException("aQuadTreeRectSplitter argument cannot be null!");

        if (aPreferredMaxChildrenPerNode < 1)
            throw new IllegalArgumentException("Invalid value of aPreferredMaxChildrenPerNode argument!");

        if (aMaxLevelsCount < 1)
            throw new IllegalArgumentException("Invalid value of aMaxLevelsCount argument!");

        mRootNode = new SpatialTreeNode<>(null, new Rectangle(aQuadTreeRect), 0, aMaxLevelsCount,
                aPreferredMaxChildrenPerNode, aSpacePartitioner);
    }

    protected boolean isValid(RectangleObjectHolder<T> aObject) {
        if (aObject == null)
            return false;

        Rectangle rect = aObject.getRectangle();

        // Rectangle.contains is inclusive, so a rectangle touching the root's edges still passes.
        if (rect == null || !mRootNode.getRectangle().contains(rect))
            return false;

        return true;
    }

    public boolean add(RectangleObjectHolder<T> aObject) {
        if (isValid(aObject))
            return mRootNode.add(aObject);
        return false;
    }

    /**
     * Returns true if at least one holder was added; null or empty input returns false. Equal
     * holders are added again, since nodes do not check for existing ones.
     */
    public boolean addAll(Collection<RectangleObjectHolder<T>> aCollection) {
        boolean added = false;
        if (aCollection != null && aCollection.size() > 0) {
            for (RectangleObjectHolder<T> object : aCollection) {
                if (add(object)) // try to add objects and mark it as added if success
                    added = true;
            }
        }
        return added;
    }

    public void clear() {
        mRootNode.clear();
    }

    public boolean contains(RectangleObjectHolder<T> aObject) {
        if (isValid(aObject))
            return mRootNode.contains(aObject);
        return false;
    }

    /**
     * Null or empty input gives false, and the loop stops at the first holder that is invalid or
     * absent.
     */
    public boolean containsAll(Collection<RectangleObjectHolder<T>> aCollection) {
        boolean contains = false;
        if (aCollection != null && aCollection.size() > 0) {
            contains = true;
            for (RectangleObjectHolder<T> object : aCollection) {
                contains = contains && contains(object);
                if (!contains)
                    break;
            }
        }
        return contains;
    }

    public boolean isEmpty() {
        return mRootNode.isEmpty();
    }

    public boolean remove(RectangleObjectHolder<T> aObject) {
        if (isValid(aObject))
            return mRootNode.remove(aObject);
        return false;
    }

    public boolean removeAll(Collection<RectangleObjectHolder<T>> aCollection) {
        boolean removed = false;
        if (aCollection != null && aCollection.size() > 0) {
            for (RectangleObjectHolder<T> object : aCollection) {
                if (!isValid(object))
                    continue; // skip invalid objects

                if (remove(object)) // try to remove objects and mark it as removed if success
                    removed = true;
            }
        }
        return removed;
    }

    public boolean retainAll(Collection<RectangleObjectHolder<T>> aCollection) {
        boolean modified = false;
        if (aCollection != null && aCollection.size() > 0) {
            // Null or empty input leaves the tree untouched and returns false rather than emptying
            // it.
            modified = mRootNode.retainAll(aCollection);
        }
        return modified;
    }

    /**
     * Returns a fresh list, empty when aRect is null or misses the root; objects that only touch
     * aRect along an edge are left out because intersects is strict.
     */
    public List<RectangleObjectHolder<T>> getObjectsInRect(Rectangle aRect) {
        List<RectangleObjectHolder<T>> list = new LinkedList<>();
        if (aRect != null && mRootNode.getRectangle().intersects(aRect)) {
            mRootNode.getObjectsInRectangle(aRect, list);
        }
        return list;
    }

    public int size() {
        // The root's mSize counts every object in the tree, including objects held at inner nodes.
        return mRootNode.size();
    }
}
