/*
 * Shows price offers from several companies for one trip and lets the user order one. newInstance
 * stores the trip and the response array as argument strings; onCreateView creates the list and
 * adapter, and onActivityCreated parses the arguments, fills and sorts the offers. Tapping order
 * runs an OrderTask, which posts the order parameters and, when the result has non-negative
 * minutes, opens PotwierdzenieZamowieniaActivity with request code 0, handled in onActivityResult.
 * The orderTask field allows only one request at a time, and the adapter's loading flag locks the
 * order buttons until the task finishes or is cancelled.
 */
package com.rallerix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.rallerix.booking.CompanyTariff;
import com.rallerix.booking.Credentials;
import com.rallerix.booking.CorporateOrder;
import com.rallerix.booking.TaxiCompany;
import com.rallerix.booking.TripDestination;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.SnackbarUtils;
import com.rallerix.tools.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

public class PriceListFragment extends Fragment {

    private TextView startView;
    private TextView endView;

    private ArrayList<CompanyTariff> offers;
    private OfferAdapter offerAdapter;
    private AppPreferences preferences;
    /**
     * Non-null while a request is running; set back to null in onPostExecute and onCancelled.
     */
    private OrderTask orderTask;
    private TripDestination pricingData;

    /**
     * Both address taps hand the current pricingData to the main activity for navigation.
     */
    private void onStartClicked(View view) {
        getMainActivity().showOrderForTrip(pricingData);
    }

    private void onEndClicked(View view) {
        getMainActivity().showTripInfo(pricingData);
    }

