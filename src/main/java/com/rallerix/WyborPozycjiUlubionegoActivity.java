/*
 * Lets the user pick a point on a Mapbox map and returns the resulting street address to the
 * calling activity. The camera centre drives the address: each time the camera settles, a
 * background reverse geocode turns the target into a StreetAddress shown under the map. A toolbar
 * SearchView fills a suggestion cursor from the platform Geocoder, and choosing a suggestion moves
 * the camera there. The start point comes from an address passed in the intent, the device
 * location, or saved state. A shared counter, czyNieAktywowacLisenerOdMapy, skips the reverse
 * geocode after camera moves whose address is already known.
 */
package com.rallerix;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.rallerix.booking.StreetAddress;
import com.rallerix.geo.AddressResult;
import com.rallerix.geo.ReverseGeocoder;
import com.rallerix.tools.LocationUtils;
import com.rallerix.tools.MySupportMapBoxFragment;
import com.rallerix.tools.PermissionUtils;
import com.rallerix.tools.SnackbarUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import pl.rallerix.wicar.R;

import timber.log.Timber;

/**
 * Acts as the location listener for single-shot fixes and as the map-ready callback, so both
 * location and map events come back into this activity.
 */
public class WyborPozycjiUlubionegoActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback {


    /**
     * Recorded on every moveCamera call, even before the map exists, so onMapReady and
     * onSaveInstanceState can still use the latest requested point.
     */
    private LatLng lastLatLng;
    private AppConfig.CameraPosition mapHelper;
    private LocationManager locationManager;
    private MapboxMap mapboxMap;
    /**
     * The reverse geocode in flight, or null once it has delivered; a newer camera idle cancels it
     * before starting another.
     */
    private ReverseGeocodeTask reverseGeocodeTask;
    private TextView messageView;
    private TextView addressView;
    /**
     * Non-null while a suggestion lookup runs; the query listeners start a task only when this is
     * null, so at most one runs at a time.
     */
    private SuggestionListTask suggestionTask;
    private SimpleCursorAdapter adapter;
    private Geocoder geocoder;
    private SearchView searchView;
    private GeocodeConfig geocodeConfig;
    /**
     * Address currently shown and the value wybierzAdres returns; it stays null until an intent,
     * saved state, search or reverse geocode supplies one.
     */
    private StreetAddress aktualnyAdrers = null;
    /**
     * Stays -1 unless the intent supplies "idUlubione"; it is handed back unchanged in the result.
     */
    private int idUlubionego = -1;
    /**
     * Number of upcoming camera-idle events to ignore: moveCamera sets it to 2 or 0, onCameraIdle
     * counts it down, and a touch on the map resets it to 0.
     */
    private int czyNieAktywowacLisenerOdMapy = 0;
    static final String TAG = AppUtils.getSimpleClassName(WyborPozycjiUlubionegoActivity.class);


    /**
     * Chooses the start point: an address passed as JSON under "ulubione", otherwise the last
     * known fix, otherwise the first single fix from any provider.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("ulubione")) {
            idUlubionego = intent.getIntExtra("idUlubione", -1);
            aktualnyAdrers = StreetAddress.parseJson(intent.getStringExtra("ulubione"));
            // Skipping reverse geocode here keeps the passed-in address from being replaced by a
            // lookup of the same point; if the map is not ready yet, only lastLatLng is stored.
            moveCamera(aktualnyAdrers.getLatLng(), true, true, AppConfig.ZoomLevel.MAX);
            showAddress(aktualnyAdrers);


        } else {
            // Without permission, nothing moves the camera here, so onMapReady later places it
            // from lastLatLng through mapHelper.
            if (!PermissionUtils.hasLocationPermission(this)) {
                // Permission to access the location is missing.
                return;
            }

            Location lastKnownLocation = LocationUtils.getLastKnownLocation(locationManager);
            if (lastKnownLocation != null) {
                onLocationChanged(lastKnownLocation);
            } else {

                // Clearing earlier registrations first means only these three one-shot requests
                // are pending; whichever fix arrives first is handled by onLocationChanged, which
                // removes the rest.
                locationManager.removeUpdates(this);
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);


            }

        }
    }


    private void openLocationSettings(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Resolves one fixed position to an AddressResult off the UI thread, then shows it on the UI
     * thread.
     */
    private class ReverseGeocodeTask extends AsyncTask<Void, Void, AddressResult> {


        private final LatLng position;

        ReverseGeocodeTask(LatLng position) {
            this.position = position;
        }


        @Override
        protected AddressResult doInBackground(Void... voids) {
            Timber.i("UZUPELNIANIE adressu");
            // The position is captured in the constructor, so a later camera move cannot change
            // which point this task resolves.
            return ReverseGeocoder.reverseGeocode(geocodeConfig.getCredentials(), position.getLatitude(), position.getLongitude());
        }

