/*
 * Reads and writes the app's persistent settings in the default SharedPreferences: the phone
 * number and main password, the server config and its version, the city and corporation lists with
 * their version strings, and favourite ids and addresses. Getters read straight from the store
 * with a default for absent keys, and list values are parsed from stored JSON array text on each
 * call. All writes go through PreferencesEditor, got from edit(), which queues changes on one
 * SharedPreferences.Editor.
 */
package com.rallerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallerix.booking.Credentials;
import com.rallerix.booking.StreetAddress;
import com.rallerix.tools.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored state, in the default SharedPreferences (the settings screen shares them, e.g.
 * "key_nr_tel"). Lists are kept as JSON array text; every getter returns a new object.
 */
public class AppPreferences {

    /**
     * These strings are the names values are saved under on the device; changing one makes its
     * getter fall back to its default for data already stored.
     */
    private static final String KEY_PHONE_NUMBER = "key_nr_tel";
    private static final String KEY_MAIN_PASSWORD = "key_glowne_haslo";
    private static final String KEY_CONFIG = "key_konfig";
    private static final String KEY_CONFIG_VERSION = "key_konfig_wersja";
    private static final String KEY_CITY_LIST = "key_lista_miast";
    private static final String KEY_CORPORATION_LIST = "key_lista_korporacji";
    private static final String KEY_CITY_VERSION = "key_wersja_miast";
    private static final String KEY_CORPORATION_VERSION = "key_wersja_korporacji";
    private static final String KEY_IDS_TO_SHOW = "key_nowe_korporacje";
    private static final String KEY_FAVORITE_CITIES = "key_ulubione_miasta";
    private static final String KEY_FAVORITE_CORPORATIONS = "key_ulubione_korporacje";
    private static final String KEY_FAVORITES = "key_ulubione_adresy";

    private SharedPreferences preferences;

