package com.rallerix.geo;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.rallerix.StandIn;
import com.rallerix.booking.Credentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The address lookups against the backend stand-in's address table (stubs/backend-data.json): one
 * found and one not-found case each.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLookupTest {
    private final Credentials credentials = new Credentials("600700800", "");

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void reverseGeocodeFindsTheNearestAddressWithin150m() {
        AddressResult found = ReverseGeocoder.reverseGeocode(credentials, 52.2298, 21.0123);
        assertEquals("Marszałkowska 126 Warszawa", found.getStreet() + " " + found.getHouseNumber() + " " + found.getCity());

        // This point lies about 356 m north of the first query point (0.0032° of latitude at about
        // 111 km per degree), and no address is expected within 150 m of it.
        assertNull(ReverseGeocoder.reverseGeocode(credentials, 52.2330, 21.0122));
    }

    @Test
    public void geocodeFindsTheAddressPointOrNull() {
        LatLng point = Geocoder2.geocode(credentials, "Kraków", "Floriańska", "3").toLatLng();
        // A tolerance of 1e-9 allows no rounding, so the point must come back as exactly 50.0623,
        // 19.9397.
        assertEquals(50.0623, point.getLatitude(), 1e-9);
        assertEquals(19.9397, point.getLongitude(), 1e-9);

        assertNull(Geocoder2.geocode(credentials, "Atlantyda", "Floriańska", "3"));
    }

    @Test
    public void countStreetsCountsTheCitysStreetsOrNull() {
        assertEquals(Integer.valueOf(1), StreetCounter.countStreets(credentials, "Wólka"));

        assertNull(StreetCounter.countStreets(credentials, "Atlantyda"));
    }

    @Test
    public void suggestCitiesByPrefix() {
        // The lower-case prefix "w" matches "Warszawa" and "Wólka", so prefix matching is expected
        // to ignore case, and the list must come in this order.
        assertEquals(Arrays.asList("Warszawa", "Wólka"), AddressSuggestions.suggestCities(credentials, "w"));

        assertEquals(Collections.emptyList(), AddressSuggestions.suggestCities(credentials, "Atl"));
    }

    @Test
    public void suggestStreetsOfTheTypedCity() {
        assertEquals(Arrays.asList("Floriańska"), AddressSuggestions.suggestStreets(credentials, "Kraków", "Flo"));

        // The same street prefix in another city finds nothing, so street suggestions are expected
        // to be limited to the named city.
        assertEquals(Collections.emptyList(), AddressSuggestions.suggestStreets(credentials, "Gdańsk", "Flo"));
    }
}
