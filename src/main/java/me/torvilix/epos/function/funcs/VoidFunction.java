/*
 * Voids the rows selected in the current order's list for code 2011, either straight away or after
 * a confirmation dialog. voidSelected resolves each selected position to its adapter row, then
 * removes it by kind: tickets and financial lines as payments, tenders through the card vendor or
 * as payments, and order items along with a linked partner item, unsaved sub-items and modifiers.
 * It sums a void total, reruns promotion and combo checks, queues the order with PiDisplayManager,
 * logs the total and clears the selection state.
 */
package me.torvilix.epos.function.funcs;

import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ComboManager;
import me.torvilix.epos.FunctionList;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.PiDisplayManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;
import me.torvilix.epos.utils.SettingsUtils;

import org.jgroups.util.Triple;

public class VoidFunction extends AbstractBaseFunction {
    /**
     * Read from the FORCEVOIDPARENT setting (default false) in register; while false, getBottle
     * returns null, so voiding an item with a parent_index leaves the parent in place.
     */
    public boolean FORCE_VOID_PARENT = false;

    @Override
    public void register(FunctionManager manager) {
        manager.registerFunction(Integer.valueOf(2011), this);
        FORCE_VOID_PARENT = SettingsUtils.getValue("FORCEVOIDPARENT", false);
    }

    @Override
    public void execute(Button btn, View v) {voidSelected(null);}

