package me.torvilix.epos.order.media.handler;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.MediaTypeHKFunction;
import me.torvilix.epos.hardware.CreditcardManager;

/**
 * Matches any media whose ServiceType is positive, which includes type 4. That overlaps with the
 * Guestline handler.
 */
public class CreditCardHandler extends BaseMediaHandler {
    private final MediaTypeHKFunction tenderFirstFlow = new MediaTypeHKFunction();

    @Override
    public void handleMedia(Media med, Order o) throws Exception {
        try{
            super.handleMedia(med, o);
            // The terminals are sent the order id (as Card Refund does, a new order gets its id
            // first).
            if (o.id == null) {
                o.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
            }
            if (med.ServiceType == 3) {
                // Service type 3 tenders the balance first and then posts that tender to the
                // terminal (the T5 media flow); the terminals that read the last tender use it.
                Button button = new Button();
                button.itemLink = med.recordID.intValue();
                tenderFirstFlow._execute(button, null);
            } else {
                // The card terminal of the card vendor setting takes the balance (or the keyed
                // amount); its service adds the card tender and closes the order once approved.
                CreditcardManager.getCM().postSales(med, 1.0, ePOSApplication.currentActivity);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean canHandle(Media med) {
        return med != null && med.ServiceType > 0 ;
    }
}
