package com.rallerix.geo;

import com.rallerix.booking.Credentials;
import com.rallerix.tools.JsonUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reverse geocoding on the company server ("mobile/geo/adres"): the nearest known address to a
 * point. Blocking: callers run it off the main thread.
 */
public class ReverseGeocoder {

    /**
     * Returns null when no address is near the point or there is no connection.
     */
    public static AddressResult reverseGeocode(Credentials credentials, double latitude, double longitude) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("szerGeogr", latitude);
        args.put("dlGeogr", longitude);
        JSONObject result = Geocoder2.request(credentials, "mobile/geo/adres", args);
        if (result == null) {
            return null;
        }
        return new AddressResult(JsonUtils.optString(result, "ulica", ""),
                JsonUtils.optString(result, "numerDomu", ""), JsonUtils.optString(result, "miasto", ""));
    }
}
