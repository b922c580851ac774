/*
 * Shows the note of the oldest check-in beside its owner's avatar, in colors taken from the
 * screen's descriptor. fillData puts those color ids into the arguments bundle, onCreate reads
 * them back, and onSaveInstanceState keeps them across recreation. refresh sets visibility and
 * text. For the current user's own check-in, it makes the view and caption open
 * AddNoteDialogFragment. The dialog's text comes back through getNote, which builds a copy with a
 * raised version and the new note and hands it to mListener. Tapping the avatar opens user details
 * when logged in, otherwise authentication.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

import java.util.List;

/**
 * A fragment that is used to show note for {@link ICheckIn}.
 * Layout of this fragment must include hex image view, text view and main layout(actually any layout) of note fragment
 * For the current user's check-in the note can be edited via {@link AddNoteDialogFragment}.
 */
public class NoteFragment extends CheckinDetailFragment implements AddNoteDialogFragment.ReturnValueFromAddNoteDialogFragment {

    public static final String TAG = "NoteFragment";
    /**
     * Request code given to the note dialog along with this fragment as its target.
     */
    public static final int DIALOG_FRAGMENT = 8343;

    private static final String LOG_TAG = NoteFragment.class.getSimpleName();

    /**
     * For showing avatar picture of user
     */
    private HexImageView hexImageView;
    /**
     * For showing the note of the check-in
     */
    private TextView note;
    /**
     * For showing caption which holds text Add Note
     */
    private TextView addNoteCaption;
    /**
     * Root view of this fragment
     */
    private View root;

    /**
     * These keys serve both the arguments bundle filled by fillData and the saved-state bundle.
     */
    private static final String NOTE_TEXT_COLOR_ID = "NOTE_TEXT_COLOR_ID";
    private static final String LEFT_ICON_COLOR_ID = "LEFT_ICON_COLOR_ID";
    private static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";

    /**
     * These initial values are replaced in onCreate, which applies its own defaults for missing
     * keys.
     */
    private int noteTextColorId = R.color.white;
    private int leftIconColorId = R.color.white_50_alpha;
    private int dividerColorId = R.color.divider_dark;

