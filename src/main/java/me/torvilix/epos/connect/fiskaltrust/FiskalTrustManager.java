/*
 * Turns orders and fiscal commands (sale, zero receipt, daily closing, queue start) into signing
 * requests, queues them as JobQueue rows, sends them to the signing service and reacts to the
 * returned ftState. The constructor reads the cash box settings into SignConfig, registers one
 * SignHandler per mode and serializes the three order-free requests used for recovery. sign()
 * builds a job through the mode's handler and passes it to FTJobQueueManager, and handleJQ() sends
 * one job through _sign(), sets its status, stores it and gives it back to the same handler. The
 * handlers map and mApi exist only after the constructor has run, which getInstance() ensures.
 */
package me.torvilix.epos.connect.fiskaltrust;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;

import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.Utils;
import me.torvilix.epos.connect.fiskaltrust.data.FtSaleRequest;
import me.torvilix.epos.connect.fiskaltrust.data.FtSaleResponse;
import me.torvilix.epos.connect.fiskaltrust.data.FtSignature;
import me.torvilix.epos.connect.fiskaltrust.data.PayItem;
import me.torvilix.epos.connect.fiskaltrust.it.RequestMode;
import me.torvilix.epos.connect.fiskaltrust.it.SignConfig;
import me.torvilix.epos.connect.fiskaltrust.it.handler.DailyClosingSignHandler;
import me.torvilix.epos.connect.fiskaltrust.it.handler.SaleSignHandler;
import me.torvilix.epos.connect.fiskaltrust.it.handler.SignHandler;
import me.torvilix.epos.connect.fiskaltrust.it.handler.StartQueueHandler;
import me.torvilix.epos.connect.fiskaltrust.it.handler.ZeroSignHandler;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.printjobhandler.AbstractPrintHandler;
import me.torvilix.epos.ui.UIManager;

import org.json.JSONObject;

public class FiskalTrustManager {
    /**
     * Created on the first getInstance() call and reused after that.
     */
    private static FiskalTrustManager instance = null;
    private static boolean STARTED;
    /**
     * Filled by the constructor, and left empty if construction fails before its line is reached;
     * handleJQ sends these as recovery requests.
     */
    private static String DAILY_CLOSING_REQUEST = "";
    private static String ZERO_RECEIPT_REQUEST = "";
    private static String START_QUEUE_REQUEST = "";
    /**
     * Keyed by each handler's getMode(), so sign() and handleJQ() find the handler from the mode
     * stored on the job.
     */
    private HashMap<Integer, SignHandler> handlers = new HashMap<Integer, SignHandler>();
    /**
     * Response text that handleJQ treats as success even when ftState does not end in 0000.
     */
    private final String ALREADY_OPERATIONAL =  "The queue is already operational";
    int sign_mode = 0;

    public boolean IS_ITALY = true;


