/*
 * Drives card payments on an Ingenico terminal for the current order. It works out the amount and
 * reference to send, passes command strings to _post (which subclasses fill in to reach the
 * device), and turns a completed card result into an order tender. A sale starts at postSale,
 * which either lets CreditCardUI choose or goes to confirmPostSale; that rebuilds creditCardData,
 * fills postTotal and postID, opens the sales dialog and posts the amount. The UI, command and
 * response-handler helpers receive this instance and share its public state, such as
 * creditCardData, media, changeCard and the atomic flags. processCardType picks the card media
 * from a card name, isCardTxMatched compares a result with what was posted, and finishSale records
 * the tender, prints, and saves the order once its balance reaches zero. init loads the media
 * list, the other-card fallback and the donation discount that these steps use.
 */
package me.torvilix.epos.hardware.ingenico;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.PiDisplayManager;
import me.torvilix.epos.R;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.SplitInputUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.hardware.ingenico.data.CreditCardData;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.CreditCardResult;
import me.torvilix.epos.hardware.ingenico.data.ProceedStatus;
import me.torvilix.epos.hardware.ingenico.event.TimeoutEvent;
import me.torvilix.epos.hardware.ingenico.handler.CreditCardCmd;
import me.torvilix.epos.hardware.ingenico.handler.CreditCardResonseHandler;
import me.torvilix.epos.hardware.ingenico.handler.CreditCardUI;
import me.torvilix.epos.hardware.ingenico.logger.CmdResponseLogger;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The transport methods such as _post are empty here and are meant to be overridden by a subclass;
 * the sale bookkeeping works on the shared fields below.
 */
public abstract class CreditCardService4Ingenico implements ICreditCardService{
    /**
     * Folder under external storage that init creates if missing; only the last path level is
     * made, since mkdir does not create parent folders.
     */
    private static final String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/cardticket/";
    /**
     * Terminal id text that buildOT writes after "TID:" in each tender's sn.
     */
    public static String TTID="";
    public static Future lastJob = null;


    /**
     * The constructor overwrites both counters from ePOSApplication.CARD_TIMEOUT, setting the 10X
     * value to ten times it (100 gives 1000); init resets TIMEOUT_COUNT again but leaves
     * TIMEOUT_COUNT_10X at its constructor value.
     */
    public static int TIMEOUT_COUNT=100;
    public static int TIMEOUT_COUNT_10X=0;
    /**
     * Replaced in the constructor by the IGREADFULLY setting, with 100 as the default.
     */
    public static int READFULLY_WAIT_MS=100;
    /**
     * Loaded from the CARDVERIFYSIGN setting; when true and the ticket result needs a signature,
     * finishSale prints only the customer copy of the card receipt.
     */
    public static boolean needVerifySignature =false;

    /**
     * Each instance rewrites the static timeout and setting fields, so the most recently
     * constructed service sets the values every reader of these statics sees.
     */
    public CreditCardService4Ingenico(){
        CreditCardService4Ingenico.TIMEOUT_COUNT=ePOSApplication.CARD_TIMEOUT;
        CreditCardService4Ingenico.TIMEOUT_COUNT_10X=CreditCardService4Ingenico.TIMEOUT_COUNT*10;
        // A single-thread executor runs submitted card jobs one at a time, in the order they were
        // submitted.
        cardExecutor = Executors.newSingleThreadExecutor();
        CreditCardService4Ingenico.READFULLY_WAIT_MS = SettingUtils.getInstance().getSetting("IGREADFULLY", 100l);

        creditCardUI = new CreditCardUI(this);
        creditCardData = new CreditCardData();
        creditCardCmd = new CreditCardCmd(this);
        cmdResponseLogger = new CmdResponseLogger();
        creditCardResponeHandler = new CreditCardResonseHandler(this);
        CreditCardService4Ingenico.needVerifySignature=SettingUtils.getInstance().getSetting("CARDVERIFYSIGN", false);
    }

    /**
     * Uses the order's id as the reference when it has one, otherwise the current time in
     * milliseconds, and passes the number text to StringUtil.rightAdjust with width 8 and fill
     * "0". The result is stored as postID and later compared with a response's table_23 in
     * isCardTxMatched.
     */
    public String getPostedID(){
        long postedTime=0;
        Order o = creditCardData.order;
        if(o!=null && o.id!=null){
            postedTime=o.id;
        }else{
            postedTime= System.currentTimeMillis();
        }
        return StringUtil.rightAdjust(postedTime+"",8,"0");
    }



