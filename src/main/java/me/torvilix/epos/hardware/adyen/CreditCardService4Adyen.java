/*
 * Charges or refunds the current order's balance on a network card terminal and books an approved
 * amount as a card tender. postSale and postRefund record the current order and start a worker
 * thread. transact builds the JSON request, posts it synchronously and passes the reply to
 * finishSale or failed. finishSale runs on the UI thread: it adds the tender, queues the
 * terminal's receipts, then saves the order if it is paid or refreshes the order screen if it is
 * not. lastMsg and lastTotal hold the status text read back through getLastMsg and getLastTotal.
 */
package me.torvilix.epos.hardware.adyen;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.hardware.adyen.response.PaymentReceipt;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.utils.LogUtils;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Adyen terminal over its local terminal API: a Nexo PaymentRequest (JSON) posted to
 * http://CREDITCARDIP/nexo. A response whose PaymentResponse.Response.Result is "Success" adds the
 * card tender, prints the receipts the terminal returned and saves the order once it is paid;
 * anything else shows the terminal's reason and leaves the order open.
 */
public class CreditCardService4Adyen implements ICreditCardService {

    private static final String TAG = "ADYEN";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json");
    private static CreditCardService4Adyen instance;

    /**
     * A read waits up to 120 seconds for the terminal's answer. After that the call throws and
     * transact reports the terminal as not reached.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).build();
    private Media media;
    private Order currentOrder;
    private String lastMsg = "";
    private String lastTotal = "";
    private boolean bgMode = false;

    public static CreditCardService4Adyen getInstance() {
        // The instance is created on first use and then shared by every caller.
        if (instance == null) {
            instance = new CreditCardService4Adyen();
        }
        return instance;
    }

    @Override
    public void init(Media media) {
        // A null argument keeps the media already set, whereas setMedia stores null as given.
        if (media != null) this.media = media;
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
        return currentOrder;
    }

    @Override
    public void postSale(double exchange, Activity context) {
        currentOrder = ePOSApplication.getCurrentOrder();
        // The amount charged is the order's remaining balance, passed through BeeScale.getValue.
        final double total = BeeScale.getValue(currentOrder.getBalance());
        lastTotal = total + "";
        // The blocking HTTP call runs off the caller's thread, so postSale returns at once. The
        // outcome arrives later through finishSale or failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                transact(total, null);
            }
        }, TAG).start();
    }

    @Override
    public void postRefund(final OrderTender ot) {
        currentOrder = ePOSApplication.getCurrentOrder();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A refund is always sent with a negative total, whatever the tender's sign: a
                // tender of 12.5 or -12.5 both give -12.5.
                transact(-Math.abs(ot.total), ot);
            }
        }, TAG).start();
    }

    @Override
    public void postVoid(OrderTender ot) {
        // A void is sent to the terminal as a refund of the same tender.
        postRefund(ot);
    }

    /** Sends one payment (total above 0) or refund (total below 0) and handles the answer. */
    private void transact(double total, OrderTender original) {
        // Keeps the last ten digits of the clock in milliseconds, for example 12345678901234 gives
        // 5678901234.
        String serviceId = String.valueOf(System.currentTimeMillis() % 10000000000L);
        // fastjson's ordered JSONObject keeps keys in insertion order, so the request is
        // serialised in the order the fields are put.
        JSONObject header = new JSONObject(true);
        header.put("ProtocolVersion", "3.0");
        header.put("MessageClass", "Service");
        header.put("MessageCategory", "Payment");
        header.put("MessageType", "Request");
        header.put("SaleID", "TILL" + ePOSApplication.termID);
        header.put("ServiceID", serviceId);
        header.put("POIID", SettingUtils.getInstance().getSetting("ADYENPOIID", "POI"));
        JSONObject saleTx = new JSONObject(true);
        saleTx.put("TransactionID", currentOrder.id + "");
        saleTx.put("TimeStamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        JSONObject saleData = new JSONObject(true);
        saleData.put("SaleTransactionID", saleTx);
        JSONObject amounts = new JSONObject(true);
        amounts.put("Currency", ePOSApplication.currency.getCode());
        // The amount is always sent as a positive number. The sign is carried only by the Refund
        // PaymentType added below.
        amounts.put("RequestedAmount", Math.abs(total));
        JSONObject paymentTx = new JSONObject(true);
        paymentTx.put("AmountsReq", amounts);
        JSONObject payment = new JSONObject(true);
        payment.put("SaleData", saleData);
        payment.put("PaymentTransaction", paymentTx);
        if (total < 0) {
            JSONObject paymentData = new JSONObject(true);
            paymentData.put("PaymentType", "Refund");
            payment.put("PaymentData", paymentData);
        }
        JSONObject request = new JSONObject(true);
        request.put("MessageHeader", header);
        request.put("PaymentRequest", payment);
        JSONObject root = new JSONObject(true);
        root.put("SaleToPOIRequest", request);
        // Shows the signed amount while the terminal works, for example "Processing" with "-12.5"
        // for a refund.
        updateBtns("Processing", total + "");
        try {
            String ip = SettingUtils.getInstance().getSetting("CREDITCARDIP", "127.0.0.1");
            Request req = new Request.Builder().url("http://" + ip + "/nexo")
                    .post(RequestBody.create(JSON_TYPE, root.toJSONString())).build();
            String body;
            try (Response response = client.newCall(req).execute()) {
                // A response with no body is read as an empty string, which then fails to parse
                // and ends in the catch below.
                body = response.body() == null ? "" : response.body().string();
            }
            LogUtils.e(TAG, "response " + body);
            // A reply that lacks these objects throws a NullPointerException inside the try and is
            // reported by the catch.
            JSONObject paymentResponse = JSON.parseObject(body).getJSONObject("SaleToPOIResponse")
                    .getJSONObject("PaymentResponse");
            JSONObject result = paymentResponse.getJSONObject("Response");
            // The result text is compared without regard to case. Any other value, or a missing
            // one, counts as declined.
            if ("Success".equalsIgnoreCase(result.getString("Result"))) {
                List<PaymentReceipt> receipts = paymentResponse.getJSONArray("PaymentReceipt") == null ? null
                        : paymentResponse.getJSONArray("PaymentReceipt").toJavaList(PaymentReceipt.class);
                finishSale(body, total, receipts);
            } else {
                String reason = result.getString("AdditionalResponse");
                // AdditionalResponse is preferred and ErrorCondition is the fallback. With neither
                // present the message is just "Declined ".
                if (reason == null) reason = result.getString("ErrorCondition");
                failed("Declined " + (reason == null ? "" : reason));
            }
        } catch (Exception e) {
            // Network, timeout, cancellation and parse errors all end here, and the order is left
            // without a tender.
            failed("Card terminal not reached: " + e.getMessage());
        }
    }

    /**
     * Records the message and alerts for 5 seconds. The order is not touched.
     */
    private void failed(String msg) {
        lastMsg = msg;
        UIManager.alertUI(msg, 5000);
    }

    private void finishSale(final String msg, final double total, final List<PaymentReceipt> receipts) {
        // The tender is added on the UI thread, to whatever order is current when this runs.
        UIManager.runUI(new Runnable() {
            @Override
            public void run() {
                Order order = ePOSApplication.getCurrentOrder();
                OrderTender ot = new OrderTender();
                // media must have been set by init or setMedia before a sale, or this line throws.
                ot.payID = media.recordID;
                ot.reportGroup = media.TotalsMediaID;
                ot.name = media.Name;
                ot.isTender = true;
                ot.orderTime = new Date();
                ot.termID = ePOSApplication.termID;
                ot.order = order;
                // The total is signed, so an approved refund adds a negative tender, for example
                // -12.5.
                ot.total = BeeScale.getValue(total);
                ot.response = msg;
                ot.vendor = "ADYEN";
                if (order.orderTenders == null) order.orderTenders = new ArrayList<>();
                order.orderTenders.add(ot);
                lastMsg = "Approved";
                if (ePOSApplication.PRINT_CARD_RECIEPT && receipts != null) {
                    HardwareManager.getHM(ePOSApplication.context).addJob(toReceipt(receipts));
                }
                // A zero balance closes and saves the order. Otherwise the order screen is
                // refreshed so that another tender can be taken.
                if (order.isZeroBalance()) {
                    new SaveOrderTask(order, ePOSApplication.employee, true).execute();
                } else {
                    EventBus.getDefault().post(new OrderUIUpdateEvent());
                }
            }
        });
    }

    private CreditCardReceipt toReceipt(List<PaymentReceipt> receipts) {
        CreditCardReceipt receipt = new CreditCardReceipt();
        receipt.needPrint = true;
        for (PaymentReceipt pr : receipts) {
            // Lines of a CashierReceipt go to the merchant copy and lines of any other qualifier
            // go to the customer copy. A receipt with no output text adds nothing.
            List<LF> lines = "CashierReceipt".equalsIgnoreCase(pr.documentQualifier) ? receipt.merchant : receipt.customer;
            if (pr.outputContent == null || pr.outputContent.outputText == null) continue;
            for (PaymentReceipt.OutputText t : pr.outputContent.outputText) {
                LF lf = new LF();
                lf.LF = t.text;
                lines.add(lf);
            }
        }
        return receipt;
    }

    @Override
    public void postXZ(String xorz, Activity context) {
        // X and Z reports are not requested from the terminal; only an alert is shown.
        UIManager.alertUI("Reports are taken on the Adyen terminal", 5000);
    }

    @Override
    public void postState() {
    }

    @Override
    public void forceCheck() {
    }

    @Override
    public void disconnect() {
        // Aborts an HTTP call in progress; its execute then throws and the failure is reported
        // through failed.
        client.dispatcher().cancelAll();
    }

    @Override
    public void setBGMode(boolean isBGMode) {
        bgMode = isBGMode;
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
    public void updateBtns(String msg1, String msg2) {
        // Stores the two strings that getLastMsg and getLastTotal return.
        lastMsg = msg1;
        lastTotal = msg2;
    }
}
