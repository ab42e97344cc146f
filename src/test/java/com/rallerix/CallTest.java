/*
 * Drives the call screen, opened from the drawer of a launched app. Locations are fed through
 * Robolectric's LocationManager shadow, and day or night is chosen by moving the default time
 * zone. List order, prices and the dial intent are read from the views, and favourites go through
 * AppPreferences. The time zone and singletons are restored after each test.
 */
package com.rallerix;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import pl.rallerix.wicar.R;

import static com.rallerix.FavScreens.drawer;
import static com.rallerix.FavScreens.row;
import static com.rallerix.FavScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call screen: cities and companies from the downloaded lists, day/night prices, phone numbers. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Captured when JUnit creates the instance for a test, so tearDown can undo the zone that
     * clockAt sets; without this, later tests would read a shifted clock.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        AppHost.freshProcess();
    }

    private static Location fix(String provider, double lat, double lon) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return fix;
    }

    /** The app with no configured number, so the drawer's "Zadzwoń" opens the call screen; the given permissions denied. */
    private static GlownaActivity openCallScreen(String... denied) {
        GlownaActivity main = FavScreens.launch();
        shadowOf(main.getApplication()).denyPermissions(denied);
        // Waits until a config version above 0 has been stored, then blanks the number, so the
        // saved config is already applied before the number is changed.
        AppHost.waitFor(() -> new AppPreferences(main).getConfigVersion() > 0);
        AppConfig.getInstance(main).phoneNumber = "";
        assertTrue(drawer(main, R.id.nav_zadzwon) instanceof CallFragment);
        return main;
    }

    private static ListView cities(GlownaActivity main) {
        return FavScreens.layout((ListView) main.findViewById(R.id.lista_korporacji));
    }

    private static String cityAt(ListView list, int position) {
        // getChildAt counts laid-out rows, so positions match the list only while every row is on
        // screen.
        return ((TextView) list.getChildAt(position).findViewById(R.id.nazwa)).getText().toString();
    }

    private static View company(ListView cities, int city, String name) {
        // Searching only inside one city's company container keeps a company with the same name
        // under another city from matching.
        return row(cities.getChildAt(city).findViewById(R.id.miejsceNaKorporacje), name);
    }

    private static String krakPrice(GlownaActivity main) {
        // City 1 is Kraków in the name order asserted in the first test.
        return ((TextView) company(cities(main), 1, "Krak Taxi").findViewById(R.id.cena)).getText().toString();
    }

    @Test
    public void nearestCityOpensFavouriteGoesFirstAndCompanyIsDialled() {
        GlownaActivity main = openCallScreen();
        // Before any fix no city is opened, so no company row exists yet.
        assertNull(text(cities(main), "Krak Taxi"));
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix("network", 50.07, 19.95));
        // Lets the location update be delivered on the main looper.
        AppHost.idle(50);
        ListView list = cities(main);
        assertEquals(Arrays.asList("Gdańsk", "Kraków", "Warszawa"),
                Arrays.asList(cityAt(list, 0), cityAt(list, 1), cityAt(list, 2)));
        assertNotNull(text(list.getChildAt(1), "Krak Taxi"));   // nearest to the fix: opened

        // Marking Warszawa as a favourite moves it to the top.
        row(list, "Warszawa").findViewById(R.id.ulubione_button).performClick();
        assertEquals("Warszawa", cityAt(cities(main), 0));
        row(cities(main), "Warszawa").findViewById(R.id.linijkaButton).performClick();
        company(cities(main), 0, "Miejskie Taxi").findViewById(R.id.zadzwon_button).performClick();
        // ACTION_DIAL only opens the dialler with the number filled in.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:229876543", dial.getDataString());

        drawer(main, R.id.nav_ekran_glowny);   // the call screen pauses: the heart is kept
        assertEquals(Arrays.asList(1), new AppPreferences(main).getFavoriteCities());
        drawer(main, R.id.nav_zadzwon);
        assertEquals("Warszawa", cityAt(cities(main), 0));
    }

    /** Sets the default time zone so the local clock reads the given time now. */
    private static void clockAt(int hour, int minute) throws InterruptedException {
        // Within the last five seconds of a UTC minute it waits six seconds, so the minute cannot
        // roll over between setting the zone and the check.
        if (System.currentTimeMillis() % 60000 > 55000) Thread.sleep(6000);
        int utcMinutes = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset lands in -720..719 minutes. Example: at 10:00 UTC (600) with a target of
        // 22:00 (1320), 1320 - 600 + 720 = 1440, floorMod gives 0, minus 720 is -720, so the zone
        // is GMT-12:00, and 10:00 minus 12 hours reads 22:00.
        int offset = Math.floorMod(hour * 60 + minute - utcMinutes + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%c%02d:%02d",
                offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @Test
    public void dayRunsFrom6To22AndTheSwitchChangesThePrice() throws Exception {
        // isDaytime is called on a fragment that was never attached to an activity.
        CallFragment rule = new CallFragment();
        // The four checks pin the boundaries: 6:00 is the first day minute and 22:00 the first
        // night minute.
        clockAt(5, 59);
        assertFalse(rule.isDaytime());
        clockAt(6, 0);
        assertTrue(rule.isDaytime());
        clockAt(21, 59);
        assertTrue(rule.isDaytime());
        clockAt(22, 0);
        assertFalse(rule.isDaytime());

        // A fix known before the screen opens: Kraków is opened, at night with the night price.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation("gps", fix("gps", 50.07, 19.95));
        GlownaActivity main = openCallScreen();
        assertEquals("3,70 zł/km", krakPrice(main));
        main.findViewById(R.id.czy_nocna).performClick();   // the switch back to day
        assertEquals("2,50 zł/km", krakPrice(main));
    }

    @Test
    public void withoutLocationTheClockStillSetsTheNightPrice() throws Exception {
        clockAt(22, 0);
        // With both location permissions denied there is no fix, so Kraków is opened by hand.
        GlownaActivity main = openCallScreen(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        row(cities(main), "Kraków").findViewById(R.id.linijkaButton).performClick();
        assertEquals("3,70 zł/km", krakPrice(main));
    }

    @Test
    public void withAMainCompanyOnlyItsLocationsAreListed() {
        GlownaActivity main = openCallScreen();
        AppConfig config = AppConfig.getInstance(main);
        // The field is private and set by reflection; emptying corporationIds leaves only the main
        // id configured.
        ReflectionHelpers.setField(config, "mainCorporationId", 9);   // only the bundled files set it
        ReflectionHelpers.setField(config, "corporationIds", new int[0]);
        // Leaving and reopening the screen makes it build its list again from the changed config.
        drawer(main, R.id.nav_ekran_glowny);
        drawer(main, R.id.nav_zadzwon);
        assertEquals(1, cities(main).getCount());
        assertEquals("Gdańsk", cityAt(cities(main), 0));
    }
}
