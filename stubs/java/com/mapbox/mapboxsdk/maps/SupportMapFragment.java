// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

// Makes the MapView; once the view exists the map is ready and every waiting callback gets it.
public class SupportMapFragment extends Fragment implements OnMapReadyCallback {

    private final List<OnMapReadyCallback> mapReadyCallbacks = new ArrayList<>();
    private MapView map;
    private MapboxMap mapboxMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        map = new MapView(inflater.getContext());
        return map;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onMapReady(new MapboxMap(map));
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(mapReadyCallbacks);
        mapReadyCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mapboxMap);
        }
    }

    // Before the map is ready the callback waits for it; afterwards it is called at once.
    public void getMapAsync(OnMapReadyCallback onMapReadyCallback) {
        if (mapboxMap == null) {
            mapReadyCallbacks.add(onMapReadyCallback);
        } else {
            onMapReadyCallback.onMapReady(mapboxMap);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
        mapboxMap = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapReadyCallbacks.clear();
    }
}
