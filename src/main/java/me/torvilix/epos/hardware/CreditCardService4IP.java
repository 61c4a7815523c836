/*
 * Drives a card payment terminal that connects over a TCP socket, from the POS screens' sale and
 * report requests to recording the payment on the order. Methods such as postSale, postXZ and
 * postState put job strings on inQueues. A worker thread started by init runs normalComm, which
 * sends each job as a length-prefixed command to the socket accepted by startServer and reads
 * replies with readFully. Outcomes pass as keywords through output to resultInUI on the UI thread,
 * which updates the dialog or parked screen button and calls handlers such as finishSale. Shared
 * mutable fields, with AtomicBoolean flags like globalCardProcceed and isCardWorking, coordinate
 * cancel, timeout and busy checks between the two threads.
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
import java.net.ServerSocket;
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
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.UIUtils;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;
import me.torvilix.epos.utils.ThreadUtils;

import org.greenrobot.eventbus.EventBus;

public class CreditCardService4IP implements ICreditCardService {
    public static final int TOTAL_HANDSHAKE_FAILED_RETRY = 20;
    /**
     * Digit table getHex indexes with each nibble, so byte 0x3F becomes "3F".
     */
    private static final String HEXES = "0123456789ABCDEF";
    /**
     * Timestamp pattern for the receipt log file names written by logTicket, one shared instance
     * used from the worker thread.
     */
    private static final DateFormat ff = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Listening socket created by startServer; once it is set, later startServer calls do not
     * start another accept thread.
     */
    ServerSocket ss;
    /**
     * Latest accepted terminal connection; the accept loop replaces it, sin and sout on every new
     * connection, and closeSocket closes it after a write error.
     */
    private Socket mSocket = null;
    public AtomicBoolean IS_DEVICE_CONNECTED = new AtomicBoolean(false);
    private InputStream sin;
    private OutputStream sout;

    private final String TAG = "TESTCARD";

    private Media media;
    private Media otherCard;
    private final Context mContext;
    private Employee employee;
    public boolean DEBUG_INVALID = false;

    /**
     * Jobs for the worker in normalComm: an amount string for a sale, or a keyword such as STATE,
     * XBAL, REPORT, TICKETCLOSE, LASTTICKET or CHECKTICKET. The worker puts follow-up jobs here
     * itself. add throws IllegalStateException once 1000 entries are waiting.
     */
    public BlockingQueue<String> inQueues = new ArrayBlockingQueue<String>(1000);
    public BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(1000);
    public BlockingQueue<String> stateQueues = new ArrayBlockingQueue<String>(1000);

    /**
     * Latest status code and total that updateBtns shows on a parked sale's screen button; failure
     * handlers set them to words such as FAILED or CANCELED so the button shows the outcome.
     */
    public String lastMsg = "";
    public String lastMsgWithSeconds = "";
    public String lastTotal = "";

    public Media changeCard = null;

    /**
     * Reset to 0 at the start of every job; the sales dialog's CANCEL only shows the "press cancel
     * on the card machine" prompt when it is above 0, otherwise it stops the job.
     */
    public int stage = 0;
    public int BAUD_RATE = 57600;
    /**
     * Seconds readFully waits for a reply before reporting NOCOMM; init replaces it with
     * ePOSApplication.CARD_TIMEOUT.
     */
    public int TIMEOUT_COUNT = 60;
    private boolean is350;
    /**
     * Number of read attempts readFully makes, each ended by an exception, before it throws to
     * normalComm.
     */
    public int RETRY_CLOSE = 3;
    public AtomicBoolean needCheckState = new AtomicBoolean(false);

    /**
     * True while a sale runs parked in the background: progress goes to the screen button through
     * updateBtns and updateBtnsSecond instead of the dialog, and markOKed and markFailed leave the
     * order untouched.
     */
    public AtomicBoolean isBGMode = new AtomicBoolean(false);
    /**
     * Set while a STATE job runs so updateTimeout does not overwrite the visible countdown with
     * the poll's own wait.
     */
    public AtomicBoolean stateMode = new AtomicBoolean(false);

    /**
     * Keep-going flag for the current job. normalComm sets it when a job starts; CANCEL at stage
     * 0, park, the TO command, the countdown expiring and every final result clear it, which ends
     * the wait loops in readFully and normalComm.
     */
    public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
    /**
     * Set for the duration of updateBtns; while it is set, button updates requested off the order
     * screen are skipped.
     */
    public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);
    /**
     * Set by confirmPostSale and cleared by postXZ; updateBtns does nothing unless it is set.
     */
    public AtomicBoolean salesMode = new AtomicBoolean(false);
    public boolean cancelNow = false;
    public boolean firstStageCancel = false;
    public long lasttime = System.currentTimeMillis();
    private boolean TEMP= false;
    public Thread commportThread = null;
    public Thread txThread = null;
    public boolean needSign= false;
    /**
     * Records that PRINT_CARD_RECIEPT was off when init ran. init switches that setting on, and
     * normalComm uses this flag to keep holding back plain sale receipts that carry no signature
     * line.
     */
    private boolean SKIP_TO_PRINTER=false;
    public double exchangeRate = 0;
    public String mode = "350";
    /**
     * authCode, cashback, cardtotal and pennytotal hold fields cut from the terminal's direct
     * reply by getReturnDetail; the ticket_ fields below hold values read from receipt lines by
     * processTicket and compared by isCardTxMatched.
     */
    public String authCode = "";
    public String ticket_card_id = "";
    public String slipNumber = "";
    public String cardCompany = "";
    public String ttid = "";
    public String ticket_authcode = "";
    public String ticket_table_23 = "";
    public String ticket_total = "";
    public String ticket_penny_total = "";
    public String ticket_tid = "";
    public String ticket_issuer = "";
    public AtomicBoolean verifySignature= new AtomicBoolean(false);
    public boolean ticket_void = false;
    public String cashback = "";
    public String cardtotal = "";
    public String pennytotal = "";
    public String txn = "";
    /**
     * Order the current card job belongs to; taken from the current order when a sale starts, and
     * again by logTicket each time a receipt is parsed.
     */
    public Order order = null;
    /**
     * Last media whose name contains MASTER, found by the scan in init.
     */
    public Media masterCard = null;
    public String failMsg = "";
    public String returnStatus = "";
	/**
	 * When true, postSale offers the verify-or-post-new choice for orders carrying the verify-card
	 * status bit.
	 */
	public boolean verifyFailed = true;
    /**
     * True while the worker handles a job; checkCardNotWorking refuses new posts until the worker
     * returns to waiting on inQueues.
     */
    public AtomicBoolean isCardWorking = new AtomicBoolean(false);
    private static CreditCardService4IP instance = null;
    /**
     * Screen button colours in background mode: orange while seconds remain on the countdown, red
     * once it reaches 0 and the order can be recalled.
     */
    private final int COLOR_PROCESSING = Color.rgb(211, 107, 32);
    private final int COLOR_RECALLABLE = Color.RED;
    private final boolean PENNY_ON = false;
    MaterialDialog dialog = null;
    /**
     * Action buttons of the current dialog, kept so result handlers can swap CANCEL for OK;
     * releaseLeak sets them back to null.
     */
    MDButton okButton, cancelButton, parkButton;
    String[] err2000e = {  "Authorised & Transaction Approved ",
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
    String[] state80004 = new String[] { "UNKNOWN", "IDLE", "BUSY", "CARD INSERT", "PIN ENTRY FIRST ATTEMPT ",
            "PIN ENTRY SECOND ATTEMPT", "PIN ENTRY THIRD ATTEMPT", "PIN ENTRY FAILED", "GRATUITY ENTRY",
            "AUTHORIZING", "COMPLETION", "CANCELLED", "AMOUNT CONFIRMATION", "SENDING", "RECEIVING", "UNSPECIFIED INPUT",
            "PROCESSING", "CARD REMOVAL", "PRINTING MERCHANT COPY", "PRINTING CUSTOMER COPY", "No More Paper",
            "Loyalty Option Selection", "Phone Entry", "Promo Code Entry", "Loyalty Member Selection", "Reward Offer",
            "existing account", "Invalid Account", "Link Card Payment", "Add Card Payment", "Cashback Entry",
            "Commercial Code Entry", "Waiting Card", "Waiting DCC Acceptance" };
    /**
     * Receipt parsed most recently by normalComm; handleRevDone reprints its customer lines.
     */
    CreditCardReceipt rec;

    /**
     * The context is used for shared preferences and for HardwareManager print and drawer jobs.
     */
    public CreditCardService4IP(Context context) {
        mContext = context;
    }


    /**
     * Creates the shared instance with the application context on first call; later calls return
     * that same object.
     */
    public static CreditCardService4IP getInstance() {
        if (instance == null) {
            instance = new CreditCardService4IP(ePOSApplication.context);
        }
        return instance;
    }

    /**
     * Reads one entry at offset i: the four bytes at i..i+3 become a hex tag written last byte
     * first, each padded to two characters with 0; getLength reads the length from i+4; the value
     * bytes start at i+8. A single value byte below 31 is written as its number, other bytes as
     * characters. Bytes {0x11,0x22,0x33,0x44, 2,0,0,0, 'O','K'} give "44332211;OK".
     */
    public static String getValue(byte[] m, int i) {
        String tag = StringUtil.rightAdjust(Integer.toHexString(m[i + 3]), 2, "0");
        String tag1 = StringUtil.rightAdjust(Integer.toHexString(m[i + 2]), 2, "0");
        String tag2 = StringUtil.rightAdjust(Integer.toHexString(m[i + 1]), 2, "0");
        String tag3 = StringUtil.rightAdjust(Integer.toHexString(m[i]), 2, "0");
        int len = getLength(m, i + 4);
        String result = "";
        for (int k = i + 4 + 4; k < i + 4 + 4 + len; k++) {
            if (m[k] < 31 && len == 1)
                result += m[k] + "";
            else
                result += (char) m[k];
        }
        result = tag + tag1 + tag2 + tag3 + ";" + result;
        Log.e("TLVTLV", "result: " + result);
        return result;
    }

    /**
     * Weights the four bytes from i as 1, 256, 4096 and 65536 in that order, so {5,0,0,0} gives 5
     * and {0,1,0,0} gives 256. Java bytes are signed, so a byte from 0x80 up counts as negative.
     */
    public static int getLength(byte[] m, int i) {
        return m[i + 3] * 16 * 16 * 16 * 16 + m[i + 2] * 16 * 16 * 16 + m[i + 1] * 16 * 16 + m[i];
    }

    /**
     * Joins the arrays in argument order into one new array.
     */
    public static byte[] byteMerger(byte[]... bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] arr;
        for (byte[] bs : bytes) {
            try {
                baos.write(bs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        arr = baos.toByteArray();
        return arr;
    }

    /**
     * Copies len bytes from start into a new array; an array shorter than len comes back
     * unchanged. readFully calls it with start 2 to drop each chunk's first two bytes.
     */
    public static byte[] truncate(byte[] arr, int start, int len) {
        if (arr.length < len)
            return arr;
        byte[] result = new byte[len];
        System.arraycopy(arr, start, result, 0, len);
        return result;
    }

    @Override
    public Media getMedia() {
        return this.media;
    }

    @Override
    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Prepares the service for one terminal media and starts the worker. Media with TotalsMediaID
     * above 800 go into the brand list that processCardType picks from, and one whose name starts
     * with OTHER becomes the fallback. The list is appended to without clearing, so a second init
     * call lists the same media again.
     */
    @Override
    public void init(Media media) {
        File japFolder = new File(WORKING_FOLDER);
        if (!japFolder.exists()) {
            japFolder.mkdir();
        }
        TIMEOUT_COUNT = ePOSApplication.CARD_TIMEOUT;
        ttid = ePOSApplication.TID;
        setMedia(media);
        // Discount record 600 supplies the id and name that addDonation uses for tips; if it is
        // absent, tips are not recorded.
        donationDisc = DataSource.getDiscount(600L);
        Iterator<Media> it = DataSource.getAllMedias().values().iterator();

        masterCard = null;
        while (it.hasNext()) {
            Media mdi = (Media) it.next();
            Log.e("CARDTYPE", "m " + mdi.Name + " " + mdi.TotalsMediaID);
            if (mdi.Name.toUpperCase().contains("MASTER")) {
                masterCard = mdi;
            }
            if (mdi.TotalsMediaID > 800) {
                Log.e("CARDTYPE", "m " + mdi.Name + " " + mdi.TotalsMediaID);
                medias.add(mdi);
                if (mdi.Name.toUpperCase().startsWith("OTHER")) {
                    otherCard = mdi;
                }
            }
        }
        Log.e("CARDTYPE", "total type : " + medias.size());

        // Switches receipt printing on globally and remembers in SKIP_TO_PRINTER that it was off,
        // so normalComm can still hold back ordinary sale receipts.
        if (!ePOSApplication.PRINT_CARD_RECIEPT) {
            ePOSApplication.PRINT_CARD_RECIEPT = true;
            SKIP_TO_PRINTER = true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        verifyFailed = prefs.getBoolean("CARDVERIFY", true);
        // TEMP makes the sales dialog's park button a CLOSE button and keeps updateMessage from
        // toggling that button.
        TEMP = prefs.getBoolean("CARDTEMP", false);
        verifyFailed = true;

        // The worker thread is created once per instance; it blocks on inQueues between jobs for
        // as long as the app runs.
        if (commportThread == null) {
            commportThread = ThreadUtils.newThread(new Runnable() {
                @Override
                public void run() {
                    normalComm();
                }
            }, CreditCardService4IP.class.getName() + "COMM");
            commportThread.start();

        }
    }

    /**
     * Queues a STATE job when the terminal is idle; normalComm then reads the terminal id from the
     * reply. If a job is running, the busy alert shows instead.
     */
    @Override
    public void postState() {
        if (checkCardNotWorking()) {
            isBGMode.set(false);
            LogUtils.e("TESTCARD", "in queuses size " + inQueues.size());
            inQueues.add("STATE");
        }
    }

    /**
     * Reopens the order and clears its verify-card bit after a check confirmed the payment;
     * nothing changes in background mode.
     */
    public void markOKed(){
        try{
            if (order != null && !isBGMode.get()) {
                order.isClosed = false;
                order.setStatusBit(Order.STATUS_VERIFY_CARD, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the verify-card bit, so the next postSale for this order first offers to verify whether
     * the earlier payment went through; nothing changes in background mode.
     */
    public void markFailed(){
        try{
            if (order != null && !isBGMode.get()) {
                order.isClosed = false;
                order.setStatusBit(Order.STATUS_VERIFY_CARD, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs a non-sale command. TO only clears globalCardProcceed, which makes the running job stop
     * waiting. Any other command, when the terminal is idle, leaves sales mode, clears txQueues,
     * queues the command and opens the report dialog.
     */
    @Override
    public void postXZ(String command, Activity _context) {
        if (command.equalsIgnoreCase("TO")) {
            globalCardProcceed.set(false);
            return;
        }
        if (checkCardNotWorking()) {
            salesMode.set(false);
            employee = ePOSApplication.employee;
            setBtnTouch(true);
            isBGMode.set(false);
            txQueues.clear();
            inQueues.add(command);
            salesMode.set(false);
            stateMode.set(false);
            setupXZDialog(command, _context);
        }
    }

    /**
     * Starts a card sale: takes the current order, flags it as tendering, computes postTotal, then
     * either asks whether to verify an earlier attempt (orders left with the verify-card bit by
     * markFailed) or goes straight to confirmPostSale.
     */
    @Override
    public void postSale(double _exchange, Activity _context) {
        if (checkCardNotWorking()) {
            order = ePOSApplication.getCurrentOrder();
            setTendering(order, true);
            setPostTotal(_exchange);
            if (order.getStatusBit(Order.STATUS_VERIFY_CARD) && verifyFailed) {
                logResult(order, "ASK VERIFY", "ASK VERIFY", 200);
                choosePost(_exchange, _context);
            } else {
                confirmPostSale(_exchange, _context);
            }
        }
    }

    /**
     * Position 0 queues CHECKTICKET to compare the terminal's last receipt with this order;
     * position 1 posts a new payment; position 2 only closes the list.
     */
    public void choosePost(final double _exchange, final Activity _context) {
        Spanned[] str = new Spanned[3];
        str[0] = Html.fromHtml("<big><big><big><big><b>Verify if payment go through</b><big></big></big></big>");
        str[1] = Html.fromHtml("<big><big><big><big><b>Post New Payment</b></big><big></big></big>");
        str[2] = Html.fromHtml("<big><big><big><big><b>Cancel</b><big></big></big></big>");
        new MaterialDialog.Builder(_context).items(str).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                dialog.dismiss();
                if (position == 0) {
                    logResult(order, "CHOOSED VERIFY", "CHOOSED VERIFY", 200);
                    postXZ("CHECKTICKET", _context);
                } else if (position == 1) {
                    logResult(order, "CHOOSED POST NEW", "CHOOSED POST NEW", 200);
                    confirmPostSale(_exchange, _context);
                }
            }
        }).build().show();

    }

    @Override
    public void forceCheck() {
        postXZ("CHECKTICKET", ePOSApplication.currentActivity);
    }

    /**
     * Queues the sale job. The order is closed for editing and labelled with the media name, both
     * queues are cleared so no earlier job runs first, and the amount is queued as its decimal
     * text, e.g. postTotal 12.5 becomes "12.5", which normalComm turns into minor units.
     */
    public void confirmPostSale(final double _exchange, final Activity _context) {
        try {
            final int cardType = media.ServiceType;
                is350 = true;
			LogUtils.e("TESTCARD", "machine is 350? " + is350);
            lastMsg = "";
            lastMsgWithSeconds = "";
            salesMode.set(true);
            employee = ePOSApplication.employee;
            isBGMode.set(false);
            order = ePOSApplication.getCurrentOrder();
            order.isClosed = true;
            order.remark = media.Name;
            exchangeRate = _exchange;
            // A zero total is refused with an alert and a UI refresh; no job is queued and the
            // dialog does not open.
            if (postTotal == 0) {
                VibrateUtil.vibrate(400);
                Alerter.create(ePOSApplication.currentActivity).setTitle("Zero Payment Not Allowed!")
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();
                EventBus.getDefault().post(new OrderUIUpdateEvent());
                return;

            }
            verifySignature.set(false);
            needCheckState.set(true);
            inQueues.clear();
            txQueues.clear();
            inQueues.add(postTotal + "");
            setupSalesDialog(_context);
        } catch (Exception e) {
            LogUtils.e("TESTCARD", e.toString());
        }

    }

    /**
     * Returns true when no job is in progress; otherwise vibrates, shows the busy alert and
     * returns false. Every post method uses it as the gate before queueing.
     */
    public boolean checkCardNotWorking() {
        LogUtils.e("TESTCARD", "is busy" + isCardWorking.get());
        if (isCardWorking.get()) {
            VibrateUtil.vibrate(400);
            Alerter.create(ePOSApplication.currentActivity).setTitle("Card Terminal Is Busy Now!")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * For an order whose tabName starts with CHK, the form updateBtns gives a recalled order, it
     * stores the id in lastFailedID and returns true; a later call that finds the id equal to
     * lastFailedID returns false. Orders without an id return false.
     */
    public boolean isFailedID() {
        Order order = ePOSApplication.getCurrentOrder();
        if (order.id == null)
            return false;
        if (ePOSApplication.lastFailedID == order.id) {
            return false;

        }
        if (order.tabName!=null && order.tabName.startsWith("CHK")) {
            ePOSApplication.lastFailedID= order.id;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Writes each byte as two upper-case hex digits, high nibble first; {0x0A, 0xFF} gives "0AFF".
     */
    private String getHex(byte[] raw) {

        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Listens on port 18101 on a new thread and keeps accepting. Each accepted terminal connection
     * replaces the socket and the streams used by write and readFully, with a 5 s read timeout and
     * keep-alive. Any exception ends the accept loop after logging.
     */
    public void startServer() {
        if (ss==null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ss = new ServerSocket(18101);
                        ss.setReuseAddress(true);

                        while (true) {
                            mSocket = ss.accept();
                            Log.e("TESTCARD", "card connected " + mSocket.getInetAddress().toString());
                            IS_DEVICE_CONNECTED.set(true);
                            mSocket.setSoTimeout(5000);
                            mSocket.setKeepAlive(true);
                            sin = mSocket.getInputStream();
                            sout = mSocket.getOutputStream();
                        }
                    } catch (Exception e){
                        Log.e("TESTCARD", e.getMessage());

                    }
                }
            }).start();
        }
    }

    /**
     * Folder on external storage for the receipt logs written by logTicket; init creates it if it
     * is absent.
     */
    private static final String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/cardticket/";

    /**
     * Turns a raw terminal message into display text with BroadcastCode.getCode. In the foreground
     * it hides CANCEL on any message, shows the park button when the code asks to present, insert
     * or swipe and hides it on a timeout, and rewrites the dialog with the code and total. In
     * background mode it only records the code for the screen button. Empty codes and codes
     * containing CREDIT_CARD_RECEIPT change no text.
     */
    public void updateMessage(String msg) {
        Log.e("TESTCARD", "UPDATE MESSAGE " + msg);
        String code = BroadcastCode.getCode(msg);
        if (!isBGMode.get()) {
        	if (cancelButton!=null) {
				cancelButton.setVisibility(View.INVISIBLE);
			}
            // normalComm outputs the ASKSIGN marker after a zero-total reply; here it closes the
            // dialog and ends the handling.
            if (msg.contains("\"ASKSIGN\"")) {
                verifySignature.set(false);
                ePOSApplication.getCurrentOrder();
                dialog.dismiss();
                return;
            }
            if (msg.contains("\"AD\"")) {
            	if (cancelButton!=null) {
					cancelButton.setVisibility(View.INVISIBLE);
				}
            }

            if (code.contains("PRESENT") || code.contains("INSERT") || code.contains("SWIPE")) {
            	if (parkButton!=null && !TEMP) {
					parkButton.setVisibility(ePOSApplication.ENABLE_PARK? View.VISIBLE: View.INVISIBLE);
				}
            }

            if (code.contains("TIMEOUT")) {
            	if (parkButton!=null && !TEMP) {
					parkButton.setVisibility( View.INVISIBLE);
				}
            }
            // With postTotal 12.5 the dialog's second line reads "Total :    12.50"; both lines
            // are centred in 30 columns.
            if (code.length() > 0 && !code.contains("CREDIT_CARD_RECEIPT")) {
                String total = "     Total :    " + DF.format(postTotal);
                msg = "\n"
                        + StringUtil.centerAdjust(code, 30) + "\n\n"
                        + StringUtil.centerAdjust(total, 30);
                if (dialog != null && dialog.isShowing()) {
                    dialog.setContent(msg);
                }
                lastMsg = code;
                lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
                updateBtns(lastMsg, lastTotal);
            }
        } else {

            if (code.length() > 0 && !code.contains("CREDIT_CARD_RECEIPT")) {
                lastMsg = code;
                lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
                if (isOrderScreen()) {
                    updateBtns(lastMsg, lastTotal);
                }
            }
        }
    }

    private boolean isOrderScreen() {
        return ePOSApplication.currentActivity instanceof ScreenShowActivity;
    }


    /**
     * Closes the dialog only while the order screen is showing; the OrderUIUpdateEvent is posted
     * either way so the order view redraws.
     */
    public void dismissDialog() {
        if (isOrderScreen()) {
            try {
                releaseLeak();
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }

    /**
     * Drops the references to the dialog's three action buttons, leaving them null so later null
     * checks skip them; the dialog field itself is left for the caller to clear.
     */
    private void releaseLeak() {
        try {
            if (dialog != null) {
                cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
                cancelButton = null;
                okButton = dialog.getActionButton(DialogAction.POSITIVE);
                okButton = null;
                parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
                parkButton = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Amount being charged in major units, set by setPostTotal. The dialog shows it, the sale job
     * is built from it and isCardTxMatched compares the receipt amount against it.
     */
    private double postTotal = 0.0;
    private Discount donationDisc = null;
    /**
     * Replaces any open dialog with the sale progress dialog. The title starts as "10" and
     * updateUISeconds overwrites it every second; OK stays hidden until a result handler reveals
     * it. autoDismiss(false) and cancelable(false) keep it open until code dismisses it.
     */
    public void setupSalesDialog(final Context _context) {
        if (dialog != null) {
            releaseLeak();
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
        }
        String msg = "\n    "
                + StringUtil.centerAdjust("Processing ....\n", 30) + "\n"
                + StringUtil.centerAdjust("        Total :    " + DF.format(postTotal), 30);
        dialog = new MaterialDialog.Builder(_context).title("10").content(msg).theme(Theme.LIGHT)
                .autoDismiss(false).positiveText("").neutralText("Park").negativeText("CANCEL")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(final MaterialDialog dialog) {
                        parkCard();
                    }

                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        dialog.dismiss();
                        try {
                            output("NOCOMM");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        try {
                            Log.e("TESTCARD", "putting cancel");
                            cancelButton.setVisibility(View.INVISIBLE);

                            if (stage > 0) {
                                String msg = "\n    "
                                        + StringUtil.centerAdjust("Press Cancel Button On Card Machine...", 35) + "\n"
                                        + StringUtil.centerAdjust("        Total :    " + DF.format(postTotal), 30);
                                dialog.setContent(msg);
                            } else {
                                globalCardProcceed.set(false);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).cancelable(false).build();

        okButton = dialog.getActionButton(DialogAction.POSITIVE);
        okButton.setVisibility(View.INVISIBLE);
        okButton.setTextSize(25);

        parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
        if (TEMP) {
        	parkButton.setVisibility(View.VISIBLE);
            parkButton.setTextSize(25);
        	parkButton.setText("CLOSE");
        } else {
        	parkButton.setVisibility(View.INVISIBLE);
            parkButton.setTextSize(25);
        }
        cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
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
     * Shows the park button relabelled CLOSE, posted to the main looper because views must be
     * changed on the UI thread.
     */
    private void hideClose(final boolean hide) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if(parkButton!=null){
                    parkButton.setVisibility(View.VISIBLE);
                    parkButton.setText("CLOSE");
                }
            }
        });
    }

    /**
     * Closes the dialog and stops waiting on the terminal without sending a cancel to it; the
     * order gets the verify-card bit, so the next card payment on it asks whether the earlier one
     * went through.
     */
    private void parkCard() {

        if (employee == null)
            employee = ePOSApplication.employee;
        releaseLeak();
        dialog.dismiss();
        dialog = null;
        globalCardProcceed.set(false);
        ePOSApplication.getCurrentOrder();
        markFailed();
        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }


    /**
     * Moves the running sale into background mode: the dialog closes, the order is saved as a
     * temporary record when parking is enabled, then either the employee is logged out when their
     * job code asks for it, or the screen button takes over the progress display and orders are
     * reloaded.
     */
    private void parkCardBackup() {
        if (employee == null)
            employee = ePOSApplication.employee;
        isBGMode.set(true);
        releaseLeak();
        dialog.dismiss();
        dialog = null;
        handleTempSave();
        if (employee.jobCode.LogoutAfterTrans != null && ePOSApplication.employee.jobCode.LogoutAfterTrans) {
            ePOSApplication.setCurrentOrder(null);
            ePOSApplication.logout();
        } else {
            updateBtns(lastMsg, lastTotal);
            new InitOrder4ScreenTask(employee.recordID, true).execute();
        }
    }

    /**
     * Dialog for report and reprint commands; CLOSE stops the job through globalCardProcceed and
     * dismisses, and handleXZDone later swaps in OK.
     */
    public void setupXZDialog(String command, final Context _context) {
        String content = command;
        if (dialog != null && dialog.isShowing()) {
            if (dialog != null) {
                releaseLeak();
                dialog.dismiss();
                dialog = null;
            }
        }

        // Commands without a matching label, such as CHECKTICKET, show their own text as the
        // content.
        if (command.equalsIgnoreCase("XBAL"))
            content = "\nProcessing X Report...\n";
        else if (command.equalsIgnoreCase("ZBAL"))
            content = "\nProcessing Z Report...\n";
        else if (command.equalsIgnoreCase("EOD"))
            content = "\nProcessing EOD Report...\n";
		else if (command.equalsIgnoreCase("TICKET"))
			content = "\nProcessiyng Reprint...\n";

        dialog = new MaterialDialog.Builder(_context).title("").content(content).theme(Theme.LIGHT)
                .autoDismiss(false).positiveText("                  ").neutralText("").negativeText("CLOSE")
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
                            Log.e("TESTCARD", "putting cancel");
                            globalCardProcceed.set(false);
                            dialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).cancelable(false).build();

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
     * Two decimals with a leading minus for negatives: 12.5 shows as 12.50, -3 as -3.00.
     */
    public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");

    /**
     * Background countdown on the screen button. The key here is 9000@port, without the screen id
     * that getBtnKey inserts. While seconds remain the button is orange and not clickable; at 0 or
     * below it turns red and clickable with "Press To Correct".
     */
    public void updateBtnsSecond(int value) {
        if (isUpdatingBtn.get() && !isOrderScreen())
            return;
        if (!isBGMode.get())
            return;
        String key = "9000@" + media.getPort();
        Button btn = ePOSApplication.btns.get(key);
        if (btn != null) {
            String msg = employee.FirstName + " " + employee.LastName + "      TO:" + value + "\n";
            if (value <= 0) {
                btn.setClickable(true);
                setBtnTouch(true);
                btn.setBackgroundColor(COLOR_RECALLABLE);
                msg = msg + "Press To Correct\n" + lastMsgWithSeconds;
                btn.setText(msg);

            } else {
                btn.setClickable(false);
                setBtnTouch(false);
                msg = msg + lastMsgWithSeconds;
                btn.setText(msg);
                btn.setBackgroundColor(COLOR_PROCESSING);
            }
        }
    }

    @Override
    public void updateBtns(String msg, String _total) {
    	if (isUpdatingBtn.get() && !isOrderScreen())
            return;
    	if (!isBGMode.get())
            return;
    	if (! salesMode.get()) {
    		return;
    	}
        if (msg == null || msg.length()==0) {
            return;
        }
        LogUtils.e("TESTCARD","update btn " + msg);

        isUpdatingBtn.set(true);
        try {
            if (msg.equalsIgnoreCase("CARDTIMEOUT")) {
                msg = "CANCEL";
            }

            String _key = getBtnKey();
            Button btn = ePOSApplication.btns.get(_key);
            if (btn != null) {
                btn.clearAnimation();
                btn.setPadding(0, 0, 0, 0);
                String name = employee.FirstName + " " + employee.LastName + "\n";
                lastMsgWithSeconds = msg + "\n" + _total;
                btn.setText(name + lastMsgWithSeconds);
                btn.setTextColor(Color.BLACK);

                // Recall handler: only the employee who started the sale may take the order back,
                // and only while the current check is empty or already is this order. Recalling
                // restores the button, sets tabName to "CHK:" plus the id padded to five
                // characters with 0, and leaves background mode.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ePOSApplication.employee.recordID == employee.recordID) {
                            long cardorderid = 0L;
                            if (order != null && order.id != 0) {
                                cardorderid = order.id;
                            }
                            if (ePOSApplication.getCurrentOrder().orderitems.size() > 0 && (ePOSApplication.getCurrentOrder().id == null || ePOSApplication.getCurrentOrder().id != cardorderid)) {
                                VibrateUtil.vibrate(400);
                                Alerter.create(ePOSApplication.currentActivity).setTitle("Current Check is Not Empty!")
                                        .setBackgroundColorRes(R.color.material_red_600)
                                        .setIcon(R.drawable.ic_error_white_24dp)
                                        .show();
                            } else {
                                try {
                                    lastMsg = "";
                                    lastTotal = "";
                                    ePOSApplication.setCurrentOrder(order);
                                    btn.setText(media.Name);
                                    setBtnTouch(true);
                                    order.tabName = "CHK:" + StringUtil.rightAdjust("" + order.id, 5, "0");
                                    btn.setBackground(buildDrawable(btn.getTag(R.id.display).toString()));
                                    btn.setOnClickListener(null);
                                    btn.setOnFocusChangeListener(null);
                                    isBGMode.set(false);
                                    globalCardProcceed.set(false);
                                    EventBus.getDefault().post(new OrderUIUpdateEvent());
                                } catch (Exception e) {
                                    LogUtils.e("TESTCARD", e.toString());
                                }

                            }
                        } else {
                            VibrateUtil.vibrate(400);
                            Alerter.create(ePOSApplication.currentActivity).setTitle("Please Notify " + employee.FirstName + " " + employee.LastName)
                                    .setBackgroundColorRes(R.color.material_red_600)
                                    .setIcon(R.drawable.ic_error_white_24dp)
                                    .show();
                        }
                    }
                });

                // CLOSE and CHECKOK end the parked sale: the button returns to the media name and
                // image and stops responding. Failure keywords leave it clickable so the order can
                // be recalled and corrected.
                if (msg.contains("CLOSE") || msg.contains("CHECKOK")) {
                    btn.setClickable(false);
                    btn.setOnClickListener(null);
                    setBtnTouch(true);
                    btn.setText(media.Name);
                    btn.setBackground(buildDrawable(btn.getTag(R.id.display).toString()));
                } else if (msg.contains("CANCEL") || msg.contains("CARDTIMEOUT") || msg.contains("FAILED") || msg.contains("NOCOMM") || msg.contains("EXIT") || msg.contains("IDLE")) {
                    setBtnTouch(false);
                    btn.setClickable(true);
                    btn.setText(msg + "\nPress To Correct\n" + _total);

                }
                // Blinks the button: the 300 ms fade from opaque to clear plays twice.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(300);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(1);
                btn.startAnimation(anim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isUpdatingBtn.set(false);
        }
    }

    /**
     * Called from the worker thread once per second of a read wait; it moves to the main looper
     * before touching views and is skipped while a STATE job runs.
     */
    public void updateTimeout(final int value) {
        if (stateMode.get())
            return;
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                updateUISeconds(value);
            }
        });
    }

    /**
     * Posts the red alert and vibration to the main looper, so worker-thread code can raise it.
     */
    public void showAlerter(final String msg) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                Alerter.create(ePOSApplication.currentActivity).setTitle(msg)
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();
                VibrateUtil.vibrate(400);
            }
        });
    }

    /**
     * Button background that is light grey while pressed and otherwise the image named by the
     * button's display tag, loaded through UIUtils.
     */
    private Drawable buildDrawable(String pic) {
        String bitId = pic;
        String path = "BITMAP" + "/sdcard/wbo/out/" + bitId + ".jpg"+"@card";

        StateListDrawable buttons = new StateListDrawable();
        buttons.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.LTGRAY));
        buttons.addState(new int[]{},
                UIUtils.getBitMapDrawable(path, bitId));
        return buttons;
    }

    /**
     * Marks the screen button untouchable by setting its untouchable tag to an empty string, or
     * clears the tag and the focus listener to make it touchable again.
     */
    private void setBtnTouch(boolean canTouch) {
        Button btn = ePOSApplication.btns.get(getBtnKey());
        if (btn != null) {
            if (canTouch) {
                btn.setTag(R.string.untouchable, null);
                btn.setOnFocusChangeListener(null);
            } else {
                btn.setTag(R.string.untouchable, "");

            }
        }
    }

    /**
     * Unboxing a missing map entry throws NullPointerException, which lands in the catch and
     * yields yellow.
     */
    public int getOriginalColor() {
        try {
            return ePOSApplication.colors.get(getBtnKey());
        } catch (Exception e) {
            return Color.YELLOW;
        }
    }

    /**
     * Key under which this media's button is stored in ePOSApplication.btns: 9000, the current
     * screen id and the port joined by @.
     */
    private String getBtnKey() {
        return "9000@" + ePOSApplication.currentScreenID + "@" + media.getPort();
    }

    /**
     * Routes the remaining seconds to the screen button in background mode, otherwise to the
     * dialog title as "Timeout: n".
     */
    public void updateUISeconds(int value) {
        try {
            if (isBGMode.get()) {
                updateBtnsSecond(value);
            } else {
                try {
                    dialog.setTitle("Timeout: " + value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears globalCardProcceed; the worker thread itself keeps running and waits for the
     * next job.
     */
    private void killResultThread() {
        try {
            globalCardProcceed.set(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every broadcast and final result from the worker reaches the UI through this method.
     */
    public void output(String msg) {
        resultInUI(msg);
    }

    public void setTendering(Order order, boolean b){
        if(order!=null)
            order.is_tendering = b;
    }

    /**
     * Applies one worker message on the UI thread. updateMessage runs first for every message,
     * broadcasts included; then the keyword, compared without case, picks the handler. Failure
     * keywords set the verify-card bit and most also clear the tendering flag; CLOSE and CHECKOK
     * record the tender; every final keyword clears globalCardProcceed.
     */
    public void resultInUI(final String result) {

        UIManager.runUI(new Runnable() {
            public void run() {
                updateMessage(result);
                // CLOSE is the normal end of a sale: dialog closed, cash drawer kicked if the
                // media asks for it, tender recorded by finishSale.
                if (result.equalsIgnoreCase("CLOSE")) {
                    dismissDialog();
                    if (media.OpenDrawer != null && media.OpenDrawer) {
                        HardwareManager.getHM(mContext).addJob(new KickDrawer());
                    }
                    killResultThread();
                    finishSale();
                }

                if (result.equalsIgnoreCase("REV_DONE")) {
                    killResultThread();
                    handleRevDone();
                }

                if (result.equalsIgnoreCase("XZDONE")) {
                    handleXZDone();
                    killResultThread();
                }

                if (result.equalsIgnoreCase("FAILED")) {
                    setTendering(order, false);
                    markFailed();
                    handleFailed();
                    killResultThread();
                    lastMsg = "FAILED";
                    lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
                }

                // CHECKOK means the terminal's last receipt matched this order, so the payment is
                // recorded as after CLOSE, using the receipt's auth code.
                if (result.equalsIgnoreCase("CHECKOK")) {
                    dismissDialog();
                    if (media.OpenDrawer != null && media.OpenDrawer) {
                        HardwareManager.getHM(mContext).addJob(new KickDrawer());
                    }
                    killResultThread();
                    markOKed();
                    handleCheckOkSave();
                }
                if (result.equalsIgnoreCase("CHECKFAIL")) {
                    setTendering(order, false);
                    markFailed();
                    dismissDialog();
                    killResultThread();
                    VibrateUtil.vibrate(400);
                    Alerter.create(ePOSApplication.currentActivity).setTitle("Payment Not Completed, Please Try Again!")
                            .setDuration(2000)
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                }

                if (result.equalsIgnoreCase("NOCOMM") || result.equalsIgnoreCase("INVALID")
                        || result.equalsIgnoreCase("CARDTIMEOUT") || result.equalsIgnoreCase("ENTERCASHTIMEOUT")) {
                    setTendering(order, false);
                    markFailed();
                    handleNoComm(result);
                    killResultThread();
                    lastMsg = "FAILED";
                    lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
                }
                if (result.equalsIgnoreCase("CANCEL")) {
                    setTendering(order, false);
                    markFailed();
                    handleCancel();
                    killResultThread();
                    lastMsg = "CANCELLED";
                    lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
                }

                if (result.equalsIgnoreCase("NOIDLE")) {
                    markFailed();
                    handleNoIdle();
                    killResultThread();
                    lastMsg = "IDLE";
                    lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
                }

                if (result.equalsIgnoreCase("EXIT")) {
                    setTendering(order, false);
                    dismissDialog();
                    killResultThread();
                }

                if (result.equalsIgnoreCase("REJECT")) {
                    setTendering(order, false);
                    markFailed();
                    dismissDialog();
                    killResultThread();
                }
            }
        });
    }

    /**
     * Uses the auth code read from the receipt, which hadTenderAlready checks before finishSale
     * adds the tender.
     */
    public void handleCheckOkSave() {
        try {
            authCode = ticket_authcode;
            finishSale();
        } catch (Exception e) {
            LogUtils.e("TESTCARD","checkand save" + e);
        }
    }

    /**
     * Saves the order as a temporary record, only when parking is enabled and the sale runs in
     * background mode.
     */
    public void handleTempSave() {
        if (!ePOSApplication.ENABLE_PARK)
            return;
        if (isBGMode.get())
            new SaveOrderTask(this.order, employee, false, true).execute();
    }

    /**
     * Rewrites customer receipt lines reading SIGNATURE VERIFIED, in any letter case, to SIGNATURE
     * INVALID.
     */
    public void changeToWrongSignature(CreditCardReceipt rec) {
        for (int i=0; i < rec.customer.size(); i++) {
            LF lf = rec.customer.get(i);
            if (lf.LF!=null && lf.LF.equalsIgnoreCase("SIGNATURE VERIFIED"))
                lf.LF = "SIGNATURE INVALID";
            if (lf.LF!=null && lf.LF.equalsIgnoreCase("SIGNATURE VERIFIED"))
                lf.LF = "*VOID* SIGNATURE INVALID";
        }
    }
    
    /**
     * Reprints the last receipt's customer copy with its signature lines rewritten. rec2 shares
     * rec's customer list, so rec's lines are rewritten too.
     */
    public void handleRevDone() {
        try {
            CreditCardReceipt rec2 = new CreditCardReceipt();
            rec2.customer = rec.customer;
            changeToWrongSignature(rec2);
            HardwareManager.getHM(mContext).addJob(rec2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the settlement message with OK in place of CLOSE; it relies on the dialog and buttons
     * set up by setupXZDialog.
     */
    public void handleXZDone() {
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setText("OK");
        String msg = "\n" + StringUtil.centerAdjust("Do Settlement Done!", 30) + "\n\n";
        dialog.setContent(msg);
    }

    
    /**
     * Off the order screen or in background mode only the button texts change; otherwise the
     * dialog shows the cancel message with OK.
     */
    public void handleCancel() {
        if (!isOrderScreen() || isBGMode.get()) {
            lastMsg = "CANCELED";
            lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        } else {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("OK");
            String msg = "\n" + StringUtil.centerAdjust("Credit Card Payment Cancelled!", 30) + "\n\n";
            dialog.setContent(msg);
        }
    }

    /**
     * The dialog text adds returnStatus and, when failMsg is set, a Reason line.
     */
    public void handleFailed() {
        if (!isOrderScreen() || isBGMode.get()) {
            lastMsg = "FAILED";
            lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        } else {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("OK");
            String msg = "\n" + StringUtil.centerAdjust("Credit Card Payment Failed!", 30) + "\n" + returnStatus
                        + (failMsg.length() > 0 ? "\n Reason : " + failMsg + "\n" : "") + "\n";
            dialog.setContent(msg);
        }
    }

    /**
     * Picks the dialog text for each failure keyword. NOCOMM and INVALID point the user to the
     * verify option, which postSale offers because markFailed set the verify-card bit before this
     * runs.
     */
    public void handleNoComm(String result) {
        if (!isOrderScreen() || isBGMode.get()) {
            lastMsg = "CANCELED";
            lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        } else {
            msg:
            {
                if (okButton != null) {
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText("OK");
                }

                if (cancelButton != null) {
                    cancelButton.setVisibility(View.INVISIBLE);
                }
                String msg = "\n";
                if (result.equalsIgnoreCase("NOCOMM")) {
                    msg += "Card Terminal Timeout\n\n Press CARD PAYMENT again and choose\n'Verify if payment go through'\n";
                } else if (result.equalsIgnoreCase("INVALID")) {
                    msg += "Card Terminal Respond Invalid Signal\n\n Press CARD PAYMENT again and choose\n'Verify if payment go through'\n";
                } else if (result.equalsIgnoreCase("CARDTIMEOUT")) {
                    msg += "Present Card Timeout\n ";
                }
				if (result.equalsIgnoreCase("ENTERCASHTIMEOUT")) {
					msg += "CashBack Entry Timeout\n ";
				}
                msg += "\n";
                if (dialog != null) {
					dialog.setContent(msg);
				}
            }
        }
    }

    /**
     * Shown when the terminal reports it is not idle; the order keeps the verify-card bit set by
     * resultInUI.
     */
    public void handleNoIdle() {
        if (!isOrderScreen() || isBGMode.get()) {
            lastMsg = "CANCELED";
            lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(postTotal);
        } else {
            msg:
            {
                if (okButton != null) {
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText("OK");
                }
                if (cancelButton != null) {
                    cancelButton.setVisibility(View.INVISIBLE);
                }
                String msg = "\n";
                msg += "Creditcard Terminal Not Idle\n";
                msg += "Please Retry Later\n";
                msg += "\n";
                if (dialog != null) {
                    dialog.setContent(msg);
                }
            }
        }
    }

    /**
     * Writes the command bytes to the accepted socket. With no connection yet, the null streams
     * raise an exception in clearFully or here, which normalComm reports as NOCOMM.
     */
    private void write(byte[] cmd) throws IOException {
        sout.write(cmd);
    }

    /**
     * Worker loop run by the thread init starts: takes one job at a time from inQueues, sends one
     * command, reads replies until the job ends, and reports the outcome through output.
     * isCardWorking stays true from one take to the next, so checkCardNotWorking refuses new posts
     * in between. The outer catch keeps the thread alive after any error.
     */
    public void normalComm() {
        while (true) {
            try {
                String ttl = "0";
                String balance = "0";
                boolean isState = false;
                boolean isReport = false;
                boolean isReportOrCancel = false;
                boolean isTicket = false;
                boolean isLastTicket = false;
                boolean isCheck = false;
                boolean isClose = false;

                try {
                    isCardWorking.set(false);
                    String jobs = inQueues.take();
                    isCardWorking.set(true);
                    globalCardProcceed.set(true);
                    Log.e(TAG, "got job " + jobs);
                    cancelNow = false;
                    stage = 0;
                    // TICKETCLOSE, queued after an approved sale, fetches the receipt and ends
                    // with CLOSE; LASTTICKET fetches it and ends with EXIT; CHECKTICKET fetches it
                    // and ends with CHECKOK or CHECKFAIL.
                    if (jobs.startsWith("TICKET") && jobs.endsWith("CLOSE")) {
                        isTicket = true;
                        isClose = true;
                    } else if (jobs.equalsIgnoreCase("LASTTICKET")) {
                        isTicket = true;
                        isLastTicket = true;
                    } else if (jobs.equalsIgnoreCase("CHECKTICKET")) {
                        isTicket = true;
                        isLastTicket = true;
                        isCheck = true;
                    } else if (jobs.equalsIgnoreCase("XBAL") || jobs.equalsIgnoreCase("ZBAL") || jobs.equalsIgnoreCase("EOD") || jobs.equalsIgnoreCase("REPORT")) {
                        isReport = true;
                        isReportOrCancel = true;
                    } else if (jobs.equalsIgnoreCase("STATE")) {
                            stateMode.set(true);
                            isState = true;
                    } else if (jobs.equalsIgnoreCase("CANCEL") || jobs.startsWith("DUPLIC") || jobs.startsWith("REV")) {
                        isReportOrCancel = true;
                        verifySignature.set(false);

                    } else {
                        // Anything else is parsed as an amount. "12.5" plus the 0.0000001 nudge is
                        // 12.5000001, times 100 is 1250.00001, cast to 1250; without the nudge
                        // 0.29 times 100 gives 28.999999999999996 and truncates to 28. "-3.2"
                        // gives -320, sent as 320 with balance "1". Text that is not a number is
                        // sent as a ticket request.
                        try {
                            int value = 0;
                            Log.e(TAG, "before is " + jobs);
                            Log.e(TAG, "before paresed " + jobs);
                            double d = Double.parseDouble((jobs));
                            Log.e(TAG, "paresed " + d);
                            d = (d + (d>0 ? 0.0000001 : -0.0000001)) * 100;
                            value = (int) d;
                            if(value<0) {
                                value = value * -1;
                                balance="1";
                            }
                            Log.e(TAG, "value is " + value);
							ttl = value + "";
                        } catch (Exception e) {
                            isTicket = true;
                        }
                    }

                    Log.e(TAG, "get ttl ttl ttl" + ttl);
                    byte[] ttlCode = new byte[0];
                    // Builds the command text per job kind. STATE, report and cancel jobs carry
                    // the job word padded to 10 characters with 0; sale jobs carry the amount
                    // padded to 8 characters, the balance flag and the order id from getIDForCard.
                    if (isState) {
                        ttlCode = ("9900000000100" + ePOSApplication.currency.getISO() + StringUtil.leftAdjust(jobs, 10, "0") + "A010B010").getBytes();
                    } else if (isReport) {
                        ttlCode = ("0100000000100" + ePOSApplication.currency.getISO() + StringUtil.leftAdjust(jobs, 10, "0") + "A010B010").getBytes();
                    } else if (isTicket) {
                        ttlCode = ("0100000000100" + ePOSApplication.currency.getISO() + "TICKET0000A010B010").getBytes();
                    } else if (jobs.equalsIgnoreCase("CANCEL") || jobs.startsWith("DUPLIC") || jobs.startsWith("REV")) {
                        ttlCode = ("01" + StringUtil.rightAdjust(1+"",8,"0") + "100" + ePOSApplication.currency.getISO() + StringUtil.leftAdjust(jobs, 10, "0") + "A010B010").getBytes();
                    } else {
						ttlCode = ("01" + StringUtil.rightAdjust(ttl,8,"0") + "10" + balance + ePOSApplication.currency.getISO() + "ID" + getIDForCard() + "A010B010").getBytes();
					}
                    logResult(order, new String(ttlCode),"", 100);
                    Log.e(TAG, "cmd is " + new String(ttlCode));
                    // Prefixes the command with its length as lowercase hex text: a 40-byte
                    // command goes out as "28" followed by the 40 bytes.
                    ttlCode = addAll(Integer.toHexString(ttlCode.length).getBytes(), ttlCode);
                    // Drains leftover input so an old reply is not taken as the answer to this
                    // command.
                    clearFully();
                    write(ttlCode);

                    String lastmsg = "";
                    String result = null;
                    // only a parsed receipt or a "99" state reply get processed after the loop
                    boolean receiptParsed = false;
                    boolean stateReplied = false;
                    // Broadcasts are forwarded to the UI and reading continues; any other reply
                    // ends the loop, sometimes after queueing a follow-up job. A null read means
                    // the wait ended and readFully has already output NOCOMM.
                    while (globalCardProcceed.get()) {
                        result = readFully(TIMEOUT_COUNT);
                        Log.e(TAG, "result " + result);

                        if (result == null)
                            break;

                        if (result.contains("BROADCAST")) {
                            Log.e(TAG, "put last broadcast [" + result + "]");
                            output(result);
                            lastmsg = result;
                            continue;
                        }

                        // A reply starting with 99 answers a STATE job; the terminal id is cut out
                        // of it after the loop.
                        if (result.startsWith("99")) {
                            stateReplied = true;
                            break;
                        }

                        // Replies starting with 01 answer the command directly. Ending in OK
                        // queues REPORT; 016 or 019 end as a timeout or cancel; 017 queues
                        // LASTTICKET when is350 is set (confirmPostSale sets it) and otherwise
                        // cancels; 010 is read by getReturnDetail; any other 01 reply just ends
                        // the job.
                        if (result.startsWith("01")) {
                            // After a one-second pause REPORT is queued, so the report receipt is
                            // fetched as the next job.
                            if (result.endsWith("OK")) {
                                Thread.sleep(1000);
                                inQueues.put("REPORT");
                                break;
                            }

                            if (result.startsWith("016") || result.startsWith("019")) {
                                Thread.sleep(200);
                                Log.e(TAG, "last broadcast " + lastmsg);
                                // The choice rests on lastmsg, the most recent broadcast of this
                                // job: A9 in it ends as CARDTIMEOUT, B2 as ENTERCASHTIMEOUT,
                                // anything else as CANCEL.
                                if (lastmsg.contains("A9")) {
                                    logResult(order, lastmsg, "TIMEOUT", 400);
                                    output("CARDTIMEOUT");
								}else if(lastmsg.contains("B2")){
									logResult(order, lastmsg, "TIMEOUT", 400);
									output("ENTERCASHTIMEOUT");
                                } else {
                                    logResult(order, lastmsg, "CANCEL", 401);
                                    output("CANCEL");
                                }
                                break;
                            }

                            if (result.startsWith("017")) {
                                Thread.sleep(200);
                                if(is350) {
                                    inQueues.put("LASTTICKET");
                                    output("\"JJ\"");
                                } else {
                                        output("CANCEL");
                                }
                                break;

                            } else if (result.startsWith("010")) {
                                logResult(order, "", result, 500);
                                getReturnDetail(result);
                                Thread.sleep(200);
                                if (result.endsWith("REV_DONE")) {
                                    output("REV_DONE");
                                    break;
                                }

                                // A zero postTotal queues LASTTICKET and closes the dialog through
                                // ASKSIGN. Otherwise the receipt is fetched with TICKETCLOSE,
                                // unless receipts are off and the ask-ticket prompt is skipped, in
                                // which case the sale closes at once with CLOSE.
                                if (is350) {
                                    if (postTotal == 0) {
                                        inQueues.put("LASTTICKET");
                                        output("\"ASKSIGN\"");
                                    } else if (ePOSApplication.PRINT_CARD_RECIEPT || !ePOSApplication.SKIP_ASK_TICKET){
                                        inQueues.put("TICKETCLOSE");
                                        output("\"JJ\"");

                                    } else {
                                        output("CLOSE");

                                    }
                                } else {
                                    inQueues.put("TICKETCLOSE");
                                    output("\"JJ\"");
                                }
                                break;
                            }
                            break;
                        }

                        Log.e(TAG, "TICKETMODE ma " + isTicket);
                        // Any other reply to a ticket or report command is a receipt: it is
                        // parsed, written to the log folder, its merchant lines are scanned by
                        // processTicket, and it is tagged with the job name.
                        if (isTicket || isReport) {
                            logResult(order, "", isTicket ? "TICKET" : "CMD", 200);
                            rec = ReceiptParser.parse(result);
                            logTicket(rec);

                            if (rec.merchant.size() > 0) {
                                processTicket(rec.merchant);
                            }
                            rec.type = jobs;
                            receiptParsed = true;
                            break;
                        }
                    }

                    if (receiptParsed) {
                        try {
                            Log.e(TAG, "type " + rec.type + " verify " + verifySignature);
                            Log.e(TAG, "rec  c:" + rec.customer.size() + " m: " + (rec.merchant.size()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // DECLINED anywhere in the raw reply turns the outcome into REJECT; the
                        // printing decision below still runs first.
                        boolean rejected = result.contains("DECLINED");
                        // Prints when receipts are on or the job is a report, cancel, last ticket,
                        // check or a receipt needing a signature, except when SKIP_TO_PRINTER
                        // holds and the job is a plain sale receipt without a signature line. So
                        // with SKIP_TO_PRINTER set, TICKETCLOSE without a signature prints nothing
                        // while XBAL still prints.
                        if ((ePOSApplication.PRINT_CARD_RECIEPT || isReportOrCancel || isLastTicket || isCheck || needSign) && !(SKIP_TO_PRINTER && !isReportOrCancel && !needSign && !isLastTicket && !isCheck)) {
                            HardwareManager.getHM(ePOSApplication.context).addJob(rec);
                        }

                        // Outcome: REJECT for declines, CHECKOK or CHECKFAIL for CHECKTICKET, EXIT
                        // for LASTTICKET, CLOSE for TICKETCLOSE, EXIT for other receipts.
                        if (rejected) {
                            output("REJECT");
                        } else if (isLastTicket) {
                            if (isCheck) {
                                if (isCardTxMatched()) {
                                    output("CHECKOK");
                                } else {
                                    output("CHECKFAIL");
                                }
                            } else {
                                output("EXIT");
                            }

                        } else if (isClose) {
                            output("CLOSE");
                        } else {
                            output("EXIT");
                        }
                    } else if (stateReplied) {
                        try {
                            // Characters 53 to 60 of the state reply are taken as the terminal id;
                            // a changed id is saved to settings. A reply too short for that leaves
                            // ttid as NOT FOUND.
                            ttid = result.substring(53, 61);
                            if(!ePOSApplication.TID.equalsIgnoreCase(ttid)){
                                ePOSApplication.TID = ttid;
                                SettingsUtils.setValue("TID", ePOSApplication.TID);
                            }
                            LogUtils.e("TESTCARD","ttid is " + ttid);
                        } catch (Exception e) {
                            ttid = "NOT FOUND";
                        }
                    }
                    stateMode.set(false);
                } catch (IOException exception) {
                    Log.e(TAG, "write socket error " + exception.getClass().toString() + " " + exception.getMessage());
                    output("NOCOMM");
                    closeSocket();

                } catch (Exception exception) {
                    Log.e(TAG, "write error " + exception.getClass().toString() + " " + exception.getMessage());
                    output("NOCOMM");
                } finally {
                    stateMode.set(false);

                }
            } catch (Exception e) {
                Log.e(TAG, "the old side loop " + e.getMessage());

            }
        }
    }

    /**
     * Closes each stream and the socket in separate tries so one failure does not skip the others;
     * the fields keep pointing at the closed objects until the next accept.
     */
    private void closeSocket() {
        if (mSocket != null) {
            try {
                sout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                sin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private InputStream getInput() {
        return sin;
    }

    /**
     * Polls up to five times, 100 ms apart, for pending input; at the first sign of data it reads
     * whatever is available at that moment and discards it. With nothing pending it returns after
     * about half a second.
     */
    private void clearFully() throws Exception {
        boolean canRead = false;
        int attempt = 0;
        do {
            if (getInput().available() != 0) {
                canRead = true;
                break;
            }
            Thread.sleep(100);
        } while (++attempt < 5);

        if (canRead) {
            byte[] rest = new byte[getInput().available()];
            getInput().read(rest);
        }
    }

    /**
     * Waits for a reply and returns it as text, or null when the wait ended. Up to RETRY_CLOSE
     * attempts are made; each exception inside an attempt counts as one and starts the wait over.
     */
    private String readFully(int timeoutCount) throws Exception {
        int count = 0, moveTo = 0;
        int waittime, second;
        while (count < RETRY_CLOSE) {
            second = timeoutCount;
            waittime = second * 10;
            moveTo = 0;
            try {
                // Waits in 100 ms steps and shows the remaining seconds every tenth step. With
                // TIMEOUT_COUNT 60, waittime is 600 steps, the display counts 60, 59 and on, and
                // step 600 clears globalCardProcceed.
                while (!(getInput().available() != 0) && globalCardProcceed.get()) {
                    Thread.sleep(100);
                    if ((moveTo % 10) == 0) {
                        updateTimeout((waittime - moveTo) / 10);
                    }
                    ++moveTo;
                    if (moveTo == waittime) {
                        globalCardProcceed.set(false);
                    }
                }

                // Reached both on timeout and when cancel, park or TO cleared the flag; either way
                // it logs, reports NOCOMM and returns null.
                if (!globalCardProcceed.get()) {
                    logResult(order, "", "NO COMM ",  400);
                    output("NOCOMM");
                    return null;
                }
                byte[] withAll = new byte[]{};
                int emptyCount = 0;
                // Reads until three polls in a row, 100 ms apart, find nothing. Each chunk loses
                // its first two bytes before it is appended; a one-byte chunk gives a negative
                // length, throws, and counts as a failed attempt.
                while (emptyCount < 3) {
                    int avai;
                    while ((avai = getInput().available()) != 0) {
                        LogUtils.e(TAG, " i can read " + avai);
                        byte[] available = new byte[avai];
                        getInput().read(available);

                        available = truncate(available, 2, available.length - 2);
                        withAll = JapUtils.byteMerger(withAll, available);
                        emptyCount = 0;

                    }
                    emptyCount++;
                    Thread.sleep(100);
                }

                return new String(withAll);
            } catch (Exception exception) {
                Log.e(TAG, "error " + exception);
                ++count;
            }
        }
        // After RETRY_CLOSE failed attempts this plain Exception reaches normalComm, which outputs
        // NOCOMM.
        throw new Exception();
    }

    /**
     * Reads the keypad amount from ePOSApplication.qty: with a two-decimal currency "1250" becomes
     * 12.50, with a zero-decimal one it stays 1250. An empty or unparsable entry, zero, or more
     * than the order balance falls back to the balance, or to the remaining split balance for
     * split payments.
     */
    private void setPostTotal(double _exchange) {
        postTotal = 0.0;

        try {
            if (ePOSApplication.currency.getDecimal() == 0) {
                postTotal = Double.parseDouble(ePOSApplication.qty);
            } else {
                postTotal = Double.parseDouble(ePOSApplication.qty) / 100.0;
            }
        } catch (Exception e) {
            postTotal = 0.0;
        }

        if (postTotal == 0 || postTotal > this.order.getBalance()) {
            if (this.order.getStatusBit(Order.STATUS_SPLIT_PAY)) {
                postTotal = SplitInputUtils.getRemainBalance();
            } else {
                postTotal = this.order.getBalance();
            }
        }
        // A positive exchange rate converts the total and rounds it through BeeScale; e.g. 10.00
        // at rate 1.2 becomes 12.00.
        if (_exchange > 0.000000000001) {
            postTotal = BeeScale.getValue(postTotal * _exchange);
        }

    }

    public String getIDForCard() {
        long lid = 0;
        if (order != null && order.id != null) {
            lid = order.id;
        } else {
            lid = SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag()) + 1;
        }
        return StringUtil.rightAdjust(lid+"", 8, "0");
    }


    /**
     * Joins three arrays in order; an empty third array adds nothing.
     */
    public byte[] addAll(byte[] array1, byte[] array2, byte[] array3) {
        byte[] joinedArray = Arrays.copyOf(array1, array1.length + array2.length + array3.length);
        System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        if (array3.length > 0)
            System.arraycopy(array3, 0, joinedArray, array1.length + array2.length, array3.length);
        return joinedArray;
    }

    public byte[] addAll(byte[] array1, byte[] array2) {
        byte[] joinedArray = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        return joinedArray;
    }

    /**
     * Writes a SystemLog row for the order through DBService; a null order writes nothing. Callers
     * here pass 100 for the sent command, 200 for choices and receipts, 400 for timeouts and lost
     * replies, 401 for cancels and 500 for the direct reply.
     */
    public void logResult(Order o, String info, String result, int logtype) {
		if(o==null)
			return;
        try {
            long timeUsed = (System.currentTimeMillis() - lasttime) / 1000;
            SystemLog log = new SystemLog();
            log.checkID = o.id + "";
            log.postTotal = postTotal;
            log.terminal = ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID;
            log.info = info;
            log.result = result;
            log.logType = logtype;
            log.recordTime = new Date();
            DBService.getInstance().execute(DBServiceType.UPDATE_SYSTEM_LOG, log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Order getCurrentOrder(){
        return order;
    }

    @Override
    public String getLastMsg(){
        return lastMsg;
    }

    @Override
    public String getLastTotal(){
        return lastTotal;
    }

    @Override
    public void postVoid(OrderTender tender){
    }

    @Override
    public void postRefund(OrderTender tender){
    }

	@Override
	public void disconnect(){

	}

    public void addTotal(double toBeForced){
    }

    @Override
    public void setBGMode(boolean value){
        isBGMode.set(value);
    }

    /**
     * Records the approved card amount as an OrderTender on the order. Amounts come from cardtotal
     * and pennytotal in minor units: with a two-decimal currency "1250" becomes 12.50. The brand
     * media chosen by processCardType, if any, names the tender. A payment whose auth code already
     * appears on a tender is refused with an alert.
     */
    public void finishSale() {
        Log.e("HKHK", "finish sale");

        if (isOrderScreen() && !isBGMode.get()) {
			if (dialog != null){
	            releaseLeak();
	            dialog.dismiss();
	            dialog = null;
			}

        }
        if (hadTenderAlready(authCode)) {
            ePOSApplication.qty = "";
            VibrateUtil.vibrate(400);
            Alerter.create(ePOSApplication.currentActivity).setTitle("Card Payment Already Registered! ")
                    .setDuration(10000)
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            return;
        }
        double tip_f = 0;
        double ttl_f = 0;
        int decimal = 1;
        if (ePOSApplication.currency.getDecimal() == 2)
            decimal = 100;

        try {
            if (cardtotal.length() != 0)
                ttl_f = BeeScale.getValue(Double.parseDouble(cardtotal) / decimal);
        } catch (Exception e) {
            Log.e("HKHK", "error " + e.getMessage());
        }
        try {
            if (pennytotal.length() != 0)
                tip_f = BeeScale.getValue(Double.parseDouble(pennytotal) / decimal);
        } catch (Exception e) {
        }


        OrderTender ot = new OrderTender();
        ot.reportGroup = media.TotalsMediaID;
        if (changeCard != null) {
            ot.payID = changeCard.recordID;
            ot.name = changeCard.Name;
        } else {
            ot.payID = media.recordID;
            ot.name = media.Name;
        }
        ot.isTender = true;
        ot.orderTime = new Date();
        ot.termID = ePOSApplication.termID;
        ot.order = order;
        if (order.orderTenders == null) {
            order.orderTenders = new ArrayList<OrderTender>();
        }
        // sn carries the code as "AC:<code>", which hadTenderAlready searches for so the same
        // payment is not recorded twice.
        if (authCode != null && authCode.length() > 0) {
            ot.sn = "AC:" + authCode + " TID:" + ttid + "\nPAN:" + ticket_card_id;
        }
        if (slipNumber != null && slipNumber.length() > 0) {
            ot.sn = ot.sn + " SN:" + slipNumber;
        }

        // A positive balance means a payment: the amount is added as is and any penny total
        // becomes a tip; otherwise the amount is stored negated.
        if (this.order.getBalance() > 0) {
            if (tip_f > 0) {
                addDonation(tip_f);
            }
            ot.total = BeeScale.getValue(ttl_f);
        } else {
            ot.total = BeeScale.getValue(ttl_f * -1);
        }
        order.orderTenders.add(ot);

        // A fully paid order prints its invoice when receipts are on and no fiscal device is
        // present, then is saved; otherwise the order screen is refreshed so the remaining balance
        // shows.
        if (order.isZeroBalance()) {
            if(ePOSApplication.recieptOn && !ePOSApplication.hasFiscal) {
                HardwareManager.getHM(mContext).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));
            }
            if (isBGMode.get()) {
                new SaveOrderTask(order, employee, true).execute();
            } else {
                new SaveOrderTask(order, employee, true).execute();
            }
            lastTotal = null;
            lastMsg = "";
        } else {
            EventBus.getDefault().post(new OrderUIUpdateEvent());
        }
    }

    /**
     * Adds the tip as a tips OrderFinancial using the discount record loaded in init; without that
     * record the tip is dropped.
     */
    private void addDonation(double tip_f) {
        if (donationDisc != null) {
            OrderFinancial of = new OrderFinancial();
            of.payID = donationDisc.recordID;
            of.value = 0;
            of.name = donationDisc.Name;
            of.reportGroup = donationDisc.recordID;
            of.isTender = false;
            of.isPercent = false;
            of.orderTime = new Date();
            of.termID = ePOSApplication.termID;
            of.type = OrderFinancial.FINANCIAL_TIPS;
            of.order = order;
            if (order.orderFinancials == null) {
                order.orderFinancials = new ArrayList<OrderFinancial>();
            }
            of.total = BeeScale.getValue(tip_f);
            order.orderFinancials.add(of);
            try {
                of.employee_id = ePOSApplication.employee.recordID;
                of.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
                of.orderTime = new Date();
                of.vendor = "GROBAL";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides whether the terminal's last receipt is the payment for this order. It also loads
     * authCode, cardtotal and pennytotal from the receipt so finishSale can record it after
     * CHECKOK. Any exception, or a void receipt, gives false.
     */
    public boolean isCardTxMatched() {
        try {
            if (ticket_void) {
                return false;
            }
            double d = 0;
            double dd = 0;
            try {
                d = Double.parseDouble(ticket_total);
                d = BeeScale.getValue(d);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (ticket_penny_total.length() > 0) {
                    dd = Double.parseDouble(ticket_penny_total);
                    dd = BeeScale.getValue(dd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            authCode = ticket_authcode;
            int decimal = 1;
            if (ePOSApplication.currency.getDecimal() == 2)
                decimal = 100;

            // ticket_total "12.50" and penny total "0.50" with a two-decimal currency give
            // pennytotal "50.0" and cardtotal "1300.0", the minor-unit text finishSale divides
            // back by 100.
            pennytotal = "" + BeeScale.getValue(dd * decimal);

            cardtotal = "" + BeeScale.getValue(d + dd) * decimal;

            String check_id = getIDForCard();
            boolean check_fetch = (Math.abs(postTotal - d) < 0.00001);
            // A match needs the receipt's order id to equal getIDForCard, a non-empty auth code,
            // and a receipt amount within 0.00001 of postTotal; the penny total is not compared.
            if (check_id.equals(ticket_table_23) && ticket_authcode.length() > 0 && check_fetch) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Resets every ticket_ field, then reads them from receipt lines chosen by their ID, so values
     * from an earlier receipt never carry over. It also sets needSign, can update the stored
     * terminal id and can pick the brand media through processCardType.
     */
    public void processTicket(List<LF> cus) {
        Log.e("HKHK", "process ticket " + cus.size());
        needSign = false;
        ticket_authcode = "";
        ticket_table_23 = "";
        ticket_penny_total = "";
        ticket_card_id = "";
        ticket_total = "";
        ticket_tid = "";
        ticket_void = false;
        ticket_issuer = "";
        for (int i = 0; i < cus.size(); i++) {
            LF lf = cus.get(i);
            if (lf.getID() != null && lf.getID().equalsIgnoreCase("19")) {
                try {
                    // The transaction number is the second space-separated word of the line.
                    txn = lf.LF.split(" ")[1];
                    Log.e(TAG, "txn is " + txn);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            if (lf.getID() != null && lf.getID().equalsIgnoreCase("31")) {
                try {
                    needSign = true;
                    Log.e(TAG, "need sign " + needSign);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            if (lf.getID() != null && lf.getID().equalsIgnoreCase("23")) {
                try {
                    // Lines of the form label:value keep the part after the first colon, so
                    // "X:1234" gives "1234"; a line without a colon throws and leaves the field
                    // empty.
                    ticket_table_23 = lf.LF.split(":")[1];
                    Log.e(TAG, "ticket 23  " + ticket_table_23);
                } catch (Exception e) {
                    ticket_table_23 = "";
                }
            }
            if (lf.getID() != null && lf.getID().equalsIgnoreCase("18")) {
                try {
                    ticket_authcode = lf.LF.split(":")[1];
                    Log.e(TAG, "authocode  " + ticket_authcode);
                } catch (Exception e) {
                    ticket_authcode = "";
                }
            }

            if (lf.getID() != null && lf.getID().equalsIgnoreCase("8")) {
                try {
                    ticket_card_id = lf.LF;
                    Log.e("HKHK", "card id " + ticket_card_id);
                } catch (Exception e) {
                    ticket_card_id = "";
                }
            }

            if (lf.getID() != null && lf.getID().equalsIgnoreCase("4")) {
                try {
                    // Only the first 8 characters are kept; a changed id replaces ttid and is
                    // saved to settings.
                    ticket_tid = lf.LF.split(":")[1];
					if (ticket_tid.length()>=8)
						ticket_tid = ticket_tid.substring(0,8);
	                    if(!ticket_tid.equalsIgnoreCase(ttid)){
	                        ttid = ticket_tid;
	                        if (!ePOSApplication.TID.equalsIgnoreCase(ttid)) {
	                            ePOSApplication.TID = ttid;
	                            SettingsUtils.setValue("TID", ePOSApplication.TID);
	                        }
	                    }

				} catch (Exception e) {
                    // do nothing
                }
            }
            if (lf.getID() != null && lf.getID().equalsIgnoreCase("15")) {
                if (lf.LF.startsWith("AMOUNT")) {
                    try {
                        // extractFloat pulls the first run of digits, dots and commas and
                        // normalises it to a point decimal.
                        ticket_total = extractFloat(lf.LF);
                        Log.e(TAG, "ticket total  " + ticket_total);
                    } catch (Exception e) {
                        ticket_total = "";
                    }
                }
            }

            if (lf.getID() != null && lf.getID().equalsIgnoreCase("231")) {
                if (lf.LF.startsWith("PENNIES")) {
                    try {
                        ticket_penny_total = extractFloat(lf.LF);
                    } catch (Exception e) {
                        ticket_penny_total = "";
                    }
                }
            }

            if (lf.getID() != null && lf.getID().equalsIgnoreCase("7")) {
                try {
                    ticket_issuer = lf.LF;
                    // Brand detection runs only if init found card media.
                    if (medias.size() > 0)
                        processCardType(ticket_issuer.toUpperCase());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            if (lf.getID() != null && lf.getID().equalsIgnoreCase("28")) {
                // A line with ID 28 marks the receipt void, which makes isCardTxMatched return
                // false.
                ticket_void = true;
            }
        }

        logResult(order, "Ticket Result", "txn: " + txn + " CHK: " + ticket_table_23 + " Auth: " + ticket_authcode + " TID: " + ticket_tid + " TTL: " + ticket_total + " Issuer: " + ticket_issuer + " Pan: " + ticket_card_id, 200);
    }


    /**
     * Cuts fields out of a direct 010 reply by marker: six characters after C06 or five after C05
     * go to authCode, C05 winning when both are present; eleven characters after Z0B, M0B and W0B
     * go to cashback, cardtotal and pennytotal without leading zeros. "...M0B00000001250..." gives
     * cardtotal "1250". Fields are cleared first, so a missing marker leaves them empty.
     */
    public void getReturnDetail(String result) {
        Log.e(TAG, "start parse result " + result);

        authCode = "";
        cashback = "";
        cardtotal = "";
        pennytotal = "";

        changeCard = null;
        int mark = -1;
        mark = result.indexOf("C06");
        Log.e(TAG, "parse authcode idnex " + mark);
        if (mark != -1) {
            try {
                authCode = result.substring(mark + 3, mark + 9);
                Log.e(TAG, "parse authcode " + authCode);
            } catch (Exception e) {
                authCode = "";
                Log.e(TAG, "parse " + e.getMessage());
            }
        }
        mark = result.indexOf("C05");
        Log.e(TAG, "parse authcode idnex " + mark);
        if (mark != -1) {
            try {
                authCode = result.substring(mark + 3, mark + 8);
                Log.e(TAG, "parse authcode " + authCode);
            } catch (Exception e) {
                authCode = "";
                Log.e(TAG, "parse " + e.getMessage());
            }
        }
        if ((mark = result.indexOf("Z0B")) != -1) {
            try {
                cashback = result.substring(mark + 3, mark + 14).replaceAll("^0*", "");
                Log.e(TAG, "parse authcode cashback " + cashback);
            } catch (Exception e) {
                Log.e(TAG, "parse " + e.getMessage());
            }
        }
        if ((mark = result.indexOf("M0B")) != -1) {
            try {
                cardtotal = result.substring(mark + 3, mark + 14).replaceAll("^0*", "");
                Log.e(TAG, "parse authcode total " + cardtotal);
            } catch (Exception e) {
                Log.e(TAG, "parse " + e.getMessage());
            }
        }
        if ((mark = result.indexOf("W0B")) != -1) {
            try {
                pennytotal = result.substring(mark + 3, mark + 14).replaceAll("^0*", "");
            } catch (Exception e) {
                pennytotal = "";
            }
        }
    }


    /**
     * Picks the first listed media whose name starts with M for MASTER issuers (also setting the
     * order's master-card bit), V for VISA, or A for AMEX or AMERICAN; list order decides ties.
     * Otherwise the OTHER media from init is used, which may be null.
     */
    private void processCardType(String cardType) {
        Log.e("CARDTYPE", "check issuers " + cardType);

        for (int i = 0; i < medias.size(); i++) {
            Media media = medias.get(i);
            Log.e("CARDTYPE", "check media " + this.media);
            if (media.Name.toUpperCase().startsWith("M") && cardType.contains("MASTER")) {
                order.setStatusBit(Order.STATUS_MASTER_CARD, true);

                changeCard = media;
                break;
            } else if (media.Name.toUpperCase().startsWith("V") && cardType.contains("VISA")) {
                changeCard = media;
                break;
            } else if (media.Name.toUpperCase().startsWith("A") && (cardType.contains("AMEX") || cardType.contains("AMERICAN"))) {
                changeCard = media;
                break;
            }
        }
        if (changeCard == null)
            changeCard = otherCard;
    }

    /**
     * Card-brand media with TotalsMediaID above 800, filled by init and searched by
     * processCardType.
     */
    private final List<Media> medias = new ArrayList<Media>();

    /**
     * Writes a text copy of the receipt to WORKING_FOLDER, named from site, store, terminal, order
     * id and a millisecond timestamp. It also sets order to the current order, which later
     * logResult and finishSale calls use. Each copy present is written twice: laid out as printed,
     * then as raw JSON records.
     */
    private void logTicket(CreditCardReceipt rec) {
        FileWriter writer = null;
        try {
            order = ePOSApplication.getCurrentOrder();
            String filename = WORKING_FOLDER + "sales-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID + "-" + order.id + "-" + ff.format(System.currentTimeMillis()) + ".txt";

            writer = new FileWriter(filename);
            if (rec.customer.size() > 0) {
                printCRDetail(writer, rec.customer, "CUSTOMER COPY CHK#" + order.id);
                writer.append("\n");
                printLFDetail(writer, rec.customer, "CUSTOMER COPY CHK#" + order.id);
            }

            if (rec.merchant.size() > 0) {
                printCRDetail(writer, rec.merchant, "MERCHANT COPY CHK#" + order.id);
                writer.append("\n");
                printLFDetail(writer, rec.merchant, "MERCHANT COPY CHK#" + order.id);
            }
            writer.append("\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out receipt lines as printed text with blank lines and boxes inserted around certain
     * records; any write error ends the copy silently.
     */
    void printCRDetail(FileWriter writer, List<LF> data, String cr) {
        try {
            writer.write(cr + "\n\n\n");
            for (int i = 0; i < data.size(); i++) {
                LF record = data.get(i);
                // Records with LEN 0 carry no text; their LF names a box to draw instead, and
                // unknown names draw nothing.
                if (record.LEN != null && "0".equalsIgnoreCase(record.LEN)) {
                    if ("VOIDBOX".equalsIgnoreCase(record.LF)) {
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("*" + StringUtil.centerAdjust("VOID", 22) + "*\n");
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("\n");
                    } else if ("DECLINE".equalsIgnoreCase(record.LF)) {
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("*" + StringUtil.centerAdjust("DECLINED", 22) + "*\n");
                        writer.append(StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("\n");
                    } else if ("DLS".equalsIgnoreCase(record.LF)) {
                        writer.append(StringUtil.centerAdjust("",24,"*") + "\n");
                        writer.append("" + "==========\n");
                        writer.append(StringUtil.centerAdjust("",24,"*") + "\n");
                        writer.append("\n");
                    }
                    continue;
                }

                // Lines with ID 16, 14 or 6, and ID 94 lines containing COPY, get a blank line
                // before them.
                if (record.getID() != null) {
                    if ("16".equalsIgnoreCase(record.getID())) {
                        writer.append("\n");
                    } else if ("94".equalsIgnoreCase(record.getID()) && record.LF !=null && record.LF.contains("COPY")) {
                        writer.append("\n");
                    } else if ("14".equalsIgnoreCase(record.getID()) || "6".equalsIgnoreCase(record.getID())) {
                        writer.append("\n");
                    }
                }
                if (record.LF != null) {
                    if ("WRONG SIGNATURE".equalsIgnoreCase(record.LF)) {
                        // The VOID box is indented by ten spaces except on hand-held devices.
                        String leftL = ePOSApplication.IS_HAND_HELD ? "" : StringUtil.leftAdjust("", 10, " ");
                        writer.append(leftL + StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append(leftL + "*" + StringUtil.centerAdjust("VOID", 22) + "*\n");
                        writer.append(leftL + StringUtil.centerAdjust("", 24, "*") + "\n");
                        writer.append("\n");
                        writer.append(record.LF + "\n");
                    } else {
                        writer.append(record.LF + "\n");
                        // Signature lines, ID 31 containing SIGN, are followed by five blank
                        // lines, leaving room to sign.
                        if ("31".equalsIgnoreCase(record.getID()) && record.LF.contains("SIGN")) {
                            writer.append("\n\n\n\n\n");
                        }
                    }
                } else {
                    writer.append("\n");
                }
                if (record.getH() != null && record.getID() != null && "5".equalsIgnoreCase(record.getID())) {
                    writer.append("\n");
                }
            }
            writer.append("\n\n\n\n\n");
        } catch (Exception e) {
        }
    }

    /**
     * Appends each record as JSON text with no separator between records; write errors are
     * swallowed.
     */
    void printLFDetail(FileWriter writer, List<LF> data, String cr) {
        try {
            writer.write(cr + "\n\n\n");
            for (int i = 0; i < data.size(); i++) {
                LF record = data.get(i);
                writer.append(JSON.toJSONString(record));
            }
            writer.append("\n\n\n\n\n");
        } catch (Exception e) {

        }
    }


    /**
     * True when any tender on the current order already has "AC:" followed by this code in its sn
     * text; a null code never matches.
     */
    private boolean hadTenderAlready(String authocode) {
        if (authocode == null)
            return false;
        List<OrderTender> tenders = ePOSApplication.getCurrentOrder().orderTenders;
        for (int i = 0; i < tenders.size(); i++) {
            if (tenders.get(i).sn != null && tenders.get(i).sn.contains("AC:" + authocode))
                return true;
        }
        return false;
    }

    /**
     * Returns the first run of digits, dots and commas in the text, normalised to use a single
     * point as decimal separator; text without digits, dots or commas gives an empty string.
     */
    public static String extractFloat(String input) {
        // 正则表达式匹配数字和逗号/点
        String regex = "[\\d.,]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            String result = matcher.group();
            // 处理有逗号和小数点的情况
            if (result.matches("\\d+,+\\d+")) {
                // "12,50" becomes "12.50".
                result = result.replaceAll(",+", ".");
            } else if (result.matches("\\d+\\.+\\d+")) {
                // "12.50" stays as is; repeated points collapse, so "12..5" becomes "12.5".
                result = result.replaceAll("\\.\\.+", ".");
            } else if (result.matches("(\\d+\\.+)+\\d+(,+\\d+)?")) {
                // Dots are thousands separators here: "1.234,56" becomes "1234.56".
                result = result.replaceAll("\\.+", "").replaceAll(",+", ".");
            } else if (result.matches("(\\d+,+)+\\d+(.+\\d+)?")) {
                // Commas are thousands separators here: "1,234.56" becomes "1234.56".
                result = result.replaceAll(",", "").replaceAll("\\.\\.+", ".");
            }
            return result;
        } else {
            return "";
        }
    }

    private void enableCancelButton() {
    }

    private void printVoidBox() {
    }

    private void printDeclinedBox() {
    }
}
