/*
 * Collects a trip's destination address, sends it with a stored start address to the server for
 * pricing, and shows either the returned prices or an error snackbar. The stored request comes
 * from the "daneDoWyceny" argument in shouldAutoLocate or from saved state in onActivityCreated,
 * and it fills the form. It is saved back under the same key. The accept button runs startPricing,
 * which has validateAndSubmit call performPricing; that builds a PricingTask whose POST runs off
 * the main thread. The result comes back in onPostExecute, which opens the corporation screen or
 * calls showError. The pricingTask field stops pricing requests from overlapping.
 */
package com.rallerix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.rallerix.booking.Credentials;
import com.rallerix.booking.TripDestination;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.SnackbarUtils;
import com.rallerix.tools.TextHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

public class TargetAddressFragment extends BaseAddressFragment {

    /**
     * Non-null only while a pricing request is in flight; startPricing refuses to begin another
     * while it is set, and onPostExecute and onCancelled reset it to null.
     */
    private PricingTask pricingTask;

    public TargetAddressFragment() {
        setDialogOpen(true);
    }

    //<editor-fold desc="=====   startPricing =====">
    private void startPricing() {
        // A second click during a running request is ignored, so at most one PricingTask exists at
        // a time.
        if (pricingTask != null) {
            return;
        }

        // The button is locked before validation starts; performPricing unlocks it first and
        // relocks it only when the form passed, so a failed validation leaves it usable.
        setButtonLocked(true);

        // validateAndSubmit hands performPricing the view that should take focus, or null when
        // every field is valid.
        validateAndSubmit( this::performPricing );
    } //startPricing
    //</editor-fold>


    //<editor-fold desc="=====   performPricing =====">
    private TripDestination priceRequest;
    private void performPricing(View focusView) {
        setButtonLocked(false);

        // A non-null view is the field that failed validation; focusing it points the user at the
        // problem while the button stays unlocked.
        if (focusView != null) {
            focusView.requestFocus();
        } else { // form is ok
            setButtonLocked(true);

            // Requires priceRequest to be set, either from the arguments in shouldAutoLocate or
            // from saved state in onActivityCreated. Its order details supply the start address, requirements and
            // corporations sent to the server.
            TripDestination request = new TripDestination(
                    priceRequest.getOrderDetails(),
                    getNotesText(),
                    getClientNameText(),
                    getCheckedRequirements(),
                    getCityText(),
                    getStreetText(),
                    getHouseNumberText()
            );


            // Credentials are read once here and kept in the task, so the token and the base URL
            // used on the worker thread both come from the same object.
            pricingTask = new PricingTask(request, getGeoService().getCredentials());

            // execute() runs doInBackground on a worker thread and then onPostExecute back on the
            // main thread, where pricingTask is cleared again.
            pricingTask.execute();

        }
    } // performPricing
    //</editor-fold>