    private View.OnClickListener goToAuthenticationActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AuthenticationActivity.start(v.getContext(),
                    AuthenticationActivity.Params.ALLOW_SKIP);
        }
    };

    private View.OnClickListener openDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The dialog is built for the oldest check-in and given this fragment as target so it
          // can deliver the note back.
          AddNoteDialogFragment newFragment = AddNoteDialogFragment.newInstance(getOldestCheckIn());
            newFragment.setTargetFragment(NoteFragment.this, DIALOG_FRAGMENT);
            newFragment.show(getFragmentManager(), AddNoteDialogFragment.class.getSimpleName() );
        }
    };

    private View.OnClickListener goToUserDetailsActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the owner's user id, set in refresh.
            final String userId = (String) v.getTag();
            final Activity activity = getActivity();
            if (activity instanceof AppCompatActivity) {
                final AppCompatActivity sender = (AppCompatActivity) activity;
                // An id that is null or empty leads to authentication in a new task instead of
                // user details; nothing happens unless the host is an AppCompatActivity.
                final boolean isLoggedInPath = userId != null && !TextUtils.isEmpty(userId);
                if (isLoggedInPath) {
                    UserDetailsActivity.start(sender, v, userId);
                } else {
                    AuthenticationActivity.start(sender, AuthenticationActivity.Params.ALLOW_SKIP, AuthenticationActivity.Params.NEW_TASK);
                }
            }

        }
    };

    @Override
    public boolean shouldShowFragment() {
        final ICheckIn checkIn = getOldestCheckIn();
        // Shown for the current user's own check-in, so a note can be added, or for anyone's
        // check-in with a non-empty note.
        return checkIn != null && (CheckInFragmentsDescriptor.isCurrentUser(checkIn) || !TextUtils.isEmpty(checkIn.getNote()));
    }

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        // The descriptor's color ids are written after the base data so onCreate can read them
        // from the arguments.
        bundle.putInt(LEFT_ICON_COLOR_ID, detailDescriptor.getLeftIconColorId());
        bundle.putInt(NOTE_TEXT_COLOR_ID, detailDescriptor.getNoteTextColorId());
        bundle.putInt(DIVIDER_COLOR_ID, detailDescriptor.getDividerColorId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle savedDetails = getArguments();
        // Saved state takes precedence over arguments; without saved state, the arguments bundle
        // must be present.
        if (savedInstanceState != null) {
            savedDetails = savedInstanceState;
        }

        leftIconColorId = savedDetails.getInt(LEFT_ICON_COLOR_ID, R.color.white);
        dividerColorId = savedDetails.getInt(DIVIDER_COLOR_ID, R.color.divider_dark);
        noteTextColorId = savedDetails.getInt(NOTE_TEXT_COLOR_ID, R.color.white);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LEFT_ICON_COLOR_ID, leftIconColorId);
        outState.putInt(NOTE_TEXT_COLOR_ID, noteTextColorId);
        outState.putInt(DIVIDER_COLOR_ID, dividerColorId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note, container, false);
        root = view;
        hexImageView = (HexImageView) view.findViewById(R.id.fragment_note_with_photo_avatar);
        addNoteCaption = (TextView) view.findViewById(R.id.fragment_note_add_note);
        note = (TextView) view.findViewById(R.id.fragment_note_with_photo_textview);
        note.setTextColor(ContextCompat.getColor(getActivity(), noteTextColorId));
        addNoteCaption.setTextColor(ContextCompat.getColor(getActivity(), leftIconColorId));
        hexImageView.setOnClickListener(goToUserDetailsActivity);
        //loading avatar url to this fragment
        PicassoHttps.buildAvatarRequest(API.getUserProfilePictureUrl(getOldestCheckIn().getUserId(),
                getResources().getDimensionPixelSize(R.dimen.avatar_size)), hexImageView);

        final View dividerView = view.findViewById(R.id.fragment_note_divider);
        dividerView.setBackgroundColor(ContextCompat.getColor(getActivity(), dividerColorId));

        // Replaces the listener set above; the choice follows the login state at view creation and
        // is not updated later.
        hexImageView.setOnClickListener(SessionController.isUserLoggedIn() ? goToUserDetailsActivity : goToAuthenticationActivity);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh(getCheckIns());
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // Everything is hidden when the fragment should not show or there is no oldest check-in.
        if (shouldShowFragment() && getOldestCheckIn() != null) {
            root.setVisibility(View.VISIBLE);
            //if there is note then TextView for showing it should be visible,
            // but caption with adding text to note should be gone
            if (TextUtils.isEmpty(getOldestCheckIn().getNote())) {
                addNoteCaption.setVisibility(View.VISIBLE);
            } else {
                addNoteCaption.setVisibility(View.GONE);
            }
            // The note view is always visible, even with empty text; the add-note caption shows
            // only when the note is empty.
            note.setVisibility(View.VISIBLE);
            note.setText(getOldestCheckIn().getNote());
            hexImageView.setTag(getOldestCheckIn().getUserId());

            // Only the owner gets the whole view and the caption wired to open the edit dialog.
            if (CheckInFragmentsDescriptor.isCurrentUser(getOldestCheckIn())) {
                final View view = getView();
                if (view != null) {
                    view.setOnClickListener(openDialog);
                }
                addNoteCaption.setOnClickListener(openDialog);
            }
        } else {
            root.setVisibility(View.GONE);
        }
    }

    @Override
    public int getBackgroundColor() {
        // Uses the toolbar color, but white when colors are inverted or the check-in type is
        // "activity" or "status".
        int colorRes = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());

        if (DetailsBackgroundColorResolver.shouldColorsBeInverted(getActivityDefinition()) ||
                getOldestCheckIn().getType().equals("activity") ||
                getOldestCheckIn().getType().equals("status")) {
            // Color.WHITE is already a color int, so the returned value is a color, not a resource
            // id.
            colorRes = Color.WHITE;
        }

        final View view = getView();
        if (view != null) {
            view.setBackgroundColor(colorRes);
        }
        return colorRes;
    }

    @Override
    public void getNote(String s) {
        if (getOldestCheckIn() != null) {
          // A new CheckIn is built from the current one's primary and secondary values, its
          // version raised by one and the note set, e.g. version 3 becomes 4; without a listener
          // the edit is dropped.
          CheckIn checkIn = new CheckIn(getOldestCheckIn().getPrimaryValues(), getOldestCheckIn().getSecondaryValues());
            checkIn.setVersion(checkIn.getVersion() + 1);
            checkIn.setNote(s);

            if (mListener != null) {
                mListener.onUpdateCheckIn(checkIn);
            }
        }
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public Editability getEditability() {
        // The note can be edited in place or through completion.
        return Editability.INLINE_OR_COMPLETION;
    }
}
