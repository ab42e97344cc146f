/*
 * Shows the user's active rides as a scrollable list and, in a second section of the same scroll
 * container, as a map with a car marker for each ride that has a taxi location, plus a marker for
 * the device's position. Ride data arrives through setRides, which is called here on resume and on
 * each location fix with the orders held by the activity's monitor service. setRides refreshes the
 * list adapter, which shares the rides list, and schedules a map redraw that runs only when the
 * map exists, is scrolled into view and has its style loaded. The header above the map shows one
 * ride picked from the list. Its call button, like the one on each row, dials a driver only when
 * that number belongs to exactly one ride. Cancelling a ride asks for confirmation and then posts
 * the request on a background task, with at most one such task running at a time.
 */
package com.rallerix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.rallerix.booking.Credentials;
import com.rallerix.booking.Assignment;
import com.rallerix.tools.MyContainerWithScrollAnimationView;
import com.rallerix.tools.MySupportMapBoxFragment;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.TextHelper;
import com.rallerix.tools.PermissionUtils;
import com.rallerix.tools.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

import pl.rallerix.wicar.R;

import timber.log.Timber;

/**
 * Acts as its own map-ready, style-loaded and location listener. mapboxMap and mapReady are filled
 * in by the first two callbacks and checked before any drawing.
 */
