package com.rallerix.booking;

import com.rallerix.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trip of the history, stored as a JSON array under "przejazdy".
 */
public class SavedRequest {

    private Order order;
    private double value;
    private Date date;

    public SavedRequest(Order order, double value, Date date) {
        this.order = order;
        this.value = value;
        this.date = date;
    }

    /**
     * A trip that fails to serialize is left out.
     */
    public static String serialize(ArrayList<SavedRequest> trips) {
        JSONArray array = new JSONArray();
        for (SavedRequest trip : trips) {
            try {
                JSONObject json = new JSONObject();
                json.put("zamowienie", trip.order.toJson());
                json.put("wartosc", trip.value);
                json.put("data", trip.date.getTime());
                array.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * Invalid text gives the trips read before the error; "[]" gives an empty list.
     */
    public static ArrayList<SavedRequest> deserialize(String text) {
        ArrayList<SavedRequest> trips = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                trips.add(new SavedRequest(Order.fromJson(json.getJSONObject("zamowienie")),
                        json.optDouble("wartosc", 0.0), new Date(json.optLong("data"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trips;
    }

    public String getAddressText() {
        return order.getFullAddress();
    }

    /**
     * When the taxi was wanted: the order's deadline, or the time the trip was saved.
     */
    public String getRequiredByText() {
        return AppUtils.dateTimeFormat.format(order.hasDeadline() ? order.getDeadline() : date);
    }

    public Order getOrder() {
        return order;
    }

    /**
     * The same order is the same trip, whenever it was saved.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SavedRequest)) return false;
        return order.equals(((SavedRequest) o).order);
    }
}
