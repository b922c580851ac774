/*
 * Premium upsell screen listing what premium adds. The header and rows come from resources, and
 * each row's icon is taken in turn from three icon keys. Butter Knife binds the views and clicks
 * after the layout is set. Start free opens the last-chance counter and closes this screen. Learn
 * premium opens the premium tour and leaves this screen open beneath it. The premium button opens
 * the plans and logs an app event.
 */
package com.tellalio.android.instantheartrate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.premium.LastChanceCounterActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.facebook.appevents.AppEventsLogger;

import junit.framework.Assert;

/**
 * The heart-rate starter kit, shown once to a user who is not premium: what premium adds, a button
 * to the plans, one to the premium tour, and "start free", which leads to the last-chance offer.
 */
public class UpgradeStarterKitActivity extends BasePremiumActivity {

    /**
     * Rows take these icons in turn: row 3 uses index 0 again, row 4 uses index 1, and so on.
     */
    private static final String[] ICON_KEYS = {"sleep_icon", "cholestrol", "workout"};

    @BindView(R.id.listview)
    ListView mListView;
    @BindView(R.id.headerSubtitle)
    TextView subTitle;
    @BindView(R.id.headerTitle)
    TextView title;
    @BindView(R.id.header_image)
    ImageView headerImage;
    @BindView(R.id.startFree)
    TextView startFree;
    @BindView(R.id.learnPremium)
    Button learnPremium;
    @BindView(R.id.premiumbtnView)
    LinearLayout premiumbtnView;

    /**
     * Created once in onCreate and used for the premium selection event.
     */
    private AppEventsLogger mEventsLogger;

    /**
     * Every flag given is added to the launch intent.
     */
    public static void start(@NonNull Context context, Integer... intentFlags) {
        // A null context fails here with an AssertionFailedError, before any intent is built.
        Assert.assertNotNull("context", context);
        Intent intent = new Intent(context, UpgradeStarterKitActivity.class);
        // Each flag is added with addFlags, so they combine. For example, NEW_TASK is needed when
        // starting from a context that is not an activity.
        for (Integer flag : intentFlags) {
            intent.addFlags(flag);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_starterkit);
        // Binding must follow setContentView, because the bound ids are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        mEventsLogger = AppEventsLogger.newLogger(this);

        title.setText(R.string.ihr_starterkit_title);
        subTitle.setText(R.string.ihr_starterkit_subtitle);
        headerImage.setImageResource(R.drawable.ihrpremium);

        // Titles and descriptions are parallel arrays read by the same position, so the
        // description array needs at least as many entries as the title array.
        final String[] titles = getResources().getStringArray(R.array.ihr_starterkit_title_text);
        final String[] descriptions = getResources().getStringArray(R.array.ihr_starterkit_description);
        mListView.setDivider(null);
        // The adapter counts rows from titles, while getView fills each row by hand from both
        // arrays.
        mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.st_upgrade_list_row, R.id.text_title, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and every field is set again below so no old content
                // remains.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.st_upgrade_list_row, parent, false);
                ((CenteredCustomFontView) row.findViewById(R.id.icon_code))
                        .setText(ArgusIconMap.getInstance().get(ICON_KEYS[position % ICON_KEYS.length]));
                ((TextView) row.findViewById(R.id.text_title)).setText(titles[position]);
                ((TextView) row.findViewById(R.id.text_descreption)).setText(descriptions[position]);
                return row;
            }
        });
    }

    @OnClick(R.id.startFree)
    void startFreeClick() {
        // Finishing here means Back from the last-chance screen does not return to the starter
        // kit.
        startActivity(new Intent(this, LastChanceCounterActivity.class));
        finish();
    }

    @OnClick(R.id.learnPremium)
    void learnPremiumClick() {
        // This screen stays open, so Back from the tour comes back here.
        startActivity(new Intent(this, UpgradeNewPremiumActivity.class));
    }

    @OnClick(R.id.premiumbtnView)
    void premiumBtnViewClick() {
        // The purchase screen opens first, then the event is logged; this screen stays open
        // underneath.
        PremiumPurchaseActivity.start(this);

        Bundle params = new Bundle();
        // The event records this screen, that premium was selected, and the "Starter Kit" entry
        // point.
        params.putString(MainViewGroupNew.SCREEN, "UpgradeStarterKitActivity");
        params.putString(MainViewGroupNew.PREMIUM_SELECTED, "true");
        params.putString(MainViewGroupNew.SELECTION_SCREEN, "Starter Kit");
        mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT, params);
    }
}
