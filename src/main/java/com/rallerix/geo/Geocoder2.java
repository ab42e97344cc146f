package com.rallerix.geo;

import com.rallerix.AppUtils;
import com.rallerix.booking.Credentials;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.TextHelper;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Forward geocoding on the company server ("mobile/geo/wspolrzedne"). Blocking: callers run it off
 * the main thread.
 */
public class Geocoder2 {

    /**
     * Street and number may be empty: the server then answers the street's or the city's point.
     * Returns null when nothing is found or there is no connection.
     */
    public static Coordinates geocode(Credentials credentials, String city, String street, String houseNumber) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("miasto", city);
        args.put("ulica", street);
        args.put("numerDomu", houseNumber);
        JSONObject result = request(credentials, "mobile/geo/wspolrzedne", args);
        double latitude = JsonUtils.optDouble(result, "szerGeogr", Double.NaN);
        double longitude = JsonUtils.optDouble(result, "dlGeogr", Double.NaN);
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return null;
        }
        return new Coordinates(latitude, longitude);
    }

    /**
     * GET on the server of the credentials, with the key and the token added to the arguments.
     * Returns the answer's "result" object, or null on an error code (e.g. "BRAK", nothing found)
     * or no connection. The lists are read by {@link #requestAnswer}.
     */
    static JSONObject request(Credentials credentials, String path, HashMap<String, Object> args) {
        JSONObject answer = requestAnswer(credentials, path, args);
        return answer == null ? null : answer.optJSONObject("result");
    }

    static JSONObject requestAnswer(Credentials credentials, String path, HashMap<String, Object> args) {
        args.put("klucz", Integer.toString(TextHelper.generateRandomCode()));
        args.put("glowneHaslo", credentials != null ? credentials.getEffectiveToken() : null);
        String url = HttpUtils.appendQueryMap(AppUtils.getApiBaseUrl(credentials) + path, args);
        JSONObject answer = JsonUtils.parseJsonObject(HttpUtils.httpGet(url));
        if (answer == null || !answer.isNull("error")) {
            return null;
        }
        return answer;
    }
}
