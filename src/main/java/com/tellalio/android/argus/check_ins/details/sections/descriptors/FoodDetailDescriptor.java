/*
 * Describes the meal detail screen: six fragment tags in display order, from a non-scrollable
 * photo through header, note, tags and community to location. The location fragment is last, so it
 * sets the root background color. It uses dark dividers and gray icons and tag ovals, and restates
 * the base class's tag strings and edit-screen icon, so the meal screen keeps those even if the
 * base defaults change.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagFragment;

import java.util.ArrayList;
import java.util.List;

public class FoodDetailDescriptor extends CheckInFragmentsDescriptor {

    public static final String NAME = "AZAggMeal";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected List<String> getFragmentsTags() {
        // Order here is display order; an unregistered tag is skipped, which moves the later
        // fragments up one index.
        List<String> list = new ArrayList<>();
        list.add("NonScrollablePhotoFragment");
        list.add("HeaderFragment");
        list.add("NoteFragment");
        list.add(TagFragment.TAG);
        list.add("CommunityFragment");
        list.add("LocationFragment");
        return list;
    }

    @Override
    public int getTagDialogTextId() {
        return R.string.add_tags_fragment_information_food;
    }

    @Override
    public int getDividerColorId() {
        return R.color.divider_dark;
    }

    @Override
    public int getLeftIconColorId() {
        return R.color.text_gray;
    }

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
        return R.color.food_details_tag_text_color;
    }


    @Override
    public int getTagTextFormatId() {
        return R.string.food_tagging_format;
    }

    @Override
    public int getTagTextId() {
        return R.string.food_tagging;
    }

    @Override
    public String getTagEditScreenIconId() {
        return TAG_EDIT_SCREEN_ICON_ID;
    }

    private static final String TAG_EDIT_SCREEN_ICON_ID = "Ate late";

}
