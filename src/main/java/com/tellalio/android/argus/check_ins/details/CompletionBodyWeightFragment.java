/*
 * Builds the completion screen for a check-in. It looks up an activity definition by check-in type
 * and subtype, shows one LogUserActivityFragment page in a ViewPager, and lets the user edit
 * privacy, tags and a note held in a shared CheckInSocialDataBundle. newInstance packs the type,
 * subtype and bundle into arguments, onCreate reads them back (or the saved state) and starts a
 * user profile lookup, and onCreateView inflates and wires the views. When the profile arrives,
 * onRetrieved fills the avatar, title and note. Dialog results return through updateSelectedTags
 * and getNote, which write into the bundle and refresh the views, and the accept button hands the
 * log fragment and bundle to the host's listener.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Privacy;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.sections.LocationPresenter;
import com.tellalio.android.argus.check_ins.details.sections.TagPresenter;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.DetailDescriptorResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.AddNoteDialogFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.AddTagsDialogFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagElement;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagListFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DynamicDistanceFormatter;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.HexImageView;
import com.tellalio.android.argus.view.XMLTypefaceToggleButton;

import hell.views.Checkable;
import hell.views.OnCheckedChangeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Implements the tag dialog, note dialog and profile retrieval callbacks. The two dialogs report
 * back here because this fragment sets itself as their target fragment before showing them.
 */
