/*
 * Holds one taxi company's day and night price for a given trip, built from a JSON object by
 * fromJson, and orders tariffs by price so a sorted list puts the cheapest day price first.
 */
package com.rallerix.booking;

import com.rallerix.tools.JsonUtils;

import org.json.JSONObject;

public class CompanyTariff implements Comparable<CompanyTariff> {

    private TripDestination trip;
    private int corporationId;
    private String corporationName;
    private double dayPrice, nightPrice;
    private String pricing;

    public CompanyTariff(TripDestination trip, int corporationId, String corporationName, double dayPrice, double nightPrice, String pricing) {
        this.trip = trip;
        this.corporationId = corporationId;
        this.corporationName = corporationName;
        this.dayPrice = dayPrice;
        this.nightPrice = nightPrice;
        this.pricing = pricing;
    }

    public static CompanyTariff fromJson(TripDestination trip, JSONObject json) {
        // A missing company id becomes -1 and missing prices become 0.0.
        int corporationId = json.optInt("idKorporacji", -1);
        String corporationName = JsonUtils.optString(json, "nazwaKorporacji", "");
        double dayPrice = json.optDouble("cenaDzienna", 0.0), nightPrice = json.optDouble("cenaNocna", 0.0);
        String pricing = JsonUtils.optString(json, "wycenaDecoded", "");
        return new CompanyTariff(trip, corporationId, corporationName, dayPrice, nightPrice, pricing);
    }

    /**
     * Compares day prices first and falls back to night prices only on a tie, so (10, 12) sorts
     * before (10, 15); tariffs with equal prices compare as 0 whatever their company.
     */
    @Override
    public int compareTo(CompanyTariff another) {
        int result = Double.compare(this.getDayPrice(), another.getDayPrice());
        if (result == 0) {
            result = Double.compare(this.getNightPrice(), another.getNightPrice());
        }
        return result;
    }

    public double getDayPrice() {
        return dayPrice;
    }

    public double getNightPrice() {
        return nightPrice;
    }

    public TripDestination getTrip() {
        return trip;
    }

    public int getCorporationId() {
        return corporationId;
    }

    public String getCorporationName() {
        return corporationName;
    }

    public String getPricing() {
        return pricing;
    }

}
