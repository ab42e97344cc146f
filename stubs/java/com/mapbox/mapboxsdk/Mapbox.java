// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk;

import android.content.Context;

// Holds the access token; the stand-in has nothing else to set up.
public final class Mapbox {

    private static Mapbox instance;

    private String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }
}
