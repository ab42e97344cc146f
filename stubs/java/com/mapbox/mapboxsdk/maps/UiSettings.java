// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.maps;

// Keeps the settings the app makes; nothing is drawn.
public final class UiSettings {

    private boolean attributionEnabled = true;
    private int attributionGravity;
    private final int[] attributionMargins = new int[4];
    private boolean compassEnabled = true;
    private boolean logoEnabled = true;
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public void setAttributionGravity(int gravity) {
        attributionGravity = gravity;
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        attributionMargins[0] = left;
        attributionMargins[1] = top;
        attributionMargins[2] = right;
        attributionMargins[3] = bottom;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
