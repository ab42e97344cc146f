/*
 * Checks how AppConfig merges the bundled config file with a config stored in AppPreferences, and
 * how the master code changes the corporation ids it hands out. Each test drops the AppConfig
 * singleton, may store a JSON config, then calls AppConfig.getInstance so a new instance is built
 * from that state. Private fields that a stored config cannot set are changed by reflection.
 */
package com.rallerix;

import android.app.Application;

import com.rallerix.booking.Credentials;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The bundled korporacje_conf.json, the stored server config on top of it, and the master code.
 * AppConfig's rules alone: a plain Application, and the singleton dropped before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigTest {

    /**
     * A login with the master code and an empty token; getEffectiveToken turns it into the master
     * token, as the last test asserts.
     */
    private static final Credentials MASTER = new Credentials(Credentials.masterCode, "");
    /**
     * An ordinary login, used to show the ids and token that the master code replaces.
     */
    private static final Credentials USER = new Credentials("600100200", "token");

    private Application app;

    @Before
    public void resetSingleton() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // freshProcess lets leftover background work finish, then nulls the AppConfig and snackbar
        // singletons that Robolectric would otherwise carry over from an earlier test.
        AppHost.freshProcess();
    }

    /**
     * Writes the JSON through the preferences editor and commits it; tests call it before their
     * first getInstance so the fresh AppConfig starts from it.
     */
    private void storeConfig(String json) throws Exception {
        AppPreferences.PreferencesEditor editor = new AppPreferences(app).edit();
        editor.setConfig(new JSONObject(json));
        editor.commit();
    }

    /** The asset has no main corporation; only the bundled files may set one. */
    private static void setMainCorporation(AppConfig config, int id) throws Exception {
        // The field is private, so it is reached with getDeclaredField and setAccessible; the
        // config instance must already exist.
        Field field = AppConfig.class.getDeclaredField("mainCorporationId");
        field.setAccessible(true);
        field.set(config, id);
    }

    @Test
    public void bundledSectionsApplyWhenNothingIsStored() {
        AppConfig config = AppConfig.getInstance(app);

        assertEquals("221234567", config.phoneNumber);   // from "taxityxyz"
        assertEquals(true, config.cardsEnabled);          // from "wicar"
        assertFalse(config.hasMainCorporation());
        assertEquals(51, config.getCorporationCode());
        // With nothing stored, the list of ids is empty.
        assertEquals(new ArrayList<Integer>(), config.getCorporationIdsFor(USER));
        assertEquals(AppConfig.ZoomLevel.MAX, config.getCameraPosition().getZoomLevel());
    }

    @Test
    public void storedConfigWinsButCannotSetTheMainCorporation() throws Exception {
        // The stored JSON also sets a main corporation id of 4; the assertions show that the 4 is
        // ignored while the number and the id list are taken.
        storeConfig("{\"NUMER_TELEFONU\":\"229999999\",\"ID_GLOWNEJ_KORPORACJI\":4,\"ID_KORPORACJI\":[11,12]}");

        AppConfig config = AppConfig.getInstance(app);

        assertEquals("229999999", config.phoneNumber);
        assertFalse(config.hasMainCorporation());
        // With no main corporation there is no single id, so the result is -1.
        assertEquals(-1, config.findCorporationIdFor(USER));
        assertEquals(Arrays.asList(11, 12), config.getCorporationIdsFor(USER));
        // More than one corporation shows the whole country.
        assertEquals(AppConfig.ZoomLevel.KRAJ, config.getCameraPosition().getZoomLevel());
    }

    @Test
    public void savedConfigAppliesAtOnceAndIsKept() throws Exception {
        AppConfig config = AppConfig.getInstance(app);
        // The version argument is stored as given and read back through AppPreferences.
        config.saveConfig(new JSONObject("{\"WYCENA_KOMUNIKAT_TEKST\":\"Cena orientacyjna\"}"), 1700000000000L);

        assertEquals("Cena orientacyjna", config.quoteText);
        assertEquals(1700000000000L, new AppPreferences(app).getConfigVersion());

        // clearConfig resets both stored values: the JSON to an empty object and the version to 0.
        config.clearConfig();
        assertEquals("{}", new AppPreferences(app).getConfig());
        assertEquals(0L, new AppPreferences(app).getConfigVersion());
    }

    @Test
    public void masterCodeSwapsConfiguredIdsForDefaultCodes() throws Exception {
        storeConfig("{\"ID_KORPORACJI\":[11,12]}");
        AppConfig config = AppConfig.getInstance(app);

        // As many default codes as configured ids.
        assertEquals(Arrays.asList(Credentials.defaultCodes[0], Credentials.defaultCodes[1]),
                config.getCorporationIdsFor(MASTER));
        assertEquals(Arrays.asList(11, 12), config.getCorporationIdsFor(USER));
        // Without a main corporation the master code changes nothing for the main id.
        assertEquals(-1, config.findCorporationIdFor(MASTER));

        // The later calls read the changed field, so they see a main corporation without a new
        // instance being built.
        setMainCorporation(config, 4);
        // The master code maps the main id to the first default code, while USER still gets 4.
        assertEquals(Credentials.defaultCodes[0], config.findCorporationIdFor(MASTER));
        assertEquals(4, config.findCorporationIdFor(USER));
        assertEquals(41, config.getCorporationCode());
        // The main corporation is listed first, so three ids give three default codes.
        assertEquals(Arrays.asList(4, 11, 12), config.getCorporationIdsFor(USER));
        assertEquals(3, config.getCorporationIdsFor(MASTER).size());
    }

    @Test
    public void masterCodeLeavesAnEmptyListEmpty() {
        AppConfig config = AppConfig.getInstance(app);

        // An empty id list yields no default codes at all.
        assertEquals(new ArrayList<Integer>(), config.getCorporationIdsFor(MASTER));
        assertEquals("master login uses the master token", Credentials.masterToken, MASTER.getEffectiveToken());
        assertEquals("token", USER.getEffectiveToken());
    }
}
