// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.style.sources;

// Options of a GeoJSON source; the stand-in only keeps them.
public class GeoJsonOptions {

    private Float tolerance;

    public GeoJsonOptions withTolerance(float tolerance) {
        this.tolerance = tolerance;
        return this;
    }
}
