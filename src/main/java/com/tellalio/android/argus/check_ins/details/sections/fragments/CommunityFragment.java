/*
 * Shows a people icon and a sentence naming everyone the oldest check-in was made with, with a tag
 * per person that points at that user's path. fillData stores the icon and divider color resource
 * ids in the arguments, and onCreate reads them back. onViewCreated applies the colors once
 * onCreateView has found the icon and text views, then fills in the text through refresh. The
 * section is shown only when the oldest check-in has a non-empty with list, and its background is
 * white.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Tag;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.SpannableTags;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays who the user was with in text-based representation
 */
public class CommunityFragment extends CheckinDetailFragment {
    public final static String TAG = "CommunityFragment";
    private SpannableTags mSpannableTags;
    private TextView textView;
    private CenteredCustomFontView icon;
    private int leftIconColorId;
    private int dividerColorId;

    private static final String LEFT_ICON_COLOR_ID = "LEFT_ICON_COLOR_ID";
    private static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; ids missing from them fall back to divider_dark.
        leftIconColorId = getArguments().getInt(LEFT_ICON_COLOR_ID, R.color.divider_dark);
        dividerColorId = getArguments().getInt(DIVIDER_COLOR_ID, R.color.divider_dark);
        mSpannableTags = new SpannableTags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_community, container, false);
        icon = ((CenteredCustomFontView) root.findViewById(R.id.fragment_location_icon));
        textView = ((TextView) root.findViewById(R.id.fragment_location_textview));
        // LinkMovementMethod lets clickable spans in the built text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setClickable(true);
        return root;
    }

    @Override
    public int getBackgroundColor() {
        // The root view is painted white too when it exists; the base onViewCreated calls this
        // while the view is set.
        int rv = Color.WHITE;
        View view = getView();
        if (view != null)
            view.setBackgroundColor(rv);
        return rv;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // The passed list is not read; the sentence always comes from the oldest check-in in the
        // arguments, and a null with list leaves the text unchanged.
        List<UserPointer> userList = getOldestCheckIn().getWith();
        if (userList != null) {
            StringBuilder stringBuilder = new StringBuilder("With ");
            ArrayList<Tag> tags = new ArrayList<>(userList.size());

            List<CharSequence> words = new ArrayList<>();

            for (UserPointer userPointer : userList) {
                words.add(userPointer.getName());
                // Each person yields a display word and a Tag pairing their pointer name with
                // "/user/" plus their pointer id, so id 42 gives "/user/42".
                tags.add(new Tag(userPointer.getPointerName(), "/user/" + userPointer.getPointerId()));
            }

            // The names are joined with ", " and the localized penultimate separator and ended by
            // ".", then appended after "With ".
            stringBuilder.append(TextUtils.getConjunctedText(words,
                    ", ",
                    getString(R.string.penultimate_separator_and),
                    "."));

            textView.setText(mSpannableTags.build(stringBuilder.toString(), tags, false));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreate and onCreateView, so the color ids and icon are already set;
        // refresh comes last because it writes into textView.
        view.findViewById(R.id.fragment_community_divider).setBackgroundColor(ContextCompat.getColor(getActivity(), dividerColorId));
        icon.setTextColor(ContextCompat.getColor(getActivity(), leftIconColorId));
        icon.setText(MaterialDesignIconMap.getInstance().get("account_multiple"));
        refresh(getCheckIns());
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        ICheckIn checkIn = getOldestCheckIn();
        return  checkIn != null && checkIn.getWith() != null && !checkIn.getWith().isEmpty();
    }

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        bundle.putInt(LEFT_ICON_COLOR_ID, detailDescriptor.getLeftIconColorId());
        bundle.putInt(DIVIDER_COLOR_ID, detailDescriptor.getDividerColorId());
    }
}
