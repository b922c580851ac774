/*
 * Lets the user attach a photo, a note, tagged friends, a place and tags to a check-in, writing
 * each change into one CheckInSocialDataBundle and handing that bundle to the completion listener
 * after the change. onCreate restores the bundle from the arguments or saved state, but the
 * sections are only filled in and wired up by setCheckinData. setCheckinData reads views found
 * from the root view stored in onViewCreated, so it has to run after the view exists. The check-in
 * type and subtype pick a CheckInFragmentsDescriptor, and the section names it holds decide which
 * of the friends, location and tag rows are shown. Friend picking, place picking and photo capture
 * report back through onActivityResult, while tag picking reports back through updateSelectedTags
 * from a dialog.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.Place;
import com.tellalio.android.argus.api.model.TaggablePlace;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.sections.LocationPresenter;
import com.tellalio.android.argus.check_ins.details.sections.TagPresenter;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.DetailDescriptorResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.AddTagsDialogFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagElement;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagListFactory;
import com.tellalio.android.argus.check_ins.gps.PickPlaceActivity;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DynamicDistanceFormatter;
import com.tellalio.android.argus.community.FriendsActivity;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.settings.PictureProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.ImageViewTarget;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

/**
 * This fragment allows to add a friends, notes and tags to checkin.
 * After creation it is needed to call setCheckinData with non null {@link CheckInSocialDataBundle}.
 */
