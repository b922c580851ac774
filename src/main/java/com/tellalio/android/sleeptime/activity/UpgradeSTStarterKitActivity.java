/*
 * Shows an upgrade-to-premium screen as a list with a header and a footer, and one row for each
 * entry of the title string array loaded in onCreate. The inner adapter fills each row with a
 * glyph from iconCodes, a title and a description, all taken by row position. The footer's
 * startFree text and the back button both open LastChanceCounterActivity and close this screen.
 * The getPlan button opens PremiumPurchaseActivity and logs two events through the logger created
 * in onCreate.
 */
package com.tellalio.android.sleeptime.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.premium.LastChanceCounterActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.facebook.appevents.AppEventsLogger;

import junit.framework.Assert;

public class UpgradeSTStarterKitActivity extends AppCompatActivity {


    private ListView mListView;
    private ListStarterAdapter starterAdapter;
    private View listHeader;
    private View listFooter;
    /**
     * titleImage holds the row titles and descriptionArr the row descriptions; both come from
     * string-array resources in onCreate and must line up index by index.
     */
    private String[] titleImage, descriptionArr;
    private static final int[] images = {R.drawable.heart_icon, R.drawable.heart_rate,
            R.drawable.stand_up};

    /**
     * Looked up once when the class loads, one glyph per row position; getView indexes this array
     * by position, so the title array may hold at most three entries.
     */
    private static final String[] iconCodes = {
            ArgusIconMap.getInstance().get("sleep_icon"),
            ArgusIconMap.getInstance().get("Before bed"),
            ArgusIconMap.getInstance().get("workout"),
    };

    private Button getPlan;
    private TextView startFree;

    /**
     * Created in onCreate and used only by the getPlan click handler to log the purchase
     * selection.
     */
    AppEventsLogger mEventsLogger;


    /**
     * Each optional flag is added to the intent before it starts; with no flags the screen opens
     * with default launch behaviour.
     */
    public static void start(@NonNull Context context, Integer... intentFlags) {

        // The junit assertion throws AssertionFailedError here when context is null, before any
        // intent is built.
        Assert.assertNotNull("context", context);

        Intent intent = new Intent(context, UpgradeSTStarterKitActivity.class);

        for (Integer flag : intentFlags) {
            intent.addFlags(flag);
        }

        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, since the list view is looked up in this layout.
        setContentView(R.layout.activity_st_upgradepremium_starterkit);

        mEventsLogger = AppEventsLogger.newLogger(this);

        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);


        titleImage = getResources().getStringArray(R.array.st_title_text);
        descriptionArr = getResources().getStringArray(R.array.st_descreption);

        LayoutInflater vi = LayoutInflater.from(this);
        // Inflated with no parent; the ListView takes ownership of both views when they are added
        // as header and footer.
        listHeader = vi.inflate(R.layout.st_starterkit_listheader, null);
        listFooter = vi.inflate(R.layout.st_starterkit_listfooter, null);
        mListView = (ListView) findViewById(R.id.listview);

        // Header and footer are added before setAdapter, because ListView on platform versions
        // before API 19 rejects header views added after an adapter is set.
        mListView.addHeaderView(listHeader);
        mListView.addFooterView(listFooter);

        starterAdapter = new ListStarterAdapter(
                UpgradeSTStarterKitActivity.this, titleImage, descriptionArr, images
        );

        mListView.setAdapter(starterAdapter);

        //remove divider line
        mListView.setDivider(null);
        // Footer controls are looked up inside the inflated footer view itself.
        startFree = (TextView) listFooter.findViewById(R.id.startFree);
        startFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(UpgradeSTStarterKitActivity.this, LastChanceCounterActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so pressing back on the counter screen does not
                // return here.
                finish();

            }
        });

        getPlan = (Button) listFooter.findViewById(R.id.getPlan);
        // Only a GradientDrawable background is recolored, keeping its shape; any other background
        // type keeps its original colour.
        Drawable stepsFrameBackground = getPlan.getBackground();

        if (stepsFrameBackground instanceof GradientDrawable) {
            (
                    (GradientDrawable) stepsFrameBackground)
                    .setColor(ContextCompat.getColor(this, R.color.nextbtn));
        }

        // Opens the purchase screen without finishing this one, then logs a premium-select event
        // tagged with screen, selection flag and selection screen, and a second starter-kit event.
        getPlan.setOnClickListener(v -> {

            PremiumPurchaseActivity.start(this);

            Bundle params = new Bundle();
            params.putString(MainViewGroupNew.SCREEN, "UpgradeStarterKitActivity");
            params.putString(MainViewGroupNew.PREMIUM_SELECTED, "true");
            params.putString(MainViewGroupNew.SELECTION_SCREEN, "Starter Kit");

            mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT, params);

            Bundle eventParams = new Bundle();
            eventParams.putString(MainViewGroupNew.SELECTION_SCREEN, "Info About Premium");
            mEventsLogger.logEvent("AA_Starter Kit Premium", eventParams);


        });


    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity; the counter screen is then opened in
        // its place.
        super.onBackPressed();

        Intent intent = new Intent(UpgradeSTStarterKitActivity.this, LastChanceCounterActivity.class);
        startActivity(intent);
        finish();

    }


    @Override
    protected void onResume() {
        // Runs on every resume, so the status bar is hidden again after returning from another
        // screen, where the system clears this flag.
        View decorView = getWindow().getDecorView();
        // Hide Status Bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        super.onResume();
    }


    /**
     * One row per title; getItem and getItemId both return the position itself.
     */
    private class ListStarterAdapter extends BaseAdapter {

        Context context;
        String[] titleText;
        String[] descreptionText;
        int[] images;
        LayoutInflater inflater;


        public ListStarterAdapter(Context context, String[] title,
                                  String[] descreption, int[] images) {
            this.context = context;
            this.titleText = title;
            this.descreptionText = descreption;
            this.images = images;
        }


        //for recycling old views in order rapidly display the list
        class ViewHolder {
            CenteredCustomFontView iconCode;
            TextView descreption, title;
        }

        @Override
        public int getCount() {
            // The description array and iconCodes must have at least this many entries, or getView
            // throws ArrayIndexOutOfBoundsException.
            return titleText.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = new ViewHolder();

            // A new row is inflated and its child views cached in its tag; a recycled row reuses
            // that cached holder instead of looking the views up again.
            if (convertView == null) {
                inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.st_upgrade_list_row, null);

                holder.iconCode = (CenteredCustomFontView) convertView.findViewById(R.id.icon_code);
                holder.title = (TextView) convertView.findViewById(R.id.text_title);
                holder.descreption = (TextView) convertView.findViewById(R.id.text_descreption);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is set on each call, because a recycled row still shows the text of the
            // position it last displayed.
            holder.iconCode.setText(iconCodes[position]);

            holder.title.setText(titleText[position]);
            holder.descreption.setText(descreptionText[position]);

            return convertView;
        }


    }


}
