package com.tellalio.android.argus.view;

import android.graphics.Rect;

import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;

import hell.views.CollectionAdapter;
import hell.views.CollectionDecoratorViewFactory;
import hell.views.CollectionView;
import hell.views.CollectionViewLayout;
import hell.views.ItemPath;
import hell.views.Size;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link CollectionViewLayout} that arranges hexagon shaped cells of each section
 * in vertically scrolled rows.
 */
public class HexagonCollectionViewLayout implements CollectionViewLayout {
    private static final String LOG_TAG = "HexagonCollectionViewLayout";

    /**
     * The missing-hexagon decorator factory is registered and deregistered under this id; every
     * decorator built below carries the same id.
     */
    private static final int MISSING_HEXAGONS_FACTORY_ID = 0;
    private static final double SQRT_3 = Math.sqrt(3);

    // Item indices used for the "missing" hexagon decorators
    private static final int DECORATOR_ITEM_ROW_LEFT = 2147483646;
    private static final int DECORATOR_ITEM_ROW_RIGHT = 2147483645;
    /**
     * Empty-cell decorators use this value minus the column index, so they stay below the row-left
     * and row-right values and each column gets a distinct path.
     */
    private static final int DECORATOR_ITEM_ROW_EMPTY_BASE = 2147483644;

    /**
     * Held weakly so the layout alone does not keep its collection view reachable.
     */
    private WeakReference<CollectionView> mWeakCollectionView;
    private boolean mStackSectionsFromBottom;
    private Size mDesiredHexagonSize;
    private int mMinimumHexagonSpacing;
    private CollectionDecoratorViewFactory mMissingHexagonsFactory;

    private Size mSize;
    private SectionInfo[] mSectionsArray;
    private RowInfo[] mRowsArray;
    private Size mHexagonSize;
    private int mRowsCount;
    private int mMaxColumnsCount;
    private int mWidthOverlap;
    private int mHeightOverlap;
    private int mTopOffset;
    private int mLeftOffset;
    private int mFirstRowOddness;
    private int mNotScrollableDimensionOffset;
    private int mCollectionViewVisibleWidth;
    private int mCollectionViewVisibleHeight;
    private Rect mCachedBackgroundRect;
    private ArrayList<CollectionView.LayoutParams> mCachedLayoutParamsList;

    /**
     * Special rect that describes padding
     */
    private Rect mPadding;

    public HexagonCollectionViewLayout(boolean stackSectionsFromBottom, HexagonDimension hexagonDimension) {
        mDesiredHexagonSize = hexagonDimension.getHexagonSize();
        mMinimumHexagonSpacing = hexagonDimension.getItemMargin();
        // Starting capacity only; the list grows as more rows become visible.
        mCachedLayoutParamsList = new ArrayList<>(6 * 6);
        mCachedBackgroundRect = new Rect();
        mStackSectionsFromBottom = stackSectionsFromBottom;
        mPadding = new Rect();
    }

    public HexagonCollectionViewLayout(boolean stackSectionsFromBottom, HexagonDimension hexagonDimension,
                                       CollectionDecoratorViewFactory missingHexagonsFactory) {
        this(stackSectionsFromBottom, hexagonDimension);
        mMissingHexagonsFactory = missingHexagonsFactory;
    }

    /**
     * Assigns {@link hell.views.CollectionViewLayout} its owner {@link hell.views.CollectionView}
     * and registers decorator viewHolder factory
     *
     * @param collectionView                {@link hell.views.CollectionView} that this layout
     *                                      belongs to or null.
     * @param decoratorFactoriesRegistrator instance that will manage registration of
     *                                      {@link hell.views.CollectionDecoratorViewFactory} instances
     */
    @Override
    public void setCollectionView(CollectionView collectionView, DecoratorFactoriesRegistrant decoratorFactoriesRegistrator) {
        // A null view is wrapped as well, so getCollectionView() returns null afterwards and
        // prepareLayout() does nothing.
        mWeakCollectionView = new WeakReference<>(collectionView);
        if (collectionView != null) {
            if (mMissingHexagonsFactory != null) { //if we have missing hexagons viewHolder
                decoratorFactoriesRegistrator.registerDecoratorViewFactory(MISSING_HEXAGONS_FACTORY_ID, mMissingHexagonsFactory);
            }
        } else {
            // Deregistration runs even when no factory was given, so the registrant must accept an
            // id that was never registered.
            decoratorFactoriesRegistrator.deregisterDecoratorViewFactory(MISSING_HEXAGONS_FACTORY_ID);
        }
    }

