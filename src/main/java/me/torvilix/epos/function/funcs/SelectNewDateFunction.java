/*
 * Lets the user pick a calendar date and writes it into the current order's remark as a yyyy-MM-dd
 * string. Function code 5001 opens a light-themed picker with Sunday as first weekday. On
 * confirmation the listener fetches the current order, formats the date into its remark and asks
 * the activity that opened the picker to refresh the order display.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.view.View;

import com.codetroopers.betterpickers.OnDialogDismissListener;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class SelectNewDateFunction extends AbstractBaseFunction {
    /**
     * Gives a four-digit year, two-digit month and two-digit day joined by dashes.
     */
    DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd");
    public void register(FunctionManager tm){
        tm.registerFunction(new Integer(5001), this);
    }

    @Override
    public void execute(Button bi, View v){
        showSelectDate();
    }

    private void showSelectDate(){
        // Final so the date listener can call updateOrder on the same activity that showed the
        // picker.
        final ScreenShowActivity sa = (ScreenShowActivity)ePOSApplication.currentActivity;
        CalendarDatePickerDialogFragment.OnDateSetListener dailog =
                new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog,
                                          int year, int monthOfYear, int dayOfMonth) {
                        // The order is looked up when the date is confirmed, not when the picker
                        // opens, so the remark goes to whichever order is current at that moment.
                        Order order = ePOSApplication.getCurrentOrder();
                        // This Date constructor counts years from 1900 and months from zero; the
                        // picker's month is already zero-based, so only the year is shifted.
                        Date d = new Date(year-1900, monthOfYear, dayOfMonth);
                        order.remark = DAYF.format(d);
                        sa.updateOrder();
                    }
                };
        CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                .setOnDateSetListener(dailog)
                .setOnDismissListener(new OnDialogDismissListener() {
                    public void onDialogDismiss(DialogInterface dialogInterface) {
                        Order order = ePOSApplication.getCurrentOrder();
                    }
                });

        cdp.setFirstDayOfWeek(Calendar.SUNDAY);
        cdp.setDoneText("OK");
        cdp.setCancelText("Cancel");
        cdp.setThemeLight();

        cdp.show(sa.getSupportFragmentManager(), "FRAG_TAG_DATE_PICKER");

    }
}
