package com.tellalio.android.argus.settings;

import android.support.annotation.Nullable;
import android.widget.TextView;

public class VersionPresenter {
    // sets version and copyright info on given textview
    public static void setVersion(@Nullable TextView versionTextView) {
        // A null view, or a failure to read the version, leaves the text unchanged.
        if (versionTextView != null) {
            String versionString = VersionRetriever.getVersion(versionTextView.getContext(), true);
            if (versionString != null) {
                versionTextView.setText(versionString);
            }
        }
    }
}
