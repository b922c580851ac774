/*
 * Shows the sleep-time info screen and adapts it to whether the user has seen it before, using a
 * boolean flag kept in the Sleeptime_preferences file. On the first visit the bottom Get Started
 * panel is shown and the flag is set. On later visits a back arrow is wired instead, and both
 * paths close the screen with finish(). A GoPremiumPresenter is built at the end of onCreate and
 * then driven by onResume and onPause, so onCreate must run before either of them.
 */
package com.tellalio.android.sleeptime.info;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tellalio.android.argus.GoPremiumPresenter;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class SleepTimeInfoActivity extends AppCompatActivity {

    private GoPremiumPresenter mGoPremiumPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleeptimeinfo);
        // The flag defaults to false when it is absent, so a fresh install takes the first-visit
        // branch.
        boolean isFirstTimeST = getSharedPreferences("Sleeptime_preferences", MODE_PRIVATE).getBoolean("mSetSleeoTime",false);
        if(isFirstTimeST == false){
            RelativeLayout getStarted = (RelativeLayout)findViewById(R.id.bottom_layout);
            getStarted.setVisibility(View.VISIBLE);
            Button btn = (Button)findViewById(R.id.btnStarted);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   finish();
                }
            });

            // The flag is set straight away, so the next visit takes the back-arrow branch even if
            // the user leaves without pressing the button; apply() writes it in the background.
            getSharedPreferences("Sleeptime_preferences", MODE_PRIVATE).edit().putBoolean("mSetSleeoTime", true).apply();
        }else{
            initBackArrow();
        }
        // The status bar uses the navigation colour darkened by a 0.2 factor.
        int statusBarColor = ColorUtils.darkerColor(ContextCompat.getColor(this, R.color.navigation_color), 0.2f);
        ColorUtils.setStatusBarColor(this, statusBarColor);
        initGoPremiumButton(this);

    }

    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.activity_with_fragment_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initGoPremiumButton(@NonNull Context context) {
        final View goPremiumView = findViewById(R.id.activity_sleeptimeinfo_go_premium);
        mGoPremiumPresenter = new GoPremiumPresenter(context, goPremiumView, true, "ST");
    }
    @Override
    protected void onResume() {
        super.onResume();
        mGoPremiumPresenter.onResume();
    }

    @Override
    protected void onPause() {
        mGoPremiumPresenter.onPause();
        super.onPause();
    }
}
