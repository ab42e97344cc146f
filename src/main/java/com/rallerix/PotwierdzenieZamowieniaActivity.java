/*
 * Shows a ride order waiting for confirmation, with a ten-second countdown bar, and then sends the
 * confirmation to the server. onCreate parses the order JSON passed in the launching intent and
 * builds the header text from the order and the app config. onResume starts a CountdownTask that
 * drains the bar, counting from the uptime stored under "kiedyBylaOdpowiedz", and closes the
 * screen when the time runs out. Tapping either order button stops the countdown, locks both
 * buttons and starts one OrderConfirmTask. That task's reply sets the activity result and finishes
 * the screen; on success it also starts MonitorService and appends the order's trip to the list
 * stored under "przejazdy".
 */
package com.rallerix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.rallerix.booking.Credentials;
import com.rallerix.booking.CorporateOrder;
import com.rallerix.booking.SavedRequest;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.TextHelper;

import timber.log.Timber;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

public class PotwierdzenieZamowieniaActivity extends AppCompatActivity {
    /**
     * Scale of the progress bar; elapsed time is mapped onto 0..maxProgress, so a larger value
     * gives finer steps without changing how long the countdown lasts.
     */
    public static int maxProgress = 10000;
    private ProgressBar progressBar;
    private CorporateOrder order;
    private CountdownTask countdownTask;
    private OrderConfirmTask confirmTask;
    /**
     * Set to false on the first order tap and not set back in this class, so later taps skip the
     * lock call.
     */
    private boolean buttonsEnabled = true;
    /**
     * SystemClock.uptimeMillis value read from the intent; both the countdown and the
     * "poJakimCzasie" parameter subtract it from uptimeMillis, so the caller must record it on
     * that same clock.
     */
    private long answeredAt = 0;

