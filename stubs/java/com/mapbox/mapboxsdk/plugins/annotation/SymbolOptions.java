// Stand-in for the Mapbox annotation plugin (v9) for the Maps SDK 9 (a native map renderer can't run
// here): only the members the app calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {

    private LatLng latLng;
    private String iconImage;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public String getIconImage() {
        return iconImage;
    }
}
