package com.rallerix.booking;

import android.content.Context;
import android.location.Location;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of "listaMiast": a city with its coordinates, and the companies serving it once
 * grouped.
 */
public class ServiceArea {

    private int areaId;
    private String name;
    private double latitude;
    private double longitude;
    private ArrayList<TaxiCompany> companies = new ArrayList<>();

    private ServiceArea(int areaId, String name, double latitude, double longitude) {
        this.areaId = areaId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Cities keyed by id, with no companies yet.
     */
    public static HashMap<Integer, ServiceArea> mapFromJson(JSONArray array) {
        HashMap<Integer, ServiceArea> areas = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            ServiceArea area = new ServiceArea(json.optInt("id"), json.optString("nazwa"),
                    json.optDouble("szerGeogr", 0.0), json.optDouble("dlGeogr", 0.0));
            areas.put(area.areaId, area);
        }
        return areas;
    }

    /**
     * Adds each company to the city of its area id and returns the cities that got at least one,
     * sorted by name. Companies of an unknown city are left out.
     */
    public static ArrayList<ServiceArea> groupByArea(HashMap<Integer, ServiceArea> areas, ArrayList<TaxiCompany> companies) {
        ArrayList<ServiceArea> result = new ArrayList<>();
        for (TaxiCompany company : companies) {
            ServiceArea area = areas.get(company.getAreaId());
            if (area == null) continue;
            if (area.companies.isEmpty()) result.add(area);
            area.companies.add(company);
        }
        Collections.sort(result, new SelectedAreaComparator(new ArrayList<>()));
        return result;
    }

    /**
     * Like groupByArea, with favourite cities first and, in each city, favourite corporations
     * first.
     */
    public static ArrayList<ServiceArea> groupByAreaSorted(HashMap<Integer, ServiceArea> areas, ArrayList<TaxiCompany> companies,
                                                          ArrayList<Integer> favoriteCityIds, ArrayList<Integer> favoriteRealIds) {
        ArrayList<ServiceArea> result = groupByArea(areas, companies);
        for (ServiceArea area : result)
            Collections.sort(area.companies, new TaxiCompany.PreferredLocationComparator(favoriteRealIds));
        Collections.sort(result, new SelectedAreaComparator(favoriteCityIds));
        return result;
    }

    public int getAreaId() {
        return areaId;
    }

    public String getName() {
        return name;
    }

    public boolean hasIdIn(List<Integer> ids) {
        return ids.contains(areaId);
    }

    /**
     * Distance in metres from the city's point to the location.
     */
    public double distanceTo(Location location) {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }

    public List<TaxiCompany> getCompanies() {
        return companies;
    }

    /**
     * How many of the city's companies have a real id in the list.
     */
    public int countCompanies(List<Integer> realIds) {
        int count = 0;
        for (TaxiCompany company : companies)
            if (company.isRealIdIn(realIds)) count++;
        return count;
    }

    /**
     * Favourite cities first, then by name.
     */
    public static class SelectedAreaComparator implements Comparator<ServiceArea> {

        private ArrayList<Integer> favoriteCityIds;

        public SelectedAreaComparator(ArrayList<Integer> favoriteCityIds) {
            this.favoriteCityIds = favoriteCityIds;
        }

        @Override
        public int compare(ServiceArea a, ServiceArea b) {
            boolean aFavorite = a.hasIdIn(favoriteCityIds);
            boolean bFavorite = b.hasIdIn(favoriteCityIds);
            if (aFavorite != bFavorite)
                return aFavorite ? -1 : 1;
            return a.getName().compareTo(b.getName());
        }
    }

    /**
     * Base of the city lists. Subclasses draw the rows. selectedIds (favourite corporations) and
     * favoriteIds (favourite cities) are the callers' own lists, kept by reference; chosenIds are the
     * expanded rows.
     */
    public static class ServiceAreaAdapter extends ArrayAdapter<ServiceArea> {

        private ArrayList<Integer> selectedIds;
        private ArrayList<Integer> favoriteIds;
        private ArrayList<Integer> chosenIds = new ArrayList<>();

        public ServiceAreaAdapter(Context context, List<ServiceArea> areas, ArrayList<Integer> selectedIds,
                                  ArrayList<Integer> favoriteIds) {
            super(context, 0, areas);
            this.selectedIds = selectedIds;
            this.favoriteIds = favoriteIds;
        }

        /**
         * Shows each row of the adapter in the container, replacing what it held.
         */
        public static void syncViews(LinearLayout container, ArrayAdapter<?> adapter) {
            container.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++)
                container.addView(adapter.getView(i, null, container));
        }

        public ArrayList<Integer> getChosenIds() {
            return chosenIds;
        }

        public void setChosenIds(ArrayList<Integer> chosenIds) {
            this.chosenIds = chosenIds;
            notifyDataSetChanged();
        }

        /**
         * Expands a collapsed row and collapses an expanded one.
         */
        public void toggleChosen(int areaId) {
            if (chosenIds.contains(areaId)) chosenIds.remove((Object) areaId);
            else chosenIds.add(areaId);
            notifyDataSetChanged();
        }

        /**
         * Expands the row; other expanded rows stay expanded.
         */
        public void choose(int areaId) {
            if (!chosenIds.contains(areaId)) chosenIds.add(areaId);
            notifyDataSetChanged();
        }

        public ArrayList<Integer> getFavoriteIds() {
            return favoriteIds;
        }

        public ArrayList<Integer> getSelectedIds() {
            return selectedIds;
        }

        public Collection<TaxiCompany> companiesOf(ServiceArea area) {
            return area.getCompanies();
        }
    }
}
