/*
 * Holds a ride request (street, house number, city, notes, client name, optional deadline, company
 * ids and requirement ids) and converts it to and from JSON with matching keys. The constructors
 * trim text, and the copy constructors replace only the company list. Company ids are resolved
 * against a full company list by getCorporations, or one is drawn at random by
 * pickRandomCorporationId.
 */
package com.rallerix.booking;

import com.rallerix.tools.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    public static int REQUIREMENT_KOMBI = 60;
    public static int REQUIREMENT_VAN = 61;
    public static int REQUIREMENT_FOTELIK = 62;

    private String street;
    private String houseNumber;
    private String city;
    private String notes;
    private String clientName;
    private Date deadline;
    private ArrayList<Integer> corporationIds;
    private ArrayList<Integer> requirements;

    public Order(String street, String houseNumber, String city, String notes, String clientName,
                 ArrayList<Integer> requirements, Date deadline, ArrayList<Integer> corporationIds) {
        // Street and city are trimmed with no null check, so they must be non-null; the other text
        // fields turn null into "".
        this.street = street.trim();
        this.houseNumber = houseNumber == null ? "" : houseNumber.trim();
        this.city = city.trim();
        this.notes = notes == null ? "" : notes.trim();
        this.clientName = clientName == null ? "" : clientName.trim();
        this.deadline = deadline;
        this.corporationIds = corporationIds;
        this.requirements = requirements;
    }

    public static Order fromJson(JSONObject json) {
        String street = json.optString("ulica");
        String city = json.optString("miasto");
        String houseNumber = json.optString("nrDomu");
        String notes = json.optString("uwagi");
        String clientName = json.optString("nazwaKlienta");
        // isNull is true both for a missing key and for a JSON null, and either gives a null
        // deadline, which hasDeadline reports as false.
        Date deadline = json.isNull("termin") ? null : new Date(json.optLong("termin"));
        ArrayList<Integer> corporationIds = JsonUtils.toIntList(json.optJSONArray("korporajce"));
        ArrayList<Integer> requirements = JsonUtils.toIntList(json.optJSONArray("wymagania"));
        return new Order(street, houseNumber, city, notes, clientName, requirements, deadline, corporationIds);
    }

    public boolean hasDeadline() {
        return deadline != null;
    }

    public Order(Order order, ArrayList<Integer> corporationIds) {
        this(order.getStreet(), order.getHouseNumber(), order.getCity(), order.getNotes(), order.getClientName(),
                order.getRequirements(), order.getDeadline(), corporationIds);
    }

    public Order(Order order, JSONArray corporationIds) {
        this(order, JsonUtils.toIntList(corporationIds));
    }

    public String getFullAddress() {
        return StreetAddress.formatFull(city, street, houseNumber);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ulica", street);
        json.put("miasto", city);
        json.put("nrDomu", houseNumber);
        json.put("uwagi", notes);
        json.put("nazwaKlienta", clientName);
        // With org.json, putting null removes the key, so an order without a deadline is written
        // without "termin" and reads back with a null deadline.
        json.put("termin", deadline != null ? Long.valueOf(deadline.getTime()) : null);
        json.put("korporajce", JsonUtils.toJsonArray(corporationIds));
        json.put("wymagania", JsonUtils.toJsonArray(requirements));
        return json;
    }

    public String getShortAddress() {
        return StreetAddress.formatStreet(street, houseNumber);
    }

    /**
     * Compares the address, notes, client name and requirement list; the deadline and company ids
     * are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Order)) return false;

        Order order = (Order) o;

        if (city != null ? !city.equals(order.city) : order.city != null) return false;
        if (houseNumber != null ? !houseNumber.equals(order.houseNumber) : order.houseNumber != null)
            return false;
        if (street != null ? !street.equals(order.street) : order.street != null) return false;
        if (notes != null ? !notes.equals(order.notes) : order.notes != null) return false;
        if (clientName != null ? !clientName.equals(order.clientName) : order.clientName != null)
            return false;
        return requirements.equals(order.requirements);

    }

    public ArrayList<Integer> getCorporationIds() {
        return corporationIds;
    }

    public ArrayList<Integer> getRequirements() {
        return requirements;
    }

    public String getCity() {
        return city;
    }

    public String getClientName() {
        return clientName;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    /**
     * Keeps the order of getCorporationIds and takes the first company with a matching real id;
     * ids with no match are skipped, and repeated ids add the company again.
     */
    public ArrayList<TaxiCompany> getCorporations(List<TaxiCompany> allCorps) {
        ArrayList<TaxiCompany> corps = new ArrayList<>();
        for (int id : getCorporationIds())
            for (TaxiCompany corp : allCorps)
                if (id == corp.getRealId()) {
                    corps.add(corp);
                    break;
                }
        return corps;
    }

    /**
     * Math.random is in [0, 1), so the index is always below the size; with three ids, 0.7 gives
     * 2.1 and index 2. An empty list gives -1.
     */
    public int pickRandomCorporationId() {
        return getCorporationIds().size() > 0 ? getCorporationIds().get((int) (Math.random() * getCorporationIds().size())) : -1;
    }

    public Date getDeadline() {
        return deadline;
    }

    public String getStreet() {
        return street;
    }

    public String getNotes() {
        return notes;
    }
}
