/*
 * Shows a list of service areas from stored data, each expandable to its taxi companies, and lets
 * the user star areas and companies as favourites. The lists are built from AppPreferences in
 * onCreateView, refilled in place by reloadData, and written back in onPause. The favourite ID
 * lists are shared by reference between the fragment, the area adapter and each company adapter,
 * so a toggle in any row is seen by all of them. A one-shot location fix picks the nearest area,
 * or is held in locationPending until reloadData runs if the data has not downloaded yet.
 */
package com.rallerix;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.rallerix.booking.ServiceArea;
import com.rallerix.booking.ServiceArea.SelectedAreaComparator;
import com.rallerix.booking.ServiceArea.ServiceAreaAdapter;
import com.rallerix.booking.TaxiCompany;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.LocationUtils;
import com.rallerix.tools.PermissionUtils;

import timber.log.Timber;

import pl.rallerix.wicar.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;

/**
 * Implements LocationListener to receive the one-shot fixes requested in onActivityCreated.
 */
public class FavoritesFragment extends Fragment implements LocationListener {

    /**
     * Set when a fix arrives before the data is downloaded; reloadData consumes it and resets it.
     */
    private boolean locationPending;
    /**
     * Most recent fix, kept so reloadData can apply it once the data arrives.
     */
    private Location lastLocation;

    private AppPreferences favoritesStore;

    /**
     * Area list shown by cityAdapter; reloadData refills this same instance rather than replacing
     * it, since the adapter was built on it.
     */
    private ArrayList<ServiceArea> cities;
    private ArrayList<TaxiCompany> corporations;
    /**
     * Areas keyed by ID, parsed from the stored city list; cities is grouped from this map.
     */
    private HashMap<Integer, ServiceArea> citiesById;
    private CityAdapter cityAdapter;

    /**
     * Same instance as the adapter's favourite list; toggleCityFavorite changes it in place and
     * onPause saves it.
     */
    private ArrayList<Integer> favoriteCityIds;
    /**
     * Handed to CityAdapter and to every CorporationAdapter as favoriteIds, so an add or remove
     * here shows in every row.
     */
    private ArrayList<Integer> favoriteCorporationIds;
    /**
     * IDs that get the "new" badge; reassigned on reload and read through this field on each bind
     * by both adapters.
     */
    private ArrayList<Integer> newCorporationIds;

    private LocationManager locationManager;

    private LinearLayout listContainer;
    private ProgressBar progressBar;
    private ListView listView;
    private MenuItem favoriteMenuItem;

    /**
     * When every company is already a favourite it clears the list; otherwise it adds each
     * company's real ID that exists and is not yet listed, so no duplicate is added. The flag
     * passed to the menu matches what !areAllFavorite() would now return for a non-empty company
     * list.
     */
    private void applyFavoritesChange(boolean allFavorite, DialogInterface dialog, int which) {
        if (allFavorite) {
            favoriteCorporationIds.clear();
        } else {
            for (TaxiCompany company : corporations)
                if (company.hasRealId() && !company.isRealIdIn(favoriteCorporationIds))
                    favoriteCorporationIds.add(company.getRealId());
        }
        cityAdapter.notifyDataSetChanged();
        updateFavoriteMenu(allFavorite);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.d("onSaveInstanceState: %s", cityAdapter.getChosenIds());
        // Saves the expanded areas as a JSON array string under "onValues"; onActivityCreated
        // reads it back with "[]" as the default.
        outState.putString("onValues", JsonUtils.toJsonArray(cityAdapter.getChosenIds()).toString());
        super.onSaveInstanceState(outState);
    }

