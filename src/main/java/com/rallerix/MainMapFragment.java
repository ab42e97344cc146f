/*
 * Shows a map whose centre is the pickup point, keeps a favourite address and a marker position in
 * step with it, and fills in the address by reverse geocoding the camera target once the camera
 * stops moving. Location fixes, favourite picks, restored state and finished lookups all go
 * through setMarker, which moves the camera and can set ignoreCameraEvents so the next idle events
 * don't start a lookup that would overwrite the address just chosen. Before onMapReady the map is
 * null, so setMarker only records markerPosition, and onMapReady applies it through cameraHelper.
 * On each resume a background task asks the server for card configuration to decide whether the
 * no-default-payment hint is shown, and pending location updates are removed on pause.
 */
package com.rallerix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.rallerix.booking.Credentials;
import com.rallerix.booking.StreetAddress;
import com.rallerix.geo.AddressResult;
import com.rallerix.geo.ReverseGeocoder;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.ItemListDialogBuilder;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.LocationUtils;
import com.rallerix.tools.MySupportMapBoxFragment;
import com.rallerix.tools.PermissionUtils;
import com.rallerix.tools.SnackbarUtils;
import com.rallerix.tools.TextHelper;

import java.util.HashMap;

import org.json.JSONObject;

import pl.rallerix.wicar.R;

import timber.log.Timber;

/**
 * Fragment zawierający mapę, na którym domyślnie wybrane są współrzędne według ustawień domyślnych.
 * Przy wybraniu adresu ze zdefiniowanych synchronizowane są współrzędne markera i mapy, a po zatrzymaniu
 * kamery adres jest uzupełniany na podstawie współrzędnych.
 */

public class MainMapFragment extends Fragment implements OnMapReadyCallback, LocationListener
{
	/**
	 * Scale of the pin image while a finger is down on the map; ACTION_UP resets it to 1.
	 */
	private static final float PIN_SCALE_FACTOR = 1.1F;
	/**
	 * Request code for the card configuration screen, matched in onActivityResult.
	 */
	private static final int CHOOSE_CARD_REQ_CODE = 101;
	/**
	 * Null until onMapReady; setMarker and onSaveInstanceState check it before touching the
	 * camera.
	 */
	private MapboxMap mapboxMap = null;
	/**
	 * Built from AppConfig in onCreate; withPosition combines a marker position with the
	 * configured camera settings.
	 */
	private AppConfig.CameraPosition cameraHelper;
	/**
	 * Address shown on screen and handed to showOrderAt; set by a favourite pick or a finished
	 * reverse geocode, and saved under "ulubione".
	 */
	private StreetAddress favourite;
	/**
	 * Last point given to setMarker, kept even while the map is not ready so onMapReady can use
	 * it.
	 */
	private LatLng markerPosition;
	private Credentials account;
	/**
	 * Set only in onLocationChanged and passed to showOrderAt alongside the favourite.
	 */
	private LatLng lastLocation;

	private TextView addressView;
	private Button activeTripButton;
	private View activePart;
	private View separatorNext;
	private TextView pickupTimeView;
	private GridLayout addressGrid;
	private TextView messageView;
	private LinearLayout quickTripLayout;
	private View defaultPaymentView;

