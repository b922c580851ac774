/*
 * Holds one archived-report row's views: a creation date, a report month and an arrow image, each
 * looked up once from the inflated item view. ArchivedReportsAdapter calls the setters while
 * binding. Each setter that takes an object asserts it is non-null, so passing null fails a JUnit
 * assertion instead of clearing the view.
 */
package com.tellalio.android.argus.reports;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TintDrawableHelper;

import junit.framework.Assert;

/**
 * View holder for <code>RecyclerView</code>.
 */
public final class ArchivedReportHolder extends RecyclerView.ViewHolder {


    private final TextView orderDate;
    private final TextView reportMonth;

    private final ImageView arrow;

    /**
     * The item layout must contain order_date, report_month and img_go_to; if an id is missing,
     * its field stays null and the matching setter then throws.
     */
    public ArchivedReportHolder(View itemView) {
        super(itemView);
        orderDate = (TextView) itemView.findViewById(R.id.order_date);
        reportMonth = (TextView) itemView.findViewById(R.id.report_month);
        arrow = (ImageView) itemView.findViewById(R.id.img_go_to);
    }

    public void setOrderDate(@NonNull String text) {
        Assert.assertNotNull("text", text);
        orderDate.setText(text);
    }

    public void setReportMonth(@NonNull String text) {
        Assert.assertNotNull("text", text);
        reportMonth.setText(text);
    }

    public void setOnClickListener(@Nullable View.OnClickListener clickListener) {
        // Clicks are taken on the whole row, not only on the arrow.
        itemView.setOnClickListener(clickListener);
    }

    /**
     * Draw arrow with tint.
     */
    public void drawArrow(@NonNull TintDrawableHelper tintDrawableHelper) {
        Assert.assertNotNull("tintDrawableHelper", tintDrawableHelper);
        Drawable drawable = tintDrawableHelper.getControlDrawable(null, null,
                null, R.drawable.button_go_to_mtrl_am_alpha);
        arrow.setImageDrawable(drawable);

    }


}
