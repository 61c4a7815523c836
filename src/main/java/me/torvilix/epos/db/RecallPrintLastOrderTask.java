/*
 * Reprints the most recently created order. In the background it finds the highest id in
 * ordermain, loads that order from the local ORMLite database and attaches its items, taxes,
 * tickets, tenders, financials and void logs. Back on the UI thread it stores the order as
 * ePOSApplication.lastOrder and marks it as a reprint. It then either blocks the print with an
 * alert while a fiscal update is pending, or sends the order to the Clover printer, to the TPV
 * printer, or to the generic print queue. The order field links the two phases: it is written in
 * doInBackground and read only in onPostExecute.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.clover.CloverUtils;
import me.torvilix.epos.hardware.clover.CreditCardService4CloverNative;
import me.torvilix.epos.hardware.igtpv.CreditCardService4TPV;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.CloverTicket;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RecallPrintLastOrderTask extends AsyncTask<Void, Integer, Boolean> {


    /**
     * Activity handed to HardwareManager on the generic print path; the Clover path uses the
     * application context instead.
     */
    private ScreenShowActivity context;
    /**
     * Forwarded to ToPrint, which makes the generic path print a gift receipt.
     */
    boolean isGift = false;

    public RecallPrintLastOrderTask(ScreenShowActivity context, boolean isGift) {

        this.context = context;
        this.isGift = isGift;
    }

    @Override
    protected void onPreExecute() {
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Dao<Order, Long> dao = DAO.getInstance().getDao(Order.class);
            // The raw query reads MAX(id) as a LONG. On an empty table the result is null, and the
            // cast to long throws, which ends in the catch and returns false.
            Object[] resultArray =
                    dao.queryRaw("select MAX(id) from ordermain", new DataType[] {DataType.LONG}).getFirstResult();
            long orderId = (long) resultArray[0];
            Log.e("FTRUST","print order ID " + orderId);
            // An id of zero or below is treated as no order to print.
            if(orderId>0 ){
                order = dao.queryForId(orderId);
                order.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
                order.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", order.id);
                order.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", order.id);
                // voids gets a new list, while payVoids, orderTenders and orderFinancials are
                // added to the lists the loaded Order already holds.
                order.voids = new ArrayList<OrderVoidLog>();
                List<OrderTender> ots = DAO.getInstance().getDao(OrderTender.class).queryForEq("orderid", order.id);
                List<OrderFinancial> ofs = DAO.getInstance().getDao(OrderFinancial.class).queryForEq("orderid", order.id);
                List<OrderVoidLog> ol = DAO.getInstance().getDao(OrderVoidLog.class).queryForEq("orderid", order.id);
                List<OrderPayVoidLog> pv = DAO.getInstance().getDao(OrderPayVoidLog.class).queryForEq("orderid", order.id);
                if(pv!=null){
                    order.payVoids.addAll(pv);
                }
                if(ol!=null){
                    order.voids.addAll(ol);
                }

                // Tender and financial rows are paired by index, so ofs must have at least as many
                // rows as ots or get(i) throws and the task returns false. A tender row is kept
                // only when isTender is true, a financial row only when it is false.
                for(int i=0;i<ots.size();i++) {
                    OrderTender ot = ots.get(i);
                    if(ot.isTender) {
                        order.orderTenders.add(ot);
                    }
                    OrderFinancial of = ofs.get(i);
                    if(!of.isTender) {
                        order.orderFinancials.add(of);
                    }
                }
                return true;
            }else{
                return false;
            }

        } catch (Exception e) {
            Log.e("FTRUST","error reprint " + e.getMessage());
            DAO.getInstance().rebuild();
            return false;
        }
    }

    /**
     * Set only in doInBackground; AsyncTask makes it visible to onPostExecute on the UI thread.
     */
    Order order;

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if (succeed) {
            // lastOrder and the reprint flag are set before the fiscal check, so they are updated
            // even when the print is then blocked.
            ePOSApplication.lastOrder = order;
            order.isReprint = true;
            // A response that starts with "FTSTATE", or is empty, means fiscal signing is still
            // pending; a null response does not block the reprint.
            if(ePOSApplication.isFiskalTrust && order.response!=null && (order.response.startsWith("FTSTATE") || order.response.length()==0)) {
                VibrateUtil.vibrate(400);
                Alerter.create(ePOSApplication.currentActivity)
                    .setTitle("Fiscal update pending,please try later")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
                return;
            }
            if (CloverUtils.isCLOVERPrinter()) {
                // The card service is started first when none is current, because this printer
                // path goes through the card terminal's hardware.
                if (CreditcardManager.getCM().currentCS == null) {
                    CreditCardService4CloverNative.getInstance().init(null);
                }
                HardwareManager.getHM(ePOSApplication.context).addJob(CloverTicket.getToPrint(order));
            } else if (NCSUtils.isTPVPrinter()) {
                if (CreditcardManager.getCM().currentCS == null) {
                    CreditCardService4TPV.getInstance().init(null);
                }
                CreditCardService4TPV.getInstance().printOrder(order);
            } else {
                HardwareManager.getHM(context).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE, isGift));
            }
        }

    }
}