public class ActiveRideFragment extends Fragment implements OnMapReadyCallback, Style.OnStyleLoaded, LocationListener {
    private View rootView;
    private MyContainerWithScrollAnimationView scrollContainer;
    private LinearLayout listLayout;
    private LinearLayout mapLayout;
    private LinearLayout contentLayout;
    private ListView listView;
    private Button showMapButton;
    private MySupportMapBoxFragment mapFragment;
    /**
     * Becomes true only in onStyleLoaded, after the marker icons are added, and drawMarkers
     * refuses to draw until then.
     */
    boolean mapReady = false;
    private TextView travelTimeView;
    private TextView carView;
    private View callButton;
    private AppPreferences accountStore;
    /**
     * Non-null while a cancel request is in flight. It is cleared in both onPostExecute and
     * onCancelled, which is what lets the next cancel start.
     */
    private CancelRideTask cancelTask;
    /**
     * The same list instance is handed to the adapter, so setRides changes it in place. Assigning
     * a new list to the field would leave the adapter showing the old one.
     */
    private ArrayList<Assignment> rides = new ArrayList<>();
    private RideListAdapter rideAdapter;
    private MapboxMap mapboxMap;
    private LocationManager locationManager;
    /**
     * Ride last passed to the map header, read by the header's call button. It is set even when
     * the header views cannot be updated.
     */
    private Assignment selectedRide = null;
    /**
     * Last device position, from a location fix or from saved state. While it is null, no
     * own-position marker is drawn.
     */
    private LatLng myLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountStore = new AppPreferences(getContext());
        // Kept so that onResume and onPause can register this fragment as a listener and remove it
        // again.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_aktywny_przejazd, container, false);
        contentLayout = rootView.findViewById(R.id.content);
        listLayout = rootView.findViewById(R.id.lista);
        mapLayout = rootView.findViewById(R.id.mapa);
        mapFragment = (MySupportMapBoxFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady stores the map for camera moves, and whenStyleReady leads to onStyleLoaded,
        // which registers the marker icons. Drawing needs both.
        mapFragment.getMapAsync(this);
        mapFragment.whenStyleReady(this);

        rideAdapter = new RideListAdapter(getContext(), rides);
        listView = rootView.findViewById(R.id.listaZlecen);
        listView.setAdapter(rideAdapter);
        // The ListView shows this view instead of rows while the adapter is empty.
        listView.setEmptyView(rootView.findViewById(R.id.info_brak));

        showMapButton = rootView.findViewById(R.id.pokazMape);
        showMapButton.setOnClickListener(this::onShowMapClicked);

        scrollContainer = rootView.findViewById(R.id.scrollT);
        scrollContainer.setContainer(contentLayout);
        // The two anchored sections, list and map, are what scrollToView later switches between
        // and what isViewVisible tests.
        scrollContainer.addAnchor(listLayout, showMapButton, true);
        scrollContainer.addAnchor(mapLayout, showMapButton, false);

        travelTimeView = rootView.findViewById(R.id.czasPodjazdu);
        carView = rootView.findViewById(R.id.samochod);
        callButton = rootView.findViewById(R.id.przyciskZadzwonMapa);
        callButton.setOnClickListener(this::onCallClicked);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.i("onSaveInstanceState");
        // The flag is read back in restoreState. myLocation is stored as well, so the own-position
        // marker survives recreation.
        outState.putBoolean("czyListaJestOtwarta", scrollContainer.isViewVisible(listLayout));
        outState.putParcelable("lat_lon", myLocation);
        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        // The anchors are laid out first so that the scroll in setMapOpen has positions to go to.
        // A null bundle, as on first creation, leaves the default layout.
        scrollContainer.layoutAnchors();
        if (savedInstanceState != null) {
            myLocation = savedInstanceState.getParcelable("lat_lon");
            // The saved flag says whether the list was showing, while setMapOpen takes "map
            // open", hence the negation. A missing flag defaults to the list. The restore is
            // immediate, so the markers are drawn at once rather than after a scroll.
            setMapOpen(!savedInstanceState.getBoolean("czyListaJestOtwarta", true), true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted to the root view so the restore runs later on the UI thread, after the view is
        // attached, rather than during creation.
        rootView.post(() -> restoreState(savedInstanceState));
    }

    public boolean isMapShown() {
        // mapLayout is null before onCreateView, so the answer is then false.
        return mapLayout != null && scrollContainer.isViewVisible(mapLayout);
    }

    public void setMapVisible(boolean value) {
        setMapOpen(value, false);
    }

    public void showList() {
        setMapVisible(false);
    }

    /**
     * open means the map section is shown, and the button then offers to go back to the list. An
     * immediate switch draws the markers right after its jump. An animated one waits for the
     * scroll to finish, because scheduleMapUpdate does nothing while the map is not showing.
     */
    public void setMapOpen(boolean open, boolean immediate) {
        showMapButton.setText(open ? R.string.poka_zlecenia : R.string.poka_map);
        // Both jobs are posted to scrollContainer and run in order. The scroll is therefore
        // applied before the immediate redraw checks isMapShown.
        scrollContainer.post(() -> applyScrollState(open, immediate));
        if (open) {
            if (immediate) {
                scrollContainer.post(() -> scheduleMapUpdate(rides));
            } else {
                // The listener removes itself in onScrollEndReached, so only the scroll that opens
                // the map triggers a redraw.
                scrollContainer.setOnScrollEnd(this::onScrollEndReached);
            }
        }
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Only stores the map; nothing is drawn until the style has loaded too.
        this.mapboxMap = mapboxMap;
    }

    @Override
    public void onStyleLoaded(Style style) {
        mapReady = true;
        // Registered under the same names that drawMarkers uses as icon images.
        style.addImage("car-image", BitmapFactory.decodeResource(getResources(), R.drawable.car_location));
        style.addImage("my-location-image", BitmapFactory.decodeResource(getResources(), R.drawable.my_location));

        if (mapFragment.getSymbolManager() == null) return;
        // Allowing overlap and ignoring placement keeps colliding icons visible, for example a car
        // standing at the user's position.
        mapFragment.getSymbolManager().setIconAllowOverlap(true);
        mapFragment.getSymbolManager().setIconIgnorePlacement(true);
    }

    void drawMarkers(List<Assignment> rides) {
        // Returns quietly when detached, before the symbol manager exists or before the style has
        // loaded. A later setRides or scroll end calls it again.
        if (!isAdded() || mapFragment.getSymbolManager() == null || !mapReady) return;

        // The header is updated with the ride from MonitorService.pickTopOrder before any marker
        // is drawn, even when no ride has a location.
        showRideDetails(MonitorService.pickTopOrder(rides));

        // Collects every marker position so the camera can frame them all. Rides without a taxi
        // location get no marker.
        ArrayList<LatLng> znaczniki = new ArrayList<>();
        for (Assignment ride : rides) {
            if (ride.hasTaxiLocation()) {
                LatLng position = ride.getTaxiLocation();
                SymbolOptions symbol = new SymbolOptions().withLatLng(position).withIconImage("car-image");
                mapFragment.getSymbolManager().create(symbol);
                znaczniki.add(position);
            }
        }

        if (myLocation != null) {
            SymbolOptions symbol = new SymbolOptions().withLatLng(myLocation).withIconImage("my-location-image");
            mapFragment.getSymbolManager().create(symbol);
            znaczniki.add(myLocation);
        }

        // 0.005 degrees is the smallest side allowed. With a single point, such as only the user's
        // position, difference is 0.005 and the box spans 0.01 degrees each way, centred on that
        // point.
        LatLngBounds bounds = buildBounds(znaczniki, 0.005);
        // The camera moves only when isAreaVisible accepts the same paddings (left 80, top 160,
        // right 80, bottom 20) that the bounds update then uses.
        if (bounds != null && mapFragment.isAreaVisible(80, 160, 80, 20)) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 80, 160, 80, 20);
            mapboxMap.animateCamera(cameraUpdate);
        }
    }

