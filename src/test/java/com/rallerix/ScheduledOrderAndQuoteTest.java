/*
 * Robolectric tests of ordering for a set time and of quoting a trip, built on the OrderFlow
 * helpers. pickTime() fills the "na czas" dialog and returns the picked moment computed on the
 * test's side. column() reads one TextView from each adapter row so that list contents can be
 * compared as strings. Company choice, confirmation, price list and back navigation are checked
 * through the started activities, the shown fragment and the orders recorded by the StandIn
 * server.
 */
package com.rallerix;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.rallerix.booking.Order;
import com.rallerix.booking.TripDestination;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.rallerix.wicar.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Order for a time ("na czas" -> company -> confirmation); quote ("Wyceń" -> destination -> price list -> offer). */
@RunWith(RobolectricTestRunner.class)
public class ScheduledOrderAndQuoteTest extends OrderFlow {

    @Test
    public void orderForTomorrowThroughTheCompanyChoice() throws Exception {
        GlownaActivity activity = home();
        OrderFragment form = orderForm(activity);
        // Picks 12:30 tomorrow; an order for a set time opens the company choice rather than the
        // confirmation.
        long term = pickTime(activity, true, 12, 30);
        form.getAcceptButton().performClick();

        WybierzKorporacjeActivity choice = started(activity, WybierzKorporacjeActivity.class);
        ListView companies = choice.findViewById(R.id.lista_korporacji);
        assertEquals(List.of("Taxi Alfa"), column(companies, android.R.id.text1));
        // wybierz(null) with no row selected only shows nie_wybrales_korporacji; it must not move
        // on.
        choice.wybierz(null);
        assertSnack(choice, R.string.nie_wybrales_korporacji);
        companies.performItemClick(companies.getAdapter().getView(0, null, companies), 0, 0);
        choice.wybierz(null);

        Activity confirmation = started(choice, PotwierdzenieZamowieniaActivity.class);
        String header = text(confirmation, R.id.info);
        assertTrue(header, header.contains("12:30 pod adres Marszałkowska 126, Warszawa") && header.endsWith("(Taxi Alfa)"));
        confirm(choice, confirmation);
        // Robolectric does not pass results between activities by itself, so the company screen's
        // result code and intent are fed back to the home activity, matched to the intent it
        // started for a result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        assertSnack(activity, R.string.zamowiono_ok);
        JSONObject order = serverOrders().getJSONObject(0);
        assertTrue(order.getBoolean("terminowe"));
        // The picked time keeps the current seconds and milliseconds, so the two times are
        // compared in whole minutes.
        assertEquals(term / 60000, order.getLong("czasPodjazdu") / 60000);
    }