        /**
         * AsyncTask does not call onPostExecute for a task cancelled with cancel(false), so a
         * stale result from an older camera position never overwrites a newer one.
         */
        @Override
        protected void onPostExecute(AddressResult address) {
            // A null result leaves the view as it was, still showing the updating message set on
            // touch.
            if (address != null) {
                StreetAddress addr = new StreetAddress(address.getStreet(), address.getHouseNumber(), address.getCity(), this.position);
                // This re-centres on the same point with suppression on, so the idle event it
                // causes does not start another lookup and loop.
                moveCamera(this.position, true, true, AppConfig.ZoomLevel.BRAK_ZMIANY);
                showAddress(addr);

            }
            reverseGeocodeTask = null;
        }
    }

    /**
     * Builds a suggestion cursor for one query string, with columns shared with the adapter set up
     * in onCreate.
     */
    private class SuggestionListTask extends AsyncTask<Void, Void, MatrixCursor> {
        private final String query;

        SuggestionListTask(String query) {
            this.query = query;

        }

        @Override
        protected MatrixCursor doInBackground(Void... voids) {
            // CursorAdapter needs a column named "_id"; "adresNazwa" holds the displayed text and
            // "dane" holds the address as JSON for onSuggestionSelected.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "adresNazwa", "dane"});
            Log.i(TAG, "SuggestionListTask: " + query);
            // Queries of three characters or fewer give an empty cursor, so "Rom" shows no
            // suggestions but "Roma" queries the Geocoder.
            if (query.length() > 3)
                try {

                    // At most 10 results are requested; if the lookup throws IOException, the
                    // catch below logs it and an empty cursor is returned.
                    List<Address> addresses = geocoder.getFromLocationName(query, 10);
                    for (int i = 0; i < addresses.size(); i++) {
                        StreetAddress streetAddress = new StreetAddress(addresses.get(i), new LatLng(addresses.get(i).getLatitude(), addresses.get(i).getLongitude()));
                        // The row index doubles as the _id, which is unique within this cursor.
                        Object[] d = new Object[]{i, streetAddress.getFullAddress(), streetAddress.toJson().toString()};
                        Log.i(TAG, "SuggestionListTask: addr" + addresses.get(i));
                        Log.i(TAG, "SuggestionListTask: cur" + Arrays.toString(d));
                        cursor.addRow(d);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            return cursor;
        }

        @Override
        protected void onPostExecute(MatrixCursor data) {
            super.onPostExecute(data);


            // changeCursor closes the previous cursor, so each result set is released when it is
            // replaced.
            adapter.changeCursor(data);
            adapter.notifyDataSetChanged();
            // Text typed while this task ran was ignored by the listeners, so a new task is
            // chained for it. For example, a task for "Krak" finishing while the box shows
            // "Krakow" starts one for "Krakow"; the loop ends once the result matches the current
            // text.
            if (!searchView.getQuery().toString().equals(query)) {
                suggestionTask = new SuggestionListTask(searchView.getQuery().toString());
                suggestionTask.execute();
            } else {
                suggestionTask = null;
            }

        }
    }


    /**
     * Reacts to the map settling after a pan, zoom or animation, which triggers an address lookup
     * for the new centre.
     */
    private void onCameraIdle() {


        Timber.i("onCameraIdle: czyNieAktywowacLisenerOdMapy: " + czyNieAktywowacLisenerOdMapy);


        // Each idle caused by a move that already knows its address consumes one skip instead of
        // geocoding.
        if (czyNieAktywowacLisenerOdMapy > 0) {
            czyNieAktywowacLisenerOdMapy--;
            return;
        }


        if (reverseGeocodeTask != null) {
            reverseGeocodeTask.cancel(false);
        }

        // Only the newest camera target is geocoded; any earlier task was cancelled just above.
        reverseGeocodeTask = new ReverseGeocodeTask(mapboxMap.getCameraPosition().target);
        reverseGeocodeTask.execute();
    }

    /**
     * The boolean parameter shares its name with the field; it is turned into a skip count of 2
     * (true) or 0 (false).
     */
    private void moveCamera(LatLng latLng, boolean animate, boolean czyNieAktywowacLisenerOdMapy, AppConfig.ZoomLevel zoomMode) {
        this.lastLatLng = latLng;
        // Before the map is ready, only lastLatLng is updated; onMapReady applies it later.
        if (this.mapboxMap != null) {
            if (animate) {
                this.czyNieAktywowacLisenerOdMapy = czyNieAktywowacLisenerOdMapy ? 2 : 0;
                CameraPosition cameraPosition = mapboxMap.getCameraPosition();
                // The zoom mode decides the new zoom from the current camera zoom, so callers can
                // request a fixed level or keep the present one.
                double zoomLevel = zoomMode.resolveZoom(cameraPosition.zoom);
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
            }

        }
    }


    void showAddressText(String addressText) {
        messageView.setText(R.string.wybierz_te_lokalizacje);
        addressView.setText(addressText);
        addressView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the map and places the camera from lastLatLng. It passes no suppression, so the first
     * idle event reverse-geocodes the starting point.
     */
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        // configure camera


        AppConfig.CameraPosition c = mapHelper.withPosition(lastLatLng);
        moveCamera(c.getPosition(), true, false, c.getZoomLevel());

        // configure listener to CameraIdle event
        this.mapboxMap.addOnCameraIdleListener(this::onCameraIdle);


    }

    /**
     * Reads the chosen row from the SearchView's suggestion cursor and jumps to the address stored
     * in its "dane" column.
     */
    public void onSuggestionSelected(int i) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
        String suggestion = cursor.getString(
                cursor.getColumnIndex("adresNazwa"));
        searchView.setQuery(suggestion, false);
        searchView.clearFocus();
        StreetAddress streetAddress = StreetAddress.parseJson(cursor.getString(
                cursor.getColumnIndex("dane")
        ));
        // Suppression keeps the searched address on screen rather than replacing it with a reverse
        // geocode of the same coordinates.
        moveCamera(streetAddress.getLatLng(), true, true, AppConfig.ZoomLevel.MAX);

        showAddress(streetAddress);

    }

