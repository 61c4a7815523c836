/*
 * Turns an Order into a sale or refund signing request and stores the signing outcome back on the
 * order row. buildRequest takes the base request, then buildSale sets the receipt case from the
 * sign of the order total. It adds one charge item per order line, one voucher pay item per
 * financial entry and one cash or card pay item per tender. handleResponse reads the finished
 * JobQueue and writes either the raw result or an "FTSTATE:" code into ordermain.response.
 */
package me.torvilix.epos.connect.fiskaltrust.it.handler;

import android.util.Log;

import java.util.List;

import me.torvilix.epos.connect.fiskaltrust.data.ChargeItem;
import me.torvilix.epos.connect.fiskaltrust.data.FtSaleRequest;
import me.torvilix.epos.connect.fiskaltrust.data.PayItem;
import me.torvilix.epos.connect.fiskaltrust.it.ITReceiptCase;
import me.torvilix.epos.connect.fiskaltrust.it.RequestMode;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;

public class SaleSignHandler extends AbstractSignHandler{

    @Override
    public int handleResponse(JobQueue req)  {
        try {
            String value = "";
            // NOCOMM is checked first. Any other result code counts as success only when it ends
            // in "0000"; otherwise the code itself is stored with an FTSTATE: prefix.
            if (req.resultCode.equalsIgnoreCase("NOCOMM")) {
                value = "FTSTATE:" + "NOCOMM";
            }else{
                getFtState(req.result);
                if (req.resultCode.endsWith("0000"))
                    value = req.result;
                else {
                    value = "FTSTATE:" + req.resultCode;
                    Log.e("FTRUST", "Sign failed " + "");
                }
            }
            // The row is written on success, or on a failed job whose retry is at most 2. A
            // failure with retry 3 or more leaves the earlier response in place.
            if (req.status == JobQueue.STATUS_SUCCESS ||
                    (req.status == JobQueue.STATUS_FAILED && req.retry <= 2)) {
                // The row id comes from the job's requestID, and only the response text is bound
                // as a parameter.
                String sql = "UPDATE ordermain  SET response = ? WHERE id = " + req.requestID;
                Log.e("FTRUST", "sale sql " + sql);
                DAO.getInstance().getDao(Order.class).executeRaw(sql, String.valueOf(value));
            }
        }catch (Exception e) {
            // Errors are logged and dropped, and the method returns 0 on every path.
            Log.e("FTRUST", "sign sale failed "+e.toString());
        }
        return 0;
    }

    @Override
    public FtSaleRequest buildRequest(Order order) {
        FtSaleRequest request = super.buildRequest(order);
        buildSale(request, order);
        return request;
    }

    @Override
    public int getMode() {
        return RequestMode.MODE_SALE;
    }

