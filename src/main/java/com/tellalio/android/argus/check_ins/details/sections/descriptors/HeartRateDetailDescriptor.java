/*
 * Describes the heart rate detail screen as five fragments (PPG, heart rate, insights, note,
 * tags), so the tag fragment, being last, sets the background color. Notes, tag text and tag ovals
 * are white, left icons are semi-transparent white and dividers light. The tag dialog, tag text
 * and edit-screen icon use heart-rate-specific values.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.InsightsFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.PpgFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagFragment;

import java.util.Arrays;
import java.util.List;

public class HeartRateDetailDescriptor extends CheckInFragmentsDescriptor {
	public static final String NAME = "AZAggHeartRate";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected List<String> getFragmentsTags() {
        return Arrays.asList(
                PpgFragment.TAG,
                "HeartRateFragment",
                InsightsFragment.TAG,
                "NoteFragment",
                TagFragment.TAG);
    }

    @Override
    public int getDividerColorId() {
        return R.color.divider_light;
    }

    @Override
    public int getLeftIconColorId() {
        return R.color.white_50_alpha;
    }

    @Override
    public int getNoteTextColorId() {
        return R.color.white;
    }

    @Override
    public int getOvalAndTagColorId() {
        return R.color.white;
    }

    @Override
    public int getTagTextColorId() {
        return R.color.white;
    }

    @Override
    public int getTagDialogTextId() {
        return R.string.add_tags_fragment_information_heart_rate;
    }


    @Override
    public int getTagTextFormatId() {
        return R.string.heart_rate_tagging_format;
    }

    @Override
    public int getTagTextId() {
        return R.string.heart_rate_tagging;
    }

    @Override
    public String getTagEditScreenIconId() {
        return HEART_RATE_TAG_EDIT_SCREEN_ICON_ID;
    }

    /**
     * Icon name returned by getTagEditScreenIconId for this check-in type, in place of the base
     * default.
     */
    private static final String HEART_RATE_TAG_EDIT_SCREEN_ICON_ID = "HEART_FILLED";
}
