package com.tellalio.android.argus.check_ins;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.MapContainer;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.sections.fragments.MapFragment;

/**
 * The map of a check-in's path on the whole screen, opened from the map section of the details
 * screen. The path comes in a file (extra {@link MapFragment#SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH},
 * read once and deleted), the check-in's "Type" and "Subtype" pick the track colour.
 */
public class FullScreenMapActivity extends AppCompatActivity {

    private MapContainer mMapContainer;
    private String mMapFilePath;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_map);

        mMapContainer = MapContainer.newInstance();
        // After recreation the path from the saved state is used, not the one in the intent.
        mMapFilePath = savedInstanceState != null
                ? savedInstanceState.getString(MapFragment.SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH)
                : getIntent().getStringExtra(MapFragment.SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH);
        if (mMapFilePath != null) {
            mMapContainer.readMapPathFromFile(mMapFilePath);
        }
        // Type and subtype always come from the intent; with no type no activity definition is set
        // on the map.
        final String type = getIntent().getStringExtra("Type");
        if (type != null) {
            mMapContainer.setActivityDefinition(ActivityDefinitionsProvider.getInstance().getActivityForType(type, getIntent().getStringExtra("Subtype")));
        }
        mMapContainer.attachMapFragment(getSupportFragmentManager(), false);
        // Runs on every create, so a restored map also moves its camera to the path again.
        mMapContainer.moveCameraToNewPlace(false, false);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The file was deleted when read, so the path goes to a new one.
        outState.putString(MapFragment.SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH, mMapContainer.saveMapPathToFile());
    }
}
