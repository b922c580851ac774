package com.tellalio.android.argus.reports;

import com.tellalio.android.argus.api.model.ReportData;

/**
 * Implementations receive the report tied to the clicked row.
 */
public interface OnArchivedReportClickListener {

    /**
     * Call after RecyclerView view item received click event.
     */
    public void onClick(ReportData reportData);

}
