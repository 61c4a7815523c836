/*
 * Runs card sales and refunds through an EFT app over a TCP socket and books an approved result on
 * the current order. postSale and postRefund record the current order and start a thread. transact
 * sends one length-prefixed parcel, reads one back, then either calls finishSale, which adds the
 * tender on the UI thread, or shows an alert. lastMsg and lastTotal hold the status read back
 * through getLastMsg and getLastTotal.
 */
package me.torvilix.epos.hardware.axept;

import android.app.Activity;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

import eft.com.eftservicelib.EFTServiceEvent;
import eft.com.eftservicelib.EFTServiceTransEvent;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Card vendor "AXEPT": the Axept EFT payment app. A transaction goes out as an
 * EFTServiceTransEvent (TRANSACTION, "SALE" or "REFUND", amount in minor units), written as its
 * parcel with a 4-byte length in front, to the EFT app at CREDITCARDIP (host:port, port 5100 when
 * none is given); the app answers with a TRANSACTION_RESULT event in the same form, whose result
 * says approved or declined. The terminal prints its own slips (printer port "AXEPT").
 */
public class CreditCardService4Axept implements ICreditCardService {

    private static final String TAG = "AXEPT";
    private static CreditCardService4Axept instance;
    private Media media;
    private Order currentOrder;
    private String lastMsg = "";
    private String lastTotal = "";

    public static CreditCardService4Axept getInstance() {
        // The instance is created on first use and then shared by every caller.
        if (instance == null) {
            instance = new CreditCardService4Axept();
        }
        return instance;
    }

    @Override
    public void init(Media media) {
        // A null argument keeps the media already set.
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
        final double total = BeeScale.getValue(currentOrder.getBalance());
        lastTotal = total + "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The sign of the balance picks the type. A balance of -3.2 goes out as REFUND for
                // 320 minor units, and a zero balance also goes as REFUND.
                transact(total > 0 ? "SALE" : "REFUND", total);
            }
        }, TAG).start();
    }

    @Override
    public void postRefund(final OrderTender ot) {
        currentOrder = ePOSApplication.getCurrentOrder();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The type is always REFUND and the total is always negative, so an approved
                // refund adds a negative tender.
                transact("REFUND", -Math.abs(ot.total));
            }
        }, TAG).start();
    }

    @Override
    public void postVoid(OrderTender ot) {
        postRefund(ot);
    }

    private void transact(String type, double total) {
        String address = SettingUtils.getInstance().getSetting("CREDITCARDIP", "127.0.0.1");
        String host = address;
        int port = 5100;
        if (address.contains(":")) {
            host = address.substring(0, address.indexOf(':'));
            port = Integer.parseInt(address.substring(address.indexOf(':') + 1));
        }
        // Rounding instead of truncating matters: 12.34 * 100 is 1233.9999999999998 in double,
        // which rounds to 1234. The amount is never negative; the sign travels only in the type.
        int minor = (int) Math.round(Math.abs(total) * 100);
        EFTServiceTransEvent request = new EFTServiceTransEvent(EFTServiceEvent.EventType.TRANSACTION, false, minor, 0,
                type, 0, "ePOS", null, null, null);
        // The order id goes with the request as its reference.
        request.setReference(currentOrder.id + "");
        try (Socket socket = new Socket()) {
            // Connecting may take up to 5 seconds, and reading the answer may take up to 120
            // seconds before it throws.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(120000);
            Parcel out = Parcel.obtain();
            request.writeToParcel(out, 0);
            // marshall returns the parcel's bytes as an array, so the parcel can be recycled
            // before they are sent.
            byte[] bytes = out.marshall();
            out.recycle();
            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            // Big-endian 4-byte length, then the payload. The answer is read the same way, readInt
            // then readFully, so exactly one message goes each way.
            os.writeInt(bytes.length);
            os.write(bytes);
            os.flush();
            DataInputStream is = new DataInputStream(socket.getInputStream());
            byte[] answer = new byte[is.readInt()];
            is.readFully(answer);
            Parcel in = Parcel.obtain();
            in.unmarshall(answer, 0, answer.length);
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before the event reads its fields.
            in.setDataPosition(0);
            EFTServiceTransEvent result = new EFTServiceTransEvent(in);
            in.recycle();
            LogUtils.e(TAG, type + " " + minor + " result " + result.getResult());
            // Only a TRANSACTION_RESULT event with a true result counts as approved; any other
            // answer is shown as declined.
            if (result.getEventType() == EFTServiceEvent.EventType.TRANSACTION_RESULT && result.getResult()) {
                // The stored response joins the type and the amount the app returned.
                finishSale(type + " " + result.getAmount(), total);
            } else {
                lastMsg = "Declined";
                UIManager.alertUI("Card Declined", 5000);
            }
        } catch (Exception e) {
            lastMsg = "Failed";
            UIManager.alertUI("Card terminal not reached: " + e.getMessage(), 5000);
        }
    }

    private void finishSale(final String msg, final double total) {
        // The tender is added on the UI thread, to whatever order is current when this runs, and
        // media must already be set.
        UIManager.runUI(new Runnable() {
            @Override
            public void run() {
                Order order = ePOSApplication.getCurrentOrder();
                OrderTender ot = new OrderTender();
                ot.payID = media.recordID;
                ot.reportGroup = media.TotalsMediaID;
                ot.name = media.Name;
                ot.isTender = true;
                ot.orderTime = new Date();
                ot.termID = ePOSApplication.termID;
                ot.order = order;
                ot.total = BeeScale.getValue(total);
                ot.response = msg;
                ot.vendor = "AXEPT";
                if (order.orderTenders == null) order.orderTenders = new ArrayList<>();
                order.orderTenders.add(ot);
                lastMsg = "Approved";
                // A zero balance closes the order. The paid receipt is queued first, only when
                // receipts are on and no fiscal device is present, then the order is saved.
                // Otherwise the order screen is refreshed.
                if (order.isZeroBalance()) {
                    // the EFT app prints the card slips; the POS prints the paid receipt
                    if (ePOSApplication.recieptOn && !ePOSApplication.hasFiscal)
                        HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));
                    new SaveOrderTask(order, ePOSApplication.employee, true).execute();
                } else {
                    EventBus.getDefault().post(new OrderUIUpdateEvent());
                }
            }
        });
    }

    @Override
    public void postXZ(String xorz, Activity context) {
        // X and Z reports are not requested from the app; only an alert is shown.
        UIManager.alertUI("Reports are taken on the Axept terminal", 5000);
    }

    @Override
    public void postState() {
    }

    @Override
    public void forceCheck() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void setBGMode(boolean isBGMode) {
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
