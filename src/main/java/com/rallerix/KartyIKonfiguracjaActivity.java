/*
 * Shows the user's payment cards and opens the page for adding one. Each onResume with no load
 * running starts CardsTask, which posts the login token, app code, corporation id and pending
 * request timings off the UI thread. onPostExecute then refills the shared cards list, labels the
 * default card and refreshes the adapter, or finishes with an error code. The add-card click sends
 * the same base parameters in a URL handed to PrzedDodaniemActivity.
 */
package com.rallerix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallerix.booking.Credentials;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

/**
 * Payment cards of the user, loaded from "mobile/wezKartyIKonfig". A card is added on the server's
 * card page, opened through {@link PrzedDodaniemActivity}. It returns RESULT_OK, also when left before the
 * list has loaded; when the list cannot be loaded the screen finishes with RESULT_CANCELED and the extra
 * "ERROR_FIELD" holding the error code.
 */
public class KartyIKonfiguracjaActivity extends AppCompatActivity {
    /**
     * Read once in onCreate; a login changed elsewhere is seen only when the activity is created
     * again.
     */
    private Credentials account;
    /**
     * The adapter's own backing list, changed in place and followed by notifyDataSetChanged so the
     * ListView redraws.
     */
    private ArrayList<String> cards = new ArrayList<>();
    private ArrayAdapter<String> cardsAdapter;
    /**
     * Non-null while a load is running; onResume checks it so a second request is not started.
     */
    private CardsTask cardsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_karty_i_konfiguracja);
        // Set before anything loads so leaving by Up or back reports success; only finishWithError
        // replaces it.
        setResult(RESULT_OK);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        account = new AppPreferences(this).getCredentials();

        cardsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cards);
        ListView cardsList = findViewById(R.id.listaKart);
        cardsList.setAdapter(cardsAdapter);
        // The empty view shows while cards is empty, which includes the time before the first load
        // ends.
        cardsList.setEmptyView(findViewById(R.id.brakKart));

        findViewById(R.id.dodajKarteButton).setOnClickListener(this::onAddCardClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a card added on the web page shows up.
        if (cardsTask == null) {
            // A task still running from an earlier resume is left alone, and its result fills the
            // list.
            cardsTask = new CardsTask();
            cardsTask.execute();
        }
    }

    private HashMap<String, Object> buildParams() {
        HashMap<String, Object> params = new HashMap<>();
        // klucz is a new random code for each call, so the card list request and the add-card URL
        // each get their own.
        params.put("klucz", Integer.toString(TextHelper.generateRandomCode()));
        params.put("aplikacja", Integer.toString(AppConfig.getInstance(this).getCorporationCode()));
        params.put("glowneHaslo", account.getEffectiveToken());
        return params;
    }

    private void onAddCardClick(View v) {
        // The parameters go in the query string here because the page is opened for viewing
        // instead of posted to.
        String url = HttpUtils.appendQueryMap(AppUtils.getApiBaseUrl(account) + "mobile/dodajKarte", buildParams());
        PrzedDodaniemActivity.launch(this, url);
    }

    private void finishWithError(String errorCode) {
        Intent data = new Intent();
        data.putExtra("ERROR_FIELD", errorCode);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CardsTask extends AsyncTask<Void, Void, JSONObject> {

        private HashMap<String, Object> buildRequestParams() {
            // Starts from the shared base parameters and adds the corporation id and the timings.
            HashMap<String, Object> params = buildParams();
            params.put("idGlKorp", AppConfig.getInstance(KartyIKonfiguracjaActivity.this).findCorporationIdFor(account));
            // getRequestDiagnostics empties the recorded timings, so each one is sent with a
            // single request only.
            params.put("time", AppUtils.getRequestDiagnostics(KartyIKonfiguracjaActivity.this));
            return params;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            String url = AppUtils.getApiBaseUrl(account) + "mobile/wezKartyIKonfig";
            return JsonUtils.parseJsonObject(HttpUtils.httpPost(url, HttpUtils.buildQueryMap(buildRequestParams())));
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Cleared first so a later onResume can start a new load whichever branch runs below.
            cardsTask = null;
            if (response == null) {
                finishWithError("INTERNET");
            } else if (response.isNull("error")) {
                JSONObject result = response.optJSONObject("result");
                // With idDomKartyPlatn 7, a card with id 7 and name "Visa" is shown through
                // R.string.karta_domyslna with "Visa"; when the key is absent, -1 marks no card.
                int defaultCardId = result.optInt("idDomKartyPlatn", -1);
                JSONArray list = result.optJSONArray("kartyPlatn");

                cards.clear();
                // The null check turns a missing "kartyPlatn" into an empty list and the empty
                // view.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject card = list.optJSONObject(i);
                    String name = JsonUtils.optString(card, "nazwa", "");
                    cards.add(card.optInt("id") == defaultCardId ? getString(R.string.karta_domyslna, name) : name);
                }
                cardsAdapter.notifyDataSetChanged();
            } else {
                // Here the error is an object; code "10" means the token is no longer valid.
                String errorCode = JsonUtils.optString(response.optJSONObject("error"), "kod", "");
                if ("10".equals(errorCode)) {
                    // Clears the stored password and stops the order monitor before this screen
                    // reports the error.
                    MonitorService.forceLogout(KartyIKonfiguracjaActivity.this);
                }
                finishWithError(errorCode);
            }
        }
    }
}
