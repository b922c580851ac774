/*
 * Shows five heart-rate training zones computed from the resting and maximum heart rates held by
 * an InstantHeartRateSettingsHelper. onCreate decides between a first-launch panel and a back
 * arrow, asks a UserProfileRetriever for a profile from the saved state, the launching intent and
 * the logged-in source, and draws the zones once from the current settings. When the retriever
 * reports a profile, its listener calls refreshZones again. Each zone bound comes from bpmForZone,
 * which places a percentage between the resting and maximum rates. A GoPremiumPresenter is driven
 * from onResume, onPause and onDestroy, and every finish reports RESULT_OK.
 */
package com.tellalio.android.argus.heartrateinfo;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tellalio.android.argus.GoPremiumPresenter;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.InstantHeartRateSettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.XMLTypefaceTextView;
import com.tellalio.android.instantheartrate.InstantHeartRateParameters;

    public class InstantHeartRateInfoActivity extends AppCompatActivity {
        private UserProfileRetriever mUserProfileRetriever;

        public static final String EXTRA_USER_PROFILE_TO_EDIT = "InstantHeartRateSettingsActivity:UserProfile";

        XMLTypefaceTextView warmupBPM;
        XMLTypefaceTextView fatburnBPM;
        XMLTypefaceTextView cardioBPM;
        XMLTypefaceTextView extremeBPM;
        XMLTypefaceTextView maxBPM;
        private InstantHeartRateSettingsHelper mSettingsHelper;

        private GoPremiumPresenter mGoPremiumPresenter;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_instantheartrate_info);

            InstantHeartRateParameters parameters = new InstantHeartRateParameters(this);

            // On the first launch the bottom panel with its start button is the only way out, and
            // no back arrow is set up; on later launches only the arrow is set up.
            if (parameters.isFirstLaunch()){
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.bottom_layout);
                layout.setVisibility(View.VISIBLE);
                Button btn = (Button)findViewById(R.id.btnStarted);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                // The flag is cleared as soon as the panel is shown, so leaving without tapping
                // the button still means the arrow branch next time.
                parameters.setIsFirstLaunch(false);
            }
            else {
                initBackArrow();
            }

            mSettingsHelper = new InstantHeartRateSettingsHelper(this);
            // The retriever shares mSettingsHelper with bpmForZone and refreshZones, which read
            // their rates from that same helper.
            mUserProfileRetriever =  new UserProfileRetriever(mSettingsHelper);
            // The zones are drawn again from the user's own rates once the profile has arrived.
            mUserProfileRetriever.setRetrieveListener(profile -> refreshZones());
            mUserProfileRetriever.retrieve(
                    UserProfileSources.from(savedInstanceState, EXTRA_USER_PROFILE_TO_EDIT),
                    UserProfileSources.from(getIntent(), EXTRA_USER_PROFILE_TO_EDIT),
                    UserProfileSources.LOGGED);


            int darkerHeartRateColor = ColorUtils.darkerColor(
                    ContextCompat.getColor(
                            this,
                            R.color.instant_heart_rate_navigation_color),
                    0.2f);

            ColorUtils.setStatusBarColor(
                    this,
                    darkerHeartRateColor);

            // These views must be looked up before refreshZones runs, because it writes into every
            // one of them.
            warmupBPM = (XMLTypefaceTextView)findViewById(R.id.warmup_bpm);
            fatburnBPM = (XMLTypefaceTextView)findViewById(R.id.fatburn_bpm);
            cardioBPM = (XMLTypefaceTextView)findViewById(R.id.cardio_bpm);
            extremeBPM = (XMLTypefaceTextView)findViewById(R.id.extreme_bpm);
            maxBPM = (XMLTypefaceTextView)findViewById(R.id.max_bpm);

            // This first draw uses whatever rates the settings hold now; the retriever's listener
            // redraws the zones later.
            refreshZones();

            View goPremiumView = findViewById(R.id.activity_instantheartrate_info_go_premium);
            mGoPremiumPresenter = new GoPremiumPresenter(
                    this,
                    goPremiumView,
                    true
            );
        }

        private void initBackArrow() {

            CenteredCustomFontView arr = (CenteredCustomFontView) findViewById(R.id.activity_with_fragment_arrow);
            arr.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
            arr.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           InstantHeartRateInfoActivity.this.finish();
                                       }
                                   }
            );
        }

        /**
         * Computes the six bounds at 50, 60, 70, 80, 90 and 100 percent, and gives each zone the
         * pair of neighbouring bounds, so one zone's upper bound is the next zone's lower bound.
         */
        void refreshZones() {
            int w = bpmForZone(50);
            int f = bpmForZone(60);
            int c = bpmForZone(70);
            int e = bpmForZone(80);
            int x = bpmForZone(90);
            int m = bpmForZone(100);
            // Both rates must be positive, or all five texts are blanked rather than showing
            // bounds derived from zero; a resting rate of 60 with a maximum of 0 blanks the view.
            if (!(mSettingsHelper.getMaxHR() > 0.0 && mSettingsHelper.getRestingHR() > 0.0)) {
                warmupBPM.setText("");
                fatburnBPM.setText("");
                cardioBPM.setText("");
                extremeBPM.setText("");
                maxBPM.setText("");
            } else {
                warmupBPM.setText(String.format("%dbpm - %dbpm", w, f));
                fatburnBPM.setText(String.format("%dbpm - %dbpm", f, c));
                cardioBPM.setText(String.format("%dbpm - %dbpm", c, e));
                extremeBPM.setText(String.format("%dbpm - %dbpm", e, x));
                maxBPM.setText(String.format("%dbpm - %dbpm", x, m));
            }
        }

        @Override
        protected void onResume() {
            super.onResume();

            mGoPremiumPresenter.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();

            mGoPremiumPresenter.onPause();
        }

        /**
         * Returns resting + (max - resting) * percent / 100, rounded; with resting 60 and maximum
         * 180 the range is 120, so 70 gives 60 + 84 = 144, 50 gives 120 and 100 gives exactly 180.
         */
        int bpmForZone(int percent) {
            return (int) Math.round(mSettingsHelper.getRestingHR() + ((mSettingsHelper.getMaxHR() - mSettingsHelper.getRestingHR()) * percent / 100.0));
        }

        @Override
        public void finish() {
            // Both the start button and the back arrow end in finish, so the caller always
            // receives RESULT_OK.
            setResult(RESULT_OK);
            super.finish();
        }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mGoPremiumPresenter.onDestroy();
    }
}
