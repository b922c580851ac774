/*
 * Abstract base for a check-in detail fragment that also receives check-in query results from the
 * sync service. Subclasses supply the result handling and the split between premium and
 * non-premium paths.
 */
package com.tellalio.android.instantheartrate;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import java.util.List;

public abstract class BaseQueryListener extends CheckinDetailFragment implements CheckInsSyncService.OnQueryResultsListener {

    public abstract void processForPremium(List<CheckIn> results, final int totalCount);
    public abstract void processForNonPremium();
    public abstract void onQueryResults(CheckInsCursor cursorResults, List<CheckIn> parsedResults, int totalCount);

}
