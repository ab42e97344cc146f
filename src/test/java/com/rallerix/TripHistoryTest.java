/*
 * Follows one trip end to end. FavScreens orders a Warsaw address from OrderFragment, and the
 * confirm activity is built from the captured intent, with its result fed back to GlownaActivity.
 * The history list must then show the trip, its route button must refill OrderFragment, and
 * deleting through the item menu and confirm dialog must empty both the list and the "przejazdy"
 * preference. setUp resets StandIn, logs in and stores favourite corporations 3 and 5 before any
 * screen opens.
 */
package com.rallerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import pl.rallerix.wicar.R;

import static com.rallerix.FavScreens.drawer;
import static com.rallerix.FavScreens.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The trip history: what confirmed orders saved, its route button, deleting after the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryTest {
    /**
     * The label the history row is found by; it must match how the saved order formats its full
     * address.
     */
    private static final String TRIP = "Marszałkowska 126, Warszawa";

    @Before
    public void setUp() throws Exception {
        StandIn.admin("admin/reset");
        AppHost.login("600700710");
        AppPreferences.PreferencesEditor editor = new AppPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.setFavoriteCorporations(new ArrayList<>(Arrays.asList(3, 5)));
        editor.commit();
    }

    /** Long-presses the trip, picks "Usuń" and answers the confirm dialog; returns the list. */
    private static ListView delete(GlownaActivity main, int button) {
        ListView list = drawer(main, R.id.nav_historia_przejazdow).getView().findViewById(R.id.lista_pzejazdow);
        row(list, TRIP).performLongClick();
        // Item 0 of the long-press menu is taken to be the delete entry; the confirm dialog it
        // opens then becomes the latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.idle(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling after the click lets the list reflect the deletion before the caller counts its
        // rows.
        AppHost.idle(50);
        return list;
    }

    @Test
    public void confirmedOrderIsListedReorderedAndDeleted() {
        GlownaActivity main = FavScreens.launch();
        FavScreens.orderWarsaw((OrderFragment) drawer(main, R.id.nav_zamow_i_wycen));
        // The order screen starts the confirm activity for a result; waiting for that request
        // shows the order reached this step.
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent confirmIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PotwierdzenieZamowieniaActivity confirm =
                Robolectric.buildActivity(PotwierdzenieZamowieniaActivity.class, confirmIntent).setup().get();
        confirm.findViewById(R.id.zamawiam).performClick();
        AppHost.waitFor(confirm::isFinishing);
        // Robolectric does not deliver the result by itself, so the confirm activity's result code
        // and intent are handed back to main by hand. The trip is expected in the history only
        // after this.
        shadowOf(main).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());

        ListView list = drawer(main, R.id.nav_historia_przejazdow).getView().findViewById(R.id.lista_pzejazdow);
        // The route button must bring OrderFragment back with the trip's city, street and house
        // number filled in separately.
        row(list, TRIP).findViewById(R.id.trasa_button).performClick();
        AppHost.idle(100);
        OrderFragment again = (OrderFragment) FavScreens.shown(main);
        assertEquals(Arrays.asList("Warszawa", "Marszałkowska", "126"),
                Arrays.asList(again.getCityText(), again.getStreetText(), again.getHouseNumberText()));

        // The negative button cancels and leaves the single row. The positive one deletes it,
        // after which the stored history is the empty JSON array.
        assertEquals(1, delete(main, DialogInterface.BUTTON_NEGATIVE).getCount());
        assertEquals(0, delete(main, DialogInterface.BUTTON_POSITIVE).getCount());
        assertEquals("[]", new AppPreferences(main).getString("przejazdy", null));
    }
}