    /**
     * <p>Allows access to {@link hell.views.CollectionView} associated with this layout.</p>
     *
     * @return null or {@link hell.views.CollectionView} that this {@link hell.views.CollectionViewLayout}
     * belongs to.
     */
    @Override
    public CollectionView getCollectionView() {
        return mWeakCollectionView != null ? mWeakCollectionView.get() : null;
    }

    /**
     * Indicates preferred scroll direction.
     *
     * @return {@link hell.views.CollectionViewLayout.ScrollDirection} enum value.
     */
    @Override
    public ScrollDirection getScrollDirection() {
        return ScrollDirection.VERTICAL;
    }

    /**
     * Should be called from {@link #prepareLayout()}.
     */
    private void computeLayoutVariables() {
        int offset;
        int containerDimension;
        int itemDimension;
        final ScrollDirection scrollDirection = getScrollDirection();

        // Let's compute number of hexagons depending on the scroll direction
        if (ScrollDirection.HORIZONTAL == scrollDirection) {
            containerDimension = mCollectionViewVisibleHeight;
        } else {
            containerDimension = mCollectionViewVisibleWidth;
        }

        // Let's compute approximate item size along not scrollable axis and instantiate it
        if (ScrollDirection.HORIZONTAL == scrollDirection) {
            itemDimension = mDesiredHexagonSize.getHeight();
        } else {
            itemDimension = mDesiredHexagonSize.getWidth();
        }

        // Actual hexagon size is constrained by
        // 1. dimension of GridView
        // 2. desired hexagon size
        // 3. minimum space between two hexagons

        int numItems = containerDimension / itemDimension;    //number of cells
        // Spacing is counted on both outer edges as well as between cells, which gives numItems +
        // 1 gaps.
        while (numItems * itemDimension + (numItems + 1) * mMinimumHexagonSpacing > containerDimension && numItems > 0) {
            // Could not fit numItems into containerDimension
            // Try with less numItems
            --numItems;
        }
        // A single column is shrunk so it is never wider than two thirds of the space left after
        // one spacing.
        if (numItems < 2) {
            numItems = 1;
            // If we have only one column, lets limit its size
            if (ScrollDirection.HORIZONTAL == scrollDirection) {
                itemDimension = Math.min(Math.round(2.0f * (containerDimension - mMinimumHexagonSpacing) / 3), mDesiredHexagonSize.getHeight());
            } else {
                itemDimension = Math.min(Math.round(2.0f * (containerDimension - mMinimumHexagonSpacing) / 3), mDesiredHexagonSize.getWidth());
            }
        }

        // We know width and height
        // Let's remember other dimension so that later we know where to place columns
        int width;
        int height;
        if (ScrollDirection.HORIZONTAL == scrollDirection) {
            height = itemDimension;
            width = (int) Math.round(height / 2.0 * SQRT_3);
            offset = numItems * (itemDimension + mMinimumHexagonSpacing) + mMinimumHexagonSpacing;
            mNotScrollableDimensionOffset = (mCollectionViewVisibleHeight - offset) / 2;
        } else {
            width = itemDimension;
            // Pointy-top hexagon: height is width * 2 / sqrt 3.
            height = (int) Math.round(width * 2.0 / SQRT_3);
            offset = numItems * (itemDimension + mMinimumHexagonSpacing) + mMinimumHexagonSpacing;
            mNotScrollableDimensionOffset = (mCollectionViewVisibleWidth - offset) / 2;
        }
        mHexagonSize = new Size(width, height);
        mMaxColumnsCount = numItems;
        //determine how much hexagons overlap horizontally and vertically
        mHeightOverlap = mHexagonSize.getHeight() / 4;
        // Shorter rows are shifted by half a cell pitch, so they sit between the cells of the
        // longer rows.
        mWidthOverlap = (mHexagonSize.getWidth() + mMinimumHexagonSpacing) / 2;
    }