    private void onScrollEndReached() {
        // Unregisters itself first, so scrolling back to the list later does not trigger another
        // redraw.
        scrollContainer.setOnScrollEnd(null);
        scheduleMapUpdate(rides);
    }

    private void applyScrollState(boolean open, boolean immediate) {
        scrollContainer.scrollToView(open ? mapLayout : listLayout, immediate);
    }

    // Bounds around all points; a side narrower than minDistance is widened. The corners are added to coords.
    private LatLngBounds buildBounds(List<LatLng> coords, double minDistance) {
        if (coords.size() == 0) return null;

        // New objects seeded with the first point, since the loop changes them in place through
        // the setters.
        LatLng min = new LatLng(coords.get(0));
        LatLng max = new LatLng(coords.get(0));

        for (LatLng point : coords) {
            min.setLatitude(Math.min(min.getLatitude(), point.getLatitude()));
            min.setLongitude(Math.min(min.getLongitude(), point.getLongitude()));
            max.setLatitude(Math.max(max.getLatitude(), point.getLatitude()));
            max.setLongitude(Math.max(max.getLongitude(), point.getLongitude()));
        }

        double latitudeDiff = Math.abs(min.getLatitude() - max.getLatitude());
        double longitudeDiff = Math.abs(min.getLongitude() - max.getLongitude());

        if (latitudeDiff < minDistance) {
            // Example: latitudes 52.000 and 52.002 give latitudeDiff 0.002 and difference 0.005 -
            // 0.001 = 0.004. The box then runs from 51.996 to 52.006, which is 0.010 high.
            double difference = minDistance - latitudeDiff / 2;
            min = new LatLng(min.getLatitude() - difference, min.getLongitude());
            max = new LatLng(max.getLatitude() + difference, max.getLongitude());
        }

        // Longitude gets the same treatment independently of latitude, so a single point becomes a
        // square box in degrees.
        if (longitudeDiff < minDistance) {
            double difference = minDistance - longitudeDiff / 2;
            min = new LatLng(min.getLatitude(), min.getLongitude() - difference);
            max = new LatLng(max.getLatitude(), max.getLongitude() + difference);
        }

        // With the two corners added, the builder always receives at least three points, even from
        // a single input.
        coords.add(min);
        coords.add(max);
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.includes(coords);
        return boundsBuilder.build();
    }

