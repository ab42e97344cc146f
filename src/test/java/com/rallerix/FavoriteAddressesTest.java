/*
 * Drives favourite addresses through the real screens under Robolectric. The settings screen opens
 * UlubioneActivity, whose fab starts WyborPozycjiUlubionegoActivity, where a map drag or a
 * geocoder search sets the address. The result is carried back to the list by hand through
 * receiveResult. Name dialogs and item menus are answered through the latest dialog that
 * Robolectric tracks. Each outcome is compared with what AppPreferences stores. A Geocoder shadow
 * fixes the search answer, and the last test seeds a favourite directly and checks that the order
 * form's picker fills in city, street and number.
 */
package com.rallerix;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.rallerix.booking.StreetAddress;
import com.rallerix.tools.MySupportMapBoxFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.rallerix.wicar.R;

import static com.rallerix.FavScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Favourite addresses: chosen on the map or by search, named, renamed, moved, deleted, offered by the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressesTest {

    @Before
    public void setUp() {
        // Rebuilds process-wide state for each test, so favourites stored by one test are not seen
        // by the next.
        AppHost.freshProcess();
        StandIn.start();
    }

    /** The stored favourites as "name: address;". */
    private static String stored() {
        // Each favourite becomes "featureName: fullAddress;". One favourite named Dom at Nowy
        // Świat 15, Warszawa reads "Dom: Nowy Świat 15, Warszawa;", and an empty list gives "".
        StringBuilder text = new StringBuilder();
        for (StreetAddress a : new AppPreferences(RuntimeEnvironment.getApplication()).getFavorites())
            text.append(a.getFeatureName()).append(": ").append(a.getFullAddress()).append(';');
        return text.toString();
    }

    /** Opens the chooser the list started and drags its map to the point, until its address shows. */
    private static WyborPozycjiUlubionegoActivity dragTo(UlubioneActivity list, double lat, double lon, String address) {
        // The chooser is built from the intent that the list started for a result. Peeking leaves
        // that intent queued, so choose() can still consume it with
        // getNextStartedActivityForResult.
        WyborPozycjiUlubionegoActivity chooser = Robolectric.buildActivity(WyborPozycjiUlubionegoActivity.class,
                shadowOf(list).peekNextStartedActivityForResult().intent).setup().get();
        MySupportMapBoxFragment map = (MySupportMapBoxFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.map);
        // Touches go to the view that wraps the map fragment's view.
        View touch = (View) map.getView().getParent();
        long now = SystemClock.uptimeMillis();
        // A down and an up event bracket the camera move, as a finger drag would.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The callback runs once the map is ready and centres it on the point at zoom 17.
        map.getMapAsync(m -> m.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17)));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        TextView shown = chooser.findViewById(R.id.adres);
        // Waits for both visibility and the exact text, because the address line changes only
        // after the new centre has been resolved.
        AppHost.waitFor(() -> shown.isShown() && address.contentEquals(shown.getText()));
        return chooser;
    }

    /** Taps "Wybierz ten adres" and hands the result back to the list. */
    private static void choose(WyborPozycjiUlubionegoActivity chooser, UlubioneActivity list) {
        // text() finds the button by its visible label anywhere in the chooser's window.
        text(chooser.getWindow().getDecorView(), "Wybierz ten adres").performClick();
        // Robolectric does not pass results between activities by itself. The chooser's result
        // code and intent are handed to the list against the request that this call consumes.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppHost.idle(50);
    }

    private static void typeName(String name) {
        // The naming dialog is the newest dialog shown. The name is typed into its editText, and
        // the positive button saves it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(50);
    }

    /** Taps the first favourite and picks the item of its menu. */
    private static void menuItem(UlubioneActivity list, int item) {
        // The list is laid out first, because a ListView that has not been laid out has no child
        // rows to click.
        ListView rows = FavScreens.layout((ListView) list.findViewById(R.id.listaUlubionych));
        // Row 0 is always used, since each test keeps at most one favourite.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The menu positions used here are 0 "Zmień adres", 1 "Zmień nazwę" and 2 "Usuń", as noted
        // at the calls.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.idle(50);
    }

    @Test
    public void addRenameMoveAndDeleteFromTheSettings() {
        // Position 1 of the settings list is clicked with a null view. The activity that this
        // click started is then built from the intent it recorded.
        UstawieniaActivity settings = Robolectric.buildActivity(UstawieniaActivity.class).setup().get();
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, 1, 1);   // "Ulubione adresy"
        UlubioneActivity list = Robolectric.buildActivity(UlubioneActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        list.findViewById(R.id.fab).performClick();
        choose(dragTo(list, 52.2320, 21.0195, "Nowy Świat 15, Warszawa"), list);
        typeName("Dom");
        assertEquals("Dom: Nowy Świat 15, Warszawa;", stored());

        menuItem(list, 1);   // "Zmień nazwę"
        typeName("Praca");
        // After the rename to Praca, the address change keeps that name, so the single entry reads
        // "Praca: Floriańska 3, Kraków;".
        menuItem(list, 0);   // "Zmień adres"
        choose(dragTo(list, 50.0623, 19.9397, "Floriańska 3, Kraków"), list);
        assertEquals("Praca: Floriańska 3, Kraków;", stored());
        // The new name must also appear in the list's visible rows, not only in the preferences.
        assertNotNull(text(list.findViewById(R.id.listaUlubionych), "Praca"));

        menuItem(list, 2);   // "Usuń"
        // Deleting the only favourite leaves the stored text empty.
        assertEquals("", stored());
    }

    /** The platform geocoder's answer to a search (its provider is outside the stand-in). */
    @Implements(Geocoder.class)
    public static class SearchGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Every query, whatever its name and max, gets the same single Address: Długa 45,
            // Gdańsk at 54.3485, 18.6530. The suggestion list therefore holds exactly one row.
            Address found = new Address(java.util.Locale.ROOT);
            found.setThoroughfare("Długa");
            found.setSubThoroughfare("45");
            found.setLocality("Gdańsk");
            found.setLatitude(54.3485);
            found.setLongitude(18.6530);
            return Arrays.asList(found);
        }
    }

    @Test
    @Config(shadows = SearchGeocoder.class)
    public void searchSuggestionSetsTheAddress() {
        WyborPozycjiUlubionegoActivity chooser = Robolectric.buildActivity(WyborPozycjiUlubionegoActivity.class).setup().get();
        SearchView search = chooser.findViewById(R.id.action_search);
        search.setQuery("Długa 45", false);
        // Suggestions arrive after the query is set, so the test waits for the single row instead
        // of reading the adapter at once.
        AppHost.waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
        SearchView.SearchAutoComplete box = search.findViewById(androidx.appcompat.R.id.search_src_text);
        // Calls the box's item-click listener directly for position 0, which stands for tapping
        // the first suggestion.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);   // the suggestion tapped
        // The chosen address is shown as "street number, city".
        assertEquals("Długa 45, Gdańsk", ((TextView) chooser.findViewById(R.id.adres)).getText().toString());
    }

    @Test
    public void orderFormOffersTheFavourites() {
        // The favourite is written straight into preferences before launch, so the order form
        // reads it without going through the list screens.
        StreetAddress home = new StreetAddress("Floriańska", "3", "Kraków", new LatLng(50.0623, 19.9397));
        home.setFeatureName("Dom");
        AppPreferences.PreferencesEditor editor = new AppPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.setFavorites(new ArrayList<>(Arrays.asList(home)));
        editor.commit();
        GlownaActivity main = FavScreens.launch();

        OrderFragment form = (OrderFragment) FavScreens.drawer(main, R.id.nav_zamow_i_wycen);
        form.getView().findViewById(R.id.ulubioneButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idle(100);
        // The favourite's address is split across three fields: city Kraków, street Floriańska,
        // number 3.
        assertEquals(Arrays.asList("Kraków", "Floriańska", "3"),
                Arrays.asList(form.getCityText(), form.getStreetText(), form.getHouseNumberText()));
    }
}
