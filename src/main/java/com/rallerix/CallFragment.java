/*
 * Lists service areas (cities) that expand to show their taxi companies with a dial button,
 * preselects the area nearest the device's location, and switches company prices between day and
 * night rates. reloadData refills cityById, corporations and cities in place, so the CityAdapter
 * built over the same cities list sees new data once notified. A location fix that arrives before
 * the main activity reports its data downloaded is stored and marked pending, and refresh applies
 * it later. Day mode is kept in the dayMode field, the menu item, the inverted switch and the
 * adapter, and updateDayModeViews plus applyDayMode keep them in step. Favorite cities live in a
 * list shared with the adapter and are written back in onPause.
 */
package com.rallerix;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.view.MenuItemCompat;

import com.rallerix.booking.ServiceArea;
import com.rallerix.booking.TaxiCompany;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.LocationUtils;
import com.rallerix.tools.PermissionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Implements LocationListener so the fragment can register itself for single updates; it
 * unregisters after handling the first fix.
 */
public class CallFragment extends Fragment implements LocationListener {

    private MenuItem dayModeItem;

    private ArrayList<ServiceArea> cities;
    /**
     * Keyed by area id and rebuilt from the stored city list on every reloadData.
     */
    private HashMap<Integer, ServiceArea> cityById;

    private ListView listView;
    private CityAdapter cityAdapter;
    private LinearLayout listContainer;
    private ProgressBar progressBar;

    /**
     * The same list object is mutated by CityAdapter.toggleFavorite through CallFragment.this, so
     * sorting and saving see its edits.
     */
    private ArrayList<Integer> favoriteIds;
    private ArrayList<Integer> favoriteCorporationIds;

    /**
     * Location services
     */
    private LocationManager locationManager;
    private Location lastLocation;
    /**
     * Set when a fix arrives before data is downloaded; refresh consumes it and clears it.
     */
    private boolean pendingLocationUpdate;
    /**
     * Its checked state is the inverse of day mode: checked means night.
     */
    private Switch dayModeSwitch;

    /**
     * The switch is checked for night, so the flag is inverted: isChecked true calls
     * applyDayMode(false).
     */
    private void onDayModeChanged(CompoundButton buttonView, boolean isChecked) {
        applyDayMode(!isChecked);
    }

    /**
     * Preferences
     */
    private AppPreferences preferences;

    /**
     * Stays true until onActivityCreated sets it from the clock or from saved state.
     */
    private boolean dayMode = true;

    private ArrayList<TaxiCompany> corporations;

    /**
     * Collections are cleared and refilled rather than reassigned, because the adapter holds the
     * cities list by reference; this requires onCreateView to have created them first. When a main
     * corporation is configured, companies are limited to the ids returned for the stored
     * credentials; otherwise they are parsed by real id. Cities are then grouped and sorted using
     * both favorite lists.
     */
    private void reloadData() {
        cityById.clear();
        cityById.putAll(ServiceArea.mapFromJson(preferences.getCityList()));
        corporations.clear();
        ArrayList<TaxiCompany> availableCorporations = AppConfig.getInstance(getContext()).hasMainCorporation() ?
                TaxiCompany.parseByLocations(preferences.getCorporationList(),
                        AppConfig.getInstance(getContext()).getCorporationIdsFor(preferences.getCredentials())) :
                TaxiCompany.parseByRealId(preferences.getCorporationList(), false);
        corporations.addAll(availableCorporations);
        cities.clear();
        cities.addAll(ServiceArea.groupByAreaSorted(cityById, corporations, favoriteIds, favoriteCorporationIds));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Chosen city ids are stored as a JSON array string under "onValues" and restored in onActivityCreated
        // with "[]" as the default.
        Timber.i("onSaveInstanceState: %s", cityAdapter.getChosenIds());
        outState.putString("onValues", JsonUtils.toJsonArray(cityAdapter.getChosenIds()).toString());
        // Read back in onActivityCreated, where isDaytime() is the default if the key is absent.
        outState.putBoolean("czyDzienna", isDayMode());
        super.onSaveInstanceState(outState);
    }

