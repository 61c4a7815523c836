package me.torvilix.epos.order.media.handler;

import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditcardManager;

/**
 * Matches any media whose ServiceType is positive, which includes type 4. That overlaps with the
 * Guestline handler.
 */
public class CreditCardHandler extends BaseMediaHandler {

    @Override
    public void handleMedia(Media med, Order o) throws Exception {
        try{
            super.handleMedia(med, o);
            // The card terminal of the card vendor setting takes the balance (or the keyed amount);
            // its service adds the card tender and closes the order once the terminal approves.
            CreditcardManager.getCM().postSales(med, 1.0, ePOSApplication.currentActivity);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean canHandle(Media med) {
        return med != null && med.ServiceType > 0 ;
    }
}