    /**
     * If either value is null, or the trip fails to serialize, its key is missing and
     * onActivityCreated shows no offers, since it needs both keys.
     */
    public static PriceListFragment newInstance(TripDestination dane, JSONArray odpowiedz) {
        PriceListFragment fragment = new PriceListFragment();
        Bundle args = new Bundle();
        if (dane != null) {
            try {
                args.putString("daneDoWyceny", dane.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (odpowiedz != null) {
            args.putString("odpowiedz", odpowiedz.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public TripDestination getPricingData() {
        return pricingData;
    }

    public GlownaActivity getMainActivity() {
        if (getActivity() instanceof GlownaActivity)
            return (GlownaActivity) getActivity();
        else
            return null;
    }

    void showMessage(String message) {
        OrderFragment.showErrorSnackbar(message, getView(), getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("daneDoWyceny") && getArguments().containsKey("odpowiedz")) {
                try {
                    // The offers list and adapter are created in onCreateView, so this must run after the
                    // view exists.
                    pricingData = TripDestination.fromJson(new JSONObject(getArguments().getString("daneDoWyceny")));
                    // An absent response string parses as "[]", giving no offers.
                    JSONArray odpowiedz = new JSONArray(getArguments().getString("odpowiedz", "[]"));
                    for (int i = 0; i < odpowiedz.length(); i++) {
                        CompanyTariff company = CompanyTariff.fromJson(pricingData, odpowiedz.optJSONObject(i));
                        offers.add(company);
                    }
                    // Sorted by CompanyTariff's natural ordering before the adapter is notified.
                    Collections.sort(offers);
                    offerAdapter.notifyDataSetChanged();
                    startView.setText(pricingData.getStartAddress());
                    endView.setText(pricingData.getFullAddress());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips only a cancelled result with no data. A cancelled result carrying data goes back
        // to the order form with its "errorcode" extra, or an empty code when that extra is
        // missing.
        if (data != null || resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    getMainActivity().showTripSearch();
                    new SnackbarUtils.SnackbarBuilder(Snackbar.make(getView(), R.string.zamowiono_ok, Snackbar.LENGTH_LONG))
                            .applyDefaultStyle(getContext()).show();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // data is non-null here: a cancelled result with null data was filtered out by
                    // the outer test.
                    String error_code = data.hasExtra("errorcode") ? data.getStringExtra("errorcode") : "";
                    getMainActivity().showOrderForTrip(pricingData);
                    OrderFragment.showErrorSnackbar(error_code, getView(), getContext());

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new AppPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_wycena, container, false);

        ListView listView = (ListView) fragment.findViewById(R.id.lista_wycen);
        offers = new ArrayList<>();
        offerAdapter = new OfferAdapter(getContext(), offers);
        listView.setAdapter(offerAdapter);
        listView.setEmptyView(fragment.findViewById(R.id.info_brak));

        startView = (TextView) fragment.findViewById(R.id.start);
        startView.setOnClickListener((view) -> onStartClicked(view));
        endView = (TextView) fragment.findViewById(R.id.koniec);
        endView.setOnClickListener((view) -> onEndClicked(view));

        return fragment;
    }

    private class OrderTask extends AsyncTask<Void, Void, JSONObject> {
        private CompanyTariff offer;
        private Credentials credentials;

        OrderTask(CompanyTariff offer,
                  Credentials credentials) {
            this.offer = offer;
            this.credentials = credentials;
        }

        private ArrayList<Pair<String, Object>> buildParams() {
            ArrayList<Pair<String, Object>> parameters = new ArrayList<>();
            // A new random code is sent under "klucz" with every request.
            parameters.add(new Pair<>("klucz", Integer.toString(TextHelper.generateRandomCode())));
            parameters.add(new Pair<>("aplikacja",
                    Integer.toString(AppConfig.getInstance(getContext()).getCorporationCode())));
            parameters.add(new Pair<>("glowneHaslo", credentials.getEffectiveToken()));
            parameters.add(new Pair<>("miasto", offer.getTrip().getOrderDetails().getCity()));
            parameters.add(new Pair<>("ulica", offer.getTrip().getOrderDetails().getStreet()));
            parameters.add(new Pair<>("numerDomu", offer.getTrip().getOrderDetails().getHouseNumber()));
            // Coordinates are sent as empty strings; the address fields carry the location.
            parameters.add(new Pair<>("szerGeogr", ""));
            parameters.add(new Pair<>("dlGeogr", ""));
            // The company list holds only this offer's corporation id.
            parameters.add(new Pair<>("listaKorporacji",
                    JsonUtils.intsToJsonArray(offer.getCorporationId()).toString()));
            // Each requirement is added as its own pair under the same "wymagania" key.
            for (int requirement : offer.getTrip().getOrderDetails().getRequirements())
                parameters.add(new Pair<>("wymagania", Integer.toString(requirement)));
            // The "time" diagnostics pair is added only while isAdded() is true.
            if (isAdded())
                parameters.add(new Pair<>("time", AppUtils.getRequestDiagnostics(getActivity())));
            return parameters;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String URLbase = AppUtils.getApiBaseUrl(credentials);
            String url;
            // Orders with a deadline go to a different endpoint than immediate ones.
            if (offer.getTrip().getOrderDetails().hasDeadline())
                url = URLbase + "mobile/listaKorporacjiNaTermin";
            else
                url = URLbase + "mobile/zaIleMinut";
            String response = HttpUtils.httpPost(url, HttpUtils.buildQueryPairs(buildParams()));
            // A response that does not parse gives null, which onPostExecute reports as
            // "INTERNET".
            return JsonUtils.parseJsonObject(response);
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            if (isAdded()) {
                if (data == null)
                    showMessage("INTERNET");
                else if (data.isNull("error")) {
                    handleResult(data.optJSONObject("result"));
                } else {
                    String message = data.optString("error");
                    showMessage(message);
                }
            }
            // Cleanup runs even when isAdded() is false, so the list is unlocked whatever happened to
            // the screen.
            orderTask = null;
            offerAdapter.setLoading(false);
        }

        /**
         * Missing fields default to 0 or "", and an order without a company name takes it from the
         * stored corporation list. A negative duration shows an empty message instead of opening
         * the confirmation screen.
         */
        void handleResult(JSONObject result) {
            int czasMin = result.optInt("czasMin");
            int idKorporacji = result.optInt("idKorporacji");
            String nazwaKorporacji = JsonUtils.optString(result, "nazwaKorporacji", "");
            CorporateOrder order = new CorporateOrder(offer.getTrip().getOrderDetails(),
                    idKorporacji,
                    czasMin,
                    nazwaKorporacji,
                    offer.getPricing());
            if (!order.hasCorporationName())
                order.setCorporationName(order.findCorporationName(
                        TaxiCompany.parseByRealId(preferences.getCorporationList(), true)));
            if (order.getDurationMinutes() >= 0) {
                Intent intent = new Intent(getContext(), PotwierdzenieZamowieniaActivity.class);
                // Records when the response came, in uptime milliseconds.
                intent.putExtra("kiedyBylaOdpowiedz", SystemClock.uptimeMillis());
                try {
                    // If serialization fails, the activity still starts without the order extra.
                    intent.putExtra("zamowienieDoPotwierdzenia", order.toCorporateJson().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Request code 0 is the one onActivityResult checks.
                startActivityForResult(intent, 0);
            } else showMessage("");
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as onPostExecute, so a cancelled task also unlocks the list.
            orderTask = null;
            offerAdapter.setLoading(false);
        }
    }
    private class OfferAdapter extends ArrayAdapter<CompanyTariff> {

        /**
         * When true, every bound row's order button is locked.
         */
        private boolean loading;

        OfferAdapter(Context context, List<CompanyTariff> objects) {
            super(context, R.layout.adapter_wycena, objects);
            loading = false;
        }

        private void showPriceInfo(View src) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.wycena)
                    .setMessage(R.string.wycena_t1)
                    .setPositiveButton(android.R.string.ok, (dialog, since) -> {
                        dialog.dismiss();
                    })
                    .show();
        }

        private void showCostInfo(View src) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.wycena)
                    .setMessage(R.string.wycena_t2)
                    .setPositiveButton(android.R.string.ok, (dialog, since) -> {
                        dialog.dismiss();
                    })
                    .show();
        }

        /**
         * A tap while a task is running starts nothing new; the tapped button is disabled at once,
         * before the rows rebind.
         */
        private void onOrderClicked(CompanyTariff offer, View view) {
            if (orderTask == null) {
                view.setClickable(false);
                view.setEnabled(false);
                orderTask = new OrderTask(offer, preferences.getCredentials());
                orderTask.execute();
            }
            // Called on every tap, so all rows rebind with their order buttons locked.
            setLoading(true);
        }

        private void setViewLocked(View view, boolean locked) {
            view.setClickable(!locked);
            view.setEnabled(!locked);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OfferViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.adapter_wycena, parent, false);
                holder = new OfferViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.nazwaKorporacji);
                holder.dayInfoButton = (TextView) convertView.findViewById(R.id.t1);
                holder.nightInfoButton = (TextView) convertView.findViewById(R.id.t2);
                holder.dayPriceView = (TextView) convertView.findViewById(R.id.cenaDzienna);
                holder.nightPriceView = (TextView) convertView.findViewById(R.id.cenaNocna);
                holder.orderButton = (ImageView) convertView.findViewById(R.id.zamow);
                convertView.setTag(holder);
            } else holder = (OfferViewHolder) convertView.getTag();
            CompanyTariff offer = getItem(position);
            if (offer != null) {
                holder.nameView.setText(offer.getCorporationName());
                // The company name is hidden when a main corporation is configured.
                if (AppConfig.getInstance(getContext()).hasMainCorporation())
                    holder.nameView.setVisibility(View.GONE);
                else holder.nameView.setVisibility(View.VISIBLE);
                // Prices are shown with two decimals using AppUtils.polishLocale.
                holder.dayPriceView.setText(String.format(AppUtils.polishLocale, "%.2f zł",
                        offer.getDayPrice()));
                holder.nightPriceView.setText(String.format(AppUtils.polishLocale, "%.2f zł",
                        offer.getNightPrice()));

                holder.dayInfoButton.setOnClickListener(view -> showPriceInfo(view));
                holder.nightInfoButton.setOnClickListener(view -> showCostInfo(view));

                // The lock state is reapplied on every bind, so recycled rows follow the current
                // loading flag.
                setViewLocked(holder.orderButton, loading);
                holder.orderButton.setOnClickListener(view -> onOrderClicked(offer, view));
            }
            return convertView;
        }

        private class OfferViewHolder {
            TextView nameView;
            TextView dayInfoButton;
            TextView nightInfoButton;
            TextView dayPriceView;
            TextView nightPriceView;
            ImageView orderButton;
        }

        void setLoading(boolean isLoading) {
            // Notifying rebinds all rows so the new lock state reaches each order button.
            loading = isLoading;
            notifyDataSetChanged();
        }
    }
}
