/*
 * Shows one page of GPS tag tiles in a grid, choosing the page by an index stored in the
 * fragment's arguments. onCreateView inflates the grid and requests the current user profile;
 * onRetrieved then loads that page's tiles for the profile's units from GpsTagElementFactory and
 * binds them through KeyboardAdapter. A tile click goes to the hosting
 * CustomizeGpsScreensActivity: the arrow tiles switch keyboard pages and every other enabled tile
 * is reported as a selection. selectTag and clearSelection share the same element list, may run
 * before the profile arrives, and load the list themselves with the units they are given.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.view.ArrayAdapter;
import com.tellalio.android.argus.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing custom GPS screen
 */
public class KeyboardPage extends Fragment implements UserProfileRetriever.UserRetrieveListener {

    /**
     * Argument key holding the page index; its value is the class's simple name.
     */
    public static final String ARGUMENT_FRAGMENT_INDEX = KeyboardPage.class.getSimpleName();

    /**
     * The layout's root view must be an ExpandableHeightGridView, or this cast throws
     * ClassCastException.
     */
    private ExpandableHeightGridView root;

    private KeyboardAdapter mKeyboardAdapter;

    public KeyboardPage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = (ExpandableHeightGridView) inflater.inflate(R.layout.fragment_keyboard_page, container, false);

        // No adapter is set on the grid here; tiles appear only once onRetrieved binds them.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

        return root;
    }

    @Override
    public void onRetrieved(UserProfile profile) {

        // Binds only while attached to a non-finishing activity, because getActivity() and root
        // are used below.
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            // Requires non-null arguments; a missing index falls back to page 0.
            int fragmentIndex = getArguments().getInt(ARGUMENT_FRAGMENT_INDEX, 0);
            // Tiles depend on the profile's units; the factory is a singleton that returns the
            // same list selectTag or clearSelection used, so selection flags set there are kept.
            mGpsTextViewHolderElements = GpsTagElementFactory.getInstance(profile.getUnitsOrDefault()).getFragmentDataByPosition(fragmentIndex);

            mKeyboardAdapter = new KeyboardAdapter(getActivity(), mGpsTextViewHolderElements);
            root.setAdapter(mKeyboardAdapter);
        }

    }


    /**
     * Binds each element to a row whose GpgViewHolder is cached in the row view's tag.
     */
    private class KeyboardAdapter extends ArrayAdapter<GpsTextViewHolderElement> {

        private final static int LAYOUT_ID = R.layout.fragment_gps_custom_keyboard_element;

        public KeyboardAdapter(Context context, List<GpsTextViewHolderElement> objects) {
            super(context, LAYOUT_ID, objects);
        }

        /**
         * Recycled rows keep their holder; only newly inflated rows get one, so getView can always
         * cast getTag().
         */
        private View getConvertView(View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(LAYOUT_ID, parent, false);
                v.setTag(new GpgViewHolder(v));
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every tile reports enabled to the grid; disabled elements are instead ignored by the
            // click listener's isEnabled check.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GpsTextViewHolderElement elem = getItem(position);

            View resultView = getConvertView(convertView, parent);
            GpgViewHolder viewHolder = (GpgViewHolder) resultView.getTag();
            viewHolder.fill(elem);
            // A new listener is attached on every bind, because a recycled row would otherwise
            // keep the listener of the element it showed before.
            viewHolder.attachOnClickListener(new OnGpsKeyboardTileClickListener(elem));

            return resultView;
        }
    }

    public class OnGpsKeyboardTileClickListener implements View.OnClickListener {

        private GpsTextViewHolderElement tag;

        public OnGpsKeyboardTileClickListener(GpsTextViewHolderElement elem) {
            super();
            this.tag = elem;
        }

        @Override
        public void onClick(View v) {

            Activity activity = getActivity();
            // Does nothing unless hosted by a non-finishing CustomizeGpsScreensActivity and the
            // tile's element is enabled.
            if (ContextUtils.isNotFinishing(activity) && activity instanceof CustomizeGpsScreensActivity) {
                if (tag.isEnabled()) {
                    CustomizeGpsScreensActivity gpsActivity = (CustomizeGpsScreensActivity) activity;
                    // "arrow-forward" goes to page 1 and "arrow-back" to page 0; any other id is
                    // passed on as a user selection.
                    if (tag.getId().equals("arrow-forward")) {
                        gpsActivity.setCurrentKeyboardPageTo(1);
                    } else if (tag.getId().equals("arrow-back")) {
                        gpsActivity.setCurrentKeyboardPageTo(0);
                    } else {
                        gpsActivity.userSelected(tag);
                    }
                }
            }
        }
    }

    /**
     * List shared by onRetrieved, selectTag and clearSelection; selection flags live on its
     * elements.
     */
    private ArrayList<GpsTextViewHolderElement> mGpsTextViewHolderElements;

    /**
     * Marks every element whose id equals tagId as selected but clears none, so selectTag("a")
     * then selectTag("b") leaves both selected until clearSelection.
     */
    public void selectTag(String tagId, UnitsType unitType) {
        // Loads the list with the caller's units if the profile has not been applied yet.
        if (mGpsTextViewHolderElements == null) {
            int fragmentIndex = getArguments().getInt(ARGUMENT_FRAGMENT_INDEX, 0);
            mGpsTextViewHolderElements = GpsTagElementFactory.getInstance(unitType).getFragmentDataByPosition(fragmentIndex);
        }

        if (mGpsTextViewHolderElements != null) {
            for (GpsTextViewHolderElement elem : mGpsTextViewHolderElements) {
                if (elem.getId().equals(tagId)) {
                    elem.setSelected(true);
                }
            }
            // Before onRetrieved there is no adapter, so only the flags change; they show up once
            // the adapter is built.
            if (mKeyboardAdapter != null) {
                mKeyboardAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unselects every element on this page and redraws the grid if it is bound.
     */
    public void clearSelection(UnitsType unitType) {
        if (mGpsTextViewHolderElements == null) {
            int fragmentIndex = getArguments().getInt(ARGUMENT_FRAGMENT_INDEX, 0);
            mGpsTextViewHolderElements = GpsTagElementFactory.getInstance(unitType).getFragmentDataByPosition(fragmentIndex);
        }

        if (mGpsTextViewHolderElements != null) {
            for (GpsTextViewHolderElement elem : mGpsTextViewHolderElements) {
                elem.setSelected(false);
            }
            if (mKeyboardAdapter != null) {
                mKeyboardAdapter.notifyDataSetChanged();
            }
        }
    }
}
