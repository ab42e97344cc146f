/*
 * Builds one shared settings object from a bundled JSON asset and a stored config held by
 * GeocodeConfig, then answers questions about corporations, map start view, extra requirements and
 * links. getInstance creates it on first use, and the constructor calls loadConfig. loadConfig
 * applies the asset's "taxityxyz" section, then its "wicar" section, then the stored config. Each
 * applyConfig call passes the current field value as the fallback for every key, so a later layer
 * overrides only the keys it supplies. saveConfig and clearConfig change the stored config and
 * then reload.
 */
package com.rallerix;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.rallerix.booking.Credentials;
import com.rallerix.booking.Order;
import com.rallerix.tools.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.rallerix.wicar.R;

@SuppressWarnings("FieldCanBeLocal")
public class AppConfig {
    /**
     * Set once by getInstance; the first caller's Context supplies the resources and preferences
     * used from then on.
     */
    private static AppConfig instance;
    //Domyślne współrzędne początkowe.
    public static final LatLng defaultLocation = new LatLng(52.069311, 19.480313);
    //ID głównej korporacji, lub wartość -1 jeśli brak głównej korporacji.
    private int mainCorporationId = -1;
    //ID dostępnych korporacji.
    private int[] corporationIds = {};
    //Czy obsługa kart jest włączona.
    public boolean cardsEnabled = false;
    //Adres strony z regulaminem.
    public String privacyPolicyUrl = "http://rideapp.example/regulamin/";
    //Dodatkowy przycisk nawigacji
    public String navButtonName = "";
    public String navButtonUrl = "";
    public String navButtonIcon = "whatshot";
    //Numer telefonu używany np. przez przycisk Zadzwoń
    public String phoneNumber = "";
    //Wśpółrzędne startu
    private double startLat = 52.22888;
    private double startLon = 21.007655;
    //Ustawienia dla przycisku wymagań dodatkowych
    private int[][] extraRequirementIds = {};
    private String[] extraRequirementNames = {};
    public boolean showEstimatedTime = true;
    public boolean showCallButton = true;
    public boolean showDriverNumber = false;
    public boolean showStartLogo = false;
    public boolean showTime = true; //pokazywanie opcji "na czas"
    //id wbudowanych wymagań dodatkowych, które są pomijane na liście wymagań
    private int[] disabledRequirements = {};
    public QuoteMode quoteMode = QuoteMode.WYCENA_I_ZAMOWIENIE;
    public String quoteText = "";
    public String terminalMessage = "";

    private GeocodeConfig preferences;
    private Resources resources;

    /**
     * preferences and resources must be assigned before loadConfig, which reads the asset through
     * resources and the stored config through preferences.
     */
    private AppConfig(Context context) {
        preferences = new GeocodeConfig(context);
        resources = context.getResources();
        loadConfig();
    }

    /**
     * Contexts passed after the first call are ignored because the existing instance is returned.
     */
    public static AppConfig getInstance(Context context) {
        if(instance == null)
            instance = new AppConfig(context);
        return instance;
    }

    /**
     * Puts the main corporation first when it is set and not already listed, e.g. corporationIds
     * {3, 7} with main 5 gives [5, 3, 7], while main 3 leaves [3, 7] unchanged.
     */
    private ArrayList<Integer> getCorporationIdList() {
        ArrayList<Integer> items = toIntegerList(corporationIds);
        if(hasMainCorporation() && !items.contains(mainCorporationId))
            items.add(0, mainCorporationId);
        return items;
    }

    private static ArrayList<Integer> toIntegerList(int[] array) {
        ArrayList<Integer> items = new ArrayList<>();
        for(int item : array) {
            items.add(item);
        }
        return items;
    }

    /**
     * Copies at most maxCount leading items, e.g. [4, 8, 9] with maxCount 2 gives [4, 8]; a
     * shorter list is copied whole.
     */
    private static ArrayList<Integer> takeFirst(ArrayList<Integer> list, int maxCount) {
        ArrayList<Integer> newList = new ArrayList<>();
        for(int i = 0; i < Math.min(list.size(), maxCount); i++) {
            newList.add(list.get(i));
        }
        return newList;
    }

