package me.torvilix.epos.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;

import me.torvilix.epos.ePOSApplication;

/**
 * For amount fields that take digits only: shows the digits typed as an amount with the
 * currency's decimals, e.g. 1, 12, 125, 1250 read 0.01, 0.12, 1.25, 12.50, so the field's text
 * parses as the amount.
 */
public class MoneyTextWatcher implements TextWatcher {

    private final EditText editText;
    private boolean formatting = false;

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
        if (formatting) return;
        String digits = s.toString().replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return;
        int decimals = ePOSApplication.currency.getDecimal();
        String formatted = new BigDecimal(digits).movePointLeft(decimals).setScale(decimals).toPlainString();
        formatting = true;
        editText.setText(formatted);
        editText.setSelection(formatted.length());
        formatting = false;
    }
}
