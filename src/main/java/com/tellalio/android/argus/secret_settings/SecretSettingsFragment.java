/*
 * Developer settings screen whose controls take their starting values from
 * SecretSettingsPreferences and write changes back to it. The server address and the content host
 * are applied by their own buttons. Each button stores the typed text, reads the stored value
 * back, shows it in the field and confirms it with a toast. The server address and the GZIP switch
 * are also pushed at once to the running API singleton, while the content host and the sync
 * notification switch are only stored.
 */
package com.tellalio.android.argus.secret_settings;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;

/**
 * The developers' settings: the server the app talks to (empty = the build's default server),
 * the host of the content files (empty = the hosts the app names), GZIP content from the server and
 * sync notifications.
 */
public class SecretSettingsFragment extends Fragment {

    /**
     * Set in onCreateView and used by the click handlers, which can only run once the view exists.
     */
    private SecretSettingsPreferences preferences;
    private EditText serverEditText;
    private EditText contentHostEditText;

    public static SecretSettingsFragment newInstance() {
        return new SecretSettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_secret_settings, container, false);
        preferences = SecretSettingsPreferences.getInstance(getActivity().getApplicationContext());

        serverEditText = (EditText) view.findViewById(R.id.secret_settings_server);
        // Unlike the content host below, the server URI is shown without a null check.
        serverEditText.setText(preferences.getServerUri().toString());
        view.findViewById(R.id.secret_settings_server_apply).setOnClickListener(v -> applyServer());

        contentHostEditText = (EditText) view.findViewById(R.id.secret_settings_content_host);
        final Uri contentHostUri = preferences.getContentHostUri();
        contentHostEditText.setText(contentHostUri == null ? "" : contentHostUri.toString());
        view.findViewById(R.id.secret_settings_content_host_apply).setOnClickListener(v -> applyContentHost());

        final SwitchCompat gzip = (SwitchCompat) view.findViewById(R.id.secret_settings_gzip);
        gzip.setChecked(preferences.isServerGZIPContentEnabled());
        // Each toggle is both stored and applied to the live API client.
        gzip.setOnCheckedChangeListener((button, isChecked) -> {
            preferences.setServerGZIPContentEnabled(isChecked);
            API.getInstance().setServerGZIPContentEnabled(isChecked);
        });

        final SwitchCompat syncNotification = (SwitchCompat) view.findViewById(R.id.secret_settings_sync_notification);
        syncNotification.setChecked(preferences.isSyncNotificationEnabled());
        // This switch is only stored; nothing running is told about the change here.
        syncNotification.setOnCheckedChangeListener((button, isChecked) -> preferences.setSyncNotificationEnabled(isChecked));
        return view;
    }

    /**
     * Stores the typed server address and points the running API client at it.
     */
    private void applyServer() {
        // An empty field stores null. The value is then read back instead of reusing the typed
        // text, so the field and the toast show what the preferences resolve to, which for an
        // empty entry is the default server.
        final String text = serverEditText.getText().toString().trim();
        preferences.setServerUri(text.isEmpty() ? null : Uri.parse(text));
        final Uri serverUri = preferences.getServerUri();
        // The API client gets the resolved URI, not the raw text.
        API.getInstance().setServerUri(serverUri);
        serverEditText.setText(serverUri.toString());
        Toast.makeText(getActivity(), getString(R.string.secret_settings_server_applied, serverUri.toString()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the typed content host (empty = the content URLs as the app names them).
     */
    private void applyContentHost() {
        final String text = contentHostEditText.getText().toString().trim();
        // Empty text clears the host to null; any other text is parsed as typed.
        preferences.setContentHostUri(text.isEmpty() ? null : Uri.parse(text));
        final Uri contentHostUri = preferences.getContentHostUri();
        // A null host shows an empty field, and the toast names the default instead.
        contentHostEditText.setText(contentHostUri == null ? "" : contentHostUri.toString());
        Toast.makeText(getActivity(), getString(R.string.secret_settings_content_host_applied,
                contentHostUri == null ? getString(R.string.secret_settings_content_host_default) : contentHostUri.toString()),
                Toast.LENGTH_SHORT).show();
    }
}
