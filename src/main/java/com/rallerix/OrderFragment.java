/*
 * Builds the order form on top of BaseAddressFragment and turns the entered address into either a
 * locally built trip summary or a server quote request. The accept button goes by AppConfig's
 * quote mode. The quote path (quoteNow) drops any scheduled time, builds an Order and hands a
 * TripDestination to the main activity. The other path (quoteIfIdle) requires a scheduled time at
 * least 20 minutes ahead, then runs QuoteTask, which posts the address, company ids and
 * requirements and opens a confirmation or company-choice activity under request code 0.
 * scheduledDate, quoteData and quoteTask are shared across these steps, and onCreateView must run
 * before onActivityCreated and any button handler.
 */
package com.rallerix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.rallerix.booking.CorporateOrder;
import com.rallerix.booking.Credentials;
import com.rallerix.booking.Order;
import com.rallerix.booking.ServiceArea;
import com.rallerix.booking.StreetAddress;
import com.rallerix.booking.TaxiCompany;
import com.rallerix.booking.TripDestination;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.SnackbarUtils;
import com.rallerix.tools.TextHelper;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

/**
 * The address fields, validateAndSubmit and setButtonLocked come from BaseAddressFragment; the
 * radio views and quoteButton declared here are null until onCreateView assigns them.
 */
public class OrderFragment extends BaseAddressFragment {
    /**
     * Rodzaj zlecenia
     */
    RadioGroup orderTypeGroup;
    /**
     * Normalne
     */
    RadioButton normalRadio;
    /**
     * Zlecenie terminowe
     */
    RadioButton scheduledRadio;

    /**
     * Shown only when the quote mode is WYCENA_I_ZAMOWIENIE, but it is always found and wired, so
     * setButtonLocked can lock it in every mode.
     */
    Button quoteButton;
    /**
     * Termin przyjazdu
     */
    Date scheduledDate;

    /**
     * Kept across calls and rotations: saveOrder reuses this instance, replacing only its order,
     * so data restored from arguments or saved state survives into the next summary.
     */
    TripDestination quoteData;

    /**
     * Non-null only while a request is running; onPostExecute and onCancelled reset it, and
     * quoteIfIdle uses it to refuse a second request.
     */
    QuoteTask quoteTask;

