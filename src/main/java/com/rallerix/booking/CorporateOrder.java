/*
 * Extends a plain order with the chosen company, a trip duration in minutes, a company name and an
 * optional pricing text. fromJsonCorporate parses the shared fields through Order.fromJson and
 * copies them into a new object through the public constructor. toCorporateJson writes the same
 * extra keys back on top of Order.toJson, so the two round-trip.
 */
package com.rallerix.booking;

import com.rallerix.AppUtils;
import com.rallerix.tools.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CorporateOrder extends Order {

    private int corporationId;
    private int durationMinutes;
    private String corporationName;
    private String pricing;

    private CorporateOrder(String street, String houseNumber, String city, String notes, String clientName,
                           ArrayList<Integer> requirements, Date deadline, ArrayList<Integer> corporationIds,
                           int corporationId, int durationMinutes, String corporationName, String pricing) {
        super(street, houseNumber, city, notes, clientName, requirements, deadline, corporationIds);
        this.corporationId = corporationId;
        this.durationMinutes = durationMinutes;
        this.corporationName = corporationName;
        this.pricing = pricing;
    }

    /**
     * "wycena" defaults to null, not an empty string, so hasPricing is false when the key is
     * missing.
     */
    public static CorporateOrder fromJsonCorporate(JSONObject json) {
        Order order = Order.fromJson(json);
        int corporationId = json.optInt("idKorporacji");
        int durationMinutes = json.optInt("czasWMin");
        String corporationName = JsonUtils.optString(json, "nazwaKorporacji", "");
        String pricing = JsonUtils.optString(json, "wycena", null);
        return new CorporateOrder(order, corporationId, durationMinutes, corporationName, pricing);
    }

    public void setCorporationName(String corporationName) {
        this.corporationName = corporationName;
    }

    public boolean hasPricing() {
        return pricing != null;
    }

    public CorporateOrder(Order order, int corporationId, int durationMinutes, String corporationName) {
        this(order, corporationId, durationMinutes, corporationName, null);
    }

    /**
     * Copies each base field through the getters, and the private constructor passes them on to
     * the Order constructor, which trims the strings.
     */
    public CorporateOrder(Order order, int corporationId, int durationMinutes, String corporationName, String pricing) {
        this(order.getStreet(), order.getHouseNumber(), order.getCity(), order.getNotes(), order.getClientName(),
                order.getRequirements(), order.getDeadline(), order.getCorporationIds(),
                corporationId, durationMinutes, corporationName, pricing);
    }

    /**
     * Matches on getRealId and returns the first hit, or an empty string when no company matches.
     */
    public String findCorporationName(List<TaxiCompany> corps) {
        for (TaxiCompany corp : corps) if (corp.getRealId() == corporationId) return corp.getName();
        return "";
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public int getCorporationId() {
        return corporationId;
    }

    /**
     * With org.json, putting a null pricing removes the key, so a missing pricing reads back as
     * null through fromJsonCorporate.
     */
    public JSONObject toCorporateJson() throws JSONException {
        JSONObject json = toJson();
        json.put("idKorporacji", corporationId);
        json.put("czasWMin", durationMinutes);
        json.put("nazwaKorporacji", corporationName);
        json.put("wycena", pricing);
        return json;
    }

    /**
     * Adds the duration to the current time and formats it; 15 minutes gives 15 × 60 × 1000 =
     * 900000 ms after now.
     */
    public String formatArrivalTime() {
        Calendar now = GregorianCalendar.getInstance();
        return AppUtils.timeFormat.format(new Date(now.getTimeInMillis() + getDurationMinutes() * 60 * 1000));
    }

    public String getCorporationName() {
        return corporationName;
    }

    /**
     * Passes this order, 0.0 and the current time to SavedRequest.
     */
    public SavedRequest createTrip() {
        return new SavedRequest(this, 0.0, GregorianCalendar.getInstance().getTime());
    }

    public String getPricing() {
        return pricing;
    }

    public boolean hasCorporationName() {
        return corporationName != null && corporationName.length() > 0;
    }

}
