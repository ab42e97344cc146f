/*
 * Robolectric tests that drive the home map and the order form of GlownaActivity, using helpers
 * such as home(), orderForm(), started(), confirm() and serverOrders() inherited from OrderFlow.
 * Each test clicks and types on real views, then waits on the main looper with AppHost.waitFor or
 * AppHost.idle until lookups, server answers or dialogs settle. It then checks view text, the map
 * camera target, the snackbar or the orders the StandIn server recorded. Some state is prepared
 * before home() is called: favourites are committed to AppPreferences, and the server config is
 * changed through StandIn.admin.
 */
package com.rallerix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.rallerix.booking.StreetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.rallerix.wicar.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home map; order now: form -> mobile/zaIleMinut -> confirmation -> mobile/potwierdzZamowienie. */
@RunWith(RobolectricTestRunner.class)
public class OrderNowTest extends OrderFlow {

    @Test
    public void draggedPinGetsItsAddressAndNextOpensTheFormWithIt() {
        GlownaActivity activity = home();
        MainMapFragment home = (MainMapFragment) shown(activity);
        // Touches are dispatched to the parent of the map fragment's view, not to the map view
        // itself; that container is what reacts to the drag here.
        View map = (View) home.getChildFragmentManager().findFragmentById(R.id.map).getView().getParent();
        // A finger down at (5, 5) starts the drag; while it is down, the komunikat label must show
        // the update_adress text.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(activity.getString(R.string.update_adress), text(activity, R.id.komunikat));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // After the finger is lifted, the camera is moved to a Warsaw point at zoom 16, as the end
        // of a drag would move it; the address of that target is then looked up.
        map(home).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.2316, 21.0006), 16));
        // The lookup finishes later, so the test polls until the label reads the street-first form
        // "Złota 44, Warszawa".
        AppHost.waitFor(() -> text(activity, R.id.adres).equals("Złota 44, Warszawa"));
        assertEquals(View.GONE, activity.findViewById(R.id.komunikat).getVisibility());
        activity.findViewById(R.id.dalej_button).performClick();
        AppHost.idle(100);
        // The form built by dalej_button carries the same address, which address() reports city
        // first: "Warszawa Złota 44".
        assertEquals("Warszawa Złota 44", address((OrderFragment) shown(activity)));
    }

    @Test
    public void locateButtonAndFavouriteAddressMoveThePinAndGpsOffOffersSettings() {
        // Favourites are committed before home() so that the favourites dialog opened later lists
        // Floriańska as its only item, at position 0.
        AppPreferences.PreferencesEditor editor = new AppPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.setFavorites(new ArrayList<>(List.of(new StreetAddress("Floriańska", "3", "Kraków", new LatLng(50.0623, 19.9397)))));
        editor.commit();
        GlownaActivity activity = home();
        MapboxMap map = map(shown(activity));
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The gps button is tapped before any fix exists; the shadow LocationManager then delivers
        // the simulated fix to whatever listener the tap registered.
        activity.findViewById(R.id.gps).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2403);
        fix.setLongitude(21.0154);
        shadowOf(locations).simulateLocation(fix);
        AppHost.waitFor(() -> text(activity, R.id.adres).equals("Krakowskie Przedmieście 5, Warszawa"));
        // The camera is centred exactly on the fix coordinates, not on the address found for them.
        assertEquals(new LatLng(52.2403, 21.0154), map.getCameraPosition().target);

        activity.findViewById(R.id.ulubioneButton).performClick();
        AppHost.idle(50);
        ListView favourites = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A row view is built from the dialog's own adapter so performItemClick picks position 0,
        // the Kraków favourite.
        favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
        AppHost.idle(100);
        assertEquals(new LatLng(50.0623, 19.9397), map.getCameraPosition().target);
        assertEquals("Floriańska 3, Kraków", text(activity, R.id.adres));

        // With the GPS provider disabled, the same button shows the gps_disabled snackbar, and its
        // action starts the system location settings screen.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.gps).performClick();
        assertSnack(activity, R.string.gps_disabled);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void orderNowFromTheHomeMap() throws Exception {
        GlownaActivity activity = home();
        OrderFragment form = orderForm(activity);
        // The notes hold &, =, + and %, and the name holds Polish letters, so the equality checks
        // on the server's order show that both pass through request encoding unchanged.
        String notes = "klatka B & 2 piętro, kod=15+5%", name = "Zażółć Gęślą";
        form.getNotesField().setText(notes);
        form.getClientNameField().setText(name);
        // Ticking the fotelik box is what makes the order's wymagania read "fotelik".
        box(activity, activity.getString(R.string.fotelik)).performClick();
        form.getAcceptButton().performClick();

        Activity confirmation = started(activity, PotwierdzenieZamowieniaActivity.class);
        String header = text(confirmation, R.id.info);
        // The header combines the company name, the pickup address and the minutes from the
        // mobile/zaIleMinut answer.
        assertTrue(header, header.startsWith("Taksówka Taxi Alfa przyjedzie pod adres Marszałkowska 126 za 2 min"));
        confirm(activity, confirmation);
        assertSnack(activity, R.string.zamowiono_ok);
        JSONObject order = serverOrders().getJSONObject(0);
        assertEquals(notes, order.getString("uwagi"));
        assertEquals(name, order.getString("nazwaKlienta"));
        assertEquals("fotelik", order.getString("wymagania"));
        // The client name is also kept in the "przejazdy" preference string after a successful
        // order.
        assertTrue(new AppPreferences(activity).getString("przejazdy", "").contains(name));
        AppHost.waitFor(() -> activity.getMonitorService() != null && activity.getMonitorService().hasOrders());
    }

    @Test
    public void confirmationClosesWithoutOrderingWhenItsCountdownEnds() throws Exception {
        GlownaActivity activity = home();
        orderForm(activity).getAcceptButton().performClick();
        Activity confirmation = started(activity, PotwierdzenieZamowieniaActivity.class);
        // The main looper's clock is moved 11 seconds ahead without any tap, so the confirmation's
        // countdown runs out on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppHost.waitFor(confirmation::isFinishing);
        // The screen closes with RESULT_CANCELED, and the server holds no order, so nothing was
        // sent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirmation).getResultCode());
        assertEquals(0, serverOrders().length());
    }

    @Test
    public void typingSuggestsCitiesAndStreetsAndMovesTheMap() {
        OrderFragment form = orderForm(home());
        // Lower-case "kra" yields exactly one suggestion, "Kraków".
        form.getCityField().setText("kra");
        AppHost.waitFor(() -> form.getCityField().getAdapter().getCount() == 1);
        assertEquals("Kraków", form.getCityField().getAdapter().getItem(0));
        form.getCityField().setText("Kraków");
        form.getStreetField().setText("Flo");
        AppHost.waitFor(() -> form.getStreetField().getAdapter().getCount() == 1);
        assertEquals("Floriańska", form.getStreetField().getAdapter().getItem(0));
        form.getStreetField().setText("Floriańska");
        form.getHouseNumberField().setText("3");
        // Only once city, street and house number are all filled does the test expect the camera
        // to move to that point in Kraków.
        MapboxMap map = map(form);
        AppHost.waitFor(() -> map.getCameraPosition().target.equals(new LatLng(50.0623, 19.9397)));
        // The extra idle lets any address update caused by the camera move settle, so the last
        // check shows it did not overwrite what was typed.
        AppHost.idle(200);
        assertEquals("Kraków Floriańska 3", address(form));
    }

    @Test
    public void emptyStreetIsTheCityInASmallCityAndRequiredInABigOne() {
        GlownaActivity activity = home();
        OrderFragment form = orderForm(activity);
        // "Wólka" is a city where an empty street is replaced by the city name; the server's
        // refusal code 10 then comes back as error_10_bad_place.
        form.getCityField().setText("Wólka");
        form.getStreetField().setText("");
        form.getAcceptButton().performClick();
        // One street: the city is the street; the stand-in serves no area there ("10").
        assertSnack(activity, R.string.error_10_bad_place);
        assertEquals("Wólka", form.getStreetText());

        // In Warszawa an empty street is not filled in: the field gets error_field_required, which
        // the test polls for, and the street text stays "".
        form.getCityField().setText("Warszawa");
        form.getStreetField().setText("");
        form.getAcceptButton().performClick();
        AppHost.waitFor(() -> form.getStreetField().getError() != null);
        assertEquals(activity.getString(R.string.error_field_required), form.getStreetField().getError().toString());
        assertEquals("", form.getStreetText());
    }

    @Test
    public void requirementBoxesFollowTheConfig() {
        // The config disables requirement 61 and adds one extra box, "Duży bagaż", that stands for
        // the two ids 70 and 71.
        StandIn.admin("admin/konfig", "konfig", "{\"WYLACZONE_WYMAGANIA\":[61],\"DODATKOWE_WYMAGANIA_IDY\":[[70,71]],"
                + "\"DODATKOWE_WYMAGANIA_NAZWY\":[\"Duży bagaż\"]}");
        GlownaActivity activity = home();
        // The form is opened only after the config is loaded and three options exist, so the boxes
        // are built from the new list.
        AppHost.waitFor(() -> AppConfig.getInstance(activity).getRequirementOptions().size() == 3);
        OrderFragment form = orderForm(activity);
        ViewGroup boxes = activity.findViewById(R.id.miejsceNaWymagania);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < boxes.getChildCount(); i++) labels.add(((CheckBox) boxes.getChildAt(i)).getText().toString());
        assertEquals(List.of(activity.getString(R.string.kombi), activity.getString(R.string.fotelik), "Duży bagaż"), labels);
        box(activity, "Duży bagaż").performClick();
        // A single extra box reports every id it carries, so ticking it gives [70, 71].
        assertEquals(List.of(70, 71), form.getCheckedRequirements());
    }

    @Test
    public void eachServerErrorShowsItsMessage() {
        GlownaActivity activity = home();
        OrderFragment form = orderForm(activity);
        // codes and texts are parallel arrays, so entry i of one must match entry i of the other;
        // 11, 15, 16, 19 and BLK all map to error_11_no_drivers, and an unknown code such as "99"
        // maps to error_default.
        String[] codes = {"10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "BLK", "ANSW", "BLDA",
                "INTERNET", "NO_KORPORACJI", "99"};
        int[] texts = {R.string.error_10_bad_place, R.string.error_11_no_drivers, R.string.error_12_you_must_call,
                R.string.error_13_you_cancelled, R.string.error_14_max_number_zlecen, R.string.error_11_no_drivers,
                R.string.error_11_no_drivers, R.string.error_17_too_early, R.string.error_18_too_late,
                R.string.error_11_no_drivers, R.string.error_20_minal_czas_potwierdzenia, R.string.error_21_zla_wycena,
                R.string.error_11_no_drivers, R.string.error_ANSW_brak_danych, R.string.error_BLDA_adres_problem,
                R.string.error_internet_conneciton, R.string.brak_korporacji_kt_ra_mog_aby_podi_zlecenie, R.string.error_default};
        for (int i = 0; i < codes.length; i++) {
            // The previous snackbar is dismissed first so that assertSnack sees only the message
            // for the current code.
            dismissSnacks(activity);
            // As the confirmation screen returns the server's refusal.
            form.onActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtra("errorcode", codes[i]));
            assertSnack(activity, texts[i]);
        }
        // "1": token refused, the user is logged out.
        form.onActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtra("errorcode", "1"));
        // The effective token is then the empty string.
        assertEquals("", new AppPreferences(activity).getCredentials().getEffectiveToken());
    }

    /**
     * Returns the first view under miejsceNaWymagania whose text contains the label, ignoring
     * case, as FIND_VIEWS_WITH_TEXT matches; it throws IndexOutOfBoundsException when none
     * matches.
     */
    static View box(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.miejsceNaWymagania).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
