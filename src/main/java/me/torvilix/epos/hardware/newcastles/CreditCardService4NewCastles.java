/*
 * Runs card payments, batch reports, receipt printing and QR scans against a payment terminal
 * reached over TCP port 8083 at a configured address, and shows progress either in a dialog or on
 * a media button. Callers such as postSale, postXZ, print and scan turn each request into a string
 * job in a static blocking queue. One worker thread, started by init, takes each job, opens a
 * socket, sends a framed JSON request and polls for the reply. bringToFront hands the reply to the
 * main thread, which routes it to finishScan, finishPrint or finishSale; finishSale writes tenders
 * and tips onto the order and offers a receipt. The worker and the UI thread share the fields of
 * one instance, chiefly order, ordtotal, media and dialog, so init has to run before a sale, and
 * confirmPostSale has to set the order and total before the amount is queued.
 */
package me.torvilix.epos.hardware.newcastles;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import com.alibaba.fastjson.JSONObject;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.SplitInputUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.NCSRecallPrintLastOrderTask;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.hardware.newcastles.data.Root;
import me.torvilix.epos.hardware.newcastles.data.RootScan;
import me.torvilix.epos.hardware.newcastles.data.data.BatchDetailRecord;
import me.torvilix.epos.hardware.printing.NCSBatchReport;
import me.torvilix.epos.hardware.printing.NCSTicket;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.BitUtils;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The job queue and the worker thread are static, so they serve any instance. getInstance lazily
 * keeps one shared instance built from the application context, while the public constructor
 * builds others that share that same queue and worker.
 */
public class CreditCardService4NewCastles implements ICreditCardService {

    private static final String TARGET_APP = "com.global.fb.system.activity.LauncherActivity";
    private final String TAG = "NCS";
    private final boolean readySent = false;

    /**
     * Single progress dialog used for both sales and reports. Each setup method dismisses the
     * previous one, the worker thread changes its title through countDown, and the handle methods
     * show the OK button on it, so they need a dialog that has already been built.
     */
    MaterialDialog dialog;

    /**
     * Set when confirmPostSale queues a sale and cleared when the sales dialog's cancel is
     * pressed.
     */
    public AtomicBoolean needCheckState = new AtomicBoolean(false);