    /**
     * Returns true when the arguments prefilled the form, so automatic location is skipped. Keys
     * are tried in the order ulubionyAdres, poprzednieZamowienie, daneDoWyceny, and each factory
     * below sets only one. Only a favourite address that parses to null returns false; a JSON
     * error in the other two branches is logged and the method still returns true.
     */
    @Override
    public boolean shouldAutoLocate() {
        if (getArguments() != null && getArguments().containsKey("ulubionyAdres")) {
            StreetAddress adres = StreetAddress.parseJson(getArguments().getString("ulubionyAdres"));
            if (adres == null) return false;
            fillFromAddress(adres);
            getHouseNumberField().requestFocus();
        } else if (getArguments() != null && getArguments().containsKey("poprzednieZamowienie")) {
            try {
                fillFromOrder(Order.fromJson(new JSONObject(getArguments().getString("poprzednieZamowienie"))));
                getHouseNumberField().requestFocus();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getArguments() != null && getArguments().containsKey("daneDoWyceny")) {
            try {
                quoteData = TripDestination.fromJson(new JSONObject(getArguments().getString("daneDoWyceny")));
                fillFromQuote(quoteData);
                getHouseNumberField().requestFocus();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { // save fragment state
        super.onSaveInstanceState(outState);
        // The date is stored as epoch milliseconds under "termin" and read back by onActivityCreated. With no
        // date the key is absent, and onActivityCreated reads that absence as a normal order.
        if (scheduledDate != null) {
            outState.putLong("termin", scheduledDate.getTime());
        }
        // Stored under the same key the forSavedQuote arguments use, and read back by
        // onActivityCreated; if serialising fails, the key is simply left out.
        if (quoteData != null) {
            try {
                outState.putString("daneDoWyceny", quoteData.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // true when the chosen position is more than 1000 away from the current one
    private boolean hasPositionChanged() {
        // With no saved position the result is false, so confirmThen runs its action straight away
        // without asking.
        return getLastSavedLatLng() != null && getLastSavedLatLng().distanceTo(getCameraTarget()) > 1000.0;
    }

    /**
     * Locks the extra quote button along with whatever the base class locks; calling this before
     * onCreateView would fail on a null quoteButton.
     */
    @Override
    public void setButtonLocked(boolean locked) {
        super.setButtonLocked(locked);
        quoteButton.setClickable(!locked);
        quoteButton.setEnabled(!locked);
    }

    /**
     * Fragments are recreated through a public no-argument constructor, so the factory methods
     * below pass their data only through the arguments bundle.
     */
    public OrderFragment() {
        setDialogOpen(false);
    }

    private void onPriceButtonClicked(View v) {
        quoteNow();
    }

    /**
     * Unlike quoteIfIdle, this path does not check quoteTask, because it never starts a network
     * request.
     */
    private void quoteNow() {
        setButtonLocked(true);
        // The callback receives a view: a non-null one is a field to focus and stops the flow,
        // while null means the form passed validation.
        validateAndSubmit(this::onQuoteClicked);
    }

    /**
     * With a main corporation configured, the ids come from AppConfig for the current credentials.
     * Otherwise the favourites are kept in their own order, but only those present in the
     * corporation list: favourites [3, 7, 9] with 7 missing from the list give [3, 9].
     */
    private ArrayList<Integer> collectCorporations() {
        ArrayList<Integer> listaKorporacjino;
        // wybierz listę
        if (AppConfig.getInstance(getContext()).hasMainCorporation()) {
            listaKorporacjino = AppConfig.getInstance(getContext()).getCorporationIdsFor(getGeoService().getCredentials());
        } else {
            ArrayList<TaxiCompany> listaKorporacji = TaxiCompany.parseByRealId(getGeoService().getCorporationList(), true);
            ArrayList<Integer> listaDoWyswietlenia = getGeoService().getFavoriteCorporations();
            listaKorporacjino = new ArrayList<>();
            for (int tId : listaDoWyswietlenia) {
                if (TaxiCompany.containsId(tId, listaKorporacji)) {
                    listaKorporacjino.add(tId);
                }
            }
        }
        return listaKorporacjino;
    }

    /**
     * The button is unlocked first because every outcome here is either a focus request or a
     * dialog; no request is sent from this path.
     */
    private void onQuoteClicked(View fv) {
        setButtonLocked(false);
        ArrayList<Integer> k = collectCorporations();
        View er2 = checkFavoriteCity(k);
        if (er2 != null) {
            fv = er2;
        }
        if (fv != null) {
            fv.requestFocus();
        } else {
            // Shared by both branches so the dialog case and the direct case end in the same
            // reset-and-save step.
            final Runnable truePath = () -> { resetDateAndSubmit(k); };
            // This dialog has only an OK button, so a scheduled order is always turned back into a
            // normal one before the summary is built.
            if (scheduledDate != null) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.zlecenie_terminowe)
                        .setMessage(R.string.wycena_brak_terminowek)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            truePath.run();
                        })
                        .show();
            } else {
                truePath.run();
            }
        }
    }

    private void quoteIfIdle() {
        // The button stays locked from here until onQuoteWithDateCheck unlocks it after
        // validation.
        if (quoteTask != null) return; // already quoting, then do nothing
        setButtonLocked(true);
        validateAndSubmit(this::onQuoteWithDateCheck);
    }

    /**
     * A favourite-city error or a too-early date replaces the view from validation, so any one of
     * the three problems stops the submit.
     */
    private void onQuoteWithDateCheck(View fv) {
        ArrayList<Integer> k = collectCorporations();
        View er2 = checkFavoriteCity(k);
        if (er2 != null) {
            fv = er2;
        }
        boolean isTooEarly = false;
        if (scheduledDate != null) {
            // The date must lie at least 20 minutes ahead: at 10:00 a time of 10:15 is before
            // 10:20 and is refused, while 10:20 itself is not before and passes.
            Calendar rightNow = GregorianCalendar.getInstance();
            rightNow.add(Calendar.MINUTE, 20);
            isTooEarly = scheduledDate.before(rightNow.getTime());
        }
        if (isTooEarly) {
            new SnackbarUtils.SnackbarBuilder(Snackbar.make(orderTypeGroup, R.string.error_17_too_early, Snackbar.LENGTH_LONG))
                    .applyDefaultStyle(getContext())
                    .show();
            // Focusing the radio group points the user back at the order type choice after the
            // snackbar.
            fv = orderTypeGroup;
        }
        // Unlocked here even on success; submitQuote locks again straight away once the position
        // check in confirmThen is passed.
        setButtonLocked(false);
        if (fv != null) {
            fv.requestFocus();
        } else {
            confirmThen(() -> submitQuote(k));
        }
    }

    /**
     * Returns the radio group as the view to focus after showing a snackbar, or null when the ids
     * are usable. The check is skipped entirely when a main corporation is configured, since the
     * ids then come from AppConfig.
     */
    private View checkFavoriteCity(ArrayList<Integer> k) {
        // sprawdz czy lista ulubionych nie jest przypadkiem pusta
        if (!AppConfig.getInstance(getContext()).hasMainCorporation()) {
            String cityName = getCityText();
            ArrayList<TaxiCompany> firmy = TaxiCompany.parseByRealId(getGeoService().getCorporationList(), true);
            ArrayList<ServiceArea> serviceAreas = ServiceArea.groupByArea(ServiceArea.mapFromJson(getGeoService().getCityList()), firmy);
            for (ServiceArea sa: serviceAreas) {
                // The city name is compared without regard to case; the first matching area
                // decides, and if none matches only the empty-list check below applies.
                if (sa.getName().equalsIgnoreCase(cityName)) {
                    int count = sa.countCompanies(k);
                    if (count == 0) {
                        new SnackbarUtils.SnackbarBuilder(Snackbar.make(orderTypeGroup, R.string.error_no_ulubione_miasto, Snackbar.LENGTH_LONG)
                                .setAction(R.string.ulubione_korporacje_n,
                                        this::openFavoritesFromError))
                                .applyDefaultStyle(getContext()).setDismissible(false).show();
                        return orderTypeGroup;
                    } else {
                        // A match with at least one company ends the search, so later areas with
                        // the same name are never counted.
                        break;
                    }
                }
            }
            // Catches an empty id list even when the typed city matched no service area.
            if (k.size() == 0) {
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(orderTypeGroup, R.string.error_no_ulubione, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ulubione_korporacje_n,
                                this::openFavoritesFromWarning))
                        .applyDefaultStyle(getContext()).setDismissible(false).show();
                return orderTypeGroup;
            }
        }
        return null;
    }

    /**
     * Guarded by isAdded because the snackbar action can fire after the fragment has been
     * detached.
     */
    private void openFavoritesFromError(View v) {
        if (isAdded()) {
            getMainActivity().showFavoritesFromMenu(true);
        }
    }

    /**
     * Same action as openFavoritesFromError, wired to the snackbar for an empty favourites list.
     */
    private void openFavoritesFromWarning(View v) {
        if (isAdded()) {
            getMainActivity().showFavoritesFromMenu(true);
        }
    }

    /**
     * Runs the action at once unless the map position moved away from the last saved one; in that
     * case it waits for OK, and Cancel drops the action with the button already unlocked.
     */
    private void confirmThen(final Runnable runner) {
        if (hasPositionChanged()) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.zmieniona_pozycja_title)
                    .setMessage(R.string.zmieniona_pozycja)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        runner.run();
                    })
                    .show();
        } else {
            runner.run();
        }
    }

    /**
     * Reads the current field values, including scheduledDate, which resetDateAndSubmit has just
     * set to null, so the summary always describes a normal order.
     */
    private void saveOrder(ArrayList<Integer> k) {
        Order nowy = new Order(getStreetText(), getHouseNumberText(), getCityText(),
                getNotesText(), getClientNameText(), getCheckedRequirements(),
                scheduledDate,
                k);
        if (quoteData == null) {
            quoteData = new TripDestination(nowy);
        } else {
            quoteData.setOrder(nowy);
        }
        getMainActivity().showTripInfo(quoteData);
    }

    /**
     * Toggling the normal radio does not run its click listener, so the date is cleared here
     * directly.
     */
    private void resetDateAndSubmit(ArrayList<Integer> k) {
        normalRadio.toggle();
        scheduledDate = null;
        confirmThen(() -> saveOrder(k));
    }

    /**
     * The Order is a snapshot of the fields at this moment, so edits made while the task runs do
     * not reach the request.
     */
    private void submitQuote(ArrayList<Integer> k) {
        setButtonLocked(true);
        Order zlecenieDoWyceny = new Order(getStreetText(), getHouseNumberText(), getCityText(),
                getNotesText(), getClientNameText(), getCheckedRequirements(),
                scheduledDate, k);
        // The request runs off the main thread; quoteTask stays set until onPostExecute or
        // onCancelled clears it.
        quoteTask = new QuoteTask(zlecenieDoWyceny, getGeoService().getCredentials());
        quoteTask.execute();
    }

    /**
     * With null input no arguments are set, and shouldAutoLocate then returns false; if
     * serialising fails, an empty bundle is still attached.
     */
    public static OrderFragment forSavedQuote(TripDestination daneDoWyceny) {
        OrderFragment retval = new OrderFragment();
        if (daneDoWyceny != null) {
            Bundle args = new Bundle();
            try {
                args.putString("daneDoWyceny", daneDoWyceny.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            retval.setArguments(args);
        }
        return retval;
    }

    public static OrderFragment forFavoriteAddress(StreetAddress ulubionyAdres, LatLng lastKnownLocation) {
        OrderFragment retval = new OrderFragment();
        if (ulubionyAdres != null) {
            Bundle args = new Bundle();
            // Stored next to the address; nothing in this class reads this key back.
            args.putString("ulubionyAdres", ulubionyAdres.toJson().toString());
            args.putParcelable("last_lat_lon", lastKnownLocation);
            retval.setArguments(args);
        }
        return retval;
    }

    public static OrderFragment forPreviousOrder(Order poprzednieZamowienie) {
        OrderFragment retval = new OrderFragment();
        if (poprzednieZamowienie != null) {
            Bundle args = new Bundle();
            try {
                args.putString("poprzednieZamowienie", poprzednieZamowienie.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            retval.setArguments(args);
        }
        return retval;
    }

    /**
     * Cancel listener of the schedule dialog: backing out leaves the form as a normal order with
     * no date.
     */
    private void restoreNormalChoice(DialogInterface dialogInterface) {
        normalRadio.toggle();
        scheduledDate = null;
    }

    /**
     * Clicking the normal radio drops the date but leaves the scheduled radio's label showing the
     * old time.
     */
    private void clearScheduledDate(View view) {
        scheduledDate = null;
    }

    /**
     * Offers today or tomorrow and a 24-hour time picker that starts at the current time. Nothing
     * is validated on OK; the 20-minute rule is applied only later by onQuoteWithDateCheck.
     */
    private void showScheduleDialog(View view) {
        final Calendar cal = GregorianCalendar.getInstance();
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_zlecenie_terminowe, null, false);
        String text = getMapSettings().terminalMessage;
        TextView info = (TextView)dialogView.findViewById(R.id.info);
        info.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        info.setText(text);
        RadioGroup wybormDnia = (RadioGroup)dialogView.findViewById(R.id.wyborDnia);
        RadioButton dzisiaj = (RadioButton)dialogView.findViewById(R.id.dzisiaj);
        dzisiaj.setText(getString(R.string.dzisiaj) + " " + AppUtils.dateFormat.format(cal.getTime()));
        dzisiaj.toggle();
        // Tomorrow is now plus 86400000 ms, exactly 24 hours, keeping the current time of day
        // until the picked hour and minute replace it.
        Date jutroDate = new Date(cal.getTimeInMillis() + 86400000L);
        RadioButton jutroRBtn = (RadioButton)dialogView.findViewById(R.id.jutro);
        jutroRBtn.setText(getString(R.string.jutro) + " " + AppUtils.dateFormat.format(jutroDate));
        TimePicker godzina = (TimePicker) dialogView.findViewById(R.id.godzina);
        godzina.setIs24HourView(Boolean.TRUE);
        godzina.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        godzina.setCurrentMinute(cal.get(Calendar.MINUTE));

        AlertDialog.Builder fb = new AlertDialog.Builder(getContext());
        fb.setTitle(R.string.zlecenie_terminowe)
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar odebrana = GregorianCalendar.getInstance();
                        // parsowanie
                        if (wybormDnia.getCheckedRadioButtonId() == R.id.dzisiaj) {
                            odebrana.setTime(cal.getTime());
                        } else {
                            odebrana.setTime(jutroDate);
                        }
                        // Only hour and minute are replaced, so seconds and milliseconds come from
                        // when the dialog opened: opened at 14:07:30 and set to tomorrow 09:15
                        // gives 09:15:30 on the next day.
                        odebrana.set(Calendar.HOUR_OF_DAY, godzina.getCurrentHour());
                        odebrana.set(Calendar.MINUTE, godzina.getCurrentMinute());
                        scheduledDate = odebrana.getTime();
                        scheduledRadio.setText(getString(R.string.na_czas)
                                +" "+ AppUtils.dateTimeFormat.format(scheduledDate));
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(OrderFragment.this::restoreNormalChoice);
        fb.show();
    }

    /**
     * In ZAWSZE_WYCENA mode the accept button builds the local summary; in every other mode it
     * sends the network request.
     */
    private void onPriceRequested(View v) {
        if (AppConfig.getInstance(getContext()).quoteMode == AppConfig.QuoteMode.ZAWSZE_WYCENA) {
            quoteNow();
        } else {
            quoteIfIdle();
        }
    }

    /**
     * Restores notes, client name and requirements from the saved order, then fillFromOrder fills
     * street, house number and city.
     */
    private void fillFromQuote(TripDestination daneDoWyceny) {
        if (daneDoWyceny == null) return;
        try {
            Log.i(AppUtils.getSimpleClassName(TargetAddressFragment.class), "wypelni Z: "+daneDoWyceny.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace(); // ignorowalne
        }
        getNotesField().setText(daneDoWyceny.getOrderDetails().getNotes());
        getClientNameField().setText(daneDoWyceny.getOrderDetails().getClientName());
        setCheckedRequirements(daneDoWyceny.getOrderDetails().getRequirements());
        fillFromOrder(daneDoWyceny.getOrderDetails());
    }

    /**
     * A JSON error while logging is ignored; the fields are filled either way.
     */
    private void fillFromOrder(Order poprzedniDatagram) {
        if (poprzedniDatagram == null) return;
        try {
            Timber.i("wypelni: %s", poprzedniDatagram.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fillFields(poprzedniDatagram.getStreet(), poprzedniDatagram.getHouseNumber(), poprzedniDatagram.getCity(), true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the radio views assigned in onCreateView, so this must run after the view exists.
        // The keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) { // restore
            if (savedInstanceState.containsKey("termin")) {
                scheduledDate = new Date(savedInstanceState.getLong("termin"));
                // The label is rebuilt because the text set by the schedule dialog is not kept
                // when the view is recreated.
                scheduledRadio.setText(getString(R.string.na_czas) +" "+ AppUtils.dateTimeFormat.format(scheduledDate));
                scheduledRadio.toggle();
            } else {
                normalRadio.toggle();
            }
            if (savedInstanceState.containsKey("daneDoWyceny")) {
                try {
                    quoteData = TripDestination.fromJson(new JSONObject(savedInstanceState.getString("daneDoWyceny")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Request code 0 is used by all three startActivityForResult calls in QuoteTask. Any result
     * sets the dialog flag; a cancelled result carries its error code in the "errorcode" extra,
     * and a cancel without it shows nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0: // zamawianie
                setDialogOpen(true);
                if (resultCode == Activity.RESULT_OK) {
                    getMainActivity().showTripSearch();
                    new SnackbarUtils.SnackbarBuilder(Snackbar.make(getView(), R.string.zamowiono_ok, Snackbar.LENGTH_LONG))
                            .applyDefaultStyle(getContext()).show();
                } else if (resultCode == Activity.RESULT_CANCELED && data != null && data.hasExtra("errorcode")) {
                    String errorCode = data.getStringExtra("errorcode");
                    showErrorSnackbar(errorCode, getView(), getContext());
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        initViews(inflater.inflate(R.layout.fragment_zamow, container, false));
        orderTypeGroup = (RadioGroup)getRootView().findViewById(R.id.rodzajZlecenia);
        normalRadio = (RadioButton)getRootView().findViewById(R.id.normalne);
        // Each new view starts without a date. A saved "termin" is applied afterwards in onActivityCreated.
        scheduledDate = null;
        normalRadio.setOnClickListener(this::clearScheduledDate);
        scheduledRadio = (RadioButton)getRootView().findViewById(R.id.terminowe);
        scheduledRadio.setOnClickListener(this::showScheduleDialog);
        getAcceptButton().setOnClickListener(this::onPriceRequested);
        quoteButton = (Button)getRootView().findViewById(R.id.wycen);
        quoteButton.setOnClickListener(this::onPriceButtonClicked);
        // The quote section is visible only in WYCENA_I_ZAMOWIENIE mode; the accept button's
        // action still depends on the mode through onPriceRequested.
        getRootView().findViewById(R.id.wycenaPart).setVisibility(
                (AppConfig.getInstance(getContext()).quoteMode != AppConfig.QuoteMode.WYCENA_I_ZAMOWIENIE) ? View.GONE : View.VISIBLE);
        return getRootView();
    }

    /**
     * Shows nothing when the fragment has no view or context, since showErrorSnackbar returns
     * early on either null.
     */
    void showError(String kodBledu) {
        showErrorSnackbar(kodBledu, getView(), getContext());
    }

    /**
     * Maps a server or local error code to a snackbar on the given view. kodBledu must not be
     * null, because a switch on a String throws NullPointerException for null. Several codes share
     * the no-drivers message, and the ones marked not dismissible cannot be swiped away.
     */
    public static void showErrorSnackbar(String kodBledu, View view, Context context) {
        if (view == null) return;
        if (context == null) return;
        switch (kodBledu) {
            case "10":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_10_bad_place, Snackbar.LENGTH_LONG))
                       .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "11":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_11_no_drivers, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "12":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_12_you_must_call, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "13":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_13_you_cancelled, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "14":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_14_max_number_zlecen, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "15":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_11_no_drivers, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "16":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_11_no_drivers, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "17":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_17_too_early, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).show();
                break;
            case "18":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_18_too_late, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).show();
                break;
            case "19":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_11_no_drivers, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "20":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_20_minal_czas_potwierdzenia, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "21":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_21_zla_wycena, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "BLK":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_11_no_drivers, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).setDismissible(false).show();
                break;
            case "ANSW":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_ANSW_brak_danych, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).show();
                break;
            case "BLDA":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_BLDA_adres_problem, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).show();
                break;
            case "INTERNET":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_internet_conneciton, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).show();
                break;
            // Code "1" shows no message and ends the session through MonitorService instead.
            case "1":
                MonitorService.forceLogout(context);
                break;
            case "NO_KORPORACJI":
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.brak_korporacji_kt_ra_mog_aby_podi_zlecenie, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).show();
                break;
            // Any unlisted code, including the empty string handleSingleCorporation passes, lands
            // here.
            default:
                new SnackbarUtils.SnackbarBuilder(Snackbar.make(view, R.string.error_default, Snackbar.LENGTH_LONG))
                        .applyDefaultStyle(context).show();
        }
    }

    /**
     * Prosty {@link AsyncTask}, wysyłający zapytanie do internetu
     */
    private class QuoteTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Inner class, so it reads and clears the fragment's quoteTask and button lock when it
         * finishes.
         */
        private Order order;
        private Credentials profile;
        QuoteTask(Order order, Credentials profile) {
            this.order = order;
            this.profile = profile;
        }

        /**
         * Builds the form pairs for the POST. The "klucz" value is a fresh random code on each
         * call. The company list comes from AppConfig when a main corporation is set and from the
         * order otherwise, and is sent as one JSON array string.
         */
        private ArrayList<Pair<String, Object>> buildParams() {
            ArrayList<Pair<String, Object>> params = new ArrayList<>();
            params.add(new Pair<>("klucz", Integer.toString(TextHelper.generateRandomCode())));
            params.add(new Pair<>("aplikacja", Integer.toString(AppConfig.getInstance(getContext()).getCorporationCode())));
            params.add(new Pair<>("glowneHaslo", profile.getEffectiveToken()));
            params.add(new Pair<>("miasto", order.getCity()));
            params.add(new Pair<>("ulica", order.getStreet()));
            params.add(new Pair<>("numerDomu", order.getHouseNumber()));
            // Only a scheduled order sends its time, as epoch milliseconds; the same condition
            // picks the endpoint in doInBackground.
            if (order.hasDeadline()) {
                params.add(new Pair<>("terminWMili", Long.toString(order.getDeadline().getTime())));
            }
            params.add(new Pair<>("szerGeogr", ""));
            params.add(new Pair<>("dlGeogr", ""));
            // lista korpo
            JSONArray iks;
            if (AppConfig.getInstance(getContext()).hasMainCorporation()) {
                iks = JsonUtils.toJsonArray(AppConfig.getInstance(getContext()).getCorporationIdsFor(profile));
            } else {
                iks = JsonUtils.toJsonArray(order.getCorporationIds());
            }
            params.add(new Pair<>("listaKorporacji", iks.toString()));
            // Each requirement is a separate "wymagania" pair, so the key repeats once per
            // requirement and is absent when there are none.
            for (int taxImportantData : order.getRequirements()) {
                params.add(new Pair<>("wymagania", Integer.toString(taxImportantData)));
            }
            // The diagnostics pair is added only when isAdded() is true.
            if (OrderFragment.this.isAdded()) {
                params.add(new Pair<>("time", AppUtils.getRequestDiagnostics(getActivity())));
            }
            return params;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String bazowyUrl = AppUtils.getApiBaseUrl(profile);
            // Scheduled orders go to the list endpoint, which answers with several companies;
            // normal ones go to the single-company endpoint.
            String response = HttpUtils.httpPost(bazowyUrl
                            +(order.hasDeadline() ? "mobile/listaKorporacjiNaTermin" : "mobile/zaIleMinut"),
                    HttpUtils.buildQueryPairs(buildParams()));
            return JsonUtils.parseJsonObject(response);
        }

        /**
         * Runs on the main thread. Results that arrive after the fragment is detached are dropped
         * without any message.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            if (OrderFragment.this.isAdded()) {
                // A null result, from a failed request or unparseable JSON, is reported as a
                // connection error.
                if (result == null) {
                    showError("INTERNET");
                } else if (!result.isNull("error")) {
                    String errorCode = result.optString("error");
                    showError(errorCode);
                    // error handling
                } else {
                    // The shape of "result" follows the endpoint: an array for scheduled orders,
                    // an object for normal ones.
                    if (order.hasDeadline()) {
                        // result jest listą
                        handleCorporationList(result.optJSONArray("result"));
                    } else {
                        // result jest pojedynczym obiektem
                        handleSingleCorporation(result.optJSONObject("result"));
                    }
                }
            }
            // Cleanup runs even when the isAdded() check fails, so a finished task never keeps the
            // button locked.
            quoteTask = null;
            setButtonLocked(false);
        }

        /**
         * Builds the reply from the single-company answer and opens the confirmation screen. When
         * the server sends no name, it is looked up in the local corporation list; a negative id
         * shows the default error.
         */
        void handleSingleCorporation(JSONObject result) {
            // A missing time reads as 0, a missing company id as -1, which shows the error below.
            int minut = result.optInt("czasMin");
            int korpid = result.optInt("idKorporacji", -1);
            String korpName = JsonUtils.optString(result, "nazwaKorporacji", "");

            // create an order for future use
            CorporateOrder reply = new CorporateOrder(order, korpid, minut, korpName);
            if (!reply.hasCorporationName()) { // no name of corporation
                String name = reply.findCorporationName(TaxiCompany.parseByRealId(getGeoService().getCorporationList(), true));
                reply.setCorporationName(name);
            }
            if (reply.getCorporationId() >= 0) {
                Intent dane = new Intent(getContext(), PotwierdzenieZamowieniaActivity.class);
                // The uptime at which the answer arrived goes with the order, measured on the
                // clock that ignores wall-clock changes.
                dane.putExtra("kiedyBylaOdpowiedz", SystemClock.uptimeMillis());
                try {
                    dane.putExtra("zamowienieDoPotwierdzenia", reply.toCorporateJson().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivityForResult(dane, 0);
            } else {
                showError("");
            }
        }

        /**
         * With a main corporation, one id from the returned list is picked at random and sent
         * straight to confirmation, with -1 minutes and an empty name. Without one, the whole list
         * goes to WybierzKorporacjeActivity for the user to choose.
         */
        void handleCorporationList(JSONArray korporacje) {
            // create an order for future use
            Order zlecenie = new Order(this.order, korporacje);
            if (AppConfig.getInstance(getContext()).hasMainCorporation()) {
                Intent dane = new Intent(getContext(), PotwierdzenieZamowieniaActivity.class);
                dane.putExtra("kiedyBylaOdpowiedz", SystemClock.uptimeMillis());
                int wybranaKorpoId = zlecenie.pickRandomCorporationId();
                // A result of -1 means nothing could be picked, shown as NO_KORPORACJI.
                if (wybranaKorpoId != -1) {
                    CorporateOrder corporateOrder = new CorporateOrder(zlecenie, wybranaKorpoId, -1, "");
                    try {
                        dane.putExtra("zamowienieDoPotwierdzenia", corporateOrder.toCorporateJson().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivityForResult(dane, 0);
                } else {
                    showError("NO_KORPORACJI");
                }
            } else {
                Intent dane = new Intent(getContext(), WybierzKorporacjeActivity.class);
                try {
                    dane.putExtra("zamowienieDoPotwierdzenia", zlecenie.toJson().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivityForResult(dane, 0);
            }
        }

        /**
         * Releases the guard and the buttons so a later quote can start after cancellation.
         */
        @Override
        protected void onCancelled() {
            quoteTask = null;
            setButtonLocked(false);
        }
    }
}