	/**
	 * Lookup in flight; a newer camera idle cancels it, and onPostExecute clears it.
	 */
	private AddressLookupTask addressTask;
	private LocationManager locationManager;
	/**
	 * Source of the credentials and of the default-payment flag read by CardConfigTask.
	 */
	private GeocodeConfig preferences;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (PermissionUtils.hasLocationPermission(getContext())) {
			Location loc = LocationUtils.getLastKnownLocation(locationManager);
			if (loc != null) {
				onLocationChanged(loc);
			} else {
				// Drops earlier requests first; onLocationChanged removes all of them again, so
				// the first provider to answer decides the position.
				locationManager.removeUpdates(this);
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
				locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The active trip controls show only when the monitor service exists and reports orders.
		final boolean hasOrders = getMainActivity().getMonitorService() != null && getMainActivity().getMonitorService().hasOrders();
		setActiveTripVisible(hasOrders);
		// A new task runs on every resume, so the payment hint follows changes made on the card
		// screen.
		new CardConfigTask().execute();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		Timber.i("onSaveInstanceState");
		LatLng latLng;
		// Without a map there is no camera, so the position comes from markerPosition through
		// cameraHelper; onActivityCreated reads it back from "lat_lon".
		if (mapboxMap == null) {
			latLng = cameraHelper.withPosition(markerPosition).getPosition();
		} else {
			latLng = mapboxMap.getCameraPosition().target;
		}
		savedInstanceState.putParcelable("lat_lon", latLng);

		if (favourite != null) {
			// Stored as a JSON string and restored with StreetAddress.parseJson.
			savedInstanceState.putString("ulubione", favourite.toJson().toString());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	public GlownaActivity getMainActivity()
	{
		// Returns null when the host is not GlownaActivity.
		if (getActivity() instanceof GlownaActivity)
			return (GlownaActivity) getActivity();
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// A fresh start locates the user or asks for permission; a restore reuses the saved
		// position and favourite instead.
		if (savedInstanceState == null) {
			if (PermissionUtils.hasLocationPermission(getContext())) {
				Location loc = LocationUtils.getLastKnownLocation(locationManager);
				if (loc != null) {
					onLocationChanged(loc);
				} else {
					locationManager.removeUpdates(this);
					locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
					locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
					locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
				}
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Explains the need first; OK asks for permission, and the answer arrives in
				// onRequestPermissionsResult.
				new AlertDialog.Builder(getContext())
						.setTitle(R.string.permission_title)
						.setMessage(R.string.permission_localization_needed)
						.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
						.setPositiveButton(android.R.string.ok, (dialog, which) -> onLocationPermissionRequested(dialog, which))
						.show();
			} else {
				requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, 0);
			}
		} else {
			LatLng pos = savedInstanceState.getParcelable("lat_lon");
			if (savedInstanceState.containsKey("ulubione")) {
				StreetAddress fav = StreetAddress.parseJson(savedInstanceState.getString("ulubione"));
				setFavourite(fav);
			}
			// If the map is not ready yet, this only stores markerPosition, which onMapReady then
			// applies.
			setMarker(pos, true, false, AppConfig.ZoomLevel.MAX);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the card screen's result is handled; a cancelled result shows a snackbar anchored
		// to the payment hint.
		if (requestCode == CHOOSE_CARD_REQ_CODE) {
			if (resultCode == Activity.RESULT_CANCELED) {
				if (data != null && data.hasExtra("ERROR_FIELD")) {
					new SnackbarUtils.SnackbarBuilder(Snackbar.make(defaultPaymentView, R.string.error_internet_conneciton, Snackbar.LENGTH_LONG)).applyDefaultStyle(getContext()).show();
				} else {
					new SnackbarUtils.SnackbarBuilder(Snackbar.make(defaultPaymentView, R.string.error_internet_conneciton, Snackbar.LENGTH_LONG)).applyDefaultStyle(getContext()).show();
				}

			}
		}
	}

	@Override
	public void onMapReady(MapboxMap _mapboxMap)
	{
		mapboxMap = _mapboxMap;
		// Applies the position recorded before the map existed, with the zoom cameraHelper
		// chooses.
		AppConfig.CameraPosition cpos = cameraHelper.withPosition(markerPosition);
		setMarker(cpos.getPosition(), true, false, cpos.getZoomLevel());
		// Every camera stop goes to fetchAddressForCamera, which decides from ignoreCameraEvents
		// whether to look up an address.
		mapboxMap.addOnCameraIdleListener(() -> fetchAddressForCamera());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Everything read here is needed before onActivityCreated and onCreateView use the
		// location manager and credentials.
		cameraHelper = AppConfig.getInstance(getContext()).getCameraPosition();
		locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		preferences = new GeocodeConfig(getContext());
		account = preferences.getCredentials();
	}

	// liczba kolejnych zatrzymań kamery, które nie uruchamiają uzupełniania adresu
	private int ignoreCameraEvents = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Mapbox is initialised with the access token before the layout holding the map fragment
		// is inflated.
		Mapbox.getInstance(getContext(), getString(R.string.mapbox_access_token));
		final View root = inflater.inflate(R.layout.fragment_glowna, container, false);

		final MySupportMapBoxFragment mapFragment = (MySupportMapBoxFragment) getChildFragmentManager().findFragmentById(R.id.map);
		mapFragment.setTouchInterceptor(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Any touch clears the suppression, so a stop after a user drag always triggers a
				// lookup.
				ignoreCameraEvents = 0;
				final ImageView image = root.findViewById(R.id.image);
				// Returning false leaves the touch to
				// the map, so panning still works.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showUpdatingAddress();
					image.setScaleX(PIN_SCALE_FACTOR);
					image.setScaleY(PIN_SCALE_FACTOR);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					image.setScaleX(1);
					image.setScaleY(1);
				}
				return false;
			}
		});
		// The map arrives asynchronously in onMapReady.
		mapFragment.getMapAsync(this);

