/*
 * Writes a location tag label into a TextView. With no tag it shows a placeholder string;
 * otherwise it shows a prefix string followed by the tag in bold. The instance holds only the
 * context used to load strings.
 */
package com.tellalio.android.argus.check_ins.details.sections;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;

public class LocationPresenter {

    private final Context mContext;

    public LocationPresenter(Context context) {
        mContext = context;
    }

    public void setTagText(TextView textView, @Nullable String tag) {
        CharSequence tagText = getTagText(tag);
        textView.setText(tagText);
    }

    private CharSequence getTagText(@Nullable String tag) {
        final CharSequence tagText;
        if (TextUtils.isEmpty(tag)) {
            tagText = mContext.getString(R.string.tag_location);

        } else {
            CharSequence boldLocation = TextUtils.bold(tag);
            // TextUtils.concat keeps the bold span of the tag, which plain string concatenation
            // would drop.
            tagText = android.text.TextUtils.concat(
                    mContext.getString(R.string.completion_fragment_location_prefix),
                    boldLocation
            );
        }
        return tagText;
    }
}
