/*
 * Lets the user pick a street address by typing city, street and house number or by panning a map,
 * and keeps the two in step through background tasks. Edits to those three fields geocode the form
 * with LatLngFromAddressTask and animate the camera to the result. When the camera settles,
 * onCameraIdle reverse-geocodes its target with FillAddressTask and writes the fields back, while
 * cameraIdleSkips and setTextSilently keep these two paths from triggering each other. Device
 * location, favourites and saved state all enter through moveCameraTo and fillFields.
 * validateAndSubmit checks the form, consults StreetCountTask when the street is empty, and
 * reports the error view to a listener.
 */
package com.rallerix;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.rallerix.booking.StreetAddress;
import com.rallerix.geo.AddressResult;
import com.rallerix.geo.Coordinates;
import com.rallerix.geo.Geocoder2;
import com.rallerix.geo.ReverseGeocoder;
import com.rallerix.geo.StreetCounter;
import com.rallerix.tools.CityAutoCompleteAdapter;
import com.rallerix.tools.CityWithEditTextAdapter;
import com.rallerix.tools.CollapseLinearLayout;
import com.rallerix.tools.ItemListDialogBuilder;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.LayoutUtils;
import com.rallerix.tools.LocationUtils;
import com.rallerix.tools.MySupportMapBoxFragment;
import com.rallerix.tools.PermissionUtils;
import com.rallerix.tools.SnackbarUtils;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import pl.rallerix.wicar.R;

/**
 * Base layout allowing user to pick address. Address could be set manually or through the map displayed
 * below (see {@link com.rallerix.tools.MySupportMapBoxFragment})
 */
public abstract class BaseAddressFragment extends Fragment implements OnMapReadyCallback, LocationListener {
    /**
     * These views are looked up in initViews, and every getter and text helper below dereferences
     * them, so they are usable only after that call; the restore branch of onActivityCreated
     * writes into them as well.
     */
    private AutoCompleteTextView cityField, streetField;
    private EditText clientNameField, houseNumberField, notesField;
    private Button acceptButton;

    /**
     * Holds one box per requirement option, in the order the config returned them; each box's tag
     * is the int[] of requirement ids it stands for, which getCheckedRequirements and
     * setCheckedRequirements read back.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * onLocationChanged passes the negation of this flag as the skip flag, so while it is true a
     * location fix moves the camera and the next idle event reverse-geocodes the new spot into the
     * fields; the GPS button sets it back to true.
     */
    private boolean firstLocationFix = true;
    /**
     * moveCameraTo sets it to 2 when asked to suppress the listener, onCameraIdle decrements it
     * once per idle event, and any touch on the map resets it to 0 so a user drag is never
     * ignored.
     */
    private int cameraIdleSkips = 0; // To avoid updating address after it has been set

    /**
     * lastSavedLatLng is the latest device fix, or the one passed in arguments or restored from
     * state; selectedLatLng is the last target handed to moveCameraTo, kept even while the map is
     * not ready so onMapReady and onSaveInstanceState can use it.
     */
    private LatLng lastSavedLatLng, selectedLatLng;
    private InputMethodManager inputMethodManager;

    /**
     * Set from outside through setDialogOpen; while true, the first camera move in onMapReady
     * suppresses the idle listener, and onActivityCreated makes the first location fix suppress it
     * too.
     */
    private boolean dialogOpen = false;

    private AppConfig mapSettings;
    private AppConfig.CameraPosition positionFactory;
    private LocationManager locationManager;
    private MapboxMap mapboxMap;
    /**
     * latLngTask and addressTask are replaced on each new request after cancel(false), which lets
     * a running doInBackground finish but skips its onPostExecute; each task clears its own field
     * when it completes normally.
     */
    private LatLngFromAddressTask latLngTask;
    private StreetCountTask streetCountTask;
    private FillAddressTask addressTask;