    /**
     * isBGMode chooses where progress appears. When it is true, updateUISeconds and updateBtns
     * write to the media button; when it is false, the dialog title and content are used.
     * confirmPostSale clears it and setBGMode sets it.
     */
    public AtomicBoolean isBGMode = new AtomicBoolean(false),stateMode=new AtomicBoolean(false);
    /**
     * Cleared to false by dialog cancel, dialog close, recall from the button and
     * killResultThread.
     */
    public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
    /**
     * Held true while updateBtns rewrites the button and released in its finally block. While it
     * is set and the order screen is not current, both button updaters return at once.
     */
    public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);

    /**
     * Set true by confirmPostSale; updateBtns does nothing until it is set.
     */
    public AtomicBoolean salesMode = new AtomicBoolean(false);

    private boolean printInvoice = false;
    private boolean printMercahnt = false;
    private boolean printCustomer = false;
    /**
     * Bit mask of NCSTicket modes, built in init and passed to NCSTicket.getToPrint when a receipt
     * is printed.
     */
    private long printStatus = 0;
    private final Context mContext;
    /**
     * Set by the sales dialog's cancel path when stage is above zero, that is when a transaction
     * has started.
     */
    public boolean cancelNow = false;

    public boolean firstStageCancel = false;
    public long lasttime = System.currentTimeMillis();

    public boolean needSign = false;
    private Employee employee;

    private Media media;

    /**
     * Two decimals, no grouping, and a minus sign for negatives: 1234.5 formats as "1234.50" and
     * -3 as "-3.00".
     */
    public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
    public static DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static boolean DEBUG_UPLOAD = false;
    /**
     * postSale refuses to start when the battery level is below this value. init reloads it from
     * the NCSBATLEVEL setting, with a default of 10.
     */
    public static int LOW_BATTERY_LEVEL = 20;
    public static boolean POS_REGISTERED=false;

    /**
     * Terminal address; the port, 8083, is fixed in tcpTxComm. When this is the loopback address,
     * bringToFront moves this app's task back to the front before it handles a reply.
     */
    public String IP = "127.0.0.1";
    public double exchangeRate = 0;
    public String mode = "350";

    public String lastMsg = "";
    public String lastMsgWithSeconds = "";
    public String lastTotal = "";

    /**
     * TIMEOUT_COUNT counts 100 ms polls, not seconds. init sets it to NCSTIMEOUTNEW times 10, so
     * the default of 120 gives 1200 polls, about 120 s. Before init it is 60 polls, about 6 s.
     */
    public int stage=0, TIMEOUT_COUNT = 60;

    /**
     * Jobs for the worker thread, one string each: "READY", "PRINT@<text>", "SCAN", a report code
     * accepted by isXZ, or an amount to charge. The capacity is 1000, and add throws
     * IllegalStateException when the queue is full.
     */
    public static BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(1000);

    public String authCode = "", slipNumber = "", cardCompany = "", ttid = "";
    /**
     * init starts a worker only while this is null, so repeated init calls reuse the running
     * thread.
     */
    public static Thread txThread = null;
    private static CreditCardService4NewCastles instance = null;

    public String ticket_authcode = "", ticket_table_23 = "",ticket_total="";
    public boolean ticket_void = false;
    /**
     * Folder on external storage for logTicket files. The constructor creates only its last level,
     * with mkdir.
     */
    private static final String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/cardticket/";

    public String failedStr = "\"result\":\"Failed\"", cashback = "", cardtotal = "", txn = "";
    public Order order = null;
    public boolean useElavon = false;
    public double ordtotal = 0.0;
    public AtomicBoolean verifySignature = new AtomicBoolean(false);
    public String failMsg="";

    public String returnStatus = "";
    public boolean verifyFailed = true;

    /**
     * While this is true, checkCardNotWorking blocks a new sale with a busy alert; bringToFront
     * clears it for a READY job.
     */
    public AtomicBoolean isCardWorking = new AtomicBoolean(false);

    DateFormat ddf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    MDButton cancelButton, okButton, parkButton;

    /**
     * Concatenates the arrays in argument order. tcpTxComm frames each message with it: the head
     * {2,10}, the JSON bytes and the tail {10,3,10}, so a two-byte body "{}" becomes a seven-byte
     * frame.
     */
    public static byte[] byteMerger(byte[]... bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (byte[] b : bytes) {
            try {
                baos.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return baos.toByteArray();
    }

    /**
     * If mkdir fails, nothing is reported here; logTicket then gets an IOException, which it
     * prints and ignores.
     */
    public CreditCardService4NewCastles(Context context) {
        this.mContext = context;
        File file = new File(WORKING_FOLDER);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Writes one print request to a file named after the site, store, terminal and current order
     * id. FileWriter without the append flag truncates, so each call replaces that order's file
     * rather than adding to it. Only IOException is caught.
     */
    private void logTicket(String req) {
        try {
            Order order = ePOSApplication.getCurrentOrder();
            String ticketName = WORKING_FOLDER +
                    "verifone-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER +
                    "-" + ePOSApplication.termID
                    + "-" + order.id + "-.txt";
            FileWriter fw = new FileWriter(ticketName);
            fw.append(req + "\n");
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the shared instance from the application context on the first call and returns the
     * same one afterwards.
     */
    public static CreditCardService4NewCastles getInstance() {
        if (instance == null)
            instance = new CreditCardService4NewCastles(ePOSApplication.context);
        return instance;
    }

    @Override
    public Media getMedia() {
        return media;
    }

    @Override
    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Must run before any sale or report. It loads the settings, keeps the media that finishSale
     * uses for tenders and button keys, and starts the worker thread on its first call.
     */
    @Override
    public void init(Media m) {
        Log.e("NCS", "login init init init was called");
        // The setting is in seconds; multiplying by 10 turns it into 100 ms polls for tcpTxComm,
        // so 120 gives 1200.
        TIMEOUT_COUNT = (int) (SettingUtils.getInstance().getSetting("NCSTIMEOUTNEW", 120l) * 10);
        LOW_BATTERY_LEVEL = (int) SettingUtils.getInstance().getSetting("NCSBATLEVEL", 10l);
        POS_REGISTERED=SettingUtils.getInstance().getSetting("NCSREGISTER",
                false);
        ttid = ePOSApplication.TID;
        media = m;
        PreferenceManager.getDefaultSharedPreferences(mContext);
        printInvoice = SettingUtils.getInstance().getSetting("NCSINV", false);
        printMercahnt = SettingUtils.getInstance().getSetting("NCSMERC", false);
        printCustomer = SettingUtils.getInstance().getSetting("NCSCUST", false);
        printInvoice = true;
        printMercahnt = false;
        printCustomer = false;
        printStatus = BitUtils.setBit(printStatus, NCSTicket.MODE_INVOICE, true);
        IP = SettingUtils.getInstance().getSetting("CREDITCARDIP", "127.0.0.1");
        printStatus = BitUtils.setBit(printStatus, NCSTicket.MODE_MERCHANT, printMercahnt);
        Log.e(TAG, "Print status " + printStatus);
        printStatus = BitUtils.setBit(printStatus, NCSTicket.MODE_CUSTOMER, false);
        Log.e(TAG, "Print status " + printStatus);
        useElavon = true;
        // Starts the worker only when none exists yet. The worker then blocks on the queue in
        // tcpTxComm for the rest of the process.
        if (txThread == null) {
            txThread = new Thread(new Runnable() {
                public void run() {
                    Log.e(TAG, "init init init new thread " + Thread.currentThread().getName());
                    tcpTxComm();
                }
            });
            txThread.start();
            // The first job is READY. The worker handles it after a 15 s sleep, and its reply only
            // brings this app to the front.
            txQueues.add("READY");
        }
        Log.e(TAG, "is local ip " + this.isLocalIP());
    }

    /**
     * Turns the payment order back into an open bar tab named "CHK:" plus getIDForCard, which
     * keeps it recallable. It does nothing in background mode or when no order is held, and
     * exceptions are only printed.
     */
    public void markFailed() {
        try {
            if (order != null && !isBGMode.get()) {
                order.isClosed = false;
                order.tabName = "CHK:" + getIDForCard();
                order.orderType = new Long(Order.BAR_TAB_TYPE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * LASTTICKET reprints the last closed order at once, without the terminal. Any other code must
     * pass isXZ. The job is queued before the dialog opens, so the worker may already be talking
     * to the terminal while the dialog is built.
     */
    @Override
    public void postXZ(String j, Activity act) {
        if (j.equalsIgnoreCase("LASTTICKET")) {
            // the reprint: the last closed order's customer copy, as the payment list reprints one
            new NCSRecallPrintLastOrderTask(BitUtils.setBit(0, NCSTicket.MODE_CUSTOMER), null).execute();
            return;
        }
        if (!isXZ(j)) {
            UIManager.alert("Functions Not Supported!");
            return;
        }
        txQueues.add(j);
        setupXZDialog(j, act);
    }

    /**
     * Checks run in order. A low battery stops the sale, but only when an activity is present to
     * show the alert. Next a busy terminal stops it, and only after both checks is the sale
     * confirmed.
     */
    @Override
    public void postSale(double exchangeRate, Activity actInput) {
        int currentLevel = ePOSApplication.getBatteryLevel();
        Log.e("HKHK", "current batter level " + currentLevel);
        if (currentLevel < LOW_BATTERY_LEVEL && ePOSApplication.currentActivity != null) {
            VibrateUtil.vibrate(400);
            Alerter.create(ePOSApplication.currentActivity)
                    .setTitle("Battery level is " + currentLevel + " lower than " + LOW_BATTERY_LEVEL + " required, Please charge your unit!")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            return;
        }

        if (!checkCardNotWorking())
            return;
        confirmPostSale(exchangeRate, actInput);
    }

    /**
     * Prepares a sale and queues its amount. Any exception, such as a missing media, is only
     * logged, and nothing is queued in that case.
     */
    public void confirmPostSale(double exchangeRate, Activity act) {
        try {
            lastMsg = "";
            lastMsgWithSeconds = "";
            salesMode.set(true);
            employee = ePOSApplication.employee;
            isBGMode.set(false);
            order = ePOSApplication.getCurrentOrder();
            // The order is marked closed before payment; markFailed and recall from the button
            // reopen it as a tab.
            order.isClosed = true;
            order.remark = media.Name;
            this.exchangeRate = exchangeRate;
            // For example, a typed "1250" in a two-decimal currency gives 12.50. getPostTotal adds
            // the balance fallback and the exchange rate.
            ordtotal = getPostTotal(this.exchangeRate);
            // Totals within 0.000001 of zero are rejected here, so a zero balance is not sent to
            // the terminal.
            if (Math.abs(ordtotal) <= 0.000001) {
                VibrateUtil.vibrate(400);
                if (ePOSApplication.currentActivity != null) {
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle("Zero Payment Not Allowed!")
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                }
                EventBus.getDefault().post(new OrderUIUpdateEvent());
                return;
            }
            verifySignature.set(false);
            needCheckState.set(true);
            // Clearing drops any job still waiting, such as a queued print or scan, so the amount
            // is the next job the worker takes.
            txQueues.clear();
            // The amount goes as a decimal string, such as "12.5", and the worker parses it back.
            // A negative value such as "-4.0" becomes a refund of 4.0.
            txQueues.add("" + ordtotal);
            setupSalesDialog(act);
        } catch (Exception ex) {
            LogUtils.e(TAG, ex.toString());
        }
    }

    /**
     * Queues a print job behind any waiting jobs. The worker splits the job on "@" and sends
     * parts[1], so only the text between the first and second "@" reaches the terminal.
     */
    public void print(String str) {
        try {
            txQueues.add("PRINT@" + str);
        } catch (Exception ex) {
            LogUtils.e(TAG, ex.toString());
        }
    }

    /**
     * Unlike print, this clears the queue first, so a waiting sale amount or print is dropped and
     * the scan runs next.
     */
    public void scan() {
        try {
            txQueues.clear();
            txQueues.add("SCAN");
        } catch (Exception ex) {
            LogUtils.e(TAG, ex.toString());
        }
    }

    /**
     * Request log that tcpTxComm fills when DEBUG_UPLOAD is set and that uploadLog empties.
     */
    private final List<String> logging = new ArrayList<String>();

    /**
     * Joins the logged requests into one string and empties the list. It runs when entries exist
     * or when a result text is given.
     */
    private void uploadLog(String res) {
        if (logging.size() > 0 || res != null) {
            String count = "";
            for (int i = 0; i < logging.size(); i++) {
                count += logging.get(i) + "\n";
            }
            logging.clear();
            if (order != null) {
                Long nid = order.id;
            }
        }
    }

    /**
     * Returns true when the terminal is free. False means the user has already been alerted and
     * the caller has to stop.
     */
    public boolean checkCardNotWorking() {
        if (isCardWorking.get()) {
            VibrateUtil.vibrate(400);
            if (ePOSApplication.currentActivity != null) {
                Alerter.create(ePOSApplication.currentActivity)
                        .setTitle("Card Terminal Is Busy Now!")
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();
            }
            return false;
        }
        return true;
    }

    /**
     * Reports a failed payment order once. It answers true for an order whose tab name starts with
     * "CHK" and whose id differs from lastFailedID, and it records that id so the comparison above
     * can turn away later calls. An order without an id gives false.
     */
    public boolean isFailedID() {
        Order order = ePOSApplication.getCurrentOrder();
        if (order.id == null) return false;
        if (ePOSApplication.lastFailedID == order.id)
            return false;
        if (order.tabName != null && order.tabName.startsWith("CHK")) {
            ePOSApplication.lastFailedID = order.id;
            return true;
        } else
            return false;
    }

    private boolean isOrderScreen() {
        return ePOSApplication.currentActivity instanceof ScreenShowActivity;
    }

    /**
     * The dialog is dismissed only while the order screen is current. The update event is posted
     * in every case, so the order view redraws.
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
     * Leaves the three button fields null. The setup methods assign them again after building a
     * new dialog, and handleCancel, handleFailed and handleXZDone rely on that.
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the sales progress dialog, which back or an outside touch cannot dismiss. All its
     * buttons start hidden, and the title begins as "10" until the worker's countdown replaces it.
     */
    public void setupSalesDialog(Context context) {

        if (dialog != null) {
            releaseLeak();
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
        }

        // Two centred lines: for ordtotal 12.5, "Total :    12.50" appears under "Processing
        // ....".
        String total = StringUtil.centerAdjust("Processing ....\n", 30) + "\n" + StringUtil.centerAdjust("        Total :    " + DF.format(ordtotal), 30);
        String content = "\n" +
                "    " +
                total;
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
                    public void onNeutral(final MaterialDialog dialog) {
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        try {
                            Log.e(TAG, "putting cancel");
                            // init sets this flag true, so cancel only stops the state check and
                            // closes the dialog. No CANCEL job is queued, and the worker keeps
                            // waiting for its reply or for the timeout.
                            if (useElavon) {
                                needCheckState.set(false);
                                dialog.dismiss();
                            } else {
                                cancelButton.setVisibility(View.INVISIBLE);
                                // A stage above zero means the terminal already has the
                                // transaction, so a CANCEL job is queued. put blocks rather than
                                // throws when the queue is full.
                                if (stage > 0) {
                                    dialog.setContent("\n" +
                                            "    " + StringUtil.centerAdjust("CANCELING... PLEASE WAIT", 25) + "\n" +
                                            StringUtil.centerAdjust("        Total :    " + DF.format(ordtotal), 30));
                                    cancelNow = true;
                                    txQueues.put("CANCEL");
                                } else {
                                    globalCardProcceed.set(false);
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .cancelable(false).build();
        // Buttons stay hidden until handleCancel or handleFailed shows OK with its text.
        okButton = dialog.getActionButton(DialogAction.POSITIVE);
        okButton.setVisibility(View.INVISIBLE);
        okButton.setTextSize(15f);
        parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
        parkButton.setVisibility(View.INVISIBLE);
        parkButton.setTextSize(15f);
        cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setTextSize(15f);
        // The title carries the countdown, right-aligned and in small text.
        dialog.getTitleView().setGravity(Gravity.RIGHT);
        dialog.getTitleView().setTextSize(15f);
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTypeface(null, Typeface.BOLD);
        dialog.getContentView().setTextSize(20f);
        dialog.show();
    }

    /**
     * Builds the report dialog. Its text follows the job code, and a code without a label, such as
     * TX, is shown unchanged.
     */
    public void setupXZDialog(String job, Context context) {
        if (dialog != null && dialog.isShowing() && dialog != null) {
            releaseLeak();
            dialog.dismiss();
        }
        dialog = null;
        String content = job;
        if (job.equalsIgnoreCase("XBAL"))
            content = ("\nProcessing X Report...\n");
        else if (job.equalsIgnoreCase("ZBAL"))
            content = ("\nProcessing Z Report...\n");
        else if (job.equalsIgnoreCase("EOD"))
            content = ("\nProcessing EOD Report...\n");
        else if (job.equalsIgnoreCase("TICKET"))
            content = ("\nProcessing Reprint...\n");

        dialog = new MaterialDialog.Builder(context)
                .title("")
                .content(content)
                .theme(Theme.LIGHT)
                .autoDismiss(false)
                .positiveText("                  ")
                .neutralText("")
                .negativeText("CLOSE")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        try {
                            Log.e(TAG, "putting cancel");

                            // Closing clears the flag and the dialog but leaves the queued job, so
                            // the worker still finishes it and finishSale still handles the reply.
                            globalCardProcceed.set(false);
                            dialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .cancelable(false).build();
        okButton = dialog.getActionButton(DialogAction.POSITIVE);
        okButton.setVisibility(View.INVISIBLE);
        okButton.setTextSize(15f);
        cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setTextSize(15f);
        dialog.getTitleView().setTextSize(20f);
        dialog.getTitleView().setGravity(Gravity.RIGHT);
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTypeface(null, Typeface.BOLD);
        dialog.getContentView().setTextSize(20f);
        dialog.show();

    }

    /**
     * Called from the worker thread, so the title change is posted to the main looper. The dialog
     * field is read when the runnable runs, not when it is posted.
     */
    public void countDown(String title) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.setTitle(title);
            }
        });

    }

    /**
     * Background-mode countdown on the media button. At zero or below, the button becomes
     * clickable and shows the header with TO:0 followed by "Press To Correct" and the last
     * message. Above zero it stays locked and shows the remaining seconds.
     */
    public void updateBtnsSecond(int second) {
        if (isUpdatingBtn.get() && !isOrderScreen())
            return;
        if (!isBGMode.get()) return;
        // this lookup key has no screen id, unlike getBtnKey()
        Button btn = ePOSApplication.btns.get("9000@" + media.getPort());
        if (btn != null) {
            String header = employee.FirstName + " " + employee.LastName + "      TO:" + second + "\n";
            if (second <= 0) {
                btn.setClickable(true);
                setBtnTouch(true);
                btn.setText(header + ("Press To Correct\n" + lastMsgWithSeconds));
            } else {
                btn.setClickable(false);
                setBtnTouch(false);
                btn.setText(header + ("" + lastMsgWithSeconds));
            }
        }
    }

    /**
     * Mirrors a terminal status on the media button during a background sale. It returns early
     * unless background mode and sales mode are both on and msg is non-empty.
     */
    @Override
    public void updateBtns(String msg, final String total) {
       if (isUpdatingBtn.get() && !isOrderScreen())
            return;
        if (!isBGMode.get()) return;
        if (!salesMode.get()){
            return;
        }

        if (msg == null || msg.length() == 0)
            return;

        LogUtils.e("NCS", "update btn " + msg);
        isUpdatingBtn.set(true);
        try {
            // A terminal timeout is shown as a cancel and treated as one.
            if (msg.equalsIgnoreCase("CARDTIMEOUT"))
                msg = "CANCEL";
            Button btn = ePOSApplication.btns.get(getBtnKey());
            if (btn != null) {
                btn.clearAnimation();
                btn.setPadding(0, 0, 0, 0);
                String header = employee.FirstName + " " + employee.LastName + "\n";
                lastMsgWithSeconds = msg + "\n" + total;
                btn.setText(header + (lastMsgWithSeconds));
                btn.setTextColor(Color.BLACK);
                // A click recalls the payment order. Only the employee who started the payment may
                // do it, and only when the current check is empty or is that same order; otherwise
                // an alert gives the reason.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ePOSApplication.employee.recordID == employee.recordID) {
                            // This is 0 when no order or no order id is held.
                            long orderID = order != null && order.id != null ? order.id : 0;
                            if (ePOSApplication.getCurrentOrder().orderitems.size() > 0 && (ePOSApplication.getCurrentOrder().id == null || ePOSApplication.getCurrentOrder().id != orderID)) {
                                VibrateUtil.vibrate(400);
                                if (ePOSApplication.currentActivity != null) {
                                    Alerter.create(ePOSApplication.currentActivity)
                                            .setTitle("Current Check is Not Empty!")
                                            .setBackgroundColorRes(R.color.material_red_600)
                                            .setIcon(R.drawable.ic_error_white_24dp)
                                            .show();
                                }
                            } else {
                                try {
                                    lastMsg = "";
                                    lastTotal = "";
                                    ePOSApplication.setCurrentOrder(order);
                                    btn.setText(media.Name);
                                    setBtnTouch(true);
                                    // The recalled order becomes an open bar tab named "CHK:" plus
                                    // its id padded to 5 characters with "0", unlike the 8
                                    // characters markFailed uses.
                                    order.tabName = "CHK:" + StringUtil.rightAdjust(order.id + "", 5, "0");
                                    order.orderType = new Long(Order.BAR_TAB_TYPE);
                                    btn.setOnClickListener(null);
                                    btn.setOnFocusChangeListener(null);
                                    isBGMode.set(false);
                                    globalCardProcceed.set(false);
                                    EventBus.getDefault().post(new OrderUIUpdateEvent());
                                } catch (Exception ex) {
                                    LogUtils.e(TAG, ex.toString());
                                }
                            }
                        } else {
                            VibrateUtil.vibrate(400);
                            if (ePOSApplication.currentActivity != null) {
                                Alerter.create(ePOSApplication.currentActivity)
                                        .setTitle("Please Notify " + employee.FirstName + " " + employee.LastName)
                                        .setBackgroundColorRes(R.color.material_red_600)
                                        .setIcon(R.drawable.ic_error_white_24dp)
                                        .show();
                            }
                        }
                    }
                });

                // Final states: CLOSE or CHECKOK restore the plain media button, while cancel,
                // failure, no-communication, exit and idle states make it clickable for
                // correction. Any other message keeps the status text and the recall listener set
                // above.
                if (msg.contains("CLOSE") || msg.contains("CHECKOK")) {
                    btn.setClickable(false);
                    btn.setOnClickListener(null);
                    setBtnTouch(true);
                    btn.setText(media.Name);
                } else if (msg.contains("CANCEL") || msg.contains("CARDTIMEOUT") || msg.contains("FAILED") || msg.contains("NOCOMM") || msg.contains("EXIT") || msg.contains("IDLE")) {
                    setBtnTouch(false);
                    btn.setClickable(true);
                    btn.setText(msg + "\nPress To Correct\n" + total);
                }

                // Blink: alpha goes from 1 to 0 over 300 ms and repeats once, so it plays twice
                // for 600 ms.
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(1);
                btn.startAnimation(animation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Released even when the update throws, so later updates are not shut out.
            isUpdatingBtn.set(false);
        }

    }

    /**
     * Can be called from any thread, because Observable switches to the main thread before the
     * alert and the vibration.
     */
    public void showAlerter(String msg) {
        if (ePOSApplication.currentActivity != null) {
            Observable.just(msg)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> {
                        Alerter.create(ePOSApplication.currentActivity)
                                .setTitle(msg)
                                .setBackgroundColorRes(R.color.material_red_600)
                                .setIcon(R.drawable.ic_error_white_24dp)
                                .show();
                        VibrateUtil.vibrate(400);
                    });
        }
    }

    /**
     * true removes the untouchable tag and the focus listener; false tags the button with an empty
     * string. updateBtns passes false while a payment is pending or needs correction, and true
     * once it closes.
     */
    private void setBtnTouch(boolean b) {
        Button btn = ePOSApplication.btns.get(getBtnKey());
        if (btn != null) {
            if (b) {
                btn.setTag(R.string.untouchable, null);
                btn.setOnFocusChangeListener(null);
            } else {
                btn.setTag(R.string.untouchable, "");
            }
        }
    }

    /**
     * Any exception from the colour lookup, such as no media set yet, gives Color.YELLOW.
     */
    public int getOriginalColor() {
        try {
            return ePOSApplication.colors.get(getBtnKey());
        } catch (Exception ex) {
            return Color.YELLOW;
        }
    }

    /**
     * Key for the media button on the current screen: screen 3 with port 1 gives "9000@3@1". The
     * key changes whenever currentScreenID changes.
     */
    private String getBtnKey() {
        return "9000@" + ePOSApplication.currentScreenID + "@" + media.getPort();
    }

    /**
     * Background mode updates the button. Otherwise the dialog title is updated, and if no dialog
     * exists, the exception is only printed.
     */
    public void updateUISeconds(int second) {

        if (isBGMode.get()) {
            updateBtnsSecond(second);
        } else {
            try {
                dialog.setTitle("Timeout: " + second);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public void updateTimeout(int t) {
    }

    /**
     * Only clears the flag; the worker thread keeps running.
     */
    private void killResultThread() {
        try {
            globalCardProcceed.set(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The four report codes, matched without regard to case. TX, the payment list, counts here
     * too, so postXZ queues it and finishSale sends its reply to showPaymetDetails rather than
     * treating it as a sale.
     */
    private boolean isXZ(String job) {
        if (job.equalsIgnoreCase("XBAL")
                || job.equalsIgnoreCase("ZBAL")
                || job.equalsIgnoreCase("TX")
                || job.equalsIgnoreCase("EOD"))
            return true;
        return false;
    }

    public void finishPrint(String result) {
    }

    /**
     * A result containing "Failed" anywhere is treated as a cancelled scan. Otherwise the scanned
     * text goes to the order screen, when it is current, with true as the second argument. Parse
     * errors are only logged.
     */
    public void finishScan(String result) {
        try {
            if (result.contains("Failed")) {
                Log.e("HKHK", "scan data cancel");

            } else {
                RootScan rs = JSON.parseObject(result, RootScan.class);

                Log.e("HKHK", "scan data is " + rs.data.data.scanData);

                if (ePOSApplication.currentActivity instanceof ScreenShowActivity) {
                    ((ScreenShowActivity) ePOSApplication.currentActivity).scanned(rs.data.data.scanData, true);
                }
            }
        } catch (Exception e) {
            Log.e("HKHK", "scan error " + e);
        }

    }

    /**
     * Handles every reply not routed to print or scan. Checks run in order: TIMEOUT, a reply
     * without cmdResult, then a Failed result, and each one alerts for 5 s and stops. What remains
     * depends on the job: TX shows the payment list, report codes print a batch report, and
     * anything else is a sale or refund recorded on order.
     */
    public void finishSale(String job, String result) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        // TIMEOUT is the worker's own marker, not JSON, so it has to be checked before parsing.
        if (result.equalsIgnoreCase("TIMEOUT")) {
            Order myOrder = ePOSApplication.getCurrentOrder();
            UIManager.alertUI("Timeout,Retry Later", 5000);
            if (DEBUG_UPLOAD)
                uploadLog("TIMEOUT " + result + (TIMEOUT_COUNT / 10));
            return;
        }

        Root rt = JSON.parseObject(result, Root.class);
        if (rt != null && rt.data.cmdResult == null) {
            Order myOrder = ePOSApplication.getCurrentOrder();
            UIManager.alertUI("Error Processing", 5000);
            if (DEBUG_UPLOAD)
                uploadLog("ERROR Processing");
            return;
        }
        if (rt != null && rt.data.cmdResult.result.contains("Failed")) {
            Order myOrder = ePOSApplication.getCurrentOrder();

            UIManager.alertUI(rt.data.cmdResult.errorMessage, 5000);
            if (DEBUG_UPLOAD)
                uploadLog("Failed");
            return;
        }
        // Reached only after a successful reply; it resets the typed quantity before any tender is
        // added.
        ePOSApplication.resetQty(ePOSApplication.currentActivity);
        if (job.equalsIgnoreCase("TX")) {

            showPaymetDetails(rt);
            return;
        } else if (isXZ(job)) {


            // Report codes print the terminal's batch report from the raw reply.
            NCSBatchReport toPrint = NCSBatchReport.getToPrint(result);
            HardwareManager.getHM(mContext).addJob(toPrint);
            return;
        } else

        {
            Log.e(TAG, JSON.toJSONString(rt));
            double amt = 0;
            // Refund amounts are stored negative. The host total is parsed second, so it wins when
            // both are present: totalAmount "5.00" and host total "5.50" give -5.50.
            boolean isRefund = rt.data.response.equalsIgnoreCase("REFUND");
            Log.e("NCSLOF", "save result " + result);
            if (isRefund) {
                if (rt.data.data.totalAmount != null)
                    try {
                        amt = Double.parseDouble(rt.data.data.totalAmount) * -1;
                    } catch (Exception ex) {
                        amt = 0;
                    }
                if (rt.data.data.host.totalAmount != null) {
                    try {
                        amt = Double.parseDouble(rt.data.data.host.totalAmount) * -1;
                    } catch (Exception ex) {
                        amt = 0;
                    }
                }
            } else {
                // Sales use only the host total, and text that does not parse gives 0.
                try {
                    amt = Double.parseDouble(rt.data.data.host.totalAmount);
                } catch (Exception ex) {
                    amt = 0;
                }
            }
            // A missing or unparsable tip leaves 0, so no tip line is added.
            double tip = 0;
            try {
                tip = Double.parseDouble(rt.data.data.host.tipAmount);
            } catch (Exception ex) {
                // no tip in the response
            }
            // A zero amount adds no tender, but the receipt prompt below still appears.
            if (amt != 0) {
                OrderTender ot = new OrderTender();
                ot.payID = media.recordID;
                ot.reportGroup = media.TotalsMediaID;
                ot.name = media.Name;
                ot.isTender = true;
                ot.orderTime = new Date();
                ot.termID = ePOSApplication.termID;
                ot.order = order;
                if (order.orderTenders == null) {
                    order.orderTenders = new ArrayList<OrderTender>();
                }
                ot.total = BeeScale.getValue(amt);
                order.orderTenders.add(ot);
                ot.response = result;

                // For example, approval code "123456" with TID "T1" gives "AUTH:123456 TID:T1".
                String tid = processSN(rt);

                ot.sn = tid;
                try {
                    ot.employee_id = ePOSApplication.employee.recordID;
                    ot.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
                    ot.orderTime = new Date();
                    ot.vendor = "NCS";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The tip becomes a financial line of type FINANCIAL_TIPS under the CARD_TIPS
            // discount, with total set to the tip and value set to 0.
            if (tip > 0) {
                Discount tips = ePOSApplication.CARD_TIPS;
                OrderFinancial ot = new OrderFinancial();
                ot.reportGroup = ot.payID = tips.recordID;
                ot.value = 0;
                ot.name = tips.Name;
                ot.isTender = false;
                ot.isPercent = false;
                ot.orderTime = new Date();
                ot.termID = ePOSApplication.termID;
                ot.type = OrderFinancial.FINANCIAL_TIPS;
                ot.order = order;
                if (order.orderFinancials == null) {
                    order.orderFinancials = new ArrayList<OrderFinancial>();
                }
                ot.total = BeeScale.getValue(tip);
                order.orderFinancials.add(ot);
                try {
                    ot.employee_id = ePOSApplication.employee.recordID;
                    ot.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
                    ot.orderTime = new Date();
                    ot.vendor = "NCS";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Paid in full: once the receipt question is answered, the order is saved whichever
            // button is pressed. Split payments print only the latest tender, at index size - 1;
            // other orders pass -1.
            if (order.isZeroBalance()) {
                Log.e(TAG, "checking print status " + printStatus);
                UIManager.askConfirm(ePOSApplication.currentActivity, "Would you like to print a receipt?", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag().toString() == "OK") {
                            if (order.getStatusBit(Order.STATUS_SPLIT_PAY)) {
                                int size = order.orderTenders.size();
                                HardwareManager.getHM(mContext)
                                        .addJob(NCSTicket.getToPrint(order, printStatus, size - 1));
                            } else {
                                HardwareManager.getHM(mContext)
                                        .addJob(NCSTicket.getToPrint(order, printStatus, -1));
                            }

                        }
                        new SaveOrderTask(order, employee, true).execute();
                    }

                });
                lastTotal = null;
                lastMsg = "";
            } else {
                // Balance remains: the receipt question is asked but nothing is saved, and the
                // update event lets the order view show what is still due.
                UIManager.askConfirm(ePOSApplication.currentActivity, "Would you like to print a receipt?", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag().toString() == "OK") {
                            if (order.getStatusBit(Order.STATUS_SPLIT_PAY)) {
                                int size = order.orderTenders.size();
                                HardwareManager.getHM(mContext).addJob(
                                        NCSTicket.getToPrint(order, printStatus, size - 1));
                            } else {
                                HardwareManager.getHM(mContext).addJob(
                                        NCSTicket.getToPrint(order, printStatus, -1));
                            }
                        }
                    }

                });

                EventBus.getDefault().post(new OrderUIUpdateEvent());
            }
        }

    }

    /**
     * Builds the tender serial from the host approval code and the terminal id. When reading the
     * approval code throws, it is left empty, which gives "AUTH: TID:T1".
     */
    private String processSN(Root root) {
        String approvalCode = "";
        try {
            approvalCode = root.data.data.host.approvalCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "AUTH:" + approvalCode + " TID:" + ePOSApplication.TID;
    }

    /**
     * Lists the batch records from a TX reply and reprints the customer copy of the chosen record,
     * found by its approval code.
     */
    private void showPaymetDetails(Root data) {
        if (data == null)
            return;
        try {
            final List<BatchDetailRecord> records = data.data.data.batchRecord.batchDetailRecords;
            // The terminal's list is reversed in place, and the click handler indexes that same
            // reversed list, so the chosen row and the reprinted record match.
            Collections.reverse(records);
            UIManager.showItems("Payment Detail", records, new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int which,
                                        CharSequence text) {
                    try {
                        dialog.dismiss();
                        BatchDetailRecord r = records.get(which);
                        long mode = BitUtils.setBit(0, NCSTicket.MODE_CUSTOMER);

                        new NCSRecallPrintLastOrderTask(mode, r.approvalCode).execute();
                    } catch (Exception ex) {
                        Log.e(TAG, "error printing " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleNoIdle() {
    }

    public void handleRevDone() {
    }

    /**
     * Needs a dialog built by setupXZDialog or setupSalesDialog. It shows OK and the settlement
     * text.
     */
    public void handleXZDone() {
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setText("OK");
        String content = "\n" + StringUtil.centerAdjust("Do Settlement Done!", 30) + "\n" + "\n";
        dialog.setContent(content);
    }

    /**
     * On the order screen in foreground mode, the dialog shows the cancel. Otherwise the state is
     * kept for getLastMsg and getLastTotal: symbol "$" with total 12.5 gives "Total: $12.50".
     */
    public void handleCancel() {
        if (isOrderScreen() && !isBGMode.get()) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("OK");
            String content = "\n" + StringUtil.centerAdjust("Credit Card Payment Cancelled!", 30) + "\n" + "\n";
            dialog.setContent(content);
        } else {
            lastMsg = "CANCELED";
            lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);
        }
    }

    /**
     * Works like handleCancel, but the dialog text also gets returnStatus and, when failMsg is
     * non-empty, a reason line.
     */
    public void handleFailed() {
        if (isOrderScreen() && !isBGMode.get()) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("OK");
            String content = "\n" + StringUtil.centerAdjust("Credit Card Payment Failed!", 30) + "\n" + returnStatus + (failMsg.length() > 0 ? ("\n Reason : " + failMsg + "\n") : "") + "\n";
            dialog.setContent(content);
        } else {
            lastMsg = "FAILED";
            lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);
        }
    }

    @Override
    public void forceCheck() {
    }

    public void handleTempSave() {
    }

    public void handleCheckOkSave() {

    }

    public void handleNoComm(String msg) {
    }

    /**
     * Flattens a JSON object depth-first into "key;value" strings. Nested keys lose their parent's
     * name, so {"a":{"b":1}} adds "b;1".
     */
    private void processResult(List<String> result, JSONObject jo) {
        Iterator it = jo.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = jo.get(key);
            if (value instanceof JSONObject) {
                processResult(result, (JSONObject) value);
            } else {
                result.add(key + ";" + value.toString());
            }
        }
    }

    @Override
    public void disconnect() {
        return;
    }

    @Override
    public void postRefund(OrderTender ot) {
        return;
    }

    @Override
    public void postVoid(OrderTender ot) {
        return;

    }

    @Override
    public void postState() {

    }

    /**
     * For example, order id 42 gives "-CHK#42".
     */
    private String getTill() {
        return "-CHK#" + ePOSApplication.getCurrentOrder().id;
    }

    /**
     * Works out the amount to charge. It reads the order field, so confirmPostSale sets the order
     * before calling it.
     */
    private double getPostTotal(double exchange) {
        double total = 0;
        try {
            // The typed quantity is in minor units unless the currency has no decimals: "1250"
            // gives 12.50, or 1250 in a zero-decimal currency. Text that does not parse leaves 0.
            if (ePOSApplication.currency.getDecimal() == 0) {
                total = Double.parseDouble(ePOSApplication.qty);
            } else {
                total = ((double) Double.parseDouble(ePOSApplication.qty))
                        / 100.0;
            }
        } catch (Exception ex) {
            // no amount typed in, the balance is used below
        }
        // A zero or over-balance amount falls back to the balance, or to the split remainder under
        // split pay, so with a balance of 20 a typed "2500" charges 20. A negative typed amount
        // passes through: "-500" gives -5.00, which is sent as a refund.
        if (total == 0 || total > this.order.getBalance()) {
            if (order.getStatusBit(Order.STATUS_SPLIT_PAY))
                total = SplitInputUtils.getRemainBalance();
            else
                total = order.getBalance();
        }
        // A rate at or near zero means no conversion. Otherwise the total is multiplied by the
        // rate, so 20 at 1.5 is 30 before BeeScale.getValue.
        if (exchange <= (0.00000000001))
            return total;
        return BeeScale.getValue(total * exchange);
    }

    /**
     * Worker loop that handles one job at a time, with one socket per job. Errors inside a job are
     * logged and the loop goes on. An exception outside the per-job try, such as an interrupt
     * while take() waits, ends the thread, and init does not start another because txThread stays
     * set.
     */
    public void tcpTxComm() {
        try {
            Socket socket = null;
            OutputStream out = null;
            InputStream in = null;
            while (true) {
                String job = txQueues.take();
                Log.e(TAG, "got job from Thread " + Thread.currentThread().getName() + " job is " + job);
                boolean isReady = false;
                boolean isPrint = false;
                // READY and PRINT jobs are flagged, and SCAN and report codes pass through as they
                // are. Anything else is read as an amount and stored in ordtotal for the command
                // chosen below.
                if (job.equalsIgnoreCase("READY")) {
                    isReady = true;
                } else if (job.startsWith("PRINT")) {
                    isPrint = true;
                } else if (!job.equalsIgnoreCase("SCAN") && !isXZ(job)) {
                    // any other job is the amount to charge (postXZ queues the reports only)
                    try {
                        // An amount that cannot be parsed becomes 0.
                        ordtotal = Double.parseDouble(job);
                    } catch (Exception ex) {
                        ordtotal = 0.0;
                    }
                    Math.abs(ordtotal);
                }
                try {
                    if (isReady) {
                        Thread.sleep(15000);
                    }
                    socket = new Socket(IP, 8083);
                    // Prints get a 20 s read timeout and other jobs 5 s. The reply wait below
                    // polls available(), so TIMEOUT_COUNT bounds it instead.
                    int timeout = isPrint ? 20000 : 5000;
                    socket.setSoTimeout(timeout);
                    out = socket.getOutputStream();
                    in = socket.getInputStream();
                    // each message is framed as STX LF <json> LF ETX LF
                    byte[] head = new byte[]{2, 10};
                    byte[] tail = new byte[]{10, 3, 10};
                    String request;
                    if (isReady) {
                        request = "{\"message\":\"READY\",\"data\":\"\"}";
                    } else if (job.equalsIgnoreCase("XBAL") || job.equalsIgnoreCase("TX")) {
                        // XBAL and TX both build a batch command with their code; ZBAL and EOD
                        // both build an end-of-day command.
                        CmdBatch batch = new CmdBatch();
                        batch.buildData(job);
                        request = JSON.toJSONString(batch);
                    } else if (job.equalsIgnoreCase("ZBAL") || job.equalsIgnoreCase("EOD")) {
                        CmdEOD eod = new CmdEOD();
                        eod.buildData();
                        request = JSON.toJSONString(eod);
                    } else if (job.equalsIgnoreCase("SCAN")) {
                        request = "\n    {\n         message: \"MSG\",\n         data: {\n             \"command\": \"Scan\",\n             \"EcrId\": \"12\",\n             \"requestId\": \"132\",\n             \"data\": {\n                 \"params\": {\n                     \"header\": \"SCAN\",\n                     \"prompt1\": \"SCAN QR CODE\",\n                     \"prompt2\": \"ALIGN THE QR CODE WITHIN THE FRAME TO SCAN\"\n} }\n} }\n";
                    } else if (job.startsWith("PRINT")) {
                        String[] parts = job.split("@");
                        String seq = StringUtil.rightAdjust("" + System.currentTimeMillis(), 6);
                        request = CmdKt.CMD_PRINT(parts[1], seq);
                        logTicket(request);
                    } else {
                        // The order id is the reference, or the current time in ms when the order
                        // has no id yet.
                        long refID = System.currentTimeMillis();
                        Long id = order.id;
                        if (id != null) {
                            refID = id;
                        }
                        // The sign of the queued amount picks the command. A positive amount is a
                        // sale, and a negative amount is sent as a refund of its absolute value.
                        if (ordtotal > 0) {
                            CmdSale sale = new CmdSale();
                            sale.buildData(ordtotal, refID);
                            request = JSON.toJSONString(sale);
                        } else {
                            CmdRefund refund = new CmdRefund();
                            refund.buildData(ordtotal * -1, refID);
                            request = JSON.toJSONString(refund);
                        }
                    }
                    if (DEBUG_UPLOAD) {
                        logging.add("REQUEST: " + request);
                    }
                    Log.e(TAG, "write " + request);
                    // One frame per request. A failed connect has already jumped to the
                    // ConnectException handler before this point.
                    out.write(byteMerger(head, request.getBytes(), tail));
                    boolean waiting = true;
                    String result = null;
                    while (waiting) {
                        // polls every 100 ms, TIMEOUT_COUNT polls at most
                        int count = 0;
                        int available;
                        // count restarts for each wait, so every reply in an exchange gets the
                        // full budget. Every 10 polls, which is 1 s, the dialog countdown is
                        // refreshed: with TIMEOUT_COUNT at 1200 it shows 120 at count 0 and 119 at
                        // count 10.
                        while ((available = in.available()) == 0) {
                            if (count % 10 == 0) {
                                if (dialog != null && dialog.isShowing()) {
                                    countDown("" + (TIMEOUT_COUNT / 10 - count / 10));
                                }
                            }
                            Thread.sleep(100);
                            count++;
                            // After TIMEOUT_COUNT + 1 empty polls, the result becomes TIMEOUT,
                            // replacing any MSG kept from earlier in the exchange.
                            if (count > TIMEOUT_COUNT) {
                                result = "TIMEOUT";
                                if (DEBUG_UPLOAD) {
                                    uploadLog("TIMEOUT " + TIMEOUT_COUNT);
                                }
                                waiting = false;
                                break;
                            }
                        }
                        Log.e(TAG, "ava is " + available);
                        if (waiting) {
                            int size = in.available();
                            byte[] buffer = new byte[size];
                            in.read(buffer);
                            // Strips the two head bytes and the three tail bytes, so a 7-byte
                            // frame around "{}" yields "{}".
                            String message = new String(Arrays.copyOfRange(buffer, 2, size - 3));
                            Log.e(TAG, "result is " + message);
                            // Every message except an ACK is acknowledged with an ACK frame.
                            if (!message.contains("ACK")) {
                                out.write(byteMerger(head, "{\"message\":\"ACK\",\"data\":\"\"}".getBytes(), tail));
                            }
                            // The latest MSG reply is kept. The loop keeps reading until a message
                            // contains READY or the wait times out.
                            if (message.contains("MSG")) {
                                result = message;
                            }
                            if (message.contains("READY")) {
                                break;
                            }
                        }
                    }
                    // READY jobs never reach finishSale; their only effect is bringing the app to
                    // the front.
                    if (result != null && !isReady) {
                        bringToFront(job, result);
                    }
                    if (isReady) {
                        Log.e(TAG, "just brring to front");
                        justBringToFront();
                    }
                } catch (ConnectException ex) {
                    // The job is dropped. The alert also dismisses the dialog when the order
                    // screen is current.
                    try {
                        Log.e(TAG, "connect error " + ex.toString());
                        if (DEBUG_UPLOAD) {
                            uploadLog("Error: connect " + IP);
                        }
                        alertMsg("Failed Connect Card Device!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                } finally {
                    // The streams and the socket are closed after every job, whether it succeeded
                    // or not.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // the worker thread stops here
        }
    }

    /**
     * Posts to the main thread: dismissDialog, vibration, a red alert when an activity is present,
     * then the order update event.
     */
    private void alertMsg(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                VibrateUtil.vibrate(400);
                if (ePOSApplication.currentActivity != null) {
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle(msg)
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                }
                EventBus.getDefault().post(new OrderUIUpdateEvent());
            }
        });
    }

    /**
     * Only the exact loopback string counts, not another local address or a host name.
     */
    private boolean isLocalIP() {
        return IP.equalsIgnoreCase("127.0.0.1");
    }

    /**
     * Moves this app's task to the front when one of the first three running tasks has this
     * package on top.
     */
    private void justBringToFront() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ActivityManager am = (ActivityManager) ePOSApplication.context.getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningTaskInfo info : am.getRunningTasks(3)) {
                    Log.e(TAG, ePOSApplication.context.getPackageName() + " compare " + info.topActivity.getPackageName());
                    if (ePOSApplication.context.getPackageName().equals(info.topActivity.getPackageName())) {
                        Log.e(TAG, "TRY MOVE TO FRONT");
                        am.moveTaskToFront(info.id, 0, null);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Runs on the worker thread and waits 200 ms there before posting the work to the main thread.
     */
    void bringToFront(final String job, final String result) {
        // Only with the local address is the task moved forward. The result is routed by its
        // response type in both cases.
        if (isLocalIP()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // continue without the delay
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ActivityManager am = (ActivityManager) ePOSApplication.context.getSystemService(Context.ACTIVITY_SERVICE);
                    // In local mode the reply is handled only inside this match, so when none of
                    // the three tasks belongs to this app the reply is not processed.
                    for (ActivityManager.RunningTaskInfo info : am.getRunningTasks(3)) {
                        Log.e(TAG, ePOSApplication.context.getPackageName() + " compare " + info.topActivity.getPackageName());
                        if (!ePOSApplication.context.getPackageName().equals(info.topActivity.getPackageName())) {
                            continue;
                        }
                        Log.e(TAG, "TRY MOVE TO FRONT");
                        am.moveTaskToFront(info.id, 0, null);
                        if (job.equalsIgnoreCase("READY")) {
                            isCardWorking.set(false);
                        } else if (result.contains("\"response\": \"PrintData\"")) {
                            finishPrint(result);
                        } else if (result.contains("\"response\": \"Scan\"")) {
                            finishScan(result);
                        } else {
                            finishSale(job, result);
                        }
                        break;
                    }
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Matching uses the exact text with a space after the colon, here and in the
                    // local branch, so a reply written without that space goes to finishSale.
                    if (result.contains("\"response\": \"PrintData\"")) {
                        finishPrint(result);
                    } else if (result.contains("\"response\": \"Scan\"")) {
                        finishScan(result);
                    } else {
                        finishSale(job, result);
                    }
                }
            });
        }
    }

    /**
     * The order of the payment in progress, which can differ from the application's current order
     * in background mode.
     */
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
    public void setBGMode(boolean m) {
        isBGMode.set(m);
    }

    private void printDeclinedBox() {

    }

    private void printVoidBox() {

    }

    /**
     * The order id, or the next order tag id plus one when there is none, right-adjusted to 8
     * characters with "0".
     */
    public String getIDForCard() {
        long tagID = order != null && order.id != null ? order.id : SPIDUtils
                .getInstance().getIDForTag(IDType.ORDER.getTag()) + 1;
        return StringUtil.rightAdjust(tagID + "", 8, "0");
    }

    public void addTotal(double total) {
        return;
    }

    public void sendAck(OutputStream out) {
    }
}