    public Media media;
    public Media changeCard;
    public Media otherCard;
    /**
     * Card medias with TotalsMediaID above 800, filled by init and searched in list order by
     * processCardType.
     */
    private final List<Media> medias = new ArrayList<>();
    /**
     * Set by init to the last media, among all medias, whose name contains "MASTER".
     */
    public Media masterCard=null;

    //The executor
    public ExecutorService dbExecutor = null;
    public ExecutorService cardExecutor = null;

    public CreditCardData creditCardData=null;
    public CreditCardUI creditCardUI=null;
    public CreditCardCmd creditCardCmd=null;
    public CreditCardResonseHandler creditCardResponeHandler=null;
    public AtomicBoolean isCardWorking = new AtomicBoolean(false);
    /**
     * Holds a ProceedStatus value; postCancel sets it to STATUS_ABORT.
     */
    public AtomicInteger globalCardProcceed = new AtomicInteger(0);
    public int RETRY_CLOSE=3;
    public boolean cancelNow =false;
    public CmdResponseLogger cmdResponseLogger;
    String TAG="TESTCARD";
    /**
     * Discount looked up in init; while it is null, addDonation adds nothing.
     */
    private Discount donationDisc = null;


    public void logResult(String p, String entry, int i){
        cmdResponseLogger.logResult(creditCardData, p,entry, i);
    }

