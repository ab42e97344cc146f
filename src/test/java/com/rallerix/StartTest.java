/*
 * Launches GlownaActivity through AppHost and drives it under Robolectric. The first test reads
 * the home map's camera target, reverse-geocodes it with the stored credentials and waits for that
 * street and city in the address view. The second selects drawer items in turn. Items that stay in
 * the activity are checked by the fragment in R.id.frame; the others are checked by the next
 * started intent, which is then built and set up as its own activity. AppHost idles the main
 * looper between steps so that posted work has run before each check.
 */
package com.rallerix;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.rallerix.geo.AddressResult;
import com.rallerix.geo.ReverseGeocoder;
import com.rallerix.tools.MySupportMapBoxFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the launcher activity with the app's own Application, its home map and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsHomeMapWithStartPointAddress() {
        GlownaActivity activity = AppHost.launch();
        // The running Application must be Aplikacja, so its start-up code has run before the
        // activity is examined.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Aplikacja);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof MainMapFragment);

        MainMapFragment home = (MainMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // start[0] is read right after getMapAsync returns, so the test relies on the callback
        // having run by then; otherwise start[0] is null and the geocode call below throws a
        // NullPointerException.
        LatLng[] start = new LatLng[1];
        ((MySupportMapBoxFragment) home.getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(map -> start[0] = map.getCameraPosition().target);
        // The expected address comes from the same ReverseGeocoder call with the app's own
        // credentials, so the test follows whatever the geocoder returns for that point rather
        // than a fixed street.
        AddressResult expected = ReverseGeocoder.reverseGeocode(new AppPreferences(activity).getCredentials(), start[0].getLatitude(), start[0].getLongitude());
        assertNotNull(expected);
        TextView address = activity.findViewById(R.id.adres);
        // The address text fills in asynchronously, so the test waits for the street first; the
        // city is then checked on the same text without waiting again.
        AppHost.waitFor(() -> address.getText().toString().contains(expected.getStreet()));
        assertTrue(address.getText().toString().contains(expected.getCity()));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        GlownaActivity activity = AppHost.launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each inner array holds one menu id, and index i here pairs with index i of shown, so
        // both tables must stay the same length and order. Selecting the home item last returns
        // the frame to MainMapFragment.
        int[][] fragments = {{R.id.nav_zamow_i_wycen}, {R.id.nav_historia_przejazdow}, {R.id.nav_ulubione_korporacje}, {R.id.nav_ekran_glowny}};
        Class<?>[] shown = {OrderFragment.class, TripHistoryFragment.class, FavoritesFragment.class, MainMapFragment.class};
        for (int i = 0; i < shown.length; i++) {
            activity.onNavigationItemSelected(menu.findItem(fragments[i][0]));
            // Fragment transactions commit asynchronously, so the looper is idled before the
            // frame's fragment is read.
            AppHost.idle(50);
            assertEquals(shown[i], activity.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
        }
        int[] items = {R.id.nav_karty, R.id.nav_ustawienia, R.id.nav_o_aplikacji};
        Class<?>[] screens = {KartyIKonfiguracjaActivity.class, UstawieniaActivity.class, OAplikacjiActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.onNavigationItemSelected(menu.findItem(items[i]));
            // These items start another activity instead of swapping the fragment;
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // it triggered.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Building the screen from the captured intent checks that it sets up with exactly
            // what the drawer passed.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            AppHost.idle(50);
            // Finishing is tolerated only for the first screen (i == 0,
            // KartyIKonfiguracjaActivity); the other two must still be open after setup.
            assertFalse(screen.isFinishing() && i != 0);
        }
    }
}
