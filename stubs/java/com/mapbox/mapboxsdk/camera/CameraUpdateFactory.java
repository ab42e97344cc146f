// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    // Centres on latLng at the given zoom; bearing and tilt stay as they are.
    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return mapboxMap -> {
            CameraPosition current = mapboxMap.getCameraPosition();
            return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
        };
    }

    // Centres on the bounds with the largest zoom that fits them in the view less the padding (pixels).
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        return mapboxMap -> mapboxMap.getCameraForLatLngBounds(bounds,
                new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom});
    }
}
