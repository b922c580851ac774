/*
 * Builds one TextView tab per adapter page once given a pager, then listens to that pager to track
 * the current position and scroll offset. onPageScrolled moves the underline with the drag, while
 * onPageSelected also updates which tab is selected and shown at full opacity. Each pager event is
 * passed on to an optional outer listener after this view has handled it.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a view pager, titled with the pages' titles. Tapping a tab shows
 * its page; the shown page's tab is selected and underlined, following the pager as it scrolls.
 */
public class ViewPagerTabView extends LinearLayout implements ViewPager.OnPageChangeListener {

    private static final float INDICATOR_HEIGHT_DP = 3f;
    private static final float TAB_TEXT_SIZE_SP = 14f;

    private final Paint mIndicatorPaint = new Paint();
    /**
     * Underline thickness in pixels, converted from 3dp.
     */
    private float mIndicatorHeight;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private int mPosition;
    /**
     * How far the scroll has moved from mPosition towards the next page, 0 when a page is at rest;
     * onDraw adds it to the position.
     */
    private float mPositionOffset;

    public ViewPagerTabView(Context context) {
        super(context);
        init();
    }

    public ViewPagerTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPagerTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, and the underline is drawn there.
        setWillNotDraw(false);
        mIndicatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_HEIGHT_DP,
                getResources().getDisplayMetrics());
        mIndicatorPaint.setColor(Color.WHITE);
    }

    /**
     * viewPager must not be null. The tabs reflect the adapter as it is at this call, so the
     * adapter should be set first, and pages added later need another call.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaches from the previous pager so its events no longer move this view.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        mPosition = viewPager.getCurrentItem();
        createTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    private void createTabs() {
        removeAllViews();
        final PagerAdapter adapter = mViewPager.getAdapter();

        if (adapter == null) {
            return;
        }
        // Each tab gets zero width and weight 1, so the tabs share the width equally; onDraw
        // relies on this when it divides the width by the child count.
        for (int i = 0; i < adapter.getCount(); ++i) {
            final TextView tab = new TextView(getContext());
            final int page = i;
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTextColor(Color.WHITE);
            // page is a fresh final copy on each pass, so each tab opens its own page.
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(page));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        updateSelection();
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); ++i) {
            final View tab = getChildAt(i);
            tab.setSelected(i == mPosition);
            // Unselected tabs are dimmed to 60% opacity.
            tab.setAlpha(i == mPosition ? 1f : 0.6f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getChildCount() == 0) {
            return;
        }
        final float tabWidth = getWidth() / (float) getChildCount();
        // With three tabs across 900px each tab is 300px wide; position 1 with offset 0.5 starts
        // the underline at 450px.
        final float left = (mPosition + mPositionOffset) * tabWidth;
        canvas.drawRect(left, getHeight() - mIndicatorHeight, left + tabWidth, getHeight(), mIndicatorPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the left edge of the visible area, so while dragging back it is
        // one less than the selected page.
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();

        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        // The offset is reset so the underline sits exactly under the selected tab.
        mPositionOffset = 0;
        updateSelection();

        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
