package me.torvilix.epos.hardware;

import android.app.Activity;

import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;

/**
 * One card terminal kind. CreditcardManager picks the service for a card media and calls it for
 * sales, refunds, voids and the terminal's X/Z reports.
 */
public interface ICreditCardService {

    void init(Media media);

    void setMedia(Media media);

    Media getMedia();

    Order getCurrentOrder();

    /**
     * total is the amount the caller passes, and the Activity is the screen the sale runs from.
     */
    void postSale(double total, Activity context);

    void postRefund(OrderTender ot);

    /**
     * A void and a refund both take the tender being reversed.
     */
    void postVoid(OrderTender ot);

    /**
     * xorz selects the X or the Z report of the terminal.
     */
    void postXZ(String xorz, Activity context);

    void postState();

    void forceCheck();

    void disconnect();

    void setBGMode(boolean isBGMode);

    String getLastMsg();

    String getLastTotal();

    void updateBtns(String msg1, String msg2);
}
