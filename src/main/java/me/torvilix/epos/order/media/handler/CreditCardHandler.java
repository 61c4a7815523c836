package me.torvilix.epos.order.media.handler;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.function.funcs.MediaTypeHKFunction;

/**
 * Matches any media whose ServiceType is positive, which includes type 4. That overlaps with the
 * Guestline handler.
 */
public class CreditCardHandler extends BaseMediaHandler {
    private final MediaTypeHKFunction cardFlow = new MediaTypeHKFunction();

    @Override
    public void handleMedia(Media med, Order o) throws Exception {
        try{
            super.handleMedia(med, o);
            // The card flow (tender, order close, card terminal through CreditcardManager) is the
            // one of the T5 media function; it is run here for the pressed media.
            Button button = new Button();
            button.itemLink = med.recordID.intValue();
            cardFlow._execute(button, null);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean canHandle(Media med) {
        return med != null && med.ServiceType > 0 ;
    }
}