    /**
     * Marks the order so that a later postSale on it goes through creditCardUI.choosePost instead
     * of starting a sale directly.
     */
    public void setCardProcessed(){
        Order order = creditCardData.order;
        if(order!=null)
            order.setStatusBit(Order.STATUS_CARD_PROCESSED,true);
    }
    /**
     * The work runs on the UI thread because it shows alerts, closes the dialog and changes the
     * order. fromResponse chooses between the live response result and the result read from the
     * ticket.
     */
    public void finishSale(final boolean fromResponse){
        UIManager.runUI(new Runnable() {
            @Override
            public void run() {
                CreditCardResult cr ;
                if(fromResponse){
                    cr = creditCardData.responseResult;
                }else{
                    cr = creditCardData.ticketResult;
                }
                // Rejects a result whose auth code already appears as an "AC:" tag in a tender of
                // the current order, so one payment is not registered twice; the dialog stays open
                // and nothing is added.
                if(hadTenderAlready(cr.authCode)){
                    ePOSApplication.qty = "";
                    VibrateUtil.vibrate( 400);
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle("Card Payment Already Registered! ")
                            .setDuration(10 * 1000)
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                    return;
                }
                creditCardUI.closeDialog();

                OrderTender orderTender = buildOT(cr);
                Order o = creditCardData.order;
                // While a balance is still owed, a positive pennyAmount is booked as a donation
                // and the tender takes the result's total. Otherwise the tender is the negated
                // amount, so an amount of 5.00 on a zero or credit balance gives a tender of
                // -5.00.
                if(o.getBalance()>0) {
                    if (cr.pennyAmount>0) {
                        addDonation(o, cr.pennyAmount);
                    }
                    orderTender.total= BeeScale.getValue(cr.total);
                }else{
                    orderTender.total= BeeScale.getValue(-1*cr.amount);
                }

                // buildOT creates orderTenders when it is null, before this add.
                o.orderTenders.add(orderTender);
                PiDisplayManager.getInstance().addJob( o );
                // A partial payment stops here. The card receipt prints both copies if enabled and
                // the screen refreshes, but the order is not saved and no drawer or invoice job is
                // queued.
                if(!o.isZeroBalance()){
                    if(ePOSApplication.PRINT_CARD_RECIEPT) {
                        creditCardData.rec.print_which = CreditCardReceipt.PRINT_BOTH;
                        HardwareManager.getHM(ePOSApplication.context).addJob( creditCardData.rec);
                    }
                    EventBus.getDefault().post(new OrderUIUpdateEvent());
                    return;
                }
                // Tests ticketResult's needSign even when the tender came from responseResult.
                if(needVerifySignature && creditCardData.ticketResult.needSign){
                    Log.e("HKHK", "print card merchant ");
                    creditCardData.rec.print_which = CreditCardReceipt.PRINT_CUSTOMER;
                    HardwareManager.getHM(ePOSApplication.context).addJob( creditCardData.rec);
                }else {
                    if (ePOSApplication.PRINT_CARD_RECIEPT) {
                        creditCardData.rec.print_which = CreditCardReceipt.PRINT_BOTH;
                        HardwareManager.getHM(ePOSApplication.context).addJob(creditCardData.rec);
                    }
                }

                if(media.OpenDrawer!=null && media.OpenDrawer) HardwareManager.getHM(ePOSApplication.context).addJob(new KickDrawer());
                Log.e("TESTCARD", "reciept on "+ePOSApplication.recieptOn);
                if(ePOSApplication.recieptOn){
                    // The invoice is queued here only when neither fiscal mode is on.
                    if(!ePOSApplication.hasFiscal && !ePOSApplication.isFiskalTrust)
                        HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(o, PrintMode.PRINT_INVOICE));
                }
                // Saving comes last, after the tender and any donation are on the order.
                SaveOrderTask ss = new SaveOrderTask(o,ePOSApplication.employee, true);
                ss.execute(new Void[0]);
            }
        });
    }

    /**
     * Adds a tips-type financial line for the donated amount, named after and linked to the
     * donation discount. value stays 0 and total carries the money, so 0.35 gives a total of
     * BeeScale.getValue(0.35).
     */
    private void addDonation(Order o, double money){
        if(donationDisc!=null ){
            OrderFinancial orderFinancial = new OrderFinancial();
            orderFinancial.reportGroup=orderFinancial.payID=(donationDisc.recordID);
            orderFinancial.value=0d;
            orderFinancial.name = (donationDisc.Name);
            orderFinancial.isTender = (false);
            orderFinancial.isPercent = (false);
            orderFinancial.orderTime = (new Date());
            orderFinancial.termID = (ePOSApplication.termID);
            orderFinancial.type = (OrderFinancial.FINANCIAL_TIPS);//donation also tips
            orderFinancial.order = o;
            if(o.orderFinancials==null){
                o.orderFinancials=(new ArrayList<OrderFinancial>());
            }
            orderFinancial.total = BeeScale.getValue(money);
            o.orderFinancials.add(orderFinancial);
            // The line is already on the order here; employee details are filled inside try so
            // that a failure leaves the line without them instead of aborting.
            try{
                orderFinancial.employee_id=(ePOSApplication.employee.recordID);
                orderFinancial.employee_name=(ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName);
                orderFinancial.orderTime=(new Date());
                orderFinancial.vendor=("GROBAL");
            }catch(Exception ee){
                ee.printStackTrace();
            }
        }
    }

    /**
     * A null auth code never counts as a duplicate; the check is a substring match on the "AC:"
     * tag that buildOT writes into sn.
     */
    private boolean hadTenderAlready(String s){
        if(s==null)return false;
        for(OrderTender tender : ePOSApplication.getCurrentOrder().orderTenders){
            if(tender.sn!=null && tender.sn.contains("AC:"+s)){
                return true;
            }
        }
        return false;
    }

    /**
     * Pays to changeCard when processCardType found one, otherwise to the configured media, while
     * reportGroup always comes from media. For auth "A1", TTID "T9", card id 4, scheme 2 and slip
     * "77", sn becomes "AC:A1 TID:T9PANSCH:4,2 SN:77". Any exception is printed and the partly
     * filled tender is still returned.
     */
    public OrderTender buildOT(CreditCardResult cr){
        OrderTender ot = new OrderTender();

        try{
            Order o = creditCardData.order;
            ot.order=(o);
            ot.reportGroup = (media.TotalsMediaID);
            if(changeCard!=null){
                ot.payID=(changeCard.recordID);
                ot.name = (changeCard.Name);
            }else {
                ot.payID=(media.recordID);
                ot.name = (media.Name);
            }
            ot.isTender = (true);//it is a tender
            ot.orderTime = (new Date());

            ot.termID = (ePOSApplication.termID);
            if(o.orderTenders==null){
                o.orderTenders=(new ArrayList<OrderTender>());
            }
            if(cr.authCode!=null && cr.authCode.length()>0){
                ot.sn = "AC:"+cr.authCode+" TID:"+TTID+"PANSCH:"+cr.ticket_card_id+","+cr.ticket_sch_id;
            }
            if(cr.slipNumber!=null && cr.slipNumber.length()>0){
                ot.sn =ot.sn+ " SN:"+cr.slipNumber;
            }
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return ot;
    }

    @Override
    public void init(final Media m) {
        File f = new File(WORKING_FOLDER);
        if(!f.exists())f.mkdir();
        CreditCardService4Ingenico.TIMEOUT_COUNT=ePOSApplication.CARD_TIMEOUT;
        this.media=m;
        // Steps run in this order: timeout reset, media set, donation discount read by id 600,
        // then every media scanned.
        donationDisc = DataSource.getDiscount(600l);
        Iterator<Media> it = DataSource.getAllMedias().values().iterator();
        masterCard = null;
        while(it.hasNext()){
            Media t = it.next();
            // "MASTER" anywhere in the name counts, checked on every media whatever its
            // TotalsMediaID.
            if(t.Name.toUpperCase().contains("MASTER")){
                masterCard =t;
            }
            if(t.TotalsMediaID>800) {
                Log.e("CARDTYPE", "m "+t.Name+" "+t.TotalsMediaID);
                medias.add(t);
                // otherCard is the fallback in processCardType for unmatched card names; if no
                // media qualifies, it keeps its earlier value.
                if(t.Name.toUpperCase().startsWith("OTHER")){
                    otherCard=t;
                }
            }
        }
    }

    /**
     * Sends the check-ticket command; postXZ posts it without opening the XZ dialog.
     */
    public void postVerify() {
        postXZ(CreditCardCmd.CMD_CHECK_TICKET);
    }

    /**
     * Reads the keypad entry in ePOSApplication.qty and divides it by 100 when the currency has
     * decimals, so "1250" becomes 12.50; bad or empty input counts as 0. Zero, or more than the
     * balance, falls back to the full balance, or to the remaining split amount when split pay is
     * on. A tip_percent above zero acts as a multiplier: 20.00 with 1.10 gives
     * BeeScale.getValue(22.0).
     */
    private double getPostTotal(double tip_percent){
        Order currentOrder = creditCardData.order;
        double moneyfix = 0.0d;
        try{
            if(ePOSApplication.currency.getDecimal()==0) {
                moneyfix=(Double.parseDouble(ePOSApplication.qty));
            }else {
                moneyfix=(Double.parseDouble(ePOSApplication.qty)/100);
            }
        }catch(Exception e){
            moneyfix = 0.0d;
        }
        if(moneyfix==0d || moneyfix>currentOrder.getBalance()){
            if(currentOrder.getStatusBit(Order.STATUS_SPLIT_PAY))
                moneyfix = SplitInputUtils.getRemainBalance();
            else
                moneyfix = currentOrder.getBalance();
        }
        if(tip_percent>0.00000000001d){
            moneyfix =BeeScale.getValue(moneyfix*tip_percent);
        }
        return moneyfix;
    }

    /**
     * All three must hold: the reference matches table_23 ignoring case, the amounts agree within
     * 0.0001 after taking the absolute posted total (so a posted -5.00 matches an amount of 5.00),
     * and the auth code is non-empty and does not start with "FAILED".
     */
    public boolean isCardTxMatched(CreditCardResult responseResult) {
        boolean postIDsame = creditCardData.postID.equalsIgnoreCase(responseResult.table_23) ;
        boolean totalTheSame = Math.abs(Math.abs(creditCardData.postTotal) -responseResult.amount)<0.0001;
        boolean authCodeOK = (responseResult.authCode!=null&&responseResult.authCode.length()>0&& !responseResult.authCode.startsWith("FAILED"));
        return postIDsame && totalTheSame && authCodeOK;
    }

    /**
     * Publishes the count on EventBus for subscribers of TimeoutEvent.
     */
    public void updateTimeout(int i) {
        EventBus.getDefault().post(new TimeoutEvent(i));
    }

    /**
     * Check-ticket and report commands go out without a dialog; any other request opens the XZ
     * dialog first.
     */
    public void postXZ(final String msg) {
        if(!msg.equalsIgnoreCase(CreditCardCmd.CMD_CHECK_TICKET) &&
                !msg.equalsIgnoreCase(CreditCardCmd.CMD_REPORT)){
            creditCardUI.setupXZDialog(msg);
        }
        _post(msg);
    }

    /**
     * The reversal command is "REV" followed by the given id, so "00012345" is sent as
     * "REV00012345".
     */
    public void postRev(String id4rev) {
        _post("REV"+id4rev);
    }

    public void postLastTicket() {
        _post(CreditCardCmd.CMD_LAST_TICKET);
    }

    public void postTicketClose(){
        _post(CreditCardCmd.CMD_CLOSE_TICKET);
    }

    /**
     * The first media in medias order wins, so list order decides when several names could match;
     * names starting with "A" match an AMEX or AMERICAN prefix. A MasterCard match also sets the
     * master-card status bit. With no match, changeCard becomes otherCard, which may be null. For
     * example, "visa debit" upper-cased contains "VISA" and selects a media whose name starts with
     * "VISA".
     */
    public void processCardType(String card_prefix) {
        Order order = creditCardData.order;
        String cp = card_prefix.toUpperCase();
        changeCard=null;
        for(int i =0; i<medias.size(); i++){
            Media t = medias.get(i);
            if(t.Name.toUpperCase().startsWith("MASTER") && cp.contains("MASTER")){
                order.setStatusBit(Order.STATUS_MASTER_CARD,true);//for receipt display
                changeCard = t;
                break;
            }if(t.Name.toUpperCase().startsWith("VISA") && cp.contains("VISA")){
                changeCard = t;
                break;
            }if(t.Name.toUpperCase().startsWith("A") && (cp.contains("AMEX") || cp.contains("AMERICAN"))){
                changeCard = t;
                break;
            }
        }
        if(changeCard==null) changeCard = otherCard;
    }

    //skips STX, stops at ETX and keeps only printable ASCII bytes
    public byte[] processData(byte[] input){
        List<Byte> output = new ArrayList<Byte>();
        int onebyte=0;
        for(int i =0; i<input.length; i++){
            onebyte=input[i];
            if(onebyte==0x02)continue;
            if(onebyte==0x03)break;
            // Negative bytes are shifted up by 128 before the range test, so -96 becomes 32 and is
            // kept as a space.
            if(onebyte<0){
                onebyte=128+onebyte;
                onebyte=(byte)onebyte;
            }
            if(onebyte>=32 && onebyte<=126 ) {
                output.add(Byte.valueOf((byte) onebyte));
            }
        }
        // Copies the boxed list into a primitive array; empty input, or input that starts with
        // ETX, gives an empty array.
        Byte[] out = new Byte[output.size()];
        out = output.toArray(out);
        byte printable[] = new byte[out.length];
        for(int i=0; i<out.length; i++){
            printable[i]=out[i];
        }
        return printable;
    }


    /**
     * The abort status is stored before the cancel command is posted.
     */
    public void postCancel(){
        globalCardProcceed.set(ProceedStatus.STATUS_ABORT.status);
        _post(CreditCardCmd.CMD_CANCEL);
    }

    //start to sale
    @Override
    public void postSale(final double tip_percent, Activity activity) {
        // Checks the app's current order, since creditCardData is only rebuilt later, in
        // confirmPostSale.
        if(ePOSApplication.getCurrentOrder().getStatusBit(Order.STATUS_CARD_PROCESSED)){
            //card already processed for this order
            creditCardUI.choosePost(tip_percent, activity);
        }else {
            confirmPostSale(tip_percent);
        }
    }

    /**
     * Replaces creditCardData so no earlier result, receipt or order carries over. postTotal and
     * postID are fixed before the dialog opens, and the amount is posted as Java's double text, so
     * 12.5 becomes "12.5".
     */
    public void confirmPostSale(final double tip_percent){
        creditCardData = new CreditCardData();
        creditCardData.order=ePOSApplication.getCurrentOrder();
        creditCardData.employee=ePOSApplication.employee;

        creditCardData.postTotal = getPostTotal(tip_percent);
        String postId = getPostedID();
        creditCardData.postID= postId;
        Log.e(TAG, "postID  "+creditCardData.postID );

        creditCardUI.setupSalesDialog();
        _post(creditCardData.postTotal + "");
    }

    /* Please override the following methods */
    public void _post(String s) {
        // Blank
    }
    @Override
    public void setBGMode(boolean background) {
        // Blank
    }
    @Override
    public void disconnect() {
        // Blank
    }
    @Override
    public void postState() {
        // Blank
    }
    @Override
    public void postVoid(OrderTender orderTender) {
        // Blank
    }
    public void postRevForSignature(String s) {
        // Blank
    }

    @Override
    public void forceCheck() {
        // Blank
    }

    @Override
    public void postRefund(OrderTender orderTender) {
        //blank
    }

    @Override
    public void postXZ(String request, Activity activity) {
        creditCardUI.setupXZDialog(request);
        _post(request);
    }

    @Override
    public void setMedia(Media m) {
        media = m;
    }

    @Override
    public Media getMedia() {
        return media;
    }




    /**
     * These getters return null here; callers get null unless a subclass overrides them.
     */
    @Override
    public String getLastTotal() {
        return null;
    }
    @Override
    public String getLastMsg() {
        return null;
    }
    @Override
    public Order getCurrentOrder() {
        return null;
    }
    @Override
    public void updateBtns(String s, String t) {
        //blank
    }
}
