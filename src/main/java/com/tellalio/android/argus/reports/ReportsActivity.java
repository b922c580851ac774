/*
 * Shows the reports screen for one App and acts as the view of a ReportsPresenter, which it
 * creates in onCreate and drives from lifecycle callbacks and the generate button. start()
 * resolves an activity-type string to an App and puts it, with the month of a timestamp, into the
 * launch intent; onCreate reads both back for the presenter. The presenter is attached in onCreate
 * and again in every onResume, and detached in onStop. It reaches views only through the
 * ReportsScreen getters, which look them up by id on each call.
 */
package com.tellalio.android.argus.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.common.ToolbarActivity;
import com.tellalio.android.argus.permissions.DialogActivity;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.EdgeDetectingScrollView;

import junit.framework.Assert;

public class ReportsActivity extends ToolbarActivity implements ReportsScreen {

    private static final String PRESELECTED_TIME_KEY = "preselected_time_key";

    private static final String REPORT_TYPE_KEY = "report_type";

    private static final String LOG_TAG = ReportsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        setupActionBar(getString(R.string.insight_reports));

        // Both extras come from start(); any other launch that omits them hands the presenter null
        // values.
        App app = (App) getIntent().getSerializableExtra(REPORT_TYPE_KEY);
        MonthAndYear preselectedValue = (MonthAndYear) getIntent().getSerializableExtra(PRESELECTED_TIME_KEY);


        mPresenter = new ReportsPresenter(app);
        mPresenter.attach(this);
        mPresenter.onCreate(preselectedValue);

        setUpGenerateButton();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaching here matches the detach in onStop, since a returning activity resumes
        // without going through onCreate; on first launch, attach therefore runs twice.
        mPresenter.attach(this);
        mPresenter.onResume();
    }

    @Override
    protected void onStop() {
        // Detached before super.onStop so the presenter no longer holds the hidden screen.
        mPresenter.detach();
        super.onStop();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its requestCode.
        mPresenter.onGenerateReportDatePickResult(requestCode, resultCode, data);
    }

    @Override
    public SettingsFragment getSettingsFragment() {
        return (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_personal);
    }

    @Override
    public RecyclerView getReportsList() {
        return (RecyclerView) findViewById(R.id.previous_reports);
    }

    @Override
    public void showReportSuccessfullyRequested() {
        DialogActivity.show(R.string.report_requested_success_title, R.string.report_requested_success_message);
    }

    private void setUpGenerateButton() {
        View generateCurrentReport = findViewById(R.id.btn_generate_report);
        generateCurrentReport.setOnClickListener((View v) -> {
            mPresenter.generateReport();
        });

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public EdgeDetectingScrollView getMainScrollView() {
        return (EdgeDetectingScrollView) findViewById(R.id.container_settings_options);
    }

    @Override
    public TextView getNoArchivedReportsCaption() {
        return (TextView) findViewById(R.id.txt_no_archived_reports);
    }

    public static void start(@NonNull Context context, @NonNull String activityType, long timestamp) {
        Assert.assertNotNull("context", context);
        Assert.assertNotNull("activityType", activityType);
        // The timestamp is converted before the type is checked; an unrecognised type only logs an
        // error and opens nothing.
        MonthAndYear monthAndYear = new MonthAndYear(timestamp);

        Intent intent = new Intent(context, ReportsActivity.class);

        App app = getAppForActivityType(activityType);

        if (app == null) {
            String errorMessage = String.format("Insight report screen requested for activity of type \"%s\", which is not " +
                    "recognized. Call ignored - screen not opened. Implementation error?", activityType);
            Log.e(LOG_TAG, errorMessage);
        } else {
            intent.putExtra(REPORT_TYPE_KEY, app);
            intent.putExtra(PRESELECTED_TIME_KEY, monthAndYear);
            context.startActivity(intent);
        }
    }

    @Override
    public void postDelayed(Runnable runnable, int delayMillis) {
        // A Handler on the main looper runs the runnable on the UI thread after delayMillis, even
        // when it is posted from another thread.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }


    private ReportsPresenter mPresenter;


    private static App getAppForActivityType(String activityType) {
        for (App app : App.values()) {
            // Matching ignores case, so "HeartRate" selects HEARTRATE; the first match in enum
            // order wins, and null means nothing matched.
            if (app.getExpectedCheckinType().equalsIgnoreCase(activityType)) {
                return app;
            }
        }
        return null;
    }
}
