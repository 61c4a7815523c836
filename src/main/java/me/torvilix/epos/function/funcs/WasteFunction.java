/*
 * Records the current order's lines as a stock movement on the server and takes their quantities
 * out of stock. Under isHK2 the third code prints a stock status report instead, and the export
 * and logout are skipped. A held order is refused. Otherwise one Stock record with priced
 * StockItems is saved and queued, each line's quantity is subtracted through StockManager, and the
 * order is emptied.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import java.util.Date;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.WBOExportStockTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.report.StockStatusReport;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.ui.SecManager;
import me.torvilix.epos.ui.UIManager;

public class WasteFunction extends AbstractBaseFunction{

    @Override
    public void register(FunctionManager map) {
        map.registerFunction(new Integer(2100), this);
        map.registerFunction(new Integer(2101), this);
        map.registerFunction(new Integer(2102), this);
    }

    @Override
    public void execute(Button f, View button) {
try{
        // A non-server terminal only gets an alert. The wording depends on isHK2.
        if(!ePOSApplication.IS_SERVER){
            if(ePOSApplication.isHK2())
                UIManager.alertUI("Perform Stock Input On Server!", 2000);
            else
                UIManager.alertUI("Perform Wastage On Server!", 2000);
            return;
        }

        // Under isHK2, code 2102 prints a report and leaves the order untouched.
        if(ePOSApplication.isHK2() && f.itemLink == 2102){
            StockStatusReport ssr = new StockStatusReport();
            ssr.genReport();
            ssr.printReport();
            return;
        }

        Order current = ePOSApplication.getCurrentOrder();

        // An order with a database id is a held order and is rejected with an alert.
        if(current.id != null){
            UIManager.alertUI("Hold Order Not Allow To Waste", 5000);
            return;
        }

            Stock stock = new Stock();
            stock.id = SPIDUtils.getInstance().nextIDForTag(IDType.STOCK);
            // An HKD currency names every record "Stock Qty Input". Otherwise code 2101 gives 2101
            // - 2100 + 1 = 2, so the type is "WASTE2".
            if(ePOSApplication.currency.getCode().startsWith("HKD")){
                stock.type="Stock Qty Input";
            }else{
                stock.type="WASTE"+(f.itemLink-2100+1);
            }
            stock.shopID=ePOSApplication.SHOPID;
            stock.takeByName=ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
            stock.approvedByID = stock.takeByID=ePOSApplication.employee.recordID;
            stock.approvedByName=stock.takeByName;
            if(SecManager.approvedBy != null) {
                stock.approvedByID = SecManager.approvedBy.recordID;
                stock.approvedByName = SecManager.approvedBy.FirstName + " " + SecManager.approvedBy.LastName;
            }
            stock.termID = ePOSApplication.termID;
            stock.takeTime = new Date();
            // The record is saved even when the order has no lines, so an empty order still
            // produces an empty stock record and job.
            DAO.getInstance().getDao(Stock.class).createOrUpdate(stock);
            for(int i=0;i< current.orderitems.size();i++){
                Orderitem oi = current.orderitems.get(i);
                StockItem si = new StockItem();
                si.id = SPIDUtils.getInstance().nextIDForTag(IDType.STOCKTAKE_ITEM);
                si.stockID = stock.id;
                si.itemID = oi.itemID;
                si.itemName = oi.name;
                si.itemQty = oi.qty;

                // Each item keeps the order line's price.
                si.price = oi.price;
                stock.stockItems.add(si);
                DAO.getInstance().getDao(StockItem.class).createOrUpdate(si);
                if(oi.id != null){
                    DAO.getInstance().getDao(Orderitem.class).deleteById(oi.id);
                }

            }
            HardwareManager.getHM(ePOSApplication.context).addJob(stock);

            // The export task runs only when isHK2 is false.
            if(!ePOSApplication.isHK2())
                new WBOExportStockTask(stock).execute();

        List<Orderitem> ois = current.orderitems;
            for(int i=0; i< ois.size(); i++){
                Orderitem oi = ois.get(i);
                // The quantity is negated. Example: a line with qty 3 changes stock by -3.0.
                StockManager.getInstance().updateQty(oi.itemID.longValue(), oi.qty * -1.0, true);
            }
            current.orderitems.clear();
            if(current.id != null){
                current.closeZeroOrder(ePOSApplication.employee);
                DAO.getInstance().getDao(Order.class).createOrUpdate(current);
            }

        // The user stays logged in under isHK2.
        if(!ePOSApplication.isHK2())
            ePOSApplication.logout();
        }catch(Exception e){
            e.printStackTrace();
        }

    }


}