    /**
     * Button handler that re-centres on the device. It needs location permission and an enabled
     * GPS provider; otherwise it offers the settings screen or asks for permission.
     */
    public void gps(View view) {

        if (PermissionUtils.hasLocationPermission(this)) {
            // odczyt wacha
            if (LocationUtils.isGpsEnabled(locationManager)) {
                // informacja o szukaniu trwa
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.szukanie_twojej_lokalizacji, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(this).show();

                // Unlike handleIntent, only GPS and network fixes are requested here; the first to
                // arrive moves the camera and cancels the other in onLocationChanged.
                locationManager.removeUpdates(this);


                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);

                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);


            } else {
                // informacja że wacha jest wyłączony
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.gps_disabled, Snackbar.LENGTH_LONG)
                        .setAction(R.string.przycisk_ustawnienia_lokalizacji, this::openLocationSettings))
                        .applyDefaultStyle(this)
                        .setSingleLine(false).show();
            }


        } else {
            // Both branches request the permission with request code 0; onRequestPermissionsResult
            // ignores the code and only checks whether permission is now held.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Provide an additional rationale to the user. This would happen if the user
                // denied the request previously, but didn't check the "Don't ask again" checkbox.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_localization_needed)
                        .setNegativeButton(android.R.string.cancel,
                                (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> requestLocationPermission(dialog, which)).show();
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this, PermissionUtils.LOCATION_PERMISSIONS, 0);
            }
        }
    }

    /**
     * Dialog button callback; the dialog and button arguments are not used.
     */
    private void requestLocationPermission(DialogInterface dialog, int which) {
        // Request the permission. The result will be received in onRequestPermissionResult().
        ActivityCompat.requestPermissions(this,
                PermissionUtils.LOCATION_PERMISSIONS,
                0);
    }

    /**
     * Hides the address line while a new position is pending; showAddressText makes it visible
     * again.
     */
    void showUpdatingMessage() {
        messageView.setText(R.string.update_adress);
        addressView.setVisibility(View.GONE);
    }

    /**
     * Always updates aktualnyAdrers, even to null, so wybierzAdres returns exactly what is shown;
     * a null address shows the no_adress text.
     */
    void showAddress(StreetAddress streetAddress) {
        this.aktualnyAdrers = streetAddress;
        String text = streetAddress != null ? streetAddress.getFullAddress() : getString(R.string.no_adress);
        showAddressText(text);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox must be initialised with the access token before the layout holding the map
        // fragment is inflated.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        setContentView(R.layout.activity_wybor_pozycji_ulubionego);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        geocodeConfig = new GeocodeConfig(this);


        mapHelper = AppConfig.getInstance(this).getCameraPosition();


        messageView = findViewById(R.id.komunikat);
        addressView = findViewById(R.id.adres);


        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "adresNazwa", "dane"});

        // The flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER; only the "adresNazwa" column
        // is bound to the row's text view.
        adapter = new SimpleCursorAdapter(
                this,
                R.layout.adapter_adres_podpowiedzi,
                matrixCursor,
                new String[]{"adresNazwa"},
                new int[]{android.R.id.text1},
                2
        );


        // setup fragment map
        MySupportMapBoxFragment mapFragment = (MySupportMapBoxFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Map work is deferred to onMapReady; until then moveCamera only records lastLatLng.
        mapFragment.getMapAsync(this);

        // on touch show updating message
        mapFragment.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Resetting the skip count means a user drag always triggers a lookup, even if
                // skips from a programmatic move are still pending.
                czyNieAktywowacLisenerOdMapy = 0;
                ImageView imageView = findViewById(R.id.image);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showUpdatingMessage();

                    imageView.setScaleX(1.1f);
                    imageView.setScaleY(1.1f);


                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    imageView.setScaleX(1f);
                    imageView.setScaleY(1f);

                }
                // Returning false lets the map fragment still receive the touch, so panning works
                // as usual.
                return false;
            }
        });


        locationManager = (LocationManager) getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        geocoder = new Geocoder(this);

        showUpdatingMessage();

        // handle initial intent
        if (savedInstanceState == null) {
            // A fresh start reads the intent; a recreated activity restores the saved camera point
            // and address instead.
            handleIntent(getIntent());
        } else {
            LatLng savedLatLng = savedInstanceState.getParcelable("lat_lon");
            if (savedInstanceState.containsKey("ulubionyAdres")) {
                showAddress(StreetAddress.parseJson(savedInstanceState.getString("ulubionyAdres")));
            }
            // Without suppression, the first idle after restore geocodes the saved point again,
            // which can replace the restored address text.
            moveCamera(savedLatLng, true, false, AppConfig.ZoomLevel.MAX);
        }


    }


    /**
     * searchView exists only after this runs; SuggestionListTask.onPostExecute reads it, which is
     * safe because only the listeners set here start that task.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_wybor_pozycji_ulubionego, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSuggestionsAdapter(adapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A query arriving while a task runs is not lost: the running task compares its
                // query with the current text when it finishes.
                if (suggestionTask == null) {
                    suggestionTask = new SuggestionListTask(s);
                    suggestionTask.execute();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (suggestionTask == null) {
                    suggestionTask = new SuggestionListTask(newText);
                    suggestionTask.execute();
                }

                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                onSuggestionSelected(i);
                // Returning true tells SearchView the selection is handled, so it does not apply
                // its own default handling.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                onSuggestionSelected(i);
                return true;
            }
        });

        return true;
    }


    /**
     * Moves the camera to the new fix and lets the following idle event geocode it, then drops the
     * remaining one-shot requests.
     */
    @Override
    public void onLocationChanged(Location location) {
        String str = "Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude();


        Timber.i("Location changed" + str);
        moveCamera(new LatLng(location), true, false, AppConfig.ZoomLevel.MAX);
        // Removing updates here means a slower provider's later fix does not move the camera
        // again.
        locationManager.removeUpdates(this);


    }

    @Override
    public void onProviderDisabled(String provider) {
        Timber.i("onProviderDisabled" + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.i("onProviderEnabled");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When permission is granted, the same three one-shot requests as in handleIntent are
        // made; when denied, only a snackbar is shown.
        if (PermissionUtils.hasLocationPermission(this)) {
            locationManager.removeUpdates(this);


            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);

            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);

        } else {
            new SnackbarUtils.SnackbarBuilder(Snackbar.make(findViewById(R.id.rootLayout),
                    R.string.permission_localization_denied, Snackbar.LENGTH_LONG))
                    .applyDefaultStyle(this).show();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();


        // Drops pending requests so no fix is delivered while the activity is paused.
        locationManager.removeUpdates(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Timber.i("onSaveInstanceState");
        // Uses the live camera target when the map exists, otherwise the position mapHelper
        // derives from lastLatLng; onCreate reads it back under "lat_lon".
        outState.putParcelable("lat_lon", mapboxMap == null
                ? mapHelper.withPosition(lastLatLng).getPosition()
                : mapboxMap.getCameraPosition().target);
        if (aktualnyAdrers != null) {
            outState.putString("ulubionyAdres", aktualnyAdrers.toJson().toString());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Timber.i("onStatusChanged " + provider + " " + status);
    }


    /**
     * Returns the shown address only when one is set; the keys match those handleIntent reads, so
     * the result can be passed back in to edit the same entry.
     */
    public void wybierzAdres(View view) {
        if (aktualnyAdrers == null) {
            new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.adres_nie_ustawiony, Snackbar.LENGTH_LONG))
                    .applyDefaultStyle(this).show();

        } else {
            Bundle b = new Bundle();
            b.putInt("idUlubione", idUlubionego);
            b.putString("ulubione", aktualnyAdrers.toJson().toString());

            Intent intent = new Intent();
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


}
