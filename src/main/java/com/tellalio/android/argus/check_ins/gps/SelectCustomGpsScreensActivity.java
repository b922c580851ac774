/*
 * Lets the user swipe through preview pages of six custom GPS screen layouts, then either open the
 * editor for the page on screen or store that page's layout as the selection and return its layout
 * id to the caller. Callers launch it through the static starter, which nests the activity
 * definition in a bundle that onCreate unpacks before it builds one preview fragment per layout
 * id. Each fragment carries its layout id in its arguments under "LAYOUT_ID_KEY". Both buttons and
 * the start-position lookup read that id back. Once the user profile is retrieved, the pager jumps
 * to the layout saved for this activity definition and the user's units.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * Implements the profile listener so that the retriever started at the end of onCreate can deliver
 * the profile to onRetrieved, which moves the pager.
 */
public class SelectCustomGpsScreensActivity extends AppCompatActivity implements UserProfileRetriever.UserRetrieveListener {
    private static final String TAG = SelectCustomGpsScreensActivity.class.getSimpleName();

    private static final String ARGUMENT_BUNDLE_KEY = "ARGUMENT_BUNDLE_KEY";
    private static final String ARGUMENT_ACTIVITY_DEFINITION_KEY = "ARGUMENT_ACTIVITY_DEFINITION_KEY";
    /**
     * Request code passed to startActivityForResult; the caller matches it when the result comes
     * back.
     */
    public static final int REQUEST_CUSTOM_GPS_SCREEN = 5822;
    /**
     * Extra key under which the accepted layout id is put in the result intent.
     */
    public static final String REQUEST_CUSTOM_GPS_SCREEN_LAYOUT_ID = "REQUEST_CUSTOM_GPS_SCREEN_LAYOUT_ID";

    private static final String ACTIVITY_DEFINITION_KEY = "ACTIVITY_DEFINITION_KEY";

    private ViewPager mViewPager;
    private BasicFragmentsViewPagerAdapter mBasicFragmentsViewPagerAdapter;
    /**
     * Layout ids in page order; fillViewsIds rebuilds the list each time the fragment definitions
     * are built.
     */
    private List<Integer> viewsIds = new ArrayList<>();
    private ActivityDefinition mActivityDefinition;