    private GeocodeConfig geoService;
    private View rootView;
    private ScrollView scrollView;
    private RelativeLayout relativeLayout;
    private CollapseLinearLayout collapseLayout;
    /**
     * A single instance is shared by the city, street and house-number fields, so any edit there
     * re-geocodes the whole form; setTextSilently removes and re-adds this exact instance.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            Timber.i("afterTextChanged: %s", text);
            // This runs on every change; showMapForAddress cancels the pending lookups first, so
            // only a task started for the latest text reaches onPostExecute.
            showMapForAddress();
        }
    };

    /**
     * Lists the favourite addresses held by the hosting activity; picking one fills the form and
     * moves the map, and the OK button cancels the dialog and starts UlubioneActivity.
     */
    private void showFavoritesDialog(View v) {
        ItemListDialogBuilder<StreetAddress> builder = new ItemListDialogBuilder<>(getContext(),
                getMainActivity().favoriteAddresses);
        builder.setItemListener((dialog, adres, which) -> onAddressPicked(dialog, adres, which))
                .setMessage(R.string.brak_zdefiniowanych_adresow)
                .setOkButtonText(R.string.dodaj)
                .setOkListener((dialog, i) -> onFavoritesPicked(dialog, i)).show();
    }

    /**
     * Anuluje trwające zadania i, gdy nazwa miasta ma co najmniej 3 znaki,
     * uruchamia nowe LatLngFromAddressTask na bazie danych z formularza
     */
    private void showMapForAddress() {
        String ulica = getStreetText();
        String nrDomu = getHouseNumberText();
        String miasto = getCityText();
        // Pending reverse lookups are cancelled too, so a camera-driven result cannot overwrite
        // the fields the user is editing.
        if (latLngTask != null) latLngTask.cancel(false);
        if (addressTask != null) addressTask.cancel(false);

        // Below three characters of city nothing is looked up, which matches the threshold of the
        // city autocomplete; the cancellations above still happen in that case.
        if (miasto.length() < 3) return;

        Timber.i("pokazMapeZAdresu: startGetLatLng");
        latLngTask = new LatLngFromAddressTask(miasto, ulica, nrDomu);
        latLngTask.execute();
    }

    /**
     * Moves map camera
     *
     * @param latLng  target position
     * @param instant if false, only the position is stored and the camera is not moved
     * @param czyNieAktywowacLisenerOdMapy if true, the next two camera idle events are ignored (for not refilling the address)
     * @param mode    zoom mode
     */
    private void moveCameraTo(LatLng latLng, boolean instant, boolean czyNieAktywowacLisenerOdMapy, AppConfig.ZoomLevel mode) {
        // The target is stored before the early return so that a position chosen before the map is
        // ready is picked up later by onMapReady and onSaveInstanceState.
        selectedLatLng = latLng;
        if (mapboxMap == null || !instant) return;
        // Suppressing sets the counter to 2, so the idle events after this animation count down 2,
        // 1, 0 instead of reverse-geocoding, and the third event runs normally; not suppressing
        // resets it to 0, which drops any skips left over from an earlier move.
        cameraIdleSkips = czyNieAktywowacLisenerOdMapy ? 2 : 0;
        // The zoom comes from the mode applied to the current camera zoom, so a mode can either
        // keep that zoom or replace it.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                mode.resolveZoom(mapboxMap.getCameraPosition().zoom)));
    }

    /**
     * Detaches the watcher around setText so a programmatic fill does not trigger another geocode
     * and camera move; the watcher is re-attached afterwards in every case.
     */
    private static void setTextSilently(EditText editText, CharSequence text, TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
        editText.setText(text);
        editText.addTextChangedListener(watcher);
    }

    /**
     * Adds a checkbox with the given label to the given layout
     *
     * @param layout target layout
     * @param label  checkbox label
     * @param array  requirement ids stored as the checkbox tag
     */
    private void addCheckBox(LinearLayout layout, String label, int[] array) {
        CheckBox checkBox = createCheckBox(label, array);
        // The box is kept in checkBoxes so the requirement helpers can reach it later through its
        // tag.
        checkBoxes.add(checkBox);
        layout.addView(checkBox);
    }

