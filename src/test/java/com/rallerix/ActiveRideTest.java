/*
 * Robolectric tests of the active rides screen. setUp resets the server behind StandIn and logs a
 * phone in, and order() places and confirms a ride there. refresh() asks MonitorService to poll,
 * and openRides waits until the polled orders arrive before opening ActiveRideFragment from the
 * home button. The helpers row, text, shows and started read list rows, visible texts, snackbars
 * and started intents. tearDown stops the polling. The tests cover the row and map contents, each
 * cancel answer, and dialling the driver.
 */
package com.rallerix;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.rallerix.tools.MyContainerWithScrollAnimationView;
import com.rallerix.tools.MySupportMapBoxFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Active rides against the backend stand-in: an order confirmed there is polled by MonitorService and shown
 * in ActiveRideFragment's list and map; cancelling it and calling its driver.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveRideTest {
    /**
     * The phone registered in setUp before every test.
     */
    static final String PHONE = "606000606";
    /**
     * Set by register and used by the static order() and by direct StandIn calls, so it must be
     * static like them.
     */
    static String token;
    /**
     * Null until a test or openRides launches the home screen; openRides reuses it, so one test
     * never launches a second home activity.
     */
    GlownaActivity activity;

    /** A clean stand-in and a phone registered there (SMS code and login over HTTP), stored as the app does. */
    static void register(String phone) throws Exception {
        // The reset comes before the login, so orders placed in earlier tests are not polled into
        // this one.
        StandIn.admin("admin/reset");
        token = AppHost.login(phone);
    }

    /** An offer and its confirmation at the stand-in: Taxi Alfa's nearest free car, with a child seat. */
    static void order() {
        // Key/value pairs in turn: names at even indexes, values after them. listaKorporacji is
        // JSON array text, and the same arguments go to both calls.
        String[] place = {"glowneHaslo", token, "miasto", "Warszawa", "ulica", "Marszałkowska", "numerDomu", "126",
                "wymagania", "62", "listaKorporacji", "[3]", "idKorporacji", "3"};
        // The offer request comes first and its answer is not checked; only the confirmation must
        // answer with a null error.
        StandIn.admin("mobile/zaIleMinut", place);
        assertTrue(StandIn.admin("mobile/potwierdzZamowienie", place).isNull("error"));
    }

    /** What the confirmation screen does after an order: asks MonitorService to poll at once. */
    static void refresh(Context context) {
        // The "updateNone" action is what the confirmation screen sends; a foreground service
        // start is used, as the app does.
        ContextCompat.startForegroundService(context, new Intent(context, MonitorService.class).putExtra("Action", "updateNone"));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given one.
     * waitForSnackbar relies on it to find a snackbar anywhere under the decor view.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        // The instanceof test is in the loop condition, so leaf views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        register(PHONE);
    }

    @After
    public void tearDown() throws Exception {
        MonitorServiceTest.stopPolling();
    }

    /** Launches (unless launched), waits for the given number of polled orders and opens them with the home screen's button, shown with orders. */
    ActiveRideFragment openRides(int count) {
        if (activity == null) activity = AppHost.launch();
        refresh(activity);
        // Both conditions are needed: the service may not be bound yet, and its order list may
        // still be from the previous poll.
        AppHost.waitFor(() -> activity.getMonitorService() != null && activity.getMonitorService().getOrders().size() == count);
        AppHost.idle(50);
        View button = activity.findViewById(R.id.aktywny_przejazd_button);
        // The button only shows once orders exist; before the first order,
        // confirmedOrderShowsInListAndOnMapWithItsCar checks that it is hidden.
        assertTrue(button.isShown());
        button.performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ActiveRideFragment);
        return (ActiveRideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    View row(int position) {
        ListView list = activity.findViewById(R.id.listaZlecen);
        // With a null convertView, getView builds a fresh row, so a row reflects the adapter only
        // at the time of the call. Checks that wait for a change call row again each time.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A hidden field gives null rather than its stale text, so assertNull checks that a field
        // is not shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The activity the click starts, or null (earlier starts, e.g. a permission request, are dropped). */
    Intent started(View button) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The loop above drains earlier starts, so only what this click started is returned.
        button.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What the renderer does: lets the smooth scroll run to its end. */
    void draw() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing the decor view onto a 320×470 bitmap runs the draw pass that the smooth scroll
        // needs.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        AppHost.idle(50);
    }

    @Test
    public void confirmedOrderShowsInListAndOnMapWithItsCar() {
        // Permissions are granted before the launch, so the map can show the simulated position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = AppHost.launch();
        assertFalse(activity.findViewById(R.id.aktywny_przejazd_button).isShown());
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_aktywny_przejazd);
        assertFalse(item.isVisible());

        order();
        ActiveRideFragment fragment = openRides(1);
        // The drawer item becomes visible once a polled order exists, as the home button does.
        assertTrue(item.isVisible());
        View row = row(0);
        assertEquals("Podjęte", text(row, R.id.stan));
        assertEquals("Marszałkowska 126, Warszawa", text(row, R.id.adres));
        assertEquals("Samochód: biała Skoda Octavia", text(row, R.id.samochod));
        assertEquals("Wymagania: fotelik", text(row, R.id.wymagania));
        // Only the prefix is checked, because the arrival time comes from the server.
        assertTrue(text(row, R.id.czasPodjazdu).startsWith("Czas podjazdu: "));
        assertNull(text(row, R.id.spodziewanaGodzinaPrzybycia));

        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(52.2297);
        me.setLongitude(21.0122);
        // This simulated fix is what the my-location symbol shows below: 52.2297,21.0122.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
        activity.findViewById(R.id.pokazMape).performClick();
        draw();
        assertTrue(fragment.isMapShown());
        MySupportMapBoxFragment map = (MySupportMapBoxFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        SymbolManager symbols = map.getSymbolManager();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < symbols.getAnnotations().size(); i++) {
            Symbol symbol = symbols.getAnnotations().valueAt(i);
            found.add(symbol.getIconImage() + " " + symbol.getLatLng().getLatitude() + "," + symbol.getLatLng().getLongitude());
        }
        // The car symbol comes first, then my location; the car stands at the position the server
        // gives for the ordered car.
        assertEquals(List.of("car-image 52.2319,21.0067", "my-location-image 52.2297,21.0122"), found);
        // The camera fits both: the latitude span (0.0022) widened to 0.01, the longitude span (0.0055) kept.
        CameraPosition[] camera = new CameraPosition[1];
        map.getMapAsync(mapboxMap -> camera[0] = mapboxMap.getCameraPosition());
        // Midpoint of both symbols: (52.2297 + 52.2319) / 2 = 52.2308 and (21.0122 + 21.0067) / 2
        // = 21.00945.
        assertEquals(52.2308, camera[0].target.getLatitude(), 1e-6);
        assertEquals(21.00945, camera[0].target.getLongitude(), 1e-6);
        assertTrue(camera[0].zoom > 9);
        View details = activity.findViewById(R.id.mapa);
        assertEquals("biała Skoda Octavia", text(details, R.id.samochod));
        // The map details show the car without the "Samochód: " prefix, and "?" as the arrival
        // time.
        assertEquals("?", text(details, R.id.czasPodjazdu));

        // Resized, the list and the map each take the new height less the button, plus the button once.
        MyContainerWithScrollAnimationView scroll = activity.findViewById(R.id.scrollT);
        // Exact specs force a 320×900 measure regardless of the screen, so the resulting height
        // can be worked out.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        scroll.layoutAnchors();
        int button = activity.findViewById(R.id.pokazMape).getMeasuredHeight();
        // For example, a 48-pixel button gives 2 × 852 + 48 = 1752.
        assertEquals(2 * (900 - button) + button, activity.findViewById(R.id.content).getLayoutParams().height);
    }

    /** Taps the row's cancel button and confirms; returns the confirm dialog's message once the answer is in. */
    String cancel(View row) {
        row.findViewById(R.id.anuluj_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before the positive click dismisses the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers the click from the looper; the button stays disabled while the task runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The re-enabled button marks that the cancel task has finished and its answer has been
        // handled.
        AppHost.waitFor(row.findViewById(R.id.anuluj_button)::isEnabled);
        AppHost.idle(50);
        return message;
    }

    void waitForSnackbar(String text) {
        // Each check advances the main looper by 100 ms, so the snackbar's posted show and
        // animation can run before the view tree is searched.
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shows(activity.getWindow().getDecorView(), text);
        });
    }

    @Test
    public void cancellingAnOrder() throws Exception {
        order();
        openRides(1);
        assertEquals("Czy na pewno anulować zlecenie?", cancel(row(0)));
        waitForSnackbar("Zlecenie anulowane");
        // The server now records state "a" for the order, and the row, rebuilt on each check,
        // later reads "Anulowane".
        assertEquals("a", StandIn.admin("admin/stan").getJSONObject("result").getJSONArray("zlecenia").getJSONObject(0).getString("stan"));
        AppHost.waitFor(() -> "Anulowane".equals(text(row(0), R.id.stan)));
    }

    @Test
    public void cancelAnswersEachShowTheirMessageAndError1StopsMonitoring() throws Exception {
        order();
        openRides(1);
        // Server order state, then the snackbar that a cancel in that state must show.
        String[][] answers = {{"d", "Aby anulować, zadzwoń do korporacji"}, {"z", "Tego zlecenia nie można już anulować"},
                {"k", "Nie można anulować – zlecenie jest już zakończone"}};
        for (String[] answer : answers) {
            // The order's state at the server is set before each cancel, so each answer comes from
            // a separate request.
            StandIn.admin("admin/zlecenie", "id", "1001", "stan", answer[0]);
            cancel(row(0));
            waitForSnackbar(answer[1]);
        }
        // Error 99 on mobile/anuluj falls back to the general error message.
        StandIn.admin("admin/blad", "sciezka", "mobile/anuluj", "error", "99");
        cancel(row(0));
        waitForSnackbar("Wystąpił błąd. Spróbuj ponownie");

        StandIn.admin("admin/blad", "sciezka", "mobile/anuluj", "error", "1");
        // Polling is checked to be on before the cancel, so the assertFalse after it shows that
        // error 1 turned polling off.
        assertTrue(MonitorServiceTest.polling(activity.getMonitorService()));
        cancel(row(0));
        assertFalse(MonitorServiceTest.polling(activity.getMonitorService()));
    }

    @Test
    public void callingTheDriverDialsOnlyANumberOfOneRide() {
        order();
        openRides(1);
        Intent dial = started(row(0).findViewById(R.id.zadzwon_do_kierowcy));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the driver's number from the polled order.
        assertEquals("tel:600100200", dial.getDataString());

        // Cancelled, its car is free again and takes the next order: two rides with the driver's number.
        StandIn.admin("mobile/anuluj", "glowneHaslo", token, "id", "1001");
        order();
        refresh(activity);
        // The fragment is already open, so the test waits for the list itself to hold two rows
        // instead of calling openRides.
        AppHost.waitFor(() -> ((ListView) activity.findViewById(R.id.listaZlecen)).getAdapter().getCount() == 2);
        // Both rides share the driver's number, so the call button starts nothing and a dialog
        // explains why instead.
        assertNull(started(row(1).findViewById(R.id.zadzwon_do_kierowcy)));
        assertEquals("Ten numer należy do kilku zleceń – nie można zadzwonić",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
