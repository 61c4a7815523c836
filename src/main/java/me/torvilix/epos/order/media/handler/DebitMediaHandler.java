/*
 * Closes bills that have nothing on them: a zero-total order with no items gets a zero-valued
 * tender for this media, is queued on the display manager and is closed under the current
 * employee. Any other order gets an alert and is left open.
 */
package me.torvilix.epos.order.media.handler;

import java.util.Date;

import me.torvilix.epos.PiDisplayManager;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.UIManager;

public class DebitMediaHandler extends BaseMediaHandler {
    @Override
    public void handleMedia(Media med, Order o) throws Exception {
        try{
            super.handleMedia(med, o);
            // Both tests are needed, because a total of 0.0 can still come from items that cancel
            // out.
            if(o.getTotal() == 0.0 && o.orderitems.size() == 0){
                OrderTender ot = new OrderTender();

                ot.payID = med.recordID;
                ot.reportGroup = med.TotalsMediaID;
                ot.name = med.Name;
                ot.orderTime = new Date();
                ot.total = 0.0;
                ot.value = 0.00;
                o.orderTenders.add(ot);
                PiDisplayManager.getInstance().addJob(o);
                o.closeOrder(ePOSApplication.employee);

            }else{
                UIManager.alertUI("Only For Zero Bills", 5000);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean canHandle(Media med) {
        if (med != null) {
            return med.Debit != null && med.Debit;
        }else
            return false;
    }

    /**
     * The only orders this handler accepts are empty ones, which the base check would otherwise
     * reject before they reach handleMedia.
     */
    @Override
    public boolean allowEmptyCheck() {

        return true;
    }
}
