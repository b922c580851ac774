package com.tellalio.android.instantheartrate.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.AZB;

import java.util.HashMap;
import java.util.Map;

/**
 * The last-chance premium offer: the remote settings' "onboarding-last-chance" title and text when
 * they are given, a button to the plans and one that closes the offer. Premium users never see it
 * (BasePremiumActivity closes it).
 */
public class LastChanceActivity extends BasePremiumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_chance);

        TextView title = (TextView) findViewById(R.id.last_chance_title);
        TextView text = (TextView) findViewById(R.id.last_chance_text);
        Map<?, ?> offer = lastChanceOffer();
        // Title and text each fall back to the layout's own on their own. Any value is shown
        // through toString.
        if (offer != null && offer.get("title") != null) {
            title.setText(offer.get("title").toString());
        }
        if (offer != null && offer.get("text") != null) {
            text.setText(offer.get("text").toString());
        }

        Button getPremium = (Button) findViewById(R.id.last_chance_get_premium);
        getPremium.setOnClickListener(v -> {
            PremiumPurchaseActivity.start(this);
            // The offer closes once the plans open, so leaving the plans does not come back here.
            finish();
        });
        findViewById(R.id.last_chance_close).setOnClickListener(v -> finish());
    }

    private static Map<?, ?> lastChanceOffer() {
        HashMap<String, Object> data = AZB.getLastChanceData();
        Object offer = data != null ? data.get(AZB.KEY_LAST_CHANCE) : null;
        // This is null when there is no data, no entry under KEY_LAST_CHANCE, or the entry is not
        // a map.
        return offer instanceof Map ? (Map<?, ?>) offer : null;
    }
}