    void showFavoritesDialog() {
        // Computed once when the dialog opens, so the message and the action on OK agree.
        final boolean allFavorite = areAllFavorite();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ulubione_korporacje)
                .setMessage(allFavorite ?
                        R.string.potwierdzenie_ulubione_korporacje_none :
                        R.string.potwierdzenie_ulubione_korporacje_all)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applyFavoritesChange(allFavorite, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Stops at the first company whose real ID is not listed; for example, three companies with
     * the second one missing return false after two checks. An empty company list returns true.
     */
    boolean areAllFavorite() {
        boolean allFavorite = true;
        for (TaxiCompany company : corporations) {
            if (company.isRealIdIn(favoriteCorporationIds)) continue;
            allFavorite = false;
            break;
        }
        return allFavorite;
    }

    /**
     * Returns null when hosted by any other activity.
     */
    public GlownaActivity getMainActivity() {
        if (getActivity() instanceof GlownaActivity)
            return (GlownaActivity) getActivity();
        return null;
    }

    /**
     * Runs only while attached. The lists are cleared and refilled because the adapters hold
     * references to them. citiesById and corporations are rebuilt before they are grouped into
     * cities. The pending fix is applied after the notify, so the nearest area is found in the
     * fresh list. The spinner is hidden even when not attached.
     */
    public void reloadData() {
        if (isAdded()) {
            citiesById.clear();
            citiesById.putAll(ServiceArea.mapFromJson(favoritesStore.getCityList()));
            corporations.clear();
            corporations.addAll(TaxiCompany.parseByRealId(favoritesStore.getCorporationList(), true));
            cities.clear();
            cities.addAll(ServiceArea.groupByAreaSorted(citiesById, corporations, favoriteCityIds, favoriteCorporationIds));

            newCorporationIds = favoritesStore.getIdsToShow();

            cityAdapter.notifyDataSetChanged();
            if (locationPending && lastLocation != null)
                selectNearestCity(lastLocation);
            locationPending = false;
        }
        showProgress(false);
    }

    /**
     * true shows the filled star and the "_all" title; callers pass true when not every company is
     * a favourite. Before the menu is inflated the item is null and nothing changes.
     */
    void updateFavoriteMenu(boolean favorite) {
        if (favoriteMenuItem == null) return;
        favoriteMenuItem.setIcon(favorite ?
                R.drawable.ic_star_actionbartext_48dp :
                R.drawable.ic_star_empty_white_48dp);
        favoriteMenuItem.setTitle(favorite ?
                R.string.ulubione_korporacje_all :
                R.string.ulubione_korporacje_none);
    }

    /**
     * Does nothing until onCreateView has found both views; otherwise exactly one of list and
     * spinner is visible.
     */
    void showProgress(boolean show) {
        if (listContainer == null || progressBar == null) return;
        listContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A linear scan for the smallest distanceTo. The first area is always taken as the start, so
     * any non-empty list gives an index; distances 5, 3 and 7 give index 1. That area is then
     * marked chosen and scrolled to. Nothing happens for an empty list or before the list view
     * exists.
     */
    public void selectNearestCity(Location location) {
        int nearest = -1;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < cities.size(); i++) {
            double distance = cities.get(i).distanceTo(location);
            if (nearest == -1 || distance < minDistance) {
                nearest = i;
                minDistance = distance;
            }
        }
        if (nearest >= 0 && listView != null) {
            cityAdapter.choose(cityAdapter.getItem(nearest).getAreaId());
            listView.setSelection(nearest);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner stays up until the activity reports the data downloaded; reloadData hides it
        // later.
        showProgress(!getMainActivity().isDataDownloaded());

        // Only a fresh start asks for a location; on restore, the expanded areas come back from
        // the saved state instead.
        if (savedInstanceState == null) {
            // Without location permission it returns here, so the menu update at the end is
            // skipped too.
            if (!PermissionUtils.hasLocationPermission(getContext()))
                return;

            Location lastLocation = LocationUtils.getLastKnownLocation(locationManager);
            if (lastLocation != null) {
                onLocationChanged(lastLocation);
            } else {
                // Removing first keeps repeated calls from stacking listeners. A fix from either
                // provider reaches onLocationChanged, which removes both requests.
                locationManager.removeUpdates(this);
                locationManager.requestSingleUpdate(NETWORK_PROVIDER, this, null);
                locationManager.requestSingleUpdate(PASSIVE_PROVIDER, this, null);
            }
        } else {
            Timber.d("onActivityCreated: %s", savedInstanceState.getString("onValues", "[]"));
            cityAdapter.setChosenIds(JsonUtils.parseIntList(savedInstanceState.getString("onValues", "[]")));
        }
        updateFavoriteMenu(!areAllFavorite());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the store exists when the lists are read there.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        favoritesStore = new AppPreferences(getContext());
        locationPending = false;
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_glowna_ulubione_korporacje, menu);
        // Kept so updateFavoriteMenu can change its icon and title later.
        favoriteMenuItem = menu.findItem(R.id.action_polub);
        // Starts with the "all" state until the view has read the favourites; after that, and on
        // a toggle, the state follows them.
        updateFavoriteMenu(corporations == null || !areAllFavorite());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ulubione_korporacje, container, false);
        listContainer = root.findViewById(R.id.listaView);
        progressBar = root.findViewById(R.id.zadzwon_progress);
        listView = root.findViewById(R.id.lista_korporacji);

        // The favourites are read first because the grouping below takes them as input.
        favoriteCityIds = favoritesStore.getFavoriteCities();
        favoriteCorporationIds = favoritesStore.getFavoriteCorporations();

        citiesById = ServiceArea.mapFromJson(favoritesStore.getCityList());
        corporations = TaxiCompany.parseByRealId(favoritesStore.getCorporationList(), true);
        newCorporationIds = favoritesStore.getIdsToShow();
        cities = ServiceArea.groupByAreaSorted(citiesById, corporations, favoriteCityIds, favoriteCorporationIds);

        // The adapter receives the same list instances the fragment mutates, so later in-place
        // changes reach it without new arguments.
        cityAdapter = new CityAdapter(getContext(), cities, favoriteCorporationIds, favoriteCityIds);
        ((ListView) root.findViewById(R.id.lista_korporacji)).setAdapter(cityAdapter);
        ((ListView) root.findViewById(R.id.lista_korporacji)).setEmptyView(root.findViewById(R.id.info_brak));

        return root;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Callbacks can still arrive after the fragment has detached; with no context there is
        // nothing to update.
        if (getContext() == null) return;

        String theLocation = "Latitude: " + location.getLatitude()
                + " Longitude: " + location.getLongitude();
        Timber.d("Location changed%s", theLocation);

        lastLocation = location;
        // Until the data is downloaded, the nearest city is selected later in reloadData()
        if (getMainActivity().isDataDownloaded()) {
            selectNearestCity(location);
        } else {
            locationPending = true;
        }
        // Cancels both one-shot requests after the first fix, so a later answer from the other
        // provider is not processed.
        locationManager.removeUpdates(this);
    }

