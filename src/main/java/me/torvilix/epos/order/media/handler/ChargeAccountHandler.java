/*
 * Charges an order to an account: after the base empty-order check, it opens the account search
 * for the pressed media, and any exception is printed rather than passed on.
 */
package me.torvilix.epos.order.media.handler;

import me.torvilix.epos.AccountManager;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;

public class ChargeAccountHandler extends BaseMediaHandler {

    @Override
    public void handleMedia(Media med, Order o) throws Exception {
        try{
            super.handleMedia(med, o);
            AccountManager.getInstance().showSearch(med);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean canHandle(Media med) {
        if (med != null){
            // A null ChargeAcct flag counts as false, so only media explicitly marked as
            // charge-account are handled.
            return med.ChargeAcct != null && med.ChargeAcct;
        }
        return false;
    }
}