    private CheckBox createCheckBox(String label, int[] array) {
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(label);
        checkBox.setTag(array);
        return checkBox;
    }

    /**
     * Opens location settings
     */
    private void openLocationSettings(View v) {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Request code 0 is not checked by onRequestPermissionsResult, which looks only at whether
     * location permission is now held.
     */
    private void onLocationPermissionOk(DialogInterface dialog, int which) {
        requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, 0);
    }

    /**
     * On favorite location picked
     */
    private void onAddressPicked(DialogInterface dialog, StreetAddress streetAddress, int which) {
        fillFromAddress(streetAddress);
        houseNumberField.requestFocus();
    }

    /**
     * Returns early when detached, because both the Intent and startActivity need a context.
     */
    private void onFavoritesPicked(DialogInterface dialog, int which) {
        if (getContext() == null) return;
        dialog.cancel();
        startActivity(new Intent(getContext(), UlubioneActivity.class));
    }

    /**
     * On camera idle
     */
    private void onCameraIdle() {
        /* Gdy mapa się rusza po nastawieniu programowo, ignoruje kolejne zdarzenia */
        Timber.i("onCameraIdle: czyNieAktywowacLisenerOdMapy: %s", cameraIdleSkips);
        // Idle events caused by programmatic moves are consumed here one at a time until the
        // counter reaches zero.
        if (cameraIdleSkips > 0) {
            --cameraIdleSkips;
            return;
        }
        /* jest FillAddressTask ale skolejkowany nie uruchomiony, anulować, nadpisać nowym
        jest FillAddressTask uruchomiony, nadpisać go - jest zapytanie asynchroniczne FillAddressTask
        nie ma FillAddressTask - utworzyć*/
        if (addressTask != null) addressTask.cancel(false);
        Timber.i("onCameraIdle: startGetAddr");
        // The map is set here, because this listener is registered only in onMapReady after
        // mapboxMap has been assigned.
        addressTask = new FillAddressTask(getCameraTarget());
        addressTask.execute();
    }

    /**
     * Adjusts the overlay layout to the height difference between the root view and the scroll view
     */
    private void adjustOverlayHeight() {
        // Called through rootView.post so the heights are measured after layout; the overlay gets
        // whatever the scroll view leaves, e.g. a 1800 px root and a 1200 px scroll view give 600
        // px.
        if (rootView != null && scrollView != null && relativeLayout != null)
            LayoutUtils.setHeight(relativeLayout, rootView.getHeight() - scrollView.getHeight());
    }

