package com.rallerix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.rallerix.tools.MySupportMapBoxFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Ordering tests: a fresh stand-in, a user registered with it (favourites 3, 5, 8, 9), location allowed. */
abstract class OrderFlow {
    static final String PHONE = "607000701";
    /** The screens that started() runs, kept to be destroyed once they finish. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void registerUser() throws Exception {
        AppHost.freshProcess();
        screens.clear();
        StandIn.admin("admin/reset");
        AppHost.login(PHONE);
        AppPreferences.PreferencesEditor editor = new AppPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.setFavoriteCorporations(new ArrayList<>(List.of(3, 5, 8, 9)));
        editor.commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopPolling() {
        MonitorService.stopWorker(RuntimeEnvironment.getApplication());
        StandIn.admin("admin/reset");
    }

    /** Launches the app and waits for the start pin's address on the home map. */
    static GlownaActivity home() {
        GlownaActivity activity = AppHost.launch();
        AppHost.waitFor(() -> text(activity, R.id.adres).startsWith("Marszałkowska 126"));
        return activity;
    }

    /** Taps "Dalej": the order form filled with the pin's address. */
    static OrderFragment orderForm(GlownaActivity activity) {
        activity.findViewById(R.id.dalej_button).performClick();
        AppHost.idle(100);
        return (OrderFragment) shown(activity);
    }

    static Fragment shown(GlownaActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Waits (10 s at most) for the snackbar, letting the clock run for its slide-in. */
    static void assertSnack(Activity activity, int text) {
        String expected = activity.getString(text);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !expected.equals(snack(activity)); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppHost.idle(10);
        }
        assertEquals(expected, snack(activity));
    }

    /** The newest snackbar's text, or null. */
    static String snack(Activity activity) {
        List<TextView> shown = snacks(activity.getWindow().getDecorView(), new ArrayList<>());
        return shown.isEmpty() ? null : shown.get(shown.size() - 1).getText().toString();
    }

    /** Takes the snackbars away, as a swipe does: the next one shows at once, not queued. */
    static void dismissSnacks(Activity activity) {
        for (TextView text : snacks(activity.getWindow().getDecorView(), new ArrayList<>())) {
            View bar = (View) text.getParent().getParent();
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        AppHost.idle(10);
    }

    private static List<TextView> snacks(View view, List<TextView> found) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) snacks(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Waits until the activity has started cls for a result, then runs it. */
    static <T extends Activity> T started(Activity from, Class<T> cls) {
        AppHost.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Taps "Zamawiam" on the confirmation screen and hands its result back to the screen that opened it; then
     * destroys the screens that have finished, as Android does. A snackbar still showing on one of them is
     * dismissed with its window; left showing, it would hold the snackbar manager, and the next snackbar
     * would wait in its queue, where the manager keeps it only weakly and a garbage collection can drop it.
     */
    static void confirm(Activity from, Activity confirmation) {
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        confirmation.findViewById(R.id.zamawiam).performClick();
        AppHost.waitFor(confirmation::isFinishing);
        shadowOf(from).receiveResult(request, shadowOf(confirmation).getResultCode(), shadowOf(confirmation).getResultIntent());
        AppHost.idle(100);
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().isFinishing()) screen.pause().stop().destroy();
        }
        screens.removeIf(screen -> screen.get().isDestroyed());
        AppHost.idle(10);
    }

    static MapboxMap map(Fragment screen) {
        MapboxMap[] map = new MapboxMap[1];
        ((MySupportMapBoxFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    static JSONArray serverOrders() throws Exception {
        return StandIn.admin("admin/stan").getJSONObject("result").getJSONArray("zlecenia");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String address(BaseAddressFragment form) {
        return form.getCityText() + " " + form.getStreetText() + " " + form.getHouseNumberText();
    }
}
