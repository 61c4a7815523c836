/*
 * Drives a card payment terminal through two string queues. Requests go into inQueues: a sale
 * amount, a report type or "CANCEL". init hands inQueues and outQueues to a Lane5000 loop on its
 * own thread, while a second thread blocks on outQueues and reposts each reply to the main looper.
 * resultInUI shows each reply in the single progress dialog and, on keywords such as CLOSE,
 * FAILED, CANCEL or XZDONE, completes or rolls back the current order's last tender. Sales run
 * postSale, then confirmPostSale, then setupSalesDialog; reports run postXZ, then setupXZDialog;
 * init must run first.
 */
package me.torvilix.epos.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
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
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.jap.Lane5000;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

import org.greenrobot.eventbus.EventBus;

public class CreditCardService4JAP implements ICreditCardService {
    private static final String HEXES = "0123456789ABCDEF";

    /**
     * Requests for the terminal loop; confirmPostSale and postXZ use add, which throws
     * IllegalStateException once 1000 entries are waiting, while postCancel uses put, which blocks
     * instead.
     */
    public BlockingQueue<String> inQueues = new ArrayBlockingQueue<String>(1000);
    /**
     * Replies from the terminal loop, consumed only by handleResult in this class; each string is
     * treated as either a status message or a result keyword.
     */
    public BlockingQueue<String> outQueues = new ArrayBlockingQueue<String>(1000);
    /**
     * Cleared together with outQueues before every sale or report so that no earlier entries are
     * left over.
     */
    public BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(1000);
    public BlockingQueue<String> stateQueues = new ArrayBlockingQueue<String>(1000);

    /**
     * Last status key shown, with lastTotal as its formatted amount; both are returned through
     * getLastMsg and getLastTotal, and the result handlers overwrite them with FAILED, CANCELLED,
     * IDLE or CANCELED.
     */
    public String lastMsg = "";
    public String lastMsgWithSeconds = "";
    public String lastTotal = "";
    public int stage = 0;
    /**
     * Replaced in init by ePOSApplication.CARD_TIMEOUT, so 60 applies only before init runs.
     */
    public int TIMEOUT_COUNT = 60;
    public AtomicBoolean needCheckState = new AtomicBoolean(false);

