/*
 * Drives card payments and refunds through a terminal for the current order, and keeps that
 * order's tenders in step with the result. postSale or postRefund stores the order (and, for a
 * refund, the tender being taken back), shows a modal progress dialog, and hands the request to
 * AuthorisationRequestManager. The answer arrives in finish, which moves to the main thread and
 * routes to finishSale, finishRefund or handleFailed. The fields order, refunded and dialog carry
 * state between these steps, so a request must be posted before its answer is finished. Static
 * helpers read little-endian tag-length-value fields and merge byte arrays, and SystemLog rows
 * record results and timeouts.
 */
package me.torvilix.epos.hardware.igspain;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.SystemLog;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.hardware.igspain.data.request.AuthorisationRequestManager;
import me.torvilix.epos.hardware.igspain.data.response.AuthorisationReceiverManager;
import me.torvilix.epos.hardware.igspain.data.response.AuthorisationResponse;
import me.torvilix.epos.hardware.igspain.data.response.IdentificationData;
import me.torvilix.epos.hardware.igspain.data.response.RebateReceiverManager;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class CreditCardService4IGSP implements ICreditCardService {
    private static final String HEXES = "0123456789ABCDEF";
    private Media media;
    /**
     * Two decimals with no grouping, and a minus sign for negatives: 12.5 prints as "12.50" and -3
     * as "-3.00".
     */
    public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
    private String TAG = "TESTCARD";
    public static CreditCardService4IGSP instance ;
    /**
     * Each queue is bounded at 1000 strings: put blocks and offer returns false once it is full.
     */
    public BlockingQueue<String> inQueues = new ArrayBlockingQueue<String>(1000);
    public BlockingQueue<String> outQueues = new ArrayBlockingQueue<String>(1000);
    public BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(1000);
    public BlockingQueue<String> stateQueues = new ArrayBlockingQueue<String>(1000);
    public String lastMsg = "" ;
    public String lastMsgWithSeconds = "" ;
    public String lastTotal = "" ;
    public int stage = 0 ;
    public static final int TOTAL_HANDSHAKE_FAILED_RETRY = 20;
    public int TIMEOUT_COUNT = 60 ;
    public AtomicBoolean needCheckState = new AtomicBoolean(false);
    public AtomicBoolean isBGMode = new AtomicBoolean(false);
    public AtomicBoolean stateMode = new AtomicBoolean(false);
    public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
    public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);
    public AtomicBoolean salesMode = new AtomicBoolean(false);

    public boolean cancelNow = false ;
    public boolean firstStageCancel = false ;
    /**
     * Start time that logResult subtracts from the current time to report the elapsed seconds.
     */
    public long lasttime = System.currentTimeMillis() ;
    public Thread commportThread = null ;
    public Thread resultThread = null ;
    public Thread txThread = null ;
    public boolean needSign = false ;
    public double exchangeRate = 0.0 ;
    private int COLOR_PROCESSING = Color.rgb(211,107,32);
    private int COLOR_RECALLABLE = Color.RED ;

    private boolean is350;
    private Employee employee;
    private Context mContext;

    CreditCardReceipt rec;

    public String mode = "350";

    public String authCode="";
    public String slipNumber="";
    public String cardCompany="";

    public String ttid="";
    public String ticket_authcode="";
    public String ticket_table_23 = "";
    public String ticket_total = "" ;
    public boolean ticket_void = false;
    public String cashback ="";

    public String cardtotal = "";
    public String txn = "" ;

    public Order order = null ;
    public double ordtotal = 0 ;

    MaterialDialog dialog = null ;

    public CreditCardService4IGSP(Context context) {
        mContext = context;
    }

    @Override
    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Copies the card timeout and terminal id from the application and resets both response
     * managers; call this before the first sale or refund so that media is set for getBtnKey.
     */
    @Override
    public void init(Media media){
        TIMEOUT_COUNT = ePOSApplication.CARD_TIMEOUT;

        ttid = ePOSApplication.TID ;

        this.media = media;

        AuthorisationReceiverManager.getInstance().init();

        RebateReceiverManager.getInstance().init();
    }
    @Override
    public Media getMedia() {
        return media;
    }

    /**
     * Created on the first call, using the application context, and reused after that.
     */
    public static CreditCardService4IGSP getInstance(){
        if(instance ==null){
            instance = new CreditCardService4IGSP(ePOSApplication.context);
        }
        return instance;
    }

    /**
     * Skipped in background mode. Otherwise it strips the last tender, reopens the order and turns
     * it into a bar tab named "CHK:" plus the card id, the prefix that isFailedID later looks for.
     */
    public void markFailed(){
        try {
            if (order != null && ! isBGMode.get()) {
                order.clearLastTender();
                order.isClosed = false;
                order.tabName = "CHK:" + getIDForCard();
                order.orderType = new Long(Order.BAR_TAB_TYPE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void forceCheck(){

    }


    /**
     * Runs on the main looper because the success and failure paths touch dialogs and the order
     * screen. An unknown response code is reported as a failure. An OK code takes the refund path
     * while refunded is set and the sale path otherwise, and any other code fails with the code's
     * message.
     */
    public void finish(AuthorisationResponse response){

        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        ResultCode code = ResultManager.getInstance().getResult(response.data.responseCode);
                        if(code == null){
                            handleFailed("Failed! Unknown Error " + response.data.responseCode);
                            return;
                        }
                        if(code.isOK() && refunded != null){
                            finishRefund();
                        }else if(code.isOK()){
                            finishSale(response.identificationData);
                        }else{
                            handleFailed("Failed! " + code.getMessage());
                        }
                    }

                });




    }

    @Override
    public void postState() {

    }

    public void getReturnDetail(String returnId) {

    }

    /** the card tender that a refund or void takes back on the terminal; null for a sale */
    OrderTender refunded;

    /** a rebate of the sale that the tender holds (its sn: "txID:ID auth:CODE") */
    @Override
    public void postRefund(OrderTender refundedTender) {
        // Stored so that finish picks finishRefund and handleFailed keeps this tender on a refused
        // rebate.
        refunded = refundedTender;
        order = ePOSApplication.getCurrentOrder();
        setupSalesDialog(ePOSApplication.currentActivity);
        // Strips the leading "txID:" and the trailing " auth:..." that finishSale wrote, so
        // "txID:123 auth:ABC" sends "123" as the transaction to rebate.
        AuthorisationRequestManager.getInstance().postRebate(refundedTender.total,
                String.valueOf(refundedTender.sn).replaceAll("^txID:| auth:.*$", ""));
    }

    /**
     * A void follows the same rebate path as a refund.
     */
    @Override
    public void postVoid(OrderTender voidTender) {
        postRefund(voidTender);
    }

    /** the terminal gave the sale back: its tender comes off the order */
    private void finishRefund() {
        OrderManager.getInstance().removePayment(refunded);
        // Cleared so that a later OK response is treated as a sale again.
        refunded = null;
        dismissDialog();
        UIManager.prompt("Refund Card Payment Success!");
    }


    public void processTicket(List<LF> lines){

    }

    private void printDeclinedBox(){

    }

    private void printVoidBox(){

    }




    public boolean checkCardNotWorking(){

     return false;
    }

    public AtomicBoolean verifySignature = new AtomicBoolean(false) ;
    public String failMsg = "";
    public String returnStatus = "" ;
    public boolean verifyFailed = true ;
    public AtomicBoolean isCardWorking = new AtomicBoolean(false);

    @Override
    public void postXZ(String command, Activity context){
        UIManager.alert("Functions Not Supported!");
    }

    @Override
    public void postSale(double ordertotal,Activity context) {
        // Clearing refunded makes an OK answer go to finishSale rather than finishRefund.
        refunded = null;
        order = ePOSApplication.getCurrentOrder();
        employee = ePOSApplication.employee;
        setupSalesDialog(ePOSApplication.currentActivity);
        // The request is built from the whole current order, and the dialog is already showing
        // when the terminal starts.
        AuthorisationRequestManager.getInstance().postSales(order);

    }



    /**
     * Returns true once per order id whose tab name starts with "CHK", as markFailed sets it. That
     * id is stored in lastFailedID, so the next call for the same id returns false. An order
     * without an id never counts.
     */
    public boolean isFailedID(){
        Order order = ePOSApplication.getCurrentOrder();
        if(order.id==null)return false;
        if (ePOSApplication.lastFailedID == order.id)
            return false;
        if (order.tabName != null && order.tabName.startsWith("CHK")) {
            ePOSApplication.lastFailedID = order.id;
            return true;
        }
        return false;
    }


    private boolean isOrderScreen(){
        return ePOSApplication.currentActivity instanceof ScreenShowActivity ;
    }
    /**
     * Only touches the dialog while the order screen is showing, but always posts
     * OrderUIUpdateEvent so that order views refresh either way.
     */
    public void dismissDialog(){
        if(isOrderScreen()) {
            try {
                releaseLeak();
                if (dialog != null)
                    dialog.dismiss();
                dialog = null ;
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }

    /**
     * Leaves the three button fields null so they no longer point into the dialog being thrown
     * away.
     */
    private void releaseLeak(){

        try {

            if(dialog!=null) {
                cancelButton = (MDButton) dialog.getActionButton(DialogAction.NEGATIVE);
                cancelButton = null;
                okButton = (MDButton) dialog.getActionButton(DialogAction.POSITIVE);
                okButton = null;
                parkButton = (MDButton) dialog.getActionButton(DialogAction.NEUTRAL);
                parkButton = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Any earlier dialog is dismissed first, so only one progress dialog exists at a time.
     */
    public void setupSalesDialog(Context context){
        if(dialog != null) {
            releaseLeak();
            if(dialog != null)
                dialog.dismiss();
            dialog = null;
        }


        // The body shows ordtotal through DF, so a total of 12.5 reads "Total :    12.50".
        String content = "\n    " + StringUtil.centerAdjust("Processing ....\n", 30)+"\n";
        content += StringUtil.centerAdjust("        Total :    "+DF.format(ordtotal),30);


            // autoDismiss(false) together with cancelable(false) means the dialog closes only
            // through the button handlers or the finish and failure paths.
            dialog = new MaterialDialog.Builder(context)
                    .title("10")
                    .content(content)
                    .theme(Theme.LIGHT)
                    .autoDismiss(false)
                    .positiveText("")
                    .neutralText("Park")
                    .negativeText("CANCEL")
                    .callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            dialog.dismiss();

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                handleFailed("Cancelled");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                        }

                    })
                    .cancelable(false)
                    .build();


            // Only CANCEL starts out visible. OK and Park stay hidden until a handler such as
            // handleNoComm shows OK.
            okButton = (MDButton) dialog.getActionButton(DialogAction.POSITIVE);
            okButton.setVisibility(View.INVISIBLE);
            // Hand-held devices get smaller text on every button, the title and the body.
            if(ePOSApplication.IS_HAND_HELD)
                okButton.setTextSize(15);
            else
                okButton.setTextSize(25);

            parkButton = (MDButton) dialog.getActionButton(DialogAction.NEUTRAL);
            parkButton.setVisibility(View.INVISIBLE);
            if(ePOSApplication.IS_HAND_HELD)
                parkButton.setTextSize(15);
            else
                parkButton.setTextSize(25);

            cancelButton = (MDButton) dialog.getActionButton(DialogAction.NEGATIVE);
            cancelButton.setVisibility(View.VISIBLE);
            if(ePOSApplication.IS_HAND_HELD)
                cancelButton.setTextSize(15);
            else
                cancelButton.setTextSize(25);

            dialog.getTitleView().setGravity(Gravity.RIGHT);

            if(ePOSApplication.IS_HAND_HELD)
                dialog.getTitleView().setTextSize(15);
            else
                dialog.getTitleView().setTextSize(25);

            dialog.getContentView().setGravity(Gravity.CENTER);
            dialog.getContentView().setTypeface(null, Typeface.BOLD);
            if(ePOSApplication.IS_HAND_HELD)
                dialog.getContentView().setTextSize(20);
            else
                dialog.getContentView().setTextSize(40);


            dialog.show();

    }



    MDButton cancelButton, okButton , parkButton ;

    /**
     * observeOn moves the alert onto the main thread, so this can be called from any thread. It
     * shows a red alert and vibrates for 400 ms.
     */
    public void showAlerter(final String message){
        Observable.just(message).observeOn(AndroidSchedulers.mainThread()).subscribe(
                it -> {
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle(message)
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();

                    VibrateUtil.vibrate(400);
                }
        );
    }



    @Override
    public void setBGMode(boolean isBGMode) {
        this.isBGMode.set(isBGMode);
    }


    /**
     * A missing entry fails when the null is unboxed, and that case, like any other exception,
     * falls back to yellow.
     */
    public int getOriginalColor(){
        try {
            return ePOSApplication.colors.get(getBtnKey());
        }catch (Exception e){
            return Color.YELLOW ;
        }
    }

    /**
     * A non-null untouchable tag marks the button as not touchable. Clearing the tag restores it
     * and also removes its focus listener.
     */
    private void setBtnTouch(boolean touchable){
        Button btn = (Button) ePOSApplication.btns.get(getBtnKey());
        if(btn!=null) {
            if (touchable) {
                btn.setTag(R.string.untouchable, null);
                btn.setOnFocusChangeListener(null);
            } else {
                btn.setTag(R.string.untouchable, "");
            }
        }
    }


    private String getBtnKey(){
        // Keyed by the media's port, so media must already be set through init or setMedia.
        return "9000@"+ media.getPort() ;
    }


    @Override
    public void disconnect(){

    }
    public void finishSale(IdentificationData receipt) {

        if(dialog != null) {
            releaseLeak();
            dialog.dismiss();
        }
        dialog = null ;

        // When the order already holds a tender for this payment, only its sn is stamped with the
        // transaction and auth number, the format postRefund later parses.
        if(order.orderTenders.size() > 0){
            order.getLastTender().sn = "txID:" + receipt.transactionid+" auth:"+receipt.authNumber;
        }else{
            // With no tender yet, a new one is built from the media and takes the whole remaining
            // balance.
            OrderTender tender = new OrderTender();
            tender.payID = media.recordID ;
            tender.reportGroup = media.TotalsMediaID;
            tender.name = media.Name;
            tender.isTender = true ;
            tender.orderTime = new Date() ;
            tender.termID = ePOSApplication.termID ;
            tender.order = order ;
            if(order.orderTenders==null){
                order.orderTenders =new ArrayList<OrderTender>();
            }

            tender.total = BeeScale.getValue(order.getBalance());
            tender.sn = "txID:" + receipt.transactionid+" auth:"+receipt.authNumber;
            order.orderTenders.add(tender);


    }
    LogUtils.e(TAG, " blance " + order.getBalance());

    // A fully paid order prints an invoice only when receipts are on and there is no fiscal
    // printer, then it is saved and the background messages are cleared. A part-paid order just
    // refreshes the screen.
    if(order.isZeroBalance()){
        if(ePOSApplication.recieptOn && ! ePOSApplication.hasFiscal){
            HardwareManager.getHM(mContext).addJob(ToPrint.getToPrint( order,PrintMode.PRINT_INVOICE));
        }

        new SaveOrderTask(order, employee, true).execute();
        lastTotal = null;
        lastMsg = "";
    }else{
        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }
}



    public void handleFailed(String msg){

        dialog.dismiss();
        // The message stays on screen for 10000 ms.
        UIManager.alert(msg, 10000);
        // Reloads the current order before removing its last tender, so the tender added for this
        // payment attempt is discarded; a refused refund keeps the tender it was to take back.
        order = ePOSApplication.getCurrentOrder() ;
        if (refunded == null) order.clearLastTender();
        refunded = null;
        EventBus.getDefault().post(new OrderUIUpdateEvent());

    }

    /**
     * On the foreground order screen the dialog becomes a notice: OK is shown, CANCEL is hidden
     * and the text matches the code, while an unrecognised code leaves only blank lines. In
     * background mode it sets lastMsg and lastTotal instead, so getLastMsg and getLastTotal report
     * the cancellation.
     */
    public void handleNoComm(String msg){
        if(isOrderScreen() && !isBGMode.get()) {
            if (okButton!=null) {
                okButton.setVisibility(View.VISIBLE);
                okButton.setText("OK");
            }
            if (cancelButton!=null) {
              cancelButton.setVisibility(View.INVISIBLE);
            }
            String text = "\n";
            if(msg.equalsIgnoreCase("NOCOMM")){
                text += "Card Terminal Timeout\n\n Press CARD PAYMENT again and choose\n'Verify if payment go through'\n";
            }else if(msg.equalsIgnoreCase("INVALID")){
                text += "Card Terminal Respond Invalid Signal\n\n Press CARD PAYMENT again and choose\n'Verify if payment go through'\n";
            }else if(msg.equalsIgnoreCase("CARDTIMEOUT")){
                text += "Present Card Timeout\n ";
            }else if(msg.equalsIgnoreCase("ENTERCASHTIMEOUT")){
                text += "CashBack Entry Timeout\n ";
            }
            text += "\n";
            if(order!=null)order.clearLastTender();
            if(dialog!=null)dialog.setContent(text);
        }else{
            if(order!=null)order.clearLastTender();
            lastMsg = "CANCELED" ;
            // With ordtotal 12.5 this gives "Total: " plus the currency symbol plus "12.50".
            lastTotal = "Total: "+ ePOSApplication.currency.getSymbol()+DF.format(ordtotal);
        }
    }

    /**
     * Same two paths as handleNoComm, with a fixed message that the terminal is busy. In both
     * paths the last tender is dropped.
     */
    public void handleNoIdle(){
        if(isOrderScreen() && !isBGMode.get()) {
            if (okButton!=null) {
                okButton.setVisibility(View.VISIBLE);
                okButton.setText("OK");
            }
            if (cancelButton!=null) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
            order.clearLastTender();
            if(dialog!=null)dialog.setContent("\nCreditcard Terminal Not Idle\nPlease Retry Later\n");
        }else{
            order.clearLastTender();
            lastMsg = "CANCELED" ;
            lastTotal = "Total: "+ ePOSApplication.currency.getSymbol()+DF.format(ordtotal);
        }
    }




    @Override
    public Order getCurrentOrder() {
        return order;
    }

    @Override
    public String getLastMsg() {

        return lastMsg;
    }

    @Override
    public String getLastTotal() {

        return lastTotal;
    }

    // reads a 4-byte little-endian tag and 4-byte length at pos, then the value bytes
    public static String getValue(byte[] buffer, int pos){
        String tag = StringUtil.rightAdjust(Integer.toHexString(buffer[pos + 3]), 2, "0") +
                StringUtil.rightAdjust(Integer.toHexString(buffer[pos + 2]), 2, "0") +
                StringUtil.rightAdjust(Integer.toHexString(buffer[pos + 1]), 2, "0") +
                StringUtil.rightAdjust(Integer.toHexString(buffer[pos]), 2, "0");


        String value = "";
        int length = getLength(buffer, pos + 4);
        // Value bytes start after the 4-byte tag and the 4-byte length. A one-byte value below 31
        // is written as its decimal number, so byte 5 gives "5" rather than a control character.
        for (int i = pos + 8; i < pos + 8 + length; i++) {
            if (buffer[i] < 31 && length==1 )
                value += (int) buffer[i];
            else
                value += (char) buffer[i];
        }
        // The result is the tag hex and the value joined by ";".
        String result = tag + ";" + value ;
        Log.e("TLVTLV", "result: "+result);
        return result;
    }

    public static int getLength(byte[] buffer, int pos){

        // Each byte is read unsigned and weighted by powers of 256, little-endian; bytes
        // 0x05,0x01,0,0 give 5 + 256 = 261.
        return ((buffer[pos + 3] & 0xFF) << 24)
                | ((buffer[pos + 2] & 0xFF) << 16)
                | ((buffer[pos + 1] & 0xFF) << 8)
                | (buffer[pos] & 0xFF);
    }

    /**
     * Concatenates the arrays in argument order. An IOException from one write is printed and that
     * array is skipped.
     */
    public static byte[] byteMerger(byte[]... bytes) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (byte[] b : bytes) {
            try {
                byteArrayOutputStream.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * A voided ticket never matches. With exactly one tender, the ticket total must equal that
     * tender's total; otherwise it must equal the order balance. If the total fails to parse, the
     * error is logged and only the id and auth-code checks decide.
     */
    public boolean isCardTxMatched(){

        LogUtils.e(TAG, getIDForCard()+" match "+ticket_table_23);
        if(ticket_void){
            return false ;
        }

        try{
            Order order = ePOSApplication.getCurrentOrder();
            double tktTotal =  Double.parseDouble(ticket_total);

            if(order.orderTenders==null || order.orderTenders.size() != 1){

                if(tktTotal != order.getBalance()){
                    return false ;
                }
            }else if(order.orderTenders.get(0).total != tktTotal ){
                return false ;
            }
        }catch (Exception e){
            LogUtils.e(TAG, e.toString());
        }

        LogUtils.e(TAG, "ticket autho " + ticket_authcode);

        return getIDForCard().equals(ticket_table_23) && ticket_authcode.length() > 0;
    }

    /**
     * Uses the order's own id, or the next order id when none is assigned yet, and passes it
     * through StringUtil.rightAdjust to 8 characters with '0' fill. This string is what markFailed
     * puts in the tab name and what isCardTxMatched compares with the ticket.
     */
    public String getIDForCard(){
        long id ;

        if(order!=null && order.id != null) {
            id = order.id;
        }else {
            id = SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag()) + 1;
        }

        String idStr = "" + id ;

        return StringUtil.rightAdjust(idStr,8,"0");
    }




    private byte[] processData(byte[] chk) {// drops STX and non-printable bytes, stops at ETX
        int i = 0;
        List<Byte> prepare = new ArrayList<Byte>();
        // Bytes are scanned until the first ETX (3), and STX bytes (2) are skipped before any
        // other test.
        for (; i < chk.length; i++) {
            if (chk[i] == 2) {
                continue;
            }
            if (chk[i] == 3) {
                break;
            }
            byte b = chk[i];
            // A negative byte is shifted by 128 before the printable check, so 0xC1 (-63) becomes
            // 65, 'A', while 0x82 (-126) becomes 2 and is dropped.
            if (b < 0)
                b+=128;
            if (b < 32 || b > 126)
                continue;
            prepare.add(b);
        }
        int length = prepare.size();
        Byte[] reduce= new Byte[length];
        prepare.toArray(reduce);
        byte[] normal = new byte[length];
        // Unboxes the kept bytes into a plain array of the same length.
        for (i = 0; i < length; i++) {
            normal[i] = reduce[i];
        }

        return normal;
    }

    /**
     * Logs each byte both as read and after the same +128 shift used by processData, then logs all
     * shifted values joined with "-".
     */
    private void printData(byte[] chk) {
        String s = "" ;
        for (int i = 0; i < chk.length; i++) {
                int c = chk[i];
            Log.e(TAG,""+c);
            if(c<0)c+=128;
            Log.e(TAG,""+c);
            s+=c+"-";
        }
        Log.e(TAG,"got it "+s);
    }

    /**
     * Index of the first ETX byte (3), or 1 when there is none.
     */
    public int getEndPosition(byte[] chk){
        for (int i = 0; i < chk.length; i++) {
            if (chk[i] == 3) {
                return i ;
            }
        }
        return 1;

    }

    /**
     * Copies a, then b, then c into one new array, so lengths 2, 3 and 1 give 6 bytes.
     * Arrays.copyOf fills the tail with zeros before b and c are written over it.
     */
    public byte[] addAll(byte[] a, byte[] b, byte[] c) {
        byte[] d = Arrays.copyOf(a, a.length + b.length + c.length);
        System.arraycopy(b, 0, d, a.length, b.length);
        if(c.length >0)
            System.arraycopy(c, 0, d, a.length + b.length, c.length);
        return d ;
    }

    public byte[] addAll(byte[] a, byte[] b) {
        byte[] d = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, d, a.length, b.length);
        return d ;
    }


        private boolean ackAndWaitEOT(int wait) throws Exception {
            return true ;
    }

    private boolean waitEnqAndAck(int wait) throws Exception {
        return true ;
    }

    /**
     * XOR of every byte, each widened to int first: 0x02, 0x31, 0x03 give 0x30.
     */
    private int getLRC(byte[] data) {
        int lrc = 0 ;
        for (int i = 0; i < data.length; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    /**
     * Writes a type-500 SystemLog row with the card id, the order total and the seconds since
     * lasttime. Terminal is site-store-term, and any error is printed and ignored.
     */
    public void logResult(Order ord, String status) {
        try {

            SystemLog log = new SystemLog();
            long spend = (System.currentTimeMillis() - lasttime) / 1000;
            log.terminal = ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID ;
            log.info = "id:"+ getIDForCard()+" ttl:"+ord.getTotal(false) + " time:" + spend;
            log.result = status;
            log.logType = 500;

            log.recordTime = new Date();
            DBService.getInstance().execute(DBServiceType.UPDATE_SYSTEM_LOG, log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ;
    }

    /**
     * Like logResult but type 400, with a "TIMEOUT" prefix and no elapsed time, using the order
     * field rather than a passed-in order.
     */
    public void logTimeout(String status) {
        try {

            SystemLog log = new SystemLog();
            log.terminal = ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID ;
            log.info = "TIMEOUT id:"+ getIDForCard()+" ttl:"+order.getTotal(false);
            log.result = status;
            log.logType = 400;
            log.recordTime = new Date();
            DBService.getInstance().execute(DBServiceType.UPDATE_SYSTEM_LOG, log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ;
    }


    public void updateMessage(String m) {

    }

    @Override
    public void updateBtns(String txt, String color) {

    }

    public void addTotal(double total) {

    }

    public void updateUISeconds(int s) {

    }
}