    //<editor-fold desc="=====   PricingTask =====">
    private class PricingTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * A snapshot of the form taken in performPricing; later edits to the form change neither
         * what this task sends nor what is passed to showCorporation.
         */
        private TripDestination request;
        private Credentials credentials;
        PricingTask (TripDestination request, Credentials credentials) {
            this.request = request;
            this.credentials = credentials;
        }
        /**
         * Builds the POST fields as ordered name/value pairs: the start address comes from the
         * order details, the end address from the fields just entered, and both coordinate pairs
         * are sent as empty strings.
         */
        private ArrayList<Pair<String, Object>> buildParams() {
            ArrayList<Pair<String, Object>> params = new ArrayList<>();
            // A new random code from TextHelper is drawn on every call, so each request carries
            // its own value.
            params.add(new Pair<String, Object>("klucz",  
                    Integer.toString(TextHelper.generateRandomCode())));    
            params.add(new Pair<String, Object>("aplikacja", 
                    Integer.toString(getMapSettings().getCorporationCode())));
            params.add(new Pair<String, Object>("glowneHaslo",
                    credentials.getEffectiveToken()));
            params.add(new Pair<String, Object>("forms[start][miasto]",
                    request.getOrderDetails().getCity() ));
            params.add(new Pair<String, Object>("forms[start][ulica]", 
                    request.getOrderDetails().getStreet() ));
            params.add(new Pair<String, Object>("forms[start][numerDomu]", 
                    request.getOrderDetails().getHouseNumber() ));
            params.add(new Pair<String, Object>("forms[start][szerGeogr]", ""));
            params.add(new Pair<String, Object>("forms[start][dlGeogr]", ""));
            params.add(new Pair<String, Object>("forms[koniec][miasto]", 
                    request.getCity()));
            params.add(new Pair<String, Object>("forms[koniec][ulica]", 
                    request.getStreet()));
            params.add(new Pair<String, Object>("forms[koniec][numerDomu]", 
                    request.getHouseNumber()));
            params.add(new Pair<String, Object>("forms[koniec][szerGeogr]", ""));
            params.add(new Pair<String, Object>("forms[koniec][dlGeogr]", ""));
            // The corporation list comes from the account settings when hasMainCorporation()
            // is true, and from the order details otherwise.
            params.add(new Pair<String, Object>("listaKorporacji", 
                    JsonUtils.toJsonArray(getMapSettings().hasMainCorporation()
                            ? getMapSettings().getCorporationIdsFor(credentials)
                            : request.getOrderDetails().getCorporationIds()
                    ).toString()
            ));

            // Each requirement becomes its own repeated "wymagania[]" pair; for example,
            // requirements [2, 5] add two pairs with values "2" and "5", and an empty list adds
            // none.
            for (Integer requirementIndex : request.getOrderDetails().getRequirements()) {
                params.add(new Pair<String, Object>("wymagania[]", 
                        Integer.toString(requirementIndex)));
            }
            // buildParams runs inside doInBackground, when the fragment may already be detached;
            // the diagnostics need getActivity(), so the "time" pair is left out in that case.
            if (isAdded()) {
                params.add(new Pair<String, Object>(
                        "time",
                        AppUtils.getRequestDiagnostics(getActivity())));
            }

            return params;
        } //buildParams

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs on the worker thread; the target is the credentials' API base URL followed by
            // "mobile/wycena", with the pairs encoded as query pairs.
            String response = HttpUtils.httpPost(
                    AppUtils.getApiBaseUrl(credentials) + "mobile/wycena",
                    HttpUtils.buildQueryPairs(buildParams()));

