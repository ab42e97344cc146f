package com.rallerix.geo;

import com.rallerix.booking.Credentials;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * How many streets a city has, from the company server ("mobile/geo/ileUlic"). Blocking: callers
 * run it off the main thread.
 */
public class StreetCounter {

    /**
     * Returns null when the city is unknown or there is no connection.
     */
    public static Integer countStreets(Credentials credentials, String city) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("miasto", city);
        JSONObject result = Geocoder2.request(credentials, "mobile/geo/ileUlic", args);
        if (result == null || result.isNull("ileUlic")) {
            return null;
        }
        return result.optInt("ileUlic");
    }
}
