package com.rallerix;

import android.content.Context;

/**
 * The same store as AppPreferences, under the name the address and map screens use.
 */
public class GeocodeConfig extends AppPreferences {

    public GeocodeConfig(Context context) {
        super(context);
    }
}