		final FloatingActionButton favouritesButton = root.findViewById(R.id.ulubioneButton);
		favouritesButton.setOnClickListener(v -> showFavouritesDialog(v));

		final FloatingActionButton locationButton = root.findViewById(R.id.gps);
		locationButton.setOnClickListener(v -> locateUser(root, v));

		quickTripLayout = root.findViewById(R.id.szybkiPrzejazd);
		messageView = root.findViewById(R.id.komunikat);
		addressGrid = root.findViewById(R.id.adresGridView);
		// Tapping the address grid and the next button both lead to selectAddress.
		addressGrid.setOnClickListener(v -> selectAddress(v));

		final Button callTaxiButton = root.findViewById(R.id.zadzwon_button);
		callTaxiButton.setOnClickListener(v -> callTaxi(v));
		// The call section is shown only when the configuration enables it.
		root.findViewById(R.id.zadzwon_part).setVisibility(AppConfig.getInstance(getContext()).showCallButton ? View.VISIBLE : View.GONE);

		final Button nextButton = root.findViewById(R.id.dalej_button);
		nextButton.setOnClickListener(v -> selectAddress(v));

		separatorNext = root.findViewById(R.id.separator_aktywny_dalej);
		activePart = root.findViewById(R.id.partAktywny);
		activeTripButton = root.findViewById(R.id.aktywny_przejazd_button);
		activeTripButton.setOnClickListener(v -> continueActiveTrip(v));

		addressView = root.findViewById(R.id.adres);
		pickupTimeView = root.findViewById(R.id.czasPodjazdu);
		defaultPaymentView = root.findViewById(R.id.info_no_default_platnosc);
		// Tapping the payment hint opens the card screen for a result handled in onActivityResult.
		defaultPaymentView.setOnClickListener(v -> openCardConfiguration(v));

		// The updating message stays until a favourite is set.
		showUpdatingAddress();

