/*
 * Lays out at most nine square cells, each one ninth of the width passed to setAllElements.
 * setAllElements must be called before children are added, because addView reads both the width
 * and the total. When the total is above nine, the ninth slot becomes a "+N" hexagon tile that
 * opens the likes screen using the ids from setData, and later addView calls add nothing.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.community.LikesActivity;
import com.tellalio.android.argus.drawable.HexagonDrawable;

public class ImageContainer extends LinearLayout {
    public static final int ELEMENTS = 9;
    private int allElements;
    private int width;

    private String parentId;
    private String parentType;

    public ImageContainer(Context context) {
        super(context);
    }

    public ImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        // The 1-based position the new child would take.
        int currentAddingPosition = getChildCount() + 1;
        // With a total of 12, positions 1 to 8 are added normally and position 9 becomes the "+4"
        // tile. Any later call sees position 10 and is dropped. With a total of exactly 9, all
        // nine are added normally.
        if ((currentAddingPosition < ELEMENTS) || allElements == ELEMENTS) {
            // Uses integer division, so a width of 1000 gives cells of 111 px. If setAllElements
            // has not been called, the width is 0 and the cells have no size.
            child.setLayoutParams(new LayoutParams(width / ELEMENTS, width / ELEMENTS));
            super.addView(child);
        } else if (currentAddingPosition == ELEMENTS) {
            final FrameLayout plusMoreView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.more_images, null);
            XMLTypefaceTextView counter = (XMLTypefaceTextView) plusMoreView.findViewById(R.id.more_images_counter);
            // Counts the cell being replaced plus those never added: 12 - 9 + 1 = 4.
            counter.setText("+" + (allElements - currentAddingPosition + 1));

            final int size = width / ELEMENTS;
            ImageView imageView = new ImageView(getContext());
            HexagonDrawable hexagonDrawable = new HexagonDrawable();
            hexagonDrawable.setForegroundColor(ContextCompat.getColor(getContext(), R.color.more_friends_color));
            hexagonDrawable.setCornersRadius(size / 12f);
            imageView.setImageDrawable(hexagonDrawable);

            // Inserted at index 0 so the hexagon sits behind the counter text.
            plusMoreView.addView(imageView, 0);
            plusMoreView.setLayoutParams(new LayoutParams(size, size));
            plusMoreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // parentId and parentType are read at click time, so setData may be called
                    // after the views are added.
                    LikesActivity.start(parentId, parentType);
                }
            });
            super.addView(plusMoreView);
        }
    }

    public void setData(String parentId, String parentType) {
        this.parentId = parentId;
        this.parentType = parentType;
    }
    public void setAllElements(int allElements, int width) {
        this.allElements = allElements;
        this.width = width;
    }
}
