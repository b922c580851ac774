/*
 * Builds an introduction screen with three colored badges for calorie intake, sleep and steps, set
 * up the same way as the other introduction fragments. newInstance creates the fragment, and
 * onCreateView inflates the layout and keeps its root. onResume, which the lifecycle runs after
 * onCreateView, finds the badges and frames in that root, tints each frame and sets each badge's
 * text from the shared ArgusIconMap instance. Because this work sits in onResume, it is redone on
 * every resume with the same outcome.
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
public class LoseWeightFragment extends Fragment {
    //---------------------------------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------------------------------
    private CenteredCustomFontView caloriesIntake, steps, sleep;
    private View view;
    private String program;

    //---------------------------------------------------------------------------------------------
    // Public static methods
    //---------------------------------------------------------------------------------------------
    public static LoseWeightFragment newInstance(String program) {
        LoseWeightFragment f = new LoseWeightFragment();
        f.program = program;
        return f;
    }

    //---------------------------------------------------------------------------------------------
    // Overridden methods
    //---------------------------------------------------------------------------------------------
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is cached so onResume can look up its children. onResume depends on this line
        // having run first.
        view = inflater.inflate(R.layout.fragment_lose_weight, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing id returns null, which only fails later at setText or getBackground. A view of
        // another type fails at the cast with ClassCastException.
        caloriesIntake = (CenteredCustomFontView) view.findViewById(R.id.caloriesIntake);
        steps = (CenteredCustomFontView) view.findViewById(R.id.steps);
        sleep = (CenteredCustomFontView) view.findViewById(R.id.sleep);
        FrameLayout caloriesFrame = (FrameLayout) view.findViewById(R.id.caloriesFrame);
        FrameLayout sleepFrame = (FrameLayout) view.findViewById(R.id.sleepFrame);
        FrameLayout stepsFrame = (FrameLayout) view.findViewById(R.id.stepsFrame);
        Drawable caloriesFrameBackground = caloriesFrame.getBackground();
        // A frame whose background is not a GradientDrawable, or has no background at all, keeps
        // its original look, because only GradientDrawable offers setColor. The color resource is
        // resolved to an ARGB int through the activity.
        if (caloriesFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) caloriesFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.sodium));
        }

        Drawable sleepFrameBackground = sleepFrame.getBackground();
        if (sleepFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) sleepFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.sleep));
        }

        Drawable stepsFrameBackground = stepsFrame.getBackground();
        if (stepsFrameBackground instanceof GradientDrawable) {
            ((GradientDrawable) stepsFrameBackground).setColor(ContextCompat.getColor(getActivity(), R.color.steps));
        }

        // The three keys are looked up in the ArgusIconMap singleton, and the returned strings
        // become the badge texts. For example, "clock" supplies the text of the sleep badge.
        caloriesIntake.setText(ArgusIconMap.getInstance().get("Ate late"));
        steps.setText(ArgusIconMap.getInstance().get("steps"));
        sleep.setText(ArgusIconMap.getInstance().get("clock"));
    }

}
