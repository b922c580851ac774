/*
 * Shows a dialog with a grid of selectable tags for a check-in and reports the chosen tags' server
 * identifiers back to the target fragment. onCreate merges three sources into one list: the tags
 * passed in arguments, the user's previous selections and custom tags stored in SharedPreferences.
 * It then marks selected entries case-insensitively. The grid adapter toggles selection on click,
 * opens AddCustomTagActivity for the add-tag element and confirms deletion of user custom tags on
 * long click. Before the list is shown and after each change to it, placeholder elements pad the
 * last grid row to a full column count.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.TagViewHolder;
import com.tellalio.android.argus.check_ins.details.sections.AddCustomTagActivity;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.ArrayAdapter;
import com.tellalio.android.argus.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AddTagsDialogFragment extends DialogFragment {
    public static final int TAG = 12411;

    public final static String TAGS_ENTERED_BY_USER_KEY = "TAGS_ENTERED_BY_USER_KEY";
    public final static String TAGS_FOR_CHECKIN_TYPE_KEY = "TAGS_FOR_CHECKIN_TYPE_KEY";

    public final static String TEXT_ID_KEY = "TEXT_ID_KEY";

    private SharedPreferences mSharedPreferences;

    private ArrayList<TagElement> tagsForCheckinType = new ArrayList<>();

    private ExpandableHeightGridView expandableHeightGridView;
    private View cancelView;
    private View okView;

    private TextView textView;

    private int textInformationId;

    private TagAdapter adapter;
    private ReturnValueFromAddTagsDialogFragment parent;

    /**
     * Key of the string set, in a preferences file chosen per type and subtype, that holds the
     * text of every custom tag the user has added.
     */
    private final static String MAP_KEY = "MAP_KEY";

    public static AddTagsDialogFragment newInstance(
            ArrayList<String> serverTagsEnteredByUser, ArrayList<TagElement> tagsForCheckinType, int textInformationId) {
        AddTagsDialogFragment tagFragment = new AddTagsDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putStringArrayList(TAGS_ENTERED_BY_USER_KEY, serverTagsEnteredByUser);
        bundle.putInt(TEXT_ID_KEY, textInformationId);
        bundle.putParcelableArrayList(TAGS_FOR_CHECKIN_TYPE_KEY, tagsForCheckinType);

        tagFragment.setArguments(bundle);

        return tagFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagsForCheckinType = new ArrayList<>();
        textInformationId = R.string.add_tags_fragment_information_food;
        ArrayList<String> tagsEnteredByUser = new ArrayList<>();

        if (getArguments() != null) {
            ArrayList<String> tagsEntered = getArguments().getStringArrayList(TAGS_ENTERED_BY_USER_KEY);
            if (tagsEntered != null) {
                tagsEnteredByUser.addAll(tagsEntered);
            }

            ArrayList<TagElement> tagsForCheckin = getArguments().getParcelableArrayList(TAGS_FOR_CHECKIN_TYPE_KEY);
            if (tagsForCheckin != null) {
                tagsForCheckinType.addAll(tagsForCheckin);
            }

            textInformationId = getArguments().getInt(TEXT_ID_KEY, R.string.add_tags_fragment_information_food);
        }


        // Add custom tags, previously added by user to our grid view
        mSharedPreferences = getActivity().getSharedPreferences(buildPreferencesKey(), Context.MODE_PRIVATE);
        Set<String> tagsFromDatabase = mSharedPreferences.getStringSet(MAP_KEY, new HashSet<>());

        // Custom tags are added before the selection loop so it can also mark them as selected
        // when they appear in the user's entered list. Duplicates across both sources are skipped
        // case-insensitively.
        addCustomTagsFrom(tagsEnteredByUser);
        addCustomTagsFrom(tagsFromDatabase);

        for (TagElement tag : tagsForCheckinType) {
            tag.setSelected(shouldTagBeSelected(tag, tagsEnteredByUser));
        }
    }

    /**
     * Returns true as soon as any id equals the tag's server tag, ignoring case; an empty id list
     * yields false.
     */
    private boolean shouldTagBeSelected(TagElement tag, ArrayList<String> ids) {
        for (String id : ids) {
            if (id.equalsIgnoreCase(tag.getServerTag())) {
                return true;
            }
        }

        return false;
    }

    private void addCustomTagsFrom(Collection<String> source) {
        for (String serverTag : source) {
            if (!isTagAlreadyInList(serverTag)) {
                addCustomTag(serverTag);
            }
        }
    }

    private boolean isTagAlreadyInList(String tag) {
        for (TagElement tagElement : tagsForCheckinType) {
            if (tagElement.getServerTag().equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The new element goes just before the current last element, so the element that was last
     * stays at the end. It starts unselected, and the loop in onCreate may select it afterwards.
     */
    private void addCustomTag(String serverTag) {
        TagElement element = new TagElement(serverTag, "USER_CUSTOM_TAG", serverTag, true);
        element.setSelected(false);
        tagsForCheckinType.add(tagsForCheckinType.size() - 1, element);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title area; this must happen before the dialog's content is set, which is
        // why it is done right after creation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_add_tags, container, false);

        expandableHeightGridView = (ExpandableHeightGridView) view.findViewById(R.id.dialog_fragment_add_tags_expandable_grid_view);
        cancelView = view.findViewById(R.id.dialog_fragment_add_tags_cancel);
        okView = view.findViewById(R.id.dialog_fragment_add_tags_ok);
        textView = (TextView) view.findViewById(R.id.dialog_fragment_add_tags_textview);

        // Stops the grid from playing its own click sound when a tag cell is tapped.
        expandableHeightGridView.setSoundEffectsEnabled(false);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Tags are only reported if the target fragment implements the callback interface;
        // otherwise parent stays null and OK just dismisses.
        if (getTargetFragment() instanceof ReturnValueFromAddTagsDialogFragment) {
            parent = (ReturnValueFromAddTagsDialogFragment) getTargetFragment();
        }
    }

    private String buildPreferencesKey() {
        // Joins type and subtype with an underscore, so each type/subtype pair has its own store
        // of custom tags.
        String type = parent == null ? "" : parent.getType();
        return type + "_" + (parent == null ? "" : parent.getSubtype());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parent = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles a successful result for request 5981 that carries a CUSTOM_TAG_KEY extra;
        // everything else is ignored.
        if (requestCode != 5981 || resultCode != Activity.RESULT_OK || !data.hasExtra("CUSTOM_TAG_KEY")) {
            return;
        }
        if (!TextUtils.isEmpty(data.getStringExtra("CUSTOM_TAG_KEY"))) {
            String customTagText = data.getStringExtra("CUSTOM_TAG_KEY");
            // Matching is on display text and ignores case, so entering an existing tag with
            // different casing adds nothing.
            for (TagElement tagElement : tagsForCheckinType) {
                if (tagElement.getText().equalsIgnoreCase(customTagText)) {
                    // Tag already exists
                    return;
                }
            }
            // Placeholders are removed first so that inserting before the last element lands
            // before the last real tag, not before a padding cell. The padding is then rebuilt for
            // the new size.
            removePlaceHolders();
            TagElement element = new TagElement(customTagText, "USER_CUSTOM_TAG", customTagText, true);
            element.setSelected(true);

            // Add tag element to the local database
            Set<String> customTags = new HashSet<>(mSharedPreferences.getStringSet(MAP_KEY, new HashSet<>()));
            customTags.add(customTagText);
            // Add customTags back to the local database, even the ones we loaded, this way
            // they don't get deleted
            mSharedPreferences.edit().putStringSet(MAP_KEY, customTags).apply();

            tagsForCheckinType.add(tagsForCheckinType.size() - 1, element);
            addPlaceholders();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textView.setText(getString(textInformationId));

        // Padding happens before the adapter is built so the first layout already shows full rows.
        addPlaceholders();

        adapter = new TagAdapter(getActivity(), tagsForCheckinType);
        expandableHeightGridView.setAdapter(adapter);

        cancelView.setOnClickListener(v -> {
            dismiss();
        });
        okView.setOnClickListener(v -> {
            // Collects the server tag of every selected item in grid order and hands the list to
            // the target fragment. The dialog closes whether or not there is a target.
            if (null != parent && null != adapter) {
                ArrayList<String> selectedTagIds = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    TagElement element = adapter.getItem(i);
                    if (element.isSelected()) {
                        selectedTagIds.add(element.getServerTag());
                    }
                }
                parent.updateSelectedTags(selectedTagIds);
            }

            dismiss();
        });
    }

    /**
     * Pads the list with empty TagElement objects up to a multiple of the column count. For
     * example, with 3 columns and 7 tags, 7 % 3 = 1, so 2 elements are added for a total of 9.
     * With 6 tags, nothing is added.
     */
    private void addPlaceholders() {
        int requestedColumnNumber = getResources().getInteger(R.integer.add_tags_dialog_fragment_requested_column_number);
        int lastRowSize = tagsForCheckinType.size() % requestedColumnNumber;
        if (lastRowSize != 0) {
            int missing = requestedColumnNumber - lastRowSize;
            for (int i = 0; i < missing; i++) {
                tagsForCheckinType.add(new TagElement());
            }
        }
    }

    /**
     * Uses the iterator's remove so that elements can be deleted while the list is being walked.
     */
    private void removePlaceHolders() {
        Iterator<TagElement> iterator = tagsForCheckinType.iterator();
        while (iterator.hasNext()) {
            TagElement tagElement = iterator.next();
            if (tagElement.isPlaceHolder()) {
                iterator.remove();
            }
        }
    }

    class TagAdapter extends ArrayAdapter<TagElement> {

        private final static int LAYOUT_ID = R.layout.fragment_add_tags_element;

        final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item position is read from the clicked view's tag as a decimal string. Items
                // with empty text do nothing.
                String pos = (String) v.getTag();
                TagElement tag = (TagElement) getItem(Integer.parseInt(pos));
                if (tag.getText().length() > 0) {

                    // The element whose icon is CUSTOM_TAG opens the screen for entering a new
                    // tag, whose result arrives in onActivityResult. Any other element toggles its
                    // selection and redraws the grid.
                    if (tag.getIconName().equals("CUSTOM_TAG")) {
                        AddCustomTagActivity.start(AddTagsDialogFragment.this);
                    } else {
                        tag.setSelected(!tag.isSelected());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        /**
         * Only user custom tags offer deletion. Returning true consumes the long press, so no
         * normal click follows it.
         */
        final View.OnLongClickListener longClick = v -> {
            String pos = (String) v.getTag();
            TagElement tag = getItem(Integer.parseInt(pos));
            if (tag.getIconName().equals("USER_CUSTOM_TAG")) {
                showDeleteConfirmationPopup(v, tag);
            }

            return true;
        };

        public TagAdapter(Context context, List<TagElement> objects) {
            super(context, LAYOUT_ID, objects);
        }

        private void showDeleteConfirmationPopup(final View v, final TagElement tag) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(v.getContext().getString(R.string.dialog_tag_delete_title));
            builder.setMessage(v.getContext().getString(R.string.dialog_tag_delete_message_format, tag.getText()));
            builder.setPositiveButton(R.string.action_delete, (dialog, which) -> {
                // Removes the tag from the grid and deletes its text from the stored set, which
                // holds the text. Then the grid is repadded, because its size changed.
                tagsForCheckinType.remove(tag);

                // Remove the tag from database
                Set<String> strings = new HashSet<>(mSharedPreferences.getStringSet(MAP_KEY, new HashSet<>()));
                strings.remove(tag.getText());
                mSharedPreferences.edit().putStringSet(MAP_KEY, strings).apply();

                removePlaceHolders();
                addPlaceholders();
                adapter.notifyDataSetChanged();

                dialog.dismiss();
            });

            builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            // The popup must be dismissed with one of its two buttons.
            builder.setCancelable(false);

            builder.show();
        }

        /**
         * Reuses a recycled cell when one is given; otherwise it inflates a new one and stores its
         * TagViewHolder in the view's tag for later calls.
         */
        private View getConvertView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(LAYOUT_ID, parent, false);
                convertView.setTag(new TagViewHolder(convertView));
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TagElement tagElement = getItem(position);

            convertView = getConvertView(convertView, parent);

            TagViewHolder viewHolder = (TagViewHolder) convertView.getTag();
            viewHolder.fill(tagElement);

            // Click and long-click handlers are attached only to selectable items, so other cells
            // do not respond to taps.
            if (getItem(position).isSelectable()) {
                viewHolder.attachOnClickListener(click, longClick, position);
            }

            return convertView;
        }
    }

    /**
     * Implemented by the target fragment. updateSelectedTags receives the chosen server tags when
     * OK is pressed, and getType and getSubtype name the preferences file for custom tags.
     */
    public interface ReturnValueFromAddTagsDialogFragment {
        void updateSelectedTags(List<String> selectedTagIds);

        String getType();

        String getSubtype();
    }
}
