/*
 * Registers the phone by checking a code that the user types or that the SMS Retriever fills in.
 * LoginTask sends the phone number and code to "mobile/zaloguj". On success it stores the main
 * password and phone number, drops the stored config version, starts MonitorService and opens
 * GlownaActivity as a fresh task. A phone number that matches the master code skips the network
 * and uses Credentials.masterToken. This activity is the SMS receiver's static listener from
 * onCreate until onDestroy.
 */
package com.rallerix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.rallerix.booking.Credentials;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.TextHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

import timber.log.Timber;

public class RejestracjaTelefonuActivity extends AppCompatActivity implements SMSCodeBroadcastReceiver.SmsCodeListener {
    private LoginTask loginTask;

    private GeocodeConfig prefs;
    private TextInputEditText passwordField;
    /**
     * Filled from the "key_nr_tel" extra; if the extra is absent it stays the empty string and
     * that value is sent.
     */
    private String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejestracja_telefonu);

        // The listener is set before retrieval starts, so an SMS arriving straight away already
        // has somewhere to go; success or failure of starting is only logged.
        startSmsRetriever();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        prefs = new GeocodeConfig(this);
        passwordField = (TextInputEditText) findViewById(R.id.haslo);
        findViewById(R.id.zarejestrujTelefonButton).setOnClickListener(this::onRegisterClick);

        if (getIntent().hasExtra("key_nr_tel")) {
            phoneNumber = getIntent().getStringExtra("key_nr_tel");
        }
        Timber.i("NRTEL:%s", phoneNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SMSCodeBroadcastReceiver.clearListener();
    }

    private void onRegisterClick(View v) {
        attemptLogin();
    }

    private void startSmsRetriever() {
        SMSCodeBroadcastReceiver.setListener(this);
        Task<Void> eventTask = SmsRetriever.getClient(this).startSmsRetriever();
        eventTask.addOnSuccessListener(aVoid -> Timber.d("onSuccess() called with: aVoid = [" + aVoid + "]"));
        eventTask.addOnFailureListener(e -> Timber.d("onFailure() called with: e = [" + e + "]"));
    }

    /**
     * The loginTask guard stops a manual tap and an SMS auto-fill from sending two requests at
     * once.
     */
    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        passwordField.setError(null);
        boolean valid = true;
        View focusView = null;
        // All whitespace is removed, so "12 34" is sent as "1234".
        String password = passwordField.getText().toString().replaceAll("\\s", "");

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            valid = false;
            focusView = passwordField;
        }

        if (!valid) {
            // focusView is set only in the empty-code branch, which is the only case where valid
            // is false.
            focusView.requestFocus();
        } else {
            setRegisterLocked(true);
            loginTask = new LoginTask(password);
            loginTask.execute();
        }
    }

    public void setRegisterLocked(boolean locked) {
        Button zarejestrujBtn = (Button) findViewById(R.id.zarejestrujTelefonButton);
        zarejestrujBtn.setClickable(!locked);
        zarejestrujBtn.setEnabled(!locked);
    }

    @Override
    public void onCodeReceived(String code) {
        // A code arriving while the screen is closing is ignored, since the static listener still
        // points here until onDestroy.
        if (isFinishing()) {
            return;
        }
        passwordField.setText(code);
        attemptLogin();
    }

    public class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        private final String password;

        LoginTask(String password) {
            this.password = password;
        }

        /**
         * "l" carries the entered code and "klucz" is a new random number for each request.
         */
        private HashMap<String, Object> buildParams() {
            HashMap<String, Object> params = new HashMap<>();
            int r = TextHelper.generateRandomCode();
            params.put("klucz", Integer.toString(r));
            params.put("aplikacja", Integer.toString(AppConfig.getInstance(RejestracjaTelefonuActivity.this).getCorporationCode()));
            params.put("numerTelefonu", phoneNumber);
            params.put("l", password);
            params.put("time", AppUtils.getRequestDiagnostics(RejestracjaTelefonuActivity.this));
            return params;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The master-code path builds the same shape as a server reply,
            // {"result":{"glowneHaslo":...}}, so onPostExecute handles both the same way.
            if (Credentials.matchesMasterCode(phoneNumber)) {
                JSONObject result = new JSONObject();
                try {
                    JSONObject object = new JSONObject();
                    object.put("glowneHaslo", Credentials.masterToken);
                    result.put("result", object);
                } catch (JSONException e) {}
                return result;
            } else {
                // The server base URL is chosen from the phone number.
                String url = AppUtils.getBaseUrlForPhone(phoneNumber) + "mobile/zaloguj";
                return JsonUtils.parseJsonObject(HttpUtils.httpPost(
                        url, HttpUtils.buildQueryMap(buildParams())
                ));
            }
        }

        @Override
        protected void onPostExecute(final JSONObject ini) {
            if (ini == null) {
                passwordField.setError(getString(R.string.error_internet_conneciton));
            } else {
                if (ini.isNull("error")) {
                    JSONObject wynik = ini.optJSONObject("result");
                    // A reply with no error and no "result" object saves nothing and navigates
                    // nowhere; the button is simply unlocked.
                    if (wynik != null) {
                        String glowneHaslo = wynik.optString("glowneHaslo");
                        GeocodeConfig.PreferencesEditor prefEdit;
                        prefEdit = prefs.edit();
                        prefEdit.setMainPassword(glowneHaslo);
                        prefEdit.setPhoneNumber(phoneNumber);
                        // wymusza aktualizację konfiguracji
                        prefEdit.remove("key_konfig_wersja");
                        prefEdit.commit();
                        Timber.d("done login");
                        Intent i = new Intent(RejestracjaTelefonuActivity.this, MonitorService.class);
                        i.putExtra("Action", "updateNone");
                        ContextCompat.startForegroundService(RejestracjaTelefonuActivity.this, i);
                        Intent glownaIntent = new Intent(RejestracjaTelefonuActivity.this, GlownaActivity.class);
                        // Clearing the task together with NEW_TASK empties the back stack, so Back
                        // from the main screen does not return to registration.
                        glownaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        glownaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(glownaIntent);
                    }
                } else {
                    String error = ini.optString("error");
                    // Only the two named errors move focus to the field; any other error shows the
                    // generic server message without moving focus.
                    switch (error) {
                        case "NIEPOPRAWNYLINK":
                            passwordField.setError(getString(R.string.error_server));
                            passwordField.requestFocus();
                            break;
                        case "LINKWYGASL":
                            passwordField.setError(getString(R.string.error_haslo_wygaslo));
                            passwordField.requestFocus();
                            break;
                        default:
                            passwordField.setError(getString(R.string.error_server));
                    }
                }
            }
            // Reset after every reply so the user can try again.
            loginTask = null;
            setRegisterLocked(false);
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
            setRegisterLocked(false);
        }
    }
}
