/*
 * Covers the payment-card screen opened from the home hint, the drawer and the phone-number dialog
 * in settings, adding a card, and the result path when loading fails. Each test logs a number in
 * at StandIn through AppHost.login and adds cards there with StandIn.admin. It then builds the
 * next activity itself from the intent Robolectric recorded, because Robolectric records starts
 * without launching them. Asynchronous loads are awaited with AppHost.waitFor.
 */
package com.rallerix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.rallerix.tools.DialogPhoneNumber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment cards: the cards screen from the drawer, the home hint and the phone dialog; adding a card; errors. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    private static KartyIKonfiguracjaActivity openCards(Intent intent) {
        // Fails early if the recorded intent targets another activity, then builds the cards
        // screen from that intent, extras included.
        assertEquals(KartyIKonfiguracjaActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(KartyIKonfiguracjaActivity.class, intent).setup().get();
    }

    private static Intent drawerCards(GlownaActivity home) {
        // Selects the drawer's cards item through the listener directly, without opening the
        // drawer; the screen is started for a result.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_karty));
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    @After
    public void tearDown() {
        // Stops the worker that the app started, so its polling does not run into the next test.
        MonitorService.stopWorker(RuntimeEnvironment.getApplication());
    }

    @Test
    public void homeHintAndDrawerOpenCardsScreenListingTheCards() throws Exception {
        // Each test logs in its own number and cards are added per number, so cards added for one
        // test are not listed in another.
        AppHost.login("609100001");
        GlownaActivity home = AppHost.launch();
        View hint = home.findViewById(R.id.info_no_default_platnosc);
        // The hint turns visible some time after launch, so the test waits for it.
        AppHost.waitFor(() -> hint.getVisibility() == View.VISIBLE);
        hint.performClick();
        KartyIKonfiguracjaActivity cards = openCards(shadowOf(home).getNextStartedActivityForResult().intent);
        // left before the list has loaded, the screen hands back no error
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        // brakKart is the empty-list view, shown because this number has no card yet.
        AppHost.waitFor(() -> cards.findViewById(R.id.brakKart).isShown());

        // Adds a default card at StandIn; the list then shows it with the suffix "(domyślna)".
        StandIn.admin("admin/karta", "numerTelefonu", "609100001", "nazwa", "Visa ****1111", "domyslna", "true");
        KartyIKonfiguracjaActivity fromDrawer = openCards(drawerCards(home));
        ListView list = fromDrawer.findViewById(R.id.listaKart);
        AppHost.waitFor(() -> list.getCount() == 1);
        assertEquals("Visa ****1111 (domyślna)", list.getItemAtPosition(0));

        GlownaActivity again = AppHost.launch();
        // A fixed wait is used rather than waitFor, since waiting for GONE would pass before the
        // check has run.
        AppHost.idle(500);
        assertEquals(View.GONE, again.findViewById(R.id.info_no_default_platnosc).getVisibility());
    }

    @Test
    public void addingCardGoesThroughTheStandInPageAndClosesOnConfirmation() throws Exception {
        String token = AppHost.login("609100002");
        ActivityController<KartyIKonfiguracjaActivity> controller =
                Robolectric.buildActivity(KartyIKonfiguracjaActivity.class).setup();
        KartyIKonfiguracjaActivity cards = controller.get();
        AppHost.waitFor(() -> cards.findViewById(R.id.brakKart).isShown());
        cards.findViewById(R.id.dodajKarteButton).performClick();
        Intent before = shadowOf(cards).getNextStartedActivity();
        Activity przed = Robolectric.buildActivity(PrzedDodaniemActivity.class, before).setup().get();
        ((ViewGroup) ((ViewGroup) przed.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(przed.isFinishing());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(przed).getNextStartedActivity()).setup().get();
        WebView view = web.findViewById(R.id.otPrzegladarka);
        String page = shadowOf(view).getLastLoadedUrl();
        assertTrue(page, page.startsWith(StandIn.start() + "mobile/dodajKarte?"));

        // Robolectric's WebView only records the URL, so the page is fetched over HTTP here to
        // check that it holds a form.
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        assertTrue(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<form"));
        // what the page's form sends: the card is added and the answer redirects to the gateway's confirmation
        HttpURLConnection send = (HttpURLConnection) new URL(StandIn.start() + "mobile/dodajKarte").openConnection();
        // Redirects are not followed, so the Location header with the confirmation URL can be
        // read.
        send.setInstanceFollowRedirects(false);
        send.setDoOutput(true);
        // Writing a body makes HttpURLConnection send a POST; the body is form-encoded, with +
        // standing for a space.
        send.getOutputStream().write(("glowneHaslo=" + token + "&nazwa=Visa+****2222&domyslna=true").getBytes(StandardCharsets.UTF_8));
        // Reading the header sends the request.
        String confirmation = send.getHeaderField("Location");
        // The WebViewClient lets the page URL load but intercepts the confirmation URL, which
        // finishes the activity once the looper runs.
        assertEquals(false, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, confirmation));
        AppHost.idle(50);
        assertTrue(web.isFinishing());

        // Pausing and resuming the cards screen loads its list again, now with the new card.
        controller.pause().resume();
        ListView list = cards.findViewById(R.id.listaKart);
        AppHost.waitFor(() -> list.getCount() == 1);
        assertEquals("Visa ****2222 (domyślna)", list.getItemAtPosition(0));
    }

    @Test
    public void failedLoadFinishesWithErrorAndTheOpenerShowsIt() throws Exception {
        AppHost.login("609100003");
        GlownaActivity home = AppHost.launch();
        Intent intent = drawerCards(home);
        // Points the app's API at port 1 on the loopback address so the load fails; the finally
        // block calls StandIn.start even when an assertion fails.
        System.setProperty("wicar.api.url", "http://127.0.0.1:1/");
        try {
            KartyIKonfiguracjaActivity cards = openCards(intent);
            AppHost.waitFor(cards::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(cards).getResultCode());
            Intent data = shadowOf(cards).getResultIntent();
            assertEquals("INTERNET", data.getStringExtra("ERROR_FIELD"));
            // Hands the result to the home screen as Android would, which shows the internet error
            // in a snackbar.
            shadowOf(home).receiveResult(intent, Activity.RESULT_CANCELED, data);
        } finally {
            StandIn.start();
        }
        // Lets the snackbar be shown before its text is read.
        AppHost.idle(50);
        TextView snackbar = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(home.getString(R.string.error_internet_conneciton), snackbar.getText().toString());
    }

    @Test
    public void phoneDialogCardsButtonOpensCardsScreen() throws Exception {
        AppHost.login("609100004");
        StandIn.admin("admin/karta", "numerTelefonu", "609100004", "nazwa", "Visa ****4444");
        UstawieniaActivity settings = Robolectric.buildActivity(UstawieniaActivity.class).setup().get();
        AppHost.idle(50);
        // The settings preferences sit in a fragment's ListView; the loop clicks every
        // DialogPhoneNumber entry, and no view is needed for the click.
        ListView prefs = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        for (int i = 0; i < prefs.getCount(); i++) {
            if (prefs.getItemAtPosition(i) instanceof DialogPhoneNumber) prefs.performItemClick(null, i, i);
        }
        AppHost.idle(50);
        View button = ShadowDialog.getLatestDialog().findViewById(R.id.otworzListeKartButton);
        // The button is shown some time after the dialog opens, hence the wait.
        AppHost.waitFor(button::isShown);
        button.performClick();
        // Here the cards screen is started without a result, unlike from the home screen.
        KartyIKonfiguracjaActivity cards = openCards(shadowOf(settings).getNextStartedActivity());
        ListView list = cards.findViewById(R.id.listaKart);
        AppHost.waitFor(() -> list.getCount() == 1);
        // A card added without domyslna is listed with no suffix.
        assertEquals("Visa ****4444", list.getItemAtPosition(0));
    }
}