    /**
     * On gps button click
     */
    private void onGpsButtonClick(View v) {
        //if has permission -> show update location
        //if user rejected permission before -> explain why it is needed and ask again
        //if no permission at all -> ask user for it
        if (PermissionUtils.hasLocationPermission(getContext())) {
            if (LocationUtils.isGpsEnabled(locationManager)) {
                new SnackbarUtils.SnackbarBuilder(Snackbar
                        .make(v, R.string.szukanie_twojej_lokalizacji, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(getContext())
                        .show();
                // Re-arms the first-fix behaviour so the fix from this request also
                // reverse-geocodes into the fields.
                firstLocationFix = true;
                // Removing first avoids stacking registrations; both providers are asked once, and
                // whichever answers first wins, because onLocationChanged then removes the other
                // pending update.
                locationManager.removeUpdates(this);
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            } else
                new SnackbarUtils.SnackbarBuilder(Snackbar
                        .make(v, R.string.gps_disabled, Snackbar
                                .LENGTH_LONG)
                        .setAction(R.string.przycisk_ustawnienia_lokalizacji, vi -> openLocationSettings(vi)))
                        .applyDefaultStyle(getContext())
                        .setDismissible(false)
                        .show();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The user denied before, so an explanation is shown, and the permission is requested
            // again only after OK.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_localization_needed)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onLocationPermissionOk(dialog, which))
                    .show();
        } else
            requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, 0);
    }

    private void onCollapseClick(View v) {
        collapseLayout.toggleVisibility();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The outcome is decided from the current permission state, not from grantResults or the
        // request code.
        if (PermissionUtils.hasLocationPermission(getContext())) {
            locationManager.removeUpdates(this);
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
        } else
            new SnackbarUtils.SnackbarBuilder(Snackbar
                    .make(getView(), R.string.permission_localization_denied, Snackbar.LENGTH_LONG))
                    .applyDefaultStyle(getContext())
                    .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.i("onSaveInstanceState");
        // These keys must match the ones read back in the restore branch of onActivityCreated.
        outState.putString("miasto", cityField.getText().toString());
        outState.putString("ulica", streetField.getText().toString());
        outState.putString("nrDomu", houseNumberField.getText().toString());
        outState.putString("nazwaKlienta", clientNameField.getText().toString());
        outState.putString("uwagi", notesField.getText().toString());
        // Requirements are stored as a JSON array string holding the ids of all checked boxes.
        outState.putString("WYMAGANIA", JsonUtils.toJsonArray(getCheckedRequirements()).toString());
        // Without a map, the pending selectedLatLng goes through the camera-position factory; once
        // the map exists, the live camera target is saved instead.
        outState.putParcelable("lat_lon", mapboxMap == null ? positionFactory.withPosition(selectedLatLng).getPosition() : getCameraTarget());
        outState.putParcelable("last_lat_lon", lastSavedLatLng);
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears old errors, marks an empty city, and hands the listener the view that should show the
     * error, or null. An empty street does not fail at once: StreetCountTask decides later, so in
     * that case the listener is called from that task's onPostExecute.
     */
    public void validateAndSubmit(OnAddressSelectedListener listener) {
        clearErrors();
        String adresUlica = getStreetText();
        String adresMiasto = getCityText();
        View widokZnaczacyBlad = null; // Widok, który ma wskazać błąd

        if (TextUtils.isEmpty(adresMiasto)) {
            getCityField().setError(getString(R.string.error_field_required));
            widokZnaczacyBlad = getCityField();
        }

        if (TextUtils.isEmpty(adresUlica)) {
            // The city may itself be empty here; the task still runs with it, and the city field
            // stays the error view unless the task replaces it with the street field.
            streetCountTask = new StreetCountTask(adresMiasto, listener, widokZnaczacyBlad);
            streetCountTask.execute();
        }
        else
            listener.onAddressSelected(widokZnaczacyBlad);
    }

    /**
     * Besides clearing the error marks on street, house number and city, it hides the keyboard and
     * takes focus away from all five fields.
     */
    public void clearErrors() {
        hideKeyboard();
        getCityField().clearFocus();
        getStreetField().clearFocus();
        getHouseNumberField().clearFocus();
        getClientNameField().clearFocus();
        getNotesField().clearFocus();
        getStreetField().setError(null);
        getHouseNumberField().setError(null);
        getCityField().setError(null);
    }

    public void setDialogOpen(boolean dialogOpen) {
        this.dialogOpen = dialogOpen;
    }

    /**
     * When this returns false, a fresh start in onActivityCreated applies the last known device
     * location or requests a new fix.
     */
    public abstract boolean shouldAutoLocate();

    /**
     * Init views here
     *
     * @param v rootview
     */
    public void initViews(View v) {
        rootView = v;
        scrollView = rootView.findViewById(R.id.scroll);
        relativeLayout = rootView.findViewById(R.id.relativeLayout);
        // Posted so the overlay height is computed after the first layout pass, when the views
        // have real sizes.
        rootView.post(() -> adjustOverlayHeight());

        collapseLayout = rootView.findViewById(R.id.collapse);
        rootView.findViewById(R.id.gps).setOnClickListener(v1 -> onGpsButtonClick(v1));
        rootView.findViewById(R.id.collapseButton).setOnClickListener(v1 -> onCollapseClick(v1));

        /* Adding checkboxes */
        LinearLayout checkBoxLayout = rootView.findViewById(R.id.miejsceNaWymagania);
        // Adds one checkbox per configured requirement option, each tagged with that option's id
        // array.
        for (Pair<String, int[]> pair : getMapSettings().getRequirementOptions())
            addCheckBox(checkBoxLayout, pair.first, pair.second);

        clientNameField = rootView.findViewById(R.id.nazwaKlienta);
        notesField = rootView.findViewById(R.id.uwagi);
        houseNumberField = rootView.findViewById(R.id.nrDomu);
        // Only house number, city and street get the watcher; client name and notes do not affect
        // the map.
        houseNumberField.addTextChangedListener(textWatcher);
        // Autocomplete city field
        cityField = rootView.findViewById(R.id.miasto);
        cityField.setAdapter(new CityAutoCompleteAdapter(this.getContext(), android.R.layout.simple_list_item_1));
        // Suggestions start at the third character, the same minimum that showMapForAddress
        // requires for the city.
        cityField.setThreshold(3);
        cityField.addTextChangedListener(textWatcher);
        // Autocomplete street field
        streetField = rootView.findViewById(R.id.ulica);
        // The street adapter is given the city field along with the context and layout.
        streetField.setAdapter(new CityWithEditTextAdapter(this.getContext(), android.R.layout.simple_list_item_1, cityField));
        streetField.setThreshold(3);
        streetField.addTextChangedListener(textWatcher);
        Button ulubioneButton = rootView.findViewById(R.id.ulubioneButton);
        ulubioneButton.setOnClickListener(v1 -> showFavoritesDialog(v1));
        MySupportMapBoxFragment fragmentMapy = (MySupportMapBoxFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        fragmentMapy.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch clears pending idle skips, so the idle event after a user drag always
                // reverse-geocodes the new centre; the pin image is enlarged by 10% while the
                // finger is down.
                cameraIdleSkips = 0;
                ImageView image = (ImageView) rootView.findViewById(R.id.image);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    image.setScaleX(1.1f);
                    image.setScaleY(1.1f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    image.setScaleX(1);
                    image.setScaleY(1);
                }
                // Returning false leaves the event to the map, so panning still works.
                return false;
            }
        });

        // onMapReady arrives later; until then moveCameraTo only records the target.
        fragmentMapy.getMapAsync(this);
        acceptButton = rootView.findViewById(R.id.akceptuj);
    }

