// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

// A loaded style: its URI and the images added to it.
public class Style {

    private final String uri;
    private final Map<String, Bitmap> images = new HashMap<>();

    Style(Builder builder) {
        this.uri = builder.uri;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public interface OnStyleLoaded {

        void onStyleLoaded(Style style);
    }

    public static class Builder {

        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }
    }
}