    /**
     * Only the positive button voids; negative and neutral fall through to the default dialog
     * handling.
     */
    public void askDeleteSelected(View view){
        MaterialDialog.ButtonCallback d = new MaterialDialog.ButtonCallback(){
            @Override
            public void onPositive(MaterialDialog dialog) {
                voidSelected(null);
            }
            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
            }
            @Override
            public void onNeutral(MaterialDialog dialog) {
                super.onNeutral(dialog);
            }
        };
        UIManager.showMessage(ePOSApplication.currentActivity, "PLEASE CONFIRM", "Confirm Delete Selected Items?", d);
    }

    public void voidSelected(View view){
        try {
            ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
            if (ePOSApplication.selectedPositions.size() == 0) {
                UIManager.alert(UIManager.getString(R.string.MSG_SELECT_ITEM));
                return;
            }
            ePOSApplication.resetQty(ePOSApplication.currentActivity);
            List<Object> ois = new ArrayList<Object>(0);

            Order o = ePOSApplication.getCurrentOrder();
            // All rows are resolved from the adapter before anything is removed, so each position
            // refers to the list as it was when selected.
            for (int i = 0; i < ePOSApplication.selectedPositions.size(); i++) {
                int index = ePOSApplication.selectedPositions.get(i);
                ois.add(((OrderListAdapter)activity.ola).getItem(index));
            }
            double total = 0;
            for (int i = 0; i < ois.size(); i++) {
                Log.e("VOIDVOID", "to remove " + ois.get(i).getClass().toString());
                if (ois.get(i) instanceof Orderticket) {
                    total += ((Orderticket) ois.get(i)).linetotal;
                    OrderManager.getInstance().removePayment(ois.get(i));
                } else if (ois.get(i) instanceof Orderitem) {

                    // stop voiding but still refresh the order below
                    if (!OrderManager.getInstance().isVoidAllowed()) {
                        // Because break ends the whole loop, later rows of any type are skipped
                        // too, while rows handled earlier stay voided.
                        break;
                    }
                    Orderitem oi = ((Orderitem) ois.get(i));
                    // From here on, oi is the first sub-item, so the price, partner lookup and
                    // removals below all work from that child.
                    if (oi.items.size() > 0) {
                        oi = oi.items.get(0);
                    }
                    total += (oi.price) * oi.qty;
                    Orderitem partner = null;
                    // The partner lookup runs only when isHK is false: a positive parent_index
                    // looks up the parent via getBottle, and any other item looks for the
                    // following meal item via getCup.
                    if(!ePOSApplication.isHK()){
                        if(oi.parent_index>0){
                            partner = getBottle(oi.parent_index);
                        }else{
                            partner = getCup(oi);
                        }
                    }

                    Log.e("VOIDVOID", "PARTNER " + (partner == null));

                    OrderManager.getInstance().removeItem(oi);

                    if(partner!=null){
                        total += (partner.price) * partner.qty;
                        OrderManager.getInstance().removeItem(partner);
                    }

                    // Sub-items with no id and isNewItem set are also removed; sub-items that have
                    // an id are left here.
                    if(oi.items.size()>0){

                        for(int idx = 0 ; idx < oi.items.size(); idx++){
                            Orderitem off  = oi.items.get(idx);
                            if(off.id==null && off.isNewItem){
                                OrderManager.getInstance().removeItem(off);
                            }
                        }

                    }

                    // Only top-level items (modifierLevel 0) take their modifiers with them: each
                    // direct sub-item's price times qty joins the total, and it is queued with its
                    // own sub-items, whose prices are not counted.
                    if (oi.modifierLevel == 0) {
                        List<Orderitem> oimms = oi.getSubitem();
                        List<Orderitem> oforVoid = new ArrayList<Orderitem>();
                        for (int j = 0; j < oimms.size(); j++) {
                            Orderitem oimm = oimms.get(j);
                            total += (oimm.price) * oimm.qty;
                            oforVoid.add(oimm);

                            for (int k = 0; k < oimm.getSubitem().size(); k++) {
                                oforVoid.add(oimm.getSubitem().get(k));
                            }
                        }

                        for (int j = 0; j < oforVoid.size(); j++) {
                            OrderManager.getInstance().removeItem(oforVoid.get(j));
                        }

                    }

                } else if (ois.get(i) instanceof OrderTender) {
                    OrderTender tender = (OrderTender) ois.get(i);
                    // The tender is tied to the current order first; FCC, PCCW and IGSP vendors
                    // (case-insensitive) get a void from the card manager, and any other vendor
                    // just removes the payment.
                    total += tender.total;
                    tender.order = o;
                    if(ePOSApplication.CARD_VENDOR.equalsIgnoreCase("FCC")){
                        CreditcardManager.getCM().postVoid(tender);
                    }else if(ePOSApplication.CARD_VENDOR.equalsIgnoreCase("PCCW") || ePOSApplication.CARD_VENDOR.equalsIgnoreCase("IGSP")){
                        CreditcardManager.getCM().postVoid(tender);
                    }else{
                        OrderManager.getInstance().removePayment(ois.get(i));
                    }

                }else if (ois.get(i) instanceof OrderFinancial) {
                    OrderFinancial tender = (OrderFinancial) ois.get(i);
                    total+=tender.total;
                    // The financial line's total is counted even when it is kept, which happens
                    // when isSC reports its payID as a service charge.
                    if(!o.isSC(tender.payID))
                        OrderManager.getInstance().removePayment(ois.get(i));

                }
            }
            PromotionManager.getInstance().checkPromotion();
            ComboManager.getInstance().checkCombo();

            PiDisplayManager.getInstance().addJob(o);
            DBService.getInstance().submit(DBServiceType.UPDATE_FUNCTION_LOG, new Triple(FunctionList.VOID, "Voids", total));

            ePOSApplication.selectedPositions.clear();
            ePOSApplication.lastOI = null;
            ePOSApplication.modifierCallingOI.clear();
            UIManager.updateOrder();

        } catch (Exception ex) {
            // Any exception skips the remaining steps, including clearing the selection, and is
            // only printed.
            ex.printStackTrace();
        }
    }

    /**
     * When oi's PLU has a positive mealCount, returns the item whose itemIndex is oi.itemIndex + 1
     * and whose itemID equals mealCount; otherwise it returns null. Example: an item at index 4
     * with mealCount 120 matches the item at index 5 with itemID 120.
     */
    public Orderitem getCup(Orderitem oi){
        Order o = ePOSApplication.getCurrentOrder();
        PLU plu = DataSource.getItem(oi.itemID);
        if(plu!=null && plu.mealCount>0 && o.orderitems!=null){
            long nextIndex = oi.itemIndex+1;
            List<Orderitem> items = o.orderitems;
            for(int j=0; j < items.size(); j++){
                Orderitem o2 = items.get(j);
                if(o2.itemIndex==nextIndex && o2.itemID==plu.mealCount)
                    return o2;
            }
        }
        return null;
    }

    /**
     * Returns the first order item whose itemIndex equals parentItemIndex, or null when
     * FORCE_VOID_PARENT is off or no item matches.
     */
    public Orderitem getBottle(long parentItemIndex){
        if(!FORCE_VOID_PARENT)
            return null;
        List<Orderitem> items = ePOSApplication.getCurrentOrder().orderitems;
        for(int j=0 ;j< items.size(); j++){
            Orderitem oi = items.get(j);
            if(oi.itemIndex == parentItemIndex) return oi;
        }
        return null;
    }
}
