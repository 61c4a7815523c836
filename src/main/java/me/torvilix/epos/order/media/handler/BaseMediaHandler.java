/*
 * First step shared by media handlers: unless allowEmptyCheck is overridden to return true, an
 * empty order raises an alert and an EmptyCheckException. The handlers here call super.handleMedia
 * before their own tender step, so the exception skips that step and ends in their catch blocks.
 */
package me.torvilix.epos.order.media.handler;

import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.order.media.exception.EmptyCheckException;
import me.torvilix.epos.ui.UIManager;

public abstract class BaseMediaHandler implements MediaHandler {
    @Override
    public abstract boolean canHandle(Media med);

    public void handleMedia(Media med, Order order) throws Exception {
        if(!allowEmptyCheck()){
            if (checkEmptyOrder(order)){
                throw new EmptyCheckException();
            }
        }

    }

    private boolean checkEmptyOrder(Order o){
        boolean result = o.isEmpty();
        if ( result) {
            UIManager.alertUI("Check Is Empty!!!!", 5000);
        }

        return result;

    }

    /**
     * Subclasses return true to let empty orders through this check, as the debit handler does.
     */
    public boolean allowEmptyCheck(){
        return false;
    }

}
