package com.rallerix.booking;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A quote request: the start order (its address, name, notes, requirements and corporations)
 * and the destination address, posted to "mobile/wycena".
 */
public class TripDestination {

    private Order orderDetails;
    private String city;
    private String street;
    private String houseNumber;

    /**
     * The destination is left empty, so hasAddress is false.
     */
    public TripDestination(Order order) {
        this.orderDetails = order;
        this.city = "";
        this.street = "";
        this.houseNumber = "";
    }

    /**
     * Name, notes and requirements come from the destination form and replace those of the order.
     */
    public TripDestination(Order orderDetails, String notes, String clientName, ArrayList<Integer> requirements,
                           String city, String street, String houseNumber) {
        this(new Order(orderDetails.getStreet(), orderDetails.getHouseNumber(), orderDetails.getCity(), notes,
                clientName, requirements, orderDetails.getDeadline(), orderDetails.getCorporationIds()));
        this.city = city;
        this.street = street;
        this.houseNumber = houseNumber;
    }

    public static TripDestination fromJson(JSONObject json) throws JSONException {
        TripDestination destination = new TripDestination(Order.fromJson(json.getJSONObject("zamowienie")));
        destination.city = json.optString("miasto");
        destination.street = json.optString("ulica");
        destination.houseNumber = json.optString("nrDomu");
        return destination;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("zamowienie", orderDetails.toJson());
        json.put("miasto", city);
        json.put("ulica", street);
        json.put("nrDomu", houseNumber);
        return json;
    }

    public Order getOrderDetails() {
        return orderDetails;
    }

    /**
     * Replaces the start order and keeps the destination.
     */
    public void setOrder(Order order) {
        this.orderDetails = order;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getFullAddress() {
        return StreetAddress.formatFull(city, street, houseNumber);
    }

    /**
     * The start address, shown as the start of the trip.
     */
    public String getStartAddress() {
        return orderDetails.getFullAddress();
    }

    public boolean hasAddress() {
        return street.length() > 0;
    }
}