    /**
     * Clickable and enabled are both toggled, so a locked button neither reacts nor looks active.
     */
    public void setButtonsLocked(boolean locked) {
        findViewById(R.id.zamawiam).setClickable(!locked);
        findViewById(R.id.zamawiam).setEnabled(!locked);
        findViewById(R.id.zamawiamNaCzas).setClickable(!locked);
        findViewById(R.id.zamawiamNaCzas).setEnabled(!locked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_potwierdzenie_zamowienia);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        AppConfig appConfig = AppConfig.getInstance(this);
        Button zamawiamBtn = (Button) findViewById(R.id.zamawiam);
        Button zamawiamNaCzasBtn = (Button) findViewById(R.id.zamawiamNaCzas);
        TextView infoLabel = (TextView) findViewById(R.id.info);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(maxProgress);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String iniString = bundle.getString("zamowienieDoPotwierdzenia");
            try {
                JSONObject ini = new JSONObject(iniString);
                order = CorporateOrder.fromJsonCorporate(ini);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            zamawiamBtn.setText(R.string.zamawiam_button);
            String timeText = order.formatArrivalTime();
            zamawiamNaCzasBtn.setText(getString(R.string.na_czas_button, timeText));
            // The timed button appears only for orders without a deadline, lasting more than ten
            // minutes, when showTime is on; a 10-minute order hides it and an 11-minute one shows
            // it.
            boolean zamawiamNaCzasVisible = !order.hasDeadline() &&
                    order.getDurationMinutes() > 10 && appConfig.showTime;
            zamawiamNaCzasBtn.setVisibility(zamawiamNaCzasVisible ? View.VISIBLE : View.GONE);
            // Later assignments override earlier ones: the plain pattern, then the
            // corporation-name variant, then the deadline pattern, then the no-time pattern, which
            // can replace the corporation variant when estimated time is hidden.
            String headerText = getString(R.string.samochod_przyjazd_potwierdz_pattern,
                    order.getShortAddress(),
                    order.getDurationMinutes(),
                    timeText
            );
            if (!AppConfig.getInstance(this).hasMainCorporation() && order.hasCorporationName()
                    && !order.hasDeadline()) {
                headerText = getString(R.string.samochod_przyjazd_potwierdz_z_korp_pattern,
                        order.getShortAddress(),
                        order.getDurationMinutes(),
                        timeText,
                        order.getCorporationName()
                );
            }
            // Deadline orders show address, city and the formatted deadline in place of a
            // duration, and the corporation name goes on a new line in parentheses.
            if (order.hasDeadline()) {
                headerText = getString(R.string.samochod_przyjazd_potwierdz_termin_pattern,
                        order.getShortAddress(),
                        order.getCity(),
                        AppUtils.dateTimeFormat.format(order.getDeadline())
                );
                if (!AppConfig.getInstance(this).hasMainCorporation() &&
                        order.hasCorporationName())
                    headerText += String.format("\n(%s)", order.getCorporationName());
            }

            if (!AppConfig.getInstance(this).showEstimatedTime && !order.hasDeadline()) {
                headerText = getString(R.string.samochod_przyjazd_potwierdz_no_time_pattern,
                        order.getShortAddress()
                );
                if (!AppConfig.getInstance(this).hasMainCorporation() &&
                        order.hasCorporationName())
                    headerText += String.format("\n(%s)", order.getCorporationName());
            }
            infoLabel.setText(headerText);
            // Bundle.getLong gives 0 when the extra is missing, which makes the elapsed time equal
            // the whole device uptime and ends the countdown on its first check.
            answeredAt = bundle.getLong("kiedyBylaOdpowiedz");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the countdown cannot
        // close the screen while it is paused.
        countdownTask.cancel(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An AsyncTask can run only once, so every resume makes a new one; it counts from
        // answeredAt, which means time spent paused still uses up the ten seconds.
        countdownTask = new CountdownTask(answeredAt);
        countdownTask.execute();
    }

    public void zamow(View view) {
        // The countdown is stopped first so it cannot finish the activity while the confirmation
        // request is still in progress.
        countdownTask.cancel(true);
        if (buttonsEnabled) {
            setButtonsLocked(true);
            buttonsEnabled = false;
        }
        // A second tap while a request is running starts nothing, because confirmTask is set back
        // to null only when the task ends.
        if (confirmTask == null) {
            GeocodeConfig config = new GeocodeConfig(this);
            // True only for the timed button; it is sent as "czyNaCzas" for orders without a
            // deadline.
            boolean później = view.getId() == R.id.zamawiamNaCzas;
            // The elapsed value is how long the user took to answer: for example, answeredAt 50000
            // and uptime 53200 send 3200.
            confirmTask = new OrderConfirmTask(order, config.getCredentials(), SystemClock.uptimeMillis() - answeredAt, później);
            confirmTask.execute();
        }
    }

    /**
     * Background loop that publishes the remaining progress about 60 times a second until
     * timeoutMillis has passed or the task is cancelled.
     */
    private class CountdownTask extends AsyncTask<Void, Integer, Void> {
        long timeoutMillis = 10000;
        double ticksPerSecond = 60;
        double frameSeconds = 1.0 / ticksPerSecond;
        /**
         * 1/60 of a second is 16.67 ms, which is truncated to a 16 ms sleep.
         */
        long sleepMillis = (long) (frameSeconds * 1000);
        long startTime;

        CountdownTask(long startTimeMillis) {
            startTime = startTimeMillis;
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (elapsedMillis() < timeoutMillis && !this.isCancelled()) {
                // The bar shows the time left: 2500 ms elapsed gives progressValue 2500, so the
                // bar is set to 7500 of 10000.
                int i = maxProgress - progressValue();
                publishProgress(i);
                // cancel(true) interrupts this sleep; the exception is ignored and the isCancelled
                // check in the loop condition then ends the loop.
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        long elapsedMillis() {
            return SystemClock.uptimeMillis() - startTime;
        }

        int progressValue() {
            // The product is computed in long arithmetic before dividing, so small elapsed values
            // are not rounded down to zero first.
            return (int) (maxProgress * elapsedMillis() / timeoutMillis);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs only on timeout; no result is set, so a caller that used startActivityForResult
            // receives RESULT_CANCELED with no data.
            finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0]);
        }
    }

    /**
     * Posts the confirmation off the main thread and turns the JSON reply into the activity
     * result.
     */
    private class OrderConfirmTask extends AsyncTask<Void, Void, JSONObject> {
        private CorporateOrder order;
        private long elapsedMillis;
        private final boolean isLater;

        private Credentials credentials;

        OrderConfirmTask(CorporateOrder order, Credentials credentials, long elapsedMillis, boolean later) {
            this.order = order;
            this.credentials = credentials;
            this.elapsedMillis = elapsedMillis;
            isLater = later;
        }

        /**
         * A list of pairs is used instead of a map so that "wymagania" can repeat once for each
         * requirement id. Deadline orders send "terminWMili" in epoch milliseconds; all other
         * orders send "czasWMin" and "czyNaCzas". "klucz" is a new random code for each request.
         */
        private ArrayList<Pair<String, Object>> buildParams() {
            ArrayList<Pair<String, Object>> p = new ArrayList<>();
            p.add(new Pair<String, Object>("klucz", Integer.toString(TextHelper.generateRandomCode())));
            p.add(new Pair<String, Object>("aplikacja", Integer.toString(AppConfig.getInstance(
                    PotwierdzenieZamowieniaActivity.this).getCorporationCode())));
            p.add(new Pair<String, Object>("glowneHaslo", credentials.getEffectiveToken()));
            p.add(new Pair<String, Object>("miasto", order.getCity()));
            p.add(new Pair<String, Object>("ulica", order.getStreet()));
            p.add(new Pair<String, Object>("numerDomu", order.getHouseNumber()));
            p.add(new Pair<String, Object>("uwagi", order.getNotes()));
            p.add(new Pair<String, Object>("nazwaKlienta", order.getClientName()));
            p.add(new Pair<String, Object>("szerGeogr", ""));
            p.add(new Pair<String, Object>("dlGeogr", ""));
            if (order.hasDeadline()) {
                p.add(new Pair<String, Object>("terminWMili", Long.toString(order.getDeadline().getTime())));
            } else {
                p.add(new Pair<String, Object>("czasWMin", Integer.toString(order.getDurationMinutes())));
                p.add(new Pair<String, Object>("czyNaCzas", Boolean.toString(isLater)));
            }
            p.add(new Pair<String, Object>("idKorporacji", Integer.toString(order.getCorporationId())));
            p.add(new Pair<String, Object>("poJakimCzasie", Long.toString(elapsedMillis)));
            for (int reqId : order.getRequirements()) {
                p.add(new Pair<String, Object>("wymagania", Integer.toString(reqId)));
            }
            if (order.hasPricing()) {
                p.add(new Pair<String, Object>("wycenaDecoded", order.getPricing()));
            }
            p.add(new Pair<String, Object>("time", AppUtils.getRequestDiagnostics(PotwierdzenieZamowieniaActivity.this)));
            return p;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String baseUrl = AppUtils.getApiBaseUrl(credentials);
            // The endpoint depends on the deadline, matching the parameter set that buildParams
            // chose.
            String url = baseUrl + (order.hasDeadline() ? "mobile/potwierdzZamowienieTerminowe" : "mobile/potwierdzZamowienie");
            return JsonUtils.parseJsonObject(HttpUtils.httpPost(
                    url,
                    HttpUtils.buildQueryPairs(buildParams())
            ));
        }

        @Override
        protected void onPostExecute(JSONObject ini) {
            Timber.i("potwierdz response: %s", ini);
            Intent i = new Intent();

            // A null reply is reported as error code "INTERNET"; a reply with an "error" field
            // passes that value on as "errorcode".
            if (ini == null) {
                i.putExtra("errorcode", "INTERNET");
                setResult(RESULT_CANCELED, i);
            } else {
                if (ini.isNull("error")) {
                    String result = ini.optString("result");
                    // When there is no error and result is not "OK", setResult is not called, so
                    // the default RESULT_CANCELED stays.
                    if (result.equals("OK")) {
                        Intent odswiezanie = new Intent(getApplicationContext(), MonitorService.class);
                        odswiezanie.putExtra("Action", "updateNone");
                        ContextCompat.startForegroundService(PotwierdzenieZamowieniaActivity.this, odswiezanie);
                        GeocodeConfig config = new GeocodeConfig(getBaseContext());
                        ArrayList<SavedRequest> przejazdy = SavedRequest.deserialize(config.getString("przejazdy", "[]"));
                        SavedRequest przejazd = order.createTrip();
                        // contains relies on SavedRequest equality, so a trip already stored is
                        // not added again and the list is not rewritten.
                        if (!przejazdy.contains(przejazd)) {
                            przejazdy.add(przejazd);
                            GeocodeConfig.PreferencesEditor prefEdit = config.edit();
                            prefEdit.putString("przejazdy", SavedRequest.serialize(przejazdy));
                            prefEdit.commit();
                        }
                        setResult(RESULT_OK, i);

                    }
                } else {
                    i.putExtra("errorcode", ini.optString("error"));
                    setResult(RESULT_CANCELED, i);
                }
            }
            // Whatever the outcome, the buttons are unlocked, the task slot is cleared and the
            // screen closes.
            setButtonsLocked(false);
            confirmTask = null;
            finish();
        }

        @Override
        protected void onCancelled() {
            confirmTask = null;
            setButtonsLocked(false);
        }
    }
}
