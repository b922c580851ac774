// Stand-in for it.carlom.stikkyheader.core.StikkyHeaderBuilder, the core of the StikkyHeader library (not served by any registry here).
package it.carlom.stikkyheader.core;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import it.carlom.stikkyheader.core.animator.HeaderStikkyAnimator;

/**
 * Sticks a header view, laid out over the top of a list, to that list: an empty list header of
 * the header's height keeps the list's first row below it, and as the list scrolls the header
 * moves up with it until only {@link #minHeightHeader} of it is left on screen. The animator
 * gets each scroll offset (0 or less).
 */
public class StikkyHeaderBuilder {
    private final ListView listView;
    private View header;
    private int minHeightHeader;
    private HeaderStikkyAnimator animator;
    private boolean allowTouchBehindHeader;

    private StikkyHeaderBuilder(ListView listView) {
        this.listView = listView;
    }

    public static StikkyHeaderBuilder stickTo(ListView listView) {
        return new StikkyHeaderBuilder(listView);
    }

    public StikkyHeaderBuilder setHeader(View header) {
        this.header = header;
        return this;
    }

    public StikkyHeaderBuilder minHeightHeader(int minHeightHeader) {
        this.minHeightHeader = minHeightHeader;
        return this;
    }

    public StikkyHeaderBuilder animator(HeaderStikkyAnimator animator) {
        this.animator = animator;
        return this;
    }

    /** With false (the default) the header takes the touches on it; with true they reach the list. */
    public StikkyHeaderBuilder allowTouchBehindHeader(boolean allowTouchBehindHeader) {
        this.allowTouchBehindHeader = allowTouchBehindHeader;
        return this;
    }

    public void build() {
        if (header == null) {
            throw new IllegalStateException("The header must be set");
        }
        final ListView list = listView;
        final View stickyHeader = header;
        final HeaderStikkyAnimator headerAnimator = animator;
        final int minHeight = minHeightHeader;
        // A clickable header consumes the touches on it; an unclickable one lets them fall through.
        stickyHeader.setClickable(!allowTouchBehindHeader);

        final View placeholder = new View(list.getContext());
        placeholder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // Selectable, so a list not in touch mode keeps it (its first row) at the top.
        list.addHeaderView(placeholder);

        final int[] headerHeight = {0};
        final Runnable onScroll = () -> {
            if (headerHeight[0] == 0 || headerAnimator == null) {
                return;
            }
            int scrolled = headerHeight[0];
            View first = list.getChildAt(0);
            if (first == placeholder) {
                scrolled = -first.getTop();
            }
            headerAnimator.onScroll(-scrolled);
        };

        stickyHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = stickyHeader.getHeight();
                if (height > 0 && height != headerHeight[0]) {
                    headerHeight[0] = height;
                    AbsListView.LayoutParams params = (AbsListView.LayoutParams) placeholder.getLayoutParams();
                    params.height = height;
                    placeholder.setLayoutParams(params);
                    if (headerAnimator != null) {
                        headerAnimator.setupAnimator(stickyHeader, minHeight, height);
                    }
                    onScroll.run();
                }
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScroll.run();
            }
        });
    }
}
