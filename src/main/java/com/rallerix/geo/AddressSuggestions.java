package com.rallerix.geo;

import com.rallerix.booking.Credentials;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * City and street names starting with the typed text, from the company server
 * ("mobile/geo/miasta", "mobile/geo/ulice"). Blocking: the autocomplete filters call them on their
 * worker thread.
 */
public class AddressSuggestions {

    /**
     * Never null: nothing found or no connection gives an empty list.
     */
    public static List<String> suggestCities(Credentials credentials, String prefix) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("tekst", prefix);
        return names(Geocoder2.requestAnswer(credentials, "mobile/geo/miasta", args));
    }

    /**
     * Streets of the given city. Never null.
     */
    public static List<String> suggestStreets(Credentials credentials, String city, String prefix) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("miasto", city);
        args.put("tekst", prefix);
        return names(Geocoder2.requestAnswer(credentials, "mobile/geo/ulice", args));
    }

    private static List<String> names(JSONObject answer) {
        List<String> names = new ArrayList<>();
        JSONArray result = answer != null ? answer.optJSONArray("result") : null;
        for (int i = 0; result != null && i < result.length(); i++) {
            names.add(result.optString(i));
        }
        return names;
    }
}
