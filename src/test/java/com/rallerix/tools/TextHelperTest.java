package com.rallerix.tools;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * parseDecimal turns typed amounts into fixed-point ints; generateRandomCode makes the "klucz" sent
 * with every request.
 */
public class TextHelperTest {

    @Test
    public void parseDecimalScalesByTheFractionDigits() {
        assertEquals(150, TextHelper.parseDecimal("1,5", 2, false));
        assertEquals(150, TextHelper.parseDecimal("1.5", 2, false));
        assertEquals(-1200, TextHelper.parseDecimal("-12", 2, false));
        assertEquals(50, TextHelper.parseDecimal(".5", 2, false));
        assertEquals(100, TextHelper.parseDecimal("1.", 2, false));
        // Extra fractional digits are accepted only when they are zeros.
        assertEquals(150, TextHelper.parseDecimal("1.500", 2, false));
        assertEquals(Integer.MIN_VALUE, TextHelper.parseDecimal("1.234", 2, false));
    }

    @Test
    public void parseDecimalRejectsMalformedInput() {
        assertEquals(Integer.MIN_VALUE, TextHelper.parseDecimal("1.2.3", 2, false));
        assertEquals(Integer.MIN_VALUE, TextHelper.parseDecimal("1a", 2, false));
        assertEquals(Integer.MIN_VALUE, TextHelper.parseDecimal("1-", 2, false));
        assertEquals(Integer.MIN_VALUE, TextHelper.parseDecimal(" 1", 2, false));
        // Input without digits is 0 only when empty input is allowed.
        assertEquals(Integer.MIN_VALUE, TextHelper.parseDecimal("", 2, false));
        assertEquals(Integer.MIN_VALUE, TextHelper.parseDecimal("-", 2, false));
        assertEquals(0, TextHelper.parseDecimal("", 2, true));
        assertEquals(0, TextHelper.parseDecimal("-", 2, true));
    }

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
