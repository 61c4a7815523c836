/*
 * Base promotion logic that works on the current order's lines. checkPromotion runs repeatedly
 * while every detail rule of a promotion finds enough matching, unmarked quantity. On each pass,
 * subclasses collect lines in setPromotion and turn them into a set in postProcess. Matching
 * splits lines into quantity-1 copies, so counts are per unit. Lines are marked with status bits
 * so later passes skip them. The helpers build the zero-priced main line and split lines.
 */
package me.torvilix.epos.promotion;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.BitUtils;

abstract public class BasePromotionHandler implements PromotionHandler {

    @Override
    public void checkPromotion(Promotion p) {
        // Each pass builds one promotion set. The loop ends only when setPromotion has marked
        // enough lines with PROMOTION_SET that hasPromotion stops counting them. A postProcess
        // failure is logged and the loop continues.
        while (hasPromotion4Main(p)) {
            List<Orderitem> oiList = new ArrayList<>();
            for (int i = 0; i < p.details.size(); i++) {
                setPromotion(p.details.get(i), oiList);
            }
            Log.e("PRP", this.getClass().getName() + " post process");
            try {
                postProcess(oiList, p);
            } catch (Exception ex) {
                Log.e("PRP", "error " + ex.getMessage());
            }
        }
    }

    public void setPromotion(Promotion p, List<Orderitem> oiList) {

    }

    public void postProcess(List<Orderitem> oiList, Promotion p) {
    }

    /**
     * Counts units of lines that carry neither PROMOTION_SET nor PROMOTION_CHECKED and match the
     * rule. oiMatched first splits a matched line down to qty 1, so each line adds 1, or 0 for a
     * fractional remainder such as 0.5. The split copies are appended and reached later in the
     * same loop. For example, with p.qty 2, one line of qty 3 becomes three lines and returns true
     * on the second.
     */
    protected boolean hasPromotion(Promotion p) {
        List<Orderitem> items = ePOSApplication.getCurrentOrder().orderitems;
        boolean result = false;
        int qty = 0;
        for (int i = 0; i < items.size(); i++) {
            Orderitem oi = items.get(i);
            if (!BitUtils.getBit(oi.status, Orderitem.PROMOTION_SET) && !BitUtils.getBit(oi.status, Orderitem.PROMOTION_CHECKED)) {
                if (oiMatched(p, oi)) {
                    qty += (int) oi.qty;
                    if (qty >= p.qty) {
                        result = true;
                        break;
                    }
                }
            }
        }
        if (qty >= p.qty) {
            result = true;
        }
        return result;
    }

    /**
     * Starts from the current time and keeps any earlier recordTime, so an empty list gives now.
     * The main line gets the time of the earliest set item.
     */
    public Date getFirstDate(List<Orderitem> list) {
        Date d = new Date();
        for (int i = 0; i < list.size(); i++) {
            Orderitem oi = list.get(i);
            if (oi.recordTime.compareTo(d) <= 0) {
                d = oi.recordTime;
            }
        }
        return d;
    }

    /**
     * Builds a qty-1, price-0 line for the promotion PLU, copying its department, group, VAT and
     * employee. When the price level gives a positive price, it appends that price in the current
     * currency to the name. The line is appended at the end of the order.
     */
    protected Orderitem createMain(Order o, PLU item, double amt, Date d) {
        Orderitem oi = new Orderitem();
        oi.itemID = item.id;
        oi.qty = 1.0;
        oi.isNewItem = true;
        oi.itemIndex = oi.getLastIndex();
        if (!item.isDiscountable()) {
            oi.status = BitUtils.setBit(oi.status, Orderitem.PLU_NOT_DISCOUNTABLE, true);
        }
        oi.department_id = item.department;
        oi.majorgroup_id = item.majorGroup;
        Department dm = DataSource.getDepartment(item.department);
        oi.majorgroup_name = DataSource.getMajorGroup(item.majorGroup).groupName;
        oi.department_name = dm.departmentDesc;
        oi.setVat(item, ePOSApplication.vat);
        oi.name = item.itemDesc;
        oi.modifierLevel = 0L;
        oi.parent_index = 0L;
        oi.recordTime = d;
        oi.price = 0.0;
        oi.updateLineTotal();
        oi.employee_id = ePOSApplication.employee.recordID;
        oi.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
        double value = 0.00;
        try {
            PLU i = DataSource.getItem(oi.itemID);
            value = PriceLevelManager.getInstance().getPrice(i);
        } catch (Exception ex) {

        }


        if (value > 0.0) {
            oi.name = oi.name + " (" + ePOSApplication.currency.getSymbol() + ePOSApplication.currency.getDF().format(value) + ")";
        }
        Log.e("PCPC", "addind index " + getNonPromo(o));
        o.orderitems.add(oi);
        return oi;
    }

