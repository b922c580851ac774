/*
 * Builds a navigation drawer fragment that shows the user's avatar, background image and name
 * above a vertical list of menu rows. onCreateView inflates the layout from getMainView.
 * initializeUI then binds the views, loads the profile images through refreshProfileInfo,
 * registers a profile-change observer and inflates one row per element from getElements, followed
 * by a trailing settings row, tagging each row with its MenuElement. Row clicks read that tag
 * back, run the element's action and then notify a host activity that implements
 * OnPostMenuElementClickListener. The premium observer lives from onResume to onPause.
 * onActivityResult hands results to SettingsHelper and loads any returned image into the avatar or
 * background target.
 */
package com.tellalio.android.argus.main_menu.drawer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.main_menu.elements.MenuElement;
import com.tellalio.android.argus.main_menu.elements.PremiumMenuElement;
import com.tellalio.android.argus.main_menu.elements.SettingsMenuElement;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.picasso.BlurTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import hell.views.Size;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSettingFragment
        extends Fragment
        implements
        PremiumStatusHandler.PremiumWatcher {
    /**
     * Compared against the low 16 bits of the incoming request code; 1335 is 0x537, so its low
     * four bits are 7, which matches neither image case of the switch in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CODE_SUB_SETTINGS = 1335;

    private static final String LOG_TAG = ApplicationSettingFragment.class.getSimpleName();

    /**
     * Parent of one inflated row per menu element; rows are found again by their MenuElement tag
     * in update and setSelectedUri, and the field is nulled in onDestroyView.
     */
    private LinearLayout linearLayout;

    protected ImageView userIconImageView;

    /**
     * Picasso keeps only a weak reference to a Target, so holding both targets in fields keeps
     * them alive until their loads finish; they are created in initializeUI and reused by
     * refreshProfileInfo, loadAvatar and loadBackground.
     */
    protected Target pictureImageViewTarget;

    protected Target backgroundImageViewTarget;

    private TextView userNameTextView;

    /**
     * Profile from the last refreshProfileInfo that reached its loading branch; loadAvatar and
     * loadBackground pass this same object to updateUserProfile, and it stays null until such a
     * refresh.
     */
    private UserProfile userProfile;

    /**
     * Settings menu element.
     */
    private SettingsMenuElement settingsMenuElement = new SettingsMenuElement();

    /**
     * App settings helper used to do the settings-related stuff (background and avatar change)
     */
    protected SettingsHelper mSettingsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as the settings element and
        // the helper persist while onCreateView runs again for the new view hierarchy.
        setRetainInstance(true);
    }

    /**
     * onPause override
     */
    @Override
    public void onPause() {
        super.onPause();

        // Paired with addPremiumObserver in onResume, so premium updates arrive only while the
        // fragment is resumed.
        PremiumStatusHandler.removePremiumObserver(this);
    }

    /**
     * Updates view according to current status
     */
    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable,
                       PremiumStatus data) {

        // The status is computed on the notifying thread, and the view change is then posted to
        // the UI thread, because views may only be changed there.
        final Boolean premium = PremiumStatus.isPremium(data);

        getActivity().runOnUiThread(() -> {
            // A non-premium status changes nothing, and a premium row that was already removed is
            // never added back.
            if (premium) {
                int numVievs = linearLayout.getChildCount();
                for (int i = 0; i < numVievs; i++) {
                    View view = linearLayout.getChildAt(i);
                    // The break stops after the first premium row: removing it shortens the list,
                    // and numVievs is not updated. With 5 children and index 0 removed, i would
                    // later reach 4 on a 4-child layout.
                    if (view.getTag() instanceof PremiumMenuElement) {
                        linearLayout.removeView(view);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns the view used to show the application menu.
     *
     * @return The resource ID of the view.
     */
    protected int getMainView() {
        // Subclasses may return another layout, but it must contain every id that initializeUI
        // looks up.
        return R.layout.fragment_left_drawer;
    }

    /**
     * Create fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(getMainView(), container, false);
        initializeUI(rootView);
        return rootView;
    }

    private void initializeUI(View rootView) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        linearLayout = (LinearLayout) rootView.findViewById(R.id.list_slidermenu_left);

        /**
         * User information views
         */
        userIconImageView = (ImageView) rootView.findViewById(R.id.image_view_user_picture);
        pictureImageViewTarget = new ImageViewTarget(userIconImageView, false, false);

        userNameTextView = (TextView) rootView.findViewById(R.id.text_view_user_name);
        // This field is declared further down; both image targets must exist before
        // refreshProfileInfo starts loads into them.
        userBackgroundImageView = (ImageView)rootView.findViewById(R.id.image_view_user_background);
        backgroundImageViewTarget = new ImageViewTarget(userBackgroundImageView, false, false);

        // Refresh user information
        this.refreshProfileInfo();

        // Removed in onDestroyView, so each new view hierarchy registers the observer exactly
        // once.
        UserProfileManager.addLoggedUserProfileChangeObserver(mUserProfileChangeObserver);

        MenuElementClickListener menuElementClickListener = new MenuElementClickListener();

        // Fill menu
        mMenuElements = getElements();
        mMenuElements.add(settingsMenuElement);
        for (MenuElement element : mMenuElements)
        {
            View listviewMenuElementView = layoutInflater.inflate(R.layout.listview_menu_element, linearLayout, false);
            TextView textView = (TextView) listviewMenuElementView.findViewById(R.id.list_view_menu_element_textview);
            CenteredCustomFontView iconTextView = (CenteredCustomFontView) listviewMenuElementView.findViewById(R.id.list_view_menu_element_icon);
            // The icon is a glyph string looked up by drawable name and shown as text in a
            // custom-font view, not as an image.
            String iconStr = ArgusIconMap.getInstance().get(element.getDrawableName());
            iconTextView.setText(iconStr);
            textView.setText(element.getCaption(layoutInflater.getContext()));
            listviewMenuElementView.setOnClickListener(menuElementClickListener);
            // Disabled elements get rows that are neither enabled nor clickable and are drawn at
            // 30% opacity.
            listviewMenuElementView.setEnabled(element.isEnabled());
            listviewMenuElementView.setClickable(element.isEnabled());
            listviewMenuElementView.setAlpha(element.isEnabled() ? 1f : 0.3f);

            // -1 means keep the layout's default colour; because -1 is also opaque white
            // (0xFFFFFFFF) as an ARGB int, white cannot be requested this way.
            if (element.textColor() != -1) {
                textView.setTextColor(element.textColor());
                iconTextView.setTextColor(element.textColor());
            }
            // The tag is the only link from a row back to its element, read by the click listener,
            // setSelectedUri and update.
            listviewMenuElementView.setTag(element);
            linearLayout.addView(listviewMenuElementView);
        }
        // Must run after the icon and name views are bound, since it attaches listeners to both.
        setOnClickListeners();
    }

    /**
     * onResume override
     */
    @Override
    public void onResume() {
        super.onResume();
        // activate the listener
        PremiumStatusHandler.addPremiumObserver(this);
    }

    /**
     *  onDestroyView
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // remove observer
        UserProfileManager.deleteLoggedUserProfileChangeObserver(mUserProfileChangeObserver);

        // The retained instance outlives its views, so these references are cleared to avoid
        // holding the destroyed hierarchy.
        linearLayout = null;
        userNameTextView = null;
    }

    /**
     * Returns the measured size of the view, falling back on its layout params when not yet measured.
     */
    private Size extractViewSize(View view) {
        // Before the first layout pass both measured values are 0. An unmeasured view with layout
        // width 200 and height MATCH_PARENT (-1) yields Size(200, 0), because only positive layout
        // params replace a measurement.
        int heightPixels = view.getMeasuredHeight();
        int widthPixels = view.getMeasuredWidth();
        if (widthPixels == 0 || heightPixels == 0) {
            ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
            if (layoutparams.width > 0)
                widthPixels = layoutparams.width;
            if (layoutparams.height > 0)
                heightPixels = layoutparams.height;
        }
        Size size = new Size(widthPixels, heightPixels);
        return size;
    }

    protected ImageView userBackgroundImageView;

    /**
     * Set on click listeners for user icon and user name.
     */
    protected void setOnClickListeners() {
        // Tapping the picture opens user details, while tapping the name performs the same action
        // as the settings row.
        userIconImageView.setOnClickListener(openUserDetailsActivity);
        userNameTextView.setOnClickListener(openSettings);
    }

    /**
     * Member used to observe UserProfile changes.
     */
    private Observer<UserProfile> mUserProfileChangeObserver = (observable, data) -> {
                // The observer ignores the pushed data and reloads everything through the
                // retriever.
                refreshProfileInfo();
            };

    /**
     * Refreshes the user profile information - picture, background image and user name.
     * Settings helper is also set.
     */
    private void refreshProfileInfo() {
        if (userIconImageView == null || userNameTextView == null || userBackgroundImageView == null)
        {
            // Fallback on default image and null for name and background
            Resources resources = getResources();
            userBackgroundImageView.setImageDrawable(resources.getDrawable(
                    R.drawable.profile_background_default));
            userIconImageView.setImageDrawable(
                    resources.getDrawable(R.drawable.avatar_default_85x98));
            userNameTextView.setText(null);
        }
        else
        {
            // only when the views are created
            UserProfileRetriever retriever = new UserProfileRetriever();
            // The profile is requested from the LOGGED source, with NOT_LOGGED passed as the
            // second source.
            userProfile = retriever.forceRetrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);

            // A new helper is built for the current activity on every refresh; the retrieved
            // profile is handed to it only when the helper reports none.
            mSettingsHelper = new SettingsHelper(getActivity());

            if (mSettingsHelper.getUserProfile() == null) {
                mSettingsHelper.setUserProfile(userProfile);
            }

            Size avatarViewSizePx = extractViewSize(userIconImageView);
            // The avatar is requested at the view's full width and the background at half width; a
            // 1080 px wide background view asks for 540.
            Uri avatarUri = userProfile.getPictureUri(avatarViewSizePx.getWidth());
            Size backgroundViewSizePx = extractViewSize(userBackgroundImageView);
            Uri backgroundUri = userProfile.getBackgroundUri(
                    Math.round(backgroundViewSizePx.getWidth()/2f));
            boolean blurBackground = false;
            // Without a background URI, the profile picture at that same half width is used
            // instead and marked for blurring.
            if (backgroundUri == null) {
                blurBackground = true;
                backgroundUri = userProfile.getPictureUri(Math.round(backgroundViewSizePx.getWidth()/2f));
            }

            Log.i(LOG_TAG, "User picture    = " + avatarUri);
            Log.i(LOG_TAG, "User background = " + backgroundUri);
            if (avatarUri != null) {
                // Load image from the uri
                RequestCreator requestCreator = PicassoHttps.getInstance().load(avatarUri)
                        .priority(Picasso.Priority.HIGH);
                // Only non-file URIs are resized and centre-cropped to the view size; local files
                // load at their own size. The HIGH priority puts the avatar ahead of the
                // background.
                if (!"file".equalsIgnoreCase(avatarUri.getScheme())) {
                    requestCreator.resize(avatarViewSizePx.getWidth(), avatarViewSizePx.getHeight()).centerCrop();
                }
                requestCreator.into(pictureImageViewTarget);
            } else {
                // Fallback on default image
                userIconImageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.avatar_default_85x98));
            }

            if (backgroundUri != null) {
                // Load image from the uri
                RequestCreator requestCreator = PicassoHttps.getInstance().load(backgroundUri);
                if (blurBackground) {
                    requestCreator.transform(new BlurTransformation(userBackgroundImageView.getContext().getApplicationContext()));
                }
                if (!"file".equalsIgnoreCase(backgroundUri.getScheme())) {
                    requestCreator.resize(backgroundViewSizePx.getWidth(), backgroundViewSizePx.getHeight()).centerCrop();
                }
                requestCreator.into(backgroundImageViewTarget);
            } else {
                // Fallback on default image
                userBackgroundImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.profile_background_default));
            }
            // The name is set after both loads have been started; the images arrive asynchronously
            // into their targets.
            userNameTextView.setText(userProfile.getName());
        }
    }

    /**
     * The base fragment offers no elements of its own, so only the settings row appears; the list
     * must be mutable because initializeUI appends to it.
     */
    protected List<MenuElement> getElements() {
        return new ArrayList<>();
    }

    /**
     * Holds a list of MenuElement objects
     */
    private List<MenuElement> mMenuElements = null;

    /**
     * Sets selection to one of menu elements by comparing the deep link Uri.
     *
     * @param uri
     *            Uri to be compared.
     * @see MenuElement#deepLinkUri()
     */
    public void setSelectedUri(Uri uri) {
        int numViews = linearLayout.getChildCount();

        for (int i = 0; i < numViews; i++) {
            View view = linearLayout.getChildAt(i);
            if (view.getTag() instanceof MenuElement) {
                MenuElement menuElement = (MenuElement) view.getTag();

                Uri deepLink = menuElement.deepLinkUri();

                // The reference check lets a null uri select rows whose deep link is also null.
                // Every row is set either true or false, so any earlier selection is cleared.
                boolean isSelected = deepLink == uri
                        || ((deepLink != null) && deepLink.equals(uri));

                view.setSelected(isSelected);
            }
        }
    }

    /**
     * Click listener used to execute menu element's on click action and post on click.
     */
    private class MenuElementClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks arriving while the fragment is detached are ignored.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (v.getTag() instanceof MenuElement) {
                    MenuElement element = (MenuElement) v.getTag();

                    // The element's own action runs first, so the host's post-click callback sees
                    // it already performed.
                    element.executeOnClick(activity, v);

                    if (activity instanceof OnPostMenuElementClickListener) {
                        ((OnPostMenuElementClickListener) activity).onPostLeftDrawerMenuElementClick(
                                ApplicationSettingFragment.this, element);
                    }
                } else {
                    Log.e(LOG_TAG,
                            "View.getTag() does not contain MenuElement! Action could not be performed!");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Keeps only the low 16 bits, the range a support-library fragment can use for its own
        // request codes.
        int responseCode = requestCode & 0xFFFF;
        // the lowest four bits tell which image selector the result belongs to
        int requestServiceId = responseCode & 0x000F;
        if (responseCode == ACTIVITY_REQUEST_CODE_SUB_SETTINGS
            && resultCode == Activity.RESULT_OK) {
            UserProfile userProfile = data.getParcelableExtra(
                    "SubSettingsActivity:UserProfile");
            if (userProfile == null) {
                Log.w(LOG_TAG,
                        "UserProfile returned by " + "sub settings activity is null "
                                + "when result has been setup to OK!",
                        new RuntimeException("UserProfile returned by sub settings activity "
                                + "is null when result has been setup to OK!"));
            }
            else
            {
                // The helper exists only after refreshProfileInfo has reached its loading branch.
                if (mSettingsHelper != null)
                {
                    mSettingsHelper.setUserProfile(userProfile);
                }
            }
        }

        // Delegate result parsing to SettingsHelper, but only if it is initialized!
        if (mSettingsHelper != null) {
            // A non-null Uri from the helper selects the target by the low four bits: request code
            // 17 (0x11) loads the avatar, and 18 (0x12) loads the background.
            Uri imageUri = mSettingsHelper.onActivityResult(getActivity(), responseCode, resultCode,
                    data);
            if (imageUri != null) {
                switch (requestServiceId) {
                    case 1:
                        loadAvatar(imageUri);
                        break;

                    case 2:
                        // Passing false loads the chosen image without blur, unlike the
                        // profile-picture fallback in refreshProfileInfo.
                        loadBackground(imageUri, false);
                        break;
                }
            }
        } else {
            // Without a helper the result is only logged and is otherwise dropped.
            Log.e(LOG_TAG, "SettingsHelper cannot be null at this point!");
        }
    }

    /**
     * Loads an image for the avatar.
     *
     * @param imageUri The Uri of the image to be loaded
     */
    protected void loadAvatar(Uri imageUri) {
        // Loads at HIGH priority without resizing, then publishes the userProfile object cached by
        // the last refresh.
        if (imageUri != null) {
            PicassoHttps.getInstance().load(imageUri)
                    .priority(Picasso.Priority.HIGH)
                    .into(pictureImageViewTarget);
            updateUserProfile(userProfile);
        }
    }

    private static void updateUserProfile(UserProfile userProfile)
    {
        // Uses the application context for both the intent and startService, so this works without
        // the fragment's activity; the service receives the extra Action=Update.
        UserProfileManager.setLoggedUserProfile(userProfile);
        Intent intent = new Intent(
                ApplicationContextProvider.getApplicationContext(), UserProfileSyncService.class);
        intent.putExtra("Action", "Update");
        ApplicationContextProvider.getApplicationContext().startService(intent);
    }

    /**
     * Loads an image for the background.
     *
     * @param imageUri The Uri of the image to be loaded
     */
    protected void loadBackground(Uri imageUri, boolean local) {
        if (imageUri != null) {
            // Load image from the uri
            RequestCreator requestCreator = PicassoHttps.getInstance().load(imageUri);
            // Blur is applied only when local is true; the one call in this fragment passes false.
            if (local) {
                requestCreator.transform(
                        new BlurTransformation(ApplicationContextProvider.getApplicationContext()));
            }
            requestCreator.into(backgroundImageViewTarget);
            updateUserProfile(userProfile);
        }
    }

    /**
     * Implemented by the host activity to learn about a click after the element's executeOnClick
     * has run, for both list rows and the user-name shortcut.
     */
    public interface OnPostMenuElementClickListener {
        /**
         * Called when user clicked on an element of the left drawer and onClick method of the
         * element has been called.
         *
         * @param fragment Source fragment.
         * @param menuElement The MenuElement user select. The same as the one on which onClick was
         *                    called.
         */
        public void onPostLeftDrawerMenuElementClick(ApplicationSettingFragment fragment,
                                                     MenuElement menuElement);
    }

    /**
     * Opens the settings when the user name is clicked.
     */
    private View.OnClickListener openSettings = v -> {
        // Mirrors MenuElementClickListener but always uses the settings element, so tapping the
        // name behaves like the settings row.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            settingsMenuElement.executeOnClick(activity, v);
            if (activity instanceof OnPostMenuElementClickListener) {
                ((OnPostMenuElementClickListener) activity).onPostLeftDrawerMenuElementClick(
                        ApplicationSettingFragment.this, settingsMenuElement);
            }
        }
    };

    /**
     * Opens the user details when the user picture is clicked.
     */
    private View.OnClickListener openUserDetailsActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a default session the tap does nothing.
            Session session = SessionController.getDefaultSession();
            if (session != null) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing() && !isDetached()) {
                    AppCompatActivity appCompatActivity = null;
                    View view = null;
                    // For a host that is not an AppCompatActivity, both the activity and the view
                    // passed to start stay null.
                    if (activity instanceof AppCompatActivity) {
                        appCompatActivity = (AppCompatActivity)activity;
                        view = (View)userIconImageView.getParent();
                    }
                    UserDetailsActivity.start(appCompatActivity, view, session.getUserId());
                }
            }
        }
    };
}