    /**
     * All setup is in one try block: an exception part way leaves later handlers unregistered and
     * mApi null, and is only logged.
     */
    public FiskalTrustManager() {
        try {
            SignConfig.IS_SANDBOX = false;
            CBT cb = CBOXUtils.getCBT(ePOSApplication.termID);
            // A terminal with no stored cash box gets a placeholder CBT whose fields are all "1".
            if (cb == null) {
                cb = new CBT("1", "1", "1");
            }
            SignConfig.FT_END_POINTS = SettingUtils.getInstance().getSetting("FTRSTEND9", "https://signaturcloud.fiskaltrust.fr");
            SignConfig.FT_ACCESS_TOKEN = cb.token;
            SignConfig.FT_CASHBOX_ID = cb.cbox;
            SignConfig.FT_POS_SYSTEM_ID = SettingUtils.getInstance().getSetting("FTRSTPOSID9", "00000000-0000-0000-0000-000000000000");
            // IS_SANDBOX is set to false just above, so production_url is chosen here.
            SignConfig.show_url = (SignConfig.IS_SANDBOX) ? (SignConfig.sandbox_url) : SignConfig.production_url;
            SignHandler startQueueHandler = new StartQueueHandler();
            handlers.put(startQueueHandler.getMode(), startQueueHandler);
            // Built with a null order, as start, zero and closing requests carry no sale data.
            START_QUEUE_REQUEST = JSON.toJSONString(startQueueHandler.buildRequest(null));
            SignHandler saleHandler = new SaleSignHandler();
            handlers.put(saleHandler.getMode(), saleHandler);
            SignHandler zeroSignHandler = new ZeroSignHandler();
            handlers.put(zeroSignHandler.getMode(), zeroSignHandler);
            ZERO_RECEIPT_REQUEST = JSON.toJSONString(zeroSignHandler.buildRequest(null));
            SignHandler closingHandler = new DailyClosingSignHandler();
            handlers.put(closingHandler.getMode(), closingHandler);
            DAILY_CLOSING_REQUEST = JSON.toJSONString(closingHandler.buildRequest(null));
            mApi = FiskalTrustApiHelper.getInstance().createService(FiskalTrustAPI.class);
            // Runs only after every handler is registered and mApi is created.
            FTJobQueueManager.getInstance().init();
        } catch (Exception e) {
            Log.e("FTRUST", "error init " + e.getMessage());
        }
    }

    private FiskalTrustAPI mApi = null;

    /**
     * Sends the cash box id, token and environment as extras of a broadcast aimed at one explicit
     * component of the launcher app.
     */
    public void startService() {
        ComponentName cn = new ComponentName("eu.fiskaltrust.androidlauncher.http", "eu.fiskaltrust.androidlauncher.http.Start");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setComponent(cn);
        shareIntent.putExtra("cashboxid", SignConfig.FT_CASHBOX_ID); // The identifier of the cash box
        shareIntent.putExtra("accesstoken", SignConfig.FT_ACCESS_TOKEN); // The access token of the cash box
        shareIntent.putExtra("sandbox", SignConfig.IS_SANDBOX);      // Whether the sandbox or production environment is used
        shareIntent.putExtra("enableCloseButton", true);// Whether the close button is shown on the service watermark
        shareIntent.putExtra("loglevel", "Debug");
        ePOSApplication.context.sendBroadcast(shareIntent);
    }

    /**
     * The trailing Z is literal text, so the time is written in the formatter's default time zone.
     */
    public  DateFormat FDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Returns the first signature whose ftSignatureType equals type; with no match, an unparsable
     * response or a missing list, it returns a new FtSignature whose data holds the raw response.
     */
    public  FtSignature getData(String data, long type) {
        try {
            Log.e("FTRUST", "get Data " + data);
            FtSaleResponse rs = JSON.parseObject(data, FtSaleResponse.class);
            Log.e("FTRUST", "get Data " + rs.ftSignatures.size());
            for (int i = 0; i < rs.ftSignatures.size(); i++) {
                FtSignature ftSig = rs.ftSignatures.get(i);
                Log.e("FTRUST", "ftsignature " + ftSig.ftSignatureType + " need be " + type);
                if (ftSig.ftSignatureType == type) {
                    return ftSig;
                }
            }
        } catch (Exception e) {
            Log.e("FTRUST", "get signature error " + e.getMessage());
        }
        FtSignature ftSig = new FtSignature();
        ftSig.data = data;
        return ftSig;
    }

    /**
     * Sums Amount over the pay items of every stored job with requestType 0, whatever its status;
     * for example jobs holding items 10.0 and 5.5 plus 4.5 give 20.0. A job whose request fails to
     * parse is skipped, and a failed query gives 0.
     */
    public double calcTotal() {
        double total = 0;
        try {
            List<JobQueue> jobs = DAO.getInstance().getDao(JobQueue.class).queryForAll();
            Log.e("FTFTFT", "all jobs size " + jobs.size());
            for (int i = 0; i < jobs.size(); i++) {
                JobQueue job = jobs.get(i);
                if (job.requestType == 0) {
                    try {
                        List<PayItem> items = JSON.parseObject(job.request, FtSaleRequest.class).cbPayItems;
                        for (int j = 0; j < items.size(); j++) {
                            PayItem payItem = items.get(j);
                            total += payItem.Amount;
                        }
                    } catch (Exception er) {
                    }
                }
            }
        } catch (Exception e) {
        }
        return total;
    }

