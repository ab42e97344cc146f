package com.rallerix;

import android.content.Context;
import android.text.TextUtils;

import com.rallerix.booking.Credentials;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

/**
 * Shared formats, the server base URL and the request timings sent with later requests.
 */
public class AppUtils {

    public static final Locale polishLocale = new Locale("pl", "PL");

    public static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", polishLocale);
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", polishLocale);
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", polishLocale);

    /**
     * Timings recorded by logRequest, waiting to be sent as the "time" parameter.
     */
    private static final ArrayList<String> requestTimes = new ArrayList<>();

    /**
     * The one server setting: the system property wicar.api.url, read on every call. It must end
     * with "/", because callers append "mobile/..." to it.
     */
    private static String baseUrl() {
        return System.getProperty("wicar.api.url", "http://127.0.0.1:8089/");
    }

    public static String getApiBaseUrl(Credentials credentials) {
        return baseUrl();
    }

    /**
     * Every phone number uses the same server: the base URL of {@link #baseUrl()}.
     */
    public static String getBaseUrlForPhone(String phone) {
        return baseUrl();
    }

    /**
     * Returns the timings recorded since the last call, as "label:ms" joined by ";", and forgets
     * them. With nothing recorded it returns "".
     */
    public static String getRequestDiagnostics(Context context) {
        synchronized (requestTimes) {
            String diagnostics = TextUtils.join(";", requestTimes);
            requestTimes.clear();
            return diagnostics;
        }
    }

    /**
     * Records how long a request took. The time is given in nanoseconds and kept in milliseconds.
     */
    public static void logRequest(Context context, String label, long nanos) {
        long millis = nanos / 1000000;
        Timber.d("%s: %d ms", label, millis);
        synchronized (requestTimes) {
            requestTimes.add(label + ":" + millis);
        }
    }

    public static String getSimpleClassName(Class<?> cls) {
        return cls.getSimpleName();
    }
}
