// Stand-in for the company's dispatch backend (it commands the drivers' terminals, so it is not rebuilt):
// its state and answers.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state starts from the data file (cities, companies with their cars, addresses) and grows with what the
 * app sends: login codes (no SMS gateway: the code is printed), tokens, offers, quotes, orders, cards and crash
 * reports. Distances are haversine; a car drives 30 km/h on roads 1.3 times the straight line. Among the calls:
 *   mobile/geo/adres (szerGeogr, dlGeogr), mobile/geo/wspolrzedne (miasto, ulica, numerDomu),
 *   mobile/geo/ileUlic (miasto), mobile/geo/miasta (tekst), mobile/geo/ulice (miasto, tekst): "BRAK" when
 *   nothing is found; mobile/stanZlecen (glowneHaslo): the caller's orders, "1" for an unknown token;
 *   mobile/dodajKarte (glowneHaslo[, nazwa, domyslna]): the card page the app's WebView opens; sending the
 *   form adds the card and redirects to the payment gateway's confirmation address, which closes the WebView.
 * Operator calls, used by tests (each answers {"error":null,"result":...}):
 *   admin/stan: the whole state; admin/sms (numerTelefonu[, wygas=true]): the pending code, expired on demand;
 *   admin/zlecenie (id, stan): moves an order on;
 *   admin/karta (numerTelefonu, nazwa[, domyslna=true]): adds a payment card;
 *   admin/konfig ([konfig=JSON of keys to merge, komunikat, minWersja, usun=true]): the config without a main company;
 *   admin/blad (sciezka, error): the next call to that path answers {"error":error} (a string code);
 *   admin/reset: back to the data file.
 */
class Backend {
    /**
     * The app's booking.Credentials.masterToken (a copy of the literal; the server does not use app classes),
     * accepted like an issued token for Credentials.masterCode's number.
     */
    static final String MASTER_TOKEN = "wicar-master-token";
    static final String MASTER_PHONE = "000000000";
    private static final String[] FINISHED = {"k", "w", "m", "a"};
    private static final long MINUTE = 60_000;

    private final File file;
    private final Random random = new Random();
    private JSONObject data;
    /** kody, tokeny, oferty, wyceny, zlecenia, karty, bledy. */
    private JSONObject state;
    private long nextId;
    /** admin/blad: path -> the error code its next call answers. */
    private final Map<String, String> nextErrors = new HashMap<>();

    Backend(File file) throws IOException, JSONException {
        this.file = file;
        reset();
    }

