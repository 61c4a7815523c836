/*
 * Hands payments and refunds for its media to CryptoManager, which carries them out. The service
 * itself keeps only the current order, the media and the status strings read back through
 * getLastMsg and getLastTotal. Its calls return as soon as CryptoManager's returns, with no thread
 * of its own.
 */
package me.torvilix.epos.hardware.axept;

import android.app.Activity;

import me.torvilix.epos.connect.crypto.CryptoManager;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.ui.UIManager;

/**
 * Card vendor "CRYPTO": the crypto pay service run by CryptoManager (QR code payment, refunds by
 * payment id). The card manager's calls are passed to it with this service's media.
 */
public class CreditCardService4Crypto implements ICreditCardService {

    private static CreditCardService4Crypto instance;
    private Media media;
    private Order currentOrder;
    private String lastMsg = "";
    private String lastTotal = "";

    public static CreditCardService4Crypto getInstance() {
        // The instance is created on first use and then shared by every caller.
        if (instance == null) {
            instance = new CreditCardService4Crypto();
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
        // lastTotal is the raw balance text, for example "12.5". payOrRefund receives only the
        // media, and neither the order nor the amount is passed from here.
        lastTotal = currentOrder.getBalance() + "";
        CryptoManager.getInstance().payOrRefund(media);
    }

    @Override
    public void postRefund(OrderTender ot) {
        currentOrder = ePOSApplication.getCurrentOrder();
        CryptoManager.getInstance().refund(media);
    }

    @Override
    public void postVoid(OrderTender ot) {
        // A void takes the same path as a refund.
        postRefund(ot);
    }

    @Override
    public void postXZ(String xorz, Activity context) {
        // No terminal report exists for this media; only an alert is shown.
        UIManager.alertUI("No terminal report for crypto payments", 5000);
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
