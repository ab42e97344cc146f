// Stand-in for the Mapbox Maps SDK 9 (a native map renderer can't run here): only the members the app
// calls, under the real names, with no rendering.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

// The map's view: a plain frame filled with one colour.
public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }
}
