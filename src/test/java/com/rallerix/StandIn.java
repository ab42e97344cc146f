package com.rallerix;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.backend.BackendServer;

/**
 * Starts the backend stand-in (stubs/java/stub/backend) once per test JVM, on an ephemeral loopback
 * port, and points the app at it (system property wicar.api.url).
 *
 * Robolectric loads test classes in its own class loader, so a static field of this class (or of the
 * server) is not shared between sandboxes: the URL of the running server is kept in the JVM-wide
 * system property wicar.standin.url, and the server's state is read and changed over HTTP through its
 * operator calls, e.g.
 *   StandIn.smsCode("600700800")                              the pending login code, or null
 *   StandIn.admin("admin/stan")                               the whole state: kody, tokeny, oferty,
 *                                                             wyceny, zlecenia (orders), karty, bledy
 *   StandIn.admin("admin/zlecenie", "id", "1001", "stan", "d") moves an order on
 *   StandIn.admin("admin/sms", "numerTelefonu", n, "wygas", "true")   expires the pending code
 *   StandIn.admin("admin/karta", "numerTelefonu", n, "nazwa", "Visa ****1234", "domyslna", "true")
 *   StandIn.admin("admin/konfig", "konfig", "{\"WYCENA\":1}")  merges config keys (also komunikat,
 *                                                             minWersja, usun=true)
 *   StandIn.admin("admin/reset")                              back to stubs/backend-data.json
 * Each answers {"error":null,"result":...}; the full list is in the comment of stub.backend.Backend.
 */
public class StandIn {
    private static final String URL_PROPERTY = "wicar.standin.url";
    /** Kept so the server is referenced for the JVM's life. */
    private static BackendServer server;

    public static synchronized String start() {
        synchronized (System.getProperties()) {
            String url = System.getProperty(URL_PROPERTY);
            if (url == null) {
                try {
                    server = new BackendServer(0, new File(System.getProperty("wicar.stub.data", "stubs/backend-data.json")));
                } catch (Exception e) {
                    throw new IllegalStateException("backend stand-in did not start", e);
                }
                url = "http://127.0.0.1:" + server.getPort() + "/";
                System.setProperty(URL_PROPERTY, url);
            }
            System.setProperty("wicar.api.url", url);
            return url;
        }
    }

    /** Calls an operator path with the given key, value, key, value... and returns the answer. */
    public static JSONObject admin(String path, String... keysAndValues) {
        StringBuilder query = new StringBuilder(start()).append(path).append('?');
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                query.append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8")).append('&');
            }
            try (InputStream in = new URL(query.toString()).openStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** The login code the stand-in "sent" to the number, or null when none is pending. */
    public static String smsCode(String phone) {
        JSONObject answer = admin("admin/sms", "numerTelefonu", phone);
        return answer.isNull("error") ? answer.optString("result") : null;
    }
}