    /**
     * Required by LocationListener; only logs.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Timber.d("onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.d("onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Timber.d("onStatusChanged %s %s", provider, status);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns the superclass result even when the item was handled here.
        if (item.getItemId() == R.id.action_polub) {
            showFavoritesDialog();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // No fixes are delivered while paused.
        locationManager.removeUpdates(this);

        // Persists on every pause: the favourite companies the adapter reports, the favourite
        // areas, and an empty list of IDs to show, which clears the new badges for next time. The
        // navigation badge is then cleared.
        AppPreferences.PreferencesEditor preferences = favoritesStore.edit();
        preferences.setFavoriteCorporations(cityAdapter.getSelectedIds());
        preferences.setFavoriteCities(cityAdapter.getFavoriteIds());
        preferences.setIdsToShow(new ArrayList<>());
        preferences.commit();

        getMainActivity().setNavigationBadge(R.id.nav_ulubione_korporacje, null);
    }

    /**
     * Area rows, each of which can expand to show its companies through a nested
     * CorporationAdapter.
     */
    private class CityAdapter extends ServiceAreaAdapter {

        CityAdapter(@NonNull Context context, @NonNull List<ServiceArea> cities, ArrayList<Integer> selectedIds, ArrayList<Integer> favoriteIds) {
            super(context, cities, selectedIds, favoriteIds);
        }

