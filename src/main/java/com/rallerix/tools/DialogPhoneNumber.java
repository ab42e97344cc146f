/*
 * Preference whose dialog edits a phone number, keeps only its digits, requires exactly nine of
 * them, and stores them as the preference's string. When the dialog opens, LoadCardsTask posts a
 * request for payment cards and configuration. While it runs, a progress bar replaces the form and
 * the OK button is hidden. Afterwards a cards hint with a button to the cards screen is shown only
 * if cards are enabled and at least one card came back. Error code "10" from the server closes the
 * dialog and forces a logout. showDialog replaces the OK button's listener, so an invalid number
 * keeps the dialog open.
 */
package com.rallerix.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputEditText;
import com.rallerix.AppConfig;
import com.rallerix.AppUtils;
import com.rallerix.GeocodeConfig;
import com.rallerix.KartyIKonfiguracjaActivity;
import com.rallerix.MonitorService;
import com.rallerix.booking.Credentials;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

public class DialogPhoneNumber extends DialogPreference implements View.OnClickListener {
    private TextInputEditText nrTelEditText;
    private GeocodeConfig session;
    private AppConfig helper;
    private ProgressBar progressBar;

    public DialogPhoneNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_phone_number);

        session = new GeocodeConfig(context);
        helper = AppConfig.getInstance(context);
    }

    /**
     * These are looked up in onBindDialogView and stay null until then, which is why setLoading
     * and setCardsInfoVisible check them.
     */
    private View dialogContent;
    private View kartyInfo;
    private View openKartyButton;

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        progressBar = v.findViewById(R.id.progressBar);
        dialogContent = v.findViewById(R.id.dialogContent);
        kartyInfo = v.findViewById(R.id.kartyInfo);
        openKartyButton = v.findViewById(R.id.otworzListeKartButton);
        openKartyButton.setOnClickListener(view -> openCardsList(view));
        nrTelEditText = v.findViewById(R.id.nr_tel);
        // Pre-filled with the stored number, or empty when nothing has been stored yet.
        nrTelEditText.setText(getPersistedString(""));
    }

    @Override
    public void onClick(View view) {
        // OK clicks arrive here once showDialog has replaced the button's listener. They are
        // routed to the validating onClick(DialogInterface, int), so the dialog no longer closes
        // automatically.
        this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private String getPhoneDigits() {
        String value = nrTelEditText.getText() != null ? nrTelEditText.getText()
                .toString() : "";
        // Every character except the ASCII digits 0-9 is dropped: "600 100-200" becomes
        // "600100200", nine digits, which passes validation.
        value = (value.replaceAll("[^0-9]", ""));
        return value;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult) {
            return;
        }

        String value = getPhoneDigits();
        // If the digits equal the stored value, nothing is persisted and the change listener is
        // not called.
        if (!value.equals(getPersistedString(""))) {
            if (callChangeListener(value)) {
                // callChangeListener indicates to its caller
                // whether it is advisable to do the persisting or not
                persistString(value);
            }
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        AlertDialog dlg = (AlertDialog) getDialog();

        // This has to follow super.showDialog, because getButton returns null until the dialog is
        // shown.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);

        // load payment cards to decide whether the cards info is shown
        new LoadCardsTask().execute();

    }

    private void openCardsList(View view) {
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), KartyIKonfiguracjaActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            nrTelEditText.setError(null);

            View focusView = null;
            boolean cancel = false;

            String phoneDigits = getPhoneDigits();
            // The length must be exactly nine; a leading country code such as "48" makes it
            // eleven, which is rejected.
            if (phoneDigits.length() != 9) {
                nrTelEditText.setError(getContext().getString(R.string.error_nr_tel_9));
                focusView = nrTelEditText;
                cancel = true;
            }

            if (cancel) {
                // There was an error; focus the form field with an error.
                focusView.requestFocus();
            } else {
                // The dialog is dismissed only on valid input; the call to super.onClick below
                // hands over the pressed button, which DialogPreference later turns into
                // positiveResult for onDialogClosed.
                dialog.dismiss();
            }
        }
        super.onClick(dialog, which);
    }

    private void setCardsInfoVisible(boolean isVisible) {
        if (kartyInfo == null) {
            return;
        }
        kartyInfo.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setLoading(boolean loading) {
        // Before the dialog view is bound there is nothing to toggle.
        if (progressBar == null || dialogContent == null) {
            return;
        }
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        dialogContent.setVisibility(loading ? View.GONE : View.VISIBLE);

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (okButton == null) {
            return;
        }
        // Hidden while loading, so the number cannot be confirmed before the cards result has
        // arrived.
        okButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    public class LoadCardsTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Credentials are read when the task is created, which happens in showDialog.
         */
        private Credentials credentials = session.getCredentials();

        LoadCardsTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setLoading(true);
        }

        /**
         * The system calls this to perform work in a worker thread and delivers
         * it the parameters given to AsyncTask.execute()
         *
         * @param p unused
         */
        @Override
        protected JSONObject doInBackground(final Void... p) {
            // With cards disabled no request is sent and null is returned, and onPostExecute then
            // keeps the cards hint hidden.
            if (helper.cardsEnabled) {
                HashMap<String, Object> params = buildRequestParams();

                String url = AppUtils.getApiBaseUrl(credentials) + "mobile/wezKartyIKonfig";
                String response = HttpUtils.httpPost(url, HttpUtils.buildQueryMap(params));

                return JsonUtils.parseJsonObject(response);
            }
            return null;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         *
         * @param data
         */
        @Override
        protected void onPostExecute(JSONObject data) {
            // The dialog may already be gone when the request finishes; in that case no views are
            // touched.
            if (getDialog() == null) {
                return;
            }
            setLoading(false);
            int kartCount = 0;
            if (data != null) {
                // A missing or JSON-null "error" counts as success, and the card count is the
                // length of result.kartyPlatn.
                if (data.isNull("error")) {
					JSONObject result = data.optJSONObject("result");

                    JSONArray kartyPlatn = result.optJSONArray("kartyPlatn");
                    kartCount = kartyPlatn.length();
                } else {
                    JSONObject error = data.optJSONObject("error");

                    String kod = JsonUtils.optString(error, "kod", "");

                    // Only code "10" is acted on; any other code leaves the count at 0, so the
                    // cards hint stays hidden.
                    switch (kod) {
                        case "10":
                            getDialog().dismiss();
                            MonitorService.forceLogout(getContext());
                            break;
                    }
                }
            }

            boolean isVisible = helper.cardsEnabled && kartCount > 0;
            setCardsInfoVisible(isVisible);
        }

        HashMap<String, Object> buildRequestParams() {
            // A fresh random key is generated for each request and sent as "klucz".
            final int klucz = TextHelper.generateRandomCode();
            final String kartyIKonfig = Integer.toString(klucz);
            final String aplikacja = Integer.toString(helper
                    .getCorporationCode());
            final String haslo = credentials.getEffectiveToken();
            final String idGlKorp = Integer.toString(helper.findCorporationIdFor(credentials));
            final String time = AppUtils.getRequestDiagnostics(getContext());

            HashMap<String, Object> params = new HashMap<>();
            params.put("klucz", kartyIKonfig);
            params.put("aplikacja", aplikacja);
            params.put("glowneHaslo", haslo);
            params.put("idGlKorp", idGlKorp);
            params.put("time", time);

            return params;
        }

    }
}
