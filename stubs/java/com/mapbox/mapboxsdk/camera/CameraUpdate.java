// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

// A camera change, resolved against the map it is applied to.
public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
