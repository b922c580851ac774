/*
 * Customization screen that shows the chosen GPS layout above a sliding ViewPager of two
 * KeyboardPage fragments. Tapping a DetailedValue selects its position (selectedView, where -1
 * means none), draws a border on it and highlights its current tag in the keyboard. Picking a tag
 * reaches userSelected, which records the tag id for that position in userSelection and refreshes
 * that view's texts. userSelection is seeded in onViewCreated with every position's stored or
 * default tag, and the check button writes all entries to CustomGpsLayoutDatabase before finishing
 * the activity. The keyboard slides in and out with translate animations that start from wherever
 * a running one currently is.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CustomizeGpsScreen extends AbstractDynamicGpsInflaterFragment
{
    private final static String LAYOUT_ID_KEY = "LAYOUT_ID_KEY";
    private final static String ACTIVITY_DEFINITION_KEY = "ACTIVITY_DEFINITION_KEY";

    private BasicFragmentsViewPagerAdapter mBasicFragmentsViewPagerAdapter;
    private ViewPager mViewPager;
    private ActivityDefinition mActivityDefinition;
    /**
     * Index into mDetailedValues of the selected position, or -1 when none is; starts at 0 to
     * match selectView(0) in onViewCreated.
     */
    private int selectedView = 0;
    /**
     * Pending tag id per position; only the check button saves it, so leaving through back
     * discards the changes.
     */
    private HashMap<Integer, String> userSelection;
    /**
     * Starts true because the keyboard is on screen when the screen opens; showCustomKeyboard and
     * hideCustomKeyboard keep it in step with the last animation started.
     */
    private boolean isKeyboardVisible = true;

    public CustomizeGpsScreen()
    {

    }

    /**
     * Values go in through setArguments rather than a constructor so the system can recreate the
     * fragment with them.
     */
    public static CustomizeGpsScreen create(int layout, ActivityDefinition activityDefinition)
    {
        CustomizeGpsScreen customizeGpsScreen = new CustomizeGpsScreen();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ACTIVITY_DEFINITION_KEY, activityDefinition);
        bundle.putInt(LAYOUT_ID_KEY, layout);
        customizeGpsScreen.setArguments(bundle);
        return customizeGpsScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivityDefinition = getArguments().getParcelable(ACTIVITY_DEFINITION_KEY);

        userSelection = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The base class inflates activity_customize_gps_layout with the inner layout and fills
        // mDetailedValues; the pager and toolbar below are looked up in that same root.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        /**
         * Initialize ViewPager with fragments adapter using support library.
         */
        mBasicFragmentsViewPagerAdapter = new BasicFragmentsViewPagerAdapter(CustomizeGpsScreen.class.getSimpleName(), getFragmentManager(), getFragmentsDefinitions());

        /**
         * Set target to communicate between fragments within ViewPager and
         * current fragment.
         */
        for (int i = 0; i < mBasicFragmentsViewPagerAdapter.getCount(); i++)
        {
            // Each keyboard page gets this fragment as its target, which gives the pages a
            // reference back to this screen.
            mBasicFragmentsViewPagerAdapter.getItem(i).setTargetFragment(this, 222);
        }

        /**
         * Initialize inner ViewPager to control sliding of keyboards.
         */
        mViewPager = (ViewPager) root.findViewById(R.id.activity_customize_gps_layout_view_pager);
        // With the limit equal to the page count, every page keeps its views while off screen,
        // where setSelectedItemByServerTag may still update them.
        mViewPager.setOffscreenPageLimit(mBasicFragmentsViewPagerAdapter.getCount());
        mViewPager.setAdapter(mBasicFragmentsViewPagerAdapter);

        /**
         * Set layout transition animate container layout changes.
         */
        ViewUtils.setLayoutTransitionToAnimateAll(mViewPager, true);

        /**
         * Initialize Toolbar and white '<-' button in this screen.
         */
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar_main);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Goes through the activity's onBackPressed so back first closes an open keyboard instead
        // of leaving at once.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();
                if (ContextUtils.isNotFinishing(activity))
                {
                    activity.onBackPressed();
                }
            }
        });

        CenteredCustomFontView centeredCustomFontView = (CenteredCustomFontView) root.findViewById(R.id.activity_motion_processor_settings);
        centeredCustomFontView.setTextColor(Color.WHITE);
        centeredCustomFontView.setText(MaterialDesignIconMap.getInstance().get("check"));
        centeredCustomFontView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every position seeded in onViewCreated is written, changed or not, each with its
                // own synchronous commit, before the activity finishes.
                Set<Map.Entry<Integer, String>> entrySet =  userSelection.entrySet();
                for (Map.Entry<Integer, String> entry : entrySet)
                {
                    CustomGpsLayoutDatabase.getInstance().saveCustomTextViewItem(mActivityDefinition, entry.getKey(), entry.getValue());
                }

                Activity activity = getActivity();
                if (ContextUtils.isNotFinishing(activity))
                {
                    activity.finish();
                }
            }
        });

        ColorUtils.setStatusBarColor(getActivity(), Color.BLACK, Color.BLACK);
        ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(getActivity(), R.color.white));


        return root;
    }

    @Override
    int getContainerLayoutId()
    {
        return R.layout.activity_customize_gps_layout;
    }

    /**
     * Supplier of FragmentsDefinitions to initialize screen in multiple
     * fragments.
     */
    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions()
    {
        ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragments = new ArrayList<>();

        // Two keyboard pages, indices 0 and 1, each told its own index through
        // ARGUMENT_FRAGMENT_INDEX.
        for (int i = 0; i < 2; i++)
        {
            fragments.add(new BasicFragmentsViewPagerAdapter.FragmentDefinition(KeyboardPage.class.getSimpleName(), KeyboardPage.class, createArguments(i)));
        }

        return fragments;
    }

    private Bundle createArguments(int position)
    {
        Bundle arguments = new Bundle();
        arguments.putInt(KeyboardPage.ARGUMENT_FRAGMENT_INDEX, position);
        return arguments;
    }

    public boolean isKeyboardVisible()
    {
        return  isKeyboardVisible;
    }

    public void userSelected(GpsTextViewHolderElement element)
    {
        // With nothing selected the choice goes to position 0, so mDetailedValues must not be
        // empty.
        if (selectedView == -1)
        {
            selectedView = 0;
        }
        userSelection.put(selectedView, element.getId());
        setSelectedItemByServerTag(element.getId());
        mDetailedValues.get(selectedView).getDescriptionView().setText(element.getDescription());
        mDetailedValues.get(selectedView).getUnitView().setText(element.getMockUnit());
        mDetailedValues.get(selectedView).getValueView().setText(element.getMockValue());
    }

    /**
     * Returns the current vertical translation of a running animation,
     * or the given default when there is none.
     */
    private float calculateStartYPosition(Animation animation, float defaultValue)
    {
        // Samples the animation's transformation at the current animation time and takes the
        // matrix Y translation; with fillAfter a finished animation stays attached, so after a
        // finished hide on an 800 px tall pager this returns 800 and a following show slides from
        // 800 to 0.
        float startYPosition = defaultValue;
        if (animation != null)
        {
            Transformation transformation = new Transformation();
            float[] matrixValues = new float[9];
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            transformation.getMatrix().getValues(matrixValues);

            startYPosition = matrixValues[Matrix.MTRANS_Y];
        }
        return startYPosition;
    }

    public void setCurrentKeyboardPageTo(int currentTo)
    {
        mViewPager.setCurrentItem(currentTo);
    }

    private void showCustomKeyboard()
    {
        isKeyboardVisible = true;
        // Slides from the current offset, or from the pager's height when no animation has run, up
        // to 0, its laid-out position.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, calculateStartYPosition(mViewPager.getAnimation(), mViewPager.getHeight()),
                Animation.ABSOLUTE, 0);
        // Runs 1000 ms; fillAfter holds the end offset after the animation stops.
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(true);

        mViewPager.startAnimation(translateAnimation);
    }

    public void unselectView()
    {
        // selectedView must be a valid index here; afterwards -1 marks that no position is
        // selected.
        mDetailedValues.get(this.selectedView).getContainerView().setBackgroundResource(0);
        this.selectedView = -1;
    }

    public void hideCustomKeyboard()
    {
        isKeyboardVisible = false;
        // Slides from the current offset, or 0 when no animation has run, down by the pager's own
        // height.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, calculateStartYPosition(mViewPager.getAnimation(), 0),
                Animation.ABSOLUTE, mViewPager.getHeight());
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(true);

        mViewPager.startAnimation(translateAnimation);
    }

    /**
     * The old border is cleared before selectedView changes; on the first call old and new are
     * both 0. The keyboard then highlights the new position's pending tag.
     */
    private void selectView(final int i)
    {
        mDetailedValues.get(this.selectedView).getContainerView().setBackgroundResource(0);
        this.selectedView = i;
        mDetailedValues.get(this.selectedView).getContainerView().setBackgroundResource(R.drawable.border);
        setSelectedItemByServerTag(userSelection.get(i));
    }

    private void setSelectedItemByServerTag(String tag)
    {
        // Finds the keyboard page that holds the tag; every page is cleared first, and only that
        // page then selects the tag.
        int index = GpsTagElementFactory.getInstance(getUnitsType()).getFragmentIndexWithTag(tag);
        Fragment fragment = mBasicFragmentsViewPagerAdapter.getItem(index);

        for (int i = 0; i < mBasicFragmentsViewPagerAdapter.getCount(); i++)
        {
            Fragment unselect = mBasicFragmentsViewPagerAdapter.getItem(i);
            if (unselect instanceof KeyboardPage)
            {
                KeyboardPage keyboardPage = (KeyboardPage) unselect;
                keyboardPage.clearSelection(getUnitsType());
            }
        }

        if (fragment instanceof KeyboardPage)
        {
            KeyboardPage keyboardPage = (KeyboardPage) fragment;
            keyboardPage.selectTag(tag, getUnitsType());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        for (int i = 0; i < mDetailedValues.size(); i ++)
        {
            // Seeds userSelection with each position's stored or default tag id so unchanged
            // positions are saved too, and fills the view's texts from that element.
            GpsTextViewHolderElement element = GpsTagElementFactory.getInstance(getUnitsType()).getElement(CustomGpsLayoutDatabase.getInstance().getCustomTextViewItem(mActivityDefinition, i, getUnitsType()));
            userSelection.put(i, element.getId());
            mDetailedValues.get(i).getDescriptionView().setText(element.getDescription());
            mDetailedValues.get(i).getUnitView().setText(element.getMockUnit());
            mDetailedValues.get(i).getValueView().setText(element.getMockValue());
        }

        for (int i = 0; i < mDetailedValues.size(); i++)
        {
            // Copied into a final local because the anonymous listener can only capture
            // effectively final values.
            final int finalI = i;
            mDetailedValues.get(i).getContainerView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Nothing selected: slide the keyboard in and select the tapped position.
                    // Another position selected: show the keyboard if hidden and move the border.
                    // The selected position tapped again: deselect, clear keyboard highlights with
                    // an empty tag and slide the keyboard out.
                    if (selectedView == -1)
                    {
                        showCustomKeyboard();
                        selectedView = finalI;
                        mDetailedValues.get(selectedView).getContainerView().setBackgroundResource(0);
                        v.setBackgroundResource(R.drawable.border);
                        setSelectedItemByServerTag(userSelection.get(finalI));
                    }
                    else if (selectedView != finalI)
                    {
                        if (!isKeyboardVisible)
                        {
                            showCustomKeyboard();
                        }
                        mDetailedValues.get(selectedView).getContainerView().setBackgroundResource(0);
                        v.setBackgroundResource(R.drawable.border);
                        selectedView = finalI;
                        setSelectedItemByServerTag(userSelection.get(finalI));
                    }
                    else
                    {
                        mDetailedValues.get(selectedView).getContainerView().setBackgroundResource(0);
                        selectedView = -1;
                        setSelectedItemByServerTag("");
                        hideCustomKeyboard();
                    }
                }
            });
        }


        // Opens with position 0 selected and its tag highlighted, matching the visible keyboard;
        // this needs at least one DetailedValue.
        selectView(0);
    }
}