    private void showRideDetails(Assignment ride) {
        selectedRide = ride;
        // selectedRide is assigned before this check, so the call button targets the latest ride
        // even when the header views are unavailable.
        if (!isAdded() || travelTimeView == null || carView == null) return;
        if (ride == null) {
            travelTimeView.setText("?");
            carView.setText("?");
            callButton.setVisibility(View.GONE);
        } else {
            // For a ride that is not open, car and time keep whatever the header showed before.
            // The exception is status CZEKA, which overwrites the time on the next line.
            if (ride.isOpen()) {
                carView.setText(TextUtils.isEmpty(ride.getCarDescription()) ? "?" : ride.getCarDescription());
                travelTimeView.setText(!TextUtils.isEmpty(ride.getEtaText()) ? ride.getEtaText() : "?");
            }
            if (ride.getStatus() == Assignment.AssignmentStatus.CZEKA) travelTimeView.setText(R.string.kurs_czeka);
            // Visible only when the app config enables calling and the ride has a non-empty driver
            // phone.
            callButton.setVisibility(AppConfig.getInstance(getContext()).showCallButton && !TextUtils.isEmpty(ride.getDriverPhone()) ? View.VISIBLE : View.GONE);
        }
    }

    private void onShowMapClicked(View v) {
        // Toggles between the sections with an animated scroll.
        setMapVisible(!isMapShown());
    }

