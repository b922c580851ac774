/*
 * One node of the spatial tree: it keeps objects in mObjects and, once split, an array of child
 * nodes built from the partitioner's rectangles. A leaf below the level limit splits on the add
 * after it reaches mMaxChildren objects, moving every object that fits wholly in one child down
 * into it; objects straddling child edges stay at the parent. mSize counts the whole subtree and
 * changes at every node along an add or remove path. contains and remove retrace the add path by
 * descending only into children whose rectangle contains the object's rectangle.
 */
package hell.collections;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class SpatialTreeNode<T> {
    private SpatialTreeNode<T> mParent;
    private LinkedList<RectangleObjectHolder<T>> mObjects;
    private SpatialTree.SpacePartitioner mSplitter;
    private SpatialTreeNode<T>[] mChildren;
    private Rectangle mRect;
    private int mMaxLevels;
    private int mMaxChildren;
    private int mLevel;
    private int mSize;
    /**
     * Set false when the partitioner refuses this rectangle, so later adds stop retrying the
     * split.
     */
    private boolean mCanSplit;

    SpatialTreeNode(SpatialTreeNode<T> aParent, Rectangle aRect, int aLevel,
                    int aMaxLevels, int aMaxChildren, SpatialTree.SpacePartitioner aSplitter) {
        mParent = aParent;
        mSplitter = aSplitter;
        mObjects = new LinkedList<>();
        mRect = aRect;
        mLevel = aLevel;
        mMaxLevels = aMaxLevels;
        mMaxChildren = aMaxChildren;
        mCanSplit = true;
        mSize = 0;
    }

    public SpatialTreeNode<T> getParent() {
        return mParent;
    }

    /**
     * The first child in partitioner order whose rectangle fully contains the object takes it; if
     * none does, it stays here.
     */
    private boolean addIntoChildrenIfFits(RectangleObjectHolder<T> aObject) {
        boolean added = false;
        boolean fitsIntoChildren = false;
        for (SpatialTreeNode<T> child : mChildren) {
            if (child.mRect.contains(aObject.getRectangle())) {
                added = child.add(aObject);
                fitsIntoChildren = true;
                break;
            }
        }
        if (!fitsIntoChildren)
            added = mObjects.add(aObject);
        return added;
    }

    /**
     * Moving an object down leaves this node's mSize unchanged because it stays in the subtree,
     * while child.add counts it in the child. An object fitting several children, such as a
     * zero-width one on a shared edge, goes to the lowest index.
     */
    private boolean splitIfPossible() {
        Rectangle[] splitRect = mSplitter.split(mRect);
        if (splitRect == null || splitRect.length <= 0) {
            mCanSplit = false;
        } else {
            SpatialTreeNode<T>[] nodes = new SpatialTreeNode[splitRect.length];
            for (int i = 0; i < splitRect.length; i++) {
                nodes[i] = new SpatialTreeNode<>(this, splitRect[i], mLevel + 1, mMaxLevels, mMaxChildren, mSplitter);
                // distribute objects between new children nodes
                Iterator<RectangleObjectHolder<T>> objectsIterator = mObjects.iterator();
                RectangleObjectHolder<T> obj;
                while (objectsIterator.hasNext()) {
                    obj = objectsIterator.next();
                    if (splitRect[i].contains(obj.getRectangle())) {
                        nodes[i].add(obj);
                        objectsIterator.remove();
                    }
                }
            }
            mChildren = nodes;
            mCanSplit = true;
        }
        return mCanSplit;
    }

    Rectangle getRectangle() {
        return mRect;
    }

    /**
     * With mMaxChildren 2, a leaf below the level limit holding two objects takes a third by
     * splitting, redistributing the two, then placing the third in a child or here. No check for
     * an equal stored holder is made, so duplicates count toward size.
     */
    public boolean add(RectangleObjectHolder<T> aObject) {
        boolean success = false;
        if (mChildren != null) {
            success = addIntoChildrenIfFits(aObject);
        } else if (mObjects.size() < mMaxChildren || mLevel == mMaxLevels || !mCanSplit) {
            success = mObjects.add(aObject);
        } else if (splitIfPossible()) {
            success = addIntoChildrenIfFits(aObject);
        } else {
            success = mObjects.add(aObject);
        }
        if (success)
            mSize++;
        return success;
    }

    public boolean addAll(@NonNull Collection<RectangleObjectHolder<T>> aCollection) {
        boolean modified = false;
        for (RectangleObjectHolder<T> object : aCollection) {
            if (add(object)) // try to add objects and mark it as added if success
                modified = true;
        }
        return modified;
    }

    public void clear() {
        mCanSplit = true;
        mSize = 0;

        if (mChildren != null) {
            for (SpatialTreeNode<T> node : mChildren)
                node.clear();

            mChildren = null;
        }

        mObjects.clear();
    }

    /**
     * Matching is by rectangle only, so any stored holder with an equal rectangle counts as
     * present.
     */
    public boolean contains(RectangleObjectHolder<T> aObject) {
        boolean contains = mObjects.contains(aObject);

        if (contains || mChildren == null)
            return contains;

        for (SpatialTreeNode<T> node : mChildren) {
            if (node.mRect.contains(aObject.getRectangle())) {
                contains = node.contains(aObject);
                if (contains)
                    break;
            }
        }

        return contains;
    }

    public boolean containsAll(@NonNull Collection<RectangleObjectHolder<T>> aCollection) {
        boolean contains = true;
        for (RectangleObjectHolder<T> object : aCollection) {
            contains = contains(object);
            if (!contains)
                break;
        }
        return contains;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    /**
     * Removes only the first equal holder found and decrements mSize at each node on the path back
     * up.
     */
    public boolean remove(RectangleObjectHolder<T> aObject) {
        boolean removed = mObjects.remove(aObject);

        if (!removed && mChildren != null) {
            for (SpatialTreeNode<T> node : mChildren) {
                if (node.mRect.contains(aObject.getRectangle())) {
                    removed = node.remove(aObject);
                    if (removed)
                        break;
                }
            }
        }
        if (removed)
            mSize--;

        return removed;
    }

    public boolean removeAll(@NonNull Collection<RectangleObjectHolder<T>> aCollection) {
        boolean modified = false;
        for (RectangleObjectHolder<T> object : aCollection) {
            if (remove(object)) // try to remove objects and mark it as removed if success
                modified = true;
        }
        return modified;
    }

    /**
     * Keeps the holders from aCollection that equal stored ones, clears the subtree and re-adds
     * them, so the collection's own instances replace the stored ones and the split structure is
     * rebuilt. The result compares sizes before and after.
     */
    public boolean retainAll(@NonNull Collection<RectangleObjectHolder<T>> aCollection) {
        LinkedList<RectangleObjectHolder<T>> retainedList = new LinkedList<>();
        int tmpSize = mSize;
        for (RectangleObjectHolder<T> object : aCollection) {
            if (contains(object))
                retainedList.add(object);
        }
        clear();
        addAll(retainedList);
        return tmpSize != mSize;
    }

    /**
     * Appends this node's matching objects before recursing depth-first into children that
     * intersect aRect, so shallower objects come before deeper ones.
     */
    public void getObjectsInRectangle(Rectangle aRect, List<RectangleObjectHolder<T>> aOutList) {
        for (RectangleObjectHolder<T> obj : mObjects) {
            if (obj.getRectangle().intersects(aRect)) {
                aOutList.add(obj);
            }
        }
        if (mChildren != null) {
            for (SpatialTreeNode<T> node : mChildren) {
                if (node.getRectangle().intersects(aRect)) {
                    node.getObjectsInRectangle(aRect, aOutList);
                }
            }
        }
    }

    public int size() {
        return mSize;
    }
}
