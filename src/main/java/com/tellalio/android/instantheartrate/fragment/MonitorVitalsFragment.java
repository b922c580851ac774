/*
 * Builds an introduction screen with three colored badges for cholesterol intake, sodium intake
 * and steps. newInstance puts the given text into the arguments Bundle. onCreateView inflates the
 * layout and caches its root. onResume then finds the badges and frames in that root, tints each
 * frame's GradientDrawable background and fills each badge with a string from the shared
 * ArgusIconMap instance. onResume relies on onCreateView having set the cached root, and it
 * repeats the same work on each resume.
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

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.CenteredCustomFontView;

/**
 * Fragment containing the text that is used for program introduction.
 */
public class MonitorVitalsFragment extends Fragment {
    //---------------------------------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------------------------------
    private CenteredCustomFontView cholestrolIntake, sodiumIntake, steps;
    private View view;

    //---------------------------------------------------------------------------------------------
    // Public static methods
    //---------------------------------------------------------------------------------------------
    public static MonitorVitalsFragment newInstance(String text) {
        // Arguments set through setArguments are kept by the framework and restored when it
        // recreates the fragment, so the text survives recreation.
        MonitorVitalsFragment f = new MonitorVitalsFragment();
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
        // The root is held in a field so onResume can find the badges and frames in it.
        view = inflater.inflate(R.layout.fragment_monitor_vitals, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each cast must match the view type the layout declares for the id, or a
        // ClassCastException is thrown. An id the layout lacks gives null.
        cholestrolIntake = (CenteredCustomFontView) view.findViewById(R.id.cholestrolIntake);
        sodiumIntake = (CenteredCustomFontView) view.findViewById(R.id.sodiumIntake);
        steps = (CenteredCustomFontView) view.findViewById(R.id.steps);
        FrameLayout cholestrolFrame = (FrameLayout) view.findViewById(R.id.cholestrolFrame);
        FrameLayout sodiumFrame = (FrameLayout) view.findViewById(R.id.sodiumFrame);
        FrameLayout stepsFrame = (FrameLayout) view.findViewById(R.id.stepsFrame);
        // Despite its name, caloriesFrameBackground holds the cholestrolFrame background, and
        // sleepFrameBackground below holds the sodiumFrame one. Only GradientDrawable backgrounds
        // are recolored; others, or null, are skipped by the instanceof check.
        Drawable caloriesFrameBackground = cholestrolFrame.getBackground();
        if (caloriesFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) caloriesFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.cholestrol));
        }

        Drawable sleepFrameBackground = sodiumFrame.getBackground();
        if (sleepFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) sleepFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.sodium));
        }

        Drawable stepsFrameBackground = stepsFrame.getBackground();
        if (stepsFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) stepsFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.steps));
        }

        // Each badge text is the string that the ArgusIconMap singleton returns for the key;
        // "steps" is the same key the other introduction fragments use for their steps badge.
        cholestrolIntake.setText(ArgusIconMap.getInstance().get("cholestrol"));
        sodiumIntake.setText(ArgusIconMap.getInstance().get("sodium"));
        steps.setText(ArgusIconMap.getInstance().get("steps"));
    }

}
