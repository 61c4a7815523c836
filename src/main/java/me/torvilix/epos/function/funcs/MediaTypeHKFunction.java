/*
 * Handles tender buttons registered under key "T5" when ePOSApplication.isHK() is true. execute
 * checks the Media record's security level, then _execute validates the order and takes one of
 * three paths: service type 3 records a tender and closes the order at once, typed digits in qty
 * go straight to addCash, and otherwise a numeric pay dialog collects the amount for addCash and
 * showClose. showClose and showChange close the order, queue receipt or drawer jobs and show a
 * change dialog, and dismissing that dialog (also done by a matching DrawerCloseEvent) ends in
 * closeAndSave. State moves between these steps through the media field and static fields of
 * ePOSApplication such as qty, sn and functionID.
 */
package me.torvilix.epos.function.funcs;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.litesuits.common.utils.VibrateUtil;
import com.philliphsu.numberpadtimepicker.NumberPadTimePickerDialog;
import com.tapadoo.alerter.Alerter;

import java.util.Date;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.PiDisplayManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.DrawerCloseEvent;
import me.torvilix.epos.hardware.DrawerManager;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.security.SecListener;
import me.torvilix.epos.ui.SecManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ChangeDialog;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaTypeHKFunction extends AbstractBaseFunction {

    /**
     * Read once at registration from the QUICKCASHAUTOCLOSE preference and passed to each pay
     * dialog as its last constructor argument.
     */
    private static boolean QUICK_CASH_AUTO_CLOSE = false;
    /**
     * Media of the last pressed button, set in execute and _execute and read later by the
     * pay-dialog callback, showClose and addCash, so a second button press before a dialog
     * finishes replaces it.
     */
    private Media media;

    private NumberPadTimePickerDialog payDialog;
    private ChangeDialog changeDialog;
    private NumberPadTimePickerDialog valueDialog;

    @Override
    public void register(FunctionManager fm) {
        // Registration and the event-bus subscription only happen when isHK() is true; otherwise
        // this object is neither registered under "T5" nor subscribed to DrawerCloseEvent.
        if(ePOSApplication.isHK()) {
            fm.registerFunction("T5", this);
            EventBus.getDefault().register(this);
            // Any value other than "YES", ignoring case, turns auto close off; a missing
            // preference counts as "YES".
            QUICK_CASH_AUTO_CLOSE = "YES".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context).getString("QUICKCASHAUTOCLOSE", "YES")) ;
        }
    }

    @Override
    public void execute(final Button bInfo, final View button) {
        Order curOrder = ePOSApplication.getCurrentOrder();
        // itemLink is parsed as a Long media ID, so a non-numeric itemLink throws
        // NumberFormatException here.
        media = DataSource.getMedia(new Long(bInfo.itemLink));
        if(media==null)
            return;
        // With isHK() true the media's SecurityLevel must pass SecManager first, and the
        // listener's ok() is then the only way _execute is reached.
        if(ePOSApplication.isHK()) {
            SecManager.getInstance().checkSecuirtyLevel(media.SecurityLevel, new SecListener() {
                @Override
                public void ok() {
                    _execute(bInfo, button);
                }
            });
        }else{
            _execute(bInfo, button);
        }
    }

    // closes the change dialog once the drawer of the current order has been shut
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DrawerCloseEvent dce) {
        // The dialog is dismissed only if it is showing, not already closing, and the event's
        // order ID equals the current order's ts; dismissing fires the listener set in
        // buildChangeDialog, which saves the order.
        if(changeDialog != null && changeDialog.isShowing() && !changeDialog.isClosing.get() && dce.getOrderID() != null && ePOSApplication.getCurrentOrder().ts != null
                && dce.getOrderID().longValue() == ePOSApplication.getCurrentOrder().ts.longValue()){
            if(changeDialog != null && changeDialog.isShowing() && !changeDialog.isClosing.get()){
                // isClosing is set before dismiss so a repeated event for the same order does not
                // dismiss a second time.
                changeDialog.isClosing.set(true);
                changeDialog.dismiss();
            }
        }

    }

    public void _execute(final Button button, View view) {
        final ScreenShowActivity ssa = (ScreenShowActivity)ePOSApplication.currentActivity;
        final Order curOrder = ePOSApplication.getCurrentOrder();
        media = DataSource.getMedia(new Long(button.itemLink));
        Employee employee = ePOSApplication.employee;
        // Employees whose job code has DrawerAssignment true cannot tender an order whose total is
        // below zero; other employees can.
        if(employee != null && employee.jobCode != null
                && employee.jobCode.DrawerAssignment != null && employee.jobCode.DrawerAssignment && curOrder.getTotal() < 0) {
            Alerter.create(ssa)
                    .setTitle("Negative Order Not Allowed!!!")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            VibrateUtil.vibrate(400);
            return;
        }
        // Both fields take the media's ServiceType; showClose later reads functionID to choose
        // between printing a receipt and kicking the drawer.
        ePOSApplication.functionID = ePOSApplication.creditCardType = media.ServiceType;
        ePOSApplication.creditCard = media;


        // Media with recordID 10 needs ePOSApplication.sn first; while it is empty the prompt is
        // shown and no tender is added, so the button must be pressed again, and addCash then
        // copies sn onto the tender and clears it.
        if (media.recordID == 10 && ePOSApplication.sn.length() == 0) {
            ePOSApplication.snButton = (android.widget.Button) view;
            showInputSNDialog();
            return;
        }

        final Order currentOrder = ePOSApplication.getCurrentOrder();

        // A table order with table name, table ID and tab name set but no items and a zero total
        // is rejected as empty; an order missing any of those fields passes.
        if (currentOrder.getTotal() == 0 && currentOrder.orderitems.size() == 0 && currentOrder.tableName != null && currentOrder.tableID != null && currentOrder.tabName != null && currentOrder.orderType == Order.TABLE_TYPE) {

            Alerter.create(ssa)
                    .setTitle("Check Is Empty !")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            VibrateUtil.vibrate(400);
            return;
        }

        // Service type 3 takes the amount from qty, capped at the balance, and closes the order
        // right away without the pay dialog.
        if (media.ServiceType == 3) {
            OrderTender orderTender = new OrderTender();
            orderTender.payID = media.recordID;
            orderTender.reportGroup = media.TotalsMediaID;
            orderTender.name = media.Name;
            orderTender.orderTime = new java.util.Date();
            double total = 0;
            try {
                // qty holds the digits typed on the keypad; with a currency that has decimals it
                // is read in minor units, so "1250" becomes 12.50, while with 0 decimals it stays
                // 1250. An empty or non-numeric qty leaves total at 0.
                if (ePOSApplication.currency.getDecimal() == 0) {
                    total = Double.parseDouble(ePOSApplication.qty) ;
                } else {
                    total = Double.parseDouble(ePOSApplication.qty) / 100;
                }
            }catch(Exception e){}
             // Zero, or more than the balance, is replaced by the full balance; e.g. balance 30
             // with qty "5000" and 2 decimals (50.00) gives 30.
             if(total == 0 || total > currentOrder.getBalance())
                orderTender.total = currentOrder.getBalance();
            else{
                orderTender.total = total;
            }
            // value is set only when ExchangeRate is present and positive, as the tendered total
            // times the rate passed through BeeScale.getValue; otherwise it is left unset.
            if(media.ExchangeRate != null && media.ExchangeRate > 0.0000000001){
                orderTender.value = BeeScale.getValue(orderTender.total * media.ExchangeRate);
            }

            currentOrder.orderTenders.add(orderTender);
            showClose(true);
            return;
        } else if (ePOSApplication.qty.length() > 0) {
            LogUtils.e("MEDIA", "add " + media.Name + " " + ePOSApplication.qty);
            addCash(currentOrder, media);
            UIManager.updateOrder();
            return;
        }

        showCashDialog(currentOrder);

    }


    /**
     * With isCash true the current order gets a close time and is marked closed, hardware jobs are
     * queued for service types other than 3, and showChange follows; with false only the order
     * view is refreshed.
     */
    public void showClose(boolean isCash) {
        Order curOrder = ePOSApplication.getCurrentOrder();
        if (isCash) {
            ePOSApplication.getCurrentOrder().closeTime = new Date();
            ePOSApplication.getCurrentOrder().isClosed = true;
            if (media.ServiceType != 3) {
                // A receipt is printed when receipts are on, functionID is neither 1 nor 2 and
                // hasFiscal is false; otherwise the drawer is kicked only when functionID is 0.
                if (ePOSApplication.recieptOn && (ePOSApplication.functionID != 2 && ePOSApplication.functionID != 1 && !ePOSApplication.hasFiscal)) {
                    HardwareManager.getHM(ePOSApplication.context)
                            .addJob(ToPrint.getToPrint(curOrder, PrintMode.PRINT_INVOICE));
                } else if (ePOSApplication.functionID == 0) {
                    HardwareManager.getHM(ePOSApplication.context).addJob(new KickDrawer());
                }
            }
            showChange(media);
        } else {
            UIManager.updateOrder();
        }
    }

    public void showCashDialog(Order curOrder) {
        try {
            // The dialog is rebuilt on each call so it uses the current activity and currency
            // settings, and setTotal receives the balance as both of its values.
            buildPayDialog();
            if (payDialog != null) {
                payDialog.setTotal(curOrder.getBalance(), curOrder.getBalance());
                payDialog.setCancelable(false);
                payDialog.setCanceledOnTouchOutside(false);
                payDialog.setOwnerActivity(ePOSApplication.currentActivity);;
                payDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Symbol, quick cash amounts, format and decimals are static fields of
     * NumberPadTimePickerDialog, set here before construction and shared by every instance.
     */
    public void buildPayDialog() {
        NumberPadTimePickerDialog.currencySymbol = ePOSApplication.currency.getSymbol();
        NumberPadTimePickerDialog.quickCashs = ePOSApplication.currency.getQuickCash();
        NumberPadTimePickerDialog.DF = ePOSApplication.currency.getDF();
        NumberPadTimePickerDialog.decimal = ePOSApplication.currency.getDecimal();
        payDialog = new NumberPadTimePickerDialog(ePOSApplication.currentActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The entered amount arrives as the picker view's tag rather than through hour and
                // minute, and becomes qty, which addCash then parses.
                String str = view.getTag().toString();
                ePOSApplication.qty = str;
                payDialog.dismiss();
                // addCash runs once the dialog is no longer showing; since addCash returns false,
                // showClose then only refreshes the order view.
                if (!payDialog.isShowing()) {
                    Order curOrder = ePOSApplication.getCurrentOrder();
                    boolean isCash = addCash(curOrder, media);
                    showClose(isCash);
                }
            }
        }, false, ePOSApplication.currency.getSymbol(), QUICK_CASH_AUTO_CLOSE);

        payDialog.setCancelable(false);
        payDialog.setCanceledOnTouchOutside(false);

    }


    /**
     * closeOrder runs first for any media. Service type 3 posts the sale to CreditcardManager when
     * a credit card media is set; media with a Denomination and PrintSecondVoucher saves the order
     * once the balance is zero and otherwise refreshes; all other media show the change dialog and
     * queue a drawer job.
     */
    public void showChange(Media media) {
        Order curOrder = ePOSApplication.getCurrentOrder();
        curOrder.closeOrder(ePOSApplication.employee);
        if (media != null && media.ServiceType == 3) {
            if(ePOSApplication.creditCard != null){
                CreditcardManager.getCM().postSales(media, 1.0, ePOSApplication.currentActivity);
            }
        }else if (media.Denomination != null && media.PrintSecondVoucher) {
            if (curOrder.isZeroBalance()) {
                closeAndSave();
            } else {
                UIManager.updateOrder();
            }
        } else {
            showChangeDialog(curOrder);
            // The order's id is queued with DrawerManager after the dialog is shown; a
            // DrawerCloseEvent matching the current order later dismisses the dialog through
            // onMessageEvent.
            DrawerManager.getInstance().addJob(ePOSApplication.getCurrentOrder().id);
        }
    }

    public void showChangeDialog(Order curOrder) {
        try {
            buildChangeDialog();
            // Hand-held devices get 90% by 90%, others 50% width and 95% height, replacing the 33%
            // width set in buildChangeDialog.
            if (ePOSApplication.IS_HAND_HELD)
                changeDialog.widthScale(0.9f).heightScale(0.9f);
            else
                changeDialog.widthScale(0.5f).heightScale(0.95f);
            // Reset because onMessageEvent relies on this flag to avoid dismissing twice.
            changeDialog.isClosing.set(false);
            // Shows total, tendered (total minus change) and the absolute change, each prefixed by
            // the currency symbol; e.g. total 20 with change -5 shows tendered 25 and change 5.
            changeDialog.update(ePOSApplication.currency.getSymbol() + " " + ePOSApplication.currency.getDF().format(curOrder.getTotal()),
                    ePOSApplication.currency.getSymbol() + " " + ePOSApplication.currency.getDF().format(curOrder.getTotal() - curOrder.getChange()),
                    ePOSApplication.currency.getSymbol() + " " + ePOSApplication.currency.getDF().format(Math.abs(curOrder.getChange())));
            changeDialog.setOwnerActivity(ePOSApplication.currentActivity);
            changeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On OK the typed digits are stored in ePOSApplication.sn; Cancel leaves sn empty, so _execute
     * keeps showing this prompt for that media. No tender is added here.
     */
    private void showInputSNDialog() {

        final ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        final EditText taskEditText = new EditText(ssa);
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        taskEditText.setTextSize(30);
        ViewGroup container = new FrameLayout(ssa);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 50;
        params.rightMargin = 200;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);


        ViewGroup container1 = new FrameLayout(ssa);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.topMargin = 50;
        params1.leftMargin = 50;
        TextView et = new TextView(ssa);
        et.setTextSize(30);
        et.setText("Scan Or Input F1 Account Number ");

        et.setLayoutParams(params1);


        container1.addView(et);
        final AlertDialog dialog = new AlertDialog.Builder(ssa)
                .setCustomTitle(container1)
                .setView(container)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            ePOSApplication.sn = taskEditText.getText().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        // Resizes the window when the soft keyboard opens so the input field stays visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Buttons exist only once the dialog is shown, so their text size is set in the show
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextSize(30);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextSize(30);
            }
        });
        dialog.show();
    }

    /**
     * Appends one tender for the media, then handles an over-tender by adding a card tip, trimming
     * the tender, or adding a change tender. It always returns false.
     */
    private boolean addCash(Order order, Media media) {
        OrderTender tender = new OrderTender();
        tender.payID = media.recordID;
        tender.name = media.Name;


        // For media record 10 the stored sn moves onto the tender and is cleared, so each sn is
        // attached to one tender only.
        if (tender.payID == 10) {
            tender.sn = ePOSApplication.sn;
            ePOSApplication.sn = "";
        }
        tender.reportGroup = media.TotalsMediaID;
        tender.total = BeeScale.getValue(media.Denomination);
        LogUtils.e("MEDIA", "denominatio " + media.Denomination);
        // A Denomination below 0.1, zero included, means the amount comes from qty instead, e.g.
        // qty "500" with 2 decimals gives 5.00; a negative order total forces 0, and 0 or an
        // unparseable qty falls back to the full balance.
        if (tender.total < 0.1) {
            double total = 0;
            try {
                if (ePOSApplication.currency.getDecimal() == 0) {
                    total = Double.parseDouble(ePOSApplication.qty);
                } else {
                    total = Double.parseDouble(ePOSApplication.qty) / 100;
                }
                if(order.getTotal() < 0)
                    total = 0;
            } catch (Exception e) {

            }

            if (total > 0) {
                tender.total = total;
                ePOSApplication.qty = "";
            } else
                tender.total = order.getBalance();
        }
        order.orderTenders.add(tender);

        // Only an over-tender, with tenders above the order total, leads to one of the three
        // adjustments below.
        if (order.getTdrTotal() > order.getTotal()) {
            // Media with PrintSignature, when CARD_TIPS exists, records the excess as a
            // non-tender, non-percent financial line; e.g. total 40 with 45 tendered adds 5.
            if (media.PrintSignature != null && media.PrintSignature && ePOSApplication.CARD_TIPS != null) {
                OrderFinancial orderFinancial = new OrderFinancial();
                orderFinancial.name = ePOSApplication.CARD_TIPS.Name;
                orderFinancial.isTender = false;
                orderFinancial.isPercent = false;
                orderFinancial.payID = ePOSApplication.CARD_TIPS.recordID;
                orderFinancial.total = (order.getTdrTotal() -
                        order.getTotal());
                orderFinancial.total = BeeScale.getValue(orderFinancial.total);
                orderFinancial.order = order;
                order.orderFinancials.add(orderFinancial);
            } else if (media.GiveChange != null && media.GiveChange == false) {
                tender.total += order.getTotal() - order.getTdrTotal();
                tender.total = BeeScale.getValue(tender.total);
            } else {
                // Otherwise a change tender of the same media is added with total minus tendered,
                // a negative amount such as -5 for 40 against 45.
                OrderTender tender2 = new OrderTender();
                tender2.payID = media.recordID;
                tender2.name = UIManager.getString(R.string.LBL_CHANGE);
                tender2.reportGroup = media.TotalsMediaID;
                tender2.total = (order.getTotal() -
                        order.getTdrTotal());
                tender2.total = BeeScale.getValue(tender2.total);
                order.orderTenders.add(tender2);
            }
        }
        // Runs after every branch: the order goes to PiDisplayManager and qty is reset.
        PiDisplayManager.getInstance().addJob(order);
        ePOSApplication.resetQty(ePOSApplication.currentActivity);
        return false;
    }

    public void buildValueDialog() {
    }

    public void buildChangeDialog() {
        // A new dialog is built on each call; its dismiss listener clears the field and saves the
        // order, so dismissing the change dialog always ends in closeAndSave.
        changeDialog = new ChangeDialog(ePOSApplication.currentActivity).dimEnabled(true).widthScale(0.33f).heightScale(0.90f);
        changeDialog.setOwnerActivity(ePOSApplication.currentActivity);
        changeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                changeDialog = null;
                closeAndSave();
            }
        });
        changeDialog.setOwnerActivity(ePOSApplication.currentActivity);
        changeDialog.setCancelable(false);
        changeDialog.setCanceledOnTouchOutside(false);
    }

    public void closeAndSave() {
        try {
            // Saves the current order with the current employee and true; any exception while
            // creating or starting the task is swallowed.
            new SaveOrderTask(ePOSApplication.getCurrentOrder(), ePOSApplication.employee, true)
                    .execute();
        } catch (Exception e) {
        }
    }

}
