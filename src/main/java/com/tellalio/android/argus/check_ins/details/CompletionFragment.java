/*
 * Shows the completion screen for a check-in, where the user picks privacy and confirms the social
 * data before it goes to the host activity. newInstance packs the social data bundle, type and
 * subtype into the arguments, and onCreate reads them back, preferring saved state when there is
 * any. onCreateView colors the toolbar, status bar and privacy buttons from the activity
 * definition for that type, then hands the data to the embedded SocialCheckinFragment. The privacy
 * toggles write into mCheckInSocialDataBundle, and the accept button merges that privacy into the
 * child fragment's data and passes it to the attached listener.
 */
package com.tellalio.android.argus.check_ins.details;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.Privacy;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.XMLTypefaceToggleButton;

import hell.views.Checkable;
import hell.views.OnCheckedChangeListener;

public class CompletionFragment extends Fragment implements UserProfileRetriever.UserRetrieveListener {
    private static final String LOG_TAG = CompletionFragment.class.getSimpleName();
    public static final String TAG = LOG_TAG;
    /**
     * Argument and saved-state keys; newInstance, onCreate and onSaveInstanceState must all use
     * the same keys, including the literal key used for the social data bundle.
     */
    private static final String CHECKIN_TYPE_KEY = "CHECKIN_TYPE_KEY";
    private static final String CHECKIN_SUBTYPE_KEY = "CHECKIN_SUBTYPE_KEY";
    /**
     * Set in onCreateView; the init methods and onRetrieved look up views through it, so they only
     * work after inflation.
     */
    private ViewGroup rootView;

    public interface CompletionFragmentResultListener{
        /**
         * No-op implementation that discards the result.
         */
        CompletionFragmentResultListener NULL = new CompletionFragmentResultListener() {
            @Override
            public void onCompletionFragmentSuccess(CheckInSocialDataBundle checkInSocialDataBundle) {
                return;
            }
        };
        void onCompletionFragmentSuccess(CheckInSocialDataBundle checkInAttachmentBundle);
    }

    /**
     * Set only when the attached context implements the interface and cleared in onDetach; while
     * it is null the accept button does nothing.
     */
    private CompletionFragmentResultListener completionFragmentResultListener;
    private XMLTypefaceToggleButton privateSettingButton;
    private XMLTypefaceToggleButton publicSettingButton;
    private SocialCheckinFragment socialFragment;
    @Nullable
    private String checkInSubType;
    @Nullable
    private String checkInType;

    /**
     * Holds the privacy chosen on this screen; the other social fields are taken from
     * socialFragment when the user accepts.
     */
    private CheckInSocialDataBundle mCheckInSocialDataBundle;

    public CompletionFragment() {
    }

    public static CompletionFragment newInstance(CheckInSocialDataBundle checkInSocialDataBundle, String checkInType, String checkInSubType) {
        Bundle args = new Bundle();
        CompletionFragment fragment = new CompletionFragment();
        args.putString(CHECKIN_TYPE_KEY, checkInType);
        args.putString(CHECKIN_SUBTYPE_KEY, checkInSubType);
        args.putParcelable("CHECKIN_SOCIAL_DATA_KEY", checkInSocialDataBundle);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Saved state replaces the arguments entirely, so a recreated fragment keeps the privacy
        // chosen before recreation, because onSaveInstanceState writes the current bundle under
        // the same keys.
        if(savedInstanceState != null){
            bundle = savedInstanceState;
        }
        mCheckInSocialDataBundle = (CheckInSocialDataBundle) bundle.getParcelable("CHECKIN_SOCIAL_DATA_KEY");
        checkInSubType = bundle.getString(CHECKIN_SUBTYPE_KEY);
        checkInType = bundle.getString(CHECKIN_TYPE_KEY);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if(activity instanceof CompletionFragmentResultListener){
            completionFragmentResultListener = (CompletionFragmentResultListener) activity;
        }
    }

    @Override
    public void onDetach() {
        completionFragmentResultListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.completion_activity_layout, container, false);
        privateSettingButton = (XMLTypefaceToggleButton) rootView.findViewById(R.id.completion_fragment_private_settings_private);
        publicSettingButton = (XMLTypefaceToggleButton) rootView.findViewById(R.id.completion_fragment_private_settings_public);
        socialFragment = (SocialCheckinFragment) getChildFragmentManager().findFragmentById(R.id.social_fragment);
        ActivityDefinition definition = getActivityDefinition();
        int backgroundColor = DetailsBackgroundColorResolver.getToolbarColor(definition);
        int statusBarColor = DetailsBackgroundColorResolver.getStatusBarColorForLollipop(definition);