    @Test
    public void cancellingTheTimeDialogOrdersNow() {
        GlownaActivity activity = home();
        OrderFragment form = orderForm(activity);
        pickTime(activity, true, 12, 30);
        // The "na czas" option is tapped again and its dialog cancelled, which must switch the
        // choice back to normalne.
        activity.findViewById(R.id.terminowe).performClick();
        AppHost.idle(50);
        ShadowDialog.getLatestDialog().cancel();
        AppHost.idle(50);
        assertTrue(((RadioButton) activity.findViewById(R.id.normalne)).isChecked());
        form.getAcceptButton().performClick();
        // Ordered now: the answer goes straight to the confirmation (not run here), with no company choice.
        AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(PotwierdzenieZamowieniaActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void lessThan20MinutesAheadIsRefusedOnTheForm() throws Exception {
        GlownaActivity activity = home();
        OrderFragment form = orderForm(activity);
        Calendar now = Calendar.getInstance();
        // Today at the current hour and minute is less than 20 minutes ahead, so the form itself
        // shows error_17_too_early and starts nothing.
        pickTime(activity, false, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        form.getAcceptButton().performClick();
        assertSnack(activity, R.string.error_17_too_early);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void withAMainCompanyTheChoiceIsSkipped() throws Exception {
        GlownaActivity activity = home();
        OrderFragment form = orderForm(activity);
        // The field is set only after a config version has been stored.
        AppHost.waitFor(() -> new AppPreferences(activity).getConfigVersion() > 0);
        // As the bundled korporacje_conf.json's ID_GLOWNEJ_KORPORACJI would.
        Field main = AppConfig.class.getDeclaredField("mainCorporationId");
        main.setAccessible(true);
        // With a main company id of 3, the order goes straight to the confirmation, and the server
        // order carries idKorp 3.
        main.set(AppConfig.getInstance(activity), 3);
        pickTime(activity, true, 9, 5);
        form.getAcceptButton().performClick();

        Activity confirmation = started(activity, PotwierdzenieZamowieniaActivity.class);
        assertFalse(text(confirmation, R.id.info).contains("Taxi Alfa"));
        confirm(activity, confirmation);
        assertSnack(activity, R.string.zamowiono_ok);
        assertEquals(3, serverOrders().getJSONObject(0).getInt("idKorp"));
    }

    @Test
    public void quoteAndOrderTheCheapestOffer() throws Exception {
        GlownaActivity activity = home();
        OrderFragment form = orderForm(activity);
        form.getNotesField().setText("faktura: NIP 123-45-67-890");
        form.getClientNameField().setText("Anna Nowak");
        // The wycen button opens the destination form, and accepting it leads to the price list.
        activity.findViewById(R.id.wycen).performClick();
        AppHost.waitFor(() -> shown(activity) instanceof TargetAddressFragment);
        TargetAddressFragment target = (TargetAddressFragment) shown(activity);
        target.getCityField().setText("Warszawa");
        target.getStreetField().setText("Złota");
        target.getHouseNumberField().setText("44");
        target.getAcceptButton().performClick();
        AppHost.waitFor(() -> shown(activity) instanceof PriceListFragment);
        AppHost.idle(50);
        assertEquals("Złota 44, Warszawa", text(activity, R.id.koniec));
        ListView offers = activity.findViewById(R.id.lista_wycen);
        // Two offers come back, and Miejskie Taxi is first, so its zamow button orders the
        // cheapest one.
        assertEquals(List.of("Miejskie Taxi", "Taxi Alfa"), column(offers, R.id.nazwaKorporacji));
        offers.getAdapter().getView(0, null, offers).findViewById(R.id.zamow).performClick();

        Activity confirmation = started(activity, PotwierdzenieZamowieniaActivity.class);
        assertTrue(text(confirmation, R.id.info).startsWith("Taksówka Miejskie Taxi przyjedzie"));
        confirm(activity, confirmation);
        assertSnack(activity, R.string.zamowiono_ok);
        JSONObject order = serverOrders().getJSONObject(0);
        assertEquals(5, order.getInt("idKorp"));
        // The order's wycenaDecoded is the key of a quote held by the server, and that quote
        // belongs to company 5, the same company the order names.
        assertEquals(5, StandIn.admin("admin/stan").getJSONObject("result").getJSONObject("wyceny")
                .getJSONObject(order.getString("wycenaDecoded")).getInt("idKorporacji"));
        // The notes and name typed before quoting are carried through to the final order.
        assertEquals("faktura: NIP 123-45-67-890", order.getString("uwagi"));
        assertEquals("Anna Nowak", order.getString("nazwaKlienta"));
    }

    @Test
    public void priceListIsSortedByDayThenNightPriceAndBackGoesThroughTheForms() throws Exception {
        // The activity is launched without home(), and showCorporation is given a price answer
        // built here, so no quote request reaches the server.
        GlownaActivity activity = AppHost.launch();
        JSONArray answer = new JSONArray();
        // Pairs of day and night prices; offers sort by day price, then by night price, so K1 (25)
        // comes first, then K2 (30, 40), then K0 (30, 45).
        double[][] prices = {{30, 45}, {25, 50}, {30, 40}};
        for (int i = 0; i < prices.length; i++) {
            answer.put(new JSONObject().put("idKorporacji", i).put("nazwaKorporacji", "K" + i)
                    .put("cenaDzienna", prices[i][0]).put("cenaNocna", prices[i][1]).put("wycenaDecoded", "W" + i));
        }
        Order start = new Order("Floriańska", "3", "Kraków", "", "", new ArrayList<>(), null, new ArrayList<>(List.of(3, 8)));
        activity.showCorporation(new TripDestination(start, "bagaż", "Ewa", new ArrayList<>(List.of(62)), "Kraków", "Grodzka", "20"), answer);
        AppHost.idle(50);
        ListView offers = activity.findViewById(R.id.lista_wycen);
        assertEquals(List.of("K1", "K2", "K0"), column(offers, R.id.nazwaKorporacji));
        // Night prices are shown with a decimal comma and "zł", in the sorted order.
        assertEquals(List.of("50,00 zł", "40,00 zł", "45,00 zł"), column(offers, R.id.cenaNocna));

        // The first back returns to the destination form, still filled with Kraków Grodzka 20.
        activity.onBackPressed();
        AppHost.idle(50);
        assertEquals("Kraków Grodzka 20", address((TargetAddressFragment) shown(activity)));
        activity.onBackPressed();
        AppHost.idle(50);
        OrderFragment form = (OrderFragment) shown(activity);
        // The second back returns to the order form with the start address from the Order.
        assertEquals("Kraków Floriańska 3", address(form));
        // The notes, the name and the requirement [62] on the form come from the TripDestination,
        // not from the Order's own lists.
        assertEquals("bagaż Ewa [62]", form.getNotesText() + " " + form.getClientNameText() + " " + form.getCheckedRequirements());
    }

    /**
     * Builds a new row view for each adapter position and reads the TextView with the given id; an
     * empty adapter gives an empty list.
     */
    static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Picks the day and time in the "na czas" dialog; returns the moment. */
    static long pickTime(GlownaActivity activity, boolean tomorrow, int hour, int minute) {
        activity.findViewById(R.id.terminowe).performClick();
        AppHost.idle(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(tomorrow ? R.id.jutro : R.id.dzisiaj)).setChecked(true);
        TimePicker time = dialog.findViewById(R.id.godzina);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(50);
        // The returned moment is computed here from the current time, so it keeps the current
        // seconds and milliseconds and matches the app's time only to the minute.
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DAY_OF_YEAR, tomorrow ? 1 : 0);
        picked.set(Calendar.HOUR_OF_DAY, hour);
        picked.set(Calendar.MINUTE, minute);
        return picked.getTimeInMillis();
    }
}
