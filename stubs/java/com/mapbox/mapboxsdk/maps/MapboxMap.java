// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

// The map behind a MapView: keeps the camera and the UI settings; nothing is drawn.
public final class MapboxMap {

    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 25.5;
    // Width in logical pixels of the whole world at zoom 0.
    private static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.051128779806;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    // The camera takes its new position at once; like the end of a real animation, the idle
    // listeners hear of it from the main looper, so a listener added right after this call hears it too.
    public void animateCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        double zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        cameraPosition = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        mainHandler.post(() -> {
            for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
                listener.onCameraIdle();
            }
        });
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    // Centre of the bounds, and the largest zoom at which they fit in the view less the padding
    // (left, top, right, bottom in pixels), in Web Mercator. With no room left the zoom stays.
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double zoom = cameraPosition.zoom;
        if (width > 0 && height > 0) {
            double worldSize = TILE_SIZE * mapView.getResources().getDisplayMetrics().density;
            double spanX = (bounds.getLonEast() - bounds.getLonWest()) / 360;
            double spanY = mercatorY(bounds.getLatSouth()) - mercatorY(bounds.getLatNorth());
            double zoomX = spanX > 0 ? log2(width / (worldSize * spanX)) : MAX_ZOOM;
            double zoomY = spanY > 0 ? log2(height / (worldSize * spanY)) : MAX_ZOOM;
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        }
        return new CameraPosition(bounds.getCenter(), zoom, cameraPosition.tilt, cameraPosition.bearing);
    }

    // 0 at the north edge of the Mercator world, 1 at the south edge.
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // The style is ready at once and handed to the listener.
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        callback.onStyleLoaded(new Style(builder));
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }
}