    /**
     * Index of the first line that is neither a promotion main nor in a set and is not a modifier,
     * or the list size if there is none. It is only logged here.
     */
    private int getNonPromo(Order o) {
        List<Orderitem> items = o.orderitems;
        for (int i = 0; i < items.size(); i++) {
            Orderitem oi = items.get(i);
            if (!oi.checkStatus(Orderitem.PROMOTION_MAIN)) {
                if (!oi.checkStatus(Orderitem.PROMOTION_SET)) {
                    if(oi.modifierLevel<=0) {
                        return i;
                    }
                }
            }
        }
        return o.orderitems.size();
    }

    /**
     * True only when every detail rule of the promotion is satisfied on its own.
     */
    private boolean hasPromotion4Main(Promotion p) {
        boolean result = true;
        for (int i = 0; i < p.details.size(); i++) {
            Promotion obj = p.details.get(i);
            if (!hasPromotion(obj)) {
                result = false;
                break;
            }
        }
        Log.e("PPP", "has promot for " + p.itemID + " resutl " + result);
        return result;
    }

    private void splitQty() {
        List<Orderitem> items = ePOSApplication.getCurrentOrder().orderitems;
        for (int i = 0; i < items.size(); i++) {
            Orderitem oi = items.get(i);
            if (oi.qty > 1) {
                splitQty2One(oi);
            }
        }
    }

    /**
     * Department rules compare department_id. Menu-item rules compare itemID with the same
     * departmentID field.
     */
    protected boolean oiMatched(Promotion p, Orderitem oi) {
        boolean result = false;
        if ((!p.isMenuitem && oi.department_id == p.departmentID) || (p.isMenuitem && oi.itemID == p.departmentID)) {
            result = true;
        }
        if (result) {
            Log.e("PROPRO", "matched " + p.isMenuitem + " " + p.departmentID);
            splitQty2One(oi);
        }
        return result;
    }

    /**
     * Splits a line of quantity n into n lines of quantity 1. For example, qty 3 gives the
     * original plus 2 copies. A fractional remainder stays on the original: 2.5 becomes 0.5 plus
     * 2 copies.
     */
    public void splitQty2One(Orderitem oi) {
        Order currentOrder = ePOSApplication.getCurrentOrder();
        if (oi.qty > 1) {
            for (int i = 1; i < oi.qty; i++) {
                Orderitem newItem = new Orderitem();
                ObjectUtils.restrictFieldCopy(oi, newItem);
                newItem.id = null;
                newItem.qty = 1.0;
                currentOrder.orderitems.add(newItem);
                newItem.itemIndex = newItem.getLastIndex();
            }
            oi.qty = oi.qty - Math.ceil(oi.qty - 1);

        }
    }

    /**
     * Keeps qty on the original and moves the rest to an appended copy with no id. For example, a
     * line of 3 with qty 2 gives 2 on the original and 1 on the copy.
     */
    public void splitOI(Orderitem oi, int qty) {
        Order currentOrder = ePOSApplication.getCurrentOrder();
        Orderitem newItem = new Orderitem();
        ObjectUtils.restrictFieldCopy(oi, newItem);
        newItem.id = null;
        try {
            newItem.qty = new Double(oi.qty - qty);
            oi.qty = new Double(qty);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        currentOrder.orderitems.add(newItem);
        newItem.itemIndex = newItem.getLastIndex();
    }

}