    public AtomicBoolean isBGMode = new AtomicBoolean(false);
    /**
     * Set to false on every cancel, close and result path in this class.
     */
    public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
    public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);
    public AtomicBoolean salesMode = new AtomicBoolean(false);

    public boolean cancelNow = false;
    public boolean firstStageCancel = false;
    public Thread txThread = null;
    public boolean needSign = false;
    /**
     * Rate passed to the last confirmPostSale; a value at or below 1E-11 means no currency
     * conversion.
     */
    public double exchangeRate = 0.0d;

    private int COLOR_PROCESSING = Color.rgb(211, 107, 32);
    private int COLOR_RECALLABLE = Color.rgb(255, 0, 0);

    public String mode = "350";
    public String authCode = "";

    public String resultCode = "";
    public String extResultCode = "";
    public String requireSignature = "";
    public String slipNumber = "";

    /**
     * Digits typed into the slip number dialog before a refund is sent; postSale resets it to
     * empty first.
     */
    public String refundSlipNumber = "";

    /**
     * cardCompany, authCode and slipNumber are read by finishSale to label the tender it records.
     */
    public String cardCompany = "";
    public String ticket_authcode = "";
    public String ticket_table_23 = "";
    public String ticket_total = "";
    public boolean ticket_void = false;
    public String cashback = "";
    public String cardtotal = "";
    public String txn = "";

    /**
     * Order captured when a sale starts; the result handlers roll back or complete this order
     * rather than whatever order is current later.
     */
    public Order order = null;


    public boolean useElavon = false;
    public String ELAVON_IP = "";
    public int ELAVON_GET_STATE_PORT = 5189;
    public int ELAVON_TX_PORT = 5188;
    public int ELAVON_SETTLEMENT_PORT = 5191;

    /**
     * Amount actually sent to the terminal and shown in every dialog text, already converted when
     * an exchange rate applies.
     */
    public double ordtotal = 0.0d;

    /**
     * The one progress dialog at a time; each setup method replaces it, and dismissDialog or
     * finishSale nulls it.
     */
    MaterialDialog dialog = null;

    /**
     * Action buttons of the current dialog; releaseLeak sets all three to null, which is why
     * several handlers test them for null before use.
     */
    MDButton okButton;
    MDButton cancelButton;
    MDButton parkButton;

    public AtomicBoolean verifySignature = new AtomicBoolean(false);

    public String failMsg = "";
    public String returnStatus = "";


    /**
     * Status key to Japanese text; translateE holds the English text for the same keys; both are
     * filled by init and fall back to the raw key when a key is missing.
     */
    private HashMap<String,String> translate = new HashMap<String,String>();
    private HashMap<String,String> translateE = new HashMap<String,String>();
    /**
     * Serial device chosen in init from the media's port setting.
     */
    private String port;
    private Employee employee;
    private Media media;

    private Context mContext;
    private boolean is350;

    /**
     * Currency formatter used for every total shown or stored in lastTotal.
     */
    private DecimalFormat DFF = ePOSApplication.currency.getDF();



    public final static int TOTAL_HANDSHAKE_FAILED_RETRY = 20;

    /**
     * While true, checkCardNotWorking refuses new sales and reports; nothing in this class sets
     * it.
     */
    public AtomicBoolean isCardWorking = new AtomicBoolean(false);


    /**
     * Keeps the context for HardwareManager lookups; init still has to be called before any
     * request is posted.
     */
    public CreditCardService4JAP(Context context) {
        mContext = context;
    }

    @Override
    public void setMedia(Media m){
        this.media = m;
    }

    /**
     * Fills both translation tables, takes the card timeout, selects the serial device and starts
     * the two worker threads; each call starts a new pair of threads that keep running.
     */
    @Override
    public void init(Media m) {
        translate.put("WAIT CARD", "カードどうぞ");
        translate.put("PROCESSING", "処理中 ...");
        translate.put("CARD DETECTED", "カードが検出されました");
        translate.put("REMOVE CARD", "カードを取り出す");
        translate.put("RES_EXT_CARD_ERROR", "無効カード!");
        translate.put("RES_EXT_CARD_REMOVED", "カードを取り外しました!");

        translate.put("LASTTICKET", "再版チケット");
        translate.put("RES_EXT_CANCEL", "操作はキャンセルされました!");
        translate.put("RES_EXT_CANCEL2", "操作はキャンセルされました!");
        translate.put("RES_EXT_DECLINED", "操作が拒否されました!");
        translate.put("WAIT PIN ENTRY","暗証番号を入力してください");
        translate.put("PIN RETRY","再入力してください");
        translate.put("PIN REJECTED","暗証番号が間違っています");
        translate.put("PIN ACCEPTED","暗証番号受け入れ");
        translate.put("REQUIRE SIGNATURE", "署名する必要があります");
        translate.put("CANCEL", "操作はキャンセルされました!");

        //---

        translateE.put("WAIT CARD", "Please Present Card");
        translateE.put("PROCESSING", "Processing ...");
        translateE.put("CARD DETECTED", "Card Detected");
        translateE.put("REMOVE CARD", "Please Remove Card");
        translateE.put("RES_EXT_CARD_ERROR", "Card Error");
        translateE.put("RES_EXT_CARD_REMOVED", "Card Removed!");

        translateE.put("LASTTICKET", "Last Receipt");
        translateE.put("RES_EXT_CANCEL", "Transaction Cancelled");
        translateE.put("RES_EXT_CANCEL2", "Transaction Cancelled");
        translateE.put("RES_EXT_DECLINED", "Transaction Declined");
        translateE.put("WAIT PIN ENTRY","Please Input PIN");
        translateE.put("PIN RETRY","Input PIN again");
        translateE.put("PIN REJECTED","PIN Rejected");
        translateE.put("PIN ACCEPTED","PIN Accepted");
        translateE.put("REQUIRE SIGNATURE", "Please ask customer signature");
        translateE.put("CANCEL", "Transaction Cancelled");


        TIMEOUT_COUNT = ePOSApplication.CARD_TIMEOUT;
        media = m;

        // Port "4" (any case) or totals media 26 selects /dev/ttyS3; for example port "2" with
        // media 5 gets /dev/ttyS1.
        if("4".equalsIgnoreCase(media.getPort()) || media.TotalsMediaID==26){
            port = "/dev/ttyS3";
        }else{
            port = "/dev/ttyS1";
        }

        // The Lane5000 instance receives this service and both queues; only outQueues is read back
        // here, by handleResult.
        new Thread(new Runnable(){

            @Override
            public void run() {
                Lane5000.getInstance(CreditCardService4JAP.this).laneComm(inQueues, outQueues);
            }

        }).start();

        // handleResult never returns and catches its own exceptions, so this outer catch only logs
        // something thrown outside its loop.
        new Thread(new Runnable(){

            @Override
            public void run() {
                try{
                    handleResult();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }).start();
    }

    @Override
    public Media getMedia(){
        return media;
    }

    /**
     * Asks for a refund slip number when a sale total is negative; OK stores the typed digits in
     * refundSlipNumber and starts the sale with a rate of 1.0, while Cancel closes the dialog
     * without sending anything to the terminal.
     */
    private void showInputSlipNumberDialog(){
        final EditText taskEditText = new EditText(ePOSApplication.currentActivity);
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        taskEditText.setTextSize(30);

        ViewGroup layout = new FrameLayout(ePOSApplication.currentActivity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 50;
        layoutParams.rightMargin = 200;
        taskEditText.setLayoutParams(layoutParams);
        layout.addView(taskEditText);

        ViewGroup layout4Title = new FrameLayout(ePOSApplication.currentActivity);
        FrameLayout.LayoutParams layoutParams4Title = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams4Title.topMargin = 50;
        TextView titleView = new TextView(ePOSApplication.currentActivity);
        titleView.setTextSize(30);
        titleView.setText("    入力伝票番号 Input Slip No. ");
        titleView.setLayoutParams(layoutParams4Title);

        layout4Title.addView(titleView);

        final AlertDialog dialog = new AlertDialog.Builder(ePOSApplication.currentActivity)
                .setCustomTitle(layout4Title)
                .setView(layout)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    refundSlipNumber = taskEditText.getText().toString();
                                    // Rate 1.0 is above the 1E-11 threshold, so ordtotal goes
                                    // through BeeScale.getValue(total * 1.0) rather than being
                                    // used unconverted.
                                    confirmPostSale(1.0, ePOSApplication.currentActivity);
                                }catch(Exception e){
                                    // Any exception while starting the refund resets the global
                                    // pioAmount to 0.
                                    ePOSApplication.pioAmount = 0;
                                }
                            }
                        }).setNegativeButton("Cancel",  null)
                .create();
        // Resizes the window for the soft keyboard so the number field stays visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Dialog buttons only exist once the dialog is shown, so their text size is set in the
        // show listener.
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
     * In foreground mode, drops the last tender and turns the order into a bar tab named "CHK:"
     * plus the id right-adjusted to width 5; postSale and isFailedID recognise that prefix.
     * Background mode leaves the order untouched.
     */
    public void markFailed(){
        try{
            if(order!=null && !isBGMode.get()){
                order.clearLastTender();
                order.tabName = "CHK:"+StringUtil.rightAdjust(""+order.id, 5);
                order.orderType = new Long(me.torvilix.epos.data.Order.BAR_TAB_TYPE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void printDeclinedBox(){

    }

    private void printVoidBox(){

    }

    public void addTotal(double totalNum){

    }

    /**
     * "TO" only clears globalCardProcceed. Any other type is sent only when the terminal is free;
     * inQueues is not cleared first, so the type is queued behind any earlier request.
     */
    @Override
    public void postXZ(String type, Activity context){
        if("TO".equalsIgnoreCase(type)){
            globalCardProcceed.set(false);
            return;
        }

        if(!checkCardNotWorking()){
            return;
        }

        salesMode.set(false);
        employee = ePOSApplication.employee;
        setBtnTouch(true);
        isBGMode.set(false);
        outQueues.clear();
        txQueues.clear();
        inQueues.add(type);
        salesMode.set(false);
        setupXZDialog(type, context);
    }

    /**
     * Reports a CHK-tagged current order as failed once: the first check records its id in
     * lastFailedID, so the next check of the same order returns false. An order without an id is
     * never failed.
     */
    public boolean isFailedID(){
        Order o = ePOSApplication.getCurrentOrder();
        Long id = o.id;
        if(id==null) return false;
        if(ePOSApplication.lastFailedID==id){
            return false;
        }
        String t = o.tabName;
        if(t!=null && t.startsWith("CHK")){
            ePOSApplication.lastFailedID = o.id;
            return true;
        }
        return false;
    }

    /**
     * Orders already tagged CHK are retried straight away even if negative; other negative totals
     * first ask for a slip number, which then runs with a rate of 1.0 instead of exchangeRate.
     */
    @Override
    public void postSale(final double exchangeRate, final Activity context){
        if(checkCardNotWorking()){
            order = ePOSApplication.getCurrentOrder();
            String t = order.tabName;
            if(t!=null && t.startsWith("CHK")){
                confirmPostSale(exchangeRate, context);
            }else{
                if(ePOSApplication.getCurrentOrder().getTotal() < 0){
                    refundSlipNumber = "";
                    showInputSlipNumberDialog();
                }else {
                    confirmPostSale(exchangeRate, context);
                }
            }
        }
    }

    /**
     * Computes the amount from the order's last tender, refuses zero, resets flags and queues,
     * then sends the amount as text, for example 1500.0 becomes "1500.0". Any exception is
     * swallowed with no message, leaving the dialog unchanged.
     */
    public void confirmPostSale(final double exchangeRate, final Activity context){
        try{
            // is350 is true only for media service type 1.
            is350 = media.ServiceType == 1;

            lastMsg = "";
            lastMsgWithSeconds = "";

            salesMode.set(true);
            employee = ePOSApplication.employee;

            isBGMode.set(false);
            final Order order = ePOSApplication.getCurrentOrder();
            CreditCardService4JAP.this.order = order;
            order.remark = media.Name;
            CreditCardService4JAP.this.exchangeRate = exchangeRate;
            ordtotal = order.getLastTenderTotal();
            Log.e("TESTCARD", "getting "+ordtotal);
            // For example a tender of 10 at rate 150 gives BeeScale.getValue(1500.0); a rate of 0
            // leaves the tender total as it is.
            if(exchangeRate>1E-11){
                ordtotal = BeeScale.getValue(ordtotal*exchangeRate);
            }
            // Zero can come from an empty last tender or from rounding after conversion; the
            // tender is removed so the order is not left with a zero payment.
            if(ordtotal==0){
                order.clearLastTender();
                VibrateUtil.vibrate(400);
                Alerter.create(ePOSApplication.currentActivity)
                        .setTitle("ゼロ支払いはできません!")
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();
                return;
            }

            verifySignature.set(false);
            needCheckState.set(true);

            // All three queues are cleared before the amount is added so the terminal loop sees
            // only this sale and handleResult gets no reply from an earlier one.
            inQueues.clear();
            outQueues.clear();
            txQueues.clear();

            inQueues.add(ordtotal+"");
            setupSalesDialog(context);
        }catch(Exception e){
        }
    }

    private void setBtnTouch(boolean isTouched){

    }

    @Override
    public void postVoid(OrderTender ot){

    }

    @Override
    public void postRefund(OrderTender ot){

    }

    @Override
    public void postState(){

    }

    @Override
    public Order getCurrentOrder(){
        return order;
    }

    /**
     * Returns true when the terminal is free; when isCardWorking is set it vibrates, shows a red
     * alert and returns false, and callers then stop.
     */
    public boolean checkCardNotWorking() {
        if (isCardWorking.get()) {
            VibrateUtil.vibrate(400);
            Alerter.create(ePOSApplication.currentActivity).setTitle("端末は今忙しいです Terminal Not Ready!").setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp).show();
            return false;
        }
        return true;
    }

    @Override
    public String getLastMsg() {
        return lastMsg;
    }

    @Override
    public String getLastTotal(){
        return lastTotal;
    }

    @Override
    public void setBGMode(boolean isBG){
        isBGMode.set(isBG);
    }

    /**
     * Every outQueues reply passes through here first, so result keywords such as CLOSE also
     * appear as raw text. Empty messages and ones containing CREDIT_CARD_RECEIPT are ignored. The
     * cancel button is hidden on every call and shown again only for NOCOMM.
     */
    public void updateMessage(String msg){
        if(cancelButton!=null) cancelButton.setVisibility(View.INVISIBLE);
        if(msg.length()>0 && (!msg.contains("CREDIT_CARD_RECEIPT"))){
            String msg2 = translate.get(msg);
            String msg2E = translateE.get(msg);
            if(msg2E==null) msg2E = msg;

            if(msg2 == null){
                msg2 = msg;
            }
            // Content is the Japanese line, the English line, a blank line and the total, each
            // centred to width 30.
            String content = "\n"+StringUtil.centerAdjust(msg2, 30)+"\n"+StringUtil.centerAdjust(msg2E, 30)+"\n" +"\n"+
                    StringUtil.centerAdjust("     合計 :    "+DFF.format(ordtotal)+"円", 30);
            if(dialog!=null && dialog.isShowing()){
                dialog.setContent(content);
            }
            lastMsg = msg;
            lastTotal = "Total: "+DFF.format(ordtotal)+"円";
            if("NOCOMM".equalsIgnoreCase(msg)){
                if(cancelButton!=null) cancelButton.setVisibility(View.VISIBLE);
            }
        }
    }


    private boolean isOrderScreen() {
        return ePOSApplication.currentActivity instanceof ScreenShowActivity;
    }

    /**
     * Dismisses only while the order screen is in front, yet always posts OrderUIUpdateEvent so
     * the order view refreshes either way.
     */
    public void dismissDialog(){
        if(this.isOrderScreen()){
            try{
                releaseLeak();
                if(dialog!=null) {
                    dialog.dismiss();
                }
                dialog = null;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }

    // drops the references to the dialog's action buttons
    private void releaseLeak() {
        // After this runs all three button fields are null, even though the dialog itself stays
        // open until the caller dismisses it.
        try {
            if (dialog != null) {
                cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
                cancelButton = null;
                okButton = dialog.getActionButton(DialogAction.POSITIVE);
                okButton = null;
                parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
                parkButton = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds the sale progress dialog; its title starts as "10" until updateUISeconds replaces it
     * with the countdown. The blank positive button, revealed by result handlers as 確定, dismisses
     * and then sends CANCEL to the terminal. The 取消 negative button only closes locally and clears
     * the last tender, sending nothing to the terminal.
     */
    public void setupSalesDialog(Context mContext){
        if(dialog!=null) {
            releaseLeak();
            if(dialog!=null) dialog.dismiss();
            dialog = null;
        }

        String msg = "\n"+StringUtil.centerAdjust("処理中 ...\n", 30)+
                StringUtil.centerAdjust("Proceesing ...\n", 30)+
                "\n"+
                StringUtil.centerAdjust("        合計 :    "+DFF.format(ordtotal)+"円", 30);

        // autoDismiss is false, so each callback dismisses for itself; cancelable false blocks
        // back and outside taps.
        dialog = new MaterialDialog.Builder(mContext)
                .title("10")
                .content(msg)
                .theme(Theme.LIGHT)
                .autoDismiss(false)
                .positiveText("")
                .neutralText("Park")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dismissDialog();
                        postCancel();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        try {
                            dismissDialog();
                            globalCardProcceed.set(false);

                            ePOSApplication.getCurrentOrder().clearLastTender();

                            EventBus.getDefault().post(new OrderUIUpdateEvent());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                    }

                }).cancelable(false)
                .build();

        // OK and Park start hidden; the result handlers reveal OK, and Park is never shown here
        // while its callback does nothing.
        okButton = dialog.getActionButton(DialogAction.POSITIVE);
        okButton.setVisibility(View.INVISIBLE);
        okButton.setTextSize(25);
        parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
        parkButton.setVisibility(View.INVISIBLE);
        parkButton.setTextSize(25);
        cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setTextSize(25);
        dialog.getTitleView().setGravity(Gravity.RIGHT);
        dialog.getTitleView().setTextSize(25);
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTypeface(null,Typeface.BOLD);

        dialog.getContentView().setTextSize(40);
        dialog.show();
    }

    /**
     * Clears the proceed flag, then queues CANCEL for the terminal loop; put waits if the queue is
     * full, and an interrupt is only logged.
     */
    public void postCancel() {
        try {
            globalCardProcceed.set(false);
            inQueues.put("CANCEL");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the report progress dialog. Elavon settlement text takes precedence over the
     * type-specific texts, and an unknown type is shown as is. 閉じる closes the dialog and clears
     * the flag without sending CANCEL, so the report request stays queued.
     */
    public void setupXZDialog(String type, Context mContext){
        if(dialog!=null && dialog.isShowing() && dialog!=null){
            releaseLeak();
            dialog.dismiss();
            dialog = null;
        }

        String msg = type;
        if(useElavon){
            msg = "\nPerforming Do Settlement ...\n";
        }else if("XBAL".equalsIgnoreCase(type)){
            msg = "\nX 報告処理中...\n";
        }else if("ZBAL".equalsIgnoreCase(type)){
            msg = "\nZ 報告処理中...\n";
        }else if("EOD".equalsIgnoreCase(type)){
            msg = "\nEOD 報告処理中 ...\n";
        }else if("LASTTICKET".equalsIgnoreCase(type)){
            msg = "\n重刻処理中...\n";
        }

        dialog = new MaterialDialog.Builder(mContext)
                .title("")
                .content(msg)
                .theme(Theme.LIGHT)
                .autoDismiss(false)
                .positiveText("                  ")
                .neutralText("")
                .negativeText("閉じる")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        try{
                            Log.e("TESTCARD", "putting cancel");
                            globalCardProcceed.set(false);
                            dialog.dismiss();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                    }

                }).cancelable(false)
                .build();

        okButton = dialog.getActionButton(DialogAction.POSITIVE);
        okButton.setVisibility(View.INVISIBLE);
        okButton.setTextSize(25);

        cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setTextSize(25);
        dialog.getTitleView().setTextSize(30);
        dialog.getTitleView().setGravity(Gravity.RIGHT);
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTypeface(null,Typeface.BOLD);
        dialog.getContentView().setTextSize(40);
        dialog.show();
    }

    /**
     * Lets a non-UI thread update the countdown by posting to the main looper, where the dialog
     * can be changed.
     */
    public void updateTimeout(final int seconds) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                updateUISeconds(seconds);
            }

        });
    }

    /**
     * Shows a status as Japanese and English lines for 15 seconds with a vibration, posted to the
     * main thread; for example an unknown key "X" shows "X" on both lines.
     */
    public void showAlerter(final String _msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                String tm = translate.get(_msg);
                String tmE = translateE.get(_msg);
                if(tm==null) tm = _msg;
                if(tmE==null) tmE = _msg;

                Alerter.create(ePOSApplication.currentActivity)
                        .setTitle(tm+"\n"+tmE)
                        .setDuration(15000)
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();

                VibrateUtil
                        .vibrate(400);

            }

        });
    }

    /**
     * For example port "4" gives "9000@4".
     */
    private String getBtnKey() {
        return "9000@" + media.getPort();
    }

    /**
     * With no dialog the call throws a NullPointerException, which is caught and only logged.
     */
    public void updateUISeconds(int seconds) {
        try{
            String msg = "タイムアウト Timeout: "+seconds;
            dialog.setTitle(msg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Blocks on outQueues forever; each reply is posted separately to one main-thread looper, so
     * replies reach resultInUI in the order they were taken. An interrupt is logged and the loop
     * keeps waiting.
     */
    public void handleResult(){
        while (true) {
            try {
                final String result = outQueues.take();
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        resultInUI(result);
                    }

                });

            } catch (Exception e) {
                Log.e("TESTCARD",e.toString());
            }
        }
    }

    private void killResultThread(){
        try{
            globalCardProcceed.set(false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every check is a separate if rather than else-if, so a reply runs at most one branch only
     * because the keywords differ. CLOSE completes the sale and opens the drawer; FAILED, INVALID,
     * the two timeouts, CANCEL, NOIDLE and REJECT tag the order as a failed CHK tab; EXIT, DONE
     * and REJECT just close.
     */
    public void resultInUI(String result){
        updateMessage(result);
        if("CLOSE".equalsIgnoreCase(result)){
            this.dismissDialog();
            HardwareManager.getHM(mContext).addJob(new KickDrawer());
            killResultThread();
            // finishSale runs after dismissDialog has already nulled the dialog on the order
            // screen, so its own dismiss step only acts in other cases.
            finishSale();

        }
        if("XZDONE".equalsIgnoreCase(result)){
            handleXZDone();
            killResultThread();
        }
        if("FAILED".equalsIgnoreCase(result)){
            markFailed();
            handleFailed();
            killResultThread();
            lastMsg = "FAILED";
            lastTotal = "Total: "+DFF.format(ordtotal)+"円";
        }
        if("INVALID".equalsIgnoreCase(result)
                || "CARDTIMEOUT".equalsIgnoreCase(result)
                || "ENTERCASHTIMEOUT".equalsIgnoreCase(result)
                ){
            markFailed();
            handleNoComm(result);
            killResultThread();
            lastMsg = "FAILED";
            lastTotal = "Total: "+DFF.format(ordtotal)+"円";
        }
        if("CANCEL".equalsIgnoreCase(result)){
            markFailed();
            handleCancel();
            killResultThread();
            // Overwrites the CANCELED that handleCancel stores in background mode, so lastMsg ends
            // as CANCELLED.
            lastMsg = "CANCELLED";
            lastTotal = "Total: "+DFF.format(ordtotal)+"円";
        }
        if("NOIDLE".equalsIgnoreCase(result)){
            markFailed();
            handleNoIdle();
            killResultThread();
            lastMsg = "IDLE";
            lastTotal = "Total: "+DFF.format(ordtotal)+"円";
        }
        if("EXIT".equalsIgnoreCase(result)){
            if(order!=null){
                order.clearLastTender();
            }
            this.dismissDialog();
            killResultThread();
        }
        if("DONE".equalsIgnoreCase(result)){
            this.dismissDialog();
            killResultThread();
        }
        if("REJECT".equalsIgnoreCase(result)){
            markFailed();
            if(order!=null){
                order.clearLastTender();
            }
            this.dismissDialog();
            killResultThread();
        }

    }

    @Override
    public void forceCheck() {
    }


    @Override
    public void disconnect() {
    }


    /**
     * Records the card payment. If tenders exist, the last one gets "AC:" plus authCode and " SN:"
     * plus slipNumber, for example "AC:123456 SN:0042". Otherwise a new tender for the rounded
     * balance is added. A zero balance then prints (when receipts are on and no fiscal device) and
     * saves; a non-zero balance only refreshes the UI.
     */
    public void finishSale() {
        if(isOrderScreen() && !isBGMode.get() && dialog!=null){
            releaseLeak();
            dialog.dismiss();
            dialog = null;
        }
        if(order.orderTenders.size()>0){
            OrderTender ot = order.getLastTender();

            if(authCode != null && authCode.length()>0){
                ot.sn = "AC:"+authCode;
            }

            // With a slip number but no auth code, the slip suffix is appended to whatever sn the
            // tender already had.
            if(slipNumber!=null && slipNumber.length()>0){
                ot.sn = ot.sn+" SN:"+slipNumber;
            }

            if(cardCompany !=null && cardCompany.length()>0) {
                ot.name = cardCompany;
            }

        }else{
            OrderTender ot = new OrderTender();
            ot.payID = media.recordID;
            ot.reportGroup = media.TotalsMediaID;
            ot.name = media.Name;
            ot.isTender = true;
            ot.orderTime = new Date();
            ot.termID = ePOSApplication.termID;
            ot.order = order;

            if(order.orderTenders==null) order.orderTenders = new ArrayList<>();
            ot.total = BeeScale.getValue(order.getBalance());
            ot.sn = "AC:"+authCode;

            if(cardCompany !=null && cardCompany.length()>0) {
                ot.name = cardCompany;
            }

            order.orderTenders.add(ot);
        }

        if(order.isZeroBalance()){
            if(ePOSApplication.recieptOn && !ePOSApplication.hasFiscal)
                HardwareManager.getHM(mContext).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_BOTH));
            // Both branches run the same save, so background mode does not change how the order is
            // stored.
            if(isBGMode.get()){
                new SaveOrderTask(order, employee, true).execute();
            }else{
                new SaveOrderTask(order, employee, true).execute();
            }
            lastMsg = "";
            lastTotal = null;
        }else{
            EventBus.getDefault().post(new OrderUIUpdateEvent());
        }
    }

    /**
     * Switches the report dialog to its finished state; it relies on setupXZDialog having set
     * okButton, cancelButton and dialog.
     */
    public void handleXZDone() {
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setText("確定");
        String msg = "\n"+StringUtil.centerAdjust("Do Settlement Done!", 30)+"\n\n" ;
        dialog.setContent(msg);
    }


    /**
     * On the order screen in foreground mode the dialog shows the cancellation and OK becomes 確定;
     * otherwise only the tender is cleared and lastMsg and lastTotal record the cancel. Both paths
     * clear the last tender.
     */
    public void handleCancel(){
        if(isOrderScreen() && !isBGMode.get()){
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("確定");
            String msg = "\n"+StringUtil.centerAdjust("Credit Card Payment Cancelled!", 30)+"\n\n";
            if(order!=null){
                order.clearLastTender();
            }
            dialog.setContent(msg);
        }else{
            if(order!=null){
                order.clearLastTender();
            }
            lastMsg = "CANCELED";
            lastTotal = "Total: "+DFF.format(ordtotal)+"円";
        }
    }

    /**
     * Like handleCancel, but the text adds returnStatus and, when failMsg is not empty, a Reason
     * line.
     */
    public void handleFailed(){
        if(isOrderScreen() && !isBGMode.get()){
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("確定");
            String msg = "\n"+StringUtil.centerAdjust("Credit Card Payment Failed!", 30)
                    +"\n"+this.returnStatus
                    +(failMsg.length()>0?"\n Reason : "+failMsg+"\n":"")+"\n";
            if(order!=null){
                order.clearLastTender();
            }
            dialog.setContent(msg);
        }else{
            if(order!=null){
                order.clearLastTender();
            }
            lastMsg = "FAILED";
            lastTotal = "Total: "+DFF.format(ordtotal)+"円";
        }
    }

    /**
     * Maps the result keyword to a message; resultInUI passes INVALID, CARDTIMEOUT or
     * ENTERCASHTIMEOUT, and any other type leaves the message empty apart from the surrounding
     * newlines.
     */
    public void handleNoComm(String type){
        if(isOrderScreen() && !isBGMode.get()){
            if(okButton!=null){
                okButton.setVisibility(View.VISIBLE);
                okButton.setText("確定");
            }
            if(cancelButton!=null){
                cancelButton.setVisibility(View.INVISIBLE);
            }
            String m = "";
            if("NOCOMM".equalsIgnoreCase(type)){
                m = "端末が応答しません\nNo Response From Card Terminal";
            }else if("INVALID".equalsIgnoreCase(type)){
                m = "Card Terminal Respond Invalid Signal\n ";
            }else if("CARDTIMEOUT".equalsIgnoreCase(type)){
                m = "Present Card Timeout\n ";
            }else if("ENTERCASHTIMEOUT".equalsIgnoreCase(type)){
                m = "CashBack Entry Timeout\n ";
            }
            m = "\n"+m+"\n";
            if(order !=null){
                order.clearLastTender();
            }
            if(dialog!=null){
                dialog.setContent(m);
            }
        }else{
            order.clearLastTender();
            lastMsg = "CANCELED";
            lastTotal = "Total: "+DFF.format(ordtotal);
        }
    }

    /**
     * Tells the user the terminal was not idle; the foreground path labels the button OK instead
     * of 確定, and both paths clear the last tender.
     */
    public void handleNoIdle(){
        if(isOrderScreen() && !isBGMode.get()){
            if(okButton!=null){
                okButton.setVisibility(View.VISIBLE);
                okButton.setText("OK");
            }
            if(cancelButton!=null){
                cancelButton.setVisibility(View.INVISIBLE);
            }
            String m = "";

            m = "\nCreditcard Terminal Not Idle\n";
            m += "Please Retry Later\n";
            order.clearLastTender();
            if(dialog!=null){
                dialog.setContent(m);
            }
        }else{
            order.clearLastTender();
            lastMsg = "CANCELED";
            lastTotal = "Total: "+DFF.format(ordtotal)+"円";
        }
    }

    @Override
    public void updateBtns(String txt400, String txt4000) {

    }


}
