/*
 * Configures the status-update check-in detail screen with five fragment tags, colour ids and a
 * tag-dialog string id. It overrides no stat element or wiring hooks, so the base class's versions
 * of those apply unchanged.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import com.tellalio.android.argus.R;

import java.util.ArrayList;
import java.util.List;

public class StatusUpdateDetailDescriptor extends CheckInFragmentsDescriptor {

    public static final String NAME = "AZAggStatus";

    @Override
    protected List<String> getFragmentsTags() {
        List<String> fragmentsTags = new ArrayList<>();
        // A non-scrollable photo section opens this screen, whereas the sport screen starts with a
        // map.
        fragmentsTags.add("NonScrollablePhotoFragment");
        fragmentsTags.add("HeaderFragment");
        fragmentsTags.add("NoteFragment");
        fragmentsTags.add("CommunityFragment");
        fragmentsTags.add("LocationFragment");
        return fragmentsTags;
    }

    @Override
    public int getDividerColorId() {
        return R.color.divider_dark;
    }

    @Override
    public int getLeftIconColorId() {
        return R.color.text_gray;
    }

    /**
     * Tag oval and tag text take different colours here, while the sleep and weight screens use
     * white for both.
     */
    @Override
    public int getOvalAndTagColorId() {
        return R.color.text_gray;
    }

    @Override
    public int getTagTextColorId() {
        return R.color.food_details_tag_text_color;
    }

    @Override
    public int getNoteTextColorId() {
        return R.color.stat_element_darker;
    }

    @Override
    public int getTagDialogTextId() {
        return R.string.add_tags_fragment_information_status;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
