/*
 * Builds a print job from an order, selecting which order items and void records to include
 * according to a PrintMode. PRINT_CALLNO copies every item whatever its printed state. PRINT_BOTH
 * and PRINT_WORK_ORDER copy only unprinted items and voids whose PLU sends them to at least one
 * printer device. PRINT_INVOICE leaves both lists empty. The full order is attached in every mode,
 * so handlers can still read it.
 */
package me.torvilix.epos.hardware.printing;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;

public class ToPrint {

    public Order order;
    public List<Orderitem> orderitems;
    public List<OrderVoidLog> orderVoids;
    public PrintMode mode;
    public boolean isGiftMode = false;


    public static ToPrint getToPrint(Order order, PrintMode mode){
        return getToPrint(order, mode, false);
    }

    public static ToPrint getToPrint(Order order, PrintMode mode, boolean giftMode){
        ToPrint p = new ToPrint();
        p.order = order;
        // Fresh lists each call, so the job's selection is separate from the order's own lists,
        // though the elements are shared.
        p.orderitems = new ArrayList();
        p.orderVoids = new ArrayList<>();
        p.mode = mode;
        p.isGiftMode = giftMode;
        // PRINT_CALLNO takes every item, including ones already printed, and adds no voids.
        if (mode == PrintMode.PRINT_CALLNO) {
            for (int x = 0; x < order.orderitems.size(); x++) {
                Orderitem item = order.orderitems.get(x);
                p.orderitems.add(item);
            }
        } else {
            // PRINT_INVOICE, or a null mode, matches neither branch and leaves both lists empty.
            if (mode == PrintMode.PRINT_BOTH || mode == PrintMode.PRINT_WORK_ORDER) {
                for (int x = 0; x < order.orderitems.size(); x++) {
                    Orderitem item = order.orderitems.get(x);
                    // isPrinted is only read here and never set, so building the job twice from
                    // the same order selects the same items.
                    if (!item.isPrinted) {
                        if (needPrint(item))
                            p.orderitems.add(item);
                    }
                }
                // In these modes order.voids must be non-null, or the NullPointerException aborts
                // building the whole job.
                for(int x=0;x<order.voids.size();x++){
                    OrderVoidLog item = order.voids.get(x);
                    if(!item.isPrinted){
                        if (needPrint(item))
                            p.orderVoids.add(item);
                    }

                }//void log
            }
        }
        return p;
    }

    /**
     * True if the item's PLU has any of printer devices 1 to 8 set to 1; an itemID with no PLU
     * prints nowhere.
     */
    private static boolean needPrint(Orderitem item){
        PLU plu = DataSource.getItem(item.itemID);
        if(plu == null) return false;
        // For example, a PLU with printerDevice3 == 1 passes, while one with 0 or 2 on all eight
        // devices does not.
        if((plu.printerDevice1 == 1)||(plu.printerDevice2 == 1)||(plu.printerDevice3 == 1)||(plu.printerDevice4 == 1))
            return true;
        if((plu.printerDevice5 == 1)||(plu.printerDevice6 == 1)||(plu.printerDevice7 == 1)||(plu.printerDevice8 == 1))
            return true;


        return false;
    }

    /**
     * Applies the same eight-device check as the Orderitem overload to a void record's itemID.
     */
    private static boolean needPrint(OrderVoidLog item){
        PLU plu = DataSource.getItem(item.itemID);
        if(plu == null) return false;
        if((plu.printerDevice1 == 1)||(plu.printerDevice2 == 1)||(plu.printerDevice3 == 1)||(plu.printerDevice4 == 1))
            return true;
        if((plu.printerDevice5 == 1)||(plu.printerDevice6 == 1)||(plu.printerDevice7 == 1)||(plu.printerDevice8 == 1))
            return true;


        return false;
    }
}
