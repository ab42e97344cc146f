package com.rallerix.tools;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Random;

public class TextHelper {
	/**
	 * Wygeneruj losowy kod, którego cyfry sumują się do 30.
	 *
	 * @return Losowo wygenerowany kod
	 */
	public static int generateRandomCode() {
		// Digits 1-9 are drawn until 9 or less remains of 30; that remainder is the last digit,
		// which is always 1-9. For example 9, 9, 5 leaves 7, giving 9957.
		Random generator = new Random();
		int rest = 30;
		int code = 0;

		while (rest > 9) {
			int rand = generator.nextInt(9) + 1;
			rest -= rand;
			code = (code * 10) + rand;
		}

		// ostatnia cyfra dopełnia sumę do 30
		return (code * 10) + rest;
	}

	/**
	 * Create linkable spannable string.
	 *
	 * @param text Text to be made linkable.
	 * @return SpannableString that can be used as in e.g. setText.
	 */
	public static SpannableString linkify(String text) {
		SpannableString spannableString = new SpannableString(text);
		// Linkify.ALL also detects e-mail addresses and phone numbers, not only web URLs.
		Linkify.addLinks(spannableString, Linkify.ALL);
		return spannableString;
	}

	/**
	 * Change the text color.
	 *
	 * @return SpannableString that can be used as in e.g. setText.
	 */
	public static SpannableString colorText(String text, int color) {
		SpannableString content = new SpannableString(text);
		// Exclusive span flags keep text inserted at either end uncoloured.
		content.setSpan(new ForegroundColorSpan(color), 0, content.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return content;
	}

	public static AlertDialog createLinkableDialog(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.show();

		// make the message linkable, use the dialog object, not the builder
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// Without a message view, nothing is made clickable.
		if (message != null) {
			message.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return dialog;
	}

	/**
	 * Parse string into integer value, decimal point (',' or '.') is handled also.
	 *
	 * @param inputDigits    Input decimal number as string.
	 * @param numberOfDigits Number of digits in fractional part.
	 * @return Integer value of the expression.
	 */
	public static int parseDecimal(String inputDigits, int numberOfDigits, boolean allowEmpty) {
		// The result is the value times 10^numberOfDigits: "1,5" with 2 digits gives 150, and
		// "-12" gives -1200. Integer.MIN_VALUE signals invalid input.
		int wynik = 0;
		boolean ujemna = false;
		boolean is_dot = false;
		boolean isAnyDigit = false;
		int numberOfCharsAfterPoint = 0;

		// A minus sign is accepted only as the first character; "-" alone contains no digits.
		if (inputDigits.length() > 0 && inputDigits.charAt(0) == '-') {
			ujemna = true;
		}

		for (int i = ujemna ? 1 : 0; i < inputDigits.length(); i++) {
			char znak = inputDigits.charAt(i);
			if (znak == '.' || znak == ',') {
				if (is_dot) return Integer.MIN_VALUE;  // za późno na kolejną kropkę
				is_dot = true;
			} else if (Character.isDigit(znak)) {
				wynik = (wynik * 10) + Character.digit(znak, 10);
				if (is_dot) ++numberOfCharsAfterPoint;
				isAnyDigit = true;
			} else {
				// there shouldn't be any other characters
				return Integer.MIN_VALUE;
			}
		}

		// With allowEmpty, "", "-" and "." all give 0.
		if (!isAnyDigit && !allowEmpty) return Integer.MIN_VALUE;  // strings without digits only with allowEmpty

		// Extra fractional digits are accepted only when they are zeros: "1.500" with 2 gives 150,
		// but "1.234" is rejected.
		while (numberOfCharsAfterPoint > numberOfDigits && wynik % 10 == 0) {
			// truncate trailing zeros
			--numberOfCharsAfterPoint;
			wynik /= 10;
		}

		// check if there are too many digits after the fractional point
		if (numberOfCharsAfterPoint > numberOfDigits) return Integer.MIN_VALUE;

		while (numberOfCharsAfterPoint < numberOfDigits) {
			// there are too few characters in the fractional part
			wynik *= 10;
			numberOfCharsAfterPoint += 1;
		}

		if (ujemna) wynik = -wynik;

		return wynik;
	}

}
