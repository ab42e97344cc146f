/*
 * Mapbox map fragment that applies the app's map settings and a bundled style once the map is
 * ready, then builds a SymbolManager for that style and runs the callers waiting on it. Its view
 * is the MapView wrapped in TouchInterceptFrameLayout, whose listener sees every touch before the
 * map does. The style and symbol manager belong to the current view: both are dropped in
 * onDestroyView, and queued listeners are cleared in onDestroy.
 */
package com.rallerix.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.SupportMapFragment;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the map view in a touch-intercepting frame and holds whenStyleReady listeners until
 * onStyleLoaded(style) has stored a style.
 */
public class MySupportMapBoxFragment extends SupportMapFragment implements Style.OnStyleLoaded {
    /**
     * Assigned in onCreateView, so setTouchInterceptor must not be called before the view exists.
     */
    private TouchInterceptFrameLayout touchLayout;

    /**
     * Listeners are never removed after being run, so each later style load, for example after the
     * view is recreated, calls them again until onDestroy.
     */
    private final List<Style.OnStyleLoaded> styleReadyListeners = new ArrayList<>();
    private MapView mapView;
    private MapboxMap mapboxMap;
    private Style style;
    private SymbolManager symbolManager;

    public static void configureMap(MapboxMap mapBox, Style.OnStyleLoaded listener) {
        // Passes the bundled style file together with the listener. In onMapReady() that listener is this
        // fragment.
        mapBox.setStyle(new Style.Builder().fromUri("asset://local_style_file.json"), listener);

        // Attribution is shown at the start edge with 10-pixel margins; the logo, the compass and
        // rotate gestures are turned off.
        mapBox.getUiSettings().setAttributionEnabled(true);
        mapBox.getUiSettings().setLogoEnabled(false);
        mapBox.getUiSettings().setAttributionGravity(Gravity.START);
        mapBox.getUiSettings().setAttributionMargins(10, 10, 10, 10);
        mapBox.getUiSettings().setCompassEnabled(false);
        mapBox.getUiSettings().setRotateGesturesEnabled(false);

    }

    public boolean isAreaVisible(int left, int top, int right, int bottom) {
        // True when the view is wider than left + right and taller than top + bottom: a width of
        // 1080 with insets of 200 and 300 leaves 580, so that side passes. It returns false before
        // the view exists.
        return getView() != null && getView().getWidth() - (right + left) > 0 && getView().getHeight() - (bottom + top) > 0;
    }

    public void whenStyleReady(Style.OnStyleLoaded listener) {
        if (style == null) {
            styleReadyListeners.add(listener);
        } else {
            // Once a style is loaded, a new listener runs at once and is not queued, so it is not
            // called again on later loads.
            listener.onStyleLoaded(style);
        }
    }

    public SymbolManager getSymbolManager() {
        return symbolManager;
    }

    @Override
    public MapView getView() {
        // Returns the inner MapView, not the wrapping frame that onCreateView hands to the system.
        return mapView;
    }

    public void setTouchInterceptor(View.OnTouchListener touchInterceptor) {
        touchLayout.setOnTouchEvent(touchInterceptor);
    }

    @Override
    public void onStyleLoaded(Style style) {
        // The tolerance of 0.4 is passed to the GeoJSON source as its simplification setting.
        SymbolManager symbolManager = new SymbolManager(mapView, mapboxMap, style, null,
                new GeoJsonOptions()
                        .withTolerance(0.4f));

        this.symbolManager = symbolManager;

        this.style = style;
        for (Style.OnStyleLoaded listener : styleReadyListeners) {
            listener.onStyleLoaded(style);
        }
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // The style and UI settings are applied before super.onMapReady runs.
        configureMap(mapboxMap, this);
        super.onMapReady(mapboxMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView returns the MapView, and that view is then wrapped so touches pass
        // through the interceptor first.
        mapView = (MapView) super.onCreateView(inflater, container, savedInstanceState);

        touchLayout = new TouchInterceptFrameLayout(getActivity());
        touchLayout.addView(mapView);
        return touchLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view loads its style again, and gets a symbol manager for its own map view then.
        style = null;
        if (symbolManager != null) {
            symbolManager.onDestroy();
            symbolManager = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued listeners are dropped; the symbol manager went with the view in onDestroyView.
        styleReadyListeners.clear();
    }

    /**
     * a frame layout which passes all touch events to the given listener
     * before dispatching them as usual.
     */
    public static class TouchInterceptFrameLayout extends FrameLayout {
        View.OnTouchListener touchListener;

        public TouchInterceptFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (touchListener != null) {
                // The listener receives the root view, not this layout. Its return value is
                // ignored, so it cannot consume the event, and dispatch always continues as usual.
                touchListener.onTouch(getRootView(), ev);
            }
            return super.dispatchTouchEvent(ev);
        }

        public void setOnTouchEvent(View.OnTouchListener listener) {
            touchListener = listener;
        }

    }

}
