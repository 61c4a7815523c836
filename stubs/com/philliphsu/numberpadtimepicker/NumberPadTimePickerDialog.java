package com.philliphsu.numberpadtimepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DecimalFormat;

/**
 * Stand-in for the number pad dialog of philliphsu's NumberPadTimePicker (not served by Maven
 * Central), in the form the pay screen uses it: an amount pad. It shows the amount due, takes the
 * tendered amount as typed digits (in minor units when the currency has decimals, as the keypad
 * of the order screen does) or from a quick cash button, and hands the digits to the listener as
 * the tag of the TimePicker it passes.
 */
public class NumberPadTimePickerDialog extends Dialog {

    public static String currencySymbol = "";
    public static String[] quickCashs = new String[0];
    public static DecimalFormat DF = new DecimalFormat("0.00");
    public static int decimal = 2;

    private final TimePickerDialog.OnTimeSetListener listener;
    private final boolean autoClose;
    private final TextView totalView;
    private final EditText amountView;

    public NumberPadTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener listener,
                                     boolean is24HourMode, String symbol, boolean autoClose) {
        super(context);
        this.listener = listener;
        this.autoClose = autoClose;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        totalView = new TextView(context);
        root.addView(totalView);
        amountView = new EditText(context);
        amountView.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountView.setHint("Amount");
        root.addView(amountView);
        LinearLayout quick = new LinearLayout(context);
        if (quickCashs != null) {
            for (final String q : quickCashs) {
                Button b = new Button(context);
                b.setText(currencySymbol + q);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        amountView.setText(toDigits(q));
                        if (NumberPadTimePickerDialog.this.autoClose) {
                            done();
                        }
                    }
                });
                quick.addView(b);
            }
        }
        root.addView(quick);
        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        root.addView(ok);
        setContentView(root);
    }

    /** Shows the amount due; the second figure is what the Exact button would tender. */
    public void setTotal(double total, double exact) {
        totalView.setText("Total " + currencySymbol + " " + DF.format(total));
        amountView.setHint(DF.format(exact));
    }

    private static String toDigits(String quickCash) {
        try {
            double value = Double.parseDouble(quickCash);
            return String.valueOf(Math.round(value * Math.pow(10, decimal)));
        } catch (Exception e) {
            return "";
        }
    }

    private void done() {
        TimePicker picker = new TimePicker(getContext());
        picker.setTag(amountView.getText().toString());
        // Hour and minute are always 0 here; the real dialog passes the time the user entered.
        listener.onTimeSet(picker, 0, 0);
    }
}