    /**
     * The adapter is created in onCreateView, so before that a mode change only updates the field
     * and views.
     */
    void setAdapterDayMode(boolean isDayMode) {
        if (cityAdapter != null)
            cityAdapter.setDayMode(isDayMode);
    }

    /**
     * Hours 6 through 21 count as day: at 21:59 the hour is 21 (day), at 22:00 it is 22 (night),
     * at 05:59 it is 5 (night).
     */
    boolean isDaytime() {
        Calendar now = GregorianCalendar.getInstance();
        int hours = now.get(GregorianCalendar.HOUR_OF_DAY);
        return 6 <= hours && hours < 22;
    }

    /**
     * Updates the stored flag and menu widgets first, then the adapter, which rebinds its rows.
     */
    void applyDayMode(boolean isDayMode) {
        updateDayModeViews(isDayMode);
        setAdapterDayMode(isDayMode);
    }

    /**
     * Returns null when the host is any other activity.
     */
    public GlownaActivity getMainActivity() {
        if (getActivity() instanceof GlownaActivity)
            return (GlownaActivity) getActivity();
        else
            return null;
    }

    boolean isDayMode() {
        return dayMode;
    }

    /**
     * A location that arrived before the data was downloaded is applied here, once the cities
     * exist. The loading view is hidden even when isAdded() is false.
     */
    public void refresh() {
        if (isAdded()) {
            reloadData();
            cityAdapter.notifyDataSetChanged();
            if (pendingLocationUpdate && lastLocation != null)
                selectNearestCity(lastLocation);
            // Cleared even when no location was applied, so a later refresh does not reselect.
            pendingLocationUpdate = false;
        }
        setLoading(false);
    }

    /**
     * Either widget may be null before the options menu exists; only the field changes then, and
     * onCreateOptionsMenu reapplies it.
     */
    void updateDayModeViews(boolean isDayMode) {
        if (dayModeItem != null)
            dayModeItem.setChecked(isDayMode);
        if (dayModeSwitch != null)
            dayModeSwitch.setChecked(!isDayMode);
        dayMode = isDayMode;
    }

