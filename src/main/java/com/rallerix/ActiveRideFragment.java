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

import androidx.fragment.app.Fragment;

import c.c.b.t.a.o;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.a0;
import com.mapbox.mapboxsdk.maps.n;
import com.mapbox.mapboxsdk.maps.s;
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

public class ActiveRideFragment extends Fragment implements s, a0.d_2, LocationListener {
    private View rootView;
    private MyContainerWithScrollAnimationView scrollContainer;
    private LinearLayout listLayout;
    private LinearLayout mapLayout;
    private LinearLayout contentLayout;
    private ListView listView;
    private Button showMapButton;
    private MySupportMapBoxFragment mapFragment;
    boolean mapReady = false;
    private TextView travelTimeView;
    private TextView carView;
    private View callButton;
    private AppPreferences accountStore;
    private CancelRideTask cancelTask;
    private ArrayList<Assignment> rides = new ArrayList<>();
    private RideListAdapter rideAdapter;
    private n mapboxMap;
    private LocationManager locationManager;
    private Assignment selectedRide = null;
    private LatLng myLocation;

    @Override
    public void h0(Bundle savedInstanceState) {
        super.h0(savedInstanceState);
        accountStore = new AppPreferences(u());
        locationManager = (LocationManager) u().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_aktywny_przejazd, container, false);
        contentLayout = rootView.findViewById(R.id.content);
        listLayout = rootView.findViewById(R.id.lista);
        mapLayout = rootView.findViewById(R.id.mapa);
        mapFragment = (MySupportMapBoxFragment) t().c(R.id.map);
        mapFragment.B1(this);
        mapFragment.setOnStyleLoadedListener(this);

        rideAdapter = new RideListAdapter(u(), rides);
        listView = rootView.findViewById(R.id.listaZlecen);
        listView.setAdapter(rideAdapter);
        listView.setEmptyView(rootView.findViewById(R.id.info_brak));

        showMapButton = rootView.findViewById(R.id.pokazMape);
        showMapButton.setOnClickListener(this::onShowMapClicked);

        scrollContainer = rootView.findViewById(R.id.scrollT);
        scrollContainer.setContainer(contentLayout);
        scrollContainer.addSection(listLayout, showMapButton, true);
        scrollContainer.addSection(mapLayout, showMapButton, false);

        travelTimeView = rootView.findViewById(R.id.czasPodjazdu);
        carView = rootView.findViewById(R.id.samochod);
        callButton = rootView.findViewById(R.id.przyciskZadzwonMapa);
        callButton.setOnClickListener(this::onCallClicked);