        // On a bright toolbar color the icon color is used instead, and the status bar color is
        // derived from it with factor 0.2, because initToolbar always paints toolbar text and
        // icons white.
        if (ColorUtils.isBrightColor(backgroundColor)) {
            backgroundColor = definition.getIconColor();
            statusBarColor = ColorUtils.darkerColor(backgroundColor, 0.2f);
        }

        // The init calls below use rootView and socialFragment, so they must follow the lookups
        // above.
        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(container.getContext());
        initAcceptButton();
        initToolbar(backgroundColor);
        initPrivateButtons(tintDrawableHelper, backgroundColor);
        ColorUtils.setStatusBarColor(getActivity(), statusBarColor);
        socialFragment.setCheckinData(checkInType, checkInSubType, mCheckInSocialDataBundle);
        return rootView;
    }

    /**
     * The color parameter receives the toolbar color from onCreateView; it colors the button strip
     * and is passed twice to getDefaultColorStateList, together with the default toolbar font
     * color.
     */
    private void initPrivateButtons(TintDrawableHelper tintDrawableHelper, @ColorInt int statusBarColor) {
        rootView.findViewById(R.id.completion_fragment_buttons).setBackgroundColor(statusBarColor);
        ColorStateList colorStateList = tintDrawableHelper.getDefaultColorStateList(statusBarColor, ContextCompat.getColor(getActivity(), R.color.default_toolbar_font_color), statusBarColor);
        // Only the PRIVATE int value checks the private button; any other stored value, for
        // example the PUBLIC value, shows public as checked.
        boolean isPrivate = mCheckInSocialDataBundle.getPrivacy() == Privacy.PRIVATE.getIntValue();
        privateSettingButton.setChecked(isPrivate);
        publicSettingButton.setChecked(!isPrivate);
        publicSettingButton.setTextColor(colorStateList);
        privateSettingButton.setTextColor(colorStateList);
        // Each listener sets the opposite button to the reverse state and writes the matching
        // privacy value, so the bundle follows the last toggle: checking public stores PUBLIC and
        // unchecking it stores PRIVATE.
        publicSettingButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChange(Checkable checkableView, boolean isChecked) {
                privateSettingButton.setChecked(!isChecked);
                int privacy = isChecked ? Privacy.PUBLIC.getIntValue() : Privacy.PRIVATE.getIntValue();
                mCheckInSocialDataBundle.setPrivacy(privacy);
            }
        });
        privateSettingButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChange(Checkable checkableView, boolean isChecked) {
                publicSettingButton.setChecked(!isChecked);
                int privacy = isChecked ? Privacy.PRIVATE.getIntValue() : Privacy.PUBLIC.getIntValue();
                mCheckInSocialDataBundle.setPrivacy(privacy);
            }
        });
    }

    @Nullable
    private ActivityDefinition getActivityDefinition() {
        // Returns null when the provider has no definition for this type and subtype; the color
        // resolver then falls back to fixed colors.
        return ActivityDefinitionsProvider.getInstance().getActivityForType(checkInType, checkInSubType);
    }

    private void initToolbar(@ColorInt int statusBarColor) {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(statusBarColor);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // getActivity() is called only while the fragment passes
                // ContextUtils.isAttachedToNotFinishing; otherwise the click is ignored.
                if(ContextUtils.isAttachedToNotFinishing(CompletionFragment.this)){
                    getActivity().onBackPressed();
                }
            }
        });
        ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(getActivity(), R.color.white));
    }


    private void initAcceptButton() {
        View acceptButton = rootView.findViewById(R.id.toolbar_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Clicks are ignored when no listener is attached. Privacy is edited only in this
                // fragment's bundle, so it is copied onto the child's data before delivery, and
                // the child's other fields are passed on as returned.
                if(completionFragmentResultListener != null){
                    CheckInSocialDataBundle checkInSocialDataBundle = socialFragment.getCheckinData();
                    checkInSocialDataBundle.setPrivacy(mCheckInSocialDataBundle.getPrivacy());
                    completionFragmentResultListener.onCompletionFragmentSuccess(checkInSocialDataBundle);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // socialFragment is assigned only in onCreateView, so a result that arrives before then is
        // not forwarded to the child.
        if(socialFragment != null) {
            socialFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Runs only while ContextUtils.isDetachedOrAttachedToFinishing is false. It appends to the
        // text the toolbar view already holds, so each call adds the title again.
        if(!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            TextView toolbarTextView = (TextView) rootView.findViewById(R.id.toolbar_textview);
            toolbarTextView.append(getTitle());
        }
    }

    private CharSequence getTitle(){
        return "Title";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is saved together with type and subtype, so onCreate can read all three after
        // restore.
        outState.putParcelable("CHECKIN_SOCIAL_DATA_KEY", mCheckInSocialDataBundle);
        outState.putString(CHECKIN_TYPE_KEY, checkInType);
        outState.putString(CHECKIN_SUBTYPE_KEY, checkInSubType);
    }
}
