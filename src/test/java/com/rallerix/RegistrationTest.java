/*
 * Robolectric tests of phone registration, from the number dialog in Settings to a stored login.
 * The code screen is reached either from the intent Settings starts or directly through
 * codeScreen(). The code is typed from StandIn.smsCode or delivered in an SMS Retriever broadcast.
 * Server errors are injected through StandIn.admin, and results are checked as started intents,
 * field errors, snackbars and AppPreferences. One StandIn server serves the whole JVM and is not
 * reset here, so each test uses its own phone number (612300001 to 612300004).
 */
package com.rallerix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone registration: Settings -> the number dialog -> mobile/v2/wyslijSMS -> the code screen (typed, or from
 * the SMS Retriever broadcast) -> mobile/zaloguj -> token and number stored, main screen restarted.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void freshConfig() throws Exception {
        // AppConfig is a singleton; the sandbox keeps it across tests while the Application is new.
        AppHost.freshProcess();
        // start() also sets wicar.api.url to the running server, so it must run before any
        // activity is built.
        StandIn.start();
    }

    @After
    public void stopPolling() {
        // Stops the MonitorService worker so it does not keep polling after the test ends.
        MonitorService.stopWorker(RuntimeEnvironment.getApplication());
    }

    /** Opens Settings, taps the phone number row, types the number and taps OK; returns the dialog. */
    private static AlertDialog enterNumber(UstawieniaActivity settings, String number) {
        // The settings screen is a framework fragment placed in android.R.id.content, so it is
        // found through getFragmentManager().
        UstawieniaActivity.SettingsFragment fragment = (UstawieniaActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int row = 0;
        while (list.getAdapter().getItem(row) != fragment.findPreference("key_nr_tel")) row++;
        // The preference list handles the click by position, so a null row view is enough.
        list.performItemClick(null, row, row);
        AppHost.idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the number dialog stays up while the cards load", dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.nr_tel)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(50);
        // The dialog is returned so callers can check whether it stayed open after OK.
        return dialog;
    }

    private static UstawieniaActivity settings() {
        return Robolectric.buildActivity(UstawieniaActivity.class).setup().get();
    }

    /**
     * Asks the server through its operator path to issue a code for the number, then opens the
     * code screen directly with key_nr_tel, skipping Settings.
     */
    private static RejestracjaTelefonuActivity codeScreen(String phone) {
        StandIn.admin("mobile/v2/wyslijSMS", "numerTelefonu", phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RejestracjaTelefonuActivity.class).putExtra("key_nr_tel", phone);
        return Robolectric.buildActivity(RejestracjaTelefonuActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the one found while polling is kept
     * in a one-slot array that the lambda can write to.
     */
    private static Intent waitForStarted(android.app.Activity activity) {
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void numberAndTypedCodeRegisterThePhone() {
        String phone = "612300001";
        UstawieniaActivity settings = settings();
        enterNumber(settings, phone);
        Intent toCode = waitForStarted(settings);
        assertEquals(RejestracjaTelefonuActivity.class.getName(), toCode.getComponent().getClassName());
        assertEquals(phone, toCode.getStringExtra("key_nr_tel"));

        // The code screen is built from the exact intent Settings started, so it gets the same
        // key_nr_tel extra.
        RejestracjaTelefonuActivity code = Robolectric.buildActivity(RejestracjaTelefonuActivity.class, toCode).setup().get();
        ((TextView) code.findViewById(R.id.haslo)).setText(StandIn.smsCode(phone));
        code.findViewById(R.id.zarejestrujTelefonButton).performClick();
        Intent toMain = waitForStarted(code);
        assertEquals(GlownaActivity.class.getName(), toMain.getComponent().getClassName());
        AppPreferences prefs = new AppPreferences(code);
        assertEquals(phone, prefs.getPhoneNumber());
        assertTrue(prefs.isRegistered());

        // Starting the main screen from that intent shows the stored number in the navigation
        // header.
        GlownaActivity main = AppHost.launch(toMain);
        TextView header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_nr_tel);
        assertEquals(phone, header.getText().toString());
    }

    @Test
    public void smsRetrievedBroadcastFillsTheCodeAndLogsIn() {
        String phone = "612300002";
        RejestracjaTelefonuActivity code = codeScreen(phone);
        // The broadcast carries a success Status(0) and a message with the code on its own line
        // after "Kod: ", so the screen must pick the code out of the text.
        Intent sms = new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(0))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Kod: " + StandIn.smsCode(phone) + "\nFA+9qCX9VSu\n");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        Intent toMain = waitForStarted(code);
        assertEquals(GlownaActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(new AppPreferences(code).isRegistered());
    }

    @Test
    public void numberNotNineDigitsKeepsTheDialogOpen() {
        UstawieniaActivity settings = settings();
        // "61230" has five digits; the dialog stays open with error_nr_tel_9, and even after 200
        // ms no activity is started.
        AlertDialog dialog = enterNumber(settings, "61230");
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.error_nr_tel_9), ((EditText) dialog.findViewById(R.id.nr_tel)).getError().toString());
        AppHost.idle(200);
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void sendSmsErrorsShowTheirMessages() throws Exception {
        // Each pair is the error code the server is made to return and the name of the string
        // resource expected for it; the name is resolved with getIdentifier.
        String[][] cases = {{"20", "error_bad_phone_number"}, {"30", "error_too_many_sms"}, {"BRAKDANYCH", "error_field_required"},
                {"BRAKKONFIGURACJI", "error_brak_konfiguracji"}, {"99", "error_server"}};
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // Before the loop, a config with version 5 is saved; after all the failures, the final
        // checks expect the stored config to be "{}" and its version to be 0.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).saveConfig(new JSONObject("{\"NUMER_TELEFONU\":\"227000111\"}"), 5);
        for (String[] c : cases) {
            // Makes the server answer mobile/v2/wyslijSMS with the given error code.
            StandIn.admin("admin/blad", "sciezka", "mobile/v2/wyslijSMS", "error", c[0]);
            // A new Settings activity per case keeps an earlier snackbar from being found.
            UstawieniaActivity settings = settings();
            enterNumber(settings, "612300003");
            AppHost.waitFor(() -> settings.findViewById(com.google.android.material.R.id.snackbar_text) != null);
            TextView snackbar = settings.findViewById(com.google.android.material.R.id.snackbar_text);
            int message = settings.getResources().getIdentifier(c[1], "string", settings.getPackageName());
            // The injected code is the assertion message, naming the case that failed.
            assertEquals(c[0], settings.getString(message), snackbar.getText().toString());
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
        assertEquals("{}", prefs.getConfig());
        assertEquals(0, prefs.getConfigVersion());
    }

    @Test
    public void codeErrorsShowOnTheField() {
        String phone = "612300004";
        RejestracjaTelefonuActivity code = codeScreen(phone);
        EditText field = code.findViewById(R.id.haslo);
        // With the field empty, the error appears at once, without waiting.
        code.findViewById(R.id.zarejestrujTelefonButton).performClick();
        assertEquals(code.getString(R.string.error_field_required), field.getError().toString());

        String right = StandIn.smsCode(phone);
        // A wrong code (the right one plus "1") must give error_server; the right code after it
        // has expired must give error_haslo_wygaslo.
        String[][] cases = {{right + "1", "error_server"}, {right, "error_haslo_wygaslo"}};
        for (String[] c : cases) {
            // The code is expired only before the right-code case, so the wrong-code case runs
            // while a code is still pending.
            if (c[0].equals(right)) StandIn.admin("admin/sms", "numerTelefonu", phone, "wygas", "true");
            field.setText(c[0]);
            code.findViewById(R.id.zarejestrujTelefonButton).performClick();
            String message = code.getString(code.getResources().getIdentifier(c[1], "string", code.getPackageName()));
            // The test also waits until the button is enabled again, so the next iteration clicks
            // an enabled button.
            AppHost.waitFor(() -> field.getError() != null && message.equals(field.getError().toString())
                    && code.findViewById(R.id.zarejestrujTelefonButton).isEnabled());
        }
        assertNull(shadowOf(code).getNextStartedActivity());
        // After all three failures, no number is stored.
        assertEquals("", new AppPreferences(code).getPhoneNumber());
    }
}
