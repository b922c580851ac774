/*
 * Shows places near a point that match the text the user types, and hands the tapped place back to
 * the calling fragment. The caller may pass a point; otherwise the activity uses the newest fix
 * from the device's location providers or the helper's saved location. Each edit of the query
 * field sends a new places request. The field mShownQuery holds the latest query, so an answer to
 * an older one is dropped. A tap ends the activity with the place as its result.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.TaggablePlace;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.PlacesRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.LocationHelper;
import com.tellalio.android.argus.utils.Log;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Lets the user tag a place: places near the user (GET v2/places) matching the typed text; the
 * picked one goes back as "TAGGED_LOCATION_KEY" ({@link TaggablePlace}) with request code
 * {@link #REQUEST_CODE}.
 */
public class PickPlaceActivity extends AppCompatActivity {
    private static final String LOG_TAG = "PickPlaceActivity";
    public static final int REQUEST_CODE = 1;
    public static final String TAGGED_LOCATION_KEY = "TAGGED_LOCATION_KEY";
    /**
     * Holds the caller's point as a two-element double array, latitude first, because LatLng is
     * not put into the intent directly.
     */
    private static final String EXTRA_NEAR = "PickPlaceActivity:near";

    private LatLng mNear;
    private ArrayAdapter<TaggablePlace> mAdapter;
    /**
     * The query of the last request sent, set on the main thread before each request; answers for
     * any other query are ignored.
     */
    private String mShownQuery;

    /**
     * @param near where to look for places; null for the user's last known location
     */
    public static void start(@NonNull final Fragment fragment, @Nullable final LatLng near) {
        final Intent intent = new Intent(fragment.getActivity(), PickPlaceActivity.class);
        if (near != null) {
            // Read back in onCreate as index 0 for latitude and index 1 for longitude, so the
            // order must stay the same on both sides.
            intent.putExtra(EXTRA_NEAR, new double[] {near.latitude, near.longitude});
        }
        // The fragment, not its activity, gets onActivityResult with REQUEST_CODE, because the
        // fragment starts the activity.
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_place);

        final double[] near = getIntent().getDoubleArrayExtra(EXTRA_NEAR);
        // With no extra, the point is fixed once here, and every later search uses that same
        // point.
        mNear = near != null ? new LatLng(near[0], near[1]) : lastKnownLocation(this);

        // ArrayAdapter's own getView fills text1 with the item's toString. The override then sets
        // text1 to the place's name and text2 to its address, and a null item leaves both blank.
        mAdapter = new ArrayAdapter<TaggablePlace>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final TaggablePlace place = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(place != null ? place.getName() : null);
                ((TextView) view.findViewById(android.R.id.text2)).setText(place != null ? place.getAddress() : null);
                return view;
            }
        };
        final ListView listView = (ListView) findViewById(R.id.activity_pick_place_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Intent data = new Intent();
                // The cast needs TaggablePlace to be Parcelable for putExtra to accept it; the
                // caller reads it back under TAGGED_LOCATION_KEY.
                data.putExtra(TAGGED_LOCATION_KEY, (Parcelable) mAdapter.getItem(position));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        final EditText queryView = (EditText) findViewById(R.id.activity_pick_place_query);
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each change in the text sends a request at once, with spaces trimmed, so "cafe "
                // and "cafe" ask the same query.
                search(s.toString().trim());
            }
        });
        // Fills the list before the user types anything, using an empty query.
        search("");
    }

    /** The newest location a provider has, or the helper's default. */
    static LatLng lastKnownLocation(final Context context) {
        // Without fine-location permission, no provider is asked, and the helper's location is
        // returned directly.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            if (locationManager != null) {
                // getProviders(true) lists only enabled providers; a disabled one is never asked
                // for its last fix.
                for (String provider : locationManager.getProviders(true)) {
                    final Location location = locationManager.getLastKnownLocation(provider);
                    // Keeps the fix with the latest time. For example, a GPS fix at time 1000 and
                    // a network fix at time 2000 yield the network fix.
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
            }
            if (newest != null) {
                return new LatLng(newest.getLatitude(), newest.getLongitude());
            }
        }
        // Reached when permission is missing, no LocationManager exists, or no enabled provider
        // has a fix.
        return LocationHelper.getLatestLocation(context);
    }

    private void search(final String query) {
        // Set before the request is sent, so that a reply arriving later for an earlier query
        // fails the equals test in the callback.
        mShownQuery = query;
        API.getInstance().asyncCallRequest(new PlacesRequest(SessionController.getDefaultSession(), mNear, query),
                new API.OnAPIAsyncResponse<List<TaggablePlace>>() {
                    @Override
                    public void onAPIRequestSuccess(final APIRequest<List<TaggablePlace>> request, final List<TaggablePlace> places) {
                        // An answer to an older query is dropped.
                        if (!isFinishing() && query.equals(mShownQuery)) {
                            // Replaces the whole list; a null answer leaves it empty instead of
                            // keeping the old results.
                            mAdapter.clear();
                            if (places != null) {
                                mAdapter.addAll(places);
                            }
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(final APIRequest<List<TaggablePlace>> request, final APIException exception) {
                        // A failed request leaves the list showing the previous results.
                        Log.w(LOG_TAG, "Could not load places for \"" + query + "\"", exception);
                    }
                });
    }
}