public class SocialCheckinFragment extends Fragment
        implements AddTagsDialogFragment.ReturnValueFromAddTagsDialogFragment, UserProfileRetriever.UserRetrieveListener {
    private static final String LOG_TAG = SocialCheckinFragment.class.getSimpleName();
    private ImageView photoTakenByUser;
    private ImageViewTarget userPhotoViewTarget;
    private ViewSwitcher userPhotoAndTakePhotoSwitcher;

    /**
     * Shared by the add-photo view and the photo itself: asks for the picture permission preset
     * and shows the photo dialog only if it is granted; if it is refused, nothing happens.
     */
    private final View.OnClickListener startTakingPhoto = v ->
            PermissionsHandler.withContextOf(SocialCheckinFragment.this)
                    .tryToObtain(Permissions.Preset.SETTING_PICTURES, () ->
                            showTakePhotoDialog("Add picture", null),
                            IfNotGrantedThen.DO_NOTHING);

    /**
     * Keeps the state of a photo capture in progress; onSaveInstanceState saves it and onCreate
     * restores it, so a result that arrives after the fragment is recreated can still be resolved.
     */
    private PictureProvider pictureProvider = new PictureProvider();
    private LocationPresenter mLocationPresenter;
    private TagPresenter mTagPresenter;


    /**
     * Last nonzero root width seen by setupImageViewUsingGallery. It starts at 0 and keeps its old
     * value when the root has not been measured yet.
     */
    private float rootViewWidth;
    private ViewGroup rootView;


    private CheckInFragmentsDescriptor mDetailDescriptor;
    private FlowLayout mTagFlowLayout;
    private ViewSwitcher mTagViewSwitcher;
    /**
     * Indexes of the caption and the flow layout inside the tag ViewSwitcher. They come from
     * indexOfChild, so they do not depend on the child order in the layout.
     */
    private int tagCaptionViewPosition;
    private int tagFlowViewPosition;
    private TextView tagLocationTextView;
    private TextView tagFriendsTextView;
    private final DynamicDistanceFormatter dynamicDistanceFormatter = new DynamicDistanceFormatter();
    private final DurationFormatter durationFormatter = new DurationFormatter();
    /**
     * Starts as the NULL listener, so the many calls to onCompletionFragmentSuccess need no null
     * check.
     */
    private CompletionFragment.CompletionFragmentResultListener listener = CompletionFragment.CompletionFragmentResultListener.NULL;

    @Nullable
    private String checkInType;

    @Nullable
    private String checkInSubType;

    @Nullable
    private UserProfile mUserProfile;

    /**
     * The single object every section reads from and writes into; getCheckinData returns this same
     * reference.
     */
    private CheckInSocialDataBundle mCheckInSocialDataBundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_checkin, container, false);
    }

    public void setListener(CompletionFragment.CompletionFragmentResultListener listener) {
        // A null listener is replaced by NULL, so later calls never dereference null.
        this.listener = listener == null ? CompletionFragment.CompletionFragmentResultListener.NULL : listener;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = (ViewGroup) view;

        initialize();

        userPhotoAndTakePhotoSwitcher = (ViewSwitcher) view.findViewById(R.id.completion_activity_viewswitcher);
        photoTakenByUser = (ImageView) view.findViewById(R.id.completion_fragment_update_photo);
        // Child 0 is the add-photo state; child 1, the loaded photo, is shown only once an image
        // URI is set up.
        userPhotoAndTakePhotoSwitcher.setDisplayedChild(0);

        userPhotoViewTarget = new ImageViewTarget(photoTakenByUser);

        photoTakenByUser.setOnClickListener(startTakingPhoto);

        initAddPhoto();

        initClearButton();

        // Asks for the current profile with this fragment as the callback; onRetrieved stores the
        // result, and only initNoteEditText reads it when it builds the hint.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    private boolean containsFragment(String name) {
        // A section is shown only when the descriptor holds a fragment under this name.
        return mDetailDescriptor.getFragment(name) != null;
    }


    private void initialize() {
        dynamicDistanceFormatter.setIncludeUnits(true);
        dynamicDistanceFormatter.setRelativeUnitsHeight(1);

        mLocationPresenter = new LocationPresenter(getActivity());
        durationFormatter.setAlwaysFull(true);
    }


    public void showTakePhotoDialog(CharSequence title, final @Nullable Runnable onCancel) {
        // PictureProvider builds the dialog on the host activity; the capture result comes back
        // through onActivityResult and handleTakenPhono.
        pictureProvider.showTakePhotoDialog(getActivity(), title, 4, onCancel);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so edits made before a recreation are not replaced
        // by the original arguments.
        Bundle from = getArguments();
        if (savedInstanceState != null) {
            from = savedInstanceState;
        }
        if (from != null) {
            mCheckInSocialDataBundle = from.getParcelable("CHECKIN_SOCIAL_DATA_KEY");
            pictureProvider.loadFromBundle(from);
        }


        // Type and subtype are still unset here unless setCheckinData ran first, so this
        // descriptor is replaced when setCheckinData runs.
        mDetailDescriptor = getDetailDescriptor();

        mTagPresenter = new TagPresenter(getActivity());

    }

    @Nullable
    private ActivityDefinition getActivityDefinition() {
        return ActivityDefinitionsProvider.getInstance().getActivityForType(checkInType, checkInSubType);
    }

    @NonNull
    private CheckInFragmentsDescriptor getDetailDescriptor() {
        ActivityDefinition activityDefinition = getActivityDefinition();
        // Falls back to the "AZAggSportCheckIn" descriptor when no activity definition matches the
        // type and subtype.
        CheckInFragmentsDescriptor detailDescriptor = DetailDescriptorResolver.getInstance().get("AZAggSportCheckIn");
        if (activityDefinition != null) {
            detailDescriptor = DetailDescriptorResolver.getInstance().get(activityDefinition.getDetailsLayout());
        }
        return detailDescriptor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results change nothing, including any pending photo.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Keeps only the low 16 bits; for example 0x104D2 & 0xFFFF = 0x4D2 = 1234, which selects
        // the friends branch.
        int code = requestCode & 0xFFFF;
        switch (code) {
            case 1234:
                handleActivityResultFriendFinder(data);
                break;

            case 1:
                handleLocationTagged(data);
                break;
        }
        // Runs for every OK result; handleTakenPhono returns early when PictureProvider finds no
        // picture URI in it.
        handleTakenPhono(requestCode, resultCode, data);
    }


    private void initAddPhoto() {
        View addPhoto = rootView.findViewById(R.id.completion_fragment_add_photo);
        addPhoto.setOnClickListener(startTakingPhoto);
    }

    private void handleTakenPhono(int requestCode, int resultCode, Intent data) {
        Uri pictureUri = pictureProvider.getUriFromActivityResult(getActivity(), requestCode, resultCode, data);
        if (pictureUri == null) {
            return;
        }
        // Clears the lowest four bits and everything above bit 19, so request codes that differ
        // only in the lowest four bits select the same loading branch.
        int kindRequestCode = requestCode & 0xFFFF0;
        // The URI is stored and reported to the listener even when the kind matches neither branch
        // and no preview is loaded.
        mCheckInSocialDataBundle.setImageUri(pictureUri);
        switch (kindRequestCode) {
            case 25712:
                setupImageViewUsingGallery(pictureUri);
                break;
            case 29808:
                setupImageViewFromImageUri();
                break;
        }
        listener.onCompletionFragmentSuccess(mCheckInSocialDataBundle);
    }


    private void handleLocationTagged(Intent data) {
        Bundle extras = data.getExtras();
        Parcelable retrieveResult = extras.getParcelable("TAGGED_LOCATION_KEY");

        // Only a TaggablePlace is accepted; it is turned into a Place with just its name and
        // location before it is stored and shown.
        if (retrieveResult instanceof TaggablePlace) {
            TaggablePlace taggablePlace = (TaggablePlace) retrieveResult;
            Place place = new Place(taggablePlace.getName(), taggablePlace.getLocation());
            mCheckInSocialDataBundle.setPlace(place);
            mLocationPresenter.setTagText(tagLocationTextView, place.getName());
            listener.onCompletionFragmentSuccess(mCheckInSocialDataBundle);
        }
    }

    private void handleActivityResultFriendFinder(Intent data) {
        Bundle extras = data.getExtras();
        // A missing list leaves the tagged users unchanged, while an empty list replaces them and
        // resets the label to the caption.
        ArrayList<UserPointer> pointers = extras.getParcelableArrayList("TAGGED_USERS_KEY");
        if (pointers == null) {
            return;
        }
        mCheckInSocialDataBundle.setTaggedUsers(pointers);
        listener.onCompletionFragmentSuccess(mCheckInSocialDataBundle);
        tagFriendsTextView.setText(getFriendsTagText(pointers));
    }

    /**
     * Builds the friends row label: no friends gives the plain caption, one friend gives the
     * "with" text followed by the bold name, and for example three friends gives the "with" text
     * followed by the bold multiple-friends format filled in with 3.
     */
    private CharSequence getFriendsTagText(@Nullable ArrayList<UserPointer> pointers) {
        CharSequence fragmentFriendsLabel;
        if (pointers == null || pointers.isEmpty()){
            fragmentFriendsLabel = getString(R.string.tag_friends_caption);
        } else if (pointers.size() == 1) {
            CharSequence friendName = TextUtils.bold(pointers.get(0).getPointerName());
            fragmentFriendsLabel = android.text.TextUtils.concat(getString(R.string.completion_fragment_with), friendName);
        } else {
            CharSequence text = TextUtils.bold(String.format(getString(R.string.completion_fragment_multiple_friends_format), pointers.size()));
            fragmentFriendsLabel = android.text.TextUtils.concat(getString(R.string.completion_fragment_with), text);
        }
        return fragmentFriendsLabel;
    }


    private void initClearButton() {
        View clearButton = rootView.findViewById(R.id.completion_fragment_clear_photo);
        // A new dialog is built on each click; only its positive button clears the photo.
        clearButton.setOnClickListener(v ->
                createDiscardPhotoDialog().show());
    }

    private void initNoteEditText() {
        EditText noteEditText = (EditText) rootView.findViewById(R.id.completion_fragment_note);
        // The stored note is set before the watcher is added, so filling the field does not report
        // a change; the cursor is then moved to the end.
        noteEditText.setText(mCheckInSocialDataBundle.getNote());
        noteEditText.setSelection(noteEditText.getText().length());
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit overwrites the whole note and notifies the listener, so the listener
                // is called on every keystroke.
                mCheckInSocialDataBundle.setNote(s.toString());
                listener.onCompletionFragmentSuccess(mCheckInSocialDataBundle);
            }
        });

        // The name form of the hint is used only when the profile has already arrived and has a
        // non-blank first name; otherwise the hint gets an empty string.
        if(mUserProfile != null && mUserProfile.getFirstName().trim().length() > 0){
            String name = getString(R.string.completion_activity_hint_name_pattern, mUserProfile != null ? mUserProfile.getFirstName() : "");
            noteEditText.setHint(getString(R.string.completion_activity_hint_pattern, name));
        }
        else {
            noteEditText.setHint(getString(R.string.completion_activity_hint_pattern, ""));
        }
    }

    private Drawable arrowToRight(Context context) {
        Drawable drawable = new TintDrawableHelper(context).getControlDrawable(null, null, null, R.drawable.button_go_to_mtrl_am_alpha);
        return drawable;
    }

    private void initTagFriends() {
        View tagFriendsRoot = rootView.findViewById(R.id.tag_friends_container);

        // Without a CommunityFragment section the row is hidden and tagFriendsTextView stays
        // unassigned.
        if (!containsFragment("CommunityFragment")) {
            tagFriendsRoot.setVisibility(View.GONE);
            return;
        }

        tagFriendsRoot.setVisibility(View.VISIBLE);

        ImageButton goToUri = (ImageButton) rootView.findViewById(R.id.tag_friends_arrow);
        goToUri.setImageDrawable(arrowToRight(rootView.getContext()));

        tagFriendsTextView = (TextView) rootView.findViewById(R.id.tag_friends);
        tagFriendsTextView.setText(getFriendsTagText(mCheckInSocialDataBundle.getTaggedUsers()));

        // Starts the friends screen with the current tagged users; its OK result comes back
        // through onActivityResult and updates both the bundle and this label.
        tagFriendsRoot.setOnClickListener(v ->
                FriendsActivity.start(this, mCheckInSocialDataBundle.getTaggedUsers()));
    }

    private void initTagging() {
        // Without a type no tag views are looked up, so the tag switcher and flow layout fields
        // stay unset.
        String checkInType = getType();
        if (checkInType == null) {
            return;
        }

        TextView textView = (TextView) rootView.findViewById(R.id.completion_activity_tag_textview);
        textView.setText(mDetailDescriptor.getTagTextId());
        mTagFlowLayout = (FlowLayout) rootView.findViewById(R.id.completion_tag_gridview);
        mTagViewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.tag_completion_view_switcher);
        // The caption TextView and the flow layout are expected to be direct children of this
        // switcher for these indexes to be usable.
        tagCaptionViewPosition = mTagViewSwitcher.indexOfChild(textView);
        tagFlowViewPosition = mTagViewSwitcher.indexOfChild(mTagFlowLayout);

        View container = rootView.findViewById(R.id.completion_activity_tag_container);
        if (!containsFragment(TagFragment.TAG)) {
            container.setVisibility(View.GONE);
        } else {
            ImageButton goToUri = (ImageButton) rootView.findViewById(R.id.completion_activity_tag_arrow);
            goToUri.setImageDrawable(arrowToRight(rootView.getContext()));
            CenteredCustomFontView taggingIcon = (CenteredCustomFontView) rootView.findViewById(R.id.completion_activity_tag_icon);

            taggingIcon.setText(ArgusIconMap.getInstance().get(mDetailDescriptor.getTagEditScreenIconId()));

            // Shows the tags already stored in the bundle before the user opens the dialog.
            insertTagViewsIntoLayout(mCheckInSocialDataBundle.getServerTags());

            container.setOnClickListener(v -> {
                // The available tags are fetched again on each click from the current type.
                ArrayList<TagElement> tags = TagListFactory.getInstance().getTagsByType(getType());

                ArrayList<String> serverTagsEnteredByUser = mCheckInSocialDataBundle.getServerTags();

                AddTagsDialogFragment addTagsDialogFragment = AddTagsDialogFragment.newInstance(serverTagsEnteredByUser, tags, mDetailDescriptor.getTagDialogTextId());
                // The target fragment lets the dialog call updateSelectedTags on this fragment.
                addTagsDialogFragment.setTargetFragment(this, 12411);

                FragmentManager fragmentManage = getFragmentManager();
                addTagsDialogFragment.show(fragmentManage, AddTagsDialogFragment.class.getSimpleName());
            });
        }
    }

    private void initLocationTagging() {
        View locationTaggingRoot = rootView.findViewById(R.id.tag_locations_container);
        if (!containsFragment("LocationFragment")) {
            locationTaggingRoot.setVisibility(View.GONE);
            return;
        }
        // Set only when the location section is shown; handleLocationTagged writes to this view.
        tagLocationTextView = (TextView) locationTaggingRoot.findViewById(R.id.tag_locations);

        Place place = mCheckInSocialDataBundle.getPlace();
        String name = place == null ? null : place.getName();
        mLocationPresenter.setTagText(tagLocationTextView, name);

        locationTaggingRoot.setOnClickListener(v -> tagLocation());
    }

    private void tagLocation() {

        PermissionsHandler.withContextOf(SocialCheckinFragment.this)
                .tryToObtain(Permission.ACCESS_FINE_LOCATION, () -> {
                            // The permission callback may run after the fragment is detached or
                            // its activity is finishing, so the picker is started only while it is
                            // still attached.
                            if (!ContextUtils.isDetachedOrAttachedToFinishing(SocialCheckinFragment.this)) {
                                PickPlaceActivity.start(SocialCheckinFragment.this, null);
                            }
                        },
                        IfNotGrantedThen.DO_NOTHING);
    }

    public Dialog createDiscardPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        // Not cancelable, so the dialog closes only through yes or no.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.completion_activity_dialog_title));
        builder.setMessage(getString(R.string.completion_activity_dialog_message));
        builder.setNegativeButton(getString(R.string.global_no), null);
        builder.setPositiveButton(getString(R.string.global_yes), (dialog, which) -> clearPhoto());
        return builder.create();
    }

    private void clearPhoto() {
        // Clears the URI in the bundle and goes back to the add-photo child.
        mCheckInSocialDataBundle.setImageUri(null);
        userPhotoAndTakePhotoSwitcher.setDisplayedChild(0);
    }

    private void setupImageViewFromImageUri() {
        final FragmentActivity activity = getActivity();
        // Returns without doing anything when the activity is gone or finishing, there is no image
        // URI, or there is no root view yet.
        if (ContextUtils.isGoneOrFinishing(activity)) {
            return;
        }
        if (mCheckInSocialDataBundle.getImageUri() == null) {
            return;
        }

        if (rootView == null) {
            return;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        // Tells content observers that the picture URI has changed before it is loaded.
        contentResolver.notifyChange(mCheckInSocialDataBundle.getImageUri(), null);
        // When the view is not measured yet, retry once layout has happened
        float rootViewWidth;
        // The width is taken from the laid-out width first, then the measured width. When both are
        // 0, a one-shot layout listener calls this method again once layout is done.
        if (rootView.getWidth() != 0) {
            rootViewWidth = rootView.getWidth();
        } else {
            if (rootView.getMeasuredWidth() == 0) {
                final ViewGroup rootView = this.rootView;
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes the listener before retrying, so each layout pass triggers at
                        // most one retry.
                        ViewUtils.removeOnGlobalLayoutListener(rootView.getViewTreeObserver(), this);
                        setupImageViewFromImageUri();
                    }
                });
                return;
            }
            rootViewWidth = rootView.getMeasuredWidth();
        }

        if (photoTakenByUser != null) {
            userPhotoAndTakePhotoSwitcher.setDisplayedChild(1);
            int targetWidth = (int) rootViewWidth;
            // The target starts as a square the width of the root, for example 1080 by 1080.
            int targetHeight = (int) rootViewWidth;

            // For file URIs only the image bounds are decoded to keep its aspect ratio: a 4000 by
            // 3000 image gives 0.75, so the target becomes 1080 by 810. A decode error is logged,
            // and the square target is then used.
            if ("file".equals(mCheckInSocialDataBundle.getImageUri().getScheme())) {
                try {
                    URI uri = new URI(mCheckInSocialDataBundle.getImageUri().toString());
                    File imageToUpload = new File(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
                    BitmapFactory.decodeFile(imageToUpload.getAbsolutePath(), options);
                    float aspectRatio = (float)options.outHeight / (float)options.outWidth;

                    targetHeight = (int) (targetWidth * aspectRatio);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Could not decode bitmap size!", t);
                }
            }

            // Picasso loads the picture asynchronously into the view target at the computed size.
            PicassoHttps.getInstance()
                    .load(mCheckInSocialDataBundle.getImageUri())
                    .resize(targetWidth, targetHeight)
                    .into(userPhotoViewTarget);
        }
    }

    private void setupImageViewUsingGallery(Uri pickImageUri) {
        try {
            // Uses the stored rootViewWidth field, so when neither width is known yet the last
            // value is kept, which is 0 before any measurement.
            if (rootView.getWidth() != 0) {
                rootViewWidth = rootView.getWidth();
            } else if (rootView.getMeasuredWidth() != 0) {
                rootViewWidth = rootView.getMeasuredWidth();
            }
            // Nothing is loaded when the bundle has no image URI, even if a URI was passed in.
            if (mCheckInSocialDataBundle.getImageUri() != null) {
                userPhotoAndTakePhotoSwitcher.setDisplayedChild(1);
                int targetWidth = (int) rootViewWidth;
                int targetHeight = (int) rootViewWidth;

                if ("file".equals(mCheckInSocialDataBundle.getImageUri().getScheme())) {
                    try {
                        URI uri = new URI(mCheckInSocialDataBundle.getImageUri().toString());
                        File imageToUpload = new File(uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
                        BitmapFactory.decodeFile(imageToUpload.getAbsolutePath(), options);
                        float aspectRatio = (float)options.outHeight / (float)options.outWidth;

                        targetHeight = (int) (targetWidth * aspectRatio);
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not decode bitmap size!", t);
                    }
                }

                // A URI passed in is preferred; when it is null, as when called from
                // setCheckinData, the URI stored in the bundle is loaded.
                if (pickImageUri != null) {
                    PicassoHttps.getInstance().load(pickImageUri).resize(targetWidth, targetHeight).into(userPhotoViewTarget);
                } else {
                    PicassoHttps.getInstance().load(mCheckInSocialDataBundle.getImageUri()).resize(targetWidth, targetHeight).into(userPhotoViewTarget);
                }
            }


        } catch (Exception e) {
            // Any exception here is only printed, and the photo switcher keeps whatever child it
            // was showing.
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key onCreate reads, together with the picture provider state, so
        // the bundle and a pending capture survive recreation.
        outState.putParcelable("CHECKIN_SOCIAL_DATA_KEY", mCheckInSocialDataBundle);
        pictureProvider.saveState(outState);
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // A profile that arrives after the fragment is detached or its activity is finishing is
        // dropped.
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            mUserProfile = userProfile;
        }
    }

    @Override
    public void updateSelectedTags(List<String> selectedTagsServerName) {
        // The dialog's selection replaces the stored server tags completely before the tag views
        // are rebuilt.
        mCheckInSocialDataBundle.setServerTags(selectedTagsServerName);
        insertTagViewsIntoLayout(selectedTagsServerName);
    }

    private void insertTagViewsIntoLayout(List<String> serverTags) {
        // An empty list shows the caption; otherwise the flow layout shows one view for each
        // server tag, in the order given.
        if (serverTags.isEmpty()) {
            mTagViewSwitcher.setDisplayedChild(tagCaptionViewPosition);
        } else {
            mTagViewSwitcher.setDisplayedChild(tagFlowViewPosition);
            ArrayList<TagElement> tags = TagListFactory.getInstance().getTagsByType(getType());
            ArrayList<TagElement> tagsToDisplay = new ArrayList<>();
            for (String tagServerName : serverTags) {
                TagElement tag;
                tag = findTagElementByServerTag(tags, tagServerName);
                // A name with no known match becomes a selected custom tag, so "myTag" turns into
                // TagElement("myTag", "USER_CUSTOM_TAG", "myTag", true); a known name such as
                // "hill" reuses the existing element for "Hill".
                if (tag == null) {
                    tag = new TagElement(tagServerName, "USER_CUSTOM_TAG", tagServerName, true);
                    tag.setSelected(true);
                }
                tagsToDisplay.add(tag);
            }

            mTagPresenter.updateTagsInViewGroup(mTagFlowLayout, tagsToDisplay);
        }
    }

    @Nullable
    private TagElement findTagElementByServerTag(List<TagElement> tags, String tagServerName) {
        Iterator<TagElement> iterator = tags.iterator();
        while (iterator.hasNext()) {
            TagElement element = iterator.next();
            // Matches ignore case, and the first matching element in list order is returned.
            if (tagServerName.equalsIgnoreCase(element.getServerTag())) {
                return element;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public String getType() {
        return this.checkInType;
    }

    @Nullable
    @Override
    public String getSubtype() {
        return this.checkInSubType;
    }

    public void setCheckinData(CheckInSocialDataBundle checkInSocialDataBundle) {
        setCheckinData(null, null, checkInSocialDataBundle);
    }

    public void setCheckinData(String checkInType, CheckInSocialDataBundle checkInSocialDataBundle) {
        setCheckinData(checkInType, null, checkInSocialDataBundle);
    }

    /**
     * Must be given a non-null bundle after onViewCreated. It re-resolves the descriptor from the
     * new type and subtype, then sets up tags, friends, location, the photo and the note, in that
     * order.
     */
    public void setCheckinData(String checkInType, String checkInSubType, CheckInSocialDataBundle checkInSocialDataBundle) {
        this.checkInType = checkInType;
        this.checkInSubType = checkInSubType;

        mCheckInSocialDataBundle = checkInSocialDataBundle;

        mDetailDescriptor = getDetailDescriptor();

        initTagging();

        initTagFriends();

        initLocationTagging();

        // Both photo loaders run here, so a stored image URI is requested twice: once from this
        // method, and once from the gallery loader with a null URI.
        setupImageViewFromImageUri();

        setupImageViewUsingGallery(null);

        initNoteEditText();
    }

    /**
     * Returns the same mutable bundle the fragment keeps editing, not a copy.
     */
    public CheckInSocialDataBundle getCheckinData() {
        return mCheckInSocialDataBundle;
    }
}
