/*
 * Checks the drawer items that the server's config controls. Each test pushes a config JSON
 * through StandIn.admin("admin/konfig"), launches GlownaActivity and selects a menu item through
 * onNavigationItemSelected. It then inspects the intent that Robolectric recorded. Both setup and
 * teardown call AppHost.freshProcess, so AppConfig is rebuilt from the current config. Teardown
 * also stops the MonitorService worker and puts back a config with an empty
 * PRZYCISK_NAWIGACJI_NAZWA, so no later launch inherits this test's extra button.
 */
package com.rallerix;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's extra button, "Zadzwoń" and "Wyłącz", as the server's config sets them. */
@RunWith(RobolectricTestRunner.class)
public class DrawerExtrasTest {

    /**
     * findItem returns null for an id that the drawer's menu lacks, and every caller then calls a
     * method on that result.
     */
    private static MenuItem item(GlownaActivity home, int id) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Launches the app and waits until its start-up fetch has applied the stand-in's config. */
    private static GlownaActivity launchWithConfig(String json) {
        // The server answers the upload with its ostatniaModyfikacja. When AppPreferences holds
        // that same version, the start-up fetch has applied this config and not an earlier one.
        long version = StandIn.admin("admin/konfig", "konfig", json).optJSONObject("result").optLong("ostatniaModyfikacja");
        GlownaActivity home = AppHost.launch();
        AppHost.waitFor(() -> new AppPreferences(home).getConfigVersion() == version);
        return home;
    }

    /** AppConfig is a singleton that outlives a test's Application: built afresh on this one's. */
    @Before
    public void dropConfig() throws Exception {
        AppHost.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the polling worker that each launch starts, so it does not keep running into the
        // next test.
        MonitorService.stopWorker(RuntimeEnvironment.getApplication());
        // The reset config keeps the number that callDialsTheConfiguredNumber expects and blanks
        // the extra button's name.
        StandIn.admin("admin/konfig", "konfig", "{\"NUMER_TELEFONU\":\"221234567\",\"PRZYCISK_NAWIGACJI_NAZWA\":\"\"}");
        dropConfig();
    }

    @Test
    public void extraButtonFromConfigOpensItsAddress() {
        launchWithConfig("{\"PRZYCISK_NAWIGACJI_NAZWA\":\"Promocje\",\"PRZYCISK_NAWIGACJI_URL\":\"rideapp.example/promocje\","
                + "\"PRZYCISK_NAWIGACJI_IKONA\":\"public\"}");
        // The drawer is checked on a second launch, made after the fetched config is stored. The
        // activity that launchWithConfig returned is not used.
        GlownaActivity home = AppHost.launch();
        MenuItem extra = item(home, R.id.nav_dodatkowy_przycisk);
        assertTrue(extra.isVisible());
        assertEquals("Promocje", extra.getTitle().toString());
        // The icon name "public" from the config must resolve to the drawable
        // ic_public_black_24dp.
        assertEquals(R.drawable.ic_public_black_24dp, shadowOf(extra.getIcon()).getCreatedFromResId());
        home.onNavigationItemSelected(extra);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("http://rideapp.example/promocje"), open.getData());
    }

    @Test
    public void callDialsTheConfiguredNumber() {
        GlownaActivity home = launchWithConfig("{\"NUMER_TELEFONU\":\"221234567\"}");
        home.onNavigationItemSelected(item(home, R.id.nav_zadzwon));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:221234567"), dial.getData());
    }

    @Test
    public void exitClosesTheAppAndStopsTheOrderService() {
        // The exit item needs no config, so the default launch is enough.
        GlownaActivity home = AppHost.launch();
        home.onNavigationItemSelected(item(home, R.id.nav_wylacz_aplikacje));
        assertTrue(home.isFinishing());
        // The home-category intent sends the user to the launcher, and the service is then
        // stopped.
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(MonitorService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
    }
}
