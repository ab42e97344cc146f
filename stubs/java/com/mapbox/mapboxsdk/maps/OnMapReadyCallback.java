// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
