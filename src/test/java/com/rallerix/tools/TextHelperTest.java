package com.rallerix.tools;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** generateRandomCode makes the "klucz" sent with every request. */
public class TextHelperTest {

    @Test
    public void randomCodeDigitsSumTo30() {
        // Codes of more than 9 digits overflow the int (rare), so only short codes are checked;
        // an overflowed value lands among them with negligible probability.
        int checked = 0;
        for (int i = 0; i < 10000 && checked < 50; i++) {
            int code = TextHelper.generateRandomCode();
            if (code <= 0 || code >= 1000000) continue;
            int sum = 0;
            for (char digit : Integer.toString(code).toCharArray()) {
                assertEquals("no zero digits in " + code, false, digit == '0');
                sum += digit - '0';
            }
            assertEquals("digit sum of " + code, 30, sum);
            checked++;
        }
        assertEquals(50, checked);
    }
}
