/*
 * Shows the activity definitions that are GPS-capable as a tappable list under a fixed "GPS"
 * toolbar title, so the user can pick one to add. Tapping an entry turns it into a check-in-add
 * deep link, passes it to ParseDeepLinkActivity and then closes this screen. Keyguard window flags
 * are added while the window is attached and removed on detach. A caller can supply an "addway"
 * extra, which is copied onto the deep link as a query parameter.
 */
package com.tellalio.android.argus.main_menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.KeyguardUtils;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.ActivityDefinitionViewGroup;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SelectMovableActivity extends AppCompatActivity {

    @BindView(R.id.content)
    protected ActivityDefinitionViewGroup content;
    @BindView(R.id.toolbar)
    protected Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    protected TextView toolbarText;

    /**
     * Assigned here but not read anywhere in this class.
     */
    private Comparator<ActivityDefinition> popularActivityComparator = new ActivityDefinitionByPriorityComparator();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Flags go on when the window attaches and come off in onDetachedFromWindow, so they last
        // exactly as long as the window.
        WindowUtils.addKeyguardFlags(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {
        WindowUtils.clearKeyguardFlags(getWindow());
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_full_user_activity);

        ButterKnife.bind(this);

        // Copies the provider's list so that filtering never touches the shared collection.
        List<ActivityDefinition> allActivities = new ArrayList<>(ActivityDefinitionsProvider.getInstance().getActivities());
        // With no scheduler given, the chain runs on the calling thread, so the view group is
        // filled before onCreate returns.
        Observable.fromIterable(allActivities)
                .filter(ActivityDefinition::isGPSAvailable)
                .toList()
                .subscribe(definitions -> content.insertDataIntoLayout(definitions, activityClick));
        content.setHeaderVisibility(View.GONE);

        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.default_status_bar_color));
        initToolbar();
    }

    /**
     * Back navigation goes through onBackPressed, which ends in the finish override below and so
     * gets the same fade as the home item.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        final String gps = "GPS";
        toolbarText.setText(gps);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // The fade replaces the default exit animation for every way this activity closes,
        // including after a successful launch.
        super.finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Each list item's tag must hold its ActivityDefinition, because the cast below depends on it.
     */
    private final View.OnClickListener activityClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ActivityDefinition activityDefinition = (ActivityDefinition) view.getTag();
            // When an alert is needed, the link opens only from the dialog's button callback;
            // otherwise it opens straight away.
            if (KeyguardUtils.displayKeyguardAlert(activityDefinition)) {
                KeyguardUtils.buildAlertDialog(SelectMovableActivity.this, (dialog, which) -> openParseDeepLinkActivity(activityDefinition)).show();
            }
            else {
                openParseDeepLinkActivity(activityDefinition);
            }
        }

        private void openParseDeepLinkActivity(ActivityDefinition activityDefinition) {
            // If no URI can be built, nothing is launched and this screen stays open.
            Uri uri = DeepLinkUtils.newCheckInAddUri(activityDefinition);
            if(uri != null)
            {
                Intent intent = getIntent();
                // The "addway" value from the Intent that started this screen is passed on as a
                // query parameter of the same name.
                if(intent != null && intent.hasExtra("addway"))
                {
                    String addWay = intent.getStringExtra("addway");
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("addway", addWay);
                    uri = builder.build();
                }
                ParseDeepLinkActivity.launchDeepLinkActivity(SelectMovableActivity.this, uri);

                // Closes this picker once the deep link has been handed off.
                SelectMovableActivity.this.finish();
            }
        }
    };

}
