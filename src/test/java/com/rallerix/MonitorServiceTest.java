/*
 * Tests MonitorService's static pickTopOrder choice and the service's behaviour with an order
 * placed at the server. One test checks how a status change becomes a notification that opens
 * ActiveRideFragment. The other checks how a rejected token logs the user out and stops polling.
 * launchWithAnOrder registers PHONE, orders and waits until the bound service holds an order, and
 * ActiveRideTest.refresh then forces a poll after each server change. tearDown stops the worker
 * and waits for its thread, so no poll spills into the next test.
 */
package com.rallerix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.rallerix.booking.Assignment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    /**
     * Registered by launchWithAnOrder and given a replacement credential by AppHost.store in the
     * logout test.
     */
    static final String PHONE = "606000616";

    /** Whether the service's polling worker runs. */
    static boolean polling(MonitorService service) throws Exception {
        // Reads the private worker field by reflection; a null value means polling has stopped.
        Field worker = MonitorService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        return worker.get(service) != null;
    }

    static Assignment ride(long id, String status) throws Exception {
        // The JSON holds only id and stan, which is all the priority choice reads here.
        return Assignment.fromJson(new JSONObject().put("id", id).put("stan", status));
    }

    @Test
    public void pickTopOrderTakesTheHighestPriorityAndTheFirstOnATie() throws Exception {
        // Status "c" outranks "z", "n" and "p" in the first list, so id 3 is picked.
        assertEquals(3, MonitorService.pickTopOrder(Arrays.asList(ride(1, "z"), ride(2, "n"), ride(3, "c"), ride(4, "p"))).getId());
        // Among "p", "d" and "k", id 1 comes back, the first in the list.
        assertEquals(1, MonitorService.pickTopOrder(Arrays.asList(ride(1, "p"), ride(2, "d"), ride(3, "k"))).getId());
        // An empty list yields null rather than an exception.
        assertNull(MonitorService.pickTopOrder(Arrays.asList()));
    }

    /** Stops the worker and waits (2 s at most) for a poll in flight to end with its thread. */
    static void stopPolling() throws InterruptedException {
        MonitorService.stopWorker(RuntimeEnvironment.getApplication());
        // Checks at most 200 times, 10 ms apart, for about 2 s in all, whether any live thread is
        // still named "MonitorService".
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MonitorService")); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() throws Exception {
        stopPolling();
    }

    /** Launches with one order confirmed at the stand-in and waits for the service to have it. */
    static GlownaActivity launchWithAnOrder() throws Exception {
        ActiveRideTest.register(PHONE);
        ActiveRideTest.order();
        GlownaActivity activity = AppHost.launch();
        // The service is null until the activity has bound it, so both conditions are checked in
        // that order.
        AppHost.waitFor(() -> activity.getMonitorService() != null && activity.getMonitorService().hasOrders());
        return activity;
    }

    @Test
    public void statusChangeIsNotifiedAndOpensTheActiveRides() throws Exception {
        GlownaActivity activity = launchWithAnOrder();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The orders found by the first poll are not announced.
        assertNull(shadowOf(manager).getNotification("zlecenie", 1001));

        // Sets order 1001 at the server to status "d". The next poll sees the change and posts a
        // notification tagged "zlecenie" with the order's id.
        StandIn.admin("admin/zlecenie", "id", "1001", "stan", "d");
        ActiveRideTest.refresh(activity);
        AppHost.waitFor(() -> shadowOf(manager).getNotification("zlecenie", 1001) != null);
        Notification notification = shadowOf(manager).getNotification("zlecenie", 1001);
        assertEquals("Taksówka jest w drodze", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Marszałkowska 126, Warszawa", notification.extras.getString(Notification.EXTRA_TEXT));
        // On its way with a known position: an expected arrival from the distance (447 m at 7 m/s: 63 s).
        Assignment ride = activity.getMonitorService().getOrders().get(0);
        assertEquals(Assignment.AssignmentStatus.W_DRODZE, ride.getStatus());
        // The expected arrival is kept as an absolute time, so the seconds left shrink as the test
        // runs. The upper bound is 447 m at 7 m/s, about 63 s, and the lower bound allows for
        // elapsed time.
        long eta = (ride.getEta().getTime() - System.currentTimeMillis()) / 1000;
        assertTrue("" + eta, eta > 50 && eta <= 63);

        // The notification's pending intent carries the extra action "przejazd", which makes the
        // opened main screen show the active rides.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("przejazd", open.getStringExtra("action"));
        // Tapped while the service runs: a new main screen binds the same service.
        GlownaActivity opened = Robolectric.buildActivity(GlownaActivity.class, open).setup().get();
        // Gives the new activity time to bind the running service and switch to
        // ActiveRideFragment.
        AppHost.idle(300);
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ActiveRideFragment);
        ListView list = opened.findViewById(R.id.listaZlecen);
        // Builds row 0 through the adapter directly, since the list has not been laid out.
        assertTrue(ActiveRideTest.text(list.getAdapter().getView(0, null, list), R.id.spodziewanaGodzinaPrzybycia)
                .startsWith("Spodziewana godzina przybycia: "));
    }

    @Test
    public void tokenRejectedByThePollLogsOut() throws Exception {
        GlownaActivity activity = launchWithAnOrder();
        activity.findViewById(R.id.aktywny_przejazd_button).performClick();
        AppHost.idle(100);
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_aktywny_przejazd);
        assertTrue(item.isVisible());

        // Replaces the credentials stored for PHONE with "odrzucony", which the next poll, forced
        // by refresh, sends to the server.
        AppHost.store(PHONE, "odrzucony");
        ActiveRideTest.refresh(activity);
        AppHost.waitFor(() -> !new AppPreferences(activity).isRegistered());
        AppHost.idle(100);
        // Logging out leaves an empty effective token rather than the rejected one.
        assertEquals("", new AppPreferences(activity).getCredentials().getEffectiveToken());
        assertFalse(polling(activity.getMonitorService()));
        // The stop is recorded on the application, because the service itself stops it after the
        // poll.
        assertEquals(MonitorService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The same MenuItem that was visible before the logout is now hidden.
        assertFalse(item.isVisible());
        // The screen falls back to MainMapFragment once the active rides are gone.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof MainMapFragment);
    }
}
