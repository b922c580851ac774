/*
 * Base for describing a check-in type's detail screen: each subclass gives its layout name and an
 * ordered list of fragment tags. The constructor resolves those tags into fragment instances once
 * and skips, with a debug log, any tag the resolver does not know. The caller then passes
 * check-ins to fillData, and the layout queries (background color, editability, scrolling, FAB
 * position) read the filled fragments. Overridable getters supply color, string and icon ids,
 * which default to transparent colors and the food tagging strings.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.ICheckInChangedListener;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckInDetailFragmentResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatElement;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes Check-in layout for the detail screen
 */
public abstract class CheckInFragmentsDescriptor {
    /**
     * Returned by shareFloatingActionButtonPosition when no visible fragment hosts the floating
     * action button.
     */
    public static final int NON_SCROLLABLE_POSITION = -1;
    private static final String LOG_TAG = CheckInFragmentsDescriptor.class.getSimpleName();
    private static final String CHECKINS_KEY = "CHECKINS_KEY";


    /**
     * Contract for passing a change listener and refreshed check-in lists to a component.
     */
    public interface SendNewData {
        void attachCallback(ICheckInChangedListener changeListener);
        void refresh(List<ICheckIn> checkIns);
    }
    private final CheckInDetailFragmentResolver resolver;
    private ArrayList<CheckinDetailFragment> fragments;


    /**
     * getFragmentsTags is called here, before any subclass field initializer runs, so an override
     * must not rely on the subclass's instance fields.
     */
    public CheckInFragmentsDescriptor() {
        fragments = new ArrayList<>();
        List<String> fragmentTags = getFragmentsTags();
        resolver = CheckInDetailFragmentResolver.newInstance();
        // Fragments keep the order of the tags, and that order drives fillData,
        // getRootBackgroundColor and the FAB index.
        for (String tag : fragmentTags) {
            CheckinDetailFragment newFragmentInstance = resolver.get(tag);
            if (newFragmentInstance == null) {
                Log.d(getClass().getSimpleName(), "CheckInDetailFragment is not registered! Missing: " + tag);
                continue;
            }
            fragments.add(newFragmentInstance);
        }
    }

    protected abstract List<String> getFragmentsTags();

    public abstract String getName();

    /**
     * Fills all data to the detail fragment in the order they will show up
     * @param checkins - holds the checkins list in the order they should be filled
     */
    public final void fillData(final ArrayList<ICheckIn> checkins) {
        for (CheckinDetailFragment fragment : fragments) {
            // Each fragment gets its own bundle, though all of them hold the same check-in list.
            // fillData runs before setArguments, so the fragment reads its data from the bundle
            // parameter, with the descriptor passed in as context.
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(CHECKINS_KEY, checkins);
            fragment.fillData(bundle, this);
            fragment.setArguments(bundle);
        }
    }

    /**
     * @return the fragment list that have been filled with data via {@link CheckInFragmentsDescriptor#fillData(ArrayList)}.
     */
    public List<CheckinDetailFragment> getFragmentList() {
        return fragments;
    }

    /**
     * @return - the background color of the screen according to its check-in type/channel.
     */
    public final int getRootBackgroundColor() {
        // The last fragment in the list sets the screen color; with no fragments the color stays
        // white.
        int rv = Color.WHITE;
        if (fragments != null && !fragments.isEmpty()) {
            CheckinDetailFragment checkinDetailFragment = fragments.get(fragments.size() - 1);
            rv = checkinDetailFragment.getBackgroundColor();
        }
        return rv;
    }

    /**
     * @return whether a check-in timeline item is editable from the completion screen.
     */
    public boolean isEditableFromCompletionScreen() {
        // Returns true only when the check-in belongs to the current user and at least one
        // fragment is editable from the completion screen only; each other outcome logs its reason
        // and returns false.
        boolean editable = false;
        if (fragments == null) {
            Log.w(LOG_TAG, "isEditableFromCompletionScreen: fragments are null!");
        } else if (isCurrentUser()) {
            for (CheckinDetailFragment fragment : fragments) {
                if (fragment.getEditability() == CheckinDetailFragment.Editability.FROM_COMPLETION_ONLY) {
                    return true;
                }
            }
            Log.d(LOG_TAG, "isEditableFromCompletionScreen: not found");
        } else {
            Log.d(LOG_TAG, "isEditableFromCompletionScreen: is not current user");
        }
        return editable;
    }

