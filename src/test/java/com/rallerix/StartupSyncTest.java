/*
 * Checks what GlownaActivity does with the start-up responses. Config and message end up in
 * AppPreferences and AppConfig, and the city and corporation lists end up in AppPreferences along
 * with the ids that drive the favourites badge. Each test first shapes the replies with
 * StandIn.admin calls, then launches the activity and polls with AppHost.waitFor until a stored
 * value or isDataDownloaded changes. The StandIn state is reset before and after every test, and
 * AppHost.freshProcess runs first, so no test sees another's config or lists.
 */
package com.rallerix;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;

/** What the main screen fetches on start: mobile/v2/wersja (config and message) and mobile/korporacje (lists). */
@RunWith(RobolectricTestRunner.class)
public class StartupSyncTest {

    /**
     * Created after freshProcess so it reads the current test's application; every stored-value
     * assertion goes through it.
     */
    private AppPreferences prefs;

    @Before
    public void freshState() throws Exception {
        AppHost.freshProcess();
        StandIn.admin("admin/reset");
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void resetStandIn() {
        // Resetting again after each test keeps configs or errors injected here from reaching
        // later tests that use StandIn.
        StandIn.admin("admin/reset");
    }

    /**
     * The favourites menu item's action view is the badge; its visibility shows whether new
     * companies appeared.
     */
    private static View badge(GlownaActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ulubione_korporacje).getActionView();
    }

    @Test
    public void startConfigIsAppliedAndStored() throws Exception {
        // The server reports the modification stamp of the config it just stored. Waiting until
        // prefs hold that exact version shows the download finished before the values are checked.
        long version = StandIn.admin("admin/konfig", "konfig", "{\"NUMER_TELEFONU\":\"227000111\"}")
                .getJSONObject("result").getLong("ostatniaModyfikacja");
        AppHost.launch();
        AppHost.waitFor(() -> prefs.getConfigVersion() == version);
        assertEquals("227000111", new JSONObject(prefs.getConfig()).getString("NUMER_TELEFONU"));
        // AppConfig is checked as well, so the config must be applied in memory and not only
        // written to preferences.
        assertEquals("227000111", AppConfig.getInstance(RuntimeEnvironment.getApplication()).phoneNumber);
    }

    @Test
    public void startMessageOkExitsOnlyWhenAsked() {
        // With minWersja 0, OK must leave the activity open; with 999 it must finish it. The
        // activity is relaunched for each value.
        for (int minVersion : new int[]{0, 999}) {
            StandIn.admin("admin/konfig", "komunikat", "Nowa wersja aplikacji", "minWersja", String.valueOf(minVersion));
            GlownaActivity main = AppHost.launch();
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Nowa wersja aplikacji", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            AppHost.idle(50);
            assertEquals(minVersion > 0, main.isFinishing());
            // Clearing ShadowDialog stops the first pass's dialog from satisfying the second
            // pass's wait.
            ShadowDialog.reset();
        }
    }

    @Test
    public void noConfigOnServerClearsTheStoredOne() throws Exception {
        // A config at version 5 is seeded first so that its removal shows: afterwards the version
        // reads 0 and the stored config is "{}".
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).saveConfig(new JSONObject("{\"NUMER_TELEFONU\":\"227000111\"}"), 5);
        StandIn.admin("admin/konfig", "usun", "true");
        AppHost.launch();
        AppHost.waitFor(() -> prefs.getConfigVersion() == 0);
        assertEquals("{}", prefs.getConfig());
    }

    @Test
    public void listsAreStoredAndNewCompaniesLightTheFavouritesBadge() {
        GlownaActivity main = AppHost.launch();
        AppHost.waitFor(main::isDataDownloaded);
        assertEquals("1", prefs.getCityVersion());
        assertEquals("1", prefs.getCorporationVersion());
        assertEquals(3, prefs.getCityList().length());
        assertEquals(6, prefs.getCorporationList().length());
        // Only five of the six stored corporation entries appear as ids to show, in this order.
        // With nothing cached they all count as new, so the badge is visible.
        assertEquals(Arrays.asList(101, 102, 201, 202, 301), prefs.getIdsToShow());
        assertEquals(View.VISIBLE, badge(main).getVisibility());
    }

    @Test
    public void listsAreReplacedOnlyWhenTheirVersionChanged() throws Exception {
        JSONArray cached = new JSONArray("[{\"id\":101,\"idKorporacji\":3,\"idMiasta\":1,\"nazwa\":\"Taxi Alfa\"}]");
        // In pass "1" the cached version matches, so the one-entry cache stays and nothing is new.
        // In pass "0" it differs, so the list is replaced by six entries. The ids absent from the
        // cache (102, 201, 202, 301, but not 101) then light the badge.
        for (String version : new String[]{"1", "0"}) {
            AppPreferences.PreferencesEditor editor = prefs.edit();
            editor.setCorporationList(cached);
            editor.setCorporationVersion(version);
            editor.setCityVersion("1");
            // Each pass starts with an empty ids list, so the expected ids come only from that
            // launch.
            editor.setIdsToShow(new java.util.ArrayList<>());
            editor.commit();
            GlownaActivity main = AppHost.launch();
            AppHost.waitFor(main::isDataDownloaded);
            assertEquals("1", prefs.getCorporationVersion());
            // The city version is seeded as "1" and matches, so the city list is never written and
            // stays empty.
            assertEquals(0, prefs.getCityList().length());
            boolean changed = version.equals("0");
            assertEquals(changed ? 6 : 1, prefs.getCorporationList().length());
            assertEquals(changed ? Arrays.asList(102, 201, 202, 301) : Arrays.asList(), prefs.getIdsToShow());
            assertEquals(changed ? View.VISIBLE : View.GONE, badge(main).getVisibility());
        }
    }

    @Test
    public void listsErrorShowsNoConnection() {
        // An error injected on the mobile/korporacje path must surface as the no-connection
        // snackbar and leave the corporation version unset.
        StandIn.admin("admin/blad", "sciezka", "mobile/korporacje", "error", "X");
        GlownaActivity main = AppHost.launch();
        AppHost.waitFor(main::isDataDownloaded);
        // The extra idle gives the snackbar time to appear after isDataDownloaded turns true.
        AppHost.idle(50);
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.error_internet_conneciton), snackbar.getText().toString());
        assertEquals("", prefs.getCorporationVersion());
    }
}
