/*
 * Drives a card payment terminal, mostly over a serial port, turning job strings into framed
 * terminal commands and the terminal's replies into result words that update a payment dialog or a
 * background order-screen button, print receipts and add the card tender to the order. Callers
 * such as postSale, postXZ and postState put a job on inQueues. The comm thread started by init
 * takes each job, runs a byte-level handshake (write, wait for acknowledgement, read frames,
 * acknowledge them) and puts result words on outQueues. A second thread takes each result and
 * posts it to the main looper, where resultInUI dispatches it to handlers that mark the order,
 * show messages and call finishSale. init must run before any post method, because it picks the
 * port, loads the card medias and starts both threads; fields such as order, postTotal, authCode,
 * the ticket values and the dialog buttons are written on the comm thread and read on the UI
 * thread.
 */
package me.torvilix.epos.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import android_serialport_api.SerialPort;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.alibaba.fastjson.JSON;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.R;
import me.torvilix.epos.SplitInputUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.SystemLog;
import me.torvilix.epos.db.InitOrder4ScreenTask;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.data.BroadcastCode;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;
import me.torvilix.epos.hardware.ingenico.handler.ReceiptParser;
import me.torvilix.epos.hardware.jap.JapUtils;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.UIUtils;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;
import me.torvilix.epos.utils.ThreadUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance serves one terminal and one media. The post methods refuse new work through
 * checkCardNotWorking while the comm thread is inside a job, but jobs queued by normalComm itself
 * (LASTTICKET, TICKETCLOSE, REPORT) run straight after the current one.
 */
public class CreditCardService4SerialNew implements ICreditCardService {
    /**
     * Lookup table for getHex: each nibble value 0 to 15 indexes its uppercase hex digit.
     */
    private static final String HEXES = "0123456789ABCDEF";
    final private String TAG = "TESTCARD";
    /**
     * Background colour of the order-screen button while a background job counts down in
     * updateBtnsSecond.
     */
    final private int COLOR_PROCESSING = Color.rgb(211, 107,32);
    final private int COLOR_RECALLABLE = Color.RED;


    private Media media;

    /**
     * Card medias with TotalsMediaID above 800, filled by init; processCardType picks the first
     * one whose name letter matches the issuer printed on the receipt.
     */
    final private List<Media> medias = new ArrayList<Media>();
    final protected Context mContext;
    final private boolean PENNY_ON = false;

    public boolean DEBUG_INVALID = false;
    private Discount donationDisc;

    /**
     * Jobs for the comm thread: an amount string such as "12.5", or a command such as XBAL,
     * CHECKTICKET, STATE, LASTTICKET or TICKETCLOSE. The post methods use add, which throws
     * IllegalStateException once the 1000 slots are full; normalComm uses put for its follow-up
     * jobs.
     */
    public BlockingQueue<String> inQueues = new ArrayBlockingQueue<String>(1000);
    /**
     * Result words for the UI thread. Only ten fit; output drops a result rather than block the
     * comm thread when the queue is full.
     */
    public BlockingQueue<String> outQueues  = new ArrayBlockingQueue<String>(10);
    /**
     * Receives a job from tcpStateComm once the terminal reports idle; postXZ and confirmPostSale
     * clear it before queueing new work.
     */
    public BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(1000);
    public BlockingQueue<String> stateQueues = new ArrayBlockingQueue<String>(1000);

    /**
     * Last status text and total for the background button, exposed through getLastMsg and
     * getLastTotal. lastMsgWithSeconds holds the message plus total that updateBtnsSecond appends
     * under the countdown.
     */
    public String lastMsg = "";
    public String lastMsgWithSeconds = "";
    public String lastTotal = "";

    /**
     * Media picked by processCardType from the receipt's issuer line; when set, finishSale records
     * the tender under its id and name instead of this.media.
     */
    public Media changeCard = null;

    /**
     * 0 until the opening byte of a job has been acknowledged, 1 after. The dialog's Cancel button
     * reads it: at 0 it stops the job locally, at 1 it asks the operator to cancel on the terminal
     * instead. It stays 1 after a job ends until the next job resets it.
     */
    public int stage = 0;

    /**
     * Overwritten in init from the BAUDRATE preference; reConnect uses it when opening the port.
     */
    public int BAUD_RATE = 57600;

    /**
     * Seconds allowed for each wait step. The wait loops sleep 100 ms per tick and give up at
     * TIMEOUT_COUNT * 10 ticks, so 60 means about a minute per step. RETRY_CLOSE is how many
     * attempts each step makes, calling reConnect after a failed one.
     */
    public int TIMEOUT_COUNT = 60;
    public int RETRY_CLOSE = 3;

    /**
     * Keeps the TCP polling loop in tcpStateComm alive; confirmPostSale sets it and the dialog's
     * Cancel button clears it in TCP mode.
     */
    public AtomicBoolean needCheckState = new AtomicBoolean(false);
    /**
     * True while the job runs behind a button on the order screen instead of in the dialog. Most
     * UI handlers branch on it: in background mode they only store lastMsg and lastTotal, and
     * markOKed and markFailed leave the order alone.
     */
    public AtomicBoolean isBGMode = new AtomicBoolean(false);
    /**
     * Set for a STATE job so normalComm sends the "99" command and updateTimeout stays quiet; the
     * finally block in normalComm resets it after every job.
     */
    public AtomicBoolean stateMode = new AtomicBoolean(false);

