package com.rallerix;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and Robolectric leaves to the test: starts the backend stand-in, runs
 * MonitorService when the app starts it, hands its binder to bindService, and lets the main looper and the
 * app's background threads run.
 */
public final class AppHost {
    private static ServiceController<MonitorService> service;
    private static int startId;

    private AppHost() {
    }

    /** Starts GlownaActivity as the launcher does, or with the given intent, in a freshly started app. */
    public static GlownaActivity launch(Intent intent) {
        StandIn.start();
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MonitorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitorService.class), service.get().onBind(null));
        ActivityController<GlownaActivity> controller = intent == null
                ? Robolectric.buildActivity(GlownaActivity.class) : Robolectric.buildActivity(GlownaActivity.class, intent);
        GlownaActivity activity = controller.setup().get();
        idle(300);
        return activity;
    }

    /**
     * A new process has no AppConfig and no snackbar queue yet: the ones an earlier test's app left (Robolectric
     * keeps static fields from test to test) are dropped.
     */
    public static void freshProcess() {
        settle();
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    public static GlownaActivity launch() {
        return launch(null);
    }

    /** Logs the number in at the stand-in (its SMS code, then mobile/zaloguj) and stores it as the registration does. */
    public static String login(String phone) throws Exception {
        settle();
        StandIn.admin("mobile/v2/wyslijSMS", "numerTelefonu", phone, "idGlownejKorporacji", "-1");
        String token = StandIn.admin("mobile/zaloguj", "numerTelefonu", phone, "l", StandIn.smsCode(phone))
                .getJSONObject("result").getString("glowneHaslo");
        store(phone, token);
        return token;
    }

    /** Stores number and token as RejestracjaTelefonuActivity does after a login. */
    public static void store(String phone, String token) {
        AppPreferences.PreferencesEditor editor = new AppPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.setPhoneNumber(phone);
        editor.setMainPassword(token);
        editor.commit();
    }

    /**
     * Ends the background work an earlier test's app left (its MonitorService's poll, its AsyncTasks, whose
     * results are delivered), so that none of it, e.g. a forced logout, reaches this test's app; then forgets
     * that app's running service.
     */
    private static void settle() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("MonitorService"))) && System.currentTimeMillis() < end) {
            step();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(MonitorService.class, "running", null);
    }

    /** The running MonitorService, or null before launch. */
    public static MonitorService service() {
        return service == null ? null : service.get();
    }

    /** Runs the main looper for about the given time, delivering the app's service starts. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        while ((started = app.getNextStartedService()) != null) {
            if (service != null && MonitorService.class.getName().equals(started.getComponent().getClassName())) {
                service.get().onStartCommand(started, 0, ++startId);
            }
        }
    }
}