    /**
     * Called when
     * <ul>
     * <li>{@link hell.views.CollectionView} instance that holds this layout is associated
     * to {@link hell.views.CollectionView} </li>
     * <li>each time the {@link hell.views.CollectionAdapter} instance associated to the
     * {@link hell.views.CollectionView} returns different number of sections,
     * the number of items in any of those sections or the information that sections
     * or items should be animated.</li>
     * </ul>
     *
     * @return {@link hell.views.Size} of the scrollable part of collection view.
     */
    @Override
    public Size prepareLayout() {
        Size result = null;
        //we only want to execute if we have {@link hell.views.CollectionView} set on this layout
        final CollectionView collectionView = getCollectionView();
        if (collectionView != null) {
            CollectionAdapter adapter = collectionView.getAdapter();
            if (adapter != null) {
                // Must run before computeLayoutVariables(), which reads the visible width and
                // height refreshed here.
                onCollectionViewSizeChanged();
                computeLayoutVariables();
                //this list will hold all sections inside {@link CollectionView}
                mRowsCount = prepareSectionsList(adapter);
                mSize = computeSize(getScrollDirection(), mRowsCount);
                // Content shorter than the view is centered vertically; taller content starts at
                // the top.
                mTopOffset = getScrollDirection() == ScrollDirection.VERTICAL ? Math.max(0, (mCollectionViewVisibleHeight - mSize.getHeight()) / 2) : 0;
                mLeftOffset = getScrollDirection() == ScrollDirection.HORIZONTAL ? Math.max(0, (mCollectionViewVisibleWidth - mSize.getWidth()) / 2) : 0;
                result = mSize;
            }
        }
        return result;
    }

    /**
     * Grows to at least twice the highest power of two in minCapacity (5 gives 8) and fills new
     * slots with fresh objects. Existing entries are reused and the array never shrinks. A
     * capacity of 0 on a null array gives an empty array.
     */
    private final SectionInfo[] ensureArrayCapacity(SectionInfo[] array, int minCapacity) {
        final int len = Integer.highestOneBit(minCapacity) << 1;
        int newLen = Math.max(minCapacity, len);
        if (array == null) {
            array = new SectionInfo[newLen];
            for (int i = 0; i < newLen; i++) {
                array[i] = new SectionInfo();
            }
        } else if (array.length < minCapacity) {
            int oldLen = array.length;
            array = Arrays.copyOf(array, newLen);
            for (int i = oldLen; i < newLen; i++) {
                array[i] = new SectionInfo();
            }
        }
        return array;
    }

    private final RowInfo[] ensureArrayCapacity(RowInfo[] array, int minCapacity) {
        final int len = Integer.highestOneBit(minCapacity) << 1;
        int newLen = Math.max(minCapacity, len);
        if (array == null) {
            array = new RowInfo[newLen];
            for (int i = 0; i < newLen; i++) {
                // The column count is read at creation time; ArrayList capacity is only a hint, so
                // later changes to the column count still work.
                array[i] = new RowInfo(mMaxColumnsCount, mMaxColumnsCount + 1);
            }
        } else if (array.length < minCapacity) {
            int oldLen = array.length;
            array = Arrays.copyOf(array, newLen);
            for (int i = oldLen; i < newLen; i++) {
                array[i] = new RowInfo(mMaxColumnsCount, mMaxColumnsCount + 1);
            }
        }
        return array;
    }

