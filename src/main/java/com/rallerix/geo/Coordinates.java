/*
 * Holds the latitude and longitude that Geocoder2.geocode found; toLatLng builds a new map LatLng
 * on each call, and toString joins both numbers with a comma.
 */
package com.rallerix.geo;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A point found for an address by {@link Geocoder2}.
 */
public class Coordinates {

    private double latitude;
    private double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
