/*
 * Tests favourite companies against a server that is reset before each test, with PHONE logged in.
 * The first test orders in Warszawa with no favourites and follows the snackbar's action to
 * FavoritesFragment. It marks Miejskie Taxi, goes back and orders again. It then reads from
 * admin/stan which company ids the offer request for PHONE carried. The second test toggles the
 * companies through the star's confirm dialog and reads AppPreferences after each answer.
 */
package com.rallerix;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import pl.rallerix.wicar.R;

import static com.rallerix.FavScreens.drawer;
import static com.rallerix.FavScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite companies: marked one by one or all/none, and sent by the order form as listaKorporacji. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * The number logged in, which is also the key under which admin/stan lists this user's offer
     * request.
     */
    private static final String PHONE = "600700720";

    @Before
    public void setUp() throws Exception {
        // Clears the orders and offers left by earlier tests before logging in again.
        StandIn.admin("admin/reset");
        AppHost.login(PHONE);
    }

    @Test
    public void orderWithoutFavouritesLeadsToThemAndSendsTheMarkedOne() throws Exception {
        GlownaActivity main = FavScreens.launch();
        FavScreens.orderWarsaw((OrderFragment) drawer(main, R.id.nav_zamow_i_wycen));
        TextView message = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Żadna z ulubionych korporacji nie działa w tym mieście", message.getText().toString());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppHost.idle(100);
        assertTrue(FavScreens.shown(main) instanceof FavoritesFragment);

        ListView cities = FavScreens.layout((ListView) main.findViewById(R.id.lista_korporacji));
        // Expands the Warszawa row first, because its companies appear in miejsceNaKorporacje only
        // after that tap. row() lays the list out again before each search.
        row(cities, "Warszawa").findViewById(R.id.linijkaButton).performClick();
        row(row(cities, "Warszawa").findViewById(R.id.miejsceNaKorporacje), "Miejskie Taxi")
                .findViewById(R.id.ulubione_button).performClick();
        main.onBackPressed();   // back to the order form
        AppHost.idle(100);
        FavScreens.orderWarsaw((OrderFragment) FavScreens.shown(main));
        // The order has gone out once the app starts a screen for a result, so the server has the
        // offer request by then.
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Taxi Alfa's car is nearer, but only Miejskie Taxi was sent.
        assertEquals("[5]", StandIn.admin("admin/stan").getJSONObject("result")
                .getJSONObject("oferty").getJSONObject(PHONE).getJSONArray("ids").toString());
    }

    /** Taps the star, answers its dialog, leaves the screen and returns the stored favourites. */
    private static Object star(GlownaActivity main, int button) {
        // Opens the favourites screen afresh on each call. The stored list is read only after
        // drawer() has moved on to the home screen.
        drawer(main, R.id.nav_ulubione_korporacje);
        main.findViewById(R.id.action_polub).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.idle(50);
        drawer(main, R.id.nav_ekran_glowny);
        return new AppPreferences(main).getFavoriteCorporations();
    }

    @Test
    public void starMarksAllOrNoneAfterItsConfirmDialog() {
        GlownaActivity main = FavScreens.launch();
        // With no favourites yet, the negative answer leaves the list empty.
        assertEquals(Arrays.asList(), star(main, DialogInterface.BUTTON_NEGATIVE));
        // The positive answer then marks every company, 3, 5, 8 and 9. The same answer a second
        // time clears them all, so one answer marks all or none depending on the current state.
        assertEquals(Arrays.asList(3, 5, 8, 9), star(main, DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList(), star(main, DialogInterface.BUTTON_POSITIVE));
    }
}
