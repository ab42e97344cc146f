package com.rallerix.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.maps.a0;
import com.mapbox.mapboxsdk.maps.b0;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the map view in a touch-intercepting frame and holds whenStyleReady listeners until
 * b(style) has stored a style.
 */
public class MySupportMapBoxFragment extends b0 implements a0.d_2 {
    private TouchInterceptFrameLayout touchLayout;

    private final List<a0.d_2> styleReadyListeners = new ArrayList<>();
    private com.mapbox.mapboxsdk.maps.m mapView;
    private com.mapbox.mapboxsdk.maps.n mapboxMap;
    private a0 style;
    private c.c.b.t.a.n symbolManager;

    public static void configureMap(com.mapbox.mapboxsdk.maps.n mapBox, a0.d_2 listener) {
        // Passes the bundled style file together with the listener. In f() that listener is this
        // fragment.
        mapBox.U(new a0.c_2().f("asset://local_style_file.json"), listener);

        mapBox.s().e0(true);
        mapBox.s().u0(false);
        mapBox.s().f0(Gravity.START);
        mapBox.s().g0(10, 10, 10, 10);
        mapBox.s().j0(false);
        mapBox.s().z0(false);

    }

    public boolean isAreaVisible(int left, int top, int right, int bottom) {
        // True only when the view exists and the insets leave room on both axes, e.g. width 1080
        // with left 100 and right 200 leaves 780.
        return P() != null && P().getWidth() - (right + left) > 0 && P().getHeight() - (bottom + top) > 0;
    }

    public void whenStyleReady(a0.d_2 listener) {
        // Before a style is stored, listeners are queued. Afterwards they are called at once with
        // the stored style.
        if (style == null) {
            styleReadyListeners.add(listener);
        } else {
            listener.b(style);
        }
    }

    public c.c.b.t.a.n getSymbolManager() {
        return symbolManager;
    }

    @Override
    public com.mapbox.mapboxsdk.maps.m P() {
        return mapView;
    }

    public void setTouchInterceptor(View.OnTouchListener touchInterceptor) {
        touchLayout.setOnTouchEvent(touchInterceptor);
    }

    @Override
    public void b(a0 style) {
        c.c.b.t.a.n symbolManager = new c.c.b.t.a.n(mapView, mapboxMap, style, null,
                new com.mapbox.mapboxsdk.style.sources.a_2()
                        .a(0.4f));

        this.symbolManager = symbolManager;

        // The style is stored before the queued listeners run, so a listener that registers
        // another one during the loop is called directly and does not change the list being
        // iterated.
        this.style = style;
        for (a0.d_2 listener : styleReadyListeners) {
            listener.b(style);
        }
    }

    @Override
    public void f(com.mapbox.mapboxsdk.maps.n mapboxMap) {
        this.mapboxMap = mapboxMap;
        configureMap(mapboxMap, this);
        super.f(mapboxMap);
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = (com.mapbox.mapboxsdk.maps.m) super.l0(inflater, container, savedInstanceState);

        // touchLayout exists only after this runs, so setTouchInterceptor must not be called
        // earlier.
        touchLayout = new TouchInterceptFrameLayout(n());
        touchLayout.addView(mapView);
        return touchLayout;
    }

    @Override
    public void m0() {
        super.m0();
        // Queued listeners are dropped, and q() is called on the symbol manager if one was
        // created.
        styleReadyListeners.clear();
        if (symbolManager != null) {
            symbolManager.q();
        }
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
                // Every event reaches the listener, with the root view, not this layout. Its
                // return value is ignored, so it cannot stop normal dispatch.
                touchListener.onTouch(getRootView(), ev);
            }
            return super.dispatchTouchEvent(ev);
        }

        public void setOnTouchEvent(View.OnTouchListener listener) {
            touchListener = listener;
        }

    }

}