            // A null result from parsing is treated by onPostExecute as a connection problem and
            // shown with the "INTERNET" code.
            return JsonUtils.parseJsonObject(response);
        } //doInBackground

        @Override
        protected void onPostExecute(JSONObject parsedResponse) {
            // Whatever isAdded() returns, pricingTask is still cleared below so pricing can start again.
            if (isAdded()) {

                if (parsedResponse == null) {
                    showError("INTERNET");
                } else if (parsedResponse.isNull("error")) {
                    JSONArray wyceny = parsedResponse.optJSONArray("result");

                    // An empty result array shows the NO_WYCENY message instead of opening an
                    // empty list.
                    if (wyceny.length() == 0) {
                        showError("NO_WYCENY");
                    } else {
                        // request is the task's own snapshot, so the corporation screen gets
                        // exactly the addresses that were priced.
                        getMainActivity().showCorporation(request, wyceny);
                    }
                } else {
                    String errorCode = parsedResponse.optString("error");
                    showError(errorCode);
                }
            }

            pricingTask = null;
            setButtonLocked(false);
        }

        @Override
        protected void onCancelled() {
            // Cancellation skips onPostExecute, so the same reset happens here; without it
            // startPricing would return early on every later click.
            pricingTask = null;
            setButtonLocked(false);
        }
    }
    //</editor-fold desc="PricingTask">

    //<editor-fold desc="=====   openFavourites =====">
    private void openFavourites(View unusedView) {
        // Used as the action of the "BLK" snackbar in showError.
        getMainActivity().showFavoritesFromMenu(true);
    }
    //</editor-fold>

    //<editor-fold desc="=====   onCalculateClicked =====">
    private void onCalculateClicked(View view) {
        startPricing();
    }
    //</editor-fold>

    //<editor-fold desc="=====   showOrderForm =====">
    private void showOrderForm(View view) {
        // Passes the stored priceRequest rather than the current form contents, so edits made
        // since it was loaded are not included.
        getMainActivity().showOrderForTrip(priceRequest);
    }
    //</editor-fold>

    //<editor-fold desc="=====   newInstance =====">
    public static TargetAddressFragment newInstance(TripDestination priceRequest) {
        TargetAddressFragment fragment = new TargetAddressFragment();

        Bundle args = new Bundle();
        // A null request, or one whose toJson throws, leaves the bundle without the key, so
        // shouldAutoLocate later returns false and the form is not filled.
        if (priceRequest != null) {
            try {
                JSONObject json = priceRequest.toJson();
                args.putString("daneDoWyceny", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Arguments are set even when empty, so getArguments() is non-null for any fragment made
        // here.
        fragment.setArguments(args);

        return fragment;
    }
    //</editor-fold>

    //<editor-fold desc="=====   showError =====">
    private void showError(String  errorCode) {
        // Snackbars need a view to attach to; without one the error is dropped with no message.
        if (getView() == null) return;

        // Codes are either taken from the server's "error" field or are the local values
        // "INTERNET" and "NO_WYCENY"; any code not listed falls through to the default message.
        switch (errorCode) {
            // setSingleLine(false) lets long messages wrap; the cases from "BLDA" onward and the
            // default do not call it.
            case  "21":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_21_bad_wymagania, Snackbar.LENGTH_LONG )  ).setSingleLine(false).applyDefaultStyle( getContext() ).show();
                break;
            // This is the only case with an action button, which calls openFavourites.
            case  "BLK":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(), R.string.error_no_ulubione, Snackbar.LENGTH_LONG).setAction(R.string.ulubione_korporacje_n,  this::openFavourites ) ).applyDefaultStyle(getContext()).setSingleLine(false).show();
                break;
            case  "10":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_10_no_ulubione_korporacje, Snackbar.LENGTH_LONG ) ).setSingleLine(false).applyDefaultStyle( getContext() ).show();
                break;
            case  "30":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_30_wylaczone_wyznaczanie_trasy, Snackbar.LENGTH_LONG )  ).setSingleLine(false).applyDefaultStyle( getContext() ).show();
                break;
            case  "31":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_31_blad_wyznaczania_trasy, Snackbar.LENGTH_LONG )  ).setSingleLine(false).applyDefaultStyle( getContext() ).show();
                break;
            case  "32":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_32_brak_trasy, Snackbar.LENGTH_LONG ) ).setSingleLine(false).applyDefaultStyle( getContext() ).show();
                break;
            case  "33":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_33_brak_trasy_na_poczatku, Snackbar.LENGTH_LONG )  ).setSingleLine(false).applyDefaultStyle( getContext() ).show();
                break;
            case  "34":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_34_brak_trasy_na_koncu, Snackbar.LENGTH_LONG )   ).setSingleLine(false).applyDefaultStyle( getContext() ).show();
                break;
            case  "20":  new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_20_bad_start, Snackbar.LENGTH_LONG ) ).setSingleLine(false).applyDefaultStyle( getContext() ).show();
                break;
            case  "BLDA": new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_BLDA_adres_problem, Snackbar.LENGTH_LONG )   ).applyDefaultStyle( getContext() ).show();
                break;
            case  "NO_WYCENY": new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_no_wycen, Snackbar.LENGTH_LONG )   ).applyDefaultStyle( getContext() ).show();
                break;
            case  "ANSW": new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_ANSW_brak_danych, Snackbar.LENGTH_LONG )   ).applyDefaultStyle( getContext() ).show();
                break;
            case  "INTERNET": new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_internet_conneciton, Snackbar.LENGTH_LONG )   ).applyDefaultStyle( getContext() ).show();
                break;
            default:     new SnackbarUtils.SnackbarBuilder ( Snackbar.make(getView(),  R.string.error_default_wycena, Snackbar.LENGTH_LONG )   ).applyDefaultStyle( getContext() ).show();
                break;
        }
    } //showError
    //</editor-fold>

    //<editor-fold desc="=====   populateFields =====">

    private void populateFields(TripDestination priceRequest) {
        if (priceRequest == null) return;

        // Logging is wrapped on its own, so a serialization error costs only the log line and the
        // fields are still filled.
        try {
            Log.i(AppUtils.getSimpleClassName(TargetAddressFragment.class),
                    "wypelni Z: "+priceRequest.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Client name, notes and requirements come from the order details, while the address
        // fields take the request's own destination street, number and city.
        getClientNameField().setText(priceRequest.getOrderDetails().getClientName());
        getNotesField().setText(priceRequest.getOrderDetails().getNotes());
        setCheckedRequirements(priceRequest.getOrderDetails().getRequirements());

        fillFields(priceRequest.getStreet(), priceRequest.getHouseNumber(),
                priceRequest.getCity(), true);
    }
    //</editor-fold desc="populateFields">

    //<editor-fold desc="=====   shouldAutoLocate =====">

    @Override
    public boolean shouldAutoLocate() {
        // Without the argument there is nothing to restore, and priceRequest keeps its current
        // value.
        if (getArguments()==null ||
                !getArguments().containsKey("daneDoWyceny") ) {
            return  false;
        }

        try {
            priceRequest = TripDestination.fromJson(
                    new JSONObject(getArguments().getString("daneDoWyceny"))
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fields are filled before the return value is computed, so the form shows the request
        // even when hasAddress() is false.
        populateFields(priceRequest);

        try {
            Log.i(TAG, "onActivityCreatedArguments: " + priceRequest.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // As a side effect, this method also sets priceRequest, which performPricing and
        // showOrderForm rely on.
        return priceRequest.hasAddress();
    }
    //</editor-fold>

    //<editor-fold desc="=====   onSaveInstanceState =====">
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The request is stored under the same key as the arguments, so both are parsed the same
        // way with TripDestination.fromJson.
        super.onSaveInstanceState(outState);

        // Nothing is saved when there is no request, so onActivityCreated then leaves priceRequest unchanged.
        if (priceRequest == null) {
            return;
        }

        try {
            outState.putString("daneDoWyceny", priceRequest.toJson().toString() );
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //</editor-fold>

    //<editor-fold desc="=====   restore state / startup message =====">
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state overwrites priceRequest; if parsing fails, the assignment is skipped and
        // priceRequest keeps whatever value it had.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("daneDoWyceny")) {
                try {
                    priceRequest = TripDestination.fromJson(
                            new JSONObject(savedInstanceState.getString("daneDoWyceny"))
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // no saved state: show the message from the settings, if there is one
            String startupMessage = getMapSettings().quoteText;
            // TextUtils.isEmpty is true for both null and "", so no dialog appears when the
            // setting is missing or blank.
            if (!TextUtils.isEmpty(startupMessage)) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.nazwa_aplikacji)
                        .setMessage(startupMessage)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="=====   onCreateView =====">
    @Override
    public View onCreateView(LayoutInflater inflater
            , ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater
                .inflate(R.layout.fragment_adres_docelowy, container,  false );

        initViews(fragmentView);

        // The accept button starts pricing. The "wycen" button opens the order screen for the
        // stored priceRequest.
        getAcceptButton().setOnClickListener(  this::onCalculateClicked );
        getRootView().findViewById(R.id.wycen).setOnClickListener(  this::showOrderForm );

        return getRootView();
    }
    //</editor-fold>

    //<editor-fold desc="=====   getPriceRequest =====">
    /**
     * The request set in shouldAutoLocate from the arguments or in onActivityCreated from saved
     * state. It is null until one of them has set it.
     */
    public TripDestination getPriceRequest() {
        return priceRequest;
    }
    //</editor-fold>

    //<editor-fold desc="=====   TAG =====">
    static final String TAG = AppUtils.getSimpleClassName(TargetAddressFragment.class);
    //</editor-fold>

}