    /**
     * Writes the three address fields without firing the watcher; when onWebAddressSet is true it
     * then geocodes them explicitly, so the caller decides whether the filled text moves the map.
     */
    public void fillFields(String ulica, String nrDomu, String miasto, boolean onWebAddressSet) {
        clearErrors();
        setTextSilently(streetField, ulica, textWatcher);
        setTextSilently(houseNumberField, nrDomu, textWatcher);
        setTextSilently(cityField, miasto, textWatcher);
        if (onWebAddressSet) showMapForAddress();
    }

    public void fillFromAddress(StreetAddress adres) {
        fillFromAddressData(adres, true);
    }

    public void fillFromAddressData(StreetAddress adres, boolean onWebAddressSet) {
        if (adres == null) return;
        Timber.i("wypelni: %s", adres.toJson().toString());
        // The move suppresses the idle listener so the reverse geocoder does not at once rewrite
        // what is being filled; onWebAddressSet true zooms to MAX, false keeps the current zoom.
        moveCameraTo(adres.getLatLng(), true, true, onWebAddressSet ? AppConfig.ZoomLevel.MAX : AppConfig.ZoomLevel.BRAK_ZMIANY);
        // Passes false because the camera was already positioned from the address's own
        // coordinates, so no forward lookup is needed.
        fillFields(adres.getStreet(), adres.getHouseNumber(), adres.getCity(), false);
    }

