package com.rallerix.booking;

import com.rallerix.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of "listaKorporacji": a corporation in one city. companyId identifies the entry; realId
 * is the corporation's id in the ordering system (0 or missing for a phone-only company), so one
 * realId may appear in several cities.
 */
public class TaxiCompany {

    private int companyId;
    private int realId;
    private int areaId;
    private String name;
    private String telephone;
    private double kmPrice;
    private double nightKmPrice;

    private TaxiCompany(int companyId, int realId, int areaId, String name, String telephone,
                        double kmPrice, double nightKmPrice) {
        this.companyId = companyId;
        this.realId = realId;
        this.areaId = areaId;
        this.name = name;
        this.telephone = telephone;
        this.kmPrice = kmPrice;
        this.nightKmPrice = nightKmPrice;
    }

    private static TaxiCompany fromJson(JSONObject json) {
        return new TaxiCompany(json.optInt("id"), json.optInt("idKorporacji", 0), json.optInt("idMiasta"),
                json.optString("nazwa"), json.optString("telefon"),
                json.optDouble("cenaKmDzienna", 0.0), json.optDouble("cenaKmNocna", 0.0));
    }

    /**
     * With onlyWithRealId, phone-only companies are left out.
     */
    public static ArrayList<TaxiCompany> parseByRealId(JSONArray array, boolean onlyWithRealId) {
        ArrayList<TaxiCompany> companies = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            TaxiCompany company = fromJson(array.optJSONObject(i));
            if (!onlyWithRealId || company.hasRealId())
                companies.add(company);
        }
        return companies;
    }

    /**
     * Only the entries of the given corporations (by real id), in every city they serve.
     */
    public static ArrayList<TaxiCompany> parseByLocations(JSONArray array, ArrayList<Integer> ids) {
        ArrayList<TaxiCompany> companies = new ArrayList<>();
        for (TaxiCompany company : parseByRealId(array, true))
            if (company.isRealIdIn(ids))
                companies.add(company);
        return companies;
    }

    public static boolean containsId(int realId, List<TaxiCompany> companies) {
        for (TaxiCompany company : companies)
            if (company.getRealId() == realId) return true;
        return false;
    }

    public static List<String> namesOf(List<TaxiCompany> companies) {
        List<String> names = new ArrayList<>();
        for (TaxiCompany company : companies)
            names.add(company.getName());
        return names;
    }

    public int getCompanyId() {
        return companyId;
    }

    public int getRealId() {
        return realId;
    }

    public boolean hasRealId() {
        return realId > 0;
    }

    public boolean isRealIdIn(List<Integer> ids) {
        return ids.contains(realId);
    }

    /**
     * The id of the city (service area) this entry belongs to.
     */
    public int getAreaId() {
        return areaId;
    }

    public String getName() {
        return name;
    }

    public String getTelephone() {
        return telephone;
    }

    /**
     * Day price per km with the Polish locale, e.g. "2,40 zł/km".
     */
    public String formatKmPrice() {
        return String.format(AppUtils.polishLocale, "%.2f zł/km", kmPrice);
    }

    public String formatNightKmPrice() {
        return String.format(AppUtils.polishLocale, "%.2f zł/km", nightKmPrice);
    }

    /**
     * Favourite corporations (by real id) first, then by name.
     */
    public static class PreferredLocationComparator implements Comparator<TaxiCompany> {

        private ArrayList<Integer> favoriteRealIds;

        public PreferredLocationComparator(ArrayList<Integer> favoriteRealIds) {
            this.favoriteRealIds = favoriteRealIds;
        }

        @Override
        public int compare(TaxiCompany a, TaxiCompany b) {
            boolean aFavorite = a.isRealIdIn(favoriteRealIds);
            boolean bFavorite = b.isRealIdIn(favoriteRealIds);
            if (aFavorite != bFavorite)
                return aFavorite ? -1 : 1;
            return a.getName().compareTo(b.getName());
        }
    }
}