    /**
     * Wraps the activity definition in a nested Bundle under ARGUMENT_BUNDLE_KEY, which onCreate
     * expects, so the screen must be started through this method.
     */
    public static void startActivityFoResult(FragmentActivity self, ActivityDefinition activityDefinition) {
        Intent intent = new Intent(self, SelectCustomGpsScreensActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARGUMENT_ACTIVITY_DEFINITION_KEY, activityDefinition);
        intent.putExtra(ARGUMENT_BUNDLE_KEY, bundle);
        self.startActivityForResult(intent, REQUEST_CUSTOM_GPS_SCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_custom_gps_screen_layout);

        Bundle argumentsBundle = getIntent().getBundleExtra(ARGUMENT_BUNDLE_KEY);
        mActivityDefinition = argumentsBundle.getParcelable(ARGUMENT_ACTIVITY_DEFINITION_KEY);

        mViewPager = (ViewPager) findViewById(R.id.activity_main_view_pager);
        // One page per layout id, in the order set by fillViewsIds, so a page index and an index
        // into viewsIds point to the same layout.
        mBasicFragmentsViewPagerAdapter = new BasicFragmentsViewPagerAdapter(TAG, getSupportFragmentManager(), getFragmentsDefinitions());
        mViewPager.setAdapter(mBasicFragmentsViewPagerAdapter);
        // The true argument asks ViewPager to draw pages in reverse order while the zoom-out
        // transform runs.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        CircleIndicator defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);
        defaultIndicator.setViewPager(mViewPager);
        View customize = findViewById(R.id.select_custom_gps_customize_button);
        customize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the layout id of the page now on screen from its fragment's arguments,
                // falling back to tab_custom_gps_2 when the key is absent.
                Fragment gpsCustomOneScreen = mBasicFragmentsViewPagerAdapter.getItem(mViewPager.getCurrentItem());
                int layoutId = gpsCustomOneScreen.getArguments().getInt("LAYOUT_ID_KEY", R.layout.tab_custom_gps_2);
                // Opens the editor for that layout; this screen stays open and returns no result
                // here.
                CustomizeGpsScreensActivity.start(SelectCustomGpsScreensActivity.this, layoutId, mActivityDefinition);
            }
        });
        CenteredCustomFontView accept = (CenteredCustomFontView) findViewById(R.id.activity_select_custom_gps_accept);
        accept.setText(MaterialDesignIconMap.getInstance().get("check"));
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment gpsCustomOneScreen = mBasicFragmentsViewPagerAdapter.getItem(mViewPager.getCurrentItem());
                int layoutId = gpsCustomOneScreen.getArguments().getInt("LAYOUT_ID_KEY", R.layout.tab_custom_gps_2);
                // Stores the choice for this activity definition first, then returns the same id
                // to the caller with RESULT_OK and closes.
                CustomGpsLayoutManager.getInstance().setSelectedLayoutId(mActivityDefinition, layoutId);
                Intent result = new Intent();
                result.putExtra(REQUEST_CUSTOM_GPS_SCREEN_LAYOUT_ID, layoutId);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_select_custom_gps_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.BLACK);
        ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(this, R.color.white));

        // Runs last because onRetrieved needs the pager and adapter that are set up above.
        UserProfileRetriever retriever = new UserProfileRetriever();
        retriever.setRetrieveListener(this);
        retriever.retrieveCurrentProfile();
    }

    /**
     * Asks the layout manager for the layout stored for this activity definition and units, then
     * scans the pages for the one whose argument id matches. It returns that index, or 0 (the
     * first page) when none match; for example, a stored tab_custom_gps_4b gives index 3.
     */
    private int getSavedLayoutPosition(UnitsType unitsType) {
        GpsLayoutDescriptor gpsLayoutDescriptor = CustomGpsLayoutManager.getInstance().getLayoutDescriptor(mActivityDefinition, unitsType);
        int currentScreenLayoutId = gpsLayoutDescriptor.getLayoutId();
        for (int i = 0; i < mBasicFragmentsViewPagerAdapter.getCount(); i++) {
            Fragment gpsCustomOneScreen = mBasicFragmentsViewPagerAdapter.getItem(i);
            // No default is given here, so a page without the key compares as 0.
            int layoutIdFromArguments = gpsCustomOneScreen.getArguments().getInt("LAYOUT_ID_KEY");
            if (layoutIdFromArguments == currentScreenLayoutId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        mViewPager.setCurrentItem(getSavedLayoutPosition(userProfile.getUnits()));
    }

    /**
     * Builds one definition per layout id: the id as a string for the tag, GpsCustomOneScreen as
     * the fragment class, and an argument bundle holding the id and the activity definition.
     */
    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
        fillViewsIds();
        final ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> result = new ArrayList<>();
        for (Integer viewsId : viewsIds) {
            result.add(new BasicFragmentsViewPagerAdapter.FragmentDefinition(String.valueOf(viewsId),
                    GpsCustomOneScreen.class,
                    createArguments(viewsId, mActivityDefinition),
                    1.0F));
        }
        return result;
    }

    private void fillViewsIds() {
        // Clearing first keeps a repeated call from adding the six ids twice.
        viewsIds.clear();
        viewsIds.add(R.layout.tab_custom_gps_2);
        viewsIds.add(R.layout.tab_custom_gps_3);
        viewsIds.add(R.layout.tab_custom_gps_4a);
        viewsIds.add(R.layout.tab_custom_gps_4b);
        viewsIds.add(R.layout.tab_custom_gps_5);
        viewsIds.add(R.layout.tab_custom_gps_6);
    }

    /**
     * The fragment arguments use these keys, and the page lookups above read the layout id back
     * from them.
     */
    private Bundle createArguments(int layoutId, ActivityDefinition activityDefinition) {
        Bundle bundle = new Bundle();
        bundle.putInt("LAYOUT_ID_KEY", layoutId);
        bundle.putParcelable(ACTIVITY_DEFINITION_KEY, activityDefinition);
        return bundle;
    }

    /**
     * Shrinks and fades pages as they move away from the centre; position is 0 for the centred
     * page and -1 or 1 for a page one full width to the side.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.87f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: at position 0.5, scaleFactor is max(0.87, 0.5) = 0.87, so each margin
                // is 0.065 of the page size; the clamp stops pages from shrinking further as they
                // slide out.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // Shifts the shrunken page back toward the centre so the gap between
                    // neighbouring pages does not widen as they scale down.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // Example for the alpha below: at position 0.1 the scale is 0.9, giving alpha 0.5
                // + 0.03 / 0.13 * 0.5 ≈ 0.62; at position 0 it is 1, and at the 0.87 floor it is
                // 0.5.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