    /**
     * The owner is judged by the oldest check-in of the first fragment; with no fragments the
     * result is false.
     */
    private boolean isCurrentUser() {
        final boolean result;
        if (!fragments.isEmpty()) {
            result = isCurrentUser(fragments.get(0).getOldestCheckIn());
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isCurrentUser(@Nullable ICheckIn firstCheckin) {
        // Also returns true for a check-in without an id. Otherwise a session must exist and its
        // non-empty user id must equal the check-in's: session user "u1" against check-in user
        // "u2" gives false.
        boolean result = true;// true is default to handle a nullPointer in activity update
        if (firstCheckin != null) {
            if (firstCheckin.getId() == null) {
                return result;
            } else {
                Session defaultSession = SessionController.getDefaultSession();
                result = defaultSession != null &&
                        !TextUtils.isEmpty(defaultSession.getUserId()) &&
                        defaultSession.getUserId().equals(firstCheckin.getUserId());
            }
        }
        return result;
    }

    public final boolean hasNonScrollableFragments() {
        boolean found = false;
        if (fragments != null) {
            for (CheckinDetailFragment fragment : fragments) {
                // Hidden fragments are ignored, so a non-scrollable fragment that is not shown
                // does not count.
                if (fragment.shouldShowFragment() && !fragment.isScrollable()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public final boolean isAlignedToSecondLine() {
        boolean found = false;
        if (fragments != null && !fragments.isEmpty()) {
            for (CheckinDetailFragment fragment : fragments) {
                if (fragment.shouldShowFragment() && fragment.isAlignedToSecondLine()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public final int shareFloatingActionButtonPosition() {
        if (fragments != null) {
            // The index counts hidden fragments too: with [hidden A, visible B with FAB] the
            // result is 1.
            for (int i = 0; i < fragments.size(); i++) {
                final CheckinDetailFragment fragment = fragments.get(i);
                if (fragment.shouldShowFragment() && fragment.isFabAttached()) {
                    return i;
                }
            }
            return NON_SCROLLABLE_POSITION;
        }
        return NON_SCROLLABLE_POSITION;
    }

    @ColorRes
    public int getDividerColorId() {
        return R.color.transparent;
    }

    @ColorRes
    public int getLeftIconColorId() {
        return R.color.transparent;
    }

    @ColorRes
    public int getOvalAndTagColorId() {
        return R.color.transparent;
    }

    @ColorRes
    public int getTagTextColorId() {
        return R.color.transparent;
    }

    @ColorRes
    public int getNoteTextColorId() {
        return R.color.transparent;
    }

    public ArrayList<StatElement> getHeaderStatsElements() {
        return new ArrayList<>();
    }

    public ArrayList<StatElement> getCheckInDetailsStatsElements() {
        return new ArrayList<>();
    }

    public ArrayList<StatElement> getDetailGridStatsElements() {
        return new ArrayList<>();
    }

    public int getTagDialogTextId() {
        return R.string.add_tags_fragment_information_food;
    }

    public int getTagTextFormatId() {
        return R.string.food_tagging_format;
    }

    public int getTagTextId() {
        return R.string.food_tagging;
    }

    /**
     * Icon name for the tag edit screen; the base and the food descriptor return the same value.
     */
    public String getTagEditScreenIconId() {
        return TAG_EDIT_SCREEN_DEFAULT_ICON_ID;
    }

    private static final String TAG_EDIT_SCREEN_DEFAULT_ICON_ID = "Ate late";

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void wireFragments() {

    }

    @ColorRes
    public int getDetailGridElementNameColorId() {
        return com.tellalio.android.argus.R.color.white;
    }

    @ColorRes
    public int getDetailGridElementValueColorId() {
        return com.tellalio.android.argus.R.color.grey_colortxt;
    }

    @Nullable
    public CheckinDetailFragment getFragment(String tag) {
        // Returns the first fragment whose detail tag equals the argument, or null if none
        // matches.
        for (CheckinDetailFragment fragment : fragments) {
            if (fragment.getDetailFragmentTag().equals(tag)) {
                return fragment;
            }
        }
        return null;
    }

    public boolean isScrollingEnabled() {
        return true;
    }

    public boolean isSocialAvailable() {
        return true;
    }

    public void clear() {
        // The resolver hands out shared descriptor instances, so clearing empties this descriptor
        // for all later users. Only the constructor fills the list, so afterwards every query
        // answers as for an empty screen.
        fragments.clear();
    }

}