        return rootView;
    }

    @Override
    public void D0(Bundle outState) {
        f.a.a_2.c("onSaveInstanceState");
        // These keys must match the ones read in restoreState.
        outState.putBoolean("czyListaJestOtwarta", scrollContainer.isShowing(listLayout));
        outState.putParcelable("lat_lon", myLocation);
        super.D0(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        scrollContainer.prepare();
        if (savedInstanceState != null) {
            myLocation = savedInstanceState.getParcelable("lat_lon");
            // The saved flag says whether the list was showing, while setListOpen takes "map
            // open", hence the negation. A missing flag defaults to the list. The restore is
            // immediate, so the markers are drawn at once rather than after a scroll.
            setListOpen(!savedInstanceState.getBoolean("czyListaJestOtwarta", true), true);
        }
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);
        // This runs from the view's message queue, not inside this call, so the container is
        // prepared before it scrolls.
        rootView.post(() -> restoreState(savedInstanceState));
    }

    public boolean isMapShown() {
        // Before the views exist this reports the map as hidden.
        return mapLayout != null && scrollContainer.isShowing(mapLayout);
    }

    public void setMapVisible(boolean value) {
        setListOpen(value, false);
    }

    public void showList() {
        setMapVisible(false);
    }

    /**
     * open means the map section is shown, and the button then offers to go back to the list. An
     * immediate switch draws the markers now. An animated one waits for the scroll to finish,
     * because scheduleMapUpdate does nothing while the map is not showing.
     */
    public void setListOpen(boolean open, boolean immediate) {
        showMapButton.setText(open ? R.string.poka_zlecenia : R.string.poka_map);
        if (open) {
            if (immediate) {
                scheduleMapUpdate(rides);
            } else {
                // This is a one-shot listener. onScrollEndReached removes it before drawing.
                scrollContainer.setOnScrollEnd(this::onScrollEndReached);
            }
        }
        scrollContainer.post(() -> applyScrollState(open, immediate));
    }

    @Override
    public void f(n mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    @Override
    public void b(a0 style) {
        // The flag is set before the marker-manager check, so drawMarkers is gated only by the
        // style having loaded.
        mapReady = true;
        // These image names are the ones the symbols in drawMarkers refer to, so a rename must
        // change both places.
        style.a("car-image", BitmapFactory.decodeResource(H(), R.drawable.car_location));
        style.a("my-location-image", BitmapFactory.decodeResource(H(), R.drawable.my_location));

        if (mapFragment.getMarkerManager() == null) return;
        mapFragment.getMarkerManager().w(true);
        mapFragment.getMarkerManager().x(true);
    }

    void drawMarkers(List<Assignment> rides) {
        if (!T() || mapFragment.getMarkerManager() == null || !mapReady) return;

        // The details panel follows the ride chosen by pickTopOrder, and that ride is also the one
        // the call button dials.
        showRideDetails(MonitorService.pickTopOrder(rides));

        ArrayList<LatLng> znaczniki = new ArrayList<>();
        for (Assignment ride : rides) {
            // Rides without a position get no marker and do not affect the camera bounds.
            if (ride.hasPosition()) {
                LatLng position = ride.getPosition();
                o symbol = new o().d(position).c("car-image");
                mapFragment.getMarkerManager().d(symbol);
                znaczniki.add(position);
            }
        }

        if (myLocation != null) {
            o symbol = new o().d(myLocation).c("my-location-image");
            mapFragment.getMarkerManager().d(symbol);
            znaczniki.add(myLocation);
        }

        LatLngBounds bounds = buildBounds(znaczniki, 0.005);
        // The padding here must match the values passed to the camera update below.
        if (bounds != null && mapFragment.fitsPadding(80, 160, 80, 20)) {
            com.mapbox.mapboxsdk.camera.a_2 cameraUpdate = com.mapbox.mapboxsdk.camera.b_2.b(bounds, 80, 160, 80, 20);
            mapboxMap.e(cameraUpdate);
        }
    }

    private void onScrollEndReached() {
        scrollContainer.setOnScrollEnd(null);
        scheduleMapUpdate(rides);
    }

    private void applyScrollState(boolean open, boolean immediate) {
        scrollContainer.scrollToSection(open ? mapLayout : listLayout, immediate);
    }

    // Bounds around all points; a side narrower than minDistance is widened. The corners are added to coords.
    private LatLngBounds buildBounds(List<LatLng> coords, double minDistance) {
        // With no points there are no bounds, and the caller then leaves the camera where it is.
        if (coords.size() == 0) return null;

        // min and max are changed in place below, so they are built as new objects and
        // coords.get(0) itself is not altered.
        LatLng min = new LatLng(coords.get(0));
        LatLng max = new LatLng(coords.get(0));

        for (LatLng point : coords) {
            min.j(Math.min(min.g(), point.g()));
            min.k(Math.min(min.h(), point.h()));
            max.j(Math.max(max.g(), point.g()));
            max.k(Math.max(max.h(), point.h()));
        }

        double latitudeDiff = Math.abs(min.g() - max.g());
        double longitudeDiff = Math.abs(min.h() - max.h());

        // Each side moves out by minDistance minus half the current span, so the final span is
        // exactly 2 * minDistance. With a span of 0.002 and minDistance 0.005, each side moves by
        // 0.004 and the span becomes 0.010. A single point gets 0.005 on each side.
        if (latitudeDiff < minDistance) {
            double difference = minDistance - latitudeDiff / 2;
            min = new LatLng(min.g() - difference, min.h());
            max = new LatLng(max.g() + difference, max.h());
        }

        if (longitudeDiff < minDistance) {
            double difference = minDistance - longitudeDiff / 2;
            min = new LatLng(min.g(), min.h() - difference);
            max = new LatLng(max.g(), max.h() + difference);
        }

        // The widened corners are added to the list so the builder covers them as well as the real
        // points.
        coords.add(min);
        coords.add(max);
        LatLngBounds.b_2 boundsBuilder = new LatLngBounds.b_2();
        boundsBuilder.c(coords);
        return boundsBuilder.a();
    }

    private void showRideDetails(Assignment ride) {
        // The ride is stored before the view checks, so onCallClicked uses it even when the labels
        // cannot be updated.
        selectedRide = ride;
        if (!T() || travelTimeView == null || carView == null) return;
        if (ride == null) {
            travelTimeView.setText("?");
            carView.setText("?");
            callButton.setVisibility(View.GONE);
        } else {
            // Without an assigned driver the car and time labels keep whatever they showed before.
            if (ride.hasDriverAssigned()) {
                carView.setText(TextUtils.isEmpty(ride.getCar()) ? "?" : ride.getCar());
                travelTimeView.setText(!TextUtils.isEmpty(ride.getExpectedArrival()) ? ride.getExpectedArrival() : "?");
            }
            // A waiting status replaces the arrival time, even when a driver is assigned.
            if (ride.getStatus() == Assignment.AssignmentStatus.CZEKA) travelTimeView.setText(R.string.kurs_czeka);
            callButton.setVisibility(AppConfig.get(u()).callingEnabled && !TextUtils.isEmpty(ride.getPhone()) ? View.VISIBLE : View.GONE);
        }
    }

    private void onShowMapClicked(View v) {
        setMapVisible(!isMapShown());
    }

    private void onCallClicked(View v) {
        if (selectedRide != null) {
            // Dialing is offered only for a number that belongs to exactly one ride. A number
            // shared by several rides shows the message dialog instead.
            if (getPhoneNumbers().contains(selectedRide.getPhone())) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", selectedRide.getPhone(), null));
                x1(intent);
            } else {
                new androidx.appcompat.app.d_2.a_2(u())
                        .o(R.string.nazwa_aplikacji)
                        .g(R.string.komunikat_te_same_numery)
                        .m(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .r();
            }
        }
    }

    public Set<String> getPhoneNumbers() {
        return collectUniquePhones(rides);
    }

    // Phone numbers that occur in exactly one ride.
    public static Set<String> collectUniquePhones(List<Assignment> rides) {
        // The value records whether the number was already seen. For phones A, B, A the map ends
        // as A=true, B=false, so only B is returned. Null rides and empty numbers are skipped.
        Map<String, Boolean> unikatowi = new TreeMap<>();

        for (Assignment ride : rides) {
            if (ride != null && !TextUtils.isEmpty(ride.getPhone()))
                unikatowi.put(ride.getPhone(), unikatowi.containsKey(ride.getPhone()));
        }

        Set<String> result = new TreeSet<>();

        for (Map.Entry<String, Boolean> element : unikatowi.entrySet()) {
            if (!element.getValue()) result.add(element.getKey());
        }

        return result;
    }

    @Override
    public void C0() {
        super.C0();
        f.a.a_2.c("onResume: ");
        if (getMainActivity().getMonitorService() != null)
            setRides(getMainActivity().getMonitorService().getOrders());
        if (!PermissionUtils.hasLocationPermission(u())) return;
        // Earlier registrations are removed first, so repeated resumes do not add this listener
        // twice.
        locationManager.removeUpdates(this);
        // Updates are requested from both GPS and network at a 15 ms minimum interval and a 20 m
        // minimum distance. Without location permission no updates are requested and myLocation
        // keeps its restored value.
        locationManager.requestLocationUpdates("gps", 15, 20, this);
        locationManager.requestLocationUpdates("network", 15, 20, this);
    }

    @Override
    public void x0() {
        super.x0();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (u() == null) return;
        f.a.a_2.c("Location changed%s", ("Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude()));
        myLocation = new LatLng(location);
        // The ride list is re-applied so the map is redrawn with the new own-location marker.
        if (getMainActivity().getMonitorService() != null)
            setRides(getMainActivity().getMonitorService().getOrders());
    }

    @Override
    public void onProviderDisabled(String provider) {
        f.a.a_2.c("onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        f.a.a_2.c("onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        f.a.a_2.c("onStatusChanged " + provider + " " + status);
    }

    public GlownaActivity getMainActivity() {
        // This returns null when the fragment is hosted by any other activity.
        return n() instanceof GlownaActivity ? (GlownaActivity) n() : null;
    }

    private void scheduleMapUpdate(List<Assignment> rides) {
        // This does nothing until the map object has arrived and the map section is visible. Rides
        // that arrive while the list is showing are drawn when the map is next opened.
        if (mapboxMap == null || mapFragment == null || !isMapShown()) return;
        mapLayout.postDelayed(() -> drawMapItems(rides), 0);
    }

    private void drawMapItems(List<Assignment> rides) {
        if (mapFragment.getMarkerManager() != null) mapFragment.getMarkerManager().e();
        drawMarkers(rides);
    }

    /**
     * The adapter wraps this same list, so it is refilled in place rather than replaced.
     */
    public void setRides(List<Assignment> newItems) {
        rides.clear();
        rides.addAll(newItems);
        if (rideAdapter != null) rideAdapter.notifyDataSetChanged();
        scheduleMapUpdate(newItems);
    }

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

            if (ride != null) {
                holder.statusText.setText(ride.getStatus().getLabel());
                holder.addressText.setText(ride.getAddress());
                holder.carText.setVisibility(ride.getCar().length() > 0 ? View.VISIBLE : View.GONE);
                holder.carText.setText(N(R.string.samochod) + ": " + ride.getCar());
                holder.pickupTimeText.setVisibility(ride.getPickupTime().length() > 0 ? View.VISIBLE : View.GONE);
                holder.pickupTimeText.setText(N(R.string.czas_podjazdu) + ": " + ride.getPickupTime());
                holder.arrivalTimeText.setVisibility(ride.getExpectedArrival().length() > 0 ? View.VISIBLE : View.GONE);
                holder.arrivalTimeText.setText(N(R.string.spodziewana_godzina_przybycia) + ": " + ride.getExpectedArrival());
                holder.requirementsText.setVisibility(ride.getRequirements().length() > 0 ? View.VISIBLE : View.GONE);
                holder.requirementsText.setText(N(R.string.wymagania) + ": " + ride.getRequirements());

                // Listeners are set on every bind because rows are recycled, and each closure must
                // capture the ride currently shown in the row.
                View.OnClickListener toggle = v -> holder.infoPanel.setVisibility(holder.infoPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                holder.lineButton.setOnClickListener(toggle);
                holder.infoButton.setOnClickListener(toggle);
                holder.cancelButton.setOnClickListener(v -> showCancelConfirm(ride, v));
                holder.callDriverButton.setVisibility(AppConfig.get(getContext()).callingEnabled && !TextUtils.isEmpty(ride.getPhone()) ? View.VISIBLE : View.GONE);
                holder.callDriverButton.setOnClickListener(v -> callDriver(ride, v));
            }

            return convertView;
        }

        private void callDriver(Assignment ride, View view) {
            if (getPhoneNumbers().contains(ride.getPhone())) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", ride.getPhone(), null));
                x1(intent);
            } else {
                new androidx.appcompat.app.d_2.a_2(getContext())
                        .o(R.string.nazwa_aplikacji)
                        .g(R.string.komunikat_te_same_numery)
                        .m(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .r();
            }
        }

        private void showCancelConfirm(Assignment ride, View view) {
            androidx.appcompat.app.d_2.a_2 dialog = new androidx.appcompat.app.d_2.a_2(getContext());
            dialog
                    .o(android.R.string.cancel)
                    .g(R.string.potwierdzenie_anulowania)
                    .i(android.R.string.cancel, (dialog1, which) -> dialog1.cancel())
                    .m(android.R.string.ok, (dialog1, which) -> cancelRide(view, ride, dialog1, which));

            dialog.r();
        }

        private void cancelRide(View view, Assignment ride, DialogInterface dialog, int which) {
            // Only one cancellation runs at a time. Confirming again while one is in flight just
            // closes the dialog.
            if (cancelTask == null) {
                // The button stays disabled until the task finishes or is cancelled.
                view.setClickable(false);
                view.setEnabled(false);
                cancelTask = new CancelRideTask(ride.getId(), accountStore.getCredentials(), view);
                cancelTask.execute(new Void[0]);
            }
            dialog.cancel();
        }
    }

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
            String url = AppUtils.getBaseUrl(account) + "mobile/anuluj";
            ArrayList<Pair<String, Object>> queryParams = this.buildRequestParams();
            String json = HttpUtils.post(url, HttpUtils.buildQuery(queryParams));
            return JsonUtils.parseObject(json);
        }

        private ArrayList<Pair<String, Object>> buildRequestParams() {
            ArrayList<Pair<String, Object>> queryParams = new ArrayList<>();
            queryParams.add(new Pair<>("klucz", Integer.toString(TextHelper.generateRandomCode())));
            queryParams.add(new Pair<>("aplikacja", Integer.toString(AppConfig.get(ActiveRideFragment.this.u()).getAppId())));
            queryParams.add(new Pair<>("glowneHaslo", account.getMainPassword()));
            queryParams.add(new Pair<>("id", Long.toString(rideId)));
            return queryParams;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            if (ActiveRideFragment.this.T()) {
                // A null result is shown as a connection error.
                if (result == null) {
                    new SnackbarUtils.SnackbarBuilder(Snackbar.Y(ActiveRideFragment.this.P(), R.string.error_internet_conneciton, Snackbar.LENGTH_LONG))
                            .withContext(ActiveRideFragment.this.u())
                            .show();
                } else {
                    // A missing or JSON-null "error" field counts as a successful cancellation.
                    if (result.isNull("error")) {
                        new SnackbarUtils.SnackbarBuilder(Snackbar.Y(ActiveRideFragment.this.P(), R.string.anulowanie_ok, Snackbar.LENGTH_LONG))
                                .withContext(ActiveRideFragment.this.u())
                                .show();

                        Intent intent = new Intent(ActiveRideFragment.this.u(), MonitorService.class);
                        intent.putExtra("Action", "updateNone");
                        b.g.e.a_2.f(ActiveRideFragment.this.u(), intent);
                    } else {
                        String error = result.optString("error");
                        switch (error) {
                            case "12":
                                new SnackbarUtils.SnackbarBuilder(Snackbar.Y(ActiveRideFragment.this.P(), R.string.anulowanie_11_zadzwon, Snackbar.LENGTH_LONG))
                                        .withContext(ActiveRideFragment.this.u())
                                        .show();
                                break;
                            case "11":
                                new SnackbarUtils.SnackbarBuilder(Snackbar.Y(ActiveRideFragment.this.P(), R.string.anulowanie_11_nie_mozna, Snackbar.LENGTH_LONG))
                                        .withContext(ActiveRideFragment.this.u())
                                        .show();
                                break;
                            case "10":
                                new SnackbarUtils.SnackbarBuilder(Snackbar.Y(ActiveRideFragment.this.P(), R.string.anulowanie_10_zakonczone, Snackbar.LENGTH_LONG))
                                        .withContext(ActiveRideFragment.this.u())
                                        .show();
                                break;
                            case "1":
                                // Error "1" stops the monitoring worker instead of showing a
                                // message.
                                stopMonitoring();
                                break;
                            default:
                                new SnackbarUtils.SnackbarBuilder(Snackbar.Y(ActiveRideFragment.this.P(), R.string.error_default, Snackbar.LENGTH_LONG)).withContext(ActiveRideFragment.this.u())
                                        .show();
                                break;
                        }
                    }
                }
            }

            // The task slot is cleared and the button re-enabled whatever the outcome, including
            // when no message was shown.
            cancelTask = null;
            button.setClickable(true);
            button.setEnabled(true);
        }

        @Override
        protected void onCancelled() {
            // Cancellation releases the slot and the button just as completion does, so later
            // cancels are not blocked.
            cancelTask = null;
            button.setClickable(true);
            button.setEnabled(true);
        }
    }

    void stopMonitoring() {
        MonitorService.stopWorker(u());
    }
}
