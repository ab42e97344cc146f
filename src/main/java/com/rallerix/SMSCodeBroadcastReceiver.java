/*
 * Receives SMS Retriever broadcasts, takes a numeric code from the message and passes it to a
 * single static listener. It returns silently on a different action, no listener, missing extras
 * or status, a status other than 0, a null message or no code found.
 */
package com.rallerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSCodeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Only one listener is held at a time; setListener replaces the previous one, and the
     * reference stays until clearListener is called.
     */
    private static SmsCodeListener listener;

    public static void setListener(SmsCodeListener listener) {
        SMSCodeBroadcastReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            return;
        }

        if (listener == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
        if (status == null) {
            return;
        }

        switch (status.getStatusCode()) {
            // Only status code 0 is handled; every other status falls through and nothing happens.
            case 0:
                // Get SMS message contents
                String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");

                if (message == null) return;

                String code = extractCode(message);

                if (code.isEmpty()) return;

                listener.onCodeReceived(code);
                break;
        }
    }

    // The code is the trailing number of the second-to-last line of the message.
    private String extractCode(String message) {
        if (message == null)
            return "";

        // split drops trailing empty strings, so "Hi\nKod 123\nabc\n" gives three lines and the
        // code "123".
        String[] lines = message.split("\n");
        if (lines.length < 2)
            return "";

        String codeLine = lines[lines.length - 2];
        String code = "";
        // The digits must end the line: "Kod 123" gives "123", while "123 ok" gives nothing.
        Matcher number = Pattern.compile("\\d+$").matcher(codeLine);
        if (number.find())
            code = number.group();

        return code;
    }

    public static void clearListener() {
        listener = null;
    }

    interface SmsCodeListener {
        void onCodeReceived(String code);
    }
}
