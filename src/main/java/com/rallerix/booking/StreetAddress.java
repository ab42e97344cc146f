package com.rallerix.booking;

import android.location.Address;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address with its map point, e.g. a favourite address. featureName is the name the user gave
 * it and may be null.
 */
public class StreetAddress {

    private String street;
    private String houseNumber;
    private String city;
    private String featureName;
    private LatLng latLng;

    public StreetAddress(String street, String houseNumber, String city, LatLng latLng) {
        this.street = street;
        this.houseNumber = houseNumber;
        this.city = city;
        this.latLng = latLng;
    }

    /**
     * From an Android Geocoder result: thoroughfare, sub-thoroughfare and locality, with its
     * feature name.
     */
    public StreetAddress(Address address, LatLng latLng) {
        this(address.getThoroughfare(), address.getSubThoroughfare(), address.getLocality(), latLng);
        this.featureName = address.getFeatureName();
    }

    /**
     * Returns null when the text is not an address written by toJson.
     */
    public static StreetAddress parseJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            StreetAddress address = new StreetAddress(json.optString("ulica"), json.optString("nrDomu"),
                    json.optString("miasto"), new LatLng(json.getDouble("szerGeogr"), json.getDouble("dlGeogr")));
            address.featureName = json.isNull("nazwa") ? null : json.optString("nazwa");
            return address;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ulica", street);
            json.put("nrDomu", houseNumber);
            json.put("miasto", city);
            // A null name removes the key, and parseJson reads it back as null.
            json.put("nazwa", featureName);
            json.put("szerGeogr", latLng.getLatitude());
            json.put("dlGeogr", latLng.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * "street number": an empty or null number leaves only the street.
     */
    public static String formatStreet(String street, String houseNumber) {
        String text = street == null ? "" : street;
        if (houseNumber != null && houseNumber.length() > 0)
            text += " " + houseNumber;
        return text;
    }

    /**
     * "street number, city". Note the argument order: city first.
     */
    public static String formatFull(String city, String street, String houseNumber) {
        String text = formatStreet(street, houseNumber);
        if (city != null && city.length() > 0)
            text = text.length() > 0 ? text + ", " + city : city;
        return text;
    }

    public String getFullAddress() {
        return formatFull(city, street, houseNumber);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getCity() {
        return city;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    /**
     * What the favourites dialog shows: the name, or the full address when there is none.
     */
    @Override
    public String toString() {
        return featureName != null && featureName.length() > 0 ? featureName : getFullAddress();
    }
}