    /**
     * Run flag for the current job. Every wait loop polls it; when a timeout, Cancel, Park or
     * killResultThread clears it, the loop ends and reports NOCOMM.
     */
    public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
    /**
     * Set while updateBtns edits the button, so a second call made off the order screen returns
     * early instead of editing the same button at once.
     */
    public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);
    /**
     * True only for a sale started by confirmPostSale; postXZ clears it and updateBtns ignores
     * every message while it is false.
     */
    public AtomicBoolean salesMode = new AtomicBoolean(false);

    /**
     * Order the current sale belongs to, captured from ePOSApplication when the sale is posted;
     * finishSale adds the tender to this order even if another order has become current since.
     */
    public Order order;

    public boolean cancelNow = false;

    public boolean firstStageCancel = false;

    /**
     * Reset to the current time each time normalComm sends a command.
     */
    public long lasttime = System.currentTimeMillis();

    private Employee employee;


    public Thread commportThread = null;
    public Thread txThread = null;

    /**
     * Chooses how normalComm continues after an "010" or "017" reply. confirmPostSale sets it
     * true; before the first sale it is false.
     */
    private boolean is350;
    /**
     * Set by processTicket when the merchant receipt has a line with ID 31; it forces the receipt
     * to print in normalComm.
     */
    public boolean needSign = false;

    public double exchangeRate = 0.0;
    public String mode = "350";
    /**
     * Auth code of the last transaction, from getReturnDetail's C06 or C05 marker or copied from
     * ticket_authcode. finishSale writes it into the tender's sn text and hadTenderAlready matches
     * on it.
     */
    public String authCode = "";
    public String ticket_card_id = "";
    public String slipNumber = "";
    public String cardCompany = "";

    /**
     * Terminal ID, seeded from ePOSApplication.TID and replaced from a "99" state reply or a
     * receipt line with ID 4; when the new value differs from ePOSApplication.TID it is also saved
     * through SettingsUtils.
     */
    public String ttid = "";
    /**
     * ticket_* values are filled by processTicket from the merchant receipt. ticket_table_23 holds
     * the check number printed on it, which isCardTxMatched compares with getIDForCard.
     */
    public String ticket_authcode = "",ticket_table_23="";
    public String ticket_total = "";

    public String ticket_penny_total = "";

    public String ticket_tid = "";

    public String ticket_issuer = "";

    public AtomicBoolean verifySignature = new AtomicBoolean(false);

    /**
     * Set when the merchant receipt has a line with ID 28; isCardTxMatched then always answers
     * false.
     */
    public boolean ticket_void = false;

    /**
     * Amounts in minor units as digit strings without leading zeros, from getReturnDetail or
     * isCardTxMatched; finishSale divides them by 100 for a two-decimal currency. An empty string
     * counts as 0.
     */
    public String cashback = "";
    public String cardtotal = "";
    public String pennytotal = "";

    public String txn = "";

    /**
     * Chooses tcpStateComm over normalComm on the comm thread; init sets it false before starting
     * that thread.
     */
    public boolean useElavon = false;
    public String ELAVON_IP = "";
    public int ELAVON_GET_STATE_PORT = 5189;
    public int ELAVON_TX_PORT = 5188;
    public int ELAVON_SETTLEMENT_PORT = 5191;

    /**
     * Last media whose name contains MASTER, found by init.
     */
    public Media masterCard = null;


    //return message
    public String failMsg = "";
    public String returnStatus = "";

    /**
     * When true, postSale offers the verify choice for an order flagged STATUS_VERIFY_CARD. init
     * reads the CARDVERIFY preference into it and then sets it to true.
     */
    public boolean verifyFailed = true;

    /**
     * True from the moment the comm thread takes a job until it goes back to wait for the next
     * one; checkCardNotWorking reads it.
     */
    public AtomicBoolean isCardWorking = new AtomicBoolean(false);

    private void enableCancelButton() {
    }

    /**
     * Keeps only the context; init must be called before any other method uses the port, the media
     * or the queues.
     */
    public CreditCardService4SerialNew(Context context) {
        this.mContext = context;
    }



    /**
     * Reads one tag-length-value item starting at index: a 4-byte tag printed in reverse byte
     * order as 8 hex digits, a 4-byte length read by getLength at index + 4, and the value from
     * index + 8. A one-byte value below 31 is written as its decimal number, any other byte as a
     * char. Example: bytes 04 00 08 00, 01 00 00 00, 01 give tag "00080004", length 1 and value
     * "1", so the result is "00080004;1".
     */
    public static String getValue(byte[] bytes, int index) {
        String tag = "";

        tag += StringUtil.rightAdjust(Integer.toHexString(bytes[index + 3]), 2, "0");
        tag += StringUtil.rightAdjust(Integer.toHexString(bytes[index + 2]), 2, "0");
        tag += StringUtil.rightAdjust(Integer.toHexString(bytes[index + 1]), 2, "0");
        tag += StringUtil.rightAdjust(Integer.toHexString(bytes[index]), 2, "0");

        int lenInt = getLength(bytes, index + 4);

        int valueStart = index + 8;
        int valueEnd = index + 8 + lenInt;

        String value = "";
        for(int i = valueStart; i < valueEnd; i++){
            if(bytes[i] < 31&&lenInt==1){
                value += (int)bytes[i];
            }else {
                value += (char) bytes[i];
            }
        }
        String retValue =tag + ";" + value;
        Log.e("TLVTLV","result: " +retValue);
        return retValue;
    }

    /**
     * Combines four bytes lowest first with the weights written below; for a length under 256 only
     * the first byte counts, so 1c 00 00 00 gives 28. Both TLV parsers use it to step from one
     * item to the next.
     */
    public static int getLength(byte[] bytes, int index){
        return (int) bytes[index + 3]*16*16*16*16
                +(int) bytes[index + 2]*16*16*16
                +(int) bytes[index + 1]*16*16
                +(int) bytes[index];

    }

    /**
     * Joins the arrays in argument order; tcpStateComm builds its 8-byte request header from parts
     * of 4, 2 and 2 bytes this way.
     */
    public static byte[] byteMerger(byte[]... bytes){
        ByteArrayOutputStream by = new ByteArrayOutputStream();
        for(byte[] b: bytes){
            try {
                by.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return by.toByteArray();
    }

    @Override
    public void init(Media media) {

        // The folder holds the per-ticket text files written by logTicket.
        File wd = new File(WORKING_FOLDER);
        if(!wd.exists())wd.mkdir();
        TIMEOUT_COUNT = ePOSApplication.CARD_TIMEOUT;
        ttid = ePOSApplication.TID;

        this.media = media;

        // Discount record 600 is what addDonation books pennies against; addDonation does nothing
        // when it is null.
        donationDisc = DataSource.getDiscount(600L);
        // Port "6" selects the USB ACM device, port "4" or totals media 26 the first serial port,
        // and anything else the second one.
        if(this.media.getPort().equalsIgnoreCase("6")){
            port = "/dev/ttyACM0";
        }else
        if(this.media.getPort().equalsIgnoreCase("4")||
                this.media.TotalsMediaID ==26){
            port = CreditCardService4SerialNew.PORT;
        }else{
            port = CreditCardService4SerialNew.AFT_PORT;
        }

        Log.e("HKHK","port used is " + port +" media "+this.media.recordID);

        // One pass over all medias finds the last media with MASTER in its name, collects card
        // medias above 800 and remembers the last one whose name starts with OTHER as the fallback
        // for processCardType.
        Iterator<Media> medias = DataSource.getAllMedias().values().iterator();
        masterCard = null;
        while(medias.hasNext()){
            Media m = medias.next();
            Log.e("CARDTYPE","m " + m.Name+" "+m.TotalsMediaID);
            if(m.Name.toUpperCase().contains("MASTER")){
                masterCard = m;
            }
            if(m.TotalsMediaID>800){
                Log.e("CARDTYPE","m " + m.Name+" "+m.TotalsMediaID);
                this.medias.add(m);
                if(m.Name.toUpperCase().startsWith("OTHER")) {
                    this.otherCard = m;
                }
            }
        }
        Log.e("CARDTYPE","total type : "+this.medias.size() );
        // When card receipts are switched off, the global flag is turned on but SKIP_TO_PRINTER is
        // set, so normalComm prints only the forced copies (reports, reprints, checks and
        // signature slips).
        if (!ePOSApplication.PRINT_CARD_RECIEPT ) {
            ePOSApplication.PRINT_CARD_RECIEPT = true;
            SKIP_TO_PRINTER = true;
        }
        SharedPreferences cardPrefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);

        useElavon =false;
        // A BAUDRATE preference that is not a number throws here, before either thread is started.
        BAUD_RATE = Integer.parseInt(cardPrefs.getString("BAUDRATE", "57600"));
        ELAVON_IP = cardPrefs.getString("CREDITCARDIP", "192.168.181.226");

        verifyFailed = cardPrefs.getBoolean("CARDVERIFY", true);
        TEMP = cardPrefs.getBoolean("CARDTEMP",false);
        verifyFailed = true;

        // The comm thread runs one loop for the whole life of the service; useElavon was just set
        // false, so normalComm is the loop that runs.
        commportThread  = ThreadUtils.newThread(new Runnable() {
            @Override
            public void run() {

                if(useElavon){
                    tcpStateComm();
                }else{
                    normalComm();
                }

            }
        }, CreditCardService4SerialNew.class.getName() + "COMM");
        commportThread.start();

        // Result thread: takes each result in queue order and posts it to the main looper, so
        // resultInUI always runs on the UI thread. An exception is only logged and the outer loop
        // starts taking again.
        ThreadUtils.newThread(new Runnable() {
            @Override
            public void run() {
                while (true) try {
                    while (true) {
                        final String result = outQueues.take();
                        Handler uiHandler = new Handler(Looper.getMainLooper());

                        uiHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                resultInUI(result);

                            }
                        });
                    }

                } catch (Exception e) {
                    Log.e("TESTCARD",e.toString());
                }

            }
        }, CreditCardService4SerialNew.class.getName() + "Result").start();
    }

    /**
     * Closes the input stream, the output stream and the port in separate try blocks so one
     * failing close does not stop the others, then opens a new SerialPort on port at BAUD_RATE.
     * mPort starts null, so the first stream call in a wait step throws and the catch there calls
     * this method, which is how the port first gets opened. If opening fails, mPort is not
     * replaced and the next attempt fails the same way.
     */
    public void reConnect(){
        if(mPort!=null) {
            try {
                if (mPort.getInputStream() != null) try {
                    mPort.getInputStream().close();
                    Log.e(TAG,"closing inputstream");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mPort.getOutputStream() != null) try {
                    mPort.getOutputStream().close();
                    Log.e(TAG,"closing outstream");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mPort.close();
                Log.e(TAG,"close mport");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            mPort = new SerialPort(new File(port), BAUD_RATE, 0);
            Log.e(TAG,"just open and "+ mPort.getInputStream().available());
        } catch (Exception e) {
            Log.e(TAG,"open port failed " + e);
        }
    }



    /**
     * Per job, polls the terminal's state over TCP every 200 ms until needCheckState is cleared.
     * Each poll opens a socket, sends the 8-byte request, and once a reply arrives parses it with
     * processStateTLV, sends returnStatus to the UI and closes the socket so the next pass opens a
     * fresh one. The job goes to txQueues the first time the terminal reports idle. Any exception,
     * such as a refused connection, ends the job with NOIDLE and the loop takes the next job.
     */
    public void tcpStateComm() {

        // The 8-byte request header sent on every new connection: four zero bytes, then two 2-byte
        // fields.
        byte [] cat=new byte[]{(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00};
        byte [] pid=new byte[]{(byte) 0x00,(byte) 0x02};
        byte [] llvv=new byte[]{(byte) 0x00,(byte) 0x1c};

        byte [] start=byteMerger(cat,pid,llvv);
        InputStream inputStream = null;
        OutputStream outStream= null;
        try {
            while (true) {
                String job = inQueues.take();
                needCheckState.set(true);
                try {
                    Socket socket = null;
                    boolean jobAdded = false;
                    while(true) {

                        if(needCheckState.get() == false){
                            break;
                        }
                        if (socket == null) {
                            socket = new Socket(ELAVON_IP, ELAVON_GET_STATE_PORT);
                            // Only read calls honour this 1 s limit; the loop itself polls
                            // available, which does not block.
                            socket.setSoTimeout(1000);
                            outStream = socket.getOutputStream();
                            inputStream = socket.getInputStream();
                            outStream.write(start);
                        }
                        int length = inputStream.available();
                        Log.e("TLVTLV", " state status" + length);
                        if (length > 0) {
                            byte[] readByte = new byte[length];
                            inputStream.read(readByte);
                            boolean idle = processStateTLV(readByte);
                            Log.e("TLVTLV","is idle "+idle+" jobadded "+jobAdded+" txqeues" + txQueues.size());
                            // jobAdded keeps a job from being handed over twice when the terminal
                            // stays idle across several polls.
                            if(idle&& jobAdded ==false){
                                Log.e("TLVTLV","putting " + job);
                                txQueues.put(job);
                                Log.e("TLVTLV","txqueue size " +txQueues.size());
                                jobAdded = true;
                            }
                            CreditCardService4SerialNew.this.output(returnStatus);

                            if (outStream != null){
                                try {
                                    outStream.close();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                            try {
                                inputStream.close();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            try {
                                socket.close();
                                socket = null;
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                        }



                        Thread.sleep(200);
                        Log.e("TLVTLV","status sleep");
                    }


                }catch(Exception e2){

                    Log.e("TLVTLV","why still here " + e2.getMessage());
                    CreditCardService4SerialNew.this.output("NOIDLE");

                }


            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Texts for the result code in TLV tag 0002000e, indexed by the code: index 0 means approved,
     * any other index becomes returnStatus in processTLV. A code above 15 throws inside
     * processTLV's try and leaves returnStatus empty.
     */
    String[] err2000e = new String[]{
            "Authorised & Transaction Approved ",
            "Not Authorised",
            "Not Processed – transaction failed before or during card entry",
            "Unable to authorise – transaction approved by host but declined by card",
            "Unable to process – Voice referral declined due to no referral number",
            "Unable to connect",
            "Signature Verification Failed",
            "Transaction Cancelled",
            "Invalid Password",
            "Amount exceed maximum limit",
            "Connection failure",
            "Timeout reached",
            "Invoice not found",
            "CashBack exceed maximum limit",
            "CashBack not allowed",
            "Incomplete"

    };

    /**
     * Texts for the status value in TLV tag 00080004, indexed by the value; index 1, IDLE, is the
     * one processStateTLV treats as idle.
     */
    String state80004[] = new String[]{
            "UNKNOWN",
            "IDLE",
            "BUSY",
            "CARD INSERT",
            "PIN ENTRY FIRST ATTEMPT ",
            "PIN ENTRY SECOND ATTEMPT",
            "PIN ENTRY THIRD ATTEMPT",
            "PIN ENTRY FAILED",
            "GRATUITY ENTRY",
            "AUTHORIZING",
            "COMPLETION",
            "CANCELLED",
            "AMOUNT CONFIRMATION",
            "SENDING",
            "RECEIVING",
            "UNSPECIFIED INPUT",
            "PROCESSING",
            "CARD REMOVAL",
            "PRINTING MERCHANT COPY",
            "PRINTING CUSTOMER COPY",
            "No More Paper",
            "Loyalty Option Selection",
            "Phone Entry",
            "Promo Code Entry",
            "Loyalty Member Selection",
            "Reward Offer",
            "existing account",
            "Invalid Account",
            "Link Card Payment",
            "Add Card Payment",
            "Cashback Entry",
            "Commercial Code Entry",
            "Waiting Card",
            "Waiting DCC Acceptance"
    };


    /**
     * Set by init when card receipts were switched off; normalComm then prints a receipt only when
     * it is forced.
     */
    private boolean SKIP_TO_PRINTER = false;
    /**
     * Skips the 8-byte header (its length, type and id are read only for logging) and walks the
     * items with getValue, stepping by the item's length plus 8, until the first 00080004 item,
     * whose value picks returnStatus from state80004. Example: a value of 1 gives returnStatus
     * IDLE and a true result. A status outside the table, an empty value or a negative length ends
     * the walk with false.
     */
    private boolean processStateTLV(byte[] bytes) {
        boolean isIdle = false;
        int status = 0;
        String hex = getHex(bytes);
        Log.e("TLVTLV"," hex is " + hex);


        int lengthInt = getLength(bytes, 0);
        int messageIDHex = bytes[7];
        int messageType = bytes[6];

        String messageHex = StringUtil.rightAdjust("" + messageIDHex, 2, "0");
        String messageT = StringUtil.rightAdjust("" + messageType, 2, "0");



        // Both fields are reset so text from an earlier reply never carries over.
        failMsg = "";returnStatus = "";
        int endPosition = bytes.length;
        for(int i = 8; i < endPosition; ){
            String result = getValue(bytes,i);
            String[] values = result.split(";");

            if(values[0].equalsIgnoreCase("00080004")){
                try{
                    status = Integer.parseInt(values[1]);
                    Log.e("TLVTLV","return  code is" + status);
                    if(status==1)isIdle=true;
                    returnStatus = state80004[status];

                    Log.e("TLVTLV","status return "+ status +" " +returnStatus);
                }catch(Exception e){

                }
                break;
            }
            int param_lenInt = getLength(bytes, i+4);
            i += param_lenInt + 8;
            if(param_lenInt < 0) break;
            Log.e("TLVTLV","l:idx = " + param_lenInt + ":" + i);
        }
        return isIdle;
    }

    /**
     * Walks every item of a transaction reply and returns whether it was approved. The last
     * matching item wins: a 0002003C item or a 0002000e code of 0 sets the result true, any other
     * 0002000e code sets it false and fills returnStatus from err2000e. Tag 00020034 gives
     * failMsg, blanked when it reads APPROVAL, and tag 00020015 gives authCode.
     */
    private boolean processTLV(byte[] bytes) {
        boolean isOK = false;

        String hex = getHex(bytes);
        Log.e("TLVTLV","BLEEPC hex is " + hex);


        int lengthInt = getLength(bytes, 0);
        int messageIDHex = bytes[7];
        int messageType = bytes[6];

        String messageHex = StringUtil.rightAdjust("" + messageIDHex, 2, "0");
        String messageT = StringUtil.rightAdjust("" + messageType, 2, "0");



        failMsg = "";returnStatus = "";
        int endPosition = bytes.length;
        for(int i = 8; i < endPosition; ){
            String result = getValue(bytes,i);
            String[] values = result.split(";");

            if(values[0].equalsIgnoreCase("0002000e")){

                try {
                    int code = Integer.parseInt(values[1]);
                    if(code==0)isOK=true;else{ isOK = false; returnStatus = err2000e[code];}
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if(values[0].equalsIgnoreCase("0002003C")){
                isOK = true;
            }
            if(values[0].equalsIgnoreCase("00020034")){
                failMsg = values[1];
                if(failMsg.equalsIgnoreCase("APPROVAL"))failMsg = "";
            }
            if(values[0].equalsIgnoreCase("00020015")){
                authCode = values[1];
            }
            int param_lenInt = getLength(bytes, i+4);
            i += param_lenInt + 8;
            if(param_lenInt < 0) break;
            Log.e("TLVTLV","l:idx = " + param_lenInt + ":" + i + " total " + bytes.length);
        }
        Log.e("TLVTLV","final Result is " +isOK);
        return isOK;
    }

    /**
     * Strips the serial framing from one chunk of bytes: byte 2 is skipped, byte 3 ends the chunk
     * and everything after it is dropped, and only printable bytes 32 to 126 are kept. A negative
     * byte has 128 added before that test. Example: 02 30 31 03 41 gives "01". readFully calls it
     * per chunk, so a 3 only cuts the chunk it appears in.
     */
    private byte[] processData(byte[] data) {
        List<Byte> b = new ArrayList<Byte>();

        for(int i = 0 ; i < data.length; i++){
            if(data[i] == 2){

            }else if(data[i] == 3){
                break;

            }else{

                int onebyte = data[i];
                if(onebyte < 0){
                    onebyte = 128 + onebyte;
                    onebyte = (byte)onebyte;
                }
                if(onebyte>=32&&onebyte<=126)
                b.add((byte) onebyte);

            }

        }
        Byte[] byteObject = new Byte[b.size()];
        b.toArray(byteObject);

        byte[] byteArray = new byte[b.size()];
        for(int i = 0; i < byteArray.length; i++) byteArray[i] = byteObject[i];

        return byteArray;
    }

    /**
     * Logs each byte, with 128 added to negative ones, and then the whole dash-joined line.
     */
    private void printData(byte[] data){
        String msg = "";
        for(int i = 0 ;i < data.length; i ++){
            int e = data[i];
            Log.e(TAG,""  +e);
            if(e<0){
                e = 128+e;
            }

            Log.e(TAG,""  +e);
            msg+=""+e+"-";
        }

        Log.e(TAG,"got it "+msg);
    }

    /**
     * Masking with 0xF0 and 0x0F keeps negative bytes from sign extending, so -1 becomes "FF" and
     * every byte gives exactly two digits.
     */
    private String getHex( byte [] raw ) {
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
    public static final int TOTAL_HANDSHAKE_FAILED_RETRY = 20;



    /**
     * Returns the index of the first byte 3, or 1 when the data holds none.
     */
    public int getEndPosition(byte[] data){
        for(int i = 0; i < data.length; i++){
            if(data[i] == 3)return i;
        }
        return 1;
    }

    /**
     * Turns a raw terminal message into a display code through BroadcastCode. In the dialog it
     * hides Cancel on every message, shows Park while the terminal waits for a card (PRESENT,
     * INSERT or SWIPE, when parking is enabled and TEMP is off) and hides it again on TIMEOUT. In
     * background mode it only records the code and updates the button on the order screen.
     * resultInUI calls this first for every result word.
     */
    public void updateMessage(String msg) {
        Log.e(TAG,"UPDATE MESSAGE " + msg);
        String code = BroadcastCode.getCode(msg);
        if (!isBGMode.get()) {

            if(cancelButton!=null)cancelButton.setVisibility(View.INVISIBLE);
            if (msg.contains("\"AD\"")) {
                if(cancelButton!=null)cancelButton.setVisibility(View.INVISIBLE);
            }
            if(code.contains("PRESENT")||code.contains("INSERT")||code.contains("SWIPE")){
                if(parkButton!=null&&!this.TEMP)parkButton.setVisibility((ePOSApplication.ENABLE_PARK)?View.VISIBLE:View.INVISIBLE);
            }
            if(code.contains("TIMEOUT")){
                if(parkButton!=null&&!this.TEMP)parkButton.setVisibility(View.INVISIBLE);
            }
            if (code.length() > 0) {
                // Receipt messages are skipped so they never replace the status text or lastMsg.
                if (!code.contains("CREDIT_CARD_RECEIPT")) {
                    // The code and the line "Total : 12.50" are each centred in 30 columns, with
                    // DF giving the two decimals.
                    String message = "\n" + StringUtil.centerAdjust(code, 30) +"\n\n"+ StringUtil.centerAdjust("     Total :    " + DF.format(postTotal),30);
                    if(dialog!=null&&dialog.isShowing())dialog.setContent(message);
                    lastMsg = code;
                    lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
                    updateBtns(code, lastTotal);

                }
            }
        } else {
            if (code.length() > 0) {
                if (!code.contains("CREDIT_CARD_RECEIPT")) {

                    lastMsg = code;
                    lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
                    if (this.isOrderScreen()) {
                        updateBtns(code, lastTotal);
                    }
                }
            }
        }
    }

    private boolean isOrderScreen(){
        return ePOSApplication.currentActivity instanceof ScreenShowActivity;
    }

    /**
     * Dismisses the dialog only when the order screen is showing, but always posts
     * OrderUIUpdateEvent so the order view refreshes.
     */
    public void dismissDialog(){

        if(isOrderScreen())try {
            releaseLeak();
            if(dialog!=null)dialog.dismiss();
            dialog = null;
        }catch(Exception e){
            e.printStackTrace();

        }

        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }

    /**
     * Clears okButton, cancelButton and parkButton; each fetched value is overwritten with null
     * right away. Any later handler that touches these fields has to check for null, as
     * handleNoComm and updateMessage do.
     */
    private void releaseLeak(){

        try {
            if (dialog != null) {
                cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
                cancelButton = null;
                okButton = dialog.getActionButton(DialogAction.POSITIVE);
                okButton = null;
                parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
                parkButton = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Opens the sale dialog after dismissing any earlier one. The title "10" stays until
     * updateUISeconds writes "Timeout: n", the OK button is hidden until a result handler shows
     * it, and autoDismiss is off so a button press does not close the dialog unless its callback
     * does.
     */
    public void setupSalesDialog(final Context context) {
        if(dialog!=null){
            releaseLeak();
            if(dialog!=null)dialog.dismiss();
            dialog = null;
        }
        String content =   "\n    " + StringUtil.centerAdjust("Processing ....\n", 30) + "\n"+StringUtil.centerAdjust("        Total :    " + DF.format(postTotal),30);

        dialog = new MaterialDialog.Builder(context)
                .title(("10"))
                .content(content)
                .theme(Theme.LIGHT)
                .autoDismiss(false)
                .positiveText("")
                .neutralText("Park")
                .negativeText("CANCEL")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(final MaterialDialog dialog) {
                        parkCard();
                    }

                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        // After a result handler shows OK, pressing it closes the dialog and
                        // queues NOCOMM to outQueues.
                        dialog.dismiss();
                        try {
                            output("NOCOMM");
                        }catch(Exception e
                                ){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {

                        try {
                            Log.e(TAG, "putting cancel");
                            // In TCP mode clearing needCheckState ends the polling loop. In serial
                            // mode, once the command has gone out (stage above 0) only the
                            // terminal can cancel, so the dialog asks for its cancel key; before
                            // that, clearing globalCardProcceed makes the waiting step give up and
                            // report NOCOMM.
                            if(useElavon){

                                needCheckState.set(false);
                                dialog.dismiss();
                            }else {
                                cancelButton.setVisibility(View.INVISIBLE);
                                if (stage > 0) {
                                    dialog.setContent("\n    " + StringUtil.centerAdjust("Press Cancel Button On Card Machine...", 35) + "\n"+StringUtil.centerAdjust("        Total :    " + DF.format(postTotal),30));
                                } else {
                                    globalCardProcceed.set(false);
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .cancelable(false)
                .build();
        okButton = dialog.getActionButton(DialogAction.POSITIVE);
        okButton.setVisibility(View.INVISIBLE);
        okButton.setTextSize(25);
        parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
        // In TEMP mode the Park slot becomes a visible CLOSE button, which still calls parkCard.
        if(TEMP){
            parkButton.setVisibility(View.VISIBLE);
            parkButton.setTextSize(25);
            parkButton.setText("CLOSE");
        }else {
            parkButton.setVisibility(View.INVISIBLE);
            parkButton.setTextSize(25);
        }
        cancelButton =  dialog.getActionButton(DialogAction.NEGATIVE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setTextSize(25);

        dialog.getTitleView().setGravity(Gravity.RIGHT);
        dialog.getTitleView().setTextSize(25);
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTypeface(null, Typeface.BOLD);
        dialog.getContentView().setTextSize(30);
        dialog.show();

    }

    /**
     * Posts to the main looper so it can be called from the comm thread; it shows the Park slot
     * relabelled CLOSE.
     */
    private void hideClose(boolean destroy){
        Handler uiHandler = new Handler(Looper.getMainLooper());

        uiHandler.post(new Runnable(){
            @Override
            public void run(){
                if(parkButton!=null) {
                    parkButton.setVisibility(View.VISIBLE);
                    parkButton.setText("CLOSE");
                }
            }

        });

    }

    /**
     * Park handler: drops the dialog, clears globalCardProcceed so the comm thread's wait loop
     * ends, and flags the order for verification through markFailed, so the next postSale offers
     * "Verify if payment go through". markFailed acts only when isBGMode is false.
     */
    private void parkCard(){
        if(employee==null)employee = ePOSApplication.employee;

        this.releaseLeak();
        dialog.dismiss();dialog = null;
        this.globalCardProcceed.set(false);
        ePOSApplication.getCurrentOrder();
        this.markFailed();
        EventBus.getDefault().post(new OrderUIUpdateEvent());

    }


    /**
     * Moves a running job behind the order-screen button: sets background mode, drops the dialog,
     * saves the order as parked through handleTempSave, then logs out when the job code asks for
     * it or redraws the button and reloads the order screen.
     */
    private void parkCardBackup(){

        if(employee==null)employee = ePOSApplication.employee;
        isBGMode.set(true);

        this.releaseLeak();
        dialog.dismiss();dialog = null;
        this.handleTempSave();

        if(employee.jobCode.LogoutAfterTrans!=null&&ePOSApplication.employee.jobCode.LogoutAfterTrans){
            ePOSApplication.setCurrentOrder(null);
            ePOSApplication.logout();
        }
        else{
            updateBtns(lastMsg,lastTotal);
            new InitOrder4ScreenTask(employee.recordID,true).execute();
        }
    }

    /**
     * Opens the dialog for reports, reprints and checks after dismissing any showing one. The text
     * follows the job type, and TCP mode always shows the settlement text. The positive button
     * holds blank spaces and stays hidden until handleXZDone shows OK; CLOSE clears
     * globalCardProcceed and dismisses.
     */
    public void setupXZDialog(String type,final Context context) {
        if(dialog!=null&&dialog.isShowing()&&dialog!=null){
            releaseLeak();
            dialog.dismiss();
            dialog=null;
        }

        String message = type;
        if (this.useElavon) {
            message = "\nPerforming Do Settlement ...\n";
        }else
        if(type.equalsIgnoreCase("XBAL")){
            message = "\nProcessing X Report...\n";
        }else if(type.equalsIgnoreCase("ZBAL")){
            message = "\nProcessing Z Report...\n";
        }else if(type.equalsIgnoreCase("EOD")){
            message = "\nProcessing EOD Report...\n";
        }else if(type.equalsIgnoreCase("TICKET")){
            message = "\nProcessiyng Reprint...\n";
        }




        dialog = new MaterialDialog.Builder(context)
            .title("")
            .content(message)
            .theme(Theme.LIGHT)
            .autoDismiss(false)
            .positiveText("                  ")
            .neutralText("")
            .negativeText("CLOSE")
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(final MaterialDialog dialog) {
                    super.onNeutral(dialog);
                }

                @Override
                public void onPositive(final MaterialDialog dialog) {
                    dialog.dismiss();

                }

                @Override
                public void onNegative(final MaterialDialog dialog) {

                    try {
                        Log.e(TAG, "putting cancel");
                        globalCardProcceed.set(false);
                        dialog.dismiss();

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            })
            .cancelable(false)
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
        dialog.getContentView().setTypeface(null, Typeface.BOLD);
        dialog.getContentView().setTextSize(40);
        dialog.show();

    }
    /**
     * Called about once a second for background jobs through updateUISeconds. It looks the button
     * up by media port only, unlike getBtnKey. At zero seconds the button turns red and clickable
     * with "Press To Correct"; before that it shows the countdown on the processing colour and
     * cannot be clicked.
     */
    public void updateBtnsSecond(int seconds){
        if(this.isUpdatingBtn.get()&&!this.isOrderScreen())return;
        if(!this.isBGMode.get()) {
            return;
        }
        String id = "9000@" + this.media.getPort();
        Button btn = ePOSApplication.btns.get(id);
        if (btn != null) {
            String s = employee.FirstName + " " + employee.LastName+"      TO:"+seconds+"\n";
            if(seconds<=0){
                btn.setClickable(true);
                setBtnTouch(true);
                btn.setBackgroundColor(Color.RED);
                btn.setText(s + "Press To Correct\n" + lastMsgWithSeconds);
            }else {
                btn.setClickable(false);
                setBtnTouch(false);
                btn.setText(s + lastMsgWithSeconds);
                btn.setBackgroundColor(COLOR_PROCESSING);
            }
        }
    }
    @Override
    public void updateBtns(String msg,String total) {
        if (this.isUpdatingBtn.get()&&!this.isOrderScreen())return;
        if(!this.isBGMode.get()) return;
        if(!salesMode.get())return;
        if (msg == null||msg.length()==0)return;
        LogUtils.e(TAG,"update btn "+msg);

        this.isUpdatingBtn.set(true);
        try {
            // A terminal timeout is shown as CANCEL to the operator.
            if (msg.equalsIgnoreCase("CARDTIMEOUT")) {
                msg = "CANCEL";
            }
            String id = this.getBtnKey();

            final Button btn = ePOSApplication.btns.get(id);
            final CreditCardService4SerialNew that = this;

            if (btn != null) {
                btn.clearAnimation();
                btn.setPadding(0,0,0,0);

                String s = employee.FirstName + " " + employee.LastName+"\n";
                this.lastMsgWithSeconds = msg + "\n"+total;
                btn.setText(s + lastMsgWithSeconds);
                btn.setTextColor(Color.BLACK);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The check compares record ids, so another employee on the same terminal
                        // gets a warning naming the one who started the payment.
                        if (ePOSApplication.employee.recordID == employee.recordID) {
                            long oldOrderID = 0;
                            if(order!=null&&order.id!=0 )oldOrderID = order.id;
                            if(ePOSApplication.getCurrentOrder().orderitems.size()>0&&(ePOSApplication.getCurrentOrder().id==null||ePOSApplication.getCurrentOrder().id!=oldOrderID)){
                                VibrateUtil.vibrate(400);
                                Alerter.create(ePOSApplication.currentActivity)
                                        .setTitle("Current Check is Not Empty!")
                                        .setBackgroundColorRes(R.color.material_red_600)
                                        .setIcon(R.drawable.ic_error_white_24dp)
                                        .show();

                            }else {
                                try {
                                    lastMsg = "";
                                    lastTotal = "";
                                    ePOSApplication.setCurrentOrder(order);

                                    btn.setText(media.Name);
                                    setBtnTouch(true);
                                    // The order gets a tab name from its id padded to five digits,
                                    // e.g. id 42 gives "CHK:00042"; isFailedID later recognises
                                    // such orders by this prefix.
                                    order.tabName = "CHK:" + StringUtil.rightAdjust("" + order.id, 5, "0");
                                    Drawable d = that.buildDrawable(btn.getTag(R.id.display).toString());
                                    btn.setBackground(d);
                                    btn.setOnClickListener(null);
                                    btn.setOnFocusChangeListener(null);


                                    // Leaving background mode and clearing the run flag hands the
                                    // order back to the normal screen and stops any wait loop
                                    // still running.
                                    isBGMode.set(false);
                                    globalCardProcceed.set(false);
                                    EventBus eventBus = EventBus.getDefault();
                                    eventBus.post(new OrderUIUpdateEvent());
                                }catch(Exception e){
                                    LogUtils.e(TAG,e.toString());
                                }
                            }
                        } else {
                            VibrateUtil.vibrate(400);
                            Alerter.create(ePOSApplication.currentActivity)
                                    .setTitle("Please Notify " + employee.FirstName + " " + employee.LastName)
                                    .setBackgroundColorRes(R.color.material_red_600)
                                    .setIcon(R.drawable.ic_error_white_24dp)
                                    .show();
                        }
                    }
                });


                // A finished payment restores the plain button; a failure word leaves it clickable
                // with "Press To Correct" so the operator can recall the order.
                if (msg.contains("CLOSE") || msg.contains("CHECKOK")) {
                    btn.setClickable(false);
                    btn.setOnClickListener(null);
                    setBtnTouch(true);
                    btn.setText(media.Name);

                    Drawable d = that.buildDrawable(btn.getTag(R.id.display).toString());
                    btn.setBackground(d);

                } else if (msg.contains("CANCEL") || msg.contains("CARDTIMEOUT") || msg.contains("FAILED") || msg.contains("NOCOMM") || msg.contains("EXIT") || msg.contains("IDLE")) {
                    setBtnTouch(false);
                    btn.setClickable(true);
                    btn.setText(msg + "\nPress To Correct\n" + total);

                }

                // Fades the button from full to no opacity over 300 ms and plays it twice, once
                // forward and once repeated.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(300); //You can manage the time of the blink with this parameter
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(1);
                btn.startAnimation(anim);

            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            this.isUpdatingBtn.set(false);
        }
    }

    /**
     * Called from the comm thread's wait loops, so it posts to the main looper; STATE jobs skip it
     * so a state poll never rewrites the title or the button.
     */
    public void updateTimeout(final int seconds) {
        if(stateMode.get()){
            return;
        }
        Handler uiHandler = new Handler(Looper.getMainLooper());
        final CreditCardService4SerialNew that = this;

        uiHandler.post(new Runnable(){
            @Override
            public void run(){
                that.updateUISeconds(seconds);
            }

        });
    }

    public void showAlerter(final String _msg){
        Handler uiHandler = new Handler(Looper.getMainLooper());

        uiHandler.post(new Runnable(){
            @Override
            public void run(){
                Alerter.create(ePOSApplication.currentActivity)
                        .setTitle(_msg)
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();
                VibrateUtil.vibrate(400);

            }

        });



    }

    /**
     * Pressed state shows light grey; every other state shows the bitmap named after typeID from
     * the card image folder.
     */
    private Drawable buildDrawable(String typeID){

        String url = "BITMAP/sdcard/wbo/out/"+typeID+".jpg@card";
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed},
                new ColorDrawable(Color.LTGRAY));
        states.addState(new int[] { },
                UIUtils.getBitMapDrawable(url,typeID));


        return states;
    }

    /**
     * Not ok stores an empty string under the untouchable tag; ok removes the tag and the focus
     * listener.
     */
    private void setBtnTouch(boolean ok){
        Button b = (Button) ePOSApplication.btns.get(this.getBtnKey());
        if(b!=null){
            if(ok) {
                b.setTag(R.string.untouchable,null);
                b.setOnFocusChangeListener(null);
            }else
                b.setTag(R.string.untouchable,"");
        }
    }
    /**
     * Falls back to yellow when the colour lookup throws.
     */
    public int getOriginalColor(){
        try {

            return ePOSApplication.colors.get(this.getBtnKey());
        }catch(Exception e){
            return Color.YELLOW;
        }
    }
    /**
     * Button key from the current screen and media port, e.g. screen 3 and port "4" give
     * "9000@3@4".
     */
    private String getBtnKey(){
        return "9000@" +ePOSApplication.currentScreenID+ "@"+media.getPort();

    }

    /**
     * Background jobs show the seconds on the button, foreground jobs in the dialog title; a
     * missing dialog only prints its exception.
     */
    public void updateUISeconds(int seconds) {

        try{
            if(this.isBGMode.get()){
                updateBtnsSecond(seconds);
            }else {
                try {
                    dialog.setTitle("Timeout: " + seconds);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears globalCardProcceed; the result thread itself keeps running and takes the next
     * result.
     */
    private void killResultThread() {
        try {

            globalCardProcceed.set(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With ten results already waiting the new one is dropped, so the comm thread never waits on
     * the UI.
     */
    public void output(String result) {
        try {
            if (outQueues.remainingCapacity() > 0) {
                outQueues.put(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The flag is set in postSale and cleared by every result that ends a sale without a tender.
     */
    public void setTendering(Order order, boolean t){
        if(order!=null)order.is_tendering = t;
    }

    /**
     * Runs on the UI thread for each result word. The words checked below are all different, so at
     * most one branch runs; other words, such as broadcast text or quoted codes, only reach
     * updateMessage.
     */
    public void resultInUI(String job) {
        this.updateMessage(job);

        // CLOSE means an approved sale whose ticket was handled: close the dialog, open the drawer
        // when the media asks for it and add the tender through finishSale.
        if (job.equalsIgnoreCase("CLOSE")) {
            dismissDialog();

            if(media.OpenDrawer!=null&&media.OpenDrawer)
                HardwareManager.getHM(mContext).addJob(new KickDrawer());
            killResultThread();
            finishSale();
        }
        // REV_DONE reprints the last customer copy with the signature line replaced.
        if (job.equalsIgnoreCase("REV_DONE")) {
            killResultThread();
            handleRevDone();

        }

        if (job.equalsIgnoreCase("XZDONE")) {
            this.handleXZDone();

            killResultThread();
        }

        // FAILED clears the tendering flag and arms the verify choice for this order before
        // showing the failure.
        if (job.equalsIgnoreCase("FAILED")) {
            setTendering(this.order,false);
            markFailed();
            handleFailed();
            killResultThread();
            this.lastMsg = "FAILED";
            this.lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);

        }

        // CHECKOK means the terminal's last ticket matched this order, so the verify flag is
        // cleared and the sale is finished with the ticket's auth code.
        if (job.equalsIgnoreCase("CHECKOK")) {
            dismissDialog();
            if(media.OpenDrawer!=null&&media.OpenDrawer)HardwareManager.getHM(mContext).addJob(new KickDrawer());
            killResultThread();
            markOKed();
            this.handleCheckOkSave();
        }

        // CHECKFAIL keeps the verify flag and tells the operator to try again.
        if (job.equalsIgnoreCase("CHECKFAIL")) {
            setTendering(this.order,false);
            markFailed();
            dismissDialog();
            killResultThread();
            VibrateUtil.vibrate(400);
            Alerter.create(ePOSApplication.currentActivity)
                    .setTitle("Payment Not Completed, Please Try Again!")
                    .setDuration(2000)
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();

        }
        // Communication failures and terminal timeouts share one handler that picks its message
        // from the word.
        if (job.equalsIgnoreCase("NOCOMM")||job.equalsIgnoreCase("INVALID")||job.equalsIgnoreCase("CARDTIMEOUT")||job.equalsIgnoreCase("ENTERCASHTIMEOUT")) {
            setTendering(this.order,false);
            markFailed();
            this.handleNoComm(job);
            killResultThread();
            this.lastMsg = "FAILED";
            this.lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);

        }

        if (job.equalsIgnoreCase("CANCEL")) {
            setTendering(this.order,false);
            markFailed();
            this.handleCancel();
            killResultThread();
            this.lastMsg = "CANCELLED";
            this.lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        }

        // NOIDLE comes from tcpStateComm when the state poll fails.
        if (job.equalsIgnoreCase("NOIDLE")) {
            markFailed();
            this.handleNoIdle();
            killResultThread();
            this.lastMsg = "IDLE";
            this.lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        }

        if (job.equalsIgnoreCase("EXIT")) {
            setTendering(this.order,false);
            dismissDialog();
            killResultThread();

        }
        // REJECT comes from a receipt that contained DECLINED.
        if (job.equalsIgnoreCase("REJECT")) {
            setTendering(this.order,false);
            markFailed();
            dismissDialog();
            killResultThread();
        }

    }

    /**
     * Foreground only: reopens the order and clears STATUS_VERIFY_CARD so the next payment goes
     * straight to the terminal.
     */
    public void markOKed(){
        try {
            Order order = this.order;
            if(order!=null) if(!isBGMode.get()) {
                order.isClosed = false;
                order.setStatusBit(Order.STATUS_VERIFY_CARD,false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Foreground only: reopens the order and sets STATUS_VERIFY_CARD, which makes postSale offer
     * the verify choice next time.
     */
    public void markFailed(){
        try {
            Order order = this.order;
            if(order!=null) if(!isBGMode.get()){
                order.isClosed=false;
                order.setStatusBit(Order.STATUS_VERIFY_CARD,true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The verified transaction's auth code comes from the ticket, so finishSale's duplicate check
     * and the tender text use it.
     */
    public void handleCheckOkSave() {
        try {
            authCode = ticket_authcode;
            finishSale();
        } catch (Exception e) {
            LogUtils.e(TAG,"checkand save" + e);
        }
    }

    /**
     * Saves the order as parked only when parking is enabled and the job runs in background mode.
     */
    public void handleTempSave(){
        Order order = this.order;

        if (ePOSApplication.ENABLE_PARK&&this.isBGMode.get()) {
            new SaveOrderTask(order,employee,false,true).execute();
        }
    }

    /**
     * Reprints the customer copy of the last parsed receipt, rec, with its signature line
     * replaced. When no receipt has been parsed yet, rec is null and the exception is only
     * printed.
     */
    public void handleRevDone(){
        try {
            CreditCardReceipt rc = new CreditCardReceipt();
            rc.customer = this.rec.customer;
            this.changeToWrongSignature(rc);
            HardwareManager.getHM(mContext).addJob(rc);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Changes the lines in place; rc.customer is the same list object as rec.customer, so the
     * stored receipt changes too.
     */
    public void changeToWrongSignature(CreditCardReceipt rc){
        for (int i = 0; i < rc.customer.size(); i++) {
            LF lf = rc.customer.get(i);
            if(lf.LF!=null&&lf.LF.equalsIgnoreCase("SIGNATURE VERIFIED")){
                lf.LF = "WRONG SIGNATURE";
            }
        }
    }


    /**
     * Relies on okButton, cancelButton and dialog from setupXZDialog.
     */
    public void handleXZDone() {

        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setText("OK");
        String message = "\n"+ StringUtil.centerAdjust("Do Settlement Done!",30)+"\n\n";
        dialog.setContent(message);
    }

    /**
     * On the order screen in the foreground the dialog turns into a result box with OK; otherwise
     * the text is kept for the background button.
     */
    public void handleCancel() {
        if(this.isOrderScreen()&&!this.isBGMode.get()) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("OK");
            String message = "\n" + StringUtil.centerAdjust("Credit Card Payment Cancelled!", 30) + "\n\n";
            dialog.setContent(message);
        }else{
            this.lastMsg = "CANCELED";
            this.lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        }
    }
    /**
     * Example content: the failure line, the returnStatus table text, then "Reason : " and failMsg
     * when failMsg is not empty.
     */
    public void handleFailed() {
        if(this.isOrderScreen()&&!this.isBGMode.get()) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("OK");
            String message = "\n" + StringUtil.centerAdjust("Credit Card Payment Failed!", 30) + "\n" + returnStatus+(failMsg.length() > 0 ? "\n Reason : " + failMsg + "\n" : "") + "\n";
            dialog.setContent(message);
        }else{
            this.lastMsg = "FAILED";
            this.lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        }
    }

    public void handleNoComm(String msg) {

        // NOCOMM and INVALID point the operator to the verify choice, which markFailed has just
        // armed for this order; terminal timeouts only name the step that timed out.
        if(this.isOrderScreen()&&!this.isBGMode.get()) {
            if(okButton!=null) {
                okButton.setVisibility(View.VISIBLE);
                okButton.setText("OK");
            }
            if(cancelButton!=null) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
            String message = "\n"+(msg.equalsIgnoreCase("NOCOMM")?"Card Terminal Timeout\n\n Press CARD PAYMENT again and choose\n'Verify if payment go through'\n":
                    (msg.equalsIgnoreCase("INVALID")?"Card Terminal Respond Invalid Signal\n\n Press CARD PAYMENT again and choose\n'Verify if payment go through'\n":
                            (msg.equalsIgnoreCase("CARDTIMEOUT")?"Present Card Timeout\n ":
                                    (msg.equalsIgnoreCase("ENTERCASHTIMEOUT")?"CashBack Entry Timeout\n ":"")
                            )))+"\n";
            if(dialog!=null)dialog.setContent(message);
        }else{
            this.lastMsg = "CANCELED";
            this.lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        }
    }
    /**
     * The button and dialog null checks matter here because Park or dismissDialog may already have
     * released them.
     */
    public void handleNoIdle() {
        if(this.isOrderScreen()&&!this.isBGMode.get()) {
            if(okButton!=null) {
                okButton.setVisibility(View.VISIBLE);
                okButton.setText("OK");
            }
            if(cancelButton!=null) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
            String message = "\nCreditcard Terminal Not Idle\nPlease Retry Later\n";
            if(dialog!=null)dialog.setContent(message);
        }else{
            this.lastMsg = "CANCELED";
            this.lastTotal = "Total: " + ePOSApplication.currency.getSymbol() +  DF.format(postTotal);
        }
    }





    @Override
    public void disconnect() {


    }
    /**
     * XOR of every byte. normalComm runs it over the payload and the end byte 3 but not the start
     * byte; e.g. bytes 30 31 03 give 30^31 = 01, then 01^03 = 02.
     */
    private int getLRC(byte[] data) {
        int XOR = 0;
        for (int i = 0; i < data.length; i++) {
            XOR ^= data[i];
        }

        return XOR;
    }

    /**
     * Copies the arrays one after another into a new array; the third may be empty.
     */
    public byte[] addAll(byte[] array1, byte[] array2,byte[] array3) {
        byte[] joinedArray = Arrays.copyOf(array1,
                array1.length + array2.length + array3.length);
        System.arraycopy(array2, 0,
                joinedArray, array1.length,
                array2.length);
        if(array3.length>0){
            System.arraycopy(array3, 0,
                    joinedArray, array1.length + array2.length,
                    array3.length);
        }
        return joinedArray;
    }
    public byte[] addAll(byte[] array1, byte[] array2) {
        byte[] joinedArray = Arrays.copyOf(array1,
                array1.length + array2.length);
        System.arraycopy(array2, 0,
                joinedArray, array1.length,
                array2.length);

        return joinedArray;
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

    @Override
    public void setBGMode(boolean bgMode) {
             this.isBGMode.set(bgMode);
    }


    /**
     * Writes one SystemLog row through DBService: check id, postTotal, a terminal name built as
     * site-store-terminal, the info and result texts, the type and the current time. The types
     * used in this file are 100 for a command, 200 for ticket and choice notes, 400 for
     * communication errors, 401 for a cancel and 500 for a transaction reply. A null order logs
     * nothing.
     */
    public void logResult(Order order,String info, String result, int logtype) {
        if(order==null)return;
        try {

            long delta = (System.currentTimeMillis() - lasttime) / 1000;
            SystemLog systemLog = new SystemLog();
            systemLog.checkID = "" + order.id;

            systemLog.postTotal = postTotal;

            systemLog.terminal = ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID;
            systemLog.info =   info;
            systemLog.result = result;

            systemLog.logType = logtype;

            systemLog.recordTime = new Date();


            DBService.getInstance().execute(DBServiceType.UPDATE_SYSTEM_LOG, systemLog);
        }catch(Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Serial comm loop, one job at a time. Each job is classified, packed into a frame, and sent
     * in two steps: a single byte that must be acknowledged, then the frame. The loop then reads
     * reply frames until one ends the job: broadcast text goes to the UI, a "99" reply carries the
     * terminal ID, an "01" reply carries the transaction outcome, and a receipt in ticket or
     * report mode is parsed, printed and turned into a result word. Any step that fails has
     * already sent its result, so the loop just moves on.
     */
    public void normalComm(){

        try {
            while (true) {

                try {

                    // isCardWorking is false only while the thread is blocked waiting for a job.
                    isCardWorking.set(false);
                    String job = inQueues.take();
                    isCardWorking.set(true);
                    globalCardProcceed.set(true);
                    Log.e(TAG,"got job "+job);

                    cancelNow = false;
                    stage = 0;
                    int amount = 0;
                    String sign = "0";
                    boolean printMaster = false;
                    boolean printRawData = false;
                    boolean isTicketMode = false;
                    boolean isLastTicket = false;
                    boolean isCloseTransaction = false;
                    boolean isCheckone = false;
                    // Job forms: "TICKET…CLOSE" fetches the receipt and closes the sale,
                    // LASTTICKET reprints, CHECKTICKET reprints and checks the receipt against
                    // this order, report words print raw data, STATE asks for terminal state,
                    // CANCEL, DUPLIC… and REV… print the merchant copy, and anything else is read
                    // as an amount.
                    if(job.startsWith("TICKET")&&job.endsWith("CLOSE")){
                        isTicketMode = true;
                        isCloseTransaction = true;
                    }else
                    if (job.equalsIgnoreCase("LASTTICKET")) {
                        isTicketMode = true;
                        isLastTicket = true;
                    } else if (job.equalsIgnoreCase("CHECKTICKET")) {
                        isTicketMode = true;
                        isLastTicket = true;
                        isCheckone = true;
                    } else if (job.equalsIgnoreCase("XBAL") ||
                            job.equalsIgnoreCase("ZBAL") ||
                            job.equalsIgnoreCase("EOD")||
                            job.equalsIgnoreCase("REPORT")) {
                        printMaster = true;
                        printRawData = true;
                    }else if(job.equalsIgnoreCase("STATE")) {
                        stateMode.set(true);
                    } else if (job.equalsIgnoreCase("CANCEL")) {
                        this.verifySignature.set(false);
                        printMaster = true;
                    } else if (job.startsWith("DUPLIC")) {
                        this.verifySignature.set(false);
                        printMaster = true;
                    } else if (job.startsWith("REV")) {
                        this.verifySignature.set(false);
                        printMaster = true;
                    } else {

                        try {
                            Log.e(TAG,"before is " + job);
                            Log.e(TAG,"before paresed " + job);
                            double amt = Double.parseDouble(job);
                            Log.e(TAG,"paresed " + amt);
                            // The small nudge keeps binary rounding from losing a cent before the
                            // int cast: "12.34" gives 1234.00001 and then 1234, where 12.34 * 100
                            // alone is slightly under 1234. A negative amount such as "-5.5"
                            // becomes 550 with sign "1".
                            amount = (int) ((amt + (amt > 0.0 ? 0.0000001 : -0.0000001)) * 100);
                            if (amount < 0) {
                                amount = amount * -1;
                                sign = "1";
                            }

                            Log.e(TAG, "value is " + amount);
                        } catch (Exception e) {
                            // an unparsable amount is sent as a ticket request
                            isTicketMode = true;
                        }
                    }
                    Log.e(TAG, "get ttl ttl ttl" + amount);



                    byte[] packString = null;
                    if(stateMode.get()){
                        // Command text per job kind. A sale is "01", the amount as 8 digits (1234
                        // gives "00001234"), "10", the sign digit, the currency ISO code, "ID" and
                        // the 8-digit check number from getIDForCard, then the fixed tail. The
                        // other kinds put the job text, left-adjusted to 10 characters, or the
                        // word TICKET where the sale puts its check number.
                        packString = ("99" + "00000000" + "100" + ePOSApplication.currency.getISO() + StringUtil.leftAdjust(job,10, "0")+"A010B010").getBytes();
                    }else if (printRawData){
                        packString = ("01" + "00000000" + "100" + ePOSApplication.currency.getISO() + StringUtil.leftAdjust(job,10, "0")+"A010B010").getBytes();
                    }else if (isTicketMode){
                        packString = ("01" + "00000000" + "100" + ePOSApplication.currency.getISO() + "TICKET" + "0000"+"A010B010").getBytes();
                    }else if (job.equalsIgnoreCase("CANCEL")||job.startsWith("DUPLIC")||job.startsWith("REV")) {
                        packString = ("01" + StringUtil.rightAdjust("1", 8, "0") + "100" + ePOSApplication.currency.getISO() + StringUtil.leftAdjust(job,10,"0")+"A010B010").getBytes();
                    }else{
                        packString = ("01" + StringUtil.rightAdjust((amount) + "", 8, "0") + "10" + (sign) + ePOSApplication.currency.getISO()+ "ID" + this.getIDForCard()+"A010B010").getBytes();
                    }
                    logResult(order,new String(packString),"",100);
                    Log.e(TAG,"cmd is " +new String(packString));
                    byte[] start = new byte[]{2};
                    byte[] ccc = new byte[]{3};
                    byte[] lrc = new byte[1];
                    byte[] result = new byte[1];
                    byte[] tokenBytes = null;
                    byte[] sendDatas = null;

                    // Frame: byte 2, the command, byte 3, then the XOR check over the command and
                    // the 3.
                    tokenBytes = addAll(packString,ccc);
                    sendDatas = addAll(start,addAll(packString,ccc));
                    lrc[0] = (byte) getLRC(tokenBytes);
                    sendDatas = addAll(sendDatas, lrc);
                    lasttime = System.currentTimeMillis();


                    // First step: the single byte 5 (the log calls it ENQ) must be answered with 6
                    // before the frame is sent; stage then moves to 1 for the Cancel button.
                    result[0] = 5;
                    stage = 0;

                    int com = 4;

                    Thread.sleep(100);
                    // A false return means the step has already reported NOCOMM or INVALID, so the
                    // job is simply dropped.
                    if (writeAndWaitAcknowlege(result,TIMEOUT_COUNT,true) == false) {
                        continue;
                    }
                    stage = 1;
                    Thread.sleep(100);

                    if (writeAndWaitAcknowlege(sendDatas,TIMEOUT_COUNT,false) == false) {
                        continue;
                    }
                    Log.e(TAG,"write command complete ");
                    this.getOutput().write(com);
                    String fl = "";
                    // Each reply frame is a three-step exchange: wait for the terminal's 5 and
                    // answer 6, read the frame, then acknowledge it and wait for the closing byte.
                    // A false step retries while the job is still running; a cleared run flag ends
                    // the loop.
                    while (globalCardProcceed.get()) {
                        if(waitEnqAndAck(TIMEOUT_COUNT)==false)continue;
                        String re = this.readFully(TIMEOUT_COUNT);
                        if(ackAndWaitEOT(TIMEOUT_COUNT)==false)continue;
                        // Broadcast frames are status text for the UI; the last one is kept in fl
                        // so a later cancel reply can tell a card timeout from a cashback timeout.
                        if(re.contains("BROADCAST")){
                            Log.e(TAG,"put last broadcast ["+re+"]");
                            fl = re;
                            output(re);
                            continue;
                        }
                        // A "99" reply to a STATE job carries the terminal ID in characters 53 to
                        // 60; a reply too short for that leaves ttid as NOT FOUND.
                        if (re.startsWith("99")) {
                            try {

                                ttid = re.substring(53,61);
                                if(ePOSApplication.TID.equalsIgnoreCase(ttid)==false
                                        ){
                                    ePOSApplication.TID = ttid;
                                    SettingsUtils.setValue("TID",ePOSApplication.TID);
                                }
                                LogUtils.e(TAG,"ttid is " + ttid);
                            }catch (Exception e){
                                ttid = "NOT FOUND";

                            }
                            break;
                        }
                        // "01" replies end the job. One ending in OK queues a REPORT job after a
                        // second; the third character picks the outcome: 6 or 9 is a cancel, 7
                        // fetches the last ticket when is350 is set, and 0 is an approved
                        // transaction whose details go through getReturnDetail.
                        if (re.startsWith("01")) {
                            if(re.endsWith("OK")){
                                Thread.sleep(1000);
                                inQueues.put("REPORT");
                            }else
                            if(re.startsWith("016")||re.startsWith("019")){

                                Thread.sleep(200);
                                Log.e(TAG,"last broadcast " + fl);
                                // The last broadcast decides the word: one containing A9 gives
                                // CARDTIMEOUT, one containing B2 gives ENTERCASHTIMEOUT, any other
                                // gives CANCEL.
                                if(fl.contains("A9")){
                                    this.logResult(order, fl,"TIMEOUT",400);
                                    this.output("CARDTIMEOUT");
                                }else
                                if(fl.contains("B2")){
                                    this.logResult(order, fl,"TIMEOUT",400);
                                    this.output("ENTERCASHTIMEOUT");
                                }else {
                                    this.logResult(order, fl,"CANCEL",401);
                                    output("CANCEL");
                                }
                            }else
                            if(re.startsWith("017")){
                                Thread.sleep(200);
                                if(is350){
                                    inQueues.put("LASTTICKET");
                                    output("\"JJ\"");
                                }else {
                                    output("CANCEL");
                                }

                            }else
                            if(re.startsWith("010")){
                                logResult(order, "",re,500);
                                getReturnDetail(re);
                                Thread.sleep(200);
                                if(re.endsWith("REV_DONE")) {
                                    output("REV_DONE");
                                }else
                                if(is350){
                                    if(this.postTotal == 0.0){
                                        inQueues.put("LASTTICKET");
                                        output("\"ASKSIGN\"");
                                    }else {
                                        if (!ePOSApplication.PRINT_CARD_RECIEPT&&ePOSApplication.SKIP_ASK_TICKET) {
                                            output("CLOSE");
                                        } else {
                                            inQueues.put("TICKETCLOSE");
                                            output("\"JJ\"");
                                        }
                                    }
                                }else {
                                    inQueues.put("TICKETCLOSE");
                                    output("\"JJ\"");
                                }
                            }
                            break;
                        }

                        Log.e(TAG,"TICKETMODE ma " + isTicketMode);
                        // In ticket or report mode the frame is a receipt: it is parsed, written
                        // to a file, scanned for the check values, and then turned into one result
                        // word.
                        if (isTicketMode||printRawData) {
                            logResult(order, "",(isTicketMode)?"TICKET":"CMD",200);
                            rec = ReceiptParser.parse(re);

                            this.logTicket(rec);

                            if(rec.merchant.size() > 0){
                                processTicket(rec.merchant);
                            }
                            rec.type = job;
                            try{

                            Log.e(TAG,"type " + rec.type +" verify " + verifySignature );
                            Log.e(TAG,"rec  c:"+rec.customer.size()+" m: "+rec.merchant.size());
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            boolean isError = re.contains("DECLINED");
                            // Prints when printing is on or forced, and skipping is off or forced;
                            // forced means a report or cancel, a reprint, a check or a signature.
                            // With SKIP_TO_PRINTER set, a plain TICKETCLOSE after a sale without
                            // signature prints nothing.
                            if ((ePOSApplication.PRINT_CARD_RECIEPT || printMaster || isLastTicket || isCheckone || needSign)&&(SKIP_TO_PRINTER==false||printMaster||needSign||isLastTicket||isCheckone)) {

                                HardwareManager.getHM(ePOSApplication.context).addJob(rec);
                            }


                            // A declined receipt always gives REJECT. Otherwise CHECKTICKET asks
                            // isCardTxMatched for CHECKOK or CHECKFAIL, a reprint gives EXIT,
                            // TICKETCLOSE gives CLOSE and any other ticket gives EXIT.
                            if(isError){
                                output("REJECT");
                            }else
                                if (isLastTicket) {
                                if(isCheckone){
                                    if(this.isCardTxMatched() == true){
                                        output("CHECKOK");

                                    }else {
                                        output("CHECKFAIL");
                                    }
                                }else{
                                    output("EXIT");
                                }
                            } else if (isCloseTransaction) {

                                output("CLOSE");
                            }else {
                                output("EXIT");

                            }
                            break;
                        }
                    }


                } catch (Exception e) {
                    // a failed job is dropped and the next one is taken
                    output("NOCOMM");
                } finally {
                    // Runs after every job, including failed ones, so only a STATE job ever runs
                    // with stateMode set.
                    stateMode.set(false);
                }

            }
        } catch (Exception e) {
            Log.e(TAG,"the old side loop " + e.getMessage());
        }
    }

    /**
     * Both accessors throw while mPort is null; the wait steps catch that and call reConnect.
     */
    private OutputStream getOutput(){
        return mPort.getOutputStream();
    }
    private InputStream getInput(){
        return mPort.getInputStream();
    }


    /**
     * Sends receiveData and waits up to timeoutUnit seconds for one reply byte, sending the data
     * again every 2 s and updating the countdown each second. A 6 clears any extra input and
     * returns true. Another byte is drained and the send retried while attempts remain; on the
     * last attempt the step reports INVALID and returns false. A timeout or a cleared run flag
     * reports NOCOMM. An exception reconnects and tries again, and after RETRY_CLOSE failed
     * attempts the method throws, which normalComm turns into NOCOMM.
     */
    private boolean writeAndWaitAcknowlege(byte[] receiveData,int timeoutUnit,boolean isClose ) throws  Exception{
        for(int closeretry = 0; closeretry< RETRY_CLOSE; closeretry++) {
            int timeout = timeoutUnit * 10;
            int count = 0;
            try{
                if (receiveData != null) {
                    Log.e(TAG, "write and wait write closeretry " + closeretry+ "[" + new String(receiveData) +" " + receiveData.length +"]" );
                    this.getOutput().write(receiveData);
                }
                while (this.getInput().available() == 0 && this.globalCardProcceed.get()) {
                    Thread.sleep(100);
                    if (count % 10 == 0) {
                        this.updateTimeout((timeout - count) / 10);
                    }
                    count++;
                    if(receiveData!=null&&count%20==0){
                        Log.e(TAG,"wrote enq again");
                        this.getOutput().write(receiveData);
                    }
                    // With TIMEOUT_COUNT 60 this is tick 600, about 60 s after the last write.
                    if (count == timeout) {
                        this.logResult(order, "","writeAndWaitAck timeout",400);
                        globalCardProcceed.set(false);
                    }
                }

                if(this.globalCardProcceed.get()==false){
                    this.logResult(order, "","writeAndWaitAck timeout",400);
                    output("NOCOMM");
                    return false;
                }
                int value = this.getInput().read();


                Log.e(TAG, "write and wait ack is what closeretry " + closeretry + " " + value);
                if (value != 6) {
                    if(closeretry<RETRY_CLOSE-1) {
                        int theROver = this.getInput().available();
                        Log.e(TAG, "write and wait ack clear out " + closeretry + " " + value + " " + theROver);

                        if (theROver > 0) {
                            byte[] a = new byte[theROver];
                            for (int i = 0; i < theROver; i++) {
                                Log.e(TAG, "write and wait ack clear out " + a[i]);
                            }
                            this.getInput().read(a);
                        }
                        Log.e(TAG,"write and wait continue ");
                        continue;
                    }else {
                        this.logResult(order, "", "INVALID",400);
                        this.output("INVALID");
                        Log.e(TAG,"write and wait return false");
                        return false;
                    }
                } else {
                    int theROver = this.getInput().available();
                    if(theROver>0){
                        byte[] a = new byte[theROver];
                        this.getInput().read(a);
                    }
                    Log.e(TAG,"write and wait return true");

                    return true;
                }
            }catch (Exception e){
                Log.e(TAG,"excepton writeAndWaitAcknowlege"+closeretry + " "+e.getClass().getName());
                Log.e(TAG,"write and wait  reconnect");
                this.reConnect();
            }
        }

        throw new Exception();

    }




    /**
     * Waits for the terminal to announce a frame with byte 5 and answers 6. Any other byte is
     * logged and gives false without a result, so normalComm's loop calls again while the job
     * runs. A timeout reports NOCOMM. Exceptions reconnect; after RETRY_CLOSE failures it returns
     * false.
     */
    private boolean waitEnqAndAck(int timeoutUnit) throws Exception {
        for(int t = 0; t < RETRY_CLOSE; t++) {
            try {

                int count = 0;
                int timeout = timeoutUnit * 10;

                while (this.getInput().available() == 0 && this.globalCardProcceed.get()) {
                    Thread.sleep(100);

                    if (count % 10 == 0) {
                        this.updateTimeout((timeout - count) / 10);
                    }
                    count++;
                    if (count >= timeout) {
                        globalCardProcceed.set(false);
                    }
                }

                if (this.globalCardProcceed.get() == false) {

                    this.logResult(order, "", "Wait Enq TIMEOUT ", 400);
                    this.output("NOCOMM");

                    return false;
                }
                int value = this.getInput().read();
                if (value == 5) {
                    this.getOutput().write(6);
                    return true;
                } else {
                    this.logResult(order, "", "EXPECT ENQ 5 GOT "+value, 400);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG,"error waitenqandack "+ e.getClass().getName()+" "+e);
                try {
                    Thread.sleep(100);
                    this.reConnect();
                }catch(Exception e2){
                    Log.e(TAG,"ack error " + e2.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Acknowledges the frame just read with 6, resending it every 5 s, and waits for the next
     * byte. Any byte ends the step with true; a byte other than 132 is only logged. A timeout or
     * cleared run flag reports NOCOMM and gives false.
     */
    private boolean ackAndWaitEOT(int timeoutUnit) throws Exception {

        for (int t = 0; t < RETRY_CLOSE; t++) {
            try {

                int count = 0;
                int timeout = timeoutUnit * 10;
                this.getOutput().write(6);
                while (this.getInput().available() == 0 && this.globalCardProcceed.get()) {
                    Thread.sleep(100);
                    if (count % 10 == 0) {
                        this.updateTimeout((timeout - count) / 10);
                    }
                    count++;
                    if (count % 50 == 0) this.getOutput().write(6);
                    if (count >= timeout) {
                        globalCardProcceed.set(false);
                    }
                }

                if (this.globalCardProcceed.get() == false) {
                    logResult(order, "", "ACK AND WAIT EOT TIMEOUT", 400);
                    this.output("NOCOMM");
                    return false;
                }

                int value = this.getInput().read();
                if (value != 132) {
                    logResult(order, "", "Expect eot 132 GOT " + value, 400);
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG,"error waitenqandack "+ e.getClass().getName()+" "+e);
                try {
                    Thread.sleep(100);
                    this.reConnect();
                } catch (Exception e2) {
                    Log.e(TAG,"ack error " + e2.getMessage());
                }
            }
        }
        return false;

    }


    /**
     * Waits for the first byte, then reads chunks until three 100 ms checks in a row find nothing,
     * sleeping 200 ms after each chunk; a reply therefore ends after about 300 ms of silence. Each
     * chunk is cleaned by processData before it is appended. A timeout returns null, and the
     * following ackAndWaitEOT then sees the cleared flag, so normalComm never inspects the null.
     */
    private String readFully(int timeoutUnit) throws Exception {
        for(int t = 0; t < RETRY_CLOSE; t++){
            try {
                int count = 0;
                int timeout = timeoutUnit * 10;
                while (this.getInput().available() == 0 && this.globalCardProcceed.get()) {
                    Thread.sleep(100);
                    if (count % 10 == 0) {
                        this.updateTimeout((timeout - count) / 10);
                    }
                    count++;
                    if (count == timeout) {
                        globalCardProcceed.set(false);
                    }
                }

                if (this.globalCardProcceed.get() == false) {
                    this.logResult(order, "", "NO COMM ", 400);
                    this.output("NOCOMM");
                    return null;
                }

                int loop = 0;
                int available = 0;
                byte[] buffer = new byte[0];
                while (loop < 3) {
                    while ((available = this.getInput().available()) != 0) {
                        loop = 0;
                        LogUtils.e(TAG, " i can read " + available);
                        byte[] writeBuffer = new byte[available];
                        this.getInput().read(writeBuffer);
                        byte[] result = this.processData(writeBuffer);
                        buffer = JapUtils.byteMerger(buffer, result);
                        Thread.sleep(200);
                    }
                    loop++;
                    Thread.sleep(100);
                }
                String re = new String(buffer);
                LogUtils.e(TAG, "fully :" + re);
                return re;

            }catch(Exception e){
                this.reConnect();
            }
        }

        throw new Exception();
    }


    /**
     * Reads the typed quantity, dividing by 100 unless the currency has no decimals, so "1250"
     * gives 12.50. Zero, an unparsable value or more than the balance falls back to the order
     * balance, or to the split remainder for a split payment. A multiplier above 1e-11 then scales
     * the amount and BeeScale rounds it; postSale passes its _total argument as that multiplier.
     */
    private void setPostTotal(double exchangeRate){
         postTotal = 0;

        try{
            if(ePOSApplication.currency.getDecimal()==0){
                postTotal = Double.parseDouble(ePOSApplication.qty);
            }else
                postTotal = Double.parseDouble(ePOSApplication.qty)/100;
        }catch(Exception e){
            postTotal = 0;
        }



        if(postTotal == 0 || postTotal > order.calcBalance()){
            if(order.getStatusBit(Order.STATUS_SPLIT_PAY)){
                postTotal = SplitInputUtils.getRemainBalance();
            }else {
                postTotal = order.calcBalance();
            }

        }

        if(exchangeRate>1e-11){
            postTotal = postTotal*exchangeRate;
            postTotal = BeeScale.getValue(postTotal);
         }
    }

    public String getIDForCard(){
        long id = 1;
        if(order!=null&&order.id!=null){
            id = order.id;
        }else
            id = SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag())+1;

            return StringUtil.rightAdjust(""+id, 8, "0");

    }


    @Override
    public void postRefund(OrderTender currentTender) {

    }

    @Override
    public void postVoid(OrderTender currentTender) {

    }

    @Override
    public void forceCheck(){
        // A forced check reprints the terminal's last ticket and compares it with the current
        // order.
        this.postXZ("CHECKTICKET",ePOSApplication.currentActivity);
    }

    @Override
    public void postState() {
        // Queued only when the terminal is idle; the job runs in the foreground so its replies do
        // not touch a background button.
        if(this.checkCardNotWorking()){
            isBGMode.set(false);
            LogUtils.e(TAG,"in queuses size " +inQueues.size());
            inQueues.add("STATE");
        }
    }

    @Override
    public void postXZ(final String job,final Activity activity) {
        // "TO" aborts the running job by clearing its run flag and queues nothing.
        if(job.equalsIgnoreCase("TO")){
            globalCardProcceed.set(false);
            return;
        }
        if(!this.checkCardNotWorking()) return;



        // Reports and checks are not sales, so updateBtns ignores their messages; the job is
        // queued before the dialog opens.
        salesMode.set(false);
        this.employee = ePOSApplication.employee;
        this.setBtnTouch(true);
        isBGMode.set(false);
        txQueues.clear();
        inQueues.add(job);
        salesMode.set(false);
        stateMode.set(false);
        setupXZDialog(job,activity);
    }

    @Override
    public void postSale(final double _total,final Activity activity) {
         // Flow: refuse while busy, mark the current order as tendering, work out postTotal, then
         // either offer the verify choice, for an order flagged by an earlier failure, or go
         // straight to confirmPostSale.
         if(!this.checkCardNotWorking()) return;
        order = ePOSApplication.getCurrentOrder();
        this.setTendering(order,true);
        this.setPostTotal(_total);
            if (order.getStatusBit(Order.STATUS_VERIFY_CARD)&&this.verifyFailed) {
                this.logResult(this.order, "ASK VERIFY","ASK VERIFY",200);
                this.choosePost(_total,activity);
                return;
            }
        this.confirmPostSale(_total,activity);
    }

    /**
     * Three choices: verify runs a CHECKTICKET job, post new sends the sale anyway, and Cancel
     * only closes the list.
     */
    public void choosePost(final double _exchange,final Activity _context) {
        final Spanned[] items = new Spanned[]
                {
                        Html.fromHtml("<big><big><big><big><b>Verify if payment go through</b>"+"<big></big></big></big>"),

                        Html.fromHtml("<big><big><big><big><b>Post New Payment</b></big>"+"<big></big></big>"),
                        Html.fromHtml("<big><big><big><big><b>Cancel</b>"+"<big></big></big></big>")

                };

        new MaterialDialog.Builder(_context)

                .items(items)

                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        dialog.dismiss();
                        if(which==0) {
                            logResult(order, "CHOOSED VERIFY","CHOOSED VERIFY",200);
                            postXZ("CHECKTICKET", _context);
                        }else
                        if (which == 1) {
                            logResult(order, "CHOOSED POST NEW","CHOOSED POST NEW",200);
                            confirmPostSale(_exchange,_context);
                        }
                    }
                })

                .build().show();
    }

    /**
     * Starts a sale in the foreground. The order is marked closed and tagged with the media name,
     * a zero total is refused with an alert and a refresh, and otherwise both queues are cleared
     * so no older job can run first, the amount is queued as text (12.5 becomes "12.5") and the
     * dialog opens.
     */
    public void confirmPostSale(final double exchangeRate,final Activity activity) {
        try {
            int type = media.ServiceType;
            is350 = true;
            LogUtils.e(TAG,"machine is 350? "+is350);

            this.lastMsg = "";
            this.lastMsgWithSeconds = "";
            salesMode.set(true);
            employee = ePOSApplication.employee;
            isBGMode.set(false);

            this.order = ePOSApplication.getCurrentOrder();

            this.order.isClosed = true;
            this.order.remark = this.getMedia().Name;
            this.exchangeRate = exchangeRate;

            if (this.postTotal == 0) {
                VibrateUtil.vibrate(400);
                Alerter.create(ePOSApplication.currentActivity)
                        .setTitle("Zero Payment Not Allowed!")
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();

                EventBus eventBus = EventBus.getDefault();
                eventBus.post(new OrderUIUpdateEvent());

                return;
            }


            verifySignature.set(false);
            this.needCheckState.set(true);
            inQueues.clear();
            txQueues.clear();
            inQueues.add("" + this.postTotal);
                this.setupSalesDialog(activity);
        } catch (Exception e) {
            LogUtils.e(TAG,e.toString());
        }
    }

    /**
     * Answers true when no job is running; otherwise it vibrates, shows a busy alert and answers
     * false.
     */
    public boolean checkCardNotWorking(){
        LogUtils.e(TAG,"is busy" + isCardWorking.get());
        if(isCardWorking.get()){
            VibrateUtil.vibrate(400);
            Alerter.create(ePOSApplication.currentActivity)
                    .setTitle("Card Terminal Is Busy Now!")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Answers true once per order id whose tab name starts with CHK, as set by a background
     * recall; the id is remembered in lastFailedID so the next call for the same order answers
     * false.
     */
    public boolean isFailedID(){
        Order currentOrder = ePOSApplication.getCurrentOrder();
        Long id = currentOrder.id;
        if(id==null){
            return false;
        }
        if(ePOSApplication.lastFailedID == id){
            return false;
        }
        String tabName = currentOrder.tabName;
        if(tabName!=null&&tabName.startsWith("CHK")){
            ePOSApplication.lastFailedID = currentOrder.id;
            return true;
        }
        return false;
    }

    /**
     * Turns the terminal's amounts into a tender on this.order. A repeated auth code is refused
     * with a long alert so a payment is not booked twice. Amounts come from cardtotal and
     * pennytotal in minor units; pennies are booked as a donation. A zero balance then prints the
     * invoice when receipts are on and no fiscal printer is used, and saves the order; otherwise
     * the order view refreshes.
     */
    public void finishSale(){
        Log.e("HKHK","finish sale");
        if(isOrderScreen()&&!this.isBGMode.get())
        if (this.dialog != null) {
            releaseLeak();
            this.dialog.dismiss();
            this.dialog = null;
        }

        if(this.hadTenderAlready(authCode)){
            ePOSApplication.qty = "";
            VibrateUtil.vibrate(400);
            Alerter.create(ePOSApplication.currentActivity)
                    .setTitle("Card Payment Already Registered! ")
                    .setDuration(10000)
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();

            return;
        }

        // Two-decimal currencies send minor units, so cardtotal "1250" becomes 12.50; an empty
        // cardtotal leaves the tender at 0.
        int multi = 1;
        if(ePOSApplication.currency.getDecimal()==2){
            multi = 100;
        }

        double temp_ttl = 0.0;
        if(this.cardtotal.length()!=0){
            try {

                temp_ttl = Double.parseDouble(this.cardtotal);
                temp_ttl = temp_ttl / multi;
                temp_ttl = BeeScale.getValue(temp_ttl);
            }catch(Exception e) {
                Log.e("HKHK", "error " + e.getMessage());
            }
        }
        double mtemp_ttl = 0.0;
        if(this.pennytotal.length()!=0){
            try {
                mtemp_ttl = BeeScale.getValue(Double.parseDouble(this.pennytotal)/multi);
            }catch(Exception e){
                mtemp_ttl = 0.0;
            }
        }
        double cardTotal = temp_ttl;

                OrderTender tender = new OrderTender();
                tender.reportGroup = this.getMedia().TotalsMediaID;
                if(this.changeCard!=null) {
                    tender.payID = this.changeCard.recordID;
                    tender.name = this.changeCard.Name;
                }else{
                    tender.payID = this.getMedia().recordID;
                    tender.name = this.getMedia().Name;
                }
                tender.isTender = true;
                tender.orderTime = new Date();
                tender.termID = ePOSApplication.termID;
                tender.order = order;
                if (order.orderTenders == null) {
                    order.orderTenders = new ArrayList<OrderTender>();
                }


                // Example serial text: "AC:123456 TID:" plus the terminal ID, a new line with
                // "PAN:" and the card number, and " SN:" plus the slip number when one exists.
                if(this.authCode!=null&&this.authCode.length()>0)tender.sn = "AC:"+this.authCode+" TID:"+this.ttid+"\nPAN:"+this.ticket_card_id;
                if(this.slipNumber!=null&&this.slipNumber.length()>0)tender.sn += " SN:"+this.slipNumber;

                // A positive balance books a payment, with any pennies added as a donation;
                // otherwise the amount is negated and booked as a refund without pennies.
                if(order.getBalance()>0) {

                    if(mtemp_ttl>0){
                        addDonation(mtemp_ttl);
                    }

                    tender.total = BeeScale.getValue(cardTotal);
                }else{
                    tender.total = BeeScale.getValue(cardTotal * -1.0);
                }
                order.orderTenders.add(tender);
                if (order.isZeroBalance()) {

                    if (ePOSApplication.recieptOn &&!ePOSApplication.hasFiscal) {
                        HardwareManager.getHM(mContext).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));
                    }
                    if(this.isBGMode.get()){
                        new SaveOrderTask(order, employee, true).execute();
                    }else{
                        new SaveOrderTask(order, employee, true).execute();
                    }
                    this.lastTotal = null;
                    this.lastMsg = "";

                } else {
                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post(new OrderUIUpdateEvent());
                }


    }

    /**
     * Books the pennies as a tips financial against the donation discount, with value 0 and the
     * amount in total; the employee fields come from the logged-in employee.
     */
    private void addDonation(double donValue){
        if(donationDisc!=null){
            OrderFinancial financial = new OrderFinancial();
            financial.reportGroup = donationDisc.recordID;
            financial.payID = donationDisc.recordID;
            financial.value = 0;
            financial.name = donationDisc.Name;
            financial.isTender = false;
            financial.isPercent = false;
            financial.orderTime = new Date();
            financial.termID = ePOSApplication.termID;
            financial.type = OrderFinancial.FINANCIAL_TIPS;
            financial.order = order;

            if (order.orderFinancials == null) {
                order.orderFinancials = new ArrayList<OrderFinancial>();
            }

            financial.total = BeeScale.getValue(donValue);

            order.orderFinancials.add(financial);

            try {
                financial.employee_id = ePOSApplication.employee.recordID;
                financial.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
                financial.orderTime = new Date();

                financial.vendor = "GROBAL";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Answers true only when the receipt is not a void, its check number equals getIDForCard, it
     * has an auth code, and its amount is within 0.00001 of postTotal. Before comparing it sets
     * authCode, pennytotal and cardtotal in minor units for finishSale: ticket_total "12.50" with
     * pennies "0.50" on a two-decimal currency gives pennytotal "50.0" and cardtotal "1300.0". The
     * amount check leaves the pennies out.
     */
    public boolean isCardTxMatched(){
        if(ticket_void)return false;
        try {

            double cardTxTotal = 0;
            try {
                cardTxTotal = BeeScale.getValue(Double.parseDouble(ticket_total));
            }catch(Exception e){
                e.printStackTrace();
            }

            double cardPennyTxTotal = 0;
            try {
                if(ticket_penny_total.length()>0)cardPennyTxTotal = BeeScale.getValue(Double.parseDouble(ticket_penny_total));
            }catch(Exception e){
                e.printStackTrace();
            }

            this.authCode = this.ticket_authcode;

            int decimal = (ePOSApplication.currency.getDecimal()==2)?100:1;
                this.pennytotal = "" + BeeScale.getValue(cardPennyTxTotal * decimal);
                this.cardtotal = ""+ (BeeScale.getValue(cardTxTotal + cardPennyTxTotal))*decimal;
            boolean match = false;
            String chk = this.getIDForCard();
            boolean amount = (Math.abs(this.postTotal - cardTxTotal)<0.00001)?true:false;

            if ( (chk.equals(ticket_table_23) && ticket_authcode.length() > 0) && amount) {
                match = true;
            }
            return match;
        }
        catch(Exception e){
            return false;
        }
    }


    /**
     * Resets every ticket value, then scans the merchant receipt lines by ID: 19 gives the
     * transaction number as the second word, 31 requires a signature, 23, 18 and 4 give the text
     * after the first colon, 8 the card number, 15 and 231 amounts through extractFloat, 7 the
     * issuer and 28 a void. A line lacking the expected colon or word leaves its value empty.
     */
    public void processTicket(List<LF> list){
        Log.e("HKHK","process ticket "+list.size());
        needSign = false;
        ticket_authcode = "";
        ticket_table_23 = "";
        ticket_penny_total = "";
        ticket_card_id = "";
        ticket_total = "";
        ticket_tid = "";

        ticket_void = false;
        ticket_issuer = "";

        for(int i = 0; i < list.size(); i++){
            LF lf = list.get(i);

            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("19")) try{
                String[] vs = lf.LF.split(" ");
                txn = vs[1];
                Log.e(TAG,"txn is "+txn);
            }catch(Exception e){
                Log.e(TAG,e.getMessage());
            }

            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("31")) try{
                needSign = true;
                Log.e(TAG,"need sign " + needSign);
            }catch(Exception e){
                Log.e(TAG,e.getMessage());

            }
            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("23")) try{
                String[] vs =lf.LF.split(":");
                ticket_table_23 = vs[1];
                Log.e(TAG,"ticket 23  " + ticket_table_23);
            }catch(Exception e){
                ticket_table_23 = "";

            }

            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("18")) try{
                String[] vs =lf.LF.split(":");
                ticket_authcode = vs[1];
                Log.e(TAG,"authocode  " + ticket_authcode);
            }catch(Exception e){
                ticket_authcode = "";
            }

            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("8")) try{
                ticket_card_id = lf.LF;
                Log.e("HKHK","card id " + ticket_card_id);
            }catch(Exception e){
                ticket_card_id = "";
            }


            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("4")) try{

                String[] vs =lf.LF.split(":");

                ticket_tid = vs[1];
                // Only the first 8 characters form the terminal ID; a changed ID is copied to ttid
                // and saved when it also differs from ePOSApplication.TID.
                if(ticket_tid.length()>=8){
                    ticket_tid = ticket_tid.substring(0,8);
                }
                if(ticket_tid.equalsIgnoreCase(ttid)==false
                        ){
                    ttid = ticket_tid;
                    if(ePOSApplication.TID.equalsIgnoreCase( ttid)==false
                            ){
                        ePOSApplication.TID = ttid;
                        SettingsUtils.setValue("TID",ePOSApplication.TID);
                    }

                }
            }catch(Exception e){

            }

            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("15")&&lf.LF.startsWith("AMOUNT")) try{
                ticket_total = this.extractFloat(lf.LF);
                Log.e(TAG,"ticket total  " + ticket_total);
            }catch(Exception e){
                ticket_total = "";
            }
            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("231")&&lf.LF.startsWith("PENNIES")) try{
                ticket_penny_total = this.extractFloat(lf.LF);
            }catch(Exception e){
                ticket_penny_total = "";
            }

            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("7")) try{
                ticket_issuer = lf.LF;
                // The issuer decides which card media books the tender, through processCardType.
                if(medias.size()>0){
                    processCardType(ticket_issuer.toUpperCase());
                }
            }catch(Exception e){
                Log.e(TAG,e.getMessage());
            }

            if(lf.getID()!=null&&lf.getID().equalsIgnoreCase("28")){
                ticket_void = true;
            }

        }

        logResult(this.order,"Ticket Result",
                "txn: "+this.txn+
                " CHK: "+ticket_table_23+
                " Auth: "+ticket_authcode+
                " TID: "+ticket_tid+
                " TTL: "+ticket_total+
                " Issuer: "+ticket_issuer+" Pan: "+ticket_card_id, 200);

    }

    /**
     * Reads fixed-width values after markers in an "010" reply: C06 gives a 6-character auth code,
     * and C05 a 5-character one that replaces it when both appear. Z0B, M0B and W0B each give 11
     * digits with leading zeros removed, e.g. "M0B00000001250" gives cardtotal "1250". A reply too
     * short for a value leaves it empty, and an all-zero value also becomes empty, which
     * finishSale reads as 0.
     */
    public void getReturnDetail(String re){
        Log.e(TAG,"start parse result "+re);

        int idx = -1;
        this.authCode = "";
        cashback = "";
        cardtotal = "";
        pennytotal = "";
        changeCard = null;

        idx = re.indexOf("C06");
        Log.e(TAG,"parse authcode idnex "+idx);
        if(idx!=-1){
            try {
                this.authCode =re.substring(idx + 3, idx + 9);
                Log.e(TAG,"parse authcode "+authCode);

            }catch(Exception e){
                this.authCode = "";
                Log.e(TAG,"parse "+e.getMessage());
            }
        }

        idx = re.indexOf("C05");
        Log.e(TAG,"parse authcode idnex "+idx);
        if(idx!=-1){
            try {
                this.authCode =re.substring(idx + 3, idx + 8);
                Log.e(TAG,"parse authcode "+authCode);

            }catch(Exception e){
                this.authCode = "";
                Log.e(TAG,"parse "+e.getMessage());
            }
        }

        idx = re.indexOf("Z0B");
        if(idx!=-1){
            try {
                this.cashback = re.substring(idx + 3, idx + 14).replaceAll("^0*", "");
                Log.e(TAG,"parse authcode cashback "+cashback);
            }catch(Exception e){
                Log.e(TAG,"parse "+e.getMessage());
            }
        }
        idx = re.indexOf("M0B");
        if(idx!=-1){
            try {
                this.cardtotal = re.substring(idx + 3, idx + 14).replaceAll("^0*", "");
                Log.e(TAG,"parse authcode total "+cardtotal);
            }catch(Exception e){
                Log.e(TAG,"parse "+e.getMessage());
            }
        }

        idx = re.indexOf("W0B");
        if(idx!=-1){
            try {
                this.pennytotal = re.substring(idx + 3, idx + 14).replaceAll("^0*", "");
            }catch(Exception e){
                this.pennytotal = "";
            }
        }
    }
    /**
     * Starts on the first serial port and is replaced in init from the media's port.
     */
    String port = PORT;
    private static final String PORT = "/dev/ttyS3";
    private static final String AFT_PORT = "/dev/ttyS1";
    /**
     * Folder on external storage for the per-ticket text files from logTicket.
     */
    private static final String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/cardticket/";

    MaterialDialog dialog = null;
    MDButton okButton;
    MDButton cancelButton;
    MDButton parkButton;
    /**
     * Stays null until the first reConnect call.
     */
    SerialPort mPort = null;

    /**
     * Always two decimals, no grouping, minus for negatives: 1234.5 becomes "1234.50".
     */
    public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");

    /**
     * A 17-digit timestamp down to milliseconds, used to keep ticket file names distinct.
     */
    private static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");


    /**
     * Amount of the current sale in major units, set by setPostTotal; shown in the dialog, logged
     * with each event and compared with the receipt in isCardTxMatched.
     */
    private double postTotal;

    /**
     * Last receipt parsed in ticket mode; handleRevDone reprints it.
     */
    CreditCardReceipt rec;

    /**
     * From the CARDTEMP preference: turns Park into CLOSE and keeps updateMessage from changing
     * that button.
     */
    private boolean TEMP = false;

    private Media otherCard = null;

    /**
     * First media in medias wins: a name starting with M for a MASTER issuer (which also flags the
     * order as a master card payment), V for VISA, A for AMEX or AMERICAN. Example: "VISA DEBIT"
     * picks the first media whose name starts with V. No match falls back to otherCard, which may
     * be null, and then finishSale uses this.media.
     */
    private void processCardType(String inType){
        changeCard = null;
        for(int i = 0; i < medias.size(); i++){
            Media m = medias.get(i);
            Log.e("CARDTYPE","check media "+media);
            if(m.Name.toUpperCase().startsWith("M")&&inType.contains("MASTER")){
                order.setStatusBit(Order.STATUS_MASTER_CARD,true);
                changeCard = m;
                break;
            }else
            if(m.Name.toUpperCase().startsWith("V")&&inType.contains("VISA")){
                changeCard = m;
                break;
            }else
            if(m.Name.toUpperCase().startsWith("A")&&(inType.contains("AMEX")||inType.contains("AMERICAN"))){
                changeCard = m;
                break;
            }
        }
        if(changeCard==null){
            changeCard = otherCard;
        }
    }

    /**
     * Writes one file per receipt named from site, store, terminal, order id and timestamp, with
     * the customer copy and then the merchant copy, each as printable text followed by the same
     * lines as JSON. An IOException is only printed, so a failed log never stops the job.
     */
    private void logTicket(CreditCardReceipt rec){
        try {

            if (order == null) order = ePOSApplication.getCurrentOrder();
            String file = WORKING_FOLDER + "sales-"
                    + ePOSApplication.WBO_SITE_NAME
                    + "-" + ePOSApplication.WBO_STORE_NUMBER
                    + "-" + ePOSApplication.termID
                    + "-" + order.id
                    + "-" + timestampFormat.format(System.currentTimeMillis())
                    + ".txt";

            FileWriter fw = new FileWriter(file);

            if(rec.customer.size()>0) {
                printCRDetail(fw, rec.customer, "CUSTOMER COPY CHK#" + order.id);
                fw.append("\n");
                printLFDetail(fw,rec.customer,"CUSTOMER COPY CHK#"+order.id);
            }
            if(rec.merchant.size()>0) {
                printCRDetail(fw, rec.merchant, "MERCHANT COPY CHK#" + order.id);
                fw.append("\n");
                printLFDetail(fw,rec.merchant,"MERCHANT COPY CHK#"+order.id);
            }
            fw.append("\n");

            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders receipt lines as text: a line with LEN "0" is a marker drawn as a star box (VOIDBOX
     * as VOID, DECLINE as DECLINED, DLS as a rule). Other lines get a blank line before IDs 16,
     * 14, 6 and a 94 line containing COPY, and a blank after ID 5 when H is set. A WRONG SIGNATURE
     * line gets a VOID box first, indented 10 spaces unless the device is handheld. Errors are
     * swallowed so the caller can still close the file.
     */
    void printCRDetail(FileWriter writer, List<LF> list, String message){
        try {


            writer.write(message + "\n\n\n");
            for (int i = 0; i < list.size(); i++) {
                LF lf = list.get(i);

                String LEN = lf.LEN;
                if (LEN != null &&
                        "0".equalsIgnoreCase(LEN)) {
                    if ("VOIDBOX".equalsIgnoreCase(lf.LF)) {
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("*" + StringUtil.centerAdjust("VOID", 22) + "*\n");
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("\n");
                    } else if ("DECLINE".equalsIgnoreCase(lf.LF)) {
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("*" + StringUtil.centerAdjust("DECLINED", 22) + "*\n");
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("\n");
                    } else if ("DLS".equalsIgnoreCase(lf.LF)) {
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("" + "==========\n");
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");

                        writer.append("\n");
                    }
                } else {
                    if (lf.getID() != null) if ("16".equalsIgnoreCase(lf.getID())) {

                        writer.append("\n");

                    } else if ("94".equalsIgnoreCase(lf.getID()) && lf.LF != null && lf.LF.contains("COPY")) {
                        writer.append("\n");

                    } else if ("14".equalsIgnoreCase(lf.getID()) || "6".equalsIgnoreCase(lf.getID())) {
                        writer.append("\n");

                    }
                    if (lf.LF != null) {
                        if ("WRONG SIGNATURE".equalsIgnoreCase(lf.LF)) {
                            String space = "";
                            if (!ePOSApplication.IS_HAND_HELD) {
                                space = StringUtil.leftAdjust("", 10, " ");
                            }

                            writer.append(space + StringUtil.centerAdjust("", 24, "*") + "\n");
                            writer.append(space + "*" + StringUtil.centerAdjust("VOID", 22) + "*\n");
                            writer.append(space + StringUtil.centerAdjust("", 24, "*") + "\n");
                            writer.append("\n");
                            writer.append(lf.LF + "\n");
                        } else {
                            writer.append(lf.LF + "\n");
                            if ("31".equalsIgnoreCase(lf.getID()) && lf.LF.contains("SIGN")) {
                                // room for the signature
                                writer.append("\n\n\n\n\n");
                            }
                        }

                    } else {
                        writer.append("\n");
                    }
                    if (lf.getH() != null && lf.getID() != null) if ("5".equalsIgnoreCase(lf.getID())) {
                        writer.append("\n");

                    }
                }
            }
            writer.append("\n");
            writer.append("\n");
            writer.append("\n");
            writer.append("\n");
            writer.append("\n");
        }catch(Exception e){

        }

    }
    /**
     * Each line is written as its fastjson text, one after another without separators.
     */
    void printLFDetail(FileWriter writer, List<LF> list, String message){
        try {
            writer.write(message + "\n\n\n");
            for (int i = 0; i < list.size(); i++) {
                LF lf = list.get(i);

                writer.append(JSON.toJSONString(lf));
            }
            writer.append("\n");
            writer.append("\n");
            writer.append("\n");
            writer.append("\n");
            writer.append("\n");
        }catch(Exception e){

        }

    }



    private void printVoidBox() {

    }
    private void printDeclinedBox() {

    }

    /**
     * A tender whose serial text contains "AC:" plus the code counts as already paid. A null or
     * empty code never matches.
     */
    private boolean hadTenderAlready(String authCode) {
        if(authCode==null||authCode.length()==0){
            return false;
        }else{
            // Looks at the order that is current in ePOSApplication, not this.order; the two can
            // differ after a background recall.
            Order order = ePOSApplication.getCurrentOrder();
            List<OrderTender> tenders =  order.orderTenders;

            for(int i = 0; i < tenders.size(); i++) {
                OrderTender tender = tenders.get(i);
                if(tender.sn!=null&&tender.sn.contains("AC:"+authCode)){
                    return true;
                }
            }
        }
        return false;
    }


    public static String extractFloat(String input) {
        // Takes the first run of digits, dots and commas, so "AMOUNT 1,234.50" gives "1,234.50",
        // which the forms below turn into "1234.50".
        final Pattern pattern = Pattern.compile("[\\d.,]+");
        final Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            String number = matcher.group();

            /*
             * number is in the forms:
             * 1) #,###,###,###.##
             * 2) #.###.###.###,##
             * 3) ###,##
             * 4) ###.##
             * 5) ###
             */
            if (number.matches("\\d+,+\\d+")) {
                //case 3
                number = number.replaceAll(",+", ".");
            } else if (number.matches("\\d+\\.+\\d+")) {
                //case 4
                number = number.replaceAll("\\.\\.+", ".");
            } else if (number.matches("(\\d+\\.+)+\\d+(,+\\d+)?")) {
                //case 2
                number = number.replaceAll("\\.+", "").replaceAll(",+", ".");
            } else if (number.matches("(\\d+,+)+\\d+(.+\\d+)?")) {
                //case 1
                number = number.replaceAll(",", "").replaceAll("\\.\\.+", ".");
            }
            // A run that matches none of the forms, such as "5", is returned as found; no run at
            // all gives an empty string, which the callers' parse turns into an error they catch.
            return number;
        } else {
            return "";
        }
    }



    public void addTotal(double total){

    }


    @Override
    public Media getMedia() {
        return media;
    }

    @Override
    public void setMedia(Media m) {
        this.media = m;
    }

}