public class CompletionBodyWeightFragment extends OptionsFragment
        implements AddTagsDialogFragment.ReturnValueFromAddTagsDialogFragment,
        AddNoteDialogFragment.ReturnValueFromAddNoteDialogFragment,
        UserProfileRetriever.UserRetrieveListener {



    /**
     * Implemented by a host activity that wants the accept button's result. onAttach picks it up
     * only if the activity implements it.
     */
    public interface CompletionFragmentResultListener {
        void onCompletionFragmentSuccess(LogUserActivityFragment logUserActivityFragment,
                                         CheckInSocialDataBundle checkInSocialDataBundle);
    }

    /**
     * Argument keys under which newLogFragmentDefinition hands the activity definition and, when
     * already known, the user profile to the log page fragment.
     */
    private static final String ARGUMENT_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";

    private static final String ARGUMENT_USER_PROFILE_KEY = "USER PROFILE";

    /**
     * The type, subtype and bundle keys are used both in the arguments from newInstance and in
     * onSaveInstanceState, so onCreate can read either source with the same lookups.
     */
    private static final String CHECKIN_SUBTYPE_KEY = "CHECKIN_SUBTYPE_KEY";

    private static final String CHECKIN_TYPE_KEY = "CHECKIN_TYPE_KEY";

    private static final String LOG_TAG = CompletionBodyWeightFragment.class.getSimpleName();

    private static final String STATE_PARAM_TEMPORARY_IMAGE_URI = "TEMPORARY URI";

    private static final String STATE_PARAM_SOCIAL_DATA_BUNDLE = "CHECKIN_SOCIAL_DATA_KEY";

    private static final SimpleDateFormat TIMESTAMP_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    public static final String TAG = LOG_TAG;

    /**
     * Set in onAttach only when the activity implements the interface and cleared in onDetach, so
     * it may be null when the accept button is clicked.
     */
    private CompletionFragmentResultListener mCompletionFragmentResultListener;

    /**
     * Adapter holding the single log page. It is null until onCreateView runs, which is why
     * onAttach checks it before use.
     */
    BasicFragmentsViewPagerAdapter mUserActivityResolverFragmentPager;

    /**
     * The editable social data (privacy, tags, note). The toggles and dialogs change it in place,
     * and onSaveInstanceState persists it.
     */
    private CheckInSocialDataBundle mCheckInSocialDataBundle;

    @Nullable
    private String mCheckInSubType;

    @Nullable
    private String mCheckInType;

    /**
     * Chosen in onCreate by getDetailDescriptor; it supplies the tag texts and decides whether
     * tagging is shown at all.
     */
    private CheckInFragmentsDescriptor mDetailDescriptor;

    private LocationPresenter mLocationPresenter;

    @Nullable
    private UserProfile mUserProfile;

    /**
     * Restored from the arguments or saved state in onCreate and written back in
     * onSaveInstanceState.
     */
    private Uri mPhotoTakenByUserTemporaryUri;

    /**
     * Filled in onCreateView. Before that it is null; afterwards it is never null, because an
     * empty array replaces a missing or empty list.
     */
    private ValueDefinition[] mValueDefinitions;

    /**
     * Configured once in onCreate (units included, full duration) and reused by getTitle, which
     * sets the unit system on each call.
     */
    private final DynamicDistanceFormatter dynamicDistanceFormatter = new DynamicDistanceFormatter();
    private final DurationFormatter durationFormatter = new DurationFormatter();

    private TagPresenter mTagPresenter;

    private FlowLayout mTagFlowLayout;

    private ViewPager mViewPager;

    ActivityDefinition mActivityDefinition;

    private ViewGroup mMainLayout;

    float mMainLayoutWidth;

    /**
     * These hold color resource ids, not color values; onCreate resolves them through
     * getResources().getColor before passing them to the tag presenter.
     */
    int mTagTextColor = R.color.grey_colortxt;

    int mTagOvalAndIconColor = R.color.grey_colortxt;

    /**
     * The switcher shows either the hint caption or the tag flow layout. initTagging looks up the
     * two child indexes rather than assuming them.
     */
    private ViewSwitcher mTagViewSwitcher;
    private int tagCaptionViewPosition;
    private int tagFlowViewPosition;

    private HexImageView mAvatarView;

    private TextView mAddNoteCaption;
    private TextView mNote;
    private XMLTypefaceToggleButton privateSettingButton;
    private XMLTypefaceToggleButton publicSettingButton;

    /**
     * Callers must pass a non-null bundle, because the privacy, note and tag code all dereference
     * it without checks.
     */
    public static CompletionBodyWeightFragment newInstance(
            CheckInSocialDataBundle bundle,
            String checkInType,
            String checkInSubType) {
        final Bundle arguments = new Bundle();
        final CompletionBodyWeightFragment completionFragment = new CompletionBodyWeightFragment();
        arguments.putString(CHECKIN_TYPE_KEY, checkInType);
        arguments.putString(CHECKIN_SUBTYPE_KEY, checkInSubType);
        arguments.putParcelable(STATE_PARAM_SOCIAL_DATA_BUNDLE, bundle);
        completionFragment.setArguments(arguments);
        return completionFragment;
    }

    /**
     * Runs the given runnable when it is non-null; a null argument is ignored.
     */
    private void cancelRequest(Runnable cancelRunnable) {
        if (cancelRunnable != null) cancelRunnable.run();
    }

    /**
     * Opens the note dialog pre-filled with the bundle's current note. The dialog's result comes
     * back through getNote because this fragment is set as its target, with the request code
     * passed alongside.
     */
    private final View.OnClickListener openDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AddNoteDialogFragment dialog = AddNoteDialogFragment.newInstance(mCheckInSocialDataBundle.getNote());
            dialog.setTargetFragment(CompletionBodyWeightFragment.this, 8343);
            dialog.show(getFragmentManager(),
                    AddNoteDialogFragment.class.getSimpleName());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        // The profile is delivered through onRetrieved, which fills views created in onCreateView.
        userProfileRetriever.retrieveCurrentProfile();
        dynamicDistanceFormatter.setIncludeUnits(true);
        dynamicDistanceFormatter.setRelativeUnitsHeight(1.0f);
        mLocationPresenter = new LocationPresenter(getActivity());
        durationFormatter.setAlwaysFull(true);

        Bundle bundleFromArguments = getArguments();
        // Saved state takes priority over the original arguments, so privacy, tag and note edits
        // made before recreation survive. On first creation the temporary URI key is absent and
        // getParcelable leaves the field null.
        if (savedInstanceState != null) bundleFromArguments = savedInstanceState;
        mCheckInSocialDataBundle = bundleFromArguments.getParcelable(STATE_PARAM_SOCIAL_DATA_BUNDLE);
        mPhotoTakenByUserTemporaryUri = bundleFromArguments.getParcelable(STATE_PARAM_TEMPORARY_IMAGE_URI);
        mCheckInSubType = bundleFromArguments.getString(CHECKIN_SUBTYPE_KEY);
        mCheckInType = bundleFromArguments.getString(CHECKIN_TYPE_KEY);
        // Must come after mCheckInType and mCheckInSubType are read, since the descriptor depends
        // on the activity definition found from them.
        mDetailDescriptor = getDetailDescriptor();
        mTagPresenter = new TagPresenter(getActivity());

        mTagPresenter.setTagTextColor(getResources().getColor(mTagTextColor));
        mTagPresenter.setTagOvalAndIconColor(getResources().getColor(mTagOvalAndIconColor));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is taken from the activity only if it implements the interface; otherwise
        // accept clicks do nothing.
        if (activity instanceof  CompletionFragmentResultListener) {
            mCompletionFragmentResultListener = (CompletionFragmentResultListener) activity;
        }

        // On a re-attach after the pager already exists, page 0 is fetched from the adapter and
        // its action view is hidden again.
        if(mUserActivityResolverFragmentPager != null) {
            LogUserActivityFragment logUserActivityFragment =
                    (LogUserActivityFragment) mUserActivityResolverFragmentPager.instantiateItem(mViewPager, 0);
            if (logUserActivityFragment != null && logUserActivityFragment.mActionView != null) {
                logUserActivityFragment.mActionView.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void onDetach() {
        // Cleared before detaching so the accept button cannot call into an activity this fragment
        // no longer belongs to.
        mCompletionFragmentResultListener = null;
        super.onDetach();
    }

    public ValueDefinition[] getValueDefinitions() {
        return mValueDefinitions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mMainLayout = (ViewGroup) inflater.inflate(R.layout.completion_bodyweight_fragment, container,
                false);

        privateSettingButton = (XMLTypefaceToggleButton) mMainLayout.findViewById(R.id.completion_fragment_private_settings_private);
        publicSettingButton = (XMLTypefaceToggleButton) mMainLayout.findViewById(R.id.completion_fragment_private_settings_public);

        mViewPager = (ViewPager) mMainLayout.findViewById(R.id.view_pager_motion_processor_launcher);
        mAvatarView = (HexImageView) mMainLayout.findViewById(R.id.fragment_note_with_photo_avatar);
        mAddNoteCaption = (TextView) mMainLayout.findViewById(R.id.fragment_note_add_note);
        mNote = (TextView) mMainLayout.findViewById(R.id.fragment_note_with_photo_textview);

        mActivityDefinition = getActivityDefinition();

        // For example, a definition with three value definitions yields an array of length 3. A
        // null definition, a null list or an empty list all yield a zero-length array.
        ValueDefinition[] valueDefinitions = null;
        if (mActivityDefinition != null) {
            final List<ValueDefinition> definitions = mActivityDefinition.getValueDefinitions();
            if (definitions != null && !definitions.isEmpty()) {
                valueDefinitions = new ValueDefinition[definitions.size()];
                definitions.toArray(valueDefinitions);
            }
        }
        if (valueDefinitions == null) {
            valueDefinitions = new ValueDefinition[] {};
        }
        mValueDefinitions = valueDefinitions;

        // a too bright toolbar color falls back to the activity's icon color,
        // with a darker shade of it for the status bar

        int toolbarColor = DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition);
        int statusBarColor = DetailsBackgroundColorResolver.getStatusBarColorForLollipop(mActivityDefinition);
        if (ColorUtils.isBrightColor(toolbarColor)) {
            toolbarColor = mActivityDefinition.getIconColor();
            statusBarColor = ColorUtils.darkerColor(toolbarColor, 0.2f);
        }
        // Built with the activity's fragment manager and the single definition from
        // getFragmentsDefinitions, so page 0 is the LogUserActivityFragment.
        mUserActivityResolverFragmentPager = new BasicFragmentsViewPagerAdapter(LOG_TAG,
                getActivity().getSupportFragmentManager(),  getFragmentsDefinitions());

        mViewPager.setAdapter(mUserActivityResolverFragmentPager);

        // The log page's own action view is hidden here, in onAttach and in onRetrieved. Each time
        // this happens only when the fragment and its view both exist.
        LogUserActivityFragment logUserActivityFragment = (LogUserActivityFragment) mUserActivityResolverFragmentPager.instantiateItem(mViewPager, 0);
        if (logUserActivityFragment != null && logUserActivityFragment.mActionView != null) {
            logUserActivityFragment.mActionView.setVisibility(View.GONE);
        }

        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(container.getContext());

        // The accept button, toolbar, privacy strip and status bar all work from the colors after
        // the brightness fallback above, so toolbar and status bar stay matched.
        initAcceptButton();
        initToolbar(toolbarColor);
        initPrivateButtons(tintDrawableHelper, toolbarColor);
        initTagging();
        ColorUtils.setStatusBarColor(getActivity(), statusBarColor);
        return mMainLayout;
    }

    private BasicFragmentsViewPagerAdapter.FragmentDefinition newLogFragmentDefinition() {
        // Passes the activity definition to the log page. The profile is added only when a
        // definition exists and the profile has already been retrieved when this runs.
        final Context context = ApplicationContextProvider.getApplicationContext();
        Bundle arguments = new Bundle();
        if (mActivityDefinition != null) {
            arguments.putParcelable(ARGUMENT_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
            if (mUserProfile != null) {
                arguments.putParcelable(ARGUMENT_USER_PROFILE_KEY, mUserProfile);
            }
        }
        final BasicFragmentsViewPagerAdapter.FragmentDefinition fragmentDefinition =
                new BasicFragmentsViewPagerAdapter.FragmentDefinition(context.getText(R.string.activity_launcher_log_title),
                LogUserActivityFragment.class, arguments);
        return fragmentDefinition;
    }

    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
        final ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragmentDefinitions =
                new ArrayList<>();
        fragmentDefinitions.add(newLogFragmentDefinition());
        return fragmentDefinitions;
    }

    @NonNull
    private CheckInFragmentsDescriptor getDetailDescriptor() {
        // Starts from the descriptor registered under the fixed key. Whenever a definition exists,
        // this is replaced by the lookup for that definition's details layout, whatever that
        // lookup returns.
        CheckInFragmentsDescriptor detailDescriptor;
        final ActivityDefinition activityDefinition = getActivityDefinition();
        detailDescriptor = DetailDescriptorResolver
                .getInstance()
                .get("AZAggSportCheckIn");
        if (activityDefinition != null) {
            detailDescriptor = DetailDescriptorResolver
                    .getInstance()
                    .get(activityDefinition.getDetailsLayout());
        }
        return detailDescriptor;
    }

    private void initPrivateButtons(TintDrawableHelper tintDrawableHelper, @ColorInt int color) {
        mMainLayout.findViewById(R.id.completion_fragment_buttons).setBackgroundColor(color);
        ColorStateList colorStateList = tintDrawableHelper.getDefaultColorStateList(
                color, ContextCompat.getColor(getActivity(), R.color.default_toolbar_font_color), color);
        // Privacy is stored as an int. The bundle counts as private only when it equals the
        // private value; any other value shows the public button checked.
        boolean isPrivate =
                mCheckInSocialDataBundle.getPrivacy() == Privacy.PRIVATE.getIntValue();
        privateSettingButton.setChecked(isPrivate);
        publicSettingButton.setChecked(!isPrivate);
        publicSettingButton.setTextColor(colorStateList);
        privateSettingButton.setTextColor(colorStateList);
        // The two listeners keep the buttons exclusive. For example, checking public unchecks
        // private and stores the public value, and unchecking public checks private and stores the
        // private value.
        publicSettingButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChange(final Checkable buttonView, final boolean isChecked) {
                privateSettingButton.setChecked(!isChecked);
                int privacy = isChecked ? Privacy.PUBLIC.getIntValue() : Privacy.PRIVATE.getIntValue();
                mCheckInSocialDataBundle.setPrivacy(privacy);
            }
        });
        privateSettingButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChange(final Checkable buttonView, final boolean isChecked) {
                publicSettingButton.setChecked(!isChecked);
                int privacy = isChecked ? Privacy.PRIVATE.getIntValue() : Privacy.PUBLIC.getIntValue();
                mCheckInSocialDataBundle.setPrivacy(privacy);
            }
        });
    }

    @Nullable
    private ActivityDefinition getActivityDefinition() {
        // Returns null when the provider has no definition for the type and subtype; callers then
        // fall back to defaults.
        final ActivityDefinitionsProvider instance = ActivityDefinitionsProvider.getInstance();
        return instance.getActivityForType(mCheckInType, mCheckInSubType);
    }

    private CharSequence getTitle() {
        // Requires the host activity to be a CompletionBodyWeightActivity; any other host makes
        // this cast throw ClassCastException.
        final CompletionBodyWeightActivity activity =
                (CompletionBodyWeightActivity) getActivity();
        final ICheckIn checkIn = activity.getCheckIn();
        final ActivityDefinition activityDefinition = getActivityDefinition();
        String rawTitle = "";
        if (activityDefinition != null) {
            rawTitle = activityDefinition.getTitle();
        }
        // With no definition the title starts from an empty string.
        CharSequence title = TextUtils.capitalise(rawTitle.toLowerCase());

        if (checkIn != null) {
            // Units stay at the default unless the profile is known, in which case the profile's
            // own units (or its default) drive the distance text.
            UnitsType unitsType = UnitsType.DEFAULT;
            if (mUserProfile != null) unitsType = mUserProfile.getUnitsOrDefault();
            dynamicDistanceFormatter.setUnitsType(unitsType);
            CharSequence durationText = durationFormatter.format(checkIn.getActiveDuration());
            CharSequence distanceText = dynamicDistanceFormatter.format(checkIn.getDistance());
            // The title is extended only when both texts are non-null: the title, a space, the
            // bold distance, the infix string and the bold duration, in that order.
            if (durationText != null && distanceText != null) {
                title = android.text.TextUtils.concat(
                        title, " ",
                        TextUtils.bold(distanceText), getString(R.string.completion_activity_title_infix),
                        TextUtils.bold(durationText));
            }
        }
        return title;
    }

    private void initToolbar(@ColorInt int color) {
        final Toolbar toolbar = (Toolbar) mMainLayout.findViewById(R.id.toolbar_main);
        toolbar.setBackgroundColor(color);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Back navigation is ignored once the fragment is detached or its activity is finishing,
        // so getActivity is not used when it could be null.
        toolbar.setNavigationOnClickListener( v -> {
            if (ContextUtils.isAttachedToNotFinishing(this)) {
                getActivity().onBackPressed();
            }
        });
        ColorUtils.setToolbarTextAndIconColors(
                toolbar, ContextCompat.getColor(getActivity(), R.color.default_toolbar_font_color));
    }

    private void initAcceptButton() {
        View acceptButton = mMainLayout.findViewById(R.id.toolbar_accept_button);
        acceptButton.setOnClickListener( v -> {
            // Does nothing when no listener is attached. Otherwise it fetches page 0 from the
            // adapter and passes it together with the current bundle.
            if (mCompletionFragmentResultListener != null) {
                LogUserActivityFragment logUserActivityFragment =
                        (LogUserActivityFragment) mUserActivityResolverFragmentPager.instantiateItem(mViewPager, 0);

                mCompletionFragmentResultListener.onCompletionFragmentSuccess(logUserActivityFragment,
                        mCheckInSocialDataBundle);
            }});
    }

    private void initNoteEditText() {
        // Called from onRetrieved, so the note text and the add-note click only become active once
        // the profile has been delivered.
        mNote.setVisibility(View.VISIBLE);
        mNote.setText(mCheckInSocialDataBundle.getNote());
        mAddNoteCaption.setOnClickListener(openDialog);
    }

    private void initTagging() {
        final String checkInType = getType();
        // Without a check-in type the whole tagging setup is skipped and the tag views stay
        // unconfigured.
        if (checkInType != null) {

            TextView taggingHintTextView = (TextView) mMainLayout.findViewById(R.id.completion_activity_tag_textview);
            taggingHintTextView.setText(mDetailDescriptor.getTagTextId());

            mTagFlowLayout = (FlowLayout) mMainLayout.findViewById(R.id.completion_tag_gridview);
            mTagViewSwitcher = (ViewSwitcher) mMainLayout.findViewById(R.id.tag_completion_view_switcher);
            tagCaptionViewPosition = mTagViewSwitcher.indexOfChild(taggingHintTextView);
            tagFlowViewPosition = mTagViewSwitcher.indexOfChild(mTagFlowLayout);
            View taggingContainer = mMainLayout.findViewById(R.id.completion_activity_tag_container);

            // When the descriptor has no tag fragment, the tagging container is hidden and no tag
            // views or click handling are set up.
            if (!containsFragment(TagFragment.TAG)) {
                taggingContainer.setVisibility(View.GONE);
                return;
            }

            CenteredCustomFontView tagIconView = (CenteredCustomFontView) mMainLayout.findViewById(R.id.completion_activity_tag_icon);
            tagIconView.setText(ArgusIconMap.getInstance().get("USER_CUSTOM_TAG"));

            // Shows any tags already in the bundle before the user opens the dialog.
            insertTagViewsIntoLayout(mCheckInSocialDataBundle.getServerTags());
            taggingContainer.setOnClickListener( v -> {
                // Each click builds a fresh list of available tags for the current type and passes
                // the bundle's selected tags, so the dialog opens with the latest selection. The
                // result returns through updateSelectedTags.
                final ArrayList<TagElement> tags = TagListFactory
                        .getInstance()
                        .getTagsByType(getType());
                final ArrayList<String> selectedUserServerTags = mCheckInSocialDataBundle.getServerTags();
                final AddTagsDialogFragment dialogFragment = AddTagsDialogFragment.newInstance(selectedUserServerTags, tags, mDetailDescriptor.getTagDialogTextId());
                dialogFragment.setTargetFragment(CompletionBodyWeightFragment.this, 12411);
                dialogFragment.show(getFragmentManager(), AddTagsDialogFragment.class.getSimpleName());
            });
        }
    }

    private boolean containsFragment(String fragmentId) {
        // True when the current descriptor holds a fragment under the given id.
        return mDetailDescriptor.getFragment(fragmentId) != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys onCreate reads, so a restored fragment takes the same path as a first
        // start.
        outState.putParcelable(STATE_PARAM_SOCIAL_DATA_BUNDLE, mCheckInSocialDataBundle);
        outState.putParcelable(STATE_PARAM_TEMPORARY_IMAGE_URI, mPhotoTakenByUserTemporaryUri);
        outState.putString(CHECKIN_SUBTYPE_KEY, mCheckInSubType);
        outState.putString(CHECKIN_TYPE_KEY, mCheckInType);
    }

    @Override
    public void updateSelectedTags(List<String> serverTags) {
        // Stores the dialog's selection in the bundle first, then redraws the tag views from the
        // same list.
        mCheckInSocialDataBundle.setServerTags(serverTags);
        insertTagViewsIntoLayout(serverTags);
    }

    private void insertTagViewsIntoLayout(List<String> serverTags) {
        // An empty list switches back to the hint caption instead of drawing an empty flow layout.
        if (serverTags.isEmpty()) {
            mTagViewSwitcher.setDisplayedChild(tagCaptionViewPosition);
            return;
        }
        mTagViewSwitcher.setDisplayedChild(tagFlowViewPosition);

        final ArrayList<TagElement> tagsByType = TagListFactory.getInstance().getTagsByType(getType());
        final ArrayList<TagElement> tags = new ArrayList<>();
        // For example, take server tags [run, MyTag] and a known element whose server tag is RUN.
        // The tag run matches ignoring case and reuses that element, while MyTag has no match and
        // becomes a selected custom tag built from its own text.
        for (String serverName : serverTags) {
            TagElement foundElement = findTagElementByServerTag(tagsByType, serverName);
            if (foundElement != null) {
                tags.add(foundElement);
            } else {
                TagElement userCustomTag = new TagElement(serverName, "USER_CUSTOM_TAG", serverName, true);
                userCustomTag.setSelected(true);
                tags.add(userCustomTag);
            }
        }
        // Tags appear in the same order as serverTags.
        mTagPresenter.updateTagsInViewGroup(mTagFlowLayout, tags);
    }

    @Nullable
    private TagElement findTagElementByServerTag(List<TagElement> elements, String serverTag) {
        // Linear search that returns the first case-insensitive match, or null when none matches.
        // The serverTag argument must not be null.
        for (TagElement element : elements) {
            if (serverTag.equalsIgnoreCase(element.getServerTag())) {
                return element;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public String getType() {
        return mCheckInType;
    }

    @Override
    @Nullable
    public String getSubtype() {
        return mCheckInSubType;
    }

    @Override
    public void onRetrieved(final UserProfile userProfile) {
        // Skips all work if the fragment is detached or its activity is finishing, since
        // getResources and the views below need an attached fragment.
        if (ContextUtils.isDetachedOrAttachedToFinishing(this)) return;
        mUserProfile = userProfile;
        // Loads the avatar for the retrieved user id, sized by the avatar dimension, into the hex
        // image view.
        PicassoHttps.buildAvatarRequest(
                API.getUserProfilePictureUrl(
                        mUserProfile.getId(),
                        getResources().getDimensionPixelSize(R.dimen.avatar_size)),
                mAvatarView);
        TextView toolbarText = (TextView) mMainLayout.findViewById(R.id.toolbar_text_view_title);
        // Appends rather than replaces, so the title follows any text already in the toolbar view.
        // getTitle now sees the profile's unit choice.
        toolbarText.append(getTitle());
        initNoteEditText();
        LogUserActivityFragment logUserActivityFragment =
                (LogUserActivityFragment) mUserActivityResolverFragmentPager.instantiateItem(mViewPager, 0);
        if (logUserActivityFragment != null && logUserActivityFragment.mActionView != null) {
            logUserActivityFragment.mActionView.setVisibility(View.GONE);
        }
    }


    @Override
    public void getNote(String note) {
        mCheckInSocialDataBundle.setNote(note);
        mNote.setText(mCheckInSocialDataBundle.getNote());
    }
}
