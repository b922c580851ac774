/*
 * Shows an ArchivedReportsCollection in a RecyclerView, one row per report, and redraws the whole
 * list when the collection calls onDataChanged. Each row shows the report's creation time in the
 * locale's short date and time pattern and its start month as "MMM yyyy". A row click reaches the
 * optional listener only while clicks are enabled. The constructor does not register the adapter
 * with the collection, so the list updates only after the adapter is added with addDataWatcher.
 */
package com.tellalio.android.argus.reports;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.utils.TintDrawableHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Work with created reports.
 */
public final class ArchivedReportsAdapter extends RecyclerView.Adapter<ArchivedReportHolder> implements ArchivedReportsCollection.DataChangedListener {

    private static final int ITEM_LAYOUT_ID = R.layout.archived_report_item;

    private static final String MONTH_DATE_FORMAT = "MMM yyyy";

    private final TintDrawableHelper mTintDrawableHelper;

    /**
     * Built once in the constructor by getCreatedDateFormat and reused for every row.
     */
    private final SimpleDateFormat createdDateFormat;

    private final SimpleDateFormat monthDateFormat = new SimpleDateFormat(MONTH_DATE_FORMAT, Locale.getDefault());

    private final ArchivedReportsCollection mArchivedReports;


    /**
     * Read at click time rather than bind time, so toggling it affects rows already on screen
     * without rebinding.
     */
    private boolean mClickItemsEnabled = true;

    @Nullable
    private final OnArchivedReportClickListener mItemClickListener;


    public ArchivedReportsAdapter(@NonNull Context context,
                                  @NonNull ArchivedReportsCollection archivedReports,
                                  @Nullable OnArchivedReportClickListener itemClickListener) {
        mArchivedReports = archivedReports;
        mTintDrawableHelper = new TintDrawableHelper(context);
        mItemClickListener = itemClickListener;
        createdDateFormat = getCreatedDateFormat();
    }

    @Override
    public ArchivedReportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUT_ID, parent, false);
        return new ArchivedReportHolder(view);
    }

    @Override
    public void onBindViewHolder(ArchivedReportHolder holder, int position) {

        // position indexes the collection's sorted list directly, so rows appear in ReportData's
        // sort order.
        final ReportData archivedReport = mArchivedReports.get(position);

        String createdDate = createdDateFormat.format(new Date(archivedReport.getCreated()));
        String forMonthDate = monthDateFormat.format(new Date(archivedReport.getFrom()));

        holder.setOrderDate(createdDate);
        holder.setReportMonth(forMonthDate);
        holder.drawArrow(mTintDrawableHelper);
        // A new listener is created on each bind and captures this row's report, so a recycled
        // holder never reports the item it showed before.
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArchivedReportsAdapter.this.onClick(archivedReport);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArchivedReports.size();
    }

    public void setClickItemsEnabled(boolean clickItemsEnabled) {
        mClickItemsEnabled = clickItemsEnabled;
    }

    @Override
    public void onDataChanged() {
        // The collection merges and resorts without saying which rows moved, so only a full
        // refresh fits.
        notifyDataSetChanged();
    }

    /**
     * Invoked on holder click.
     */
    private void onClick(ReportData archivedReport) {
        if (mClickItemsEnabled && mItemClickListener != null) {
            mItemClickListener.onClick(archivedReport);
        }
    }

    /**
     * Get date format for created date. It should be like "12/21/2015 8:29 PM"
     *
     */
    private SimpleDateFormat getCreatedDateFormat() {
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        // The short patterns are joined with a space, e.g. "M/d/yy" and "h:mm a" become "M/d/yy
        // h:mm a"; the casts are needed because toPattern exists only on SimpleDateFormat.
        String concatenatedPattern = String.format("%s %s", dateFormat.toPattern(), timeFormat.toPattern());
        return new SimpleDateFormat(concatenatedPattern, Locale.getDefault());
    }
}