    /**
     * Must not use AppConfig, whose constructor builds one of these.
     */
    public AppPreferences(Context context) {
        // The application context keeps this object from holding on to the activity passed in;
        // every instance reads the same default preferences, so a write through one is seen by the
        // others.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Never null: an unregistered app gets empty values.
     */
    public Credentials getCredentials() {
        // The password is read with the same "" default as the phone number, so an unregistered
        // app yields a Credentials holding two empty strings.
        return new Credentials(getPhoneNumber(), preferences.getString(KEY_MAIN_PASSWORD, ""));
    }

    public String getPhoneNumber() {
        return preferences.getString(KEY_PHONE_NUMBER, "");
    }

    public boolean isRegistered() {
        // Both values must be non-empty; clearing only the password, as MonitorService.forceLogout
        // does, is enough to make this false.
        return getPhoneNumber().length() > 0 && preferences.getString(KEY_MAIN_PASSWORD, "").length() > 0;
    }

    /**
     * The stored server config as JSON object text, "{}" when none is stored.
     */
    public String getConfig() {
        return preferences.getString(KEY_CONFIG, "{}");
    }

    /**
     * 0 when none is stored, which makes the server send the config again.
     */
    public long getConfigVersion() {
        return preferences.getLong(KEY_CONFIG_VERSION, 0);
    }

    public JSONArray getCityList() {
        return getArray(KEY_CITY_LIST);
    }

    public JSONArray getCorporationList() {
        return getArray(KEY_CORPORATION_LIST);
    }

    public String getCityVersion() {
        return preferences.getString(KEY_CITY_VERSION, "");
    }

    public String getCorporationVersion() {
        return preferences.getString(KEY_CORPORATION_VERSION, "");
    }

    /**
     * Company ids of companies new since they were last shown.
     */
    public ArrayList<Integer> getIdsToShow() {
        // The default "[]" makes the first run, before anything is stored, return an empty list.
        return JsonUtils.parseIntList(preferences.getString(KEY_IDS_TO_SHOW, "[]"));
    }

    public ArrayList<Integer> getFavoriteCities() {
        return JsonUtils.parseIntList(preferences.getString(KEY_FAVORITE_CITIES, "[]"));
    }

    /**
     * Real ids of the favourite corporations.
     */
    public ArrayList<Integer> getFavoriteCorporations() {
        return JsonUtils.parseIntList(preferences.getString(KEY_FAVORITE_CORPORATIONS, "[]"));
    }

    /**
     * Favourite addresses; one that cannot be read is left out.
     */
    public ArrayList<StreetAddress> getFavorites() {
        ArrayList<StreetAddress> favorites = new ArrayList<>();
        JSONArray array = getArray(KEY_FAVORITES);
        for (int i = 0; i < array.length(); i++) {
            // optString turns each element back into text whatever form setFavorites put it in; a
            // null from parseJson drops that entry, so the result can be shorter than the stored
            // array.
            StreetAddress address = StreetAddress.parseJson(array.optString(i));
            if (address != null) favorites.add(address);
        }
        return favorites;
    }

    /**
     * Plain access for keys with no wrapper of their own, such as values written by the settings
     * screen.
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public PreferencesEditor edit() {
        // Each call starts a separate editor; changes queued on one are stored only by that
        // editor's commit or apply.
        return new PreferencesEditor(preferences.edit());
    }

    /**
     * Missing or invalid text gives an empty array.
     */
    private JSONArray getArray(String key) {
        try {
            // The default "[]" parses to an empty array; stored text that is not a JSON array
            // lands in the catch.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers therefore never get null and can loop over length() directly.
            return new JSONArray();
        }
    }

    /**
     * Nothing is stored until commit or apply.
     */
    public static class PreferencesEditor {

        private SharedPreferences.Editor editor;

        PreferencesEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void setConfig(JSONObject config) {
            // Stored as object text, which getConfig later returns as is.
            editor.putString(KEY_CONFIG, config.toString());
        }

        public void setConfigVersion(long version) {
            // Kept under its own key; when queued on the same editor as setConfig, one commit or
            // apply stores both together.
            editor.putLong(KEY_CONFIG_VERSION, version);
        }

        public void remove(String key) {
            editor.remove(key);
        }

        public void putString(String key, String value) {
            editor.putString(key, value);
        }

        public void setCityList(JSONArray cities) {
            editor.putString(KEY_CITY_LIST, cities.toString());
        }

        public void setCorporationList(JSONArray corporations) {
            editor.putString(KEY_CORPORATION_LIST, corporations.toString());
        }

        public void setCityVersion(String version) {
            editor.putString(KEY_CITY_VERSION, version);
        }

        public void setCorporationVersion(String version) {
            editor.putString(KEY_CORPORATION_VERSION, version);
        }

        public void setIdsToShow(ArrayList<Integer> ids) {
            // Written as JSON array text, the form getIdsToShow reads back through parseIntList.
            editor.putString(KEY_IDS_TO_SHOW, JsonUtils.toJsonArray(ids).toString());
        }

        public void setFavoriteCities(ArrayList<Integer> ids) {
            editor.putString(KEY_FAVORITE_CITIES, JsonUtils.toJsonArray(ids).toString());
        }

        public void setFavoriteCorporations(ArrayList<Integer> ids) {
            editor.putString(KEY_FAVORITE_CORPORATIONS, JsonUtils.toJsonArray(ids).toString());
        }

        public void setFavorites(ArrayList<StreetAddress> favorites) {
            JSONArray array = new JSONArray();
            // Each address's toJson() becomes one array element, read back one by one in
            // getFavorites.
            for (StreetAddress address : favorites)
                array.put(address.toJson());
            editor.putString(KEY_FAVORITES, array.toString());
        }

        public void setMainPassword(String password) {
            editor.putString(KEY_MAIN_PASSWORD, password);
        }

        public void setPhoneNumber(String phoneNumber) {
            editor.putString(KEY_PHONE_NUMBER, phoneNumber);
        }

        public boolean commit() {
            // Writes at once and returns whether it succeeded; apply below writes in the
            // background and reports nothing.
            return editor.commit();
        }

        public void apply() {
            editor.apply();
        }
    }
}