    /**
     * Gives each section a whole number of rows. Long rows hold mMaxColumnsCount cells and short
     * rows one fewer, alternating across all sections, so two rows hold twoRowsItemsCount items.
     * With 4 columns that is 7: a section of 10 items takes two full rows and then 3 more items.
     */
    private final int prepareSectionsList(CollectionAdapter adapter) {
        int sectionsCount = adapter.getSectionsCount();
        mSectionsArray = ensureArrayCapacity(mSectionsArray, sectionsCount);
        // With one column this is 1, so no division by zero follows. A zero column count would
        // make it -1.
        int twoRowsItemsCount = mMaxColumnsCount + mMaxColumnsCount - 1;
        float quotient = 1.0f / twoRowsItemsCount;
        int rowsOverallCount = 0;
        int rowMaxItemsCount;
        // Decides whether the first row in the whole layout is long or short. It is set when the
        // first section's leftover items fit only a long row, or when that section has no leftover
        // items.
        mFirstRowOddness = 0;

        if (sectionsCount > 0) {
            int itemsCount = adapter.getItemsCount(0);
            int twoRowsCount = (int) (itemsCount * quotient);
            int overflow = itemsCount % twoRowsItemsCount;
            int currentSectionRowsCount = twoRowsCount * 2;
            if (overflow > 0) {
                // rowsOverallCount is still 0 here; the expression repeats the per-section formula
                // below with no oddness added yet.
                rowMaxItemsCount = mMaxColumnsCount - (rowsOverallCount + currentSectionRowsCount) % 2;
                if (overflow > rowMaxItemsCount) {
                    mFirstRowOddness = 1;
                }
            } else {
                mFirstRowOddness = 1;
            }
        }

        for (int sectionIndex = 0, positionOffset; sectionIndex < sectionsCount; sectionIndex++) {
            int itemsCount = adapter.getItemsCount(sectionIndex);
            int twoRowsCount = (int) (itemsCount * quotient);
            // Items left after the full pairs of rows. They need one more row, or two if they
            // exceed that row's capacity.
            int overflow = itemsCount % twoRowsItemsCount; //number of items that spawns over 2 rows
            int currentSectionRowsCount = twoRowsCount * 2;
            positionOffset = 0;
            if (overflow > 0) {
                //we have (outside) items, so we need 1-2 more rows to store them
                rowMaxItemsCount = mMaxColumnsCount - (rowsOverallCount + currentSectionRowsCount + mFirstRowOddness) % 2;
                if (overflow > rowMaxItemsCount) {
                    //in here we are using rowsOverallCount to determine how much items
                    //current viewHolder and all previous views can store cells
                    //obviously we need two new rows due to overflowing
                    currentSectionRowsCount += 1;
                    overflow -= rowMaxItemsCount;
                    rowMaxItemsCount = mMaxColumnsCount - (rowsOverallCount + currentSectionRowsCount + mFirstRowOddness) % 2;
                }
                currentSectionRowsCount += 1;
                if (mStackSectionsFromBottom) {
                    // When stacking from the bottom, the last partial row is pushed right by its
                    // empty slots. Only the section's first row uses this offset.
                    positionOffset = rowMaxItemsCount - overflow;
                }
            }
            SectionInfo sectionInfo = mSectionsArray[sectionIndex];
            sectionInfo.setup(rowsOverallCount, currentSectionRowsCount, sectionIndex, itemsCount, positionOffset);
            rowsOverallCount += currentSectionRowsCount;
        }

        int rowIndex;
        // Sized after the section pass, because the total row count is known only then.
        mRowsArray = ensureArrayCapacity(mRowsArray, rowsOverallCount);
        RowInfo rowInfo;
        for (int sectionIndex = 0; sectionIndex < sectionsCount; sectionIndex++) {
            SectionInfo sectionInfo = mSectionsArray[sectionIndex];
            // This reuses rowsOverallCount as the loop end. After the last section it again holds
            // the total row count that is returned. With zero sections it keeps the earlier total,
            // 0.
            for (rowIndex = sectionInfo.getFirstRowIndex(), rowsOverallCount = rowIndex + sectionInfo.getRowsCount();
                 rowIndex < rowsOverallCount; rowIndex++) {
                rowInfo = mRowsArray[rowIndex];
                // Resetting clears cached params, so rows are regenerated lazily against the new
                // geometry.
                rowInfo.setup(sectionInfo);
            }
        }
        return rowsOverallCount;
    }

    /**
     * Called whenever number of rows or section changes.
     * Layout should compute and return size of the {@link hell.views.CollectionView} that
     * is needed to accommodate all sections and items with layout specific spacing between them.
     * Size depends on scroll direction and should be dimensionally consistent.
     * For vertical scroll direction only width is accepted.
     * <p/>
     * For horizontal scroll direction only height is accepted.
     *
     * @return {@link hell.views.Size} that describes size of scrollable content
     */
    public Size computeSize(ScrollDirection scrollDirection, int rowsOverallCount) {
        // Height equals top spacing, one overlap and rows * (height + spacing - overlap). For
        // example, 3 rows of height 231 with spacing 10 and overlap 57 give 10 + 57 + 184 * 3 =
        // 619.
        Size result;
        if (scrollDirection == ScrollDirection.VERTICAL) {
            result = new Size(mCollectionViewVisibleWidth, mMinimumHexagonSpacing + mHeightOverlap + (mHexagonSize.getHeight() + mMinimumHexagonSpacing - mHeightOverlap) * rowsOverallCount);
        } else {
            throw new UnsupportedOperationException("Not yet implemented!");
        }
        return result;
    }

