/*
 * Takes card payments, refunds, reports and receipt printing through a card terminal service
 * reached by a Retrofit API, and records each approved payment as a tender on the current order.
 * postSale works out the amount, then either asks for a transaction ID to refund or opens a
 * processing dialog and queues the request on a single-thread executor. Each queued task first
 * runs the init handshake while the static inited flag is false, cancels whatever call is held in
 * apiCall, and then makes its own request. An approved, matching response goes to finishSale on
 * the UI thread, which adds the tender and saves the order once its balance is zero. lastFailedID
 * holds the order ID of a payment whose outcome is not yet known, so the next postSale offers
 * verification instead of posting again.
 */
package me.torvilix.epos.hardware.igtpv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SplitInputUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.Version;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.hardware.igtpv.data.InitResponse;
import me.torvilix.epos.hardware.igtpv.data.Refund;
import me.torvilix.epos.hardware.igtpv.data.Sale;
import me.torvilix.epos.hardware.igtpv.data.SaleResponse;
import me.torvilix.epos.hardware.igtpv.data.Ticket;
import me.torvilix.epos.hardware.igtpv.data.User;
import me.torvilix.epos.hardware.igtpv.data.report.ReportRoot;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.TPVTicket;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class CreditCardService4TPV implements ICreditCardService {
    /**
     * Millisecond timestamp for ticket log file names, so two logs for one order written in the
     * same second still get different names.
     */
    private static final DateFormat ff = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * Folder under external storage that init creates and logTicket writes into.
     */
    private static final String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/cardticket/";
    /**
     * Always two decimals and at least one integer digit, with a minus sign for negatives: 5 gives
     * 5.00 and -0.5 gives -0.50.
     */
    public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
    private static CreditCardService4TPV instance = null;

    /**
     * When true, the terminal reprints its own last ticket as the card receipt, and the processing
     * dialog uses smaller fonts.
     */
    public static boolean isLocal = false;
    /**
     * Set only when an init response returns code 1000; every background task checks it and runs
     * init first while it is false.
     */
    private static boolean inited = false;
    MDButton cancelButton;
    int button_font_size = 15;
    MDButton okButton;
    MDButton parkButton;
    private Media media;
    /**
     * Transaction ID typed for a refund; continueRefund stores it and _postSale sends it in the
     * Refund request.
     */
    private String txID;
    /**
     * Amount of the current post in currency units, set by setPostTotal; a negative value means a
     * refund. The dialog, verification and the recorded tender all read it.
     */
    private double postTotal = 0;
    /**
     * Future of the latest sale task, kept so _postVerify can cancel it.
     */
    private Future job = null;
    MaterialDialog dialog = null;

    /**
     * Order ID of a payment that was started but has not finished; zero means none. postSale sets
     * it, and finishSale or choosing a new payment clears it.
     */
    private long lastFailedID = 0;

    private TPVAPI mApi = null;
    /**
     * The one call currently in use. Each task cancels the previous call before it builds the next
     * one.
     */
    private Call<String> apiCall = null;

    /**
     * A single worker thread runs tasks one at a time in submit order, so one task's init and
     * request never interleave with another task's.
     */
    ExecutorService mExecutorService = Executors.newFixedThreadPool(1);
    public CreditCardService4TPV(){
        mApi = TPVApiHelper.getInstance().createService(TPVAPI.class);
    }
    /**
     * Runs on the UI thread. If the processing dialog is showing, the message replaces its content
     * and its negative button becomes CLOSE; otherwise a 5-second alert shows the message.
     */
    private void showError(final String _error){
        UIManager.runUI(new Runnable() {
            @Override
            public void run() {
                UIManager.hideProgressInUI();
                if(dialog != null && dialog.isShowing()){
                    dialog.setContent(_error);
                    configCloseButton();
                }else {
                    UIManager.alertUI(_error, 5000);
                }

            }
        });
    }

    /**
     * Sends a payment or a refund. The sign of total picks which one. A result counts as approved
     * only with result code 0, a ticket whose status is "0", and a response orderId equal to the
     * current order's ID.
     */
    private void _postSale(final double total){
        // Kept in job so a later verification can cancel this task.
        job = mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                try {

                    // Init succeeds only on result code 1000, unlike the sale's success code of 0.
                    if(!inited){
                        // Cancels a call left over from an earlier task before reusing the field.
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        apiCall =  mApi.init(JSON.toJSONString(new User()));
                        Response<String> response = apiCall.execute();
                        try{
                            InitResponse res =  JSON.parseObject(response.body(), InitResponse.class);
                            // On failure inited stays false, so the payment step below is skipped
                            // and the next task tries init again.
                            if(res.getResultCode() != 1000){
                                showError(res.getResultMessage());

                            }else{
                                inited = true;
                            }
                        }catch(Exception ee){
                            showError("Init Failed!");
                        }
                    }

                    if(inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        // A positive total is a payment; zero or negative is a refund. For
                        // example, -12.50 becomes a refund request for an amount of 12.50.
                        if(total>0){
                            Sale sale = new Sale();
                            sale.orderId = getCurrentOrder().id+"";
                            sale.amount = BeeScale.getValue(total);
                            apiCall =  mApi.payment(JSON.toJSONString(sale));
                        }else{
                            Refund refund = new Refund();
                            refund.orderId = getCurrentOrder().id+"";
                            refund.amount = Math.abs(BeeScale.getValue(total));

                            // Set from the refund dialog through continueRefund.
                            refund.transactionId = txID;
                            apiCall =  mApi.refund(JSON.toJSONString(refund));
                        }

                        Response<String> response = apiCall.execute();
                        try{
                            SaleResponse res =  JSON.parseObject(response.body(), SaleResponse.class);
                            Order currentOrder = ePOSApplication.getCurrentOrder();
                            if(res.getResultCode() == 0 && res.getTicket()!=null && res.getTicket().getStatus().equalsIgnoreCase("0")){
                                // Protects against tendering a response that belongs to another
                                // order; a mismatch only shows an error and adds no tender.
                                if(res.orderId.equalsIgnoreCase(currentOrder.id+"")) {
                                    finishSale(response.body(), res.getTicket());
                                    // When the terminal is also the receipt printer, it prints the
                                    // order too.
                                    if(NCSUtils.isTPVPrinter()){
                                        printOrder(currentOrder);
                                    }
                                    // In local mode the reprint request is queued behind this task
                                    // on the same executor; otherwise a receipt built from the
                                    // response is queued on the app's printer.
                                    if (ePOSApplication.PRINT_CARD_RECIEPT) {
                                        if(isLocal){
                                            _postLastTicket();
                                        }else {
                                            HardwareManager.getHM(ePOSApplication.context).addJob(TPVTicket.getToPrint(res));
                                        }

                                    }

                                }else{
                                    showError("Order ID not matched!");
                                }

                            }else{
                                showError(res.getResultMessage());
                            }
                        }catch(Exception ee){
                            showError("Payment Failed!");
                        }
                    }

                }catch(Exception ee){
                    showError("Payment Failed!");

                }
            }
        });

    }

    /**
     * Formats the order with OrderPrinter and sends the text to the terminal's print request.
     */
    public void printOrder(Order order){
        String str =  OrderPrinter.getPrintData(order);
        Log.e("TPV", "send order "+str);
        _postPrinting(str);
    }

    /**
     * Sends text that is already formatted straight to the terminal printer.
     */
    public void printReport(String str){
        _postPrinting(str);
    }
    /**
     * Fetches a terminal report. "XBAL" (any case) asks for details and any other value asks for
     * closure. The parsed ReportRoot is queued on the hardware manager. The future is not kept, so
     * verification never cancels it.
     */
    private void _postReport(final String _xorz){
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                try {

                    if(!inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        apiCall =  mApi.init(JSON.toJSONString(new User()));
                        Response<String> response = apiCall.execute();
                        try{
                            InitResponse res =  JSON.parseObject(response.body(), InitResponse.class);
                            if(res.getResultCode() != 1000){
                                showError(res.getResultMessage());

                            }else{
                                inited = true;
                            }
                        }catch(Exception ee){
                            showError("Init Failed!");
                        }
                    }

                    if(inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        Log.e("TPV", "checking "+_xorz);
                        if(_xorz.equalsIgnoreCase("XBAL")){
                            apiCall =  mApi.details();
                        }else{
                            apiCall =  mApi.closure();
                        }
                        Response<String> response = apiCall.execute();
                        try{
                            Log.e("TPV", _xorz+" "+ response.body());
                            ReportRoot root = JSON.parseObject(response.body(), ReportRoot.class);
                            // The hardware manager job prints the parsed report.
                            HardwareManager.getHM(ePOSApplication.context).addJob(root);
                        }catch(Exception ee){
                            Log.e("TPV", "report root error "+ ee.getMessage());
                            showError("Report Failed!");
                        }
                    }

                }catch(Exception ee){
                    Log.e("TPV", "report root error "+ ee.getMessage());

                }
            }
        });
    }

    /**
     * The amount is compared as a whole number of cents built from the posted total, rounded to
     * the nearest cent. For example, 12.00 becomes "1200" and 12.50 becomes "1250". The txID argument is the
     * order ID from the response, not a card transaction ID.
     */
    private boolean isTxMatched(String amount, double totalPost, String txID, long orderID){
        // Math.round yields a long, so the string has no decimal point, and Math.abs drops the
        // refund sign: -8.25 gives 825 and the string "825".
        String postStr = Math.round(Math.abs(totalPost)*100)+"";
        Log.e("TPV", "postStr "+postStr+"  amount "+amount+" "+txID+" posting "+orderID);
        if(!amount.equalsIgnoreCase(postStr)){
            return false;
        }
        // Both amount and order ID must match; either mismatch rejects the transaction.
        return txID.equalsIgnoreCase(orderID+"");
    }
    /**
     * Asks the terminal for its last transaction to settle a payment whose outcome is unknown. An
     * approved result matched on amount and order ID is tendered, logged to a file and its receipt
     * printed, but the order itself is not sent to the terminal printer.
     */
    private void _postVerify(){
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // cancel(true) interrupts the sale task if it is still running.
                    if(job!=null && !job.isDone() && !job.isCancelled()){
                        job.cancel(true);
                    }
                    // The progress indicator is hidden once the response arrives, or by showError
                    // on failure.
                    UIManager.showProgressInUI();
                    if(!inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        apiCall =  mApi.init(JSON.toJSONString(new User()));
                        Response<String> response = apiCall.execute();
                        try{
                            InitResponse res =  JSON.parseObject(response.body(), InitResponse.class);
                            if(res.getResultCode() != 1000){
                                showError(res.getResultMessage());

                            }else{
                                inited = true;
                            }
                        }catch(Exception ee){
                            showError("Init Failed!");
                        }
                    }

                    if(inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        apiCall =  mApi.last();
                        try{
                            Response<String> response = apiCall.execute();
                            SaleResponse res =  JSON.parseObject(response.body(), SaleResponse.class);
                            Order currentOrder = ePOSApplication.getCurrentOrder();
                            // Logs only when a response object was parsed.
                            if(res!=null){
                                Log.e("TPV", " verify "+res.orderId+" "+res.resultCode+" amt "+
                                        res.getTicket().getAmount()+" posting "+currentOrder.id);
                            }

                            UIManager.hideProgressInUI();
                            if(res!=null && res.getResultCode() == 0 && res.getTicket()!=null && res.getTicket().getStatus().equalsIgnoreCase("0")){
                                // The amount is checked against postTotal rather than the order
                                // balance, so the check stays valid after split or exchanged
                                // amounts.
                                if(isTxMatched(res.getTicket().getAmount(), postTotal, res.orderId, currentOrder.id)){
                                    finishSale(response.body(), res.getTicket());
                                    // Keeps the raw verified response in the working folder as a
                                    // record of the sale.
                                    logTicket(currentOrder, JSON.toJSONString(res));
                                    if (ePOSApplication.PRINT_CARD_RECIEPT) {
                                        if(isLocal){
                                            _postLastTicket();
                                        }else {
                                            HardwareManager.getHM(ePOSApplication.context).addJob(TPVTicket.getToPrint(res));
                                        }

                                    }
                                }else{
                                    showError("Verification Failed! Info Not Matched!");
                                }

                            }else{
                                showError("Verification Failed!");
                            }
                        }catch(Exception ee){
                            Log.e("TPV", "verify error "+ ee.getMessage());
                            showError("Verification Failed!");
                        }
                    }

                }catch(Exception ee){
                    showError("Verification Failed!");
                }
            }
        });
    }
    /**
     * Sends text to the terminal's print request and ignores the response. Any failure shows a
     * 10-second alert with the exception message.
     */
    private void _postPrinting(final String _body){
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                try {

                    if(!inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        apiCall =  mApi.init(JSON.toJSONString(new User()));
                        Response<String> response = apiCall.execute();
                        try{
                            InitResponse res =  JSON.parseObject(response.body(), InitResponse.class);
                            if(res.getResultCode() != 1000){
                                showError(res.getResultMessage());

                            }else{
                                inited = true;
                            }
                        }catch(Exception ee){
                            showError("Init Failed!");
                        }
                    }

                    if(inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        apiCall =  mApi.print(_body);
                        apiCall.execute();


                    }

                }catch(Exception ee){
                    UIManager.alertUI( ee.getMessage(), 10000, false);

                }
            }
        });
    }
    /**
     * Asks the terminal to print its last ticket again. The response and any error are both
     * discarded.
     */
    private void _postLastTicket(){
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                try {

                    if(!inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        apiCall =  mApi.init(JSON.toJSONString(new User()));
                        Response<String> response = apiCall.execute();
                        try{
                            InitResponse res =  JSON.parseObject(response.body(), InitResponse.class);
                            if(res.getResultCode() != 1000){
                                showError(res.getResultMessage());

                            }else{
                                inited = true;
                            }
                        }catch(Exception ee){
                            showError("Init Failed!");
                        }
                    }

                    if(inited){
                        if(apiCall!=null){
                            apiCall.cancel();
                            apiCall = null;
                        }
                        apiCall =  mApi.lastPrint();
                        apiCall.execute();

                    }

                }catch(Exception ee){

                }
            }
        });
    }
    /**
     * Runs after the refund ID is entered. It opens the processing dialog and submits the refund
     * with the negative postTotal already computed by postSale.
     */
    private void continueRefund(String _txID){
        this.txID = _txID;
        setupSalesDialog(ePOSApplication.currentActivity);
        _postSale(postTotal);

    }
    /**
     * Refund prompt with a large numeric field. OK passes the text to continueRefund. Cancel only
     * closes the prompt, and lastFailedID stays set to this order by postSale.
     */
    private void showInputTXIDDialog(){
        ScreenShowActivity activity = (ScreenShowActivity)ePOSApplication.currentActivity;

        // Clears the ID from any earlier refund before a new one is typed.
        txID = "";
        final EditText taskEditText = new EditText(activity);
        // Brings up a number keypad and accepts only digits.
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        taskEditText.setTextSize(30);

        ViewGroup group = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin =50;
        lp.rightMargin = 200;

        taskEditText.setLayoutParams(lp);

        group.addView(taskEditText);

        ViewGroup group1 = new FrameLayout(activity);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin =50;
        lp1.leftMargin =50;

        TextView titleTextView = new TextView(activity);
        titleTextView.setTextSize(30);
        titleTextView.setText("Input transaction ID to refund");
        titleTextView.setLayoutParams(lp1);
        group1.addView(titleTextView);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(group1)
                .setView(group)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try{
                            txID = taskEditText.getText().toString();
                            continueRefund(txID);
                        }catch(Exception ee){
                            ee.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        // Resizes the window so the soft keyboard does not cover the input field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog buttons exist only once it is shown, so their text size is set in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(30);
            }
        });
        dialog.show();
    }

    /**
     * Turns the negative CANCEL button into Verify while a payment is pending; tapping it queues
     * _postVerify.
     */
    private void configVerifyButton(){
        if(dialog!=null){
            cancelButton = this.dialog.getActionButton(DialogAction.NEGATIVE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setTextSize(button_font_size);
            cancelButton.setText("Verify");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _postVerify();
                }
            });
        }
    }
    /**
     * Hides the negative button but keeps its text size consistent with the other buttons.
     */
    private void disableVerify(){
        if(dialog!=null){
            cancelButton = this.dialog.getActionButton(DialogAction.NEGATIVE);
            cancelButton.setVisibility(View.INVISIBLE);
            cancelButton.setTextSize(button_font_size);
        }
    }

    /**
     * After an error, turns the negative button into CLOSE, which only dismisses the dialog.
     */
    private void configCloseButton(){
        if(dialog!=null){
            cancelButton = this.dialog.getActionButton(DialogAction.NEGATIVE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setTextSize(button_font_size);
            cancelButton.setText("CLOSE");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
    /**
     * Shows a non-cancelable processing dialog with the total. The positive and Park buttons are
     * hidden and the negative button is Verify. Fonts are 30 for content and 15 for buttons, or 20
     * and 10 in local mode.
     */
    public void setupSalesDialog(Context context) {


        int font_size = 30;
        String msg = "\n    "
                + StringUtil.centerAdjust("Processing ....\n", font_size) + "\n"
                + StringUtil.centerAdjust("Total :  "
                + ePOSApplication.currency.getDF().format(
                BeeScale.getValue(postTotal)), font_size) + "\n";
        button_font_size = 15;
        if(isLocal){
            button_font_size = 10;
            font_size = 20;
        }
        try {
            // With autoDismiss off, button taps leave the dialog open; it closes only through
            // finishSale or the CLOSE button. Not cancelable means the back button or an outside
            // touch cannot close it.
            dialog = new MaterialDialog.Builder(context)
                    .title("")
                    .content(msg)
                    .theme(Theme.LIGHT)
                    .autoDismiss(false)
                    .positiveText("")
                    .neutralText("Park")
                    .negativeText("CANCEL")
                    .cancelable(false)
                    .build();
            okButton = dialog.getActionButton(DialogAction.POSITIVE);
            okButton.setVisibility(View.INVISIBLE);
            okButton.setTextSize(button_font_size);

            parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
            parkButton.setVisibility(View.INVISIBLE);
            parkButton.setTextSize(button_font_size);
            configVerifyButton();

            dialog.getTitleView().setGravity(Gravity.RIGHT);
            dialog.getTitleView().setTextSize(font_size-5);
            dialog.getContentView().setGravity(Gravity.CENTER);
            dialog.getContentView().setTypeface(null, Typeface.BOLD);
            dialog.getContentView().setTextSize(font_size);
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Menu offered while lastFailedID is set. Position 0 verifies the last transaction, position 1
     * posts a fresh payment, and position 2 (Cancel) does nothing further. It replaces the dialog
     * field with this list dialog.
     */
    public void choosePost(final double _exchange, final Activity _context) {
        Spanned[] items = new Spanned[3];
        items[0] = Html
                .fromHtml("<big><big><big><big><b>Verify if payment go through</b><big></big></big></big>");
        items[1] = Html
                .fromHtml("<big><big><big><big><b>Post New Payment</b></big><big></big></big>");
        items[2] = Html.fromHtml("<big><big><big><big><b>Cancel" + "</b><big></big></big></big>");

        dialog = new MaterialDialog.Builder(_context).items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {

                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView,
                                            int position, CharSequence text) {
                        dialog.dismiss();
                        if(position==0){
                            _postVerify();
                        }if (position == 1) {
                            // Clearing first lets the postSale call below take the normal path
                            // instead of reopening this menu.
                            lastFailedID = 0;
                            postSale(_exchange, _context);

                        }
                    }
                }).build();
        dialog.show();
    }
    @Override
    public void postSale(double exchange, Activity _context) {
        postTotal = 0;

        Order currentOrder = ePOSApplication
                .getCurrentOrder();
        setPostTotal(exchange);

        if(lastFailedID!=0){
            choosePost(exchange, _context);
            return;
        }else{
            lastFailedID = currentOrder.id;
        }



        if(postTotal<0){
            showInputTXIDDialog();
        }else{
            setupSalesDialog(ePOSApplication.currentActivity);
            _postSale(postTotal);
        }


    }

    /**
     * ePOSApplication.qty holds the typed digits. "1250" gives 12.50 in a two-decimal currency and
     * 1250 in a zero-decimal one; text that fails to parse gives 0. An empty or too large amount
     * is replaced by the balance. The result is then multiplied by the exchange rate and rounded
     * by BeeScale.
     */
    private void setPostTotal(double exchange){
        Order currentOrder = ePOSApplication.getCurrentOrder();
        postTotal = 0;
        try {

            if (ePOSApplication.currency.getDecimal() == 0) {
                postTotal = Double.parseDouble(ePOSApplication.qty);
            } else {
                postTotal = Double.parseDouble(ePOSApplication.qty) / 100;
            }
        } catch (Exception e) {
            postTotal = 0;
        }
        // For example, a balance of 20 with "2500" typed gives 25 > 20, so 20 is posted. With a
        // balance of -5, any typed positive amount exceeds it, so -5 is posted as a refund.
        if(postTotal==0 || postTotal>currentOrder.calcBalance()){
            if(currentOrder.getStatusBit(Order.STATUS_SPLIT_PAY)){
                postTotal = SplitInputUtils.getRemainBalance();
            }else {
                postTotal = currentOrder.calcBalance();
            }

        }

        // The small threshold treats a zero or negative rate as no conversion; a rate of 1.1 turns
        // 20 into 22 before rounding.
        if (exchange > 0.00000000001) {
            postTotal = postTotal * exchange;
            postTotal = BeeScale.getValue(postTotal);
        }

    }


    /**
     * Runs on the UI thread. It clears lastFailedID, closes the processing dialog and adds a
     * tender for postTotal. A zero balance saves the order; otherwise an event refreshes the order
     * screen.
     */
    private void finishSale(final String msg, final Ticket info){
        UIManager.runUI(new Runnable() {
            @Override
            public void run() {
                lastFailedID = 0;
                final Order currentOrder = ePOSApplication
                        .getCurrentOrder();
                if(dialog!=null){
                    dialog.dismiss();
                    dialog = null;
                }
                // The tender uses the posted total, not the amount on the terminal ticket.
                setOT(msg, info, postTotal);
                if(currentOrder.isZeroBalance()){
                    new SaveOrderTask(currentOrder, ePOSApplication.employee, true).execute();
                }else {
                    EventBus.getDefault().post(new OrderUIUpdateEvent());
                }

            }
        });

    }

    /**
     * Builds the tender from the media given to init or setMedia, so media must be set before any
     * sale completes. sn joins the terminal's ticket ID, authorization, terminal ID and card
     * number into one string.
     */
    private void setOT(String msg, Ticket info, double total){
        Order currentOrder = ePOSApplication
                .getCurrentOrder();
        OrderTender ot = new OrderTender();
        ot.payID = media.recordID;
        ot.reportGroup = media.TotalsMediaID;
        ot.name = media.Name;
        ot.isTender = true;
        ot.orderTime =new Date();
        ot.termID = ePOSApplication.termID;
        ot.order = currentOrder;
        // Creates the tender list on first use.
        if(currentOrder.orderTenders==null){
            currentOrder.orderTenders = new ArrayList<OrderTender>();
        }
        ot.total = BeeScale.getValue(total);
        // The tender is added before the employee fields are filled, so it stays on the order even
        // if reading the employee fails below.
        currentOrder.orderTenders.add(ot);
        ot.response = msg;
        ot.sn =" TXID:"+info.getId()+
                "AUTH:"+info.getAuthorization()+" TID:"+info.getTerminalId()+" PAN:"+info.getCardNumber();

        ot.vendor = "TPV";
        try {
            ot.employee_id = ePOSApplication.employee.recordID;
            ot.employee_name = ePOSApplication.employee.FirstName
                    + " "
                    + ePOSApplication.employee.LastName;
            ot.orderTime = new Date();
            ot.vendor = "TPV";


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static CreditCardService4TPV getInstance() {
        if (instance == null) {
            instance = new CreditCardService4TPV();
        }
        return instance;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void forceCheck() {

    }

    @Override
    public String getLastMsg() {
        return null;
    }

    @Override
    public String getLastTotal() {
        return null;
    }

    @Override
    public void postRefund(OrderTender ot) {

    }

    @Override
    public void postState() {

    }

    @Override
    public void postVoid(OrderTender ot) {

    }

    /**
     * "LASTTICKET" (any case) reprints the terminal's last ticket; any other value is treated as a
     * report request.
     */
    @Override
    public void postXZ(String _xorz, Activity _context) {
        Log.e("TPV", "postxz "+_xorz);
        if(_xorz.equalsIgnoreCase("LASTTICKET")){
            _postLastTicket();
        }else {
            _postReport(_xorz);
        }
    }

    @Override
    public void setBGMode(boolean isBGMode) {

    }

    @Override
    public void setMedia(Media media) {
        this.media = media;
    }

    @Override
    public Media getMedia() {
        return media;
    }

    @Override
    public Order getCurrentOrder() {
        return ePOSApplication.getCurrentOrder();
    }

    @Override
    public void updateBtns(String msg1, String msg2) {

    }
    @Override
    public void init(Media media){
        this.media = media;
        File dir = new File(WORKING_FOLDER);
        if(!dir.exists()){
            dir.mkdir();
        }
    }

    /**
     * Writes one file per call, named with site, store, terminal, order ID, app version and a
     * millisecond timestamp. Write errors are printed and never reach the caller.
     */
    public void logTicket(Order order, String body){
        try {
            String ticketTime = ff.format(System.currentTimeMillis());
            String fileName =  WORKING_FOLDER + "sales-"+ ePOSApplication.WBO_SITE_NAME+"-"
                    +ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID+"-"
                    +order.id+"-"+ Version.getVersion()+"-"+ticketTime+".txt";
            FileWriter fw = new FileWriter(fileName);
            fw.append(body+"\n");
            fw.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