		return root;
	}

	private void openCardConfiguration(View v)
	{
		final Intent intent = new Intent(getContext(), KartyIKonfiguracjaActivity.class);
		startActivityForResult(intent, CHOOSE_CARD_REQ_CODE);
	}

	void setFavourite(StreetAddress address)
	{
		favourite = address;
		// A null address shows the no-address text instead.
		showAddressText(address == null ? getString(R.string.no_adress) : address.getFullAddress());
	}

	void showAddressText(String text)
	{
		// Views are null before onCreateView, so calls made earlier are ignored.
		if (messageView == null || addressGrid == null)
			return;
		addressView.setText(text);
		messageView.setVisibility(View.GONE);
		addressGrid.setVisibility(View.VISIBLE);
	}

	void showUpdatingAddress()
	{
		if (messageView == null || addressGrid == null)
			return;
		messageView.setText(R.string.update_adress);
		messageView.setVisibility(View.VISIBLE);
		addressGrid.setVisibility(View.GONE);
	}

	public void setActiveTripVisible(boolean visible)
	{
		// Public and callable before the views exist, so it returns quietly until all three are
		// bound.
		if (separatorNext == null || activeTripButton == null || activePart == null)
			return;

		activePart.setVisibility(visible ? View.VISIBLE : View.GONE);
		separatorNext.setVisibility(visible ? View.VISIBLE : View.GONE);
		activeTripButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void showFavouritesDialog(View v)
	{
		// Lists the main activity's favourite addresses; the OK button opens the favourites screen
		// so a new one can be added.
		new ItemListDialogBuilder<StreetAddress>(getContext(), getMainActivity().favoriteAddresses)
				.setItemListener((dialog, info, which) -> onFavouriteChosen(dialog, info, which))
				.setMessage(R.string.brak_zdefiniowanych_adresow)
				.setOkButtonText(R.string.dodaj)
				.setOkListener((dialog, which) -> openFavourites(dialog, which))
				.show();
	}

	private void onFavouriteChosen(DialogInterface dialog, StreetAddress info, int which)
	{
		// Moves with suppression on, so the camera stops after the animation don't replace the
		// chosen favourite with a geocoded one.
		setMarker(info.getLatLng(), true, true, AppConfig.ZoomLevel.MAX);
		setFavourite(info);
	}

	private void openFavourites(DialogInterface dialog, int which)
	{
		// Does nothing once the fragment is detached, because the intent needs a context.
		if (getContext() == null)
			return;
		dialog.cancel();
		startActivity(new Intent(getContext(), UlubioneActivity.class));
	}

	private void continueActiveTrip(View v)
	{
		getMainActivity().showTripSearch();
	}

	private void locateUser(View b, View v)
	{
		if (PermissionUtils.hasLocationPermission(getContext())) {
			// With GPS off, no update is requested; the snackbar can't be swiped away and its
			// action opens the location settings.
			if (!LocationUtils.isGpsEnabled(locationManager)) {
				new SnackbarUtils.SnackbarBuilder(Snackbar.make(v, R.string.gps_disabled, Snackbar.LENGTH_LONG)
						.setAction(R.string.przycisk_ustawnienia_lokalizacji, view -> openLocationSettings(view))
				).applyDefaultStyle(getContext()).setDismissible(false).show();
			} else {
				new SnackbarUtils.SnackbarBuilder(Snackbar.make(b, R.string.szukanie_twojej_lokalizacji, Snackbar.LENGTH_LONG))
						.applyDefaultStyle(getContext())
						.show();
				locationManager.removeUpdates(this);
				// Unlike the startup path, only GPS and network are asked here, not the passive
				// provider.
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
			}
		} else {
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				new AlertDialog.Builder(getContext())
						.setTitle(R.string.permission_title)
						.setMessage(R.string.permission_localization_needed)
						.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
						.setPositiveButton(android.R.string.ok, (dialog, which) -> onLocationRationaleConfirmed(dialog, which))
						.show();
			} else {
				requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, 0);
			}
		}
	}

	private void openLocationSettings(View view)
	{
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	private void onLocationRationaleConfirmed(DialogInterface dialog, int which)
	{
		requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, 0);
	}

	private void onLocationPermissionRequested(DialogInterface dialog, int which)
	{
		requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, 0);
	}

	private void selectAddress(View v)
	{
		// Passes the current favourite, which may be null, together with the last device fix.
		final StreetAddress favourite = this.favourite;
		getMainActivity().showOrderAt(favourite, lastLocation);
	}

	private void callTaxi(View v)
	{
		getMainActivity().dialDriver();
	}

	private void fetchAddressForCamera()
	{
		Timber.i("onCameraIdle: czyNieAktywowacLisenerOdMapy: %s", ignoreCameraEvents);
		// Each suppressed stop uses up one count; e.g. a favourite pick sets 2, so two stops are
		// skipped and the third starts a lookup.
		if (ignoreCameraEvents > 0) {
			ignoreCameraEvents--;
			return;
		}
		if (addressTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so a lookup for an older target
			// can't overwrite the newer one.
			addressTask.cancel(false);
		}
		Timber.i("onCameraIdle: %s", mapboxMap.getCameraPosition().target);
		// The task keeps the target it was made with, so the result is paired with that point.
		addressTask = new AddressLookupTask(mapboxMap.getCameraPosition().target);
		addressTask.execute();
	}

	private void setMarker(LatLng pnt, boolean zoomToLocation, boolean ignoreCameraEvents, AppConfig.ZoomLevel zoomMode)
	{
		Timber.i("setMarkerOn: latlng-%s czyPowiekszyc-%s czyNieAktywowacLisenerOdMapy-%s", pnt, zoomMode, ignoreCameraEvents);
		// Recorded even when the camera isn't moved, so onSaveInstanceState and onMapReady can use
		// it.
		this.markerPosition = pnt;
		if (mapboxMap != null && zoomToLocation) {
			// Set only when the camera is actually animated; 2 makes the next two idle events skip
			// the lookup, and 0 lets the next one run it.
			this.ignoreCameraEvents = ignoreCameraEvents ? 2 : 0;
			// The zoom mode computes the target zoom from the current camera zoom.
			mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pnt, zoomMode.resolveZoom(mapboxMap.getCameraPosition().zoom)));
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// A fix that arrives after the fragment is detached is ignored.
		if (getContext() == null) {
			return;
		}
		Timber.i("Location changed prov: %s lat: %s Long: %s Alt: %s", location.getProvider(), location.getLatitude(), location.getLongitude(), location.getAltitude());
		// Cancels the other pending single updates, so only the first fix moves the map.
		locationManager.removeUpdates(this);
		lastLocation = new LatLng(location);
		setMarker(new LatLng(location), true, false, AppConfig.ZoomLevel.MAX);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Timber.i("onStatusChanged %s %s", provider, status);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		Timber.i("onProviderEnabled");
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		Timber.i("onProviderDisabled%s", provider);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops pending requests so no fix reaches a paused fragment.
		locationManager.removeUpdates(this);
	}

	/**
	 * Decides whether the no-default-payment hint is shown, asking the server only when needed.
	 */
	public class CardConfigTask extends AsyncTask<Void, Void, JSONObject>
	{
		private boolean shouldLoadCard = false;
		private boolean defaultPaymentSet = false;

		CardConfigTask() {}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Read on the main thread before the background call; the hint stays hidden until a
			// response says otherwise.
			defaultPaymentSet = preferences.getBoolean("key_czy_platnosc_domyslna", false);
			// The server is queried only when cards are enabled and no default payment is stored
			// locally; otherwise doInBackground returns null and the hint stays hidden.
			shouldLoadCard = AppConfig.getInstance(getContext()).cardsEnabled && !defaultPaymentSet;
			defaultPaymentView.setVisibility(View.GONE);
		}

		private HashMap<String, Object> buildRequestParams()
		{
			final HashMap<String, Object> paramMap = new HashMap<>();
			// Each request carries a fresh random code next to the app code, account token and
			// corporation id.
			paramMap.put("klucz", Integer.toString(TextHelper.generateRandomCode()));
			paramMap.put("aplikacja", Integer.toString(AppConfig.getInstance(getContext()).getCorporationCode()));
			paramMap.put("glowneHaslo", account.getEffectiveToken());
			paramMap.put("idGlKorp", AppConfig.getInstance(getContext()).findCorporationIdFor(account));
			paramMap.put("time", AppUtils.getRequestDiagnostics(getContext()));

			return paramMap;
		}

		@Override
		protected JSONObject doInBackground(Void... voids)
		{
			if (shouldLoadCard) {
				final String url = AppUtils.getApiBaseUrl(account) + "mobile/wezKartyIKonfig";
				return JsonUtils.parseJsonObject(HttpUtils.httpPost(url, HttpUtils.buildQueryMap(buildRequestParams())));
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject response)
		{
			// The task can finish after the fragment is gone, so views are touched only while it
			// is added.
			if (isAdded()) {
				if (response == null) {
					defaultPaymentView.setVisibility(View.GONE);
				} else if (response.isNull("error")) {
					final JSONObject result = response.optJSONObject("result");
					final int defaultCardId = result.optInt("idDomKartyPlatn", -1);

					// Hint shows only when the server gives no positive default card id, no local
					// default is set, and cards are enabled; e.g. a missing idDomKartyPlatn gives
					// -1 and shows it, while 17 hides it.
					final boolean showDefaultPaymentView = !(defaultCardId > 0 || defaultPaymentSet) && AppConfig.getInstance(getContext()).cardsEnabled;
					defaultPaymentView.setVisibility(showDefaultPaymentView ? View.VISIBLE : View.GONE);
				} else {
					final JSONObject error = response.optJSONObject("error");
					final String errorCode = JsonUtils.optString(error, "kod", "");
					// Error code "10" forces a logout; any other code, or none (empty string),
					// only hides the hint.
					switch (errorCode) {
						case "10":
							MonitorService.forceLogout(getContext());
							break;
						default:
							defaultPaymentView.setVisibility(View.GONE);
					}
				}

			}
		}
	}

	/**
	 * Reverse geocodes one camera target off the main thread and makes the result the current
	 * favourite.
	 */
	private class AddressLookupTask extends AsyncTask<Void, Void, AddressResult>
	{
		private final LatLng position;

		AddressLookupTask(LatLng position)
		{
			this.position = position;
		}

		@Override
		protected AddressResult doInBackground(Void... voids)
		{
			Timber.i("UZUPELNIANIE adressu");
			// Runs on a background thread; a null result leaves the shown address unchanged.
			return ReverseGeocoder.reverseGeocode(account, position.getLatitude(), position.getLongitude());
		}

		@Override
		protected void onPostExecute(AddressResult result)
		{
			if (isAdded()) {
				if (result != null) {
					// The address keeps the looked-up position, so selectAddress orders at the
					// point that was geocoded.
					final StreetAddress address = new StreetAddress(result.getStreet(), result.getHouseNumber(), result.getCity(), position);
					setFavourite(address);
					// Suppression is on here, so the camera move this causes does not start yet
					// another lookup.
					setMarker(position, true, true, AppConfig.ZoomLevel.BRAK_ZMIANY);
				}
			}
			// Cleared even when the fragment is detached, so fetchAddressForCamera won't cancel a
			// finished task.
			addressTask = null;
		}
	}

}
