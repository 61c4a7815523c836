/*
 * Turns every line of the current order into wastage on the server. It writes one Stock record
 * typed by the pressed code, with a zero-priced StockItem per line, and deletes the saved order
 * lines. The record is queued on the hardware manager and sent by an export task. The order is
 * then emptied, a held order is closed at zero, and the user is logged out. An empty order does
 * nothing.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import java.util.Date;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.WBOExportWastageTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.SecManager;
import me.torvilix.epos.ui.UIManager;

public class WastageTypeFunction extends AbstractBaseFunction{

    @Override
    public void register(FunctionManager map) {
        // The bounds are inclusive, so ten codes map onto WASTE1 to WASTE10.
        for(int i=2111; i<= 2120; i++){
            map.registerFunction(new Integer(i), this);
        }
    }

    @Override
    public void execute(Button f, View button) {

        if(!ePOSApplication.IS_SERVER){
            UIManager.alertUI("Perform Wastage On Server!", 2000);
            return;
        }

        int btnIndex = f.itemLink;
        Order current = ePOSApplication.getCurrentOrder();

        // An empty order does nothing and shows no alert.
        if(current.orderitems.size() >0){
            try {
                Stock stock = new Stock();
                stock.id = SPIDUtils.getInstance().nextIDForTag(IDType.STOCK);
                // Example: itemLink 2113 gives 2113 - 2111 + 1 = 3, so the type is "WASTE3".
                stock.type="WASTE"+(f.itemLink-2111+1);
                stock.shopID=ePOSApplication.SHOPID;
                stock.takeByName=ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
                // Both IDs first take the employee's recordID. The approver fields are overwritten
                // only when SecManager.approvedBy is set.
                stock.approvedByID = stock.takeByID=ePOSApplication.employee.recordID;
                stock.approvedByName=stock.takeByName;
                if(SecManager.approvedBy != null) {
                    stock.approvedByID = SecManager.approvedBy.recordID;
                    stock.approvedByName = SecManager.approvedBy.FirstName + " " + SecManager.approvedBy.LastName;
                }
                stock.termID = ePOSApplication.termID;
                stock.takeTime = new Date();
                DAO.getInstance().getDao(Stock.class).createOrUpdate(stock);
                for(int i=0;i<current.orderitems.size();i++){
                    Orderitem oi = current.orderitems.get(i);
                    StockItem si = new StockItem();
                    // IDs come from the stock-take item counter, so items created within one
                    // millisecond do not share an ID.
                    si.id = SPIDUtils.getInstance().nextIDForTag(IDType.STOCKTAKE_ITEM);
                    // The stock row is written first, and each item carries its id in stockID.
                    si.stockID = stock.id;
                    si.itemID = oi.itemID;
                    si.itemName = oi.name;
                    si.itemQty = oi.qty;

                    // Wastage items are stored with price 0, not the line's price.
                    si.price = 0.0;
                    stock.stockItems.add(si);
                    DAO.getInstance().getDao(StockItem.class).createOrUpdate(si);
                    // Only saved lines have an id to delete; unsaved lines exist only in memory
                    // and go when the list is cleared.
                    if(oi.id != null){
                        DAO.getInstance().getDao(Orderitem.class).deleteById(oi.id);
                    }

                }

                HardwareManager.getHM(ePOSApplication.context).addJob(stock);
                new WBOExportWastageTask(stock).execute();

                current.orderitems.clear();
                // Only a held order with a database id is closed at zero and saved again.
                if(current.id != null){
                    current.closeZeroOrder(ePOSApplication.employee);
                    DAO.getInstance().getDao(Order.class).createOrUpdate(current);
                }

                // An exception at any earlier step skips the remaining steps, including clearing
                // the order and the logout.
                ePOSApplication.logout();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }


}
