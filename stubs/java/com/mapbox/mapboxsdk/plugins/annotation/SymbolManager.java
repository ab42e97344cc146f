// Stand-in for the Mapbox annotation plugin (v9) for the Maps SDK 9 (a native map renderer can't run
// here): only the members the app calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.collection.LongSparseArray;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;

// Keeps the symbols it creates, by id, until deleteAll or onDestroy.
public class SymbolManager {

    private final LongSparseArray<Symbol> annotations = new LongSparseArray<>();
    private long currentId;
    private Boolean iconAllowOverlap;
    private Boolean iconIgnorePlacement;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style, String belowLayerId,
                         GeoJsonOptions geoJsonOptions) {
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(currentId++, options);
        annotations.put(symbol.getId(), symbol);
        return symbol;
    }

    public void deleteAll() {
        annotations.clear();
    }

    public LongSparseArray<Symbol> getAnnotations() {
        return annotations;
    }

    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    public void setIconIgnorePlacement(Boolean value) {
        iconIgnorePlacement = value;
    }

    public void onDestroy() {
        annotations.clear();
    }
}
