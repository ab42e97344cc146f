package com.rallerix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.rallerix.booking.Assignment;
import com.rallerix.booking.Credentials;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

import timber.log.Timber;

/**
 * Watches the user's orders in the background. A worker thread polls the server, keeps the latest
 * list, hands it to the bound {@link GlownaActivity} on the UI thread and posts a notification
 * whenever an order's status changes. A start with the extra "Action" = "updateNone" polls at once;
 * any other start only makes sure the worker runs.
 */
public class MonitorService extends Service {
    private static final String CHANNEL_ID = "zlecenia";
    private static final int FOREGROUND_ID = 1;
    private static final String ORDER_NOTIFICATION_TAG = "zlecenie";
    private static final long POLL_INTERVAL_SECONDS = 15;
    /**
     * Average taxi speed in town, in metres per second (about 25 km/h), for the ETA of an
     * approaching taxi.
     */
    private static final double AVERAGE_SPEED = 7.0;

    /**
     * The running service, so the static stopWorker and forceLogout can reach its worker.
     */
    private static MonitorService running;

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService worker;
    private GlownaActivity activity;
    private List<Assignment> orders = new ArrayList<>();

    public class LocalBinder extends Binder {
        public MonitorService getService() {
            return MonitorService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.monitor_kanal), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start comes through startForegroundService, so each one must be answered with
        // startForeground.
        startForeground(FOREGROUND_ID, buildNotification(getString(R.string.nazwa_aplikacji), getString(R.string.monitor_w_tle), false));

        requestPoll(intent != null && "updateNone".equals(intent.getStringExtra("Action")));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        cancelWorker();
        if (running == this) running = null;
        super.onDestroy();
    }

    /**
     * Null unregisters the activity; the lists then stay in the service until the next one binds.
     */
    public void setActivity(GlownaActivity activity) {
        this.activity = activity;
    }

    /**
     * A copy, since the worker replaces the list while the UI thread reads it.
     */
    public synchronized List<Assignment> getOrders() {
        return new ArrayList<>(orders);
    }

    public synchronized boolean hasOrders() {
        return !orders.isEmpty();
    }

    /**
     * The ride with the highest status priority; the first one wins a tie. Null for an empty list.
     */
    public static Assignment pickTopOrder(List<Assignment> list) {
        Assignment top = null;
        for (Assignment order : list) {
            if (top == null || order.getStatus().getPriority() > top.getStatus().getPriority()) {
                top = order;
            }
        }
        return top;
    }

    /**
     * Stops polling. The service itself keeps running until it is stopped and unbound, and the
     * next start polls again.
     */
    public static void stopWorker(Context context) {
        MonitorService service = running;
        if (service != null) {
            service.cancelWorker();
        }
    }

    /**
     * The server no longer accepts the stored token: it is removed, the orders are dropped and the
     * service stops.
     */
    public static void forceLogout(Context context) {
        AppPreferences.PreferencesEditor editor = new AppPreferences(context).edit();
        editor.setMainPassword("");
        editor.commit();

        MonitorService service = running;
        if (service != null) {
            service.cancelWorker();
            service.publish(new ArrayList<>());
        }
        context.stopService(new Intent(context, MonitorService.class));
    }

    /**
     * Starts the worker if it is not running; its first run polls at once. A running worker polls
     * at once only when asked to.
     */
    private synchronized void requestPoll(boolean now) {
        if (worker == null) {
            startWorker();
        } else if (now) {
            worker.execute(this::poll);
        }
    }

    private synchronized void startWorker() {
        worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "MonitorService");
            thread.setDaemon(true);
            return thread;
        });
        worker.scheduleWithFixedDelay(this::poll, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private synchronized void cancelWorker() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    private HashMap<String, Object> buildParams(Credentials credentials) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("klucz", Integer.toString(TextHelper.generateRandomCode()));
        params.put("aplikacja", Integer.toString(AppConfig.getInstance(this).getCorporationCode()));
        params.put("glowneHaslo", credentials.getEffectiveToken());
        params.put("time", AppUtils.getRequestDiagnostics(this));
        return params;
    }

    /**
     * Runs on the worker thread. With no token there is nothing to ask for; with no connection the
     * last list stays as it is.
     */
    private void poll() {
        Credentials credentials = new AppPreferences(this).getCredentials();
        if (TextUtils.isEmpty(credentials.getEffectiveToken())) return;

        String url = AppUtils.getApiBaseUrl(credentials) + "mobile/stanZlecen";
        JSONObject response = JsonUtils.parseJsonObject(HttpUtils.httpPost(url, HttpUtils.buildQueryMap(buildParams(credentials))));
        if (response == null) return;

        if (!response.isNull("error")) {
            String error = response.optString("error");
            Timber.e("stanZlecen: blad: %s", error);
            // Code "1" means the token is not valid any more.
            if ("1".equals(error)) {
                forceLogout(this);
            }
            return;
        }

        JSONArray result = response.optJSONArray("result");
        List<Assignment> previous = getOrders();
        List<Assignment> current = new ArrayList<>();
        for (int i = 0; result != null && i < result.length(); i++) {
            Assignment order = Assignment.fromJson(result.optJSONObject(i));
            Assignment before = findById(previous, order.getId());
            if (before != null) {
                order.updateEtaFrom(before);
            }
            if (order.isApproaching()) {
                order.updateEta((int) (order.getTaxiLocation().distanceTo(order.getAddressLocation()) / AVERAGE_SPEED));
            }
            // Only a change of a known order is announced, not the orders found on the first poll.
            if (before != null && before.getStatus() != order.getStatus()) {
                notifyStatusChange(order);
            }
            current.add(order);
        }
        publish(current);
    }

    private static Assignment findById(List<Assignment> list, long id) {
        for (Assignment order : list) {
            if (order.getId() == id) return order;
        }
        return null;
    }

    /**
     * Stores the list and hands a copy to the activity on the UI thread, since
     * updateMonitorItems switches fragments.
     */
    private void publish(List<Assignment> list) {
        synchronized (this) {
            orders = list;
        }
        mainHandler.post(() -> {
            GlownaActivity target = activity;
            if (target != null) {
                target.updateMonitorItems(getOrders());
            }
        });
    }

    private void notifyStatusChange(Assignment order) {
        Notification notification = buildNotification(getString(order.getStatus().getNotifyRes()), order.getAddress(), true);
        NotificationManagerCompat.from(this).notify(ORDER_NOTIFICATION_TAG, (int) order.getId(), notification);
    }

    /**
     * A status notification opens the active-ride screen; the ongoing one opens the main screen.
     */
    private Notification buildNotification(String title, String text, boolean statusChange) {
        Intent intent = new Intent(this, GlownaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (statusChange) {
            intent.putExtra("action", "przejazd");
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, statusChange ? 1 : 0, intent, flags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.car_location)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(statusChange)
                .setOngoing(!statusChange)
                .build();
    }
}