    public void setButtonLocked(boolean locked) {
        acceptButton.setClickable(!locked);
        acceptButton.setEnabled(!locked);
    }

    /**
     * A box is checked when any of its tagged ids is in the list, e.g. a box tagged {3,4} with the
     * list [4,7]; boxes without a match are unchecked, so the list replaces the current state
     * instead of adding to it.
     */
    public void setCheckedRequirements(List<Integer> wymagania) {
        for (CheckBox checkBox : checkBoxes)

        {
            int[] array = (int[]) checkBox.getTag();
            boolean dotyczy = false;
            for (int wymaganie : array)
                if (wymagania.contains(wymaganie)) dotyczy = true;
            checkBox.setChecked(dotyczy);
        }
    }

    public Button getAcceptButton() {
        return acceptButton;
    }

    public AppConfig getMapSettings() {
        return mapSettings;
    }

    public InputMethodManager getInputMethodManager() {
        return inputMethodManager;
    }

    public LatLng getLastSavedLatLng() {
        return lastSavedLatLng;
    }

    /**
     * This needs the map; onSaveInstanceState checks mapboxMap for null before calling it.
     */
    public LatLng getCameraTarget() {
        return mapboxMap.getCameraPosition().target;
    }

    /**
     * Each text getter trims, so the values that are compared, validated and geocoded never carry
     * surrounding spaces.
     */
    public String getCityText() {
        return cityField.getText().toString().trim();
    }

    public AutoCompleteTextView getCityField() {
        return cityField;
    }

    /**
     * Returns null when the fragment is not attached to a GlownaActivity.
     */
    public GlownaActivity getMainActivity() {
        return getActivity() instanceof GlownaActivity ? (GlownaActivity) getActivity() : null;
    }

    public String getClientNameText() {
        return clientNameField.getText().toString().trim();
    }

    public EditText getClientNameField() {
        return clientNameField;
    }

    public String getHouseNumberText() {
        return houseNumberField.getText().toString().trim();
    }

    public EditText getHouseNumberField() {
        return houseNumberField;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // On a fresh start this reads an optional last location from the arguments and may locate
        // the device; on a restore it refills the fields and the camera from saved state.
        if (bundle == null) {
            if (getArguments() != null && getArguments().containsKey("last_lat_lon"))
                lastSavedLatLng = getArguments().getParcelable("last_lat_lon");

            if (!shouldAutoLocate()) {
                // With a dialog open, the first fix moves the camera but suppresses reverse
                // geocoding; otherwise that fix also fills the address.
                firstLocationFix = !dialogOpen;
                if (PermissionUtils.hasLocationPermission(getContext())) {
                    Location lastKnownLocation = LocationUtils.getLastKnownLocation(locationManager);
                    // A cached location is applied at once through the same callback; only when
                    // there is none are both providers asked for a single fix.
                    if (lastKnownLocation != null) {
                        onLocationChanged(lastKnownLocation);
                    } else {
                        locationManager.removeUpdates(this);
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                    }
                }
            }
        } else {
            // City, street and house number are restored silently so that restoring does not start
            // a geocode.
            setTextSilently(cityField, bundle.getString("miasto", ""), textWatcher);
            setTextSilently(streetField, bundle.getString("ulica", ""), textWatcher);
            setTextSilently(houseNumberField, bundle.getString("nrDomu", ""), textWatcher);
            // These two fields have no watcher, so a plain setText is enough.
            clientNameField.setText(bundle.getString("nazwaKlienta", ""));
            notesField.setText(bundle.getString("uwagi", ""));
            setCheckedRequirements(JsonUtils.parseIntList(bundle.getString("WYMAGANIA", "[]")));
            // The last location and the camera target are restored from their own keys.
            lastSavedLatLng = bundle.getParcelable("last_lat_lon");
            // Suppressed so the restored fields are not overwritten by reverse geocoding; if the
            // map is not ready yet, only selectedLatLng is stored and onMapReady makes the move.
            moveCameraTo(bundle.getParcelable("lat_lon"), true, true, AppConfig.ZoomLevel.MAX);
        }
    }

