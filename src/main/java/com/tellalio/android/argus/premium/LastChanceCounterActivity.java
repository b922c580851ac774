/*
 * Shows a last-chance premium offer with a countdown. onCreate closes the screen at once for an
 * intent marked premium. Otherwise it sets up the close and purchase buttons, applies the remote
 * title and message from AZB, and loads or sets the offer's end time in its own preferences. The
 * countdown runs on a Handler: onResume starts the tick, which redraws the time left and reposts
 * itself every second, and onPause removes it.
 */
package com.tellalio.android.argus.premium;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.activity.BasePremiumActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The last-chance offer for users who are not premium: the time left of the offer counts down
 * (a day from when it was first shown) and "get premium" opens the purchase screen.
 */
public class LastChanceCounterActivity extends BasePremiumActivity {

    private static final String EXTRA_IS_PREMIUM = "isPremium";
    private static final String PREFERENCES_NAME = "LastChanceCounterActivity";
    private static final String KEY_OFFER_END = "offerEnd";
    /**
     * One day in milliseconds, 86,400,000; it is added only once, when no end time is stored yet.
     */
    private static final long OFFER_DURATION = TimeUnit.DAYS.toMillis(1);
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    private final Handler mHandler = new Handler();
    private TextView mCounterText;
    private long mOfferEnd;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Clamped at zero so that an offer that has run out shows 00:00:00. For example,
            // 3,723,000 ms left gives 01:02:03.
            long left = Math.max(0, mOfferEnd - System.currentTimeMillis());
            mCounterText.setText(String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(left),
                    TimeUnit.MILLISECONDS.toMinutes(left) % 60, TimeUnit.MILLISECONDS.toSeconds(left) % 60));
            // Reposting only while time is left ends the loop once the offer runs out.
            if (left > 0) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here also skips setContentView, which leaves mCounterText null for the check
        // in onResume.
        if (getIntent().getBooleanExtra(EXTRA_IS_PREMIUM, false)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_last_chance_counter);

        CenteredCustomFontView cross = (CenteredCustomFontView) findViewById(R.id.cross);
        cross.setText(ArgusIconMap.getInstance().get("close"));
        cross.setOnClickListener(v -> finish());
        mCounterText = (TextView) findViewById(R.id.last_chance_counter);
        findViewById(R.id.last_chance_get_premium).setOnClickListener(v -> {
            PremiumPurchaseActivity.start(this);
            finish();
        });

        HashMap<String, Object> data = AZB.getLastChanceCounterData();
        Object countdown = data == null ? null : data.get(AZB.KEY_COUNTDOWN_LAST_CHANCE);
        // The remote texts are applied only when the countdown entry is a map; a missing entry or
        // key keeps the layout's text.
        if (countdown instanceof HashMap) {
            HashMap<String, Object> texts = (HashMap<String, Object>) countdown;
            if (texts.get(KEY_TITLE) != null) {
                ((TextView) findViewById(R.id.last_chance_title)).setText(texts.get(KEY_TITLE).toString());
            }
            if (texts.get(KEY_MESSAGE) != null) {
                ((TextView) findViewById(R.id.last_chance_message)).setText(texts.get(KEY_MESSAGE).toString());
            }
        }

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mOfferEnd = preferences.getLong(KEY_OFFER_END, 0L);
        // Zero means no end time was stored, so the first showing fixes the end one day ahead.
        // Later launches reuse that stored end, so reopening the screen does not restart the day.
        if (mOfferEnd == 0L) {
            mOfferEnd = System.currentTimeMillis() + OFFER_DURATION;
            preferences.edit().putLong(KEY_OFFER_END, mOfferEnd).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards against the early exit in onCreate, which leaves mCounterText unset.
        if (mCounterText != null) {
            // Runs the first tick at once rather than after a second, so the time appears as soon
            // as the screen does.
            mTick.run();
        }
    }

    @Override
    protected void onPause() {
        // Stops the ticks while the screen is not in the foreground; onResume restarts them with a
        // fresh reading of the clock.
        mHandler.removeCallbacks(mTick);
        super.onPause();
    }
}
