package me.torvilix.epos.order.media.handler;

import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;

/**
 * Matches any media whose ServiceType is positive, which includes type 4. That overlaps with the
 * Guestline handler.
 */
public class CreditCardHandler extends BaseMediaHandler {
    @Override
    public void handleMedia(Media med, Order o) throws Exception {
        try{
            super.handleMedia(med, o);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean canHandle(Media med) {
        return med != null && med.ServiceType > 0 ;
    }
}
