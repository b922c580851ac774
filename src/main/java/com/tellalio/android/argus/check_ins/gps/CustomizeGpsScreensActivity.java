/*
 * Hosts a single CustomizeGpsScreen fragment, built from a layout id and an ActivityDefinition
 * passed in the start intent. Back presses first close the fragment's keyboard. Two forwarding
 * methods pass tag choices and keyboard page changes to the fragment while it is attached.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.utils.ColorUtils;

public class CustomizeGpsScreensActivity extends AppCompatActivity
{

    private static final String CUSTOMIZE_GPS_SCREENS_ACTIVITY = "CustomizeGpsScreensActivity";
    private static final String CUSTOMIZE_CUSTOMIZE_BUNDLE_KEY = "CUSTOMIZE_CUSTOMIZE_BUNDLE_KEY";
    private static final String LAYOUT_ID_KEY = "LAYOUT_ID_KEY";

    private static final String CUSTOMIZE_ACTIVITY_DEFINITION_KEY = "CUSTOMIZE_ACTIVITY_DEFINITION_KEY";

    private CustomizeGpsScreen mCustomizeGpsScreen;

    public static void start(Context context, int layoutId, ActivityDefinition activityDefinition)
    {
        Intent intent = new Intent(context, CustomizeGpsScreensActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(CUSTOMIZE_ACTIVITY_DEFINITION_KEY, activityDefinition);
        bundle.putInt(LAYOUT_ID_KEY, layoutId);

        // Both values travel in one nested bundle under a single extra, which onCreate unpacks.
        intent.putExtra(CUSTOMIZE_CUSTOMIZE_BUNDLE_KEY, bundle);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // Falls back to tab_custom_gps_2 when no layout id was passed; the bundle extra itself
        // must be present, and start is the method here that supplies it.
        int layoutToInflate = getIntent().getBundleExtra(CUSTOMIZE_CUSTOMIZE_BUNDLE_KEY).getInt(LAYOUT_ID_KEY, R.layout.tab_custom_gps_2);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mCustomizeGpsScreen = (CustomizeGpsScreen) fragmentManager.findFragmentByTag(CUSTOMIZE_GPS_SCREENS_ACTIVITY);
        // After recreation the fragment manager already holds the fragment under this tag, so only
        // a first launch creates one; either way mCustomizeGpsScreen is set before onBackPressed
        // uses it.
        if (mCustomizeGpsScreen == null) {

            ActivityDefinition activityDefinition = getIntent().getBundleExtra(CUSTOMIZE_CUSTOMIZE_BUNDLE_KEY).getParcelable(CUSTOMIZE_ACTIVITY_DEFINITION_KEY);

            mCustomizeGpsScreen = CustomizeGpsScreen.create(layoutToInflate, activityDefinition);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.activity_with_fragment_container, mCustomizeGpsScreen, CUSTOMIZE_GPS_SCREENS_ACTIVITY);
            fragmentTransaction.commit();
        }

        // Hides the shared layout's toolbar, since the fragment's layout has its own toolbar_main.
        findViewById(R.id.main_menu_toolbar).setVisibility(View.GONE);
        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
    }


    @Override
    public void onBackPressed()
    {
        // Back while the keyboard shows only deselects and hides it and is consumed; a second back
        // then leaves normally.
        if (mCustomizeGpsScreen.isKeyboardVisible())
        {
            mCustomizeGpsScreen.unselectView();
            mCustomizeGpsScreen.hideCustomKeyboard();
        }
        else
        {
            super.onBackPressed();
        }
    }

    public void userSelected(GpsTextViewHolderElement element)
    {
        // Calls are dropped unless the fragment is attached and not being removed.
        if (mCustomizeGpsScreen != null && mCustomizeGpsScreen.isAdded() && !mCustomizeGpsScreen.isRemoving())
        {
            mCustomizeGpsScreen.userSelected(element);
        }
    }

    public void setCurrentKeyboardPageTo(int newPageIndex)
    {
        if (mCustomizeGpsScreen != null && mCustomizeGpsScreen.isAdded() && !mCustomizeGpsScreen.isRemoving())
        {
            mCustomizeGpsScreen.setCurrentKeyboardPageTo(newPageIndex);
        }
    }
}