    public void sign(Order order, int mode) {
        Log.e("FTRUST", "prepare sign " + mode);
        // a sale is signed before it is saved: a new order takes its id now, so that the receipt
        // reference and the row the signature is stored on (SaleSignHandler) are the order's
        if (order != null && order.id == null && ePOSApplication.IS_SERVER) {
            try {
                order.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
            } catch (Exception e) {
                Log.e("FTRUST", "order id " + e.getMessage());
            }
        }
        // An unregistered mode gives null here, and buildRequest then throws out of sign() without
        // a job being added.
        SignHandler saleHandler = handlers.get(mode);
        JobQueue jq = new JobQueue();

        jq.jobType = JobQueue.TYPE_JOB_FT_IT;
        jq.submitTime = new Date();
        jq.lastTime = new Date();
        jq.resultCode = "";
        jq.result = "";
        jq.retry = 0;
        jq.status = 0;
        jq.submitTime = new Date();
        jq.requestType = mode;
        jq.request = JSON.toJSONString(saleHandler.buildRequest(order));

        // Links the job to its order; order-free commands get an empty id.
        if (null != order) {
            jq.requestID = order.id + "";
        } else {
            jq.requestID = "";
        }

        FTJobQueueManager.getInstance().addJob(jq);
    }

    /**
     * Reads ftState as decimal text, converts it to hex and decides on the last four hex digits.
     * For example 65537 is 10001 in hex, ends in 0001, so a start-queue request is sent and the
     * job stays failed; 65792 is 10100 and sends a daily closing.
     */
    public void handleJQ(JobQueue queue) {

        String resp = "";
        try {
            // Cleared first so a failed attempt leaves it empty rather than holding the previous
            // job's state.
            FTJobQueueManager.LAST_FTSTATE = "";
            // On failure _sign returns "NOCOMM" or "ERROR ..." text, which is not JSON, so parsing
            // throws and the job is marked ERROR below.
            resp = _sign(queue.request);
            JSONObject jParent = new JSONObject(resp);
            String ftstate = Utils.recurseKeys(jParent, "ftState");

            String raw = Long.toHexString(new Long(ftstate));
            queue.resultCode = raw;
            if( null != raw){
                int rawLength = raw.length();
                // A hex value shorter than four digits throws here and also ends in the ERROR
                // branch.
                FTJobQueueManager.LAST_FTSTATE = queue.resultCode.substring(rawLength - 4);
            }
            Log.e("FTRUST", "ftstate is " + queue.resultCode);

            queue.result = resp;
            if (queue.resultCode.endsWith("0000")||resp.contains(ALREADY_OPERATIONAL)) {
                queue.status = JobQueue.STATUS_SUCCESS;
            } else if (queue.resultCode.endsWith("0001")) {
                // Recovery requests are sent at once and their responses ignored; the job itself
                // is left failed.
                _sign(START_QUEUE_REQUEST);
                queue.status = JobQueue.STATUS_FAILED;
            } else if (queue.resultCode.endsWith("0002") || queue.resultCode.endsWith("0008")) {
                _sign(ZERO_RECEIPT_REQUEST);
                queue.status = JobQueue.STATUS_FAILED;
            } else if (queue.resultCode.endsWith("0100")) {
                _sign(DAILY_CLOSING_REQUEST);
                queue.status = JobQueue.STATUS_FAILED;
            } else {    // cannot resolve so set status to fail
                queue.status = JobQueue.STATUS_FAILED;
            }
        } catch (ConnectException er) {
            try {
                Log.e("FTRUST", "connect error" + er.toString());
                queue.resultCode = "NOCOMM";
                queue.result = "";
                queue.status = JobQueue.STATUS_FAILED;
            } catch (Exception e) {
                return;
            }
        } catch (Exception er2) {
            try {
                queue.resultCode = "ERROR";
                queue.status = JobQueue.STATUS_FAILED;
                queue.result = "";
            } catch (Exception ex) {
                return;
            }
        }

        try {
            queue.lastTime = new Date();
            // Counts every attempt, successful or not.
            queue.retry++;
            if (queue.requestType == RequestMode.MODE_START) {
                if (queue.status == JobQueue.STATUS_SUCCESS) {
                    if (!resp.contains(ALREADY_OPERATIONAL)) {
                        UIManager.alertUI("Till Registered Successfully!", 5000, true);
                    }
                    // Saves the same flag that start() already stored before the job ran.
                    SettingUtils.getInstance().putSetting(STARTED_KEY, true);
                } else {
                    queue.retry = 100;
                    UIManager.alertUI("Till Registration Failed!", 5000, false);
                }
            }
            // The job is saved before the handler sees the response; any exception in either step
            // is dropped silently.
            DAO.getInstance().getDao(JobQueue.class).update(queue);
            handlers.get(queue.requestType).handleResponse(queue);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the response body. A ConnectException waits one second and returns "NOCOMM", and any
     * other error returns "ERROR " plus its message instead of throwing.
     */
    public String _sign(String json_request) throws Exception {
        try {
            Log.e("FTRUST", "json request *** " + json_request);
            String json_response = (String) mApi.sign(json_request).execute().body();
            Log.e("FTRUST", "json resp *** " + json_response);
            // The API helper's log is saved only after a call that returned a body.
            FiskalTrustApiHelper.getInstance().saveLog();
            return json_response;
        } catch (ConnectException er2) {
            Log.e("FTRUST", "connect error");
            Thread.sleep(1000);
            return "NOCOMM";
        } catch (Exception e) {
            Log.e("FTRUST", "other error" + e.getMessage());
            return "ERROR " + e.getMessage();
        }
    }

    /**
     * Queues a zero-receipt job with no order.
     */
    public void zero() {
        sign(null, RequestMode.MODE_ZERO_RECEIPT);
    }

    /**
     * Queues a daily-closing job with no order.
     */
    public void closing() {
        sign(null, RequestMode.MODE_DAILY);
    }

    public String STARTED_KEY = "FTSTART";
    /**
     * The started flag is stored before the start job is sent, so it is set even if registration
     * later fails.
     */
    public void start() {
        try {
            SettingUtils.getInstance().putSetting(STARTED_KEY, true);
            STARTED = true;
            sign(null, RequestMode.MODE_START);
        } catch (Exception e) {
            Log.e("FTRUST", "start error " + e.getClass());
        }
    }

    /**
     * Builds the link show_url/ftQueueID/ftQueueItemID from the order's stored response and shows
     * it as a 500 by 500 QR code in a dialog; a missing or unparsable response is only logged.
     */
    public void showQR(Order o, Context context) {
        try {
            FtSaleResponse jresp = JSON.parseObject(o.response, FtSaleResponse.class);
            String queueId = jresp.ftQueueID;
            String id = jresp.ftQueueItemID;
            String url = SignConfig.show_url + "/" + queueId + "/" + id;
            Log.e("FTRUST", "url to show " + url);
            Bitmap mBitmap = AbstractPrintHandler.createQRCodeBitmap(url, 500, 500);
            ImageView iv = new ImageView(context);
            iv.setImageBitmap(mBitmap);
            new AlertDialog.Builder(context)
                    .setMessage("Scan QR code to get your receipt")
                    .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setView(iv)
                    .show();
        } catch (Exception err) {
            Log.e("FTRUST", "show qr " + err.getMessage());
        }
    }

    /**
     * Lazily creates the single instance on first call, which runs the constructor's setup once.
     */
    public static FiskalTrustManager getInstance() {
        if (instance == null) {
            instance = new FiskalTrustManager();
        }
        return instance;
    }
}
