/*
 * Runs card payments, terminal reports, ticket printing and barcode scanning against a payment
 * terminal reached over TCP at IP:PORT. Callers such as postSale, postXZ, print and scan put
 * string jobs on the static txQueues. One background thread, started by init, takes each job,
 * sends it on a fresh socket, waits for a reply containing "status" and hands the job name and
 * reply to finish on the main thread. finish routes the reply to finishScan, finishPrint or
 * finishSale, which alerts on timeout or failure, prints reports, or adds tender and tip rows to
 * the order captured at sale start. init must run first, since it sets media, the address and the
 * timeout.
 */
package me.torvilix.epos.hardware.pax;

import android.app.Activity;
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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
 * getInstance keeps one shared instance. Its public fields carry the state of the sale in progress
 * between the UI thread and the queue thread. A progress dialog shows that state, or, in
 * background mode, a media button does.
 */
public class CreditCardService4PAX implements ICreditCardService {
    private static final String TARGET_APP = "com.global.fb.system.activity.LauncherActivity";
    /**
     * Two decimals, no grouping and a minus sign for negatives: 1234.5 gives "1234.50" and -3
     * gives "-3.00".
     */
    public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
    public static DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static boolean DEBUG_UPLOAD = false;

    /**
     * Replaced in init by the NCSBATLEVEL setting, which defaults to 10.
     */
    public static int LOW_BATTERY_LEVEL = 20;
    private final String TAG = "NCS";
    private final boolean readySent = false;
    /**
     * Message buffer that uploadLog joins into one string and empties.
     */
    private final List<String> logging = new ArrayList<>();
    private final Context mContext;
    public String lastMsg = "";
    public String lastMsgWithSeconds = "";
    public String lastTotal = "";
    /**
     * The sale dialog's cancel button queues CANCEL for the terminal only while stage is above
     * zero; at zero it just clears globalCardProcceed.
     */
    public int stage = 0;
    /**
     * Number of 100 ms polling ticks tcpTxComm waits for terminal data. init sets it to ten times
     * the NCSTIMEOUTNEW seconds, so the default 120 gives 1200 ticks.
     */
    public int TIMEOUT_COUNT = 60;
    public AtomicBoolean needCheckState = new AtomicBoolean(false);
    /**
     * When set, progress and results go to the media button on the order screen instead of the
     * dialog; see updateUISeconds, updateBtns, handleCancel and handleFailed.
     */
    public AtomicBoolean isBGMode = new AtomicBoolean(false);
    public AtomicBoolean stateMode = new AtomicBoolean(false);
    public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
    /**
     * Set while updateBtns rewrites the button and cleared in its finally block. Both button
     * updaters return early while it is set and the order screen is not current.
     */
    public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);
    /**
     * updateBtns ignores calls until confirmPostSale sets this.
     */
    public AtomicBoolean salesMode = new AtomicBoolean(false);
    /**
     * Set when the sale dialog queues a CANCEL job.
     */
    public boolean cancelNow = false;
    public boolean firstStageCancel = false;
    public long lasttime = System.currentTimeMillis();
    /**
     * Static job queue shared by every instance; only tcpTxComm takes from it. add throws
     * IllegalStateException once 1000 jobs are waiting, while put blocks instead. Jobs are sale
     * JSON, report names, "PRINT@" text, "SCAN" and "CANCEL".
     */
    public static BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(1000);
    /**
     * Static, so init starts the queue thread only while this is still null; later init calls just
     * reload settings.
     */
    public static Thread txThread = null;
    public boolean needSign = false;
    /**
     * Default address; init replaces it from the CREDITCARDIP setting, which is in host:port form.
     */
    public String IP = "127.0.0.1";
    public int PORT = 1234;
    /**
     * Holds the multiplier postSale received; getPostTotal multiplies the amount by it when it is
     * positive.
     */
    public double exchangeRate = 0.00;
    public String mode = "350";
    public String authCode = "";
    public String slipNumber = "";
    public String cardCompany = "";
    public String ttid = "";
    public String ticket_authcode = "";
    public String ticket_table_23 = "";
    public String ticket_total = "";
    public boolean ticket_void = false;
    public String failedStr = "\"result\":\"Failed\"";
    public String cashback = "";
    public String cardtotal = "";
    public String txn = "";
    public Order order = null;
    public boolean useElavon = false;
    /**
     * Amount of the current sale in major units, as computed by getPostTotal. It is sent in minor
     * units and shown in the dialogs and button texts.
     */
    public double ordtotal = 0.0;
    public AtomicBoolean verifySignature = new AtomicBoolean(false);
    public String failMsg = "";
    public String returnStatus = "";
    public boolean verifyFailed = true;
    public AtomicBoolean isCardWorking = new AtomicBoolean(false);
    /**
     * Last sale request JSON built by confirmPostSale.
     */
    private String toSend = "";
    /**
     * Resolved once from external storage. The constructor creates this folder and logTicket
     * writes into it.
     */
    private final static String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/cardticket/";

    DateFormat ddf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    MaterialDialog dialog = null;
    MDButton okButton, cancelButton, parkButton;
    private Employee employee;
    private boolean printInvoice = false;
    private boolean printCustomer = false;
    private boolean printMercahnt = false;
    /**
     * Bit set of ticket copies passed to NCSTicket.getToPrint; init sets the MODE_INVOICE bit in
     * it.
     */
    private long printStatus = 0;
    private Media media;

    public CreditCardService4PAX(Context mContext) {
        this.mContext = mContext;
        // mkdir creates only the last directory level and its result is not checked, so a missing
        // parent leaves the folder absent and later writes there throw IOException.
        File f = new File(WORKING_FOLDER);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * Points this.order at the application's current order and writes msg to a file named from
     * site, store, terminal and order id. FileWriter without append mode truncates, so the file
     * keeps only the latest message. A null current order throws NullPointerException, which this
     * catch does not handle.
     */
    private void logTicket(String msg) {
        try {
            this.order = ePOSApplication.getCurrentOrder();
            String order_name = WORKING_FOLDER + "paxa920-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID + "-" + order.id + "-.txt";
            FileWriter writer = new FileWriter(order_name);
            writer.append(msg + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static CreditCardService4PAX instance = null;

    /**
     * Creates the instance on the first call, using the application context; callers still need
     * init before queuing a sale.
     */
    public static CreditCardService4PAX getInstance() {
        if (instance == null)
            instance = new CreditCardService4PAX(ePOSApplication.context);
        return instance;
    }

    /**
     * Concatenates the arrays in argument order, e.g. {1,2} and {3} give {1,2,3}. An in-memory
     * stream does not raise the caught IOException.
     */
    public static byte[] byteMerger(byte[]... byteArrays) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (byte[] byteArray : byteArrays) {
            try {
                os.write(byteArray);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return os.toByteArray();
    }

    @Override
    public Media getMedia() {
        return media;
    }

    @Override
    public void setMedia(Media m) {
        this.media = m;
    }

    /**
     * Reloads terminal settings and starts the queue thread. Call it before postSale:
     * confirmPostSale reads media, and tcpTxComm reads IP, PORT and TIMEOUT_COUNT on each job.
     */
    @Override
    public void init(Media m) {
        Log.e("NCS", "login init init init was called");
        TIMEOUT_COUNT = 10 * SettingUtils.getInstance().getSetting("NCSTIMEOUTNEW", new Long(120));
        LOW_BATTERY_LEVEL = (int) (long) SettingUtils.getInstance().getSetting("NCSBATLEVEL", new Long(10));
        POS_REGISTERED = SettingUtils.getInstance().getSetting("NCSREGISTER", false);

        ttid = ePOSApplication.TID;
        media = m;

        PreferenceManager.getDefaultSharedPreferences(mContext);
        // The three print settings read here are overwritten just below, so the flags end as
        // invoice on and merchant and customer off, whatever the settings hold.
        printInvoice = SettingUtils.getInstance().getSetting("NCSINV", false);
        printMercahnt = SettingUtils.getInstance().getSetting("NCSMERC", false);
        SettingUtils.getInstance().getSetting("NCSCUST", false);

        printInvoice = true;
        printMercahnt = false;
        printCustomer = false;

        // setBit sets the bit on the existing value, so repeated init calls leave the same single
        // bit.
        printStatus = BitUtils.setBit(printStatus, NCSTicket.MODE_INVOICE, true);

        String creditcardset = SettingUtils.getInstance().getSetting("CREDITCARDIP", "127.0.0.1:1234");
        String[] portset = creditcardset.split(":");
        if (portset.length >= 2) {
            IP = portset[0];
            try {
                PORT = Integer.parseInt(portset[1]);
            } catch (Exception e) {
            }
        }
        // The thread runs tcpTxComm on this instance, so every job it sends uses this instance's
        // IP, PORT, TIMEOUT_COUNT and dialog.
        if (txThread == null) {
            txThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    tcpTxComm();
                }
            });
            txThread.start();
        }


    }

    /**
     * Reopens the order as a bar tab named "CHK:" plus getIDForCard, so it is no longer marked
     * closed; isFailedID later recognises the CHK prefix. It does nothing when there is no order
     * or in background mode.
     */
    public void markFailed() {
        try {
            if (order == null || isBGMode.get()) {
                return;
            }
            order.isClosed = false;
            order.tabName = "CHK:" + getIDForCard();
            order.orderType = new Long(Order.BAR_TAB_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a report or last-ticket request by name, without clearing the queue, so it runs after
     * any pending jobs. The same name comes back through finish to finishSale, which picks the
     * handler. TX lists payment details, XBAL, ZBAL and EOD print a batch report, and LASTTICKET
     * recalls the customer copy.
     */
    @Override
    public void postXZ(String mode, Activity context) {
        // the terminal takes the reports and the last ticket
        if (!isXZ(mode) && !mode.equalsIgnoreCase("LASTTICKET")) {
            UIManager.alert("Functions Not Supported!");
            return;
        }
        txQueues.add(mode);
        this.setupXZDialog(mode, context);
    }

    /**
     * Starts a sale only when checkCardNotWorking reports the terminal free.
     */
    @Override
    public void postSale(double total, Activity context) {
        Log.e("HKHK", "current batter level " + ePOSApplication.getBatteryLevel());
        if (checkCardNotWorking()) {
            confirmPostSale(total, context);
        }
    }

    /**
     * Sets up the sale state, rejects a zero amount, builds the checksummed request and puts it
     * alone on the queue, then shows the progress dialog. Any exception is logged and nothing is
     * queued; for example, media not yet set by init fails before the request is built.
     */
    public void confirmPostSale(double total, Activity context) {
        try {
            lastMsg = "";
            lastMsgWithSeconds = "";
            salesMode.set(true);
            this.employee = ePOSApplication.employee;
            isBGMode.set(false);
            order = ePOSApplication.getCurrentOrder();
            // Marked closed up front; markFailed is what reopens it as a bar tab.
            order.isClosed = true;
            order.remark = media.Name;
            exchangeRate = total;
            // total is the multiplier for getPostTotal, not the amount; the amount comes from the
            // typed quantity or from the balance.
            ordtotal = getPostTotal(total);
            // Anything within 0.000001 of zero, positive or negative, counts as a zero payment.
            if (Math.abs(ordtotal) <= 0.000001) {
                VibrateUtil.vibrate(400);
                if (ePOSApplication.currentActivity != null)
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle("Zero Payment Not Allowed!")
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                EventBus.getDefault().post(new OrderUIUpdateEvent());
                return;
            }
            verifySignature.set(false);
            needCheckState.set(true);

            Sale data = new Sale();
            Data d = new Data();
            d.ecrRef = "TXN" + order.id;
            // amount is sent in minor units (cents)
            d.amt = "" + Math.round(ordtotal * 100);
            // Hex SHA-256 of the JSON of Data alone, taken before Data is nested into the request
            // object.
            data.checksum = sha256String(JSON.toJSONString(d));
            data.data = d;
            String json = JSON.toJSONString(data);

            toSend = json;
            // Clearing drops any jobs still waiting, so the sale is the next one sent; it does not
            // stop a job the thread is already running.
            txQueues.clear();
            txQueues.add(toSend);
            setupSalesDialog(context);
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * The PRINT@ prefix makes finish route the reply to finishPrint. The job waits behind earlier
     * jobs, and a full queue is only logged.
     */
    public void print(String content) {
        try {
            txQueues.add("PRINT@" + content);
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Clears pending jobs so the scan runs next; finish passes its reply to finishScan.
     */
    public void scan() {
        try {
            txQueues.clear();
            txQueues.add("SCAN");
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Loaded by init from the NCSREGISTER setting.
     */
    public static boolean POS_REGISTERED = false;

    public void updateTimeout(int value) {
    }

    public void handleTempSave() {
    }

    public void handleCheckOkSave() {
    }

    public void addTotal(double total) {
    }

    @Override
    public void forceCheck() {
    }

    /**
     * Returns true when the current order is a CHK tab, as named by markFailed and the button
     * correction, and its id differs from lastFailedID. On true it stores the id in lastFailedID,
     * which the earlier check compares against.
     */
    public boolean isFailedID() {
        Order o = ePOSApplication.getCurrentOrder();
        if (o.id == null)
            return false;
        if (ePOSApplication.lastFailedID == o.id) return false;
        if (o.tabName != null && o.tabName.startsWith("CHK")) {
            ePOSApplication.lastFailedID = o.id;
            return true;
        } else return false;
    }

    /**
     * Joins the buffered lines with newlines and empties the buffer. It runs when the buffer has
     * lines or a title is given.
     */
    private void uploadLog(String title) {
        if (logging.size() > 0 || title != null) {

            String result = "";
            for (int i = 0; i < logging.size(); i++)
                result += logging.get(i) + "\n";
            logging.clear();
            if (order != null) {
                String orderID = order.id + "";
            }
        }
    }

    /**
     * Returns true when the terminal is free. When isCardWorking is set, it vibrates, shows a busy
     * alert on the current activity and returns false.
     */
    public boolean checkCardNotWorking() {
        if (isCardWorking.get()) {
            VibrateUtil.vibrate(400);
            if (ePOSApplication.currentActivity != null)
                Alerter.create(ePOSApplication.currentActivity)
                        .setTitle("Card Terminal Is Busy Now!")
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();
            return false;
        } else return true;
    }

    /**
     * Returns the lowercase hex SHA-256 of the input's bytes in the platform default charset, 64
     * characters long, or null when the algorithm is unavailable.
     */
    public static String sha256String(String input) {
        byte[] digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes());
        } catch (NoSuchAlgorithmException e) {
        }
        String result = null;
        if (digest != null) {
            StringBuilder hash = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // toHexString sign-extends negative bytes, e.g. -128 gives "ffffff80", so only the
                // last two digits are kept. A one-digit result, such as "5" for byte 5, is padded
                // to "05".
                String hex = Integer.toHexString(digest[i]);
                if (hex.length() == 1) {
                    hash.append("0");
                    hash.append(hex.charAt(hex.length() - 1));
                } else {
                    hash.append(hex.substring(hex.length() - 2));
                }
            }
            result = hash.toString();
        }
        return result;
    }

    /**
     * Only ScreenShowActivity counts as the order screen for dialog and button updates.
     */
    private boolean isOrderScreen() {
        if (ePOSApplication.currentActivity != null && ePOSApplication.currentActivity instanceof ScreenShowActivity)
            return true;
        else return false;
    }

    /**
     * Dismisses and drops the dialog only when the order screen is current; elsewhere the
     * reference stays. The order UI refresh event is posted in both cases.
     */
    public void dismissDialog() {
        if (isOrderScreen())
            try {
                releaseLeak();
                if (dialog != null)
                    dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }

    /**
     * Fetches each action button and then sets its field to null, so the fields stop referring to
     * the dialog's views before the dialog is dropped.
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
     * Replaces any earlier dialog with the sale progress dialog. The title starts as "10" and is
     * overwritten by countDown or updateUISeconds while the queue thread waits.
     */
    public void setupSalesDialog(Context context) {
        if (dialog != null) {
            releaseLeak();
            if (dialog != null) dialog.dismiss();
            dialog = null;
        }
        String msg = "\n" +
                "    " + StringUtil.centerAdjust("Processing ....\n", 30) + "\n" +
                StringUtil.centerAdjust("        Total :    " + DF.format(ordtotal), 30);

        dialog = new MaterialDialog.Builder(context)
                .title("10")
                .content(msg)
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
                    public void onNeutral(MaterialDialog dialog) {
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        try {
                            Log.e(TAG, "putting cancel");
                            // On the useElavon path only needCheckState is cleared and the dialog
                            // is closed; no CANCEL job is queued.
                            if (useElavon) {
                                needCheckState.set(false);
                                dialog.dismiss();
                            } else {
                                cancelButton.setVisibility(View.INVISIBLE);
                                // With stage above zero, a CANCEL job is queued. The single queue
                                // thread sends it on a new connection only after the running sale
                                // job has returned or timed out, and finish discards its reply.
                                if (stage > 0) {
                                    String msg = "\n    " + StringUtil.centerAdjust("CANCELING... PLEASE WAIT", 25) + "\n" +
                                            StringUtil.centerAdjust("        Total :    " + DF.format(ordtotal), 30);
                                    dialog.setContent(msg);
                                    cancelNow = true;
                                    // put waits for room instead of throwing when the queue is
                                    // full.
                                    txQueues.put("CANCEL");
                                } else {
                                    // At stage zero nothing is sent to the terminal; only the flag
                                    // is cleared, and the dialog stays open.
                                    globalCardProcceed.set(false);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .cancelable(false)
                .build();
        // All three buttons start hidden. The positive one has empty text until a result handler,
        // such as handleCancel, shows it as OK.
        okButton = ((MDButton) dialog.getActionButton(DialogAction.POSITIVE));
        okButton.setVisibility(View.INVISIBLE);
        okButton.setTextSize(15);
        parkButton = ((MDButton) dialog.getActionButton(DialogAction.NEUTRAL));
        parkButton.setVisibility(View.INVISIBLE);
        parkButton.setTextSize(15);
        cancelButton = ((MDButton) dialog.getActionButton(DialogAction.NEGATIVE));
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setTextSize(15);
        dialog.getTitleView().setGravity(Gravity.RIGHT);
        dialog.getTitleView().setTextSize(15);
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTypeface(null, Typeface.BOLD);
        dialog.getContentView().setTextSize(20);
        dialog.show();
    }

    /**
     * Shows the report progress dialog. An earlier dialog is dismissed only if it is showing;
     * otherwise its reference is simply replaced.
     */
    public void setupXZDialog(String title, Context context) {
        if (dialog != null && dialog.isShowing()) {
            if (dialog != null) {
                releaseLeak();
                dialog.dismiss();
            }
            dialog = null;
        }
        // Known report names get a readable message; any other name, such as TX or LASTTICKET, is
        // shown as given.
        if (title.equalsIgnoreCase("XBAL"))
            title = "\n" + "Processing X Report..." + "\n";
        else if (title.equalsIgnoreCase("ZBAL"))
            title = "\n" + "Processing Z Report..." + "\n";
        else if (title.equalsIgnoreCase("EOD"))
            title = "\n" + "Processing EOD Report..." + "\n";
        else if (title.equalsIgnoreCase("TICKET"))
            title = "\n" + "Processing Reprint..." + "\n";
        dialog = new MaterialDialog.Builder(context)
                .title("")
                .content(title)
                .theme(Theme.LIGHT)
                .autoDismiss(false)
                .positiveText("                  ")
                .neutralText("")
                .negativeText("CLOSE")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Close only hides the dialog and clears globalCardProcceed. The queued or
                        // running report job still completes, and finishSale still handles its
                        // result.
                        try {
                            Log.e(TAG, "putting cancel");
                            globalCardProcceed.set(false);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                })
                .cancelable(false)
                .build();
        // OK starts hidden; handleXZDone shows it when the report is done.
        okButton = ((MDButton) dialog.getActionButton(DialogAction.POSITIVE));
        okButton.setVisibility(View.INVISIBLE);
        okButton.setTextSize(15);
        cancelButton = ((MDButton) dialog.getActionButton(DialogAction.NEGATIVE));
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setTextSize(15);
        dialog.getTitleView().setTextSize(20);
        dialog.getTitleView().setGravity(Gravity.RIGHT);
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTypeface(null, Typeface.BOLD);
        dialog.getContentView().setTextSize(20);
        dialog.show();
    }

    /**
     * Sets the dialog title on the main thread, because tcpTxComm calls this from the queue
     * thread; count is the number of seconds left.
     */
    public void countDown(final String count) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.setTitle(count);
            }
        });
    }

    /**
     * Background-mode countdown on the media button. The button is looked up by "9000@" plus the
     * port, without the screen id that getBtnKey adds. At zero seconds the button becomes
     * clickable with "Press To Correct". employee comes from confirmPostSale.
     */
    public void updateBtnsSecond(int seconds) {
        if (isUpdatingBtn.get() && !isOrderScreen()) return;
        if (!isBGMode.get()) return;
        String idKey = "9000@" + media.getPort();
        Button b = ePOSApplication.btns.get(idKey);
        if (b != null) {
            final String head = employee.FirstName + " " + employee.LastName + "      TO:" + seconds + "\n";
            if (seconds <= 0) {
                b.setClickable(true);
                setBtnTouch(true);
                b.setText(head + "Press To Correct" + "\n" + lastMsgWithSeconds);
            } else {
                b.setClickable(false);
                setBtnTouch(false);
                b.setText(head + lastMsgWithSeconds);
            }
        }
    }

    /**
     * Shows a terminal status on the media button in background sales mode, and arms the button so
     * the employee who started the sale can bring the order back. The guards skip the update when
     * another update is running off the order screen, outside background or sales mode, or when
     * the header is empty.
     */
    @Override
    public void updateBtns(String header, String center) {
        if (isUpdatingBtn.get() && !isOrderScreen()) return;
        if (!isBGMode.get()) return;
        if (!salesMode.get()) return;
        if (header == null || header.length() == 0) return;
        LogUtils.e("NCS", "update btn " + header);

        isUpdatingBtn.set(true);
        try {
            // CARDTIMEOUT is shown as CANCEL, which still matches the correctable branch below.
            if (header.equalsIgnoreCase("CARDTIMEOUT"))
                header = "CANCEL";
            Button b = ePOSApplication.btns.get(getBtnKey());
            if (b != null) {
                b.clearAnimation();
                b.setPadding(0, 0, 0, 0);
                final String head = employee.FirstName + " " + employee.LastName + "\n";
                lastMsgWithSeconds = header + "\n" + center;
                b.setText(head + lastMsgWithSeconds);
                b.setTextColor(Color.BLACK);
                // The listener is installed for every status, then removed again below for CLOSE
                // and CHECKOK.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the employee who started the sale may take it back; anyone else is
                        // told whom to notify.
                        if (ePOSApplication.employee.recordID != employee.recordID) {
                            VibrateUtil.vibrate(400);
                            if (ePOSApplication.currentActivity != null)
                                Alerter.create(ePOSApplication.currentActivity)
                                        .setTitle("Please Notify " + employee.FirstName + " " + employee.LastName)
                                        .setBackgroundColorRes(R.color.material_red_600)
                                        .setIcon(R.drawable.ic_error_white_24dp)
                                        .show();
                            return;
                        }
                        // The card order's id, or 0 when there is none. The current order may be
                        // replaced only when it has no items or is that same order.
                        long l = order != null && order.id != 0L ? order.id : 0L;
                        if (ePOSApplication.getCurrentOrder().orderitems.size() > 0 &&
                                (ePOSApplication.getCurrentOrder().id == null || ePOSApplication.getCurrentOrder().id != l)) {
                            VibrateUtil.vibrate(400);
                            if (ePOSApplication.currentActivity != null)
                                Alerter.create(ePOSApplication.currentActivity)
                                        .setTitle("Current Check is Not Empty!")
                                        .setBackgroundColorRes(R.color.material_red_600)
                                        .setIcon(R.drawable.ic_error_white_24dp)
                                        .show();
                        } else {
                            try {
                                // Restores the card order as the current order, reopened as a CHK
                                // bar tab. It resets the button to the media name and leaves
                                // background mode, so the next result uses the dialog.
                                lastMsg = "";
                                lastTotal = "";
                                ePOSApplication.setCurrentOrder(order);
                                b.setText(media.Name);
                                setBtnTouch(true);
                                // The id is padded to 5 characters by StringUtil.rightAdjust with
                                // "0".
                                order.tabName = "CHK:" + StringUtil.rightAdjust(order.id + "", 5, "0");
                                order.orderType = new Long(Order.BAR_TAB_TYPE);
                                b.setOnClickListener(null);
                                b.setOnFocusChangeListener(null);
                                isBGMode.set(false);
                                globalCardProcceed.set(false);
                                EventBus.getDefault().post(new OrderUIUpdateEvent());
                            } catch (Exception e) {
                                LogUtils.e("NCS", e.toString());
                            }
                        }
                    }
                });
                // CLOSE or CHECKOK ends the sale: the button goes back to the media name and stops
                // being clickable.
                if (header.contains("CLOSE") || header.contains("CHECKOK")) {
                    b.setClickable(false);
                    b.setOnClickListener(null);
                    setBtnTouch(true);
                    b.setText(media.Name);
                } else if (header.contains("CANCEL") || header.contains("CARDTIMEOUT") || header.contains("FAILED") ||
                        header.contains("NOCOMM") || header.contains("EXIT") || header.contains("IDLE")) {

                    // Error statuses leave the button clickable, tagged untouchable and showing
                    // the prompt to correct.
                    setBtnTouch(false);
                    b.setClickable(true);

                    b.setText(header + "\nPress To Correct\n" + center);
                }
                // Fades from opaque to transparent over 300 ms and plays twice, since a repeat
                // count of 1 adds one repeat.
                Animation an = new AlphaAnimation(1.0f, 0.0f);
                an.setDuration(300);
                an.setInterpolator(new LinearInterpolator());
                an.setRepeatCount(1);
                b.startAnimation(an);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isUpdatingBtn.set(false);
        }
    }

    /**
     * Builds the alert on the main thread through RxJava, so it can be called from the queue
     * thread; nothing is shown when no activity is current.
     */
    public void showAlerter(String msg) {
        if (ePOSApplication.currentActivity != null)
            Observable.just(msg).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(msgToShow -> {
                        Alerter.create(ePOSApplication.currentActivity)
                                .setTitle(msg)
                                .setBackgroundColorRes(R.color.material_red_600)
                                .setIcon(R.drawable.ic_error_white_24dp)
                                .show();
                        VibrateUtil.vibrate(400);
                    });
    }

    /**
     * An empty-string tag under R.string.untouchable marks the button untouchable, and a null tag
     * clears the mark. Clearing also drops any focus listener.
     */
    private void setBtnTouch(boolean touchable) {
        Button b = ePOSApplication.btns.get(getBtnKey());
        if (b != null) {
            if (touchable) {
                b.setTag(R.string.untouchable, null);
                b.setOnFocusChangeListener(null);
            } else b.setTag(R.string.untouchable, "");
        }
    }

    /**
     * A missing colour entry unboxes null to int and throws, so the method falls back to yellow.
     */
    public int getOriginalColor() {
        try {
            return ePOSApplication.colors.get(getBtnKey());
        } catch (Exception e) {
            return Color.YELLOW;
        }
    }

    /**
     * The key is "9000@", the current screen id, "@" and the media port; media must be set.
     */
    private String getBtnKey() {
        return "9000@" + ePOSApplication.currentScreenID + "@" + media.getPort();
    }

    /**
     * Sends the remaining time to the button in background mode, or to the dialog title otherwise.
     * A missing dialog throws, and that is only logged.
     */
    public void updateUISeconds(int timeout) {
        if (isBGMode.get())
            updateBtnsSecond(timeout);
        else {
            try {
                dialog.setTitle("Timeout: " + (timeout));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only clears globalCardProcceed; the queue thread and its socket are not touched.
     */
    private void killResultThread() {
        try {
            globalCardProcceed.set(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TX counts as a report here so postXZ accepts it, but finishSale checks TX first and lists
     * payment details instead of printing.
     */
    private boolean isXZ(String ticketName) {
        return ticketName.equalsIgnoreCase("XBAL") ||
                ticketName.equalsIgnoreCase("ZBAL") ||
                ticketName.equalsIgnoreCase("TX") ||
                ticketName.equalsIgnoreCase("EOD");
    }

    /**
     * Handles replies keyed by job name. The checks run in order: TIMEOUT, a missing cmdResult,
     * then a Failed result. Only when none applies is resetQty called and the job-specific branch
     * run.
     */
    public void finishSale(String ticketName, String result) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // finish passes TIMEOUT when the reply was empty, which includes a failed connection, so
        // that case shows both the connect alert and this one.
        if (result.equalsIgnoreCase("TIMEOUT")) {
            Order order = ePOSApplication.getCurrentOrder();
            UIManager.alertUI("Timeout,Retry Later", 5000);
            if (DEBUG_UPLOAD)
                uploadLog("TIMEOUT " + result + TIMEOUT_COUNT / 10);
            return;
        }
        Root root = JSON.parseObject(result, Root.class);
        if (root != null && root.data.cmdResult == null) {
            Order order = ePOSApplication.getCurrentOrder();
            UIManager.alertUI("Error Processing", 5000);
            if (DEBUG_UPLOAD)
                uploadLog("ERROR Processing");
            return;
        }
        // result is matched by substring, so any value containing "Failed" counts as a failure,
        // and its errorMessage is shown.
        if (root != null && root.data.cmdResult.result.contains("Failed")) {
            Order order = ePOSApplication.getCurrentOrder();
            UIManager.alertUI(root.data.cmdResult.errorMessage, 5000);
            if (DEBUG_UPLOAD)
                uploadLog("Failed");
            return;
        }
        // Reached only after all three failure checks pass, so a failed or timed-out job leaves
        // this untouched.
        ePOSApplication.resetQty(ePOSApplication.currentActivity);
        if (ticketName.equalsIgnoreCase("TX")) {
            showPaymetDetails(root);
        } else if (isXZ(ticketName)) {
            HardwareManager.getHM(mContext).addJob(NCSBatchReport.getToPrint(result));
        } else if (ticketName.equalsIgnoreCase("LASTTICKET")) {
            // the terminal's last ticket: the customer copy of the order paid with it
            new NCSRecallPrintLastOrderTask(BitUtils.setBit(0, NCSTicket.MODE_CUSTOMER), processSN(root)).execute();
        } else {

            // Any other job name, which from tcpTxComm is SALE, is a sale reply. It turns into
            // tender and tip rows on this.order, the order captured when the sale started.
            Log.e("NCS", JSON.toJSONString(root));
            double total = 0;
            double tips = 0;
            // For refunds the amount is negated, and host.totalAmount, when present, replaces
            // data.totalAmount: host "12.50" gives -12.5. For sales only host.totalAmount is read,
            // and a missing or bad value leaves total at 0.
            boolean refund = root.data.response.equalsIgnoreCase("REFUND");
            Log.e("NCSLOF", "save result " + result);

            if (refund) {
                if (root.data.data.totalAmount != null) {
                    try {
                        total = Double.parseDouble(root.data.data.totalAmount) * -1;
                    } catch (Exception e) {
                        total = 0;
                    }
                }
                if (root.data.data.host.totalAmount != null) {
                    try {
                        total = Double.parseDouble(root.data.data.host.totalAmount) * -1;
                    } catch (Exception e) {
                        total = 0;
                    }
                }
            } else {
                try {
                    total = Double.parseDouble(root.data.data.host.totalAmount);
                } catch (Exception e) {
                }
            }
            try {
                tips = Double.parseDouble(root.data.data.host.tipAmount);
            } catch (Exception e) {
            }

            // A zero total adds no tender row; this is the case when the amount was missing or
            // unparsable.
            if (total != 0.0) {
                Media _media = this.media;
                OrderTender orderTender = new OrderTender();

                orderTender.payID = _media.recordID;
                orderTender.reportGroup = _media.TotalsMediaID;
                orderTender.name = _media.Name;
                orderTender.isTender = true;
                orderTender.orderTime = new Date();
                orderTender.termID = ePOSApplication.termID;
                orderTender.order = this.order;
                if (this.order.orderTenders == null)
                    this.order.orderTenders = new ArrayList<OrderTender>();
                orderTender.total = (BeeScale.getValue(total));

                order.orderTenders.add(orderTender);

                orderTender.response = result;
                // Links the tender to the terminal approval, in the key form built by processSN.
                orderTender.sn = processSN(root);

                try {

                    orderTender.employee_id = ePOSApplication.employee.recordID;
                    orderTender.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
                    orderTender.orderTime = new Date();
                    orderTender.vendor = "NCS";
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Tips become a separate financial row under the CARD_TIPS discount, with value 0 and
            // the tip amount as total.
            if (tips > 0.0) {
                Discount _discount = ePOSApplication.CARD_TIPS;

                OrderFinancial orderFinancial = new OrderFinancial();

                orderFinancial.payID = _discount.recordID;
                orderFinancial.reportGroup = _discount.recordID;
                orderFinancial.value = 0.0;
                orderFinancial.name = _discount.Name;
                orderFinancial.isTender = false;
                orderFinancial.isPercent = false;
                orderFinancial.orderTime = new Date();
                orderFinancial.termID = ePOSApplication.termID;
                orderFinancial.type = OrderFinancial.FINANCIAL_TIPS;
                orderFinancial.order = this.order;
                if (this.order.orderFinancials == null)
                    this.order.orderFinancials = new ArrayList<OrderFinancial>();
                orderFinancial.total = (BeeScale.getValue(tips));
                order.orderFinancials.add(orderFinancial);
                try {

                    orderFinancial.employee_id = ePOSApplication.employee.recordID;
                    orderFinancial.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
                    orderFinancial.orderTime = new Date();
                    orderFinancial.vendor = "NCS";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Fully paid: ask about a receipt, and inside the listener save the order after the
            // optional print.
            if (this.order.isZeroBalance()) {
                Log.e("NCS", "checking print status " + printStatus);
                UIManager.askConfirm(ePOSApplication.currentActivity, "Would you like to print a receipt?", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag().toString() == "OK") {
                            // With split payment only the last tender, at index size - 1, is
                            // printed; otherwise -1 is passed.
                            if (order.getStatusBit(Order.STATUS_SPLIT_PAY)) {
                                int recordCount = order.orderTenders.size();
                                HardwareManager.getHM(mContext).addJob(NCSTicket.getToPrint(order, printStatus, recordCount - 1));
                            } else
                                HardwareManager.getHM(mContext).addJob(NCSTicket.getToPrint(order, printStatus, -1));
                        }
                        SaveOrderTask task = new SaveOrderTask(order, employee, true);
                        task.execute();
                    }
                });
                lastTotal = null;
                lastMsg = "";
            } else {
                // Balance still due: only the receipt question is asked, the order is not saved
                // here, and the screen is refreshed for the next payment.
                UIManager.askConfirm(ePOSApplication.currentActivity, "Would you like to print a receipt?", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag().toString() == "OK") {
                            if (order.getStatusBit(Order.STATUS_SPLIT_PAY)) {
                                int recordCount = order.orderTenders.size();
                                HardwareManager.getHM(mContext).addJob(NCSTicket.getToPrint(order, printStatus, recordCount - 1));
                            } else
                                HardwareManager.getHM(mContext).addJob(NCSTicket.getToPrint(order, printStatus, -1));
                        }
                    }
                });
                EventBus.getDefault().post(new OrderUIUpdateEvent());
            }
        }
    }

    /**
     * Builds the recall key "AUTH:" + approval code + " TID:" + terminal id; e.g. approval 123456
     * on terminal T01 gives "AUTH:123456 TID:T01". A missing path leaves the code empty, and a
     * null code is written as "null".
     */
    private String processSN(Root root) {
        String sn = "";
        try {
            sn = root.data.data.host.approvalCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "AUTH:" + sn + " TID:" + ePOSApplication.TID;
    }

    /**
     * Reverses the parsed record list in place, so the last record is listed first. Choosing a
     * record reprints its customer copy by its bare approval code. A missing path is only logged.
     */
    private void showPaymetDetails(Root root) {
        if (root == null)
            return;
        try {
            List records = root.data.data.batchRecord.batchDetailRecords;
            Collections.reverse(records);
            UIManager.showItems("Payment Detail", records, new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {
                            try {
                                dialog.dismiss();
                                BatchDetailRecord r = (BatchDetailRecord) records.get(i);
                                long longValue = 0;
                                longValue = BitUtils.setBit(longValue, NCSTicket.MODE_CUSTOMER);
                                (new NCSRecallPrintLastOrderTask(longValue, r.approvalCode)).execute();
                            } catch (Exception e) {
                                Log.e("NCS", "error printing " + e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Puts the report dialog into its finished state, with only OK visible. It needs okButton,
     * cancelButton and dialog from setupXZDialog.
     */
    public void handleXZDone() {
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setText("OK");
        String s = "\n" + StringUtil.centerAdjust("Do Settlement Done!", 30) + "\n\n";
        dialog.setContent(s);
    }

    public void handleRevDone() {

    }

    /**
     * In the foreground on the order screen, the dialog shows the cancel notice. Otherwise lastMsg
     * and lastTotal hold it for the button; e.g. symbol "$" and 12.5 give "Total: $12.50".
     */
    public void handleCancel() {
        if (isOrderScreen() && !isBGMode.get()) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("OK");
            String s = "\n" + StringUtil.centerAdjust("Credit Card Payment Cancelled!", 30) + "\n\n";
            dialog.setContent(s);
        } else {
            lastMsg = "CANCELED";
            lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);
        }
    }

    /**
     * Same split as handleCancel. The dialog text adds returnStatus and, when failMsg is not
     * empty, a Reason line.
     */
    public void handleFailed() {
        if (isOrderScreen() && !isBGMode.get()) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setText("OK");
            String s = "\n" + StringUtil.centerAdjust("Credit Card Payment Failed!", 30)
                    + "\n" + returnStatus + (failMsg.length() > 0 ? ("\n Reason : " + failMsg + "\n") : "") + "\n";
            dialog.setContent(s);
        } else {
            lastMsg = "FAILED";
            lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);
        }
    }

    public void handleNoComm(String msg) {
    }

    public void handleNoIdle() {
    }

    /**
     * Flattens nested JSON depth first into "key;value" strings, dropping the parent keys:
     * {"a":{"b":1},"c":"x"} gives "b;1" and "c;x" in key-set order. A null value throws on
     * toString.
     */
    private void processResult(List<String> result, JSONObject data) {
        for (String s : data.keySet()) {
            Object o = data.get(s);
            if (o instanceof JSONObject)
                processResult(result, (JSONObject) o);
            else {
                result.add(s + ";" + o.toString());
            }
        }
    }

    /**
     * Till suffix built from the current order id, e.g. "-CHK#57".
     */
    private String getTill() {
        return "-CHK#" + ePOSApplication.getCurrentOrder().id;
    }


    /**
     * Works out the amount to charge from the typed quantity string. With a decimal currency the
     * quantity is in minor units, so "1250" is 12.50; with zero decimals it is 1250. An empty,
     * invalid or zero quantity, or one above the balance, falls back to the balance, or to the
     * split remainder under split pay. A positive post then scales the amount: 12.50 with post 1.1
     * gives about 13.75, passed through BeeScale.getValue.
     */
    private double getPostTotal(double post) {
        double postTotal = 0;
        try {
            if (ePOSApplication.currency.getDecimal() == 0) {
                postTotal = Double.parseDouble(ePOSApplication.qty);
            } else {
                postTotal = Double.parseDouble(ePOSApplication.qty) / 100;
            }
        } catch (Exception e) {
        }
        // order must already be set; confirmPostSale assigns it before calling this.
        if (postTotal == 0 || postTotal > order.getBalance()) {
            if (order.getStatusBit(Order.STATUS_SPLIT_PAY)) {
                postTotal = SplitInputUtils.getRemainBalance();
            } else
                postTotal = order.getBalance();
        }
        if (post > 0.00000000001)
            postTotal = BeeScale.getValue(postTotal * post);
        return postTotal;
    }

    /**
     * Queue thread body. It takes one job at a time, so jobs reach the terminal in queue order,
     * each on its own connection. Each job that passes through the per-connection block ends in a
     * finish call, with an empty reply when nothing usable arrived.
     */
    public void tcpTxComm() {
        boolean LOOP_WORK = true;
        try {
            while (LOOP_WORK) {
                try {
                    // Blocks until a job is queued.
                    String toSend = txQueues.take();
                    // the job's name for its result: a sale is sent as JSON, the others by name
                    String job = toSend.startsWith("{") ? "SALE" : toSend;
                    String reply = "";
                    Socket socket = null;
                    OutputStream oos = null;
                    InputStream inputStream = null;
                    try {
                        Log.e("NCS", "job is " + toSend);
                        socket = new Socket();
                        // connect is given no timeout, so an unreachable address waits until the
                        // system's TCP connect gives up.
                        socket.connect(new InetSocketAddress(IP, PORT));
                        oos = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                        // Each job is sent as one line in ISO-8859-1; characters outside that set
                        // are replaced.
                        oos.write((toSend + "\n").getBytes(StandardCharsets.ISO_8859_1));
                        oos.flush();
                        boolean waitResult = true;
                        int timeout = 0;
                        int ava = 0;
                        while (waitResult) {
                            // poll every 100 ms until data arrives or TIMEOUT_COUNT ticks have passed
                            while ((ava = inputStream.available()) == 0) {
                                // Every tenth tick the dialog title shows the seconds left: with
                                // TIMEOUT_COUNT 1200, tick 10 gives 120 - 1 = 119.
                                if (timeout % 10 == 0 && dialog != null && dialog.isShowing()) {
                                    Log.e(" NCS", "timeout is " + System.currentTimeMillis());
                                    countDown("" + (TIMEOUT_COUNT / 10 - (timeout / 10)));

                                }
                                Thread.sleep(100);
                                // The tick count is not reset when data arrives, so TIMEOUT_COUNT
                                // bounds the total idle time across all messages of the exchange,
                                // not each gap.
                                timeout++;
                                if (timeout > TIMEOUT_COUNT) {
                                    waitResult = false;
                                    if (DEBUG_UPLOAD)
                                        uploadLog("TIMEOUT " + TIMEOUT_COUNT);
                                    break;
                                }
                            }
                            Log.e("NCS", "ava is " + ava);
                            if (waitResult) {
                                // Reads only the bytes available now and decodes them in the
                                // platform default charset; over TCP one message can arrive across
                                // several reads.
                                byte[] reponse = new byte[inputStream.available()];
                                inputStream.read(reponse);
                                final String r = new String(reponse);
                                Log.e("NCS", "result is " + r);
                                // A chunk containing "ack" is acknowledged. A chunk containing
                                // "status" is acknowledged, kept as the reply and ends the wait,
                                // so a chunk with both words gets two acks. Other chunks are
                                // ignored while the wait continues.
                                if (r.contains("ack")) {
                                    Log.e("NCS", "wrote ack back");
                                    oos.write("{\"transType\":\"ack\"}".getBytes());
                                }
                                if (r.contains("status")) {
                                    Log.e("NCS", "wrote ack back");
                                    oos.write("{\"transType\":\"ack\"}".getBytes());
                                    reply = r;
                                    break;
                                }
                            }
                        }
                    } catch (ConnectException ex) {
                        // A refused connection raises an alert on the main thread. reply stays
                        // empty, so finish still reports a timeout for sale and report jobs.
                        try {
                            Log.e("NCS", "connect error " + ex.toString());
                            if (DEBUG_UPLOAD)
                                uploadLog("Error: connect " + IP);
                            alertMsg("Failed Connect Card Device!");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        Log.e("NCS", e.toString());
                    } finally {
                        // The streams and the socket are closed after every attempt, whether it
                        // succeeded or not.
                        if (oos != null) {
                            try {
                                oos.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    }
                    // Runs for every taken job, including after a failed connection.
                    finish(job, reply);
                } catch (Exception e) {
                    // An exception reaching this point, such as an interrupted take or an error
                    // from finish, ends the loop; txThread stays set, so init does not start
                    // another thread.
                    LOOP_WORK = false;
                    Log.e("NCS", "txcomm error " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("NCS", "txcomm error " + e.getMessage());
        }
    }

    /**
     * Runs on the main thread: closes the progress dialog, vibrates, shows the message and
     * refreshes the order UI.
     */
    private void alertMsg(final String msg) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                VibrateUtil.vibrate(400);
                if (ePOSApplication.currentActivity != null)
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle(msg)
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                EventBus.getDefault().post(new OrderUIUpdateEvent());
            }
        });
    }

    /**
     * Posts to the main thread so the handlers can touch views; the dialog is closed before
     * routing.
     */
    private void finish(final String job, final String result) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                // the terminal's answer goes to the handler of its job; no answer is a timeout
                if (job.equals("SCAN")) finishScan(result);
                else if (job.startsWith("PRINT@")) finishPrint(result);
                else if (!job.equals("CANCEL")) finishSale(job, result.length() == 0 ? "TIMEOUT" : result);
            }
        });
    }

    private boolean isLocalIP() {
        return IP.equalsIgnoreCase("127.0.0.1");
    }

    /**
     * Uses the order's id or, when there is none yet, the last issued ORDER id plus one, padded to
     * 8 characters by rightAdjust with "0".
     */
    public String getIDForCard() {
        long id = (order == null || order.id == null) ? SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag()) + 1 :
                order.id;
        return StringUtil.rightAdjust("" + id, 8, "0");
    }

    @Override
    public Order getCurrentOrder() {
        return order;
    }

    @Override
    public void setBGMode(boolean yes) {
        isBGMode.set(yes);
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
    public void disconnect() {
    }

    @Override
    public void postRefund(OrderTender target) {
    }

    @Override
    public void postVoid(OrderTender target) {
    }

    public void finishPrint(String result) {
    }

    @Override
    public void postState() {
    }

    /**
     * A reply containing "Failed" is ignored. Otherwise the scanned data goes to the order screen,
     * if it is current. An empty reply after a timeout, or a missing field, throws and is only
     * logged.
     */
    public void finishScan(String result) {
        try {
            if (result.contains("Failed")) {
                Log.e("HKHK", "scan data cancel");
            } else {
                RootScan r = JSON.parseObject(result, RootScan.class);
                Log.e("HKHK", "scan data is " + r.data.data.scanData);
                BaseActivity activity = ePOSApplication.currentActivity;
                if (activity instanceof ScreenShowActivity) {
                    ((ScreenShowActivity) activity).scanned(r.data.data.scanData, true);
                }
            }
        } catch (Exception e) {
            Log.e("HKHK", "scan error " + e);
        }
    }

    public void sendAck(OutputStream os) {
    }

    private void printDeclinedBox() {
    }

    private void printVoidBox() {
    }
}