    private void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        state = new JSONObject().put("kody", new JSONObject()).put("tokeny", new JSONObject().put(MASTER_TOKEN, MASTER_PHONE))
                .put("oferty", new JSONObject()).put("wyceny", new JSONObject()).put("zlecenia", new JSONArray())
                .put("karty", new JSONObject()).put("bledy", new JSONArray());
        nextId = 1001;
        nextErrors.clear();
    }

    /** A JSONObject (JSON), a String (an HTML page), a URI (a redirect), or null for an unknown path. */
    synchronized Object answer(String path, BackendServer.Params p) throws IOException, JSONException {
        if (p.get("klucz") != null && digitSum(p.get("klucz")) != 30) {
            System.out.println("stand-in: klucz " + p.get("klucz") + " does not sum to 30");
        }
        if (nextErrors.containsKey(path)) return error(nextErrors.remove(path));
        switch (path) {
            case "mobile/v2/wersja": return version(p);
            case "mobile/v2/wyslijSMS": return sendSms(p);
            case "mobile/zaloguj": return login(p);
            case "mobile/korporacje": return companies(p);
            case "mobile/wezKartyIKonfig": return cards(p);
            case "mobile/zaIleMinut": return offer(p);
            case "mobile/listaKorporacjiNaTermin": return scheduledOffer(p);
            case "mobile/wycena": return quote(p);
            case "mobile/potwierdzZamowienie": return confirm(p, false);
            case "mobile/potwierdzZamowienieTerminowe": return confirm(p, true);
            case "mobile/stanZlecen": return poll(p);
            case "mobile/anuluj": return cancel(p);
            case "mobile/dodajKarte": return cardPage(p);
            case "android/wyslijBlad": return crashReport(p);
            case "mobile/geo/adres": return reverse(p);
            case "mobile/geo/wspolrzedne": return forward(p);
            case "mobile/geo/ileUlic": return streetCount(p);
            case "mobile/geo/miasta": return suggest(p.get("tekst"), null);
            case "mobile/geo/ulice": return suggest(p.get("tekst"), p.get("miasto"));
            case "admin/stan": return ok(state);
            case "admin/sms": return adminSms(p);
            case "admin/zlecenie": return adminOrder(p);
            case "admin/karta": return addCard(String.valueOf(p.get("numerTelefonu")), p.get("nazwa"), "true".equals(p.get("domyslna")));
            case "admin/konfig": return adminConfig(p);
            case "admin/blad": nextErrors.put(p.get("sciezka"), p.get("error")); return ok("OK");
            case "admin/reset": reset(); return ok("OK");
            default: return null;
        }
    }

    // ---- envelope ----

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("error", JSONObject.NULL).put("result", result);
    }

    private static JSONObject error(Object code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    private static int digitSum(String number) {
        int sum = 0;
        for (char c : number.toCharArray()) sum += Character.isDigit(c) ? c - '0' : 0;
        return sum;
    }

    // ---- configuration, registration, login ----

    private JSONObject config(String id) throws JSONException {
        return data.getJSONObject("konfiguracje").optJSONObject(id == null ? "-1" : id);
    }

    private static JSONObject configAnswer(JSONObject config) throws JSONException {
        return new JSONObject().put("konfig", config.getJSONObject("konfig")).put("ostatniaModyfikacja", config.getLong("ostatniaModyfikacja"));
    }

    private JSONObject version(BackendServer.Params p) throws JSONException {
        JSONObject config = config(p.get("idGlownejKorporacji"));
        if (config == null) return error("BRAKKONFIGURACJI");
        boolean current = String.valueOf(config.getLong("ostatniaModyfikacja")).equals(p.get("wersjaKonfiguracji"));
        int appVersion = parseInt(p.get("wersjaAplikacji"), 0);
        return ok(new JSONObject().put("komunikat", config.optString("komunikat"))
                .put("czyWylaczyc", appVersion < config.optInt("minWersja")))
                .put("konfig", current ? JSONObject.NULL : configAnswer(config));
    }

    private JSONObject sendSms(BackendServer.Params p) throws JSONException {
        String phone = p.get("numerTelefonu");
        if (phone == null) return error("BRAKDANYCH");
        if (!phone.matches("\\d{9}")) return error("20");
        JSONObject config = config(p.get("idGlownejKorporacji"));
        if (config == null) return error("BRAKKONFIGURACJI");
        JSONObject pending = state.getJSONObject("kody").optJSONObject(phone);
        int sent = pending == null ? 0 : pending.getInt("wyslane");
        if (sent >= 5) return error("30");
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        state.getJSONObject("kody").put(phone, new JSONObject().put("kod", code).put("wyslane", sent + 1)
                .put("wygasa", System.currentTimeMillis() + 10 * MINUTE));
        System.out.println("stand-in SMS to " + phone + ": Kod: " + code);
        return ok("OK").put("konfig", configAnswer(config));
    }

    private JSONObject login(BackendServer.Params p) throws JSONException {
        String phone = p.get("numerTelefonu");
        JSONObject pending = phone == null ? null : state.getJSONObject("kody").optJSONObject(phone);
        if (pending == null || !pending.getString("kod").equals(p.get("l"))) return error("NIEPOPRAWNYLINK");
        if (pending.getLong("wygasa") < System.currentTimeMillis()) return error("LINKWYGASL");
        state.getJSONObject("kody").remove(phone);
        String token = UUID.randomUUID().toString().replace("-", "");
        state.getJSONObject("tokeny").put(token, phone);
        return ok(new JSONObject().put("glowneHaslo", token));
    }

    /** The phone of the token, or null when the token was not issued. */
    private String owner(BackendServer.Params p) throws JSONException {
        String token = p.get("glowneHaslo");
        return token == null ? null : state.getJSONObject("tokeny").optString(token, null);
    }

    // ---- cities, companies, cards ----

    private JSONObject companies(BackendServer.Params p) throws JSONException {
        JSONObject answer = new JSONObject().put("error", JSONObject.NULL)
                .put("versionMiast", data.getString("versionMiast")).put("versionKorporacje", data.getString("versionKorporacje"));
        JSONArray cities = new JSONArray(), companies = new JSONArray();
        for (JSONObject city : list(data.getJSONArray("miasta"))) {
            cities.put(copy(city, "id", "nazwa", "miasto", "szerGeogr", "dlGeogr"));
            for (JSONObject company : list(city.getJSONArray("korporacje"))) {
                companies.put(copy(company, "id", "idKorporacji", "nazwa", "telefon", "cenaKmDzienna", "cenaKmNocna")
                        .put("idMiasta", city.getInt("id")));
            }
        }
        if (!data.getString("versionMiast").equals(p.get("versionMiast"))) answer.put("listaMiast", cities);
        if (!data.getString("versionKorporacje").equals(p.get("versionKorporacje"))) answer.put("listaKorporacji", companies);
        return answer;
    }

    private JSONObject cards(BackendServer.Params p) throws JSONException {
        // No token at all (a phone not registered yet) is missing data, not the logout code "10" of a bad token:
        // the settings' phone dialog loads the cards before registration and closes on "10".
        if (p.get("glowneHaslo") == null) return error(new JSONObject().put("kod", "BRAKDANYCH"));
        String phone = owner(p);
        if (phone == null) return error(new JSONObject().put("kod", "10"));
        JSONArray cards = state.getJSONObject("karty").optJSONArray(phone);
        cards = cards == null ? new JSONArray() : cards;
        int defaultId = -1;
        for (JSONObject card : list(cards)) if (card.optBoolean("domyslna")) defaultId = card.getInt("id");
        return ok(new JSONObject().put("idDomKartyPlatn", defaultId).put("kartyPlatn", cards));
    }

    private Object cardPage(BackendServer.Params p) throws JSONException {
        String phone = owner(p);
        if (phone == null) return "<html><body><p>Sesja wygasła.</p></body></html>";
        if (p.get("nazwa") != null) {
            addCard(phone, p.get("nazwa"), "true".equals(p.get("domyslna")));
            return URI.create("https://pay.bm.pl/confirmation/payment");
        }
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Dodaj kartę</title></head><body>"
                + "<form method=\"post\" action=\"dodajKarte\"><input type=\"hidden\" name=\"glowneHaslo\" value=\"" + p.get("glowneHaslo")
                + "\"><p><label>Karta <input name=\"nazwa\" value=\"Visa ****" + (1000 + random.nextInt(9000)) + "\"></label></p>"
                + "<p><label><input type=\"checkbox\" name=\"domyslna\" value=\"true\" checked> domyślna</label></p>"
                + "<p><button type=\"submit\">Dodaj</button></p></form></body></html>";
    }

    // ---- offers, quotes, orders ----

    private JSONObject area(String cityName) throws JSONException {
        for (JSONObject city : list(data.getJSONArray("miasta"))) {
            if (city.getString("miasto").equalsIgnoreCase(cityName)) return city;
        }
        return null;
    }

    /** The area's ordering companies whose real id is in listaKorporacji and that meet every requirement. */
    private List<JSONObject> candidates(JSONObject area, BackendServer.Params p, String requirementsKey) throws JSONException {
        List<Integer> ids = intList(p.get("listaKorporacji"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject company : list(area.getJSONArray("korporacje"))) {
            if (company.has("idKorporacji") && ids.contains(company.getInt("idKorporacji"))
                    && intList(company.optJSONArray("wymagania")).containsAll(intList(p.all(requirementsKey)))) {
                found.add(company);
            }
        }
        return found;
    }

    /** The company's nearest free car to the point, or null. */
    private static JSONObject nearestCar(JSONObject company, double[] point) throws JSONException {
        JSONObject best = null;
        for (JSONObject car : list(company.optJSONArray("auta"))) {
            if (!car.optBoolean("zajety") && (best == null || km(point, car) < km(point, best))) best = car;
        }
        return best;
    }

    private static int minutes(double km) {
        return Math.max(1, (int) Math.ceil(km * 1.3 / 30 * 60));
    }

    private int openOrders(String phone) throws JSONException {
        int open = 0;
        for (JSONObject order : list(state.getJSONArray("zlecenia"))) {
            if (order.getString("telefon").equals(phone) && !isFinished(order)) open++;
        }
        return open;
    }

    private JSONObject offer(BackendServer.Params p) throws JSONException {
        String phone = owner(p);
        if (phone == null) return error("1");
        if (p.get("miasto") == null) return error("ANSW");
        JSONObject area = area(p.get("miasto"));
        if (area == null) return error("10");
        double[] point = locate(p.get("miasto"), p.get("ulica"), p.get("numerDomu"));
        JSONObject best = null;
        int bestMinutes = 0;
        for (JSONObject company : candidates(area, p, "wymagania")) {
            JSONObject car = nearestCar(company, point);
            if (car != null && (best == null || minutes(km(point, car)) < bestMinutes)) {
                best = company;
                bestMinutes = minutes(km(point, car));
            }
        }
        if (best == null) return error("11");
        if (openOrders(phone) >= 3) return error("14");
        state.getJSONObject("oferty").put(phone, new JSONObject().put("ids", new JSONArray().put(best.getInt("idKorporacji")))
                .put("czas", System.currentTimeMillis() + MINUTE));
        return ok(new JSONObject().put("czasMin", bestMinutes).put("idKorporacji", best.getInt("idKorporacji"))
                .put("nazwaKorporacji", best.getString("nazwa")));
    }

    /** "17" below now + 15 min, "18" beyond 7 days, null when the term is fine. */
    private static String checkTerm(String term) {
        long ms = parseLong(term, 0);
        if (ms < System.currentTimeMillis() + 15 * MINUTE) return "17";
        if (ms > System.currentTimeMillis() + 7 * 24 * 60 * MINUTE) return "18";
        return null;
    }

    private JSONObject scheduledOffer(BackendServer.Params p) throws JSONException {
        String phone = owner(p);
        if (phone == null) return error("1");
        if (p.get("miasto") == null || p.get("terminWMili") == null) return error("ANSW");
        if (checkTerm(p.get("terminWMili")) != null) return error(checkTerm(p.get("terminWMili")));
        JSONObject area = area(p.get("miasto"));
        if (area == null) return error("10");
        JSONArray ids = new JSONArray();
        for (JSONObject company : candidates(area, p, "wymagania")) {
            if (company.optBoolean("naTermin")) ids.put(company.getInt("idKorporacji"));
        }
        if (ids.length() == 0) return error("11");
        state.getJSONObject("oferty").put(phone, new JSONObject().put("ids", ids).put("czas", System.currentTimeMillis() + 10 * MINUTE));
        return ok(ids);
    }

    private JSONObject quote(BackendServer.Params p) throws JSONException {
        String phone = owner(p);
        if (phone == null) return error("1");
        if (intList(p.get("listaKorporacji")).isEmpty()) return error("BLK");
        String city = p.get("forms[start][miasto]");
        if (city == null || p.get("forms[koniec][miasto]") == null) return error("ANSW");
        double[] start = locate(city, p.get("forms[start][ulica]"), p.get("forms[start][numerDomu]"));
        if (start == null) return error("33");
        double[] end = locate(p.get("forms[koniec][miasto]"), p.get("forms[koniec][ulica]"), p.get("forms[koniec][numerDomu]"));
        if (end == null) return error("34");
        JSONObject area = area(city);
        if (area == null || candidates(area, p, "").isEmpty()) return error("10");
        List<JSONObject> companies = candidates(area, p, "wymagania[]");
        if (companies.isEmpty()) return error("21");
        double km = haversine(start[0], start[1], end[0], end[1]) * 1.3;
        JSONArray result = new JSONArray();
        for (JSONObject company : companies) {
            String id = "W" + nextId++;
            double day = round(company.optDouble("oplataStartowa", 0) + km * company.getDouble("cenaKmDzienna"));
            double night = round(company.optDouble("oplataStartowa", 0) + km * company.getDouble("cenaKmNocna"));
            state.getJSONObject("wyceny").put(id, new JSONObject().put("idKorporacji", company.getInt("idKorporacji")));
            result.put(new JSONObject().put("idKorporacji", company.getInt("idKorporacji")).put("nazwaKorporacji", company.getString("nazwa"))
                    .put("cenaDzienna", day).put("cenaNocna", night).put("wycenaDecoded", id));
        }
        return ok(result);
    }

    private JSONObject confirm(BackendServer.Params p, boolean scheduled) throws JSONException {
        String phone = owner(p);
        if (phone == null) return error("1");
        if (p.get("miasto") == null) return error("ANSW");
        JSONObject offer = state.getJSONObject("oferty").optJSONObject(phone);
        if (offer == null || offer.getLong("czas") < System.currentTimeMillis()) return error("20");
        int companyId = parseInt(p.get("idKorporacji"), 0);
        companyId = companyId > 0 ? companyId : offer.getJSONArray("ids").getInt(0);
        if (!intList(offer.getJSONArray("ids")).contains(companyId)) return error("20");
        String quoteId = p.get("wycenaDecoded");
        if (quoteId != null && state.getJSONObject("wyceny").optJSONObject(quoteId) == null) return error("21");
        if (scheduled && checkTerm(p.get("terminWMili")) != null) return error(checkTerm(p.get("terminWMili")));
        if (openOrders(phone) >= 3) return error("14");
        JSONObject area = area(p.get("miasto"));
        JSONObject company = null;
        for (JSONObject c : area == null ? new ArrayList<JSONObject>() : list(area.getJSONArray("korporacje"))) {
            if (c.optInt("idKorporacji") == companyId) company = c;
        }
        if (company == null) return error("10");
        double[] point = locate(p.get("miasto"), p.get("ulica"), p.get("numerDomu"));
        JSONObject car = nearestCar(company, point);
        if (car == null) return error("11");
        car.put("zajety", true);
        state.getJSONObject("oferty").remove(phone);
        List<String> names = new ArrayList<>();
        for (int id : intList(p.all("wymagania"))) {
            names.add(id == 60 ? "kombi" : id == 61 ? "van 6 os." : id == 62 ? "fotelik" : String.valueOf(id));
        }
        String street = p.get("ulica") == null ? "" : p.get("ulica") + (p.get("numerDomu") == null ? "" : " " + p.get("numerDomu")) + ", ";
        long pickup = scheduled ? parseLong(p.get("terminWMili"), 0)
                : System.currentTimeMillis() + parseInt(p.get("czasWMin"), minutes(km(point, car))) * MINUTE;
        JSONObject order = new JSONObject().put("id", nextId++).put("stan", "p").put("adres", street + p.get("miasto"))
                .put("idKorp", companyId).put("czasPodjazdu", pickup).put("modelTaks", car.getString("model"))
                .put("kolorTaks", car.getString("kolor")).put("wymagania", String.join(", ", names))
                .put("telKier", car.getString("telKier")).put("szerGeogrTaks", car.getDouble("szerGeogr"))
                .put("dlGeogrTaks", car.getDouble("dlGeogr")).put("szerGeogr", point[0]).put("dlGeogr", point[1])
                .put("telefon", phone).put("uwagi", p.get("uwagi") == null ? "" : p.get("uwagi"))
                .put("nazwaKlienta", p.get("nazwaKlienta") == null ? "" : p.get("nazwaKlienta"))
                .put("terminowe", scheduled)
                .put("wycenaDecoded", quoteId == null ? "" : quoteId).put("koniec", 0);
        state.getJSONArray("zlecenia").put(order);
        return ok("OK");
    }

    private static boolean isFinished(JSONObject order) throws JSONException {
        return List.of(FINISHED).contains(order.getString("stan"));
    }

    /** The caller's orders: all open ones, and finished ones for 10 minutes after they finished. */
    private JSONObject poll(BackendServer.Params p) throws JSONException {
        String phone = owner(p);
        if (phone == null) return error("1");
        JSONArray result = new JSONArray();
        for (JSONObject order : list(state.getJSONArray("zlecenia"))) {
            if (order.getString("telefon").equals(phone)
                    && (!isFinished(order) || order.getLong("koniec") > System.currentTimeMillis() - 10 * MINUTE)) {
                result.put(order);
            }
        }
        return ok(result);
    }

    private JSONObject findOrder(String id) throws JSONException {
        for (JSONObject order : list(state.getJSONArray("zlecenia"))) {
            if (String.valueOf(order.getLong("id")).equals(id)) return order;
        }
        return null;
    }

    /** Sets the status; a finished order frees its car (found by the driver's phone). */
    private void setStatus(JSONObject order, String status) throws JSONException {
        order.put("stan", status);
        if (isFinished(order) && order.getLong("koniec") == 0) {
            order.put("koniec", System.currentTimeMillis());
            for (JSONObject city : list(data.getJSONArray("miasta"))) {
                for (JSONObject company : list(city.getJSONArray("korporacje"))) {
                    for (JSONObject car : list(company.optJSONArray("auta"))) {
                        if (car.getString("telKier").equals(order.getString("telKier"))) car.put("zajety", false);
                    }
                }
            }
        }
    }

    private JSONObject cancel(BackendServer.Params p) throws JSONException {
        String phone = owner(p);
        if (phone == null) return error("1");
        JSONObject order = findOrder(p.get("id"));
        if (order == null || !order.getString("telefon").equals(phone)) return error("10");
        switch (order.getString("stan")) {
            case "n": case "p": setStatus(order, "a"); return ok("OK");
            case "d": case "c": return error("12");
            case "z": return error("11");
            default: return error("10");
        }
    }

    private JSONObject crashReport(BackendServer.Params p) throws JSONException {
        String body = new String(p.body, StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(body);
        int start = body.indexOf("\r\n\r\n");
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(p.contentType);
        int end = boundary.find() ? body.lastIndexOf("\r\n--" + boundary.group(1)) : -1;
        String content = start < 0 ? body : body.substring(start + 4, end > start ? end : body.length());
        state.getJSONArray("bledy").put(new JSONObject().put("plik", name.find() ? name.group(1) : "")
                .put("tresc", content));
        return ok("OK");
    }

    // ---- geo: one table of addresses [city, street, number, lat, lon] ----

    private List<JSONArray> addresses() throws JSONException {
        List<JSONArray> rows = new ArrayList<>();
        JSONArray all = data.getJSONArray("adresy");
        for (int i = 0; i < all.length(); i++) rows.add(all.getJSONArray(i));
        return rows;
    }

    private static double[] mean(List<JSONArray> rows) throws JSONException {
        double lat = 0, lon = 0;
        for (JSONArray row : rows) {
            lat += row.getDouble(3) / rows.size();
            lon += row.getDouble(4) / rows.size();
        }
        return new double[]{lat, lon};
    }

    /** The exact address, else the street's mean point, else the area's (or city's) centre; null for an unknown city. */
    private double[] locate(String city, String street, String number) throws JSONException {
        List<JSONArray> inCity = new ArrayList<>(), inStreet = new ArrayList<>();
        for (JSONArray row : addresses()) {
            if (!row.getString(0).equalsIgnoreCase(city)) continue;
            inCity.add(row);
            if (row.getString(1).equalsIgnoreCase(street)) {
                if (row.getString(2).equalsIgnoreCase(number)) return new double[]{row.getDouble(3), row.getDouble(4)};
                inStreet.add(row);
            }
        }
        if (!inStreet.isEmpty()) return mean(inStreet);
        JSONObject area = area(city);
        if (area != null) return new double[]{area.getDouble("szerGeogr"), area.getDouble("dlGeogr")};
        return inCity.isEmpty() ? null : mean(inCity);
    }

    private JSONObject reverse(BackendServer.Params p) throws JSONException {
        double[] point = {parseDouble(p.get("szerGeogr")), parseDouble(p.get("dlGeogr"))};
        JSONArray best = null;
        for (JSONArray row : addresses()) {
            double km = haversine(point[0], point[1], row.getDouble(3), row.getDouble(4));
            if (km <= 0.15 && (best == null || km < haversine(point[0], point[1], best.getDouble(3), best.getDouble(4)))) best = row;
        }
        if (best == null) return error("BRAK");
        return ok(new JSONObject().put("miasto", best.getString(0)).put("ulica", best.getString(1)).put("numerDomu", best.getString(2))
                .put("szerGeogr", best.getDouble(3)).put("dlGeogr", best.getDouble(4)));
    }

    private JSONObject forward(BackendServer.Params p) throws JSONException {
        double[] point = p.get("miasto") == null ? null : locate(p.get("miasto"), p.get("ulica"), p.get("numerDomu"));
        return point == null ? error("BRAK") : ok(new JSONObject().put("szerGeogr", point[0]).put("dlGeogr", point[1]));
    }

    private JSONObject streetCount(BackendServer.Params p) throws JSONException {
        List<String> streets = new ArrayList<>();
        for (JSONArray row : addresses()) {
            if (row.getString(0).equalsIgnoreCase(p.get("miasto")) && !streets.contains(row.getString(1))) streets.add(row.getString(1));
        }
        return streets.isEmpty() ? error("BRAK") : ok(new JSONObject().put("ileUlic", streets.size()));
    }

    /** Cities (city == null) or the city's streets starting with the text, case-insensitive, at most 10. */
    private JSONObject suggest(String text, String city) throws JSONException {
        JSONArray result = new JSONArray();
        List<String> seen = new ArrayList<>();
        String prefix = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (JSONArray row : addresses()) {
            String name = city == null ? row.getString(0) : row.getString(1);
            if ((city == null || row.getString(0).equalsIgnoreCase(city)) && name.toLowerCase(Locale.ROOT).startsWith(prefix)
                    && !seen.contains(name) && seen.size() < 10) {
                seen.add(name);
                result.put(name);
            }
        }
        return ok(result);
    }

    // ---- operator side ----

    private JSONObject adminSms(BackendServer.Params p) throws JSONException {
        JSONObject pending = state.getJSONObject("kody").optJSONObject(String.valueOf(p.get("numerTelefonu")));
        if (pending == null) return error("BRAK");
        if ("true".equals(p.get("wygas"))) pending.put("wygasa", System.currentTimeMillis() - 1);
        return ok(pending.getString("kod"));
    }

    private JSONObject adminOrder(BackendServer.Params p) throws JSONException {
        JSONObject order = findOrder(p.get("id"));
        if (order == null) return error("BRAK");
        if (p.get("stan") != null) setStatus(order, p.get("stan"));
        return ok(order);
    }

    private JSONObject addCard(String phone, String name, boolean isDefault) throws JSONException {
        JSONObject cards = state.getJSONObject("karty");
        if (!cards.has(phone)) cards.put(phone, new JSONArray());
        for (JSONObject card : list(cards.getJSONArray(phone))) if (isDefault) card.put("domyslna", false);
        JSONObject card = new JSONObject().put("id", nextId++).put("nazwa", name).put("domyslna", isDefault);
        cards.getJSONArray(phone).put(card);
        return ok(card);
    }

    private JSONObject adminConfig(BackendServer.Params p) throws JSONException {
        String id = "-1";
        JSONObject configs = data.getJSONObject("konfiguracje");
        if ("true".equals(p.get("usun"))) {
            configs.remove(id);
            return ok("OK");
        }
        if (!configs.has(id)) configs.put(id, new JSONObject().put("konfig", new JSONObject()).put("ostatniaModyfikacja", 0));
        JSONObject config = configs.getJSONObject(id);
        JSONObject keys = new JSONObject(p.get("konfig") == null ? "{}" : p.get("konfig"));
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            String key = it.next();
            config.getJSONObject("konfig").put(key, keys.get(key));
        }
        if (p.get("komunikat") != null) config.put("komunikat", p.get("komunikat"));
        if (p.get("minWersja") != null) config.put("minWersja", parseInt(p.get("minWersja"), 0));
        config.put("ostatniaModyfikacja", Math.max(config.getLong("ostatniaModyfikacja") + 1, System.currentTimeMillis()));
        return ok(config);
    }

    // ---- small helpers ----

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static List<Integer> intList(Object value) {
        List<Integer> ids = new ArrayList<>();
        try {
            JSONArray array = value instanceof JSONArray ? (JSONArray) value
                    : value instanceof List ? new JSONArray((List<?>) value) : new JSONArray(String.valueOf(value));
            for (int i = 0; i < array.length(); i++) ids.add(Integer.parseInt(String.valueOf(array.get(i)).trim()));
        } catch (JSONException | NumberFormatException e) {
            // not a list of ids: nothing
        }
        return ids;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) if (from.has(key)) to.put(key, from.get(key));
        return to;
    }

    private static double km(double[] point, JSONObject place) throws JSONException {
        return haversine(point[0], point[1], place.getDouble("szerGeogr"), place.getDouble("dlGeogr"));
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
