/*
 * Configures the body-weight check-in detail screen with a weight section, a note and tags. It
 * uses the same light colours as the sleep screen and its own tag strings and icon name.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagFragment;

import java.util.Arrays;
import java.util.List;

public class WeightDetailDescriptor extends CheckInFragmentsDescriptor {

    public static final String NAME = "AZAggWeight";

    @Override
    protected List<String> getFragmentsTags() {
        // This is a fixed-size list from Arrays.asList; the weight section uses a literal tag
        // while the tag section uses TagFragment.TAG.
        return Arrays.asList("WeightFragment", "NoteFragment", TagFragment.TAG);
    }

    @Override
    public String getName() {
        return NAME;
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
        return R.string.add_tags_fragment_information_body_weight;
    }

    /**
     * Tag text and tag format both resolve to the same string resource, Add_tagging.
     */
    @Override
    public int getTagTextFormatId() {
        return R.string.Add_tagging;
    }

    @Override
    public int getTagTextId() {
        return R.string.Add_tagging;
    }

    @Override
    public String getTagEditScreenIconId() {
        // The icon is given as a plain name string, as the sleep screen does with its constant.
        return "HEART_FILLED";
    }
}