    /**
     * A read failure is only printed, and parsing goes on with whatever text was gathered.
     */
    private void loadConfig() {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream inputStream = resources.getAssets().open("korporacje_conf.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            // Lines are joined without separators, which JSON tolerates because line breaks are
            // only whitespace between tokens.
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Object obj = new JSONTokener(sb.toString()).nextValue();

            JSONObject specificConfig = ((JSONObject) obj).optJSONObject("taxityxyz");
            JSONObject defaultConfig = ((JSONObject) obj).optJSONObject("wicar");

            // "wicar" is applied after "taxityxyz", so for any key present in both sections the
            // "wicar" value ends up in the fields.
            applyConfig(specificConfig, true);
            applyConfig(defaultConfig, true);

            String apiConfig = preferences.getConfig();
            obj = new JSONTokener(apiConfig).nextValue();
            // The stored config is applied last with false, so it can override every setting
            // except the main corporation ID.
            applyConfig((JSONObject)obj, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null section changes nothing.
     */
    private void applyConfig(JSONObject config, boolean applyMainCorporationId) {
        if(config == null)
            return;

        if(applyMainCorporationId) {
            mainCorporationId = JsonUtils.optInt(config, "ID_GLOWNEJ_KORPORACJI", mainCorporationId);
        }
        corporationIds = JsonUtils.optIntArray(config, "ID_KORPORACJI", corporationIds);
        privacyPolicyUrl = JsonUtils.optString(config, "POLITYKA_PRYWATNOSCI_URL", privacyPolicyUrl);
        phoneNumber = JsonUtils.optString(config, "NUMER_TELEFONU", phoneNumber);

        startLon = JsonUtils.optDouble(config, "START_LON", startLon);
        startLat = JsonUtils.optDouble(config, "START_LAT", startLat);

        showCallButton = JsonUtils.optBoolean(config, "POKAZYWAC_PRZYCISK_ZADZWON", showCallButton);
        showEstimatedTime = JsonUtils.optBoolean(config, "POKAZYWAC_PRZEWIDYWANY_CZAS", showEstimatedTime);
        cardsEnabled = JsonUtils.optBoolean(config, "CZY_KARTY", this.cardsEnabled);
        // An unknown WYCENA code keeps the current mode, e.g. 1 selects ZAWSZE_WYCENA and 9 leaves
        // quoteMode as it was.
        quoteMode = QuoteMode.fromCode(JsonUtils.optInt(config, "WYCENA", quoteMode.code), quoteMode);
        quoteText = JsonUtils.optString(config, "WYCENA_KOMUNIKAT_TEKST", quoteText);
        terminalMessage = JsonUtils.optString(config, "TERMINOWKA_KOMUNIKAT_TEKST", terminalMessage);
        showStartLogo = JsonUtils.optBoolean(config, "CZY_POKAZYWAC_LOGO_NA_STARCIE", showStartLogo);
        showDriverNumber = JsonUtils.optBoolean(config, "CZY_POKAZAC_NUMER_KIEROWCY", showDriverNumber);
        showTime = JsonUtils.optBoolean(config, "CZY_POKAZYWAC_NA_CZAS", showTime);
        disabledRequirements = JsonUtils.optIntArray(config, "WYLACZONE_WYMAGANIA", disabledRequirements);
        // The list is re-sorted after every layer because getRequirementOptions searches it with
        // binarySearch.
        Arrays.sort(disabledRequirements);

        // IDs and names are matched by index; each ID entry is an array, so one option can carry
        // several requirement IDs.
        extraRequirementIds = JsonUtils.optIntMatrix(config, "DODATKOWE_WYMAGANIA_IDY", extraRequirementIds);
        extraRequirementNames = JsonUtils.optStringArray(config, "DODATKOWE_WYMAGANIA_NAZWY", extraRequirementNames);

        navButtonName = JsonUtils.optString(config, "PRZYCISK_NAWIGACJI_NAZWA", navButtonName);
        navButtonUrl = JsonUtils.optString(config, "PRZYCISK_NAWIGACJI_URL", navButtonUrl);
        navButtonIcon = JsonUtils.optString(config, "PRZYCISK_NAWIGACJI_IKONA", navButtonIcon);
    }

    /**
     * The -1 default, or any other negative ID, means there is no main corporation.
     */
    public boolean hasMainCorporation() {
        return mainCorporationId >= 0;
    }

    public boolean hasNavButton() {
        return !TextUtils.isEmpty(navButtonName) && !TextUtils.isEmpty(navButtonUrl);
    }

    /**
     * Multiplies the main ID by ten and adds one, e.g. 12 gives 121; with no main corporation 5 is
     * used instead, giving 51.
     */
    public int getCorporationCode() {
        return (mainCorporationId < 0 ? 5 : mainCorporationId)*10 + 1;
    }

    /**
     * Null credentials are passed on as a null code.
     */
    public int findCorporationIdFor(Credentials credentials) {
        return findCorporationId(credentials != null ? credentials.getCode() : null);
    }

    /**
     * Only when a main corporation exists and the code matches the master code is the first
     * default code returned; otherwise the result is mainCorporationId, which may be -1.
     */
    public int findCorporationId(String code) {
        if(hasMainCorporation() && Credentials.matchesMasterCode(code)) {
            return Credentials.defaultCodes[0];
        }
        return mainCorporationId;
    }

    public ArrayList<Integer> getCorporationIdsFor(Credentials credentials) {
        return findCorporationIds(credentials != null ? credentials.getCode() : null);
    }

    /**
     * With a master code, returns as many leading default codes as there are configured IDs, e.g.
     * three IDs [5, 3, 7] give the first three of Credentials.defaultCodes. An empty ID list is
     * returned as is.
     */
    public ArrayList<Integer> findCorporationIds(String code) {
        ArrayList<Integer> ids = getCorporationIdList();
        if(ids.size() > 0 && Credentials.matchesMasterCode(code)) {
            return takeFirst(toIntegerList(Credentials.defaultCodes), ids.size());
        }
        return ids;
    }

    public Uri getPrivacyPolicyUri() {
        String url = privacyPolicyUrl;
        if(!url.startsWith("http"))
            url = "http://"+url;
        return Uri.parse(url);
    }

    /**
     * Any icon name other than the two checked falls back to the whatshot icon, which is also the
     * field's default.
     */
    public int getNavIconRes() {
        if("new_releases".equals(navButtonIcon)) return R.drawable.ic_new_releases_black_24dp;
        if("public".equals(navButtonIcon)) return R.drawable.ic_public_black_24dp;
        return R.drawable.ic_whatshot_black_24dp;
    }

    public Uri getNavUri() {
        String url = navButtonUrl;
        if(!url.startsWith("http"))
            url = "http://"+url;
        return Uri.parse(url);
    }

    /**
     * With more than one corporation, the map shows the whole country from defaultLocation at zoom
     * 5. Otherwise it starts at the configured start point at zoom 15.
     */
    public CameraPosition getCameraPosition() {
        if(getCorporationIdList().size() > 1)
            return new CameraPosition(defaultLocation, ZoomLevel.KRAJ);
        return new CameraPosition(getStartLatLng(), ZoomLevel.MAX);
    }

    public LatLng getStartLatLng() {
        return new LatLng(startLat, startLon);
    }

    /**
     * Built-in options come first in a fixed order, kombi, van and fotelik, each skipped when its
     * ID is in disabledRequirements. Extras follow, paired by index and cut to the shorter array,
     * e.g. three ID rows and two names add two extras.
     */
    public List<Pair<String, int[]>> getRequirementOptions() {
        List<Pair<String, int[]>> reqs = new ArrayList<>();
        // binarySearch only works on an ascending array, which applyConfig sorts WYLACZONE_WYMAGANIA
        // into.
        if(Arrays.binarySearch(disabledRequirements, Order.REQUIREMENT_KOMBI) < 0) {
            reqs.add(new Pair<>(resources.getString(R.string.kombi), new int[]{Order.REQUIREMENT_KOMBI}));
        }
        if(Arrays.binarySearch(disabledRequirements, Order.REQUIREMENT_VAN) < 0) {
            reqs.add(new Pair<>(resources.getString(R.string.van_6_os_b), new int[]{Order.REQUIREMENT_VAN}));
        }
        if(Arrays.binarySearch(disabledRequirements, Order.REQUIREMENT_FOTELIK) < 0) {
            reqs.add(new Pair<>(resources.getString(R.string.fotelik), new int[]{Order.REQUIREMENT_FOTELIK}));
        }

        for(int i = 0; i < Math.min(extraRequirementIds.length, extraRequirementNames.length); i++) {
            reqs.add(new Pair<>(extraRequirementNames[i], extraRequirementIds[i]));
        }

        return reqs;
    }

    /**
     * The config is stored and loadConfig re-reads all layers. The passed object is then applied
     * once more on top, again without the main corporation ID.
     */
    public void saveConfig(JSONObject config, long version) {
        GeocodeConfig.PreferencesEditor editor = preferences.edit();
        editor.setConfig(config);
        editor.setConfigVersion(version);
        editor.apply();

        loadConfig();
        applyConfig(config, false);
    }

    /**
     * Removes the stored config and its version, then reloads the asset layers. loadConfig does
     * not reset fields to their initial values first.
     */
    public void clearConfig() {
        GeocodeConfig.PreferencesEditor editor = preferences.edit();
        editor.remove("key_konfig");
        editor.remove("key_konfig_wersja");
        editor.apply();

        loadConfig();
    }

    //KLASY POMOCNICZE

    public enum ZoomLevel {
        BRAK_ZMIANY(-1), KRAJ(5), MAX(15);

        private double zoom;

        ZoomLevel(double zoom) {
            this.zoom = zoom;
        }

        /**
         * BRAK_ZMIANY keeps the caller's current zoom, so its -1 is never returned as a zoom.
         */
        public double resolveZoom(double oldZoom) {
            if(this == BRAK_ZMIANY)
                return oldZoom;
            return zoom;
        }
    }

    /**
     * Fields are set only in the constructor. The with methods return a new object instead of
     * changing this one.
     */
    public static class CameraPosition {
        private LatLng position;
        private ZoomLevel zoomLevel;

        public CameraPosition(LatLng position, ZoomLevel zoomLevel) {
            this.position = position;
            this.zoomLevel = zoomLevel;
        }

        public LatLng getPosition() {
            return position;
        }

        public ZoomLevel getZoomLevel() {
            return zoomLevel;
        }

        /**
         * Always zooms to MAX together with the new position.
         */
        public CameraPosition withPosition(LatLng position) {
            return withPositionAndZoom(position, ZoomLevel.MAX);
        }

        /**
         * A null position returns this object unchanged, so the requested zoom is ignored too.
         */
        public CameraPosition withPositionAndZoom(LatLng position, ZoomLevel zoom) {
            if(position == null)
                return this;
            return new CameraPosition(position, zoom);
        }
    }

    public enum QuoteMode {
        WYCENA_I_ZAMOWIENIE(0), ZAWSZE_WYCENA(1), NIGDY_WYCENA(2);

        /**
         * These codes are the values read from the WYCENA key.
         */
        public int code;

        QuoteMode(int code) {
            this.code = code;
        }

        public static QuoteMode fromCode(int code, QuoteMode defaultValue) {
            if(code == WYCENA_I_ZAMOWIENIE.code) return WYCENA_I_ZAMOWIENIE;
            if(code == ZAWSZE_WYCENA.code) return ZAWSZE_WYCENA;
            if(code == NIGDY_WYCENA.code) return NIGDY_WYCENA;
            return defaultValue;
        }
    }
}
