// Stand-in for the Mapbox annotation plugin (v9) for the Maps SDK 9 (a native map renderer can't run
// here): only the members the app calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

// A symbol on the map: an icon at a position.
public class Symbol {

    private final long id;
    private final LatLng latLng;
    private final String iconImage;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        this.latLng = options.getLatLng();
        this.iconImage = options.getIconImage();
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getIconImage() {
        return iconImage;
    }
}
