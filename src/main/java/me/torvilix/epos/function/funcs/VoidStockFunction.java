/*
 * Voids the order lines, financial entries and tenders that are selected in the current order
 * list. execute first has checkVoidSelected turn the selected positions into entries in the shared
 * toRemoves list and return a status code, and a negative code only raises an alert. Otherwise the
 * entries are removed at once by _execDelete. When a selected line has quantity above one and
 * VOIDQTY is on, a quantity dialog supplies the item entries instead, and then _execDelete_qty
 * runs. Both delete paths add up the voided value, recheck promotions and combos, queue the order
 * for the display, log the total on the server and clear the selection state.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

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
import me.torvilix.epos.ui.adapter.OrderVoidItemListAdapter;
import me.torvilix.epos.utils.SettingsUtils;

import org.jgroups.util.Triple;

public class VoidStockFunction extends AbstractBaseFunction{

    /**
     * When true, getBottle returns the line at a voided item's parent_index so that it is voided
     * along with the item. The value is read from FORCEVOIDPARENT at registration.
     */
    public boolean FORCE_VOID_PARENT = false;
    /**
     * The initial true is replaced by the VOIDQTY setting, which defaults to false, when register
     * runs. While it is false, lines with quantity above one are voided whole and no dialog is
     * shown.
     */
    public boolean ASK_QTY = true;

    @Override
    public void register(FunctionManager map) {
        // One instance serves eleven consecutive function codes, and execute reads the pressed
        // code from the button's itemLink. Only FunctionList.VOID_QUICK_VOID gets extra checks in
        // checkVoidSelected.
        map.registerFunction(new Integer(1900), this);
        map.registerFunction(new Integer(1901), this);
        map.registerFunction(new Integer(1902), this);
        map.registerFunction(new Integer(1903), this);
        map.registerFunction(new Integer(1904), this);
        map.registerFunction(new Integer(1905), this);
        map.registerFunction(new Integer(1906), this);
        map.registerFunction(new Integer(1907), this);
        map.registerFunction(new Integer(1908), this);
        map.registerFunction(new Integer(1909), this);
        map.registerFunction(new Integer(1910), this);

        // Both flags take the stored settings at registration and default to false when a setting
        // is unset. A later change to a setting is only seen after register runs again.
        FORCE_VOID_PARENT =SettingsUtils.getValue("FORCEVOIDPARENT", false);
        ASK_QTY =SettingsUtils.getValue("VOIDQTY", false);
    }
    /**
     * Holds a mix of Orderitem, OrderFinancial and OrderTender entries shared by the check, dialog
     * and delete steps. checkVoidSelected clears it first, so each press starts from an empty
     * list.
     */
    List toRemoves = new ArrayList<>();
    /**
     * Pair of the pressed button's itemLink and caption. It is passed only to the removals of the
     * selected entries themselves, while linked cups, bottles and sub-items are removed without
     * it.
     */
    Pair<Integer, String> voidRecord = null;
    @Override
    public void execute(Button f, View button) {
        voidRecord = new Pair(f.itemLink, f.caption);
        // Codes: -1 means nothing is selected, -2 a quick void of a saved item, -3 a quick void of
        // a saved financial or a service charge, 1 a direct delete, and 2 ask for quantities.
        int v = checkVoidSelected(f);
        if(v == -1)
            UIManager.alert(UIManager.getString(R.string.MSG_SELECT_ITEM));
        else if(v == -2)
            UIManager.alert("Cannot quick void held items");
        else if(v == -3)
            UIManager.alert("Cannot quick void service charge");
        else if(v == -3)
            UIManager.alert("Cannot quick void service charge");

        if(v>= 0 ) {
            // Code 2 comes back only when ASK_QTY is set. By then the item entries have been
            // stripped from toRemoves, so the dialog has to supply them.
            if(v == 2 && ASK_QTY){
                showInputSplitByItemDialog();
            }else{
                _execDelete();
            }
        }

    }

    /**
     * Drops every Orderitem from toRemoves and keeps the financial and tender entries. In the
     * quantity path the items then come only from the dialog's rows.
     */
    private void removeAllOis(){
        List lr = new ArrayList();

        // Items are gathered first and then removed with removeAll, so the index loop is not
        // shifted by removals.
        for(int i=0; i< toRemoves.size(); i++){
            Object o = toRemoves.get(i);
            if(o instanceof Orderitem){
                lr.add((Orderitem)o);
            }
        }

        toRemoves.removeAll(lr);
    }
    /**
     * Maps each selected position through the screen's OrderListAdapter and queues the entry by
     * its type; the first quick void that is not allowed returns a negative code at once. Example:
     * a line with qty 3 and a tender are selected and ASK_QTY is on. Both are queued, ret becomes
     * 2, the line is stripped, and 2 is returned with only the tender left in toRemoves.
     */
    public int checkVoidSelected(Button f){
        int ret = 1;

        try{
            toRemoves.clear();

            ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
            if (ePOSApplication.selectedPositions.size() == 0)
                return -1;
            // resetQty runs after the empty-selection check, so a press with nothing selected
            // leaves the pending quantity untouched.
            ePOSApplication.resetQty(ePOSApplication.currentActivity);
            ePOSApplication.getCurrentOrder();
            for (int i = 0; i < ePOSApplication.selectedPositions.size(); i++) {
                int position = ePOSApplication.selectedPositions.get(i);
                Object obj  =  ((OrderListAdapter)activity.ola).getItem(position);
                Log.e("VOIDVOID" , "void " + obj.getClass().toString());
                if(obj instanceof  Orderitem) {
                    Orderitem toVoid = (Orderitem) obj;
                    // A quick void refuses any line that has a database id; only unsaved lines can
                    // be quick voided.
                    if(f.itemLink == FunctionList.VOID_QUICK_VOID && toVoid.id != null){
                        return -2;
                    }

                    // A single line above quantity one is enough to send the whole void down the
                    // quantity dialog path.
                    if(toVoid.qty > 1){
                        ret =2;
                    }
                    toRemoves.add(toVoid);
                }else if(obj instanceof OrderFinancial){
                    OrderFinancial of = (OrderFinancial)obj;
                    Log.e("VOIDVOID" , " "+f.itemLink  +  " " + of.id + " " + of.type);
                    // Blocks saved financial entries and, among unsaved ones, service charges
                    // only. Any other unsaved financial entry can be quick voided.
                    if(f.itemLink == FunctionList.VOID_QUICK_VOID && (of.id != null || (of.id == null && of.type.longValue() == OrderFinancial.FINANCIAL_SERVICE_CHARGE))){
                        return -3;
                    }
                    toRemoves.add(of);
                }else if(obj instanceof  OrderTender){
                    // For one configured card vendor, the tender is passed to
                    // CreditcardManager.postVoid while it is queued, before any removal happens.
                    if(ePOSApplication.CARD_VENDOR.equalsIgnoreCase("PCCW")) {
                        CreditcardManager.getCM().postVoid((OrderTender)obj);
                    }
                    toRemoves.add((OrderTender)obj);
                }
            }
        }catch(Exception e){
            // a failure part-way keeps what was collected so far
        }
        // Item entries are stripped only when the dialog will be shown. With ASK_QTY off, full
        // lines are voided directly even when a quantity is above one.
        if(ret == 2 && ASK_QTY){
            removeAllOis();
            return 2;
        }
        return 1;
    }

    /**
     * Removes every queued entry outright and totals its value. Example: a line priced 5 with qty
     * 2 and one first-level sub-item priced 0.5 with qty 2 add 10 + 1 = 11 to voidAmount.
     * Second-level sub-items and cleared entries of item.items are removed but not added.
     */
    private  void _execDelete(){
        try {
                Order current = ePOSApplication.getCurrentOrder();
            Log.e("HKHK", " need delete " + toRemoves.size() );
            double voidAmount = 0;
            for(int i=0; i< toRemoves.size(); i++){
                if(toRemoves.get(i) instanceof  Orderitem) {
                    // Once voids are not allowed, the whole loop stops, so later entries,
                    // including financials and tenders, stay in the order.
                    if(!OrderManager.getInstance().isVoidAllowed())
                        break;
                    Orderitem item = (Orderitem) toRemoves.get(i);
                    // When a line holds items, the first of them is the one that gets priced and
                    // voided.
                    if(item.items.size()>0){
                        item = item.items.get(0);
                    }
                    voidAmount += item.price * item.qty;
                    Orderitem bottle = null;
                    // When isHK() is false a linked line is removed too. If parent_index is
                    // positive that is the parent from getBottle, which needs FORCE_VOID_PARENT;
                    // otherwise it is the matching line from getCup.
                    if(!ePOSApplication.isHK()){
                        if(item.parent_index > 0)
                            bottle = getBottle(item.parent_index);
                        else
                            bottle = getCup(item);
                    }
                    OrderManager.getInstance().removeItem(item, voidRecord);
                    if(bottle != null) {
                        voidAmount += bottle.price * bottle.qty;
                        OrderManager.getInstance().removeItem(bottle);
                    }
                    // Only the unsaved new entries of item.items are removed here; saved ones
                    // stay.
                    if(item.items.size() > 0){
                        for(int m = 0; m<item.items.size(); m++){
                            Orderitem oi = item.items.get(m);
                            if(oi.id == null && oi.isNewItem){
                                OrderManager.getInstance().removeItem(oi);
                            }
                        }
                    }

                    // A top-level line takes its sub-items and their own sub-items with it, two
                    // levels deep. These are collected first and removed in a second loop, so no
                    // list changes while it is being walked.
                    if(item.modifierLevel.longValue() == 0) {
                        List<Orderitem> childOi = item.getSubitem();
                        List<Orderitem> newOis = new ArrayList<Orderitem>();
                        for (int j = 0; j < childOi.size(); j++) {
                            Orderitem oi = childOi.get(j);
                            voidAmount += oi.price * oi.qty;
                            newOis.add(oi);
                            for(int k=0 ; k<oi.getSubitem().size(); k++) {
                                newOis.add(oi.getSubitem().get(k));
                            }
                        }
                        for (int k = 0; k < newOis.size(); k++) {
                            Orderitem noi = newOis.get(k);
                            OrderManager.getInstance().removeItem(noi);
                        }
                    }
                }else if(toRemoves.get(i) instanceof  OrderFinancial) {
                    voidAmount += ((OrderFinancial) toRemoves.get(i)).total;
                    OrderManager.getInstance().removePayment(toRemoves.get(i), voidRecord);
                }else if(toRemoves.get(i) instanceof  OrderTender) {
                    voidAmount += ((OrderTender) toRemoves.get(i)).total;
                    OrderManager.getInstance().removePayment(toRemoves.get(i), voidRecord);
                }
            }
            // These run after all removals, so promotions and combos are recomputed against the
            // final order before it is queued for the display.
            PromotionManager.getInstance().checkPromotion();
            ComboManager.getInstance().checkCombo();
            PiDisplayManager.getInstance().addJob(current);

            // Only the server writes the void total to the function log.
            if(ePOSApplication.IS_SERVER) {
                DBService.getInstance().submit(DBServiceType.UPDATE_FUNCTION_LOG, new Triple(FunctionList.VOID, "Voids", voidAmount));
            }
                // The selection and item references are cleared only on success. If an exception
                // is thrown above, they stay as they were.
                ePOSApplication.selectedPositions.clear();
                ePOSApplication.lastOI = null;
                ePOSApplication.modifierCallingOI.clear();
                UIManager.updateOrder();
            }catch(Exception e){
                    e.printStackTrace();
            }
        }

    /**
     * Applies the quantities chosen in the dialog to the adapter's rows and to the financials and
     * tenders kept by removeAllOis. Example for a line with qty 3: splitQty 0 skips it, 3 removes
     * it with removeItem, and 1 calls removePartialItem; when it is not skipped, voidAmount adds
     * price × qty. No cups, bottles or sub-items are removed on this path.
     */
    private  void _execDelete_qty(){
        try {
                Order current = ePOSApplication.getCurrentOrder();
                Log.e("HKHK", " need delete " + toRemoves.size() );
                double voidAmount = 0;
                    for(int i=0; i< toRemoves.size(); i++){
                        if(toRemoves.get(i) instanceof  Orderitem) {
                            if(!OrderManager.getInstance().isVoidAllowed())
                                break;

                            Orderitem oiS = (Orderitem) toRemoves.get(i);
                            Orderitem  item  = oiS;
                            if(item.items.size() > 0)
                                item = item.items.get(0);
                            if(item.splitQty == 0)
                                continue;
                            voidAmount += item.price * item.qty;
                            if(item.qty == item.splitQty){
                                OrderManager.getInstance().removeItem(item, voidRecord);
                            }else {
                                OrderManager.getInstance().removePartialItem(item, voidRecord);
                            }
                        }else if(toRemoves.get(i) instanceof  OrderFinancial) {
                            voidAmount += ((OrderFinancial) toRemoves.get(i)).total;
                            OrderManager.getInstance().removePayment(toRemoves.get(i), voidRecord);
                        }else if(toRemoves.get(i) instanceof  OrderTender) {
                            voidAmount += ((OrderTender) toRemoves.get(i)).total;
                            OrderManager.getInstance().removePayment(toRemoves.get(i), voidRecord);
                        }
                    }
                PromotionManager.getInstance().checkPromotion();
                ComboManager.getInstance().checkCombo();
                PiDisplayManager.getInstance().addJob(current);

                if(ePOSApplication.IS_SERVER) {
                    DBService.getInstance().submit(DBServiceType.UPDATE_FUNCTION_LOG, new Triple(FunctionList.VOID, "Voids", voidAmount));
                }
                ePOSApplication.selectedPositions.clear();
                ePOSApplication.lastOI = null;
                ePOSApplication.modifierCallingOI.clear();
                UIManager.updateOrder();
                    }catch(Exception e){
                        e.printStackTrace();
            }
        }

    /**
     * Shows a one-column list backed by OrderVoidItemListAdapter. OK appends the adapter's rows to
     * toRemoves and runs _execDelete_qty. Cancel closes without voiding anything, and the leftover
     * entries are cleared on the next press.
     */
    private  void showInputSplitByItemDialog(){
        final TextView tvItemTitle;
        final RecyclerView rvSplit;
        View v = LayoutInflater.from(ePOSApplication.currentActivity).inflate(R.layout.view_split_by_item, null);
        tvItemTitle  = (TextView) v.findViewById(R.id.tvItemTitle);

        tvItemTitle.setText("Set Void Quantity");

        rvSplit = (RecyclerView) v.findViewById(R.id.rvSplit);


        final OrderVoidItemListAdapter adapter = new OrderVoidItemListAdapter();
        adapter.updateData();
        rvSplit.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 1));
        rvSplit.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(ePOSApplication.currentActivity)
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("HKHK","toRemvoe " + adapter.getData().size());
                        toRemoves.addAll(adapter.getData());
                        _execDelete_qty();
                    }
                }).setNegativeButton("Cancel", null)
                .create();
        // ADJUST_RESIZE makes the dialog shrink when the soft keyboard opens, instead of being
        // covered by it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton is only reliable once the dialog is shown, which is why the text size
                // is set in the show listener.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(30);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(30);
            }
        });

        dialog.show();
        // AlertDialog can set these flags when its content holds no text-input view, which keeps
        // the soft keyboard away. Clearing them after show() lets input fields in the rows open
        // the keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }
    /**
     * Finds the line that directly follows oi and matches its PLU's mealCount. Example: oi at
     * itemIndex 4 whose PLU has mealCount 77 returns the line at itemIndex 5 with itemID 77. It
     * returns null when there is no PLU, when mealCount is 0, when orderitems is null, or when no
     * line matches.
     */
    public Orderitem getCup(Orderitem oi){
            Order current = ePOSApplication.getCurrentOrder();
        PLU plu = DataSource.getItem(oi.itemID);
            if(plu != null && plu.mealCount > 0){
                    if(current.orderitems == null)
                        return null;
                    long nextIndex = oi.itemIndex + 1;
                    List<Orderitem> ois = current.orderitems;
                    for(int i=0; i<ois.size(); i++){
                            Orderitem noi = ois.get(i);
                            if(noi.itemIndex.longValue() == nextIndex && noi.itemID.longValue() == plu.mealCount){
                                    return noi;
                                }
                        }
                }
            return null;
        }

    /**
     * Returns the first line whose itemIndex equals parent_index, or null. It also returns null
     * whenever FORCE_VOID_PARENT is off, so no parent is voided then.
     */
    public Orderitem getBottle(long parent_index){
        if(!FORCE_VOID_PARENT)
            return null;
            Order current = ePOSApplication.getCurrentOrder();
            List<Orderitem> ois = current.orderitems;
            Orderitem select = null;
            for(int i=0; i<ois.size(); i++) {
                    Orderitem noi = ois.get(i);
                    if(noi.itemIndex.longValue() == parent_index){
                        select = noi;
                        break;
                        }
                }
            return select;
        }
}
