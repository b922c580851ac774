/*
 * Shows a switch and a status line for the Google Fit integration and drives enabling and
 * disabling through GoogleFitService. Turning the switch on subscribes to enableIntegration and
 * maps each connection event onto the switch and status text. Turning it off drops any pending
 * subscription and disables the integration. showState updates the switch without firing its
 * listener. A result for GOOGLE_FIT_CHOOSE_ACCOUNT_ACTION either retries the connection or
 * restores the stored state, and any subscription is disposed on destroy.
 */
package com.tellalio.android.argus.googlefit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Turns the Google Fit integration (pulse readings stored in Google Fit) on and off.
 */
public class GoogleFitIntegrationActivity extends AppCompatActivity {
    private static final String LOG_TAG = "GoogleFitIntegration";
    /**
     * The key is prefixed with the class name, and the value is only read for the log line in
     * onCreate.
     */
    private static final String EXTRA_SCREEN_FROM = "GoogleFitIntegrationActivity:ScreenFrom";

    private final GoogleFitService googleFitService = new GoogleFitServiceImpl();
    private SwitchCompat integrationSwitch;
    private TextView statusTextView;
    /**
     * Holds the one in-flight enableIntegration subscription, or null when none is pending.
     */
    private Disposable connection;

    /**
     * @param screenFrom Name of the screen the user came from (logged).
     */
    public static void start(Activity activity, String screenFrom) {
        activity.startActivity(new Intent(activity, GoogleFitIntegrationActivity.class)
                .putExtra(EXTRA_SCREEN_FROM, screenFrom));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_fit_integration);
        Log.d(LOG_TAG, "Opened from " + getIntent().getStringExtra(EXTRA_SCREEN_FROM));

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.toolbar_text_view_title)).setText(R.string.google_fit_integration_title);

        statusTextView = (TextView) findViewById(R.id.google_fit_integration_status);
        integrationSwitch = (SwitchCompat) findViewById(R.id.google_fit_integration_switch);
        // The starting state is read from the service, so reopening the screen shows what was
        // stored before any connection attempt.
        showState(googleFitService.integrationEnabled());
        integrationSwitch.setOnCheckedChangeListener(onSwitched);
    }

    /**
     * Only user toggles reach this listener, because showState detaches it while it changes the
     * switch.
     */
    private final CompoundButton.OnCheckedChangeListener onSwitched = (button, isChecked) -> {
        if (isChecked) {
            connect();
        } else {
            disposeConnection();
            googleFitService.disableIntegration();
            showState(false);
        }
    };

    private void connect() {
        // Cancels any earlier attempt so that two subscriptions never race to update the same
        // views.
        disposeConnection();
        statusTextView.setText(R.string.google_fit_integration_status_connecting);
        // Events are moved to the main thread because every handler below touches views.
        connection = googleFitService.enableIntegration(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConnectionEvent, t -> {
                    Log.e(LOG_TAG, "Google Fit connection failed!", t);
                    // On a stream error the switch always returns to off, whatever the service has
                    // stored.
                    showState(false);
                });
    }

    private void onConnectionEvent(GoogleFitConnectionEvent event) {
        switch (event) {
            case CONNECTED:
                showState(true);
                break;
            case INTERNET_FAILURE:
                Toast.makeText(this, R.string.google_fit_integration_error_internet, Toast.LENGTH_LONG).show();
                // Failures fall back to the stored state. For example, if the integration was
                // disabled and the user switches on without internet, the switch flips back off
                // and a toast explains why.
                showState(googleFitService.integrationEnabled());
                break;
            case AUTHORIZATION_FAILURE:
                Toast.makeText(this, R.string.google_fit_integration_error_authorization, Toast.LENGTH_LONG).show();
                showState(googleFitService.integrationEnabled());
                break;
            case DISCONNECTED:
            default:
                showState(googleFitService.integrationEnabled());
                break;
        }
    }

    private void showState(boolean enabled) {
        // Without detaching, setChecked would call onSwitched and start another connect, or
        // disable the integration again.
        integrationSwitch.setOnCheckedChangeListener(null);
        integrationSwitch.setChecked(enabled);
        integrationSwitch.setOnCheckedChangeListener(onSwitched);
        statusTextView.setText(enabled ? R.string.google_fit_integration_status_connected
                : R.string.google_fit_integration_status_disconnected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account chooser / permission screen started on a connection failure: try again.
        if (requestCode == GoogleFitServiceImpl.GOOGLE_FIT_CHOOSE_ACCOUNT_ACTION) {
            if (resultCode == RESULT_OK) {
                connect();
            } else {
                // If the user backs out of the started screen, the switch returns to the state
                // stored in the service.
                showState(googleFitService.integrationEnabled());
            }
        }
    }

    private void disposeConnection() {
        if (connection != null) {
            connection.dispose();
            connection = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing here keeps late connection events from updating views or showing toasts after
        // the activity is gone.
        disposeConnection();
        super.onDestroy();
    }
}