    /**
     * Called whenever size of the {@link hell.views.CollectionView} hosted by this layout changes.
     * If the layout needs to refresh its layout (positions of items) this method should return true.
     *
     * @return true if layout needs to invalidate and refresh itself, does not trigger
     * {@link #prepareLayout()}
     */
    @Override
    public boolean onCollectionViewSizeChanged() {
        boolean result = false;
        final CollectionView collectionView = getCollectionView();
        if (collectionView != null) {
            final int prevHorizontalVisibleMax = mCollectionViewVisibleWidth;
            final int prevVerticalVisibleMax = mCollectionViewVisibleHeight;
            mCollectionViewVisibleWidth = collectionView.getWidth() - collectionView.getPaddingLeft() - collectionView.getPaddingRight();
            mCollectionViewVisibleHeight = collectionView.getHeight() - collectionView.getPaddingTop() - collectionView.getPaddingBottom();
            // A padding change counts as a layout change even when the visible size stays the
            // same, because every rect is shifted by padding.
            boolean paddingChanged = false;
            if (mPadding.left != collectionView.getPaddingLeft()) {
                mPadding.left = collectionView.getPaddingLeft();
                paddingChanged = true;
            }
            if (mPadding.top != collectionView.getPaddingTop()) {
                mPadding.top = collectionView.getPaddingTop();
                paddingChanged = true;
            }
            if (mPadding.right != collectionView.getPaddingRight()) {
                mPadding.right = collectionView.getPaddingRight();
                paddingChanged = true;
            }
            if (mPadding.bottom != collectionView.getPaddingBottom()) {
                mPadding.bottom = collectionView.getPaddingBottom();
                paddingChanged = true;
            }
            ScrollDirection scrollDirection = getScrollDirection();
            if (paddingChanged ||
                ((ScrollDirection.HORIZONTAL == scrollDirection) && (mCollectionViewVisibleHeight != prevVerticalVisibleMax)) ||
                ((ScrollDirection.VERTICAL == scrollDirection) && (mCollectionViewVisibleWidth != prevHorizontalVisibleMax))
                    ) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Row params are built the first time a row is requested and cached until the next setup() of
     * that row.
     */
    private void ensureLayoutParamsExistForRow(int rowIndex, RowInfo rowInfo) {
        if (!rowInfo.isGenerated()) {
            generateVerticalLayoutParamsForRowInfo(rowIndex, rowInfo);
            rowInfo.setGenerated(true);
        }
    }

    /**
     * Short rows begin after a half-pitch shift and count columns from the left. Long rows count
     * columns from the right edge, so column 0 is the rightmost cell.
     */
    private Rect generateVerticalRect(int sectionRowIndex, int columnIndex, int totalRowIndex, int oddness) {
        int left;
        int top;
        Rect rect = new Rect();
        //two different cases are possible
        // 1. item is placed in even row (based on index inside viewHolder)
        // 2. item is placed in odd row (based on index inside viewHolder)
        if (sectionRowIndex % 2 == oddness) {
            //this is odd row
            left = mNotScrollableDimensionOffset + mWidthOverlap + mMinimumHexagonSpacing + (mHexagonSize.getWidth() + mMinimumHexagonSpacing) * columnIndex;
            rect.left = left;
            rect.right = left + mHexagonSize.getWidth();
        } else {
            left = mNotScrollableDimensionOffset + mMinimumHexagonSpacing + (mMaxColumnsCount - 1 - columnIndex) * (mHexagonSize.getWidth() + mMinimumHexagonSpacing);
            rect.left = left;
            rect.right = left + mHexagonSize.getWidth();
        }
        // Row pitch is height + spacing - overlap, measured from the global row index, not the
        // index within the section.
        top = mTopOffset + mPadding.top + mMinimumHexagonSpacing + (mHexagonSize.getHeight() + mMinimumHexagonSpacing - mHeightOverlap) * totalRowIndex;
        rect.top = top;
        rect.bottom = top + mHexagonSize.getHeight();
        //take padding into account
        rect.left += mPadding.left;
        rect.right += mPadding.left;
        return rect;
    }

    private void generateVerticalLayoutParamsForRowInfo(int rowIndex, RowInfo rowInfo) {
        int startIndex;
        int endIndex;
        ItemPath missingHexPath;
        Rect rect;
        SectionInfo sectionInfo = rowInfo.getSectionInfo();

        //two different cases are possible
        // 1. item is placed in even row (based on index inside viewHolder)
        // 2. item is placed in odd row (based on index inside viewHolder)
        int oddness = 1 - (sectionInfo.getFirstRowIndex() + mFirstRowOddness) % 2; //0 for even rows, 1 for odd rows
        int row = rowIndex - sectionInfo.getFirstRowIndex(); //index inside viewHolder
        int twoRowsItemsCount = mMaxColumnsCount + mMaxColumnsCount - 1; //number of items on two neighbouring rows
        int maxColumnsPerRow = (row % 2 == oddness) ? mMaxColumnsCount - 1 : mMaxColumnsCount; //number of items inside this row
        int rowLimit = maxColumnsPerRow;
        int columnIndex = 0;

        //find index of first item for current row
        if (row == 0) {
            startIndex = 0;
            // Only the first row of a section carries the stacking offset: its cells start at that
            // column and it holds that many fewer items.
            rowLimit -= sectionInfo.getItemsPositionOffset();
            columnIndex = sectionInfo.getItemsPositionOffset();
        } else {
            // Every later row counts from full row pairs, minus the items the offset removed from
            // the first row.
            startIndex = (int) (row * 0.5f) * twoRowsItemsCount - sectionInfo.getItemsPositionOffset();
        }
        if ((row % 2) > 0) {
            startIndex += ((row % 2) == oddness) ? mMaxColumnsCount : mMaxColumnsCount - 1;
        }

        // Clamped so the section's last row stops at its real item count.
        endIndex = Math.min(sectionInfo.getItemsCount(), startIndex + rowLimit);

        CollectionView.DecoratorLayoutParams layoutParams;

        if ((row % 2) == oddness) {
            if (mMissingHexagonsFactory != null) { //if we have viewHolder to display "missing" hexagons
                //we only want to display missing hexagon cells in odd rows
                missingHexPath = new ItemPath(sectionInfo.getSectionIndex(), DECORATOR_ITEM_ROW_LEFT);
                // Column -1 and column mMaxColumnsCount - 1 on a short row lie just outside its
                // cells, filling the half-cell gaps at both ends.
                rect = generateVerticalRect(row, -1, rowIndex, oddness);
                layoutParams = new CollectionView.DecoratorLayoutParams(MISSING_HEXAGONS_FACTORY_ID,
                        rect, missingHexPath);
                rowInfo.getDecoratorsLayoutParamsList().add(layoutParams);

                missingHexPath = new ItemPath(sectionInfo.getSectionIndex(), DECORATOR_ITEM_ROW_RIGHT);
                rect = generateVerticalRect(row, mMaxColumnsCount - 1, rowIndex, oddness);
                layoutParams = new CollectionView.DecoratorLayoutParams(MISSING_HEXAGONS_FACTORY_ID,
                        rect, missingHexPath);
                rowInfo.getDecoratorsLayoutParamsList().add(layoutParams);
            }
        }

        if ((mMissingHexagonsFactory != null) && mStackSectionsFromBottom) {
            // Fills the columns skipped by the first-row offset. Row 0 of the whole layout gets no
            // such filler.
            if ((columnIndex > 0) && (rowIndex > 0)) {
                for (int offsetIndex = 0; offsetIndex < columnIndex; offsetIndex++) {
                    missingHexPath = new ItemPath(sectionInfo.getSectionIndex(),
                            DECORATOR_ITEM_ROW_EMPTY_BASE - offsetIndex);
                    rect = generateVerticalRect(row, offsetIndex, rowIndex, oddness);
                    layoutParams = new CollectionView.DecoratorLayoutParams(MISSING_HEXAGONS_FACTORY_ID,
                            rect, missingHexPath);
                    rowInfo.getDecoratorsLayoutParamsList().add(layoutParams);
                }
            }
        }

        //now fill those empty spaces inside rows
        for (int index = startIndex; index < endIndex; index++, columnIndex++) {
            CollectionView.ItemLayoutParams itemLayoutParams;
            ItemPath itemPath = new ItemPath(sectionInfo.getSectionIndex(), index);
            rect = generateVerticalRect(row, columnIndex, rowIndex, oddness);
            itemLayoutParams = new CollectionView.ItemLayoutParams(rect, itemPath);
            rowInfo.getItemsLayoutParamsList().add(itemLayoutParams);
        }

        if ((mMissingHexagonsFactory != null) && !mStackSectionsFromBottom) {
            // Without bottom stacking, the unused tail of a partial row gets filler decorators
            // instead.
            if ((columnIndex < maxColumnsPerRow) && (rowIndex > 0)) {
                for (int offsetIndex = columnIndex; offsetIndex < maxColumnsPerRow; offsetIndex++) {
                    missingHexPath = new ItemPath(sectionInfo.getSectionIndex(), DECORATOR_ITEM_ROW_EMPTY_BASE - offsetIndex);
                    rect = generateVerticalRect(row, offsetIndex, rowIndex, oddness);
                    layoutParams = new CollectionView.DecoratorLayoutParams(MISSING_HEXAGONS_FACTORY_ID,
                            rect, missingHexPath);
                    rowInfo.getDecoratorsLayoutParamsList().add(layoutParams);
                }
            }
        }
    }

    public List<CollectionView.LayoutParams> getVerticalLayoutParamsForVisibleRect(Rect visibleRect) {
        List<CollectionView.LayoutParams> result;
        // The returned list is this shared instance, so it is only valid until the next call.
        mCachedLayoutParamsList.clear(); //clear array from previous calculation
        //translate the visible rectangle into the range of rows that intersect it
        int visibleRectTop = visibleRect.top - mPadding.top - mMinimumHexagonSpacing - mHeightOverlap;
        int visibleRectBottom = visibleRect.bottom - mPadding.top - mMinimumHexagonSpacing;
        // Clamped to at least 1 so the divisions below cannot divide by zero.
        int rowHeight = Math.max(mHexagonSize.getHeight() + mMinimumHexagonSpacing - mHeightOverlap, 1);

        int rowFrom = Math.max(0, visibleRectTop / rowHeight);
        // Rows past the last prepared row are ignored. With no rows, rowTo is -1 and the loop does
        // not run.
        int rowTo = Math.min(mRowsCount - 1, visibleRectBottom / rowHeight);
        for (int row = rowFrom; row <= rowTo; row++) {
            RowInfo rowInfo = mRowsArray[row];
            ensureLayoutParamsExistForRow(row, rowInfo);
            // Decorators are added before items for every row.
            mCachedLayoutParamsList.addAll(rowInfo.getDecoratorsLayoutParamsList());
            mCachedLayoutParamsList.addAll(rowInfo.getItemsLayoutParamsList());
        }
        result = mCachedLayoutParamsList;
        return result;
    }

    public List<CollectionView.LayoutParams> getHorizontalLayoutParamsForVisibleRect(Rect visibleRect) {
        throw new UnsupportedOperationException("Not yet implemented!");
    }

    /**
     * Returns {@link hell.views.CollectionView.ItemLayoutParams} that was formerly used on some
     * {@link hell.views.CollectionItemView} now removed from View tree.
     * Should be fast and lightweight - no complex calculation should occur.
     *
     * @param itemPath
     * @return {@link hell.views.CollectionView.ItemLayoutParams} or null
     */
    @Override
    public CollectionView.ItemLayoutParams getLayoutParamsForItemPath(ItemPath itemPath) {
        CollectionView.ItemLayoutParams layoutParams = null;
        if (itemPath.getSection() < mSectionsArray.length) {
            SectionInfo sectionInfo = mSectionsArray[itemPath.getSection()];
            int itemIndex = itemPath.getItem();
            if (itemIndex < sectionInfo.getItemsCount()) {
                int positionOffset = sectionInfo.getItemsPositionOffset();
                int twoRowsCount = (itemIndex + positionOffset) / (mMaxColumnsCount + mMaxColumnsCount - 1);
                int overflow = (itemIndex + positionOffset) % (mMaxColumnsCount + mMaxColumnsCount - 1);
                int rowsCount = twoRowsCount * 2;
                int itemPositionInRow = overflow;
                if (overflow > 0) {
                    int rowMaxItemsCount = mMaxColumnsCount - (sectionInfo.getFirstRowIndex() + rowsCount + mFirstRowOddness) % 2;
                    if (overflow >= rowMaxItemsCount) {
                        rowsCount += 1;
                        itemPositionInRow = overflow - rowMaxItemsCount;
                    }
                }
                if (rowsCount == 0) {
                    itemPositionInRow -= positionOffset;
                }

                int rowIndex = sectionInfo.getFirstRowIndex() + rowsCount;
                RowInfo rowInfo = mRowsArray[rowIndex];
                ensureLayoutParamsExistForRow(rowIndex, rowInfo);
                layoutParams = rowInfo.getItemsLayoutParamsList().get(itemPositionInRow);
            }
        }
        return layoutParams;
    }

    /**
     * Should return list of {@link hell.views.CollectionView.LayoutParams} that describe
     * decorator views and elements (cells) that intersect with visible rectangle that is given.
     * Both decorator views and items will then be "positioned" inside {@link hell.views.CollectionView}
     */
    @Override
    public List<CollectionView.LayoutParams> getLayoutParamsForVisibleRect(Rect visibleRect) {
        List<CollectionView.LayoutParams> result;

        if (getScrollDirection() == ScrollDirection.VERTICAL) {
            result = getVerticalLayoutParamsForVisibleRect(visibleRect);
        } else {
            result = getHorizontalLayoutParamsForVisibleRect(visibleRect);
        }
        return result;
    }

    /**
     * If layout returns true from this method {@link hell.views.CollectionViewLayout} will
     * call {@link #getBackgroundFrameForVisibleRect(android.graphics.Rect)}
     *
     * @return true if {@link hell.views.CollectionViewLayout} should provide background
     * dimensions for a given visible rectangle.
     */
    @Override
    public boolean supportsScrollableBackground() {
        return false;
    }

    /**
     * Allows layout to determine desired dimensions of a background. Dimensions depend on
     * visible rectangle and layout arrangement can even be totally different.
     * <p/>
     * Whenever user scrolls {@link hell.views.CollectionView} instance using
     * {@link hell.views.CollectionViewLayout} instance this method will be called.
     *
     * @param visibleRect A Rect instance that describes visible part of
     *                    {@link hell.views.CollectionView} Rect with width as received from
     *                    {@link hell.views.CollectionView} onSizeChanged method and height Y that
     *                    reflects the level of scroll in {@link hell.views.CollectionView}
     * @return {@link android.graphics.Rect} that last call to getBackgroundFrameForVisibleRect
     * on background view
     */
    @Override
    public Rect getBackgroundFrameForVisibleRect(Rect visibleRect) {
        // Uses the same row mapping as the visible-rect lookup.
        int startIndex = visibleRect.top - mPadding.top - mMinimumHexagonSpacing - mHeightOverlap;
        int cellHeight = Math.max(mHexagonSize.getHeight() + mMinimumHexagonSpacing - mHeightOverlap, 1);
        int startRow = Math.max(0, startIndex / cellHeight);
        // The background pattern repeats every two rows, so it always begins on an even row to
        // stay aligned.
        if (startRow % 2 == 1) { //keep the odds -> start with even rows
            startRow--;
        }
        int visibleHeight = visibleRect.height();
        // This is the pitch of a pair of rows. For height 231 and spacing 10 it is (231 + 10 - 57)
        // * 2 = 368.
        int cellHeightWithMargin = (mHexagonSize.getHeight() + mMinimumHexagonSpacing - mHexagonSize.getHeight() / 4) * 2;
        // Rounds the visible height up to whole row pairs and adds one more pair. For example, 700
        // becomes 736 + 368 = 1104.
        int additionalHeight = (int) Math.ceil((float) visibleHeight / cellHeightWithMargin) * cellHeightWithMargin;
        additionalHeight += cellHeightWithMargin;//compensate for margin

        int top = mPadding.top + (mHexagonSize.getHeight() + mMinimumHexagonSpacing - mHeightOverlap) * startRow;

        // The returned rect is shared and overwritten on each call.
        mCachedBackgroundRect.set(visibleRect.left, top, visibleRect.right, top + additionalHeight);
        return mCachedBackgroundRect;
    }

    private static final class SectionInfo {
        /**
         * -1 marks a section not yet set up by prepareSectionsList().
         */
        private int mFirstRowIndex = -1;
        private int mSectionIndex = -1;
        private int mRowsCount = -1;
        private int mItemsCount = -1;
        private int mItemsPositionOffset;

        public SectionInfo() {
        }

        public int getFirstRowIndex() {
            return mFirstRowIndex;
        }

        public int getSectionIndex() {
            return mSectionIndex;
        }

        public int getItemsCount() {
            return mItemsCount;
        }

        public int getRowsCount() {
            return mRowsCount;
        }

        public int getItemsPositionOffset() {
            return mItemsPositionOffset;
        }

        public void setup(int firstRowIndex, int rows, int sectionIndex, int items, int itemsPositionOffset) {
            mFirstRowIndex = firstRowIndex;
            mRowsCount = rows;
            mSectionIndex = sectionIndex;
            mItemsCount = items;
            mItemsPositionOffset = itemsPositionOffset;
        }
    }

    /**
     * Holds the lazily built layout params of one row and the section it belongs to. The lists are
     * cleared and reused on each setup().
     */
    private static final class RowInfo {
        private boolean mGenerated;
        private SectionInfo mSectionInfo;
        private ArrayList<CollectionView.ItemLayoutParams> mItemsLayoutParams;
        private ArrayList<CollectionView.DecoratorLayoutParams> mDecoratorLayoutParams;

        public RowInfo(int maxCapacity, int maxDecoratorsCapacity) {
            mItemsLayoutParams = new ArrayList<>(maxCapacity);
            mDecoratorLayoutParams = new ArrayList<>(maxDecoratorsCapacity);
        }

        public void setup(SectionInfo sectionInfo) {
            mSectionInfo = sectionInfo;
            mGenerated = false;
            mItemsLayoutParams.clear();
            mDecoratorLayoutParams.clear();
        }

        public boolean isGenerated() {
            return mGenerated;
        }

        public void setGenerated(boolean generated) {
            mGenerated = generated;
        }

        public SectionInfo getSectionInfo() {
            return mSectionInfo;
        }

        public ArrayList<CollectionView.ItemLayoutParams> getItemsLayoutParamsList() {
            return mItemsLayoutParams;
        }

        public ArrayList<CollectionView.DecoratorLayoutParams> getDecoratorsLayoutParamsList() {
            return mDecoratorLayoutParams;
        }
    }
}