    private void onCallClicked(View v) {
        if (selectedRide != null) {
            // Dials only when the driver's number belongs to a single ride among the current
            // rides; a shared number shows a dialog instead. ACTION_DIAL opens the dialer with the
            // number filled in and does not place the call.
            if (getPhoneNumbers().contains(selectedRide.getDriverPhone())) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", selectedRide.getDriverPhone(), null));
                startActivity(intent);
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.nazwa_aplikacji)
                        .setMessage(R.string.komunikat_te_same_numery)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }
        }
    }

    public Set<String> getPhoneNumbers() {
        return collectUniquePhones(rides);
    }

    // Phone numbers that occur in exactly one ride.
    public static Set<String> collectUniquePhones(List<Assignment> rides) {
        Map<String, Boolean> unikatowi = new TreeMap<>();

        for (Assignment ride : rides) {
            // Null rides and empty phones are skipped. Each stored value says whether the phone
            // was already seen: the first put stores false and any later one true. Example: phones
            // A, B, A give A=true and B=false, so only B is returned.
            if (ride != null && !TextUtils.isEmpty(ride.getDriverPhone()))
                unikatowi.put(ride.getDriverPhone(), unikatowi.containsKey(ride.getDriverPhone()));
        }

        Set<String> result = new TreeSet<>();

        // Keeps only the phones marked false, meaning seen once. TreeSet keeps them sorted, and an
        // empty ride list yields an empty set.
        for (Map.Entry<String, Boolean> element : unikatowi.entrySet()) {
            if (!element.getValue()) result.add(element.getKey());
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.i("onResume: ");
        // While the service is null, the list keeps the rides it already had.
        if (getMainActivity().getMonitorService() != null)
            setRides(getMainActivity().getMonitorService().getOrders());
        // Without location permission no updates are requested, so myLocation stays at its
        // restored or last value.
        if (!PermissionUtils.hasLocationPermission(getContext())) return;
        // Removing first keeps the listener from being registered twice. GPS and network both
        // report, with at least 15 ms and 20 m between updates.
        locationManager.removeUpdates(this);
        locationManager.requestLocationUpdates("gps", 15, 20, this);
        locationManager.requestLocationUpdates("network", 15, 20, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no fixes arrive while the fragment is paused.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that arrives after the fragment has lost its context is ignored.
        if (getContext() == null) return;
        Timber.i("Location changed%s", ("Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude()));
        // Each fix applies the service's orders again, which redraws the map with the new position
        // marker.
        myLocation = new LatLng(location);
        if (getMainActivity().getMonitorService() != null)
            setRides(getMainActivity().getMonitorService().getOrders());
    }

    @Override
    public void onProviderDisabled(String provider) {
        // The provider callbacks only log.
        Timber.i("onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.i("onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Timber.i("onStatusChanged " + provider + " " + status);
    }

    public GlownaActivity getMainActivity() {
        // Null when the fragment is hosted by any other activity.
        return getActivity() instanceof GlownaActivity ? (GlownaActivity) getActivity() : null;
    }

    private void scheduleMapUpdate(List<Assignment> rides) {
        // Skips while the map or fragment is missing or the map section is off screen.
        // setMapOpen's immediate path or its scroll-end callback draws later.
        if (mapboxMap == null || mapFragment == null || !isMapShown()) return;
        // A zero delay still defers the drawing to a later turn of the UI message queue instead of
        // running it inline.
        mapLayout.postDelayed(() -> drawMapItems(rides), 0);
    }

    private void drawMapItems(List<Assignment> rides) {
        // Every existing symbol is deleted before the redraw, so markers never pile up across
        // updates.
        if (mapFragment.getSymbolManager() != null) mapFragment.getSymbolManager().deleteAll();
        drawMarkers(rides);
    }

    public void setRides(List<Assignment> newItems) {
        rides.clear();
        // Copied into the shared list rather than replacing it, so the adapter sees the new items.
        rides.addAll(newItems);
        if (rideAdapter != null) rideAdapter.notifyDataSetChanged();
        // The redraw is given the incoming list itself, not the copy held in rides.
        scheduleMapUpdate(newItems);
    }

    /**
     * Binds each ride to an adapter_zlecenie row. A row whose item is null is returned without
     * binding.
     */
    public class RideListAdapter extends ArrayAdapter<Assignment> {
        public RideListAdapter(Context context, List<Assignment> rides) {
            super(context, 0, rides);
        }

        private class RideViewHolder {
            LinearLayout lineButton;
            TextView statusText;
            TextView addressText;
            TextView carText;
            TextView pickupTimeText;
            TextView arrivalTimeText;
            TextView requirementsText;
            View infoPanel;
            ImageView infoButton;
            ImageView cancelButton;
            Button callDriverButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RideViewHolder holder;
            // Views are looked up once per inflated row and cached in its tag. Recycled rows reuse
            // that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_zlecenie, parent, false);
                holder = new RideViewHolder();
                holder.lineButton = convertView.findViewById(R.id.liniaButton);
                holder.statusText = convertView.findViewById(R.id.stan);
                holder.addressText = convertView.findViewById(R.id.adres);
                holder.carText = convertView.findViewById(R.id.samochod);
                holder.arrivalTimeText = convertView.findViewById(R.id.spodziewanaGodzinaPrzybycia);
                holder.pickupTimeText = convertView.findViewById(R.id.czasPodjazdu);
                holder.requirementsText = convertView.findViewById(R.id.wymagania);
                holder.infoPanel = convertView.findViewById(R.id.infos);
                holder.infoButton = convertView.findViewById(R.id.info_button);
                holder.cancelButton = convertView.findViewById(R.id.anuluj_button);
                holder.callDriverButton = convertView.findViewById(R.id.zadzwon_do_kierowcy);
                convertView.setTag(holder);
            } else {
                holder = (RideViewHolder) convertView.getTag();
            }

            Assignment ride = getItem(position);

            // Every text and listener is set again on each bind, because a recycled row may have
            // shown a different ride before.
            if (ride != null) {
                holder.statusText.setText(ride.getStatus().getTitleRes());
                holder.addressText.setText(ride.getAddress());
                // Each optional line is hidden when its value is empty, but its labelled text is
                // still set.
                holder.carText.setVisibility(ride.getCarDescription().length() > 0 ? View.VISIBLE : View.GONE);
                holder.carText.setText(getString(R.string.samochod) + ": " + ride.getCarDescription());
                holder.pickupTimeText.setVisibility(ride.formatPickupTime().length() > 0 ? View.VISIBLE : View.GONE);
                holder.pickupTimeText.setText(getString(R.string.czas_podjazdu) + ": " + ride.formatPickupTime());
                holder.arrivalTimeText.setVisibility(ride.getEtaText().length() > 0 ? View.VISIBLE : View.GONE);
                holder.arrivalTimeText.setText(getString(R.string.spodziewana_godzina_przybycia) + ": " + ride.getEtaText());
                holder.requirementsText.setVisibility(ride.getRequirements().length() > 0 ? View.VISIBLE : View.GONE);
                holder.requirementsText.setText(getString(R.string.wymagania) + ": " + ride.getRequirements());

                // The row line and the info icon share one toggle that shows or hides the info
                // panel.
                View.OnClickListener toggle = v -> holder.infoPanel.setVisibility(holder.infoPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                holder.lineButton.setOnClickListener(toggle);
                holder.infoButton.setOnClickListener(toggle);
                holder.cancelButton.setOnClickListener(v -> showCancelConfirm(ride, v));
                holder.callDriverButton.setVisibility(AppConfig.getInstance(getContext()).showCallButton && !TextUtils.isEmpty(ride.getDriverPhone()) ? View.VISIBLE : View.GONE);
                holder.callDriverButton.setOnClickListener(v -> callDriver(ride, v));
            }

            return convertView;
        }

        private void callDriver(Assignment ride, View view) {
            // Same rule as the header button: only a number unique among the fragment's rides is
            // dialed.
            if (getPhoneNumbers().contains(ride.getDriverPhone())) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", ride.getDriverPhone(), null));
                startActivity(intent);
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.nazwa_aplikacji)
                        .setMessage(R.string.komunikat_te_same_numery)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }
        }

        private void showCancelConfirm(Assignment ride, View view) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            // Only the positive button starts the cancel; the negative one just closes the dialog.
            dialog
                    .setTitle(android.R.string.cancel)
                    .setMessage(R.string.potwierdzenie_anulowania)
                    .setNegativeButton(android.R.string.cancel, (dialog1, which) -> dialog1.cancel())
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> cancelRide(view, ride, dialog1, which));

            dialog.show();
        }

        private void cancelRide(View view, Assignment ride, DialogInterface dialog, int which) {
            // A tap while a request is already running only closes the dialog. Otherwise the
            // tapped cancel icon is disabled until the task finishes.
            if (cancelTask == null) {
                view.setClickable(false);
                view.setEnabled(false);
                cancelTask = new CancelRideTask(ride.getId(), accountStore.getCredentials(), view);
                cancelTask.execute();
            }
            dialog.cancel();
        }
    }

    /**
     * Sends the cancel for one ride off the UI thread and reports the outcome as a snackbar. It
     * holds the button it must re-enable afterwards.
     */
    public class CancelRideTask extends AsyncTask<Void, Void, JSONObject> {
        private Credentials account;
        private long rideId;
        private View button;

        CancelRideTask(long id, Credentials account, View button) {
            rideId = id;
            this.account = account;
            this.button = button;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // The mobile/anuluj path is appended to the account's API base URL. A null result is
            // reported in onPostExecute as a connection error.
            String url = AppUtils.getApiBaseUrl(account) + "mobile/anuluj";
            ArrayList<Pair<String, Object>> queryParams = this.buildRequestParams();
            String json = HttpUtils.httpPost(url, HttpUtils.buildQueryPairs(queryParams));
            return JsonUtils.parseJsonObject(json);
        }

        private ArrayList<Pair<String, Object>> buildRequestParams() {
            ArrayList<Pair<String, Object>> queryParams = new ArrayList<>();
            // Four form fields are sent: klucz with a fresh TextHelper.generateRandomCode value,
            // the app's corporation code, the account's effective token and the ride id.
            queryParams.add(new Pair<>("klucz", Integer.toString(TextHelper.generateRandomCode())));
            queryParams.add(new Pair<>("aplikacja", Integer.toString(AppConfig.getInstance(ActiveRideFragment.this.getContext()).getCorporationCode())));
            queryParams.add(new Pair<>("glowneHaslo", account.getEffectiveToken()));
            queryParams.add(new Pair<>("id", Long.toString(rideId)));
            return queryParams;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // Feedback is shown only while the fragment is attached. The state reset below runs
            // either way.
            if (ActiveRideFragment.this.isAdded()) {
                if (result == null) {
                    new SnackbarUtils.SnackbarBuilder(Snackbar.make(ActiveRideFragment.this.getView(), R.string.error_internet_conneciton, Snackbar.LENGTH_LONG))
                            .applyDefaultStyle(ActiveRideFragment.this.getContext())
                            .show();
                } else {
                    // isNull is true both for a missing error key and for a JSON null, and both
                    // count as success. Success then starts MonitorService as a foreground service
                    // with action updateNone.
                    if (result.isNull("error")) {
                        new SnackbarUtils.SnackbarBuilder(Snackbar.make(ActiveRideFragment.this.getView(), R.string.anulowanie_ok, Snackbar.LENGTH_LONG))
                                .applyDefaultStyle(ActiveRideFragment.this.getContext())
                                .show();

                        Intent intent = new Intent(ActiveRideFragment.this.getContext(), MonitorService.class);
                        intent.putExtra("Action", "updateNone");
                        ContextCompat.startForegroundService(ActiveRideFragment.this.getContext(), intent);
                    } else {
                        // optString turns a numeric error into its decimal text, so 12 and "12"
                        // match the same case.
                        String error = result.optString("error");
                        switch (error) {
                            case "12":
                                new SnackbarUtils.SnackbarBuilder(Snackbar.make(ActiveRideFragment.this.getView(), R.string.anulowanie_11_zadzwon, Snackbar.LENGTH_LONG))
                                        .applyDefaultStyle(ActiveRideFragment.this.getContext())
                                        .show();
                                break;
                            case "11":
                                new SnackbarUtils.SnackbarBuilder(Snackbar.make(ActiveRideFragment.this.getView(), R.string.anulowanie_11_nie_mozna, Snackbar.LENGTH_LONG))
                                        .applyDefaultStyle(ActiveRideFragment.this.getContext())
                                        .show();
                                break;
                            case "10":
                                new SnackbarUtils.SnackbarBuilder(Snackbar.make(ActiveRideFragment.this.getView(), R.string.anulowanie_10_zakonczone, Snackbar.LENGTH_LONG))
                                        .applyDefaultStyle(ActiveRideFragment.this.getContext())
                                        .show();
                                break;
                            // Code 1 shows no message and stops the monitor service worker
                            // instead.
                            case "1":
                                stopMonitoring();
                                break;
                            default:
                                new SnackbarUtils.SnackbarBuilder(Snackbar.make(ActiveRideFragment.this.getView(), R.string.error_default, Snackbar.LENGTH_LONG)).applyDefaultStyle(ActiveRideFragment.this.getContext())
                                        .show();
                                break;
                        }
                    }
                }
            }

            // Whatever the outcome, the task reference is cleared so a new cancel can start, and
            // the button is re-enabled.
            cancelTask = null;
            button.setClickable(true);
            button.setEnabled(true);
        }

        @Override
        protected void onCancelled() {
            // A cancelled AsyncTask skips onPostExecute, so the same reset is repeated here.
            cancelTask = null;
            button.setClickable(true);
            button.setEnabled(true);
        }
    }

    void stopMonitoring() {
        // Called by the cancel task for error code 1, using this fragment's context.
        MonitorService.stopWorker(getContext());
    }
}
