/*
 * Inflates a container layout supplied by the subclass, places a second layout chosen through the
 * arguments inside it, and collects the DetailedValue views of that inner layout into
 * mDetailedValues in depth-first child order. That order defines the position index used by the
 * other classes: position i is the i-th DetailedValue found. Once onStart has run, the profile
 * comes back through onRetrieved, which stores the units and fills each position with the tag
 * saved for it in CustomGpsLayoutDatabase. Arguments must be set before onCreate, because onCreate
 * reads them without a null check.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.view.DetailedValue;

import java.util.ArrayList;

public abstract class AbstractDynamicGpsInflaterFragment extends Fragment implements UserProfileRetriever.UserRetrieveListener
{
    /**
     * Arguments keys.
     */
    private final static String LAYOUT_ID_KEY = "LAYOUT_ID_KEY";
    /**
     * Both key strings equal those CustomizeGpsScreen.create writes with, so the bundle it builds
     * feeds this class too.
     */
    private final static String CUSTOMIZE_ACTIVITY_DEFINITION_KEY = "ACTIVITY_DEFINITION_KEY";

    /**
     * Layout Id to inflate.
     */
    private int layoutId;

    /**
     * Set of DetailedValueView contain inside inflated layout.
     * Use for easy access to them to retrieve information
     * or change their values.
     */
    protected ArrayList<DetailedValue> mDetailedValues;

    /**
     * Activity definition that user have currently selected.
     */
    private ActivityDefinition activityDefinition;

    /**
     * Current selected Units for user.
     */
    private UnitsType unitsType;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /**
         * Initialize set for descendants.
         */
        this.mDetailedValues = new ArrayList<>();

        /**
         * Get load layout id and ActiviyDefinition. that user have currently set for.
         */
        this.layoutId = getArguments().getInt(LAYOUT_ID_KEY, R.layout.tab_custom_gps_2);
        // Without a layout id argument the inner layout falls back to tab_custom_gps_2; a missing
        // activity definition leaves the field null.
        this.activityDefinition = getArguments().getParcelable(CUSTOMIZE_ACTIVITY_DEFINITION_KEY);
    }

    protected UnitsType getUnitsType()
    {
        return unitsType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        /**
         * Inflate yet not initialized set of DetailedValueView.
         */
        ViewGroup rootView = (ViewGroup) inflater.inflate(getContainerLayoutId(), container, false);
        // Inflated with rootView only for layout params and not attached, because the inner
        // container, not the root, must hold it.
        View innerBox = inflater.inflate(layoutId, rootView, false);

        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.abstract_dynamic_gps_inflater_fragment_container);
        parent.addView(innerBox);

        /**
         * Initialize set of DetailedValueView.
         */
        mDetailedValues.clear();
        // Cleared first because onCreateView runs again whenever the view is recreated, and stale
        // entries would shift the positions.
        findNextTag(parent);

        return rootView;
    }

    /**
     * A DetailedValue is collected and not searched further, any other ViewGroup is descended
     * into, and plain Views are skipped, so only DetailedValues that are ViewGroups are found.
     */
    private void findNextTag(ViewGroup from)
    {
        for (int i = 0; i < from.getChildCount(); i++)
        {
            View child = from.getChildAt(i);
            if (child instanceof ViewGroup)
            {
                ViewGroup childAsViewGroup = (ViewGroup) child;
                if (childAsViewGroup instanceof DetailedValue)
                {
                    mDetailedValues.add((DetailedValue)childAsViewGroup);
                }
                else
                {
                    findNextTag(childAsViewGroup);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    @Override
    public void onRetrieved(UserProfile userProfile)
    {
        unitsType = userProfile.getUnitsOrDefault();

        // Position i uses the tag stored for this definition and i, or the factory's i-th default
        // holder for these units when nothing is stored.
        for (int i = 0; i < mDetailedValues.size(); i++)
        {
            String id = CustomGpsLayoutDatabase.getInstance().getCustomTextViewItem(activityDefinition, i, unitsType);
            mDetailedValues.get(i).getValueView().setText(GpsTagElementFactory.getInstance(unitsType).getElement(id).getMockValue());
            mDetailedValues.get(i).getDescriptionView().setText(GpsTagElementFactory.getInstance(unitsType).getElement(id).getDescription());
            mDetailedValues.get(i).getUnitView().setText(GpsTagElementFactory.getInstance(unitsType).getElement(id).getMockUnit());
        }
    }

    /**
     * Must contain a ViewGroup with id abstract_dynamic_gps_inflater_fragment_container, which
     * receives the inner layout.
     */
    abstract int getContainerLayoutId();
}