    public void buildSale(FtSaleRequest request, Order order) {
        // A negative order total switches the whole receipt to the refund case; zero or positive
        // stays a payment.
        long mode = ITReceiptCase.TAKEAWAY_PAYMENT;
        if(order.orderTotal.doubleValue() < 0 ) {
            mode = ITReceiptCase.TAKEAWAY_PAYMENT_REFUND;
        }

        request.ftReceiptCase = mode;
        request.cbReceiptReference = order.id+ "";

        List<Orderitem> orderitemList =  order.orderitems;
        for (int i = 0; i < orderitemList.size(); i++) {
            Orderitem temp = orderitemList.get(i);
            long itemMode = ITReceiptCase.CHARGE_ITEM_CASE_VAT_10;
            // Each line's case follows that line's own sign, so a negative line on a positive
            // order is still sent as a refund item.
            if (temp.linetotal.doubleValue() >= 0)
                itemMode = ITReceiptCase.CHARGE_ITEM_CASE_VAT_10;
            else
                itemMode = ITReceiptCase.REFUND_CHARGE_ITEM_CASE_VAT_10;

            ChargeItem chargeItem = new ChargeItem();
            chargeItem.Quantity = temp.qty;
            chargeItem.Description = temp.name;
            chargeItem.Amount = replaceZero(BeeScale.getValue(temp.linetotal.doubleValue()));
            // VAT is treated as included at 10%, taken as linetotal × 10 / 110 before
            // BeeScale.getValue. A line of 11.00 gives 1.00 VAT and net 10.00.
            chargeItem.VATAmount = replaceZero(BeeScale.getValue((temp.linetotal * 10.0) / 110.0));
            chargeItem.VATRate = temp.vat;
            // VATRate is set to 10 whatever the item's vat is, in line with the fixed 10/110 split
            // above.
            chargeItem.VATRate = 10;
            chargeItem.ftChargeItemCase = itemMode;
            // NetAmount subtracts the VATAmount after replaceZero, so a line whose VAT comes out
            // as 0 is reduced by 0.001.
            chargeItem.ftChargeItemCaseData = "{\"NetAmount\":" + BeeScale.getValue(temp.linetotal - chargeItem.VATAmount) + "}";

            chargeItem.AccountNumber = "";
            chargeItem.CostCenter = "";
            chargeItem.ProductGroup = "";
            chargeItem.ProductNumber = temp.itemID+"";
            chargeItem.ProductBarcode = "";
            chargeItem.Unit = "PCS";
            // UnitPrice carries the whole line total, not the total divided by qty.
            chargeItem.UnitPrice = replaceZero(BeeScale.getValue(temp.linetotal));

            request.cbChargeItems.add(chargeItem);
        }

        List<OrderFinancial> orderFinancialList =  order.orderFinancials;

        for (int i = 0; i < orderFinancialList.size(); i++) {
            OrderFinancial temp =  orderFinancialList.get(i);
            PayItem payItem = new PayItem();
            payItem.Quantity = 1;
            payItem.Description = temp.name;
            // Financial entries are sent as voucher items with their total as is, without the
            // BeeScale.getValue applied to tenders below.
            payItem.Amount = temp.total;
            payItem.ftPayItemCase = ITReceiptCase.TAKEAWAY_PAYMENT_ITEM_VOUCHER;
            payItem.ftPayItemCaseData = "";
            payItem.AccountNumber = "";
            payItem.CostCenter = "";
            payItem.MoneyGroup = "";
            payItem.MoneyNumber = "";
            request.cbPayItems.add(payItem);
        }

        List<OrderTender> orderTenderList =  order.orderTenders;

        for (int i = 0; i < orderTenderList.size(); i++) {
            OrderTender temp =  orderTenderList.get(i);
            long payMode = ITReceiptCase.TAKEAWAY_PAYMENT_ITEM_CASH;
            // A tender whose name contains "CARD", in any letter case, becomes a card item; every
            // other tender is cash.
            if (temp.name.toUpperCase().contains("CARD")) {
                payMode = ITReceiptCase.TAKEAWAY_PAYMENT_ITEM_CARD;
            }
            // When getTotal() is negative, the card/cash choice is made again using the refund
            // cases.
            if (order.getTotal() < 0) {
                //Refund
                if (temp.name.toUpperCase().contains("CARD")) {
                    payMode = ITReceiptCase.TAKEAWAY_PAYMENT_REFUND_ITEM_CARD;
                } else
                    payMode = ITReceiptCase.TAKEAWAY_PAYMENT_REFUND_ITEM_CASH;
            }

            PayItem payItem = new PayItem();
            payItem.Quantity = 1;
            payItem.Description = temp.name;
            payItem.Amount = BeeScale.getValue(temp.total);
            payItem.ftPayItemCase = payMode;
            payItem.ftPayItemCaseData = "";
            payItem.AccountNumber = "";
            payItem.CostCenter = "";
            payItem.MoneyGroup = "";
            payItem.MoneyNumber = "";
            request.cbPayItems.add(payItem);
        }

    }

    /**
     * Maps an exact 0 to 0.001, so no charge Amount, VATAmount or UnitPrice is sent as zero. A
     * free item gets an Amount of 0.001.
     */
    private double replaceZero(double a) {
        if (a == 0) {
            return 0.001;
        }
        return a;
    }
}
