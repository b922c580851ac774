/*
 * Builds an introduction screen with three colored badges for hydration, steps and workout.
 * onCreateView inflates the layout and keeps its root in a field. onResume then finds the badges
 * and their frames in that root, tints each frame's background with a color resource and fills
 * each badge with a string from the shared ArgusIconMap instance. The fragment lifecycle runs
 * onCreateView before onResume, which is why the cached root is set when onResume reads it. Each
 * resume repeats the same lookups and colors, with the same result.
 */
package com.tellalio.android.instantheartrate.fragment;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.CenteredCustomFontView;

/**
 * Fragment containing the text that is used for program introduction.
 */
public class GetActiveFragment extends Fragment {
    //---------------------------------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------------------------------
    private CenteredCustomFontView hydration, workout, steps;
    private TextView hydrationText;
    private View view;

    //---------------------------------------------------------------------------------------------
    // Public static methods
    //---------------------------------------------------------------------------------------------
    public static GetActiveFragment newInstance(String text) {
        // The text is stored in the arguments Bundle because the framework keeps a fragment's
        // arguments and restores them when it recreates the fragment through its no-argument
        // constructor.
        GetActiveFragment f = new GetActiveFragment();
        Bundle b = new Bundle();
        b.putString("title", text);
        f.setArguments(b);
        return f;
    }

    //---------------------------------------------------------------------------------------------
    // Overridden methods
    //---------------------------------------------------------------------------------------------
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is cached because onResume finds every child view through it. If onResume ran
        // before this line, it would fail with a NullPointerException.
        view = inflater.inflate(R.layout.fragment_get_active, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each cast assumes the layout declares that view type under the id. A missing id yields
        // null and a later NullPointerException, and a different type throws ClassCastException.
        hydration = (CenteredCustomFontView) view.findViewById(R.id.hydration);
        steps = (CenteredCustomFontView) view.findViewById(R.id.steps);
        workout = (CenteredCustomFontView) view.findViewById(R.id.workout);
        hydrationText = (TextView) view.findViewById(R.id.hydrationText);
        FrameLayout hydrationFrame = (FrameLayout) view.findViewById(R.id.hydrationFrame);
        FrameLayout stepsFrame = (FrameLayout) view.findViewById(R.id.stepsFrame);
        FrameLayout workoutFrame = (FrameLayout) view.findViewById(R.id.workoutFrame);
        Drawable hydrationFrameBackground = hydrationFrame.getBackground();
        // Only a GradientDrawable offers setColor, so any other background, or a null one (which
        // fails instanceof), is left unchanged. ContextCompat.getColor turns the color resource
        // into a packed ARGB int using the activity's resources, and getActivity is non-null while
        // the fragment is resumed.
        if (hydrationFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) hydrationFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.sodium));
        }

        Drawable stepsFrameBackground = stepsFrame.getBackground();
        if (stepsFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) stepsFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.steps));
        }

        Drawable workoutFrameBackground = workoutFrame.getBackground();
        if (workoutFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) workoutFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.workout));
        }

        // Each badge shows whatever string the ArgusIconMap singleton returns for its key.
        // LoseWeightFragment also uses the key "Ate late" for its first badge.
        hydration.setText(ArgusIconMap.getInstance().get("Ate late"));
        steps.setText(ArgusIconMap.getInstance().get("steps"));
        workout.setText(ArgusIconMap.getInstance().get("workout"));
        hydrationText.setText("Calories");
    }

}
