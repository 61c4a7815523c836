/*
 * Reformats the field after every edit. It strips non-digits, treats the digits as an unscaled
 * integer and scales that integer by the currency's decimal count.
 */
package me.torvilix.epos.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import me.torvilix.epos.ePOSApplication;

/**
 * Keeps a number field as an amount: the digits typed are minor units, shown with the currency's
 * decimals (typing 1, 2, 5 shows 0.01, 0.12, 1.25).
 */
public class MoneyTextWatcher implements TextWatcher {
	private final EditText editText;
	private boolean busy = false;

	public MoneyTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The setText below fires afterTextChanged again; the busy flag makes that nested call
		// return at once.
		if (busy)
			return;
		String digits = s.toString().replaceAll("[^0-9]", "");
		// With no digits, the field is left as it is.
		if (digits.length() == 0)
			return;
		int decimals = ePOSApplication.currency.getDecimal();
		// With 2 decimals, typing 0 after 1.25 gives 1.250, whose digits 1250 show as 12.50; with
		// 0 decimals it stays 1250.
		String formatted = new java.math.BigDecimal(new java.math.BigInteger(digits), decimals).toPlainString();
		busy = true;
		editText.setText(formatted);
		// The cursor moves to the end so the next digit is appended.
		editText.setSelection(formatted.length());
		busy = false;
	}
}