    /**
     * Does nothing until onCreateView has found both views.
     */
    void setLoading(boolean enabled) {
        if (listContainer != null && progressBar != null) {
            listContainer.setVisibility(enabled ? View.GONE : View.VISIBLE);
            progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Linear search for the nearest area; the index == -1 test makes the first city win even if
     * its distance is not below MAX_VALUE, and ties keep the earlier city. Example: distances 5,
     * 2, 2 select index 1. An empty list leaves index at -1 and nothing is chosen.
     */
    public void selectNearestCity(Location location) {
        double bestDistance = Double.MAX_VALUE;
        int index = -1;
        for (int i = 0; i < cities.size(); i++) {
            ServiceArea city = cities.get(i);
            double distance = city.distanceTo(location);
            if (index == -1 || distance < bestDistance) {
                bestDistance = distance;
                index = i;
            }
        }
        if (index >= 0 && listView != null) {
            // The index from cities is used on the adapter, which was built over the same list.
            cityAdapter.choose(cityAdapter.getItem(index).getAreaId());
            listView.setSelection(index);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar stays until the main activity has its data; refresh hides it.
        setLoading(!getMainActivity().isDataDownloaded());
        if (savedInstanceState == null) {
            // Day mode comes from the clock before the permission check, which returns early.
            updateDayModeViews(isDaytime());
            if (!PermissionUtils.hasLocationPermission(getContext())) return;
            Location mostAccurateLocation =
                    LocationUtils.getLastKnownLocation(locationManager);
            if (mostAccurateLocation != null)
                onLocationChanged(mostAccurateLocation);
            else {
                // Unregistering first stops the fragment from being registered more than once.
                locationManager.removeUpdates(this);
                locationManager.requestSingleUpdate("network", this, null);
                locationManager.requestSingleUpdate("passive", this, null);
            }
        } else {
            Timber.i("onActivityCreated: %s", savedInstanceState.getString("onValues", "[]"));
            // The "[]" default gives an empty chosen list when the key is missing.
            cityAdapter.setChosenIds(JsonUtils.parseIntList(savedInstanceState.getString("onValues", "[]")));
            updateDayModeViews(savedInstanceState.getBoolean("czyDzienna", isDaytime()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are needed by onActivityCreated, onPause and reloadData, which all run later.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        preferences = new AppPreferences(getContext());
        pendingLocationUpdate = false;
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(pl.rallerix.wicar.R.menu.menu_glowna_zadzwon, menu);
        dayModeItem = menu.findItem(pl.rallerix.wicar.R.id.action_switch_czy_dzienna);
        // If the item has no action view, the switch stays null and the mode is changed only
        // through onOptionsItemSelected.
        View view = MenuItemCompat.getActionView(dayModeItem);
        if (view != null) {
            dayModeSwitch = (Switch) view.findViewById(pl.rallerix.wicar.R.id.czy_nocna);
            dayModeSwitch.setOnCheckedChangeListener((compoundButton, b) ->
                    onDayModeChanged(compoundButton, b));
        }
        // Brings the newly created menu item and switch in line with the current field.
        updateDayModeViews(dayMode);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View fragment = inflater.inflate(pl.rallerix.wicar.R.layout.fragment_zadzwon, container, false);
        listContainer = (LinearLayout) fragment.findViewById(pl.rallerix.wicar.R.id.listaView);
        progressBar = (ProgressBar) fragment.findViewById(pl.rallerix.wicar.R.id.zadzwon_progress);

        listView = (ListView) fragment.findViewById(pl.rallerix.wicar.R.id.lista_korporacji);
        // favoriteIds is the same list the city adapter edits, so the favorites saved in onPause
        // include changes from toggleFavorite.
        favoriteIds = preferences.getFavoriteCities();
        favoriteCorporationIds = preferences.getFavoriteCorporations();

        // New collections are made on every view creation and then filled by reloadData.
        cityById = new HashMap<>();
        corporations = new ArrayList<>();
        cities = new ArrayList<>();

        reloadData();

        // The adapter receives the fragment's own cities and favorite lists, not copies, so edits
        // on either side are shared.
        cityAdapter = new CityAdapter(getContext(), cities, favoriteCorporationIds, favoriteIds,
                isDayMode());
        listView.setAdapter(cityAdapter);
        listView.setEmptyView(fragment.findViewById(pl.rallerix.wicar.R.id.info_brak));
        return fragment;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after the fragment has detached are ignored.
        if (getContext() == null)
            return;
        Timber.i("Location changed%s", "Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude());
        lastLocation = location;
        // Without downloaded data there are no cities to pick from, so the choice waits for
        // refresh.
        if (getMainActivity().isDataDownloaded())
            selectNearestCity(location);
        else pendingLocationUpdate = true;
        // Unregistering after the first fix limits handling to one location per request.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Timber.i("onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.i("onProviderEnabled");

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Timber.i("onStatusChanged " + provider + ' ' + status);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == pl.rallerix.wicar.R.id.action_switch_czy_dzienna) {
            // Flips the stored mode on each tap of the menu item.
            applyDayMode(!isDayMode());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop while the fragment is paused.
        locationManager.removeUpdates(this);
        // Favorites are written whenever onPause runs, together with stopping location updates.
        AppPreferences.PreferencesEditor editor = preferences.edit();
        // Only favorite cities are written here; favorite corporations are not saved by this
        // method.
        editor.setFavoriteCities(cityAdapter.getFavoriteIds());
        editor.commit();
    }

    /**
     * Lists one city's companies inside a city row; the price shown follows the linked
     * CityAdapter's day mode.
     */
    private class CorporationAdapter extends ArrayAdapter<TaxiCompany> {

        private ArrayList<Integer> favoriteIds;
        private CityAdapter cityAdapter;

        CorporationAdapter(Context context, List<TaxiCompany> objects, ArrayList<Integer> favoriteIds) {
            super(context, 0, objects);
            this.favoriteIds = favoriteIds;
            this.cityAdapter = null;
        }

        CorporationAdapter(Context context, List<TaxiCompany> objects, ArrayList<Integer> favoriteIds,
                           CityAdapter cityAdapter) {
            this(context, objects, favoriteIds);
            this.cityAdapter = cityAdapter;
        }

        /**
         * ACTION_DIAL opens the dialer with the number filled in from a "tel" URI; it does not
         * place the call.
         */
        private void dialCorporation(TaxiCompany company, View src) {
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", company.getTelephone(), null));
            startActivity(intent);
        }

        boolean isDayMode() {
            // With no linked city adapter the day price is used.
            return cityAdapter == null || cityAdapter.isDayMode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CorporationViewHolder holder;
            // Holders are created only for new views; recycled views reuse the holder stored in
            // their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(pl.rallerix.wicar.R.layout.adapter_korporacje, parent, false);
                holder = new CorporationViewHolder();
                holder.nameView = (TextView) convertView.findViewById(pl.rallerix.wicar.R.id.nazwa);
                holder.priceView = (TextView) convertView.findViewById(pl.rallerix.wicar.R.id.cena);
                holder.onlineIndicator = (ImageView) convertView.findViewById(pl.rallerix.wicar.R.id.czy_online);
                holder.callButton = (ImageView) convertView.findViewById(pl.rallerix.wicar.R.id.zadzwon_button);
                convertView.setTag(holder);
            } else holder = (CorporationViewHolder) convertView.getTag();

            TaxiCompany company = getItem(position);
            if (company != null) {
                holder.nameView.setText(company.getName());
                holder.priceView.setText(isDayMode() ? company.formatKmPrice() : company.formatNightKmPrice());
                // The online dot appears only for companies with a real id when no main
                // corporation is configured; it is green when the real id is in favoriteIds (the
                // fragment's favorite corporation ids) and red otherwise.
                boolean showIndicator = company.hasRealId() && !AppConfig.getInstance(getContext()).hasMainCorporation();
                holder.onlineIndicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
                holder.onlineIndicator.setImageResource(company.isRealIdIn(favoriteIds) ?
                        pl.rallerix.wicar.R.drawable.ic_brightness_1_green_24dp :
                        pl.rallerix.wicar.R.drawable.ic_brightness_1_red_24dp);
                // The listener is rebound on every bind so a recycled row dials its current
                // company.
                holder.callButton.setOnClickListener(view -> dialCorporation(company, view));
            }
            return convertView;
        }

        private class CorporationViewHolder {
            TextView nameView;
            TextView priceView;
            ImageView callButton;
            ImageView onlineIndicator;
        }

    }

    /**
     * City rows expand to list their companies when the city is in the chosen ids.
     */
    private class CityAdapter extends ServiceArea.ServiceAreaAdapter {

        private boolean dayMode;

        CityAdapter(Context context, List<ServiceArea> objects, ArrayList<Integer> favoriteCorporationIds,
                    ArrayList<Integer> favoriteIds, boolean isDayMode) {
            super(context, objects, favoriteCorporationIds, favoriteIds);
            dayMode = isDayMode;
        }

        /**
         * The (Object) cast makes remove work by value: removing area id 7 deletes the element 7,
         * not the element at index 7. The list is then re-sorted with the favorite ids and the
         * rows are redrawn.
         */
        private void toggleFavorite(ServiceArea city, CityViewHolder holder, View view) {
            boolean wasFavorite = city.hasIdIn(CallFragment.this.favoriteIds);
            if (wasFavorite) CallFragment.this.favoriteIds.remove((Object) city.getAreaId());
            else CallFragment.this.favoriteIds.add(city.getAreaId());
            // The icon shows the new state: a city that was a favorite gets the border icon.
            holder.favoriteButton.setImageResource(wasFavorite ?
                    pl.rallerix.wicar.R.drawable.ic_favorite_border_black_48dp :
                    pl.rallerix.wicar.R.drawable.ic_favorite_black_48dp);
            sort(new ServiceArea.SelectedAreaComparator(CallFragment.this.favoriteIds));
            notifyDataSetChanged();
        }

        private void onCityClicked(ServiceArea city, View view) {
            toggleChosen(city.getAreaId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder holder;
            ServiceArea city = getItem(position);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(pl.rallerix.wicar.R.layout.adapter_miasto, parent, false);
                holder = new CityViewHolder();
                holder.cityNameView = (TextView) convertView.findViewById(pl.rallerix.wicar.R.id.nazwa);
                holder.lineButton = (LinearLayout) convertView.findViewById(pl.rallerix.wicar.R.id.linijkaButton);
                holder.favoriteButton = (ImageView) convertView.findViewById(pl.rallerix.wicar.R.id.ulubione_button);
                holder.corporationsContainer =
                        (LinearLayout) convertView.findViewById(pl.rallerix.wicar.R.id.miejsceNaKorporacje);
                // Each inflated row owns one company adapter, linked to this adapter for day mode;
                // the observer rebuilds the row's container whenever that adapter's data changes.
                holder.corporationAdapter = new CorporationAdapter(getContext(),
                        new ArrayList<>(), CallFragment.this.favoriteCorporationIds, this);
                // An effectively final copy so the anonymous observer can capture the holder.
                CityViewHolder newHolder = holder;
                holder.corporationAdapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        newHolder.refreshCorporations();
                    }
                });
                convertView.setTag(holder);
            } else holder = (CityViewHolder) convertView.getTag();
            if (city != null) {
                holder.cityNameView.setText(city.getName());
                holder.favoriteButton.setImageResource(city.hasIdIn(CallFragment.this.favoriteIds) ?
                        pl.rallerix.wicar.R.drawable.ic_favorite_black_48dp :
                        pl.rallerix.wicar.R.drawable.ic_favorite_border_black_48dp);
                CityViewHolder finalHolder = holder;
                holder.favoriteButton.setOnClickListener(view -> toggleFavorite(
                        city, finalHolder, view));
                holder.lineButton.setOnClickListener(view -> onCityClicked(city, view));
                // Only chosen cities expand, and only they repopulate their companies, because a
                // recycled row may still hold another city's list.
                boolean selected = getChosenIds().contains(city.getAreaId());
                holder.corporationsContainer.setVisibility(selected ? View.VISIBLE : View.GONE);
                if (selected) {
                    holder.corporationAdapter.clear();
                    holder.corporationAdapter.addAll(companiesOf(city));
                    holder.refreshCorporations();
                }
            }
            return convertView;
        }

        boolean isDayMode() {
            return dayMode;
        }

        /**
         * Notifying rebinds visible rows so their company adapters show the prices for the new
         * mode.
         */
        void setDayMode(boolean dayMode) {
            this.dayMode = dayMode;
            notifyDataSetChanged();
        }

        private class CityViewHolder {
            TextView cityNameView;
            LinearLayout lineButton;
            ImageView favoriteButton;
            LinearLayout corporationsContainer;
            CorporationAdapter corporationAdapter;

            void refreshCorporations() {
                ServiceArea.ServiceAreaAdapter.syncViews(corporationsContainer, corporationAdapter);
            }
        }
    }
}