    public View getRootView() { return rootView; }

    public GeocodeConfig getGeoService() {
        return geoService;
    }

    public String getStreetText() {
        return streetField.getText().toString().trim();
    }

    public AutoCompleteTextView getStreetField() {
        return streetField;
    }

    public String getNotesText() {
        return notesField.getText().toString().trim();
    }

    public EditText getNotesField() {
        return notesField;
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // selectedLatLng may still be null here; the config's factory turns it into the first
        // position and zoom level.
        AppConfig.CameraPosition newCameraPos = positionFactory.withPosition(selectedLatLng);
        moveCameraTo(newCameraPos.getPosition(),
                true, dialogOpen, newCameraPos.getZoomLevel());
        this.mapboxMap.addOnCameraIdleListener(() -> onCameraIdle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the config, camera factory, system services and geocoding config that every
        // later callback relies on, so it must run before initViews and onActivityCreated.
        mapSettings = AppConfig.getInstance(getContext());
        positionFactory = getMapSettings().getCameraPosition();
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        geoService = new GeocodeConfig(getContext());
    }

    /**
     * Collects the ids of all checked boxes and keeps duplicates, e.g. boxes tagged {1,2} and {2},
     * both checked, give [1,2,2].
     */
    public ArrayList<Integer> getCheckedRequirements() {
        ArrayList<Integer> wymagania = new ArrayList<>();
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                int[] array = (int[]) checkBox.getTag();
                for (int id : array) wymagania.add(id);
            }
        }
        return wymagania;
    }

    public void hideKeyboard() {
        if (getView() != null)
            getInputMethodManager().hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Callbacks can arrive after the fragment detaches; in that case nothing is done.
        if (getContext() == null) return;
        String wiadomosc = " Latitude: " + location.getLatitude()
                + " Longitude: " + location.getLongitude()
                + " czynastAkt: " + firstLocationFix
                + "czyNieOtw: " + dialogOpen;
        Timber.i("Location changed%s", wiadomosc);
        lastSavedLatLng = new LatLng(location);

        // Suppression is the negation of firstLocationFix, and the flag is not changed here, so
        // later fixes behave the same until the GPS button or onActivityCreated sets it again.
        moveCameraTo(new LatLng(location), true, !firstLocationFix, AppConfig.ZoomLevel.MAX);
        // Cancels the other provider's pending single update so only the first fix is used.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Timber.i("onProviderDisabled%s", provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.i("onProviderEnabled%s", provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Timber.i("onStatusChanged %s %s", provider, status);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location callbacks stop while paused; in this class they are requested again only by the
        // GPS button, a permission result or a fresh onActivityCreated.
        locationManager.removeUpdates(this);
    }

    /**
     * Reverse-geocodes one fixed camera target off the main thread, then writes the result into
     * the fields through fillFromAddressData while keeping the zoom.
     */
    private class FillAddressTask extends AsyncTask<Void, Void, AddressResult> {
        private final LatLng target;

        FillAddressTask(LatLng target) {
            this.target = target;
        }

        @Override
        protected AddressResult doInBackground(Void... voids) {
            Timber.i("UZUPELNIANIE adressu");
            return ReverseGeocoder.reverseGeocode(geoService.getCredentials(), target.getLatitude(),
                    target.getLongitude());
        }

        @Override
        protected void onPostExecute(AddressResult addressResult) {
            // isAdded keeps a result from writing into views after the fragment is removed; a null
            // result leaves the form unchanged.
            if (isAdded() && addressResult != null) {
                // The address keeps the queried target rather than any coordinates from the
                // result, so the camera stays where the user left it.
                StreetAddress streetAddress = new StreetAddress(addressResult.getStreet(), addressResult.getHouseNumber(), addressResult.getCity(), target);
                // Passing false keeps the zoom, and the suppressed move inside fillFromAddressData
                // stops this write from starting another reverse lookup.
                fillFromAddressData(streetAddress, false);
            }
            addressTask = null;
        }
    }

    /**
     * Forward-geocodes a snapshot of city, street and house number; when it finishes it compares
     * the snapshot with the current text and starts another lookup if they differ.
     */
    private class LatLngFromAddressTask extends AsyncTask<Void, Void, Coordinates> {
        private final String miasto, ulica, nrDomu;

        LatLngFromAddressTask(String miasto, String ulica, String nrDomu) {
            this.miasto = miasto;
            this.ulica = ulica;
            this.nrDomu = nrDomu;
        }

        @Override
        protected Coordinates doInBackground(Void... voids) {
            Timber.i("doInBackground: GetLatLngFromAddrTask");
            return Geocoder2.geocode(geoService.getCredentials(), miasto, ulica, nrDomu);
        }

        @Override
        protected void onPostExecute(Coordinates coordinates) {
            if (coordinates != null) {
                Timber.i("wypelni: %s", coordinates.toString());
                // A pending reverse geocode would rewrite the fields from the old camera position,
                // so it is dropped before the camera moves.
                if (addressTask != null) {
                    addressTask.cancel(false);
                    addressTask = null;
                }
                LatLng latLng = coordinates.toLatLng();
                // The move is suppressed so that reaching the geocoded point does not
                // reverse-geocode and overwrite what the user typed.
                moveCameraTo(latLng, true, true, AppConfig.ZoomLevel.MAX);
            }
            String ulica = getStreetText();
            String nrDomu = getHouseNumberText();
            String miasto = getCityText();
            // If the snapshot, e.g. city "Kra", no longer matches the fields, e.g. "Krak", the
            // lookup is repeated with the current text; the three-character city minimum is not
            // rechecked on this path.
            if (!this.miasto.equals(miasto) || !this.ulica.equals(ulica) || !this.nrDomu.equals(nrDomu)) {
                Timber.i("onPostExecute: notEqual");
                latLngTask = new LatLngFromAddressTask(miasto, ulica, nrDomu);
                latLngTask.execute();
            } else {
                latLngTask = null;
            }
        }
    }

    /**
     * Decides whether an empty street is acceptable from the city's street count: under 5 the city
     * name is copied into the street field, otherwise the street is marked required. A null count
     * becomes 6, so a failed lookup takes the required path.
     */
    private class StreetCountTask extends AsyncTask<Void, Void, Integer> {
        private final OnAddressSelectedListener listener;
        private final String miasto;
        private View widokZnaczacyBlad;

        StreetCountTask(String nazwaMiasta, OnAddressSelectedListener listener, View widokZnaczacyBlad) {
            this.miasto = nazwaMiasta;
            this.listener = listener;
            this.widokZnaczacyBlad = widokZnaczacyBlad;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Timber.i("doInBackground: IleUlicWMiescieTask");
            return StreetCounter.countStreets(geoService.getCredentials(), miasto);
        }

        @Override
        protected void onPostExecute(Integer ileUlic) {
            if (ileUlic != null) {
                Timber.i("wypelni: %s", ileUlic);
            } else ileUlic = 6;
            Timber.i("ileUlic: %s", ileUlic);
            // Checked again because the user may have typed a street while the count was loading.
            if (TextUtils.isEmpty(getStreetText())) {
                if (ileUlic < 5) {
                    setTextSilently(getStreetField(), miasto, textWatcher);
                } else {
                    getStreetField().setError(getString(R.string.error_field_required));
                    widokZnaczacyBlad = getStreetField();
                }
            }
            // The listener is called on every path, with the city field, the street field or null
            // as the error view; a street error replaces an earlier city error view.
            listener.onAddressSelected(widokZnaczacyBlad);
            streetCountTask = null;
        }
    }

    /**
     * errorView is the view picked to show a validation error, or null when neither city nor
     * street was flagged.
     */
    public interface OnAddressSelectedListener {
        void onAddressSelected(View errorView);
    }
}