        /**
         * Adds or removes the area ID, re-sorts with a SelectedAreaComparator built on the updated
         * list, and rebinds. Integer.valueOf makes remove match by value rather than by index. The
         * icon is set from the state before the toggle.
         */
        private void toggleCityFavorite(final ServiceArea city, CityViewHolder holder, View view) {
            boolean areaIsFavorite = city.hasIdIn(favoriteCityIds);
            if (areaIsFavorite) {
                favoriteCityIds.remove(Integer.valueOf(city.getAreaId()));
            } else {
                favoriteCityIds.add(city.getAreaId());
            }
            holder.favoriteButton.setImageResource(areaIsFavorite ?
                    R.drawable.ic_favorite_border_black_48dp :
                    R.drawable.ic_favorite_black_48dp);
            sort(new SelectedAreaComparator(favoriteCityIds));
            notifyDataSetChanged();
        }

        /**
         * Toggles whether the area is chosen; the next bind shows or hides its company panel.
         */
        private void openCityDetails(final ServiceArea city, View view) {
            toggleChosen(city.getAreaId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ServiceArea city = getItem(position);

            CityViewHolder holder;
            // Each new row gets its own company adapter and an observer, so any change in it
            // refreshes the row's company views through syncViews. The city given here is only the
            // first one bound; setCity replaces it when a chosen row is bound.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_miasto, parent, false);
                holder = new CityViewHolder();
                holder.newBadge = convertView.findViewById(R.id.nowe);
                holder.nameText = convertView.findViewById(R.id.nazwa);
                holder.corporationsHeader = convertView.findViewById(R.id.linijkaButton);
                holder.favoriteButton = convertView.findViewById(R.id.ulubione_button);
                holder.corporationsContainer = convertView.findViewById(R.id.miejsceNaKorporacje);
                holder.corporationAdapter = new CorporationAdapter(getContext(), new ArrayList<>(), favoriteCorporationIds, city, this);
                holder.corporationAdapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        holder.refresh();
                    }
                });
                convertView.setTag(holder);
            } else holder = (CityViewHolder) convertView.getTag();

            if (city != null) {
                holder.newBadge.setVisibility(hasNewCorporation(city) ? View.VISIBLE : View.GONE);
                holder.nameText.setText(city.getName());
                holder.favoriteButton.setImageResource(city.hasIdIn(favoriteCityIds) ?
                        R.drawable.ic_favorite_black_48dp :
                        R.drawable.ic_favorite_border_black_48dp);

                // Listeners are set on every bind, because a recycled row would otherwise act on
                // the area it showed before.
                holder.favoriteButton.setOnClickListener(v -> toggleCityFavorite(city, holder, v));
                holder.corporationsHeader.setOnClickListener(v -> openCityDetails(city, v));

                // Only chosen areas refill their company adapter; a collapsed row leaves it as it
                // was.
                boolean chosen = getChosenIds().contains(city.getAreaId());
                holder.corporationsContainer.setVisibility(chosen ? View.VISIBLE : View.GONE);
                if (chosen) {
                    holder.corporationAdapter.setCity(city);
                    holder.corporationAdapter.clear();
                    holder.corporationAdapter.addAll(companiesOf(city));
                    holder.refresh();
                }
            }

            return convertView;
        }

        /**
         * True when any company of the area has its company ID, not the real ID used for
         * favourites, in newCorporationIds. An area without companies gives false.
         */
        boolean hasNewCorporation(ServiceArea city) {
            for (TaxiCompany corporation : city.getCompanies()) {
                if (newCorporationIds.contains(corporation.getCompanyId())) {
                    return true;
                }
            }
            return false;
        }

        private class CityViewHolder {
            TextView newBadge;
            TextView nameText;
            LinearLayout corporationsHeader;
            ImageView favoriteButton;
            LinearLayout corporationsContainer;
            CorporationAdapter corporationAdapter;

            void refresh() {
                syncViews(corporationsContainer, corporationAdapter);
            }
        }
    }

    /**
     * Company rows inside an expanded area; favoriteIds is the fragment's list of favourite
     * companies.
     */
    private class CorporationAdapter extends ArrayAdapter<TaxiCompany> {
        private ServiceArea city;
        private ArrayList<Integer> favoriteIds;
        /**
         * Set only by the five-argument constructor; when present, a company toggle also rebinds
         * the area list.
         */
        private CityAdapter cityAdapter = null;

        CorporationAdapter(Context context, List<TaxiCompany> companies, ArrayList<Integer> favIds, ServiceArea city) {
            super(context, 0, companies);
            favoriteIds = favIds;
            this.city = city;
        }

        CorporationAdapter(Context context, List<TaxiCompany> companies, ArrayList<Integer> favIds, ServiceArea city, CityAdapter adapter) {
            this(context, companies, favIds, city);
            cityAdapter = adapter;
        }

        public void setCity(ServiceArea city) {
            this.city = city;
        }

        /**
         * Sorts the area's own company list in place with PreferredLocationComparator over the
         * favourites; does nothing without an area.
         */
        void sortCorporations() {
            if (city != null)
                Collections.sort(city.getCompanies(), new TaxiCompany.PreferredLocationComparator(favoriteIds));
        }

        /**
         * The same add or remove as the area toggle, keyed by real ID. The area list is then
         * rebound, so the chosen row refills its companies from the re-sorted list, and the menu
         * follows the new state.
         */
        private void toggleCorporationFavorite(final TaxiCompany corporation, CorporationViewHolder holder, View view) {
            boolean corporationIsFavorite = corporation.isRealIdIn(favoriteIds);
            if (corporationIsFavorite) {
                favoriteIds.remove(Integer.valueOf(corporation.getRealId()));
            } else {
                favoriteIds.add(corporation.getRealId());
            }
            holder.favoriteButton.setImageResource(corporationIsFavorite ?
                    R.drawable.ic_star_empty_48dp :
                    R.drawable.ic_star_black_48dp);
            sortCorporations();
            notifyDataSetChanged();
            if (cityAdapter != null)
                cityAdapter.notifyDataSetChanged();
            updateFavoriteMenu(!areAllFavorite());
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaxiCompany corporation = getItem(position);

            CorporationViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_korporacje_ulubione, parent, false);
                holder = new CorporationViewHolder();
                holder.newBadge = convertView.findViewById(R.id.nowe);
                holder.nameText = convertView.findViewById(R.id.nazwa);
                holder.favoriteButton = convertView.findViewById(R.id.ulubione_button);
                convertView.setTag(holder);
            } else holder = (CorporationViewHolder) convertView.getTag();

            if (corporation != null) {
                // The badge is matched by company ID, while the star below is matched by real ID.
                holder.newBadge.setVisibility(newCorporationIds.contains(corporation.getCompanyId()) ? View.VISIBLE : View.GONE);
                holder.nameText.setText(corporation.getName());
                holder.favoriteButton.setImageResource(corporation.isRealIdIn(favoriteIds) ?
                        R.drawable.ic_star_black_48dp :
                        R.drawable.ic_star_empty_48dp);

                // Set on every bind, so a recycled row toggles the company it now shows.
                holder.favoriteButton.setOnClickListener(v -> toggleCorporationFavorite(corporation, holder, v));
            }
            return convertView;
        }

        private class CorporationViewHolder {
            TextView newBadge;
            TextView nameText;
            ImageView favoriteButton;
        }
    }
}
