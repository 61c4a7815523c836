/*
 * Links the till to a Fortress voucher server through the FTAPI proxy. Every network call runs
 * synchronously on one single-thread executor, so jobs run in submission order; registerTill is
 * queued in the constructor and sets POS_ID before any later job reads it. txBalance fetches a
 * card's vouchers, then on the UI thread handleVoucher applies each one, either to the most
 * expensive eligible item (discount 2100) or as an order-level financial. The 2100 path stores the
 * voucher details gzipped in the item's itemType. When an order closes, each flagged item is
 * redeemed by unzipping those details again. Failures are logged, and some are shown as alerts.
 */
package me.torvilix.epos.connect.fortress;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.connect.fortress.data.BalanceRequest;
import me.torvilix.epos.connect.fortress.data.BalanceResponse;
import me.torvilix.epos.connect.fortress.data.DebtRequest;
import me.torvilix.epos.connect.fortress.data.RedeemVoucherItem;
import me.torvilix.epos.connect.fortress.data.RegisterTillRequest;
import me.torvilix.epos.connect.fortress.data.RegisterTillResponse;
import me.torvilix.epos.connect.fortress.data.TDetails;
import me.torvilix.epos.connect.fortress.data.THeader;
import me.torvilix.epos.connect.fortress.data.VoucherDetail;
import me.torvilix.epos.connect.fortress.data.VoucherList;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.event.OrderCloseEvent;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.utils.ZipString;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class FortressManagerC1 {
    public CardReader cardReader;
    /**
     * Written by registerTill on the executor thread and sent as tillCode in balance requests;
     * empty until that job runs.
     */
    public String TILL_ID="";
    /**
     * Stays 0 until a registration response is parsed, so requests queued after a failed
     * registration carry POS_ID 0.
     */
    public int POS_ID=0;
    Discount itemDiscount = null;
    /**
     * SimpleDateFormat is not thread-safe; here it is only used inside executor jobs, which never
     * run at the same time.
     */
    DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat DF2 = new SimpleDateFormat("HH:mm:ss");
    /**
     * Filled only by parseConfig with value4 of matching fortress Config rows.
     */
    private final List<String> plus = new ArrayList<>();
    Discount orderDiscount = null;



    private static FortressManagerC1 instance;
    private FTAPI mApi = null;
    /**
     * One worker thread, so registration, balance, debit and redeem requests never overlap and run
     * in the order they were submitted.
     */
    ExecutorService mExecutorService;

    public static FortressManagerC1 getInstance(){
        if(instance==null){
            instance = new FortressManagerC1();
        }
        return instance;
    }

    /**
     * The executor must exist before registerTill submits to it. EventBus registration comes last,
     * so if any earlier step throws, the catch skips it and order-close events never reach this
     * object.
     */
    public FortressManagerC1(){
        try{
            mExecutorService = Executors.newSingleThreadExecutor();
            mApi = FTApiHelper.getInstance().createService(FTAPI.class);
            // Looks up discount record 52 by id; the log shows null if it is absent.
            orderDiscount = (Discount) DAO.getInstance().getDao(Discount.class).queryForId(52L);
            Log.e("HKHK", "discount "+(orderDiscount!=null?orderDiscount.Name:null));
            cardReader = new CardReader();
            registerTill();
            EventBus.getDefault().register(this);
        }catch(Exception e){
            Log.e("HKHK", "error init " + e.getMessage());
        }
    }
    /**
     * Keeps value4 of every Config row whose value1 is fortress and whose value2 matches the store
     * number, ignoring case. Any exception, such as a null value2, ends the loop silently and
     * leaves plus partly filled.
     */
    private void parseConfig() {
        try {
            List<Config> configs = DAO.getInstance().getDao(Config.class).queryForEq("value1", "fortress");

            for (int i = 0; i < configs.size(); i++) {
                Config config = configs.get(i);
                String plu = config.value2;
                String type = config.value4;

                if(plu.equalsIgnoreCase(ePOSApplication.WBO_STORE_NUMBER)){
                    this.plus.add(type);
                }

            }
        } catch (Exception e) {

        }
    }
    /**
     * Returns a new map on each call, so callers cannot affect each other's headers.
     */
    public Map<String, String> addCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * With the default EventBus thread mode this runs on the posting thread; it only queues work,
     * so closing the order is not held up by the network.
     */
    @Subscribe
    public void onOrderClose(OrderCloseEvent event) {
        Log.e("HKHK", "close order event fired for fortress");
        checkVoucherUsed(event.getOrder());
    }

    /**
     * Submits one redemption job per item flagged STATUS_VOUCHER_DISC, so an order with two
     * flagged items sends two REDEEMVOUCHER requests.
     */
    public void  checkVoucherUsed(Order order) {
        List<Orderitem> items=order.orderitems;
        for(int i=0;i<items.size();i++) {
            Orderitem item=items.get(i);
            if (item.checkStatus(Orderitem.STATUS_VOUCHER_DISC)) {
                debitMostExpensiveItem(item);
            }
        }
    }

    public void registerTill(){
        mExecutorService.submit(new Runnable(){
            public void run(){
                Log.e("HKHK", "job submited");
                RegisterTillRequest rt = new RegisterTillRequest();
                // For example site SITE, store 12 and terminal 3 give SITE-12-3; the same value
                // becomes TILL_ID for later balance requests.
                String tid = ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID;
                rt.TillIdentifier = tid;
                TILL_ID = tid;
                rt.TillCategory = "ACME";
                rt.TillDescription = "EPOS";
                rt.TillSubCategory="FORTRESS";
                // A new random id is generated for each registration call.
                rt.UniqID = UUID.randomUUID().toString();
                try{
                    String txt = JSON.toJSONString(rt);
                    try{
                        Log.e("HKHK", "send "+txt);
                        Call<String> c = mApi.registerUpdateTill(addCustomHeaders(), txt);

                        retrofit2.Response<String> response = c.execute();
                        Log.e("HKHK", "result "+response+" "+response.body());
                        RegisterTillResponse obj = JSON.parseObject(response.body(), RegisterTillResponse.class);
                        Log.e("HKHK", "result resiter response "+JSON.toJSONString(obj));
                        // If tillPosID cannot be converted, the catch below logs it and POS_ID
                        // keeps its earlier value.
                        POS_ID = Integer.valueOf(obj.tillPosID);
                    }catch (Exception exception){
                        Log.e("HKHK", "register error "+exception.getMessage());
                    }
                }catch(Exception e){
                    Log.e("HKHK", "ft error"+e.getMessage());
                }
            }
        });
    }

    /**
     * Rebuilds the voucher that handle2100 stored in the item and sends it as a one-quantity
     * redemption. If itemType cannot be decoded, getVoucherDetail returns null, reading
     * mediaIdentifier throws, and the outer catch shows the failure alert.
     */
    public void debitMostExpensiveItem(final Orderitem orderitem) {
        mExecutorService.submit(new Runnable(){
            public void run() {
                try {
                    DebtRequest dr = new DebtRequest();
                    VoucherDetail voucherDetail = getVoucherDetail(orderitem.itemType);
                    dr.action = "REDEEMVOUCHER";
                    dr.tillCode = "Acme Till";
                    dr.pOSID = POS_ID;
                    dr.memberID = null;
                    dr.mediaIdentifier = voucherDetail.mediaIdentifier;
                    dr.aCN = 0;
                    dr.mediaType = 1;
                    dr.amount = 0;
                    dr.operatorLogin = "acme";
                    dr.transRef = "" + orderitem.order.id;
                    dr.transDescriptionID = 0l;
                    dr.transDescription = "REDEEM";
                    dr.tDetails = null;
                    dr.tRedeemedVoucher = new ArrayList<>();
                    RedeemVoucherItem item = new RedeemVoucherItem();

                    ObjectUtils.fieldCopy(voucherDetail, item);
                    item.quantity = 1;
                    dr.tRedeemedVoucher.add(item);
                    String txt = JSON.toJSONString(dr);

                    try{
                        Call<String> c = mApi.transact(addCustomHeaders(), txt);
                        retrofit2.Response<String> response = c.execute();
                        Log.e("HKHK", "result "+response+" "+response.body());

                        PLU set = ePOSApplication.plu;
                        BalanceResponse redeemResponse = JSON.parseObject(response.body(), BalanceResponse.class);
                        // A nonzero errorNumber means the server rejected the redemption, and its
                        // own text is shown.
                        if(redeemResponse.errorNumber!=0){
                            UIManager.alertUI(redeemResponse.errorDesc, 5000);
                        }
                    }catch (Exception exception){
                        Log.e("HKHK", "register error "+exception.getMessage());
                        UIManager.alertUI("Voucher redeem failed", 5000);
                    }
                }catch(Exception e){
                    Log.e("HKHK", "ft error"+e.getMessage());
                    UIManager.alertUI("Voucher redeem failed", 5000);
                }
            }
        });

    }

    /**
     * Sends a DEBIT transaction in which only transRef, SupplierTransactionID and the date come
     * from the order; the media identifier, amount 200 and header price values are constants.
     * Errors are only logged, with no alert.
     */
    public void debitOrder(final Order order) {
        mExecutorService.submit(new Runnable(){
            public void run() {
                try {

                    DebtRequest dr = new DebtRequest();

                    dr.action = "DEBIT";
                    dr.tillCode = "Acme Till";
                    dr.pOSID = POS_ID;
                    dr.mediaIdentifier = "1EFFFAAD082825B285";
                    dr.aCN = 0;
                    dr.mediaType = 2;
                    dr.amount = 200;
                    dr.operatorLogin = "acme";
                    dr.transRef = "" + order.id;
                    dr.transDescriptionID = (System.currentTimeMillis());
                    dr.transDescription = "Testing";
                    dr.uniqID = (System.currentTimeMillis());
                    TDetails details = new TDetails();
                    details.tHeader = new THeader();
                    details.tItems = new ArrayList<>();
                    details.tHeader.SupplierTransactionID = "" + order.id;
                    details.tHeader.SourceSystemID = "A";
                    details.tHeader.SourceRecordType = "Stadium";
                    details.tHeader.SourceTillIdentifier = ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID;
                    // Only the date part of closeTime is sent; a failure here is caught by the
                    // outer catch and only logged.
                    details.tHeader.TransactionDateTime = DF.format(order.closeTime);
                    details.tHeader.TransactionPrice = 2f;
                    details.tHeader.TransactionVATValue = 0;
                    details.tHeader.TransactionTotalPrice = 2;
                    details.tHeader.TransactionMargin = 2;
                    details.tHeader.TransactionDiscountValue = 0f;

                    details.tHeader.SourceCustomerID = "";
                    details.tHeader.Agent = "acme";
                    details.tHeader.SaleLocation = ePOSApplication.WBO_SITE_NAME;
                    dr.tDetails = details;

                    String txt = JSON.toJSONString(dr);

                    try{
                        Call<String> c = mApi.transact(addCustomHeaders(), txt);
                        retrofit2.Response<String> response = c.execute();
                        Log.e("HKHK", "result "+response+" "+response.body());
                    }catch (Exception exception){
                        Log.e("HKHK", "register error "+exception.getMessage());
                    }
                }catch(Exception e){
                    Log.e("HKHK", "ft error"+e.getMessage());
                }
            }
        });


    }

    public void txBalance(final String mediaIdentifier){
        // Progress is shown on the calling thread before the job is queued. It is hidden when a
        // response is handled or the inner catch runs, but not when the outer catch runs.
        UIManager.showProgressTextInUI("Processing...");
        mExecutorService.submit(new Runnable(){
            public void run() {
                final BalanceRequest balanceRequest = new BalanceRequest();
                balanceRequest.action = "BALANCE";
                balanceRequest.tillCode = TILL_ID;
                balanceRequest.pOSID = POS_ID;

                balanceRequest.mediaIdentifier = mediaIdentifier;
                balanceRequest.aCN = 0;
                balanceRequest.mediaType = 1;
                balanceRequest.amount = 0;
                balanceRequest.operatorLogin = "ACME";
                balanceRequest.transDescriptionID = 0;
                balanceRequest.uniqID = System.currentTimeMillis();

                try{
                    String j = JSON.toJSONString(balanceRequest);
                    try{
                        Log.e("HKHK", "balance request "+j);
                        Call<String> c = mApi.transact(addCustomHeaders(), j);

                        retrofit2.Response<String> response = c.execute();
                        Log.e("HKHK", "result "+response+" "+response.body());
                        // Any failure to get or parse a body, including a null result, ends in the
                        // inner catch, which hides progress and shows an alert.
                        final BalanceResponse balanceResponse = JSON.parseObject(response.body(), BalanceResponse.class);

                        PLU plu = ePOSApplication.plu;
                        UIManager.hideProgressTextInUI();
                        if(balanceResponse.errorNumber!=0){
                            UIManager.alertUI(balanceResponse.errorDesc, 5000);
                        }else{
                            final List<VoucherList> list = balanceResponse.voucherList;
                            // handleVoucher changes the current order's items, so it runs on the
                            // UI thread; its exceptions are only logged there.
                            UIManager.runUI(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        handleVoucher(balanceRequest, balanceResponse, list);
                                        Log.e("HKHK","add discount");
                                    }catch (Exception e){
                                       Log.e("HKHK", "error is "+e.getMessage());
                                    }

                                }
                            });
                            Log.e("HKHK", "reconstruct "+JSON.toJSONString(balanceResponse));
                        }
                    }catch (Exception exception){
                        Log.e("HKHK", "register error " + exception.getMessage());
                        UIManager.hideProgressTextInUI();
                        UIManager.alertUI("Balance request failed", 5000);
                    }
                }catch(Exception e){
                    Log.e("HKHK", "ft error" + e.getMessage());
                }
            }
        });
    }

    /**
     * A null list alerts No Voucher, while an empty list still shows the dialog and posts an
     * update event. Vouchers are applied in list order, and the UI refresh is posted once after
     * all of them.
     */
    public void handleVoucher(BalanceRequest balanceRequest, BalanceResponse balanceResponse, List<VoucherList> list) {
        if(list!=null) {
            UIManager.showItems("Vouchers", list);
            for (int i = 0; i < list.size(); i++) {
                addOIDisc52(balanceRequest, balanceResponse, list.get(i));
            }
            EventBus.getDefault().post(new OrderUIUpdateEvent());
        }else {
            UIManager.alert("No Voucher!", 5000);
        }

    }

    /**
     * Clears discount fields on every current item carrying this discount's id and recomputes each
     * line total.
     */
    private void removeItemDiscount(Discount discount) {
        List<Orderitem> orderitems=ePOSApplication.getCurrentOrder().orderitems;
        for(int i=0;i<orderitems.size();i++) {
            Orderitem orderitem=orderitems.get(i);
            if(orderitem.discID==discount.recordID.longValue()) {
                orderitem.discID=0;
                orderitem.discAmount=0d;
                orderitem.discName="";
                orderitem.updateLineTotal();
            }
        }

    }

    /**
     * Reverses the encoding from handle2100: gunzip the string, then parse the JSON. Any failure,
     * such as an itemType that was never zipped, is printed and gives null.
     */
    public VoucherDetail getVoucherDetail(String itemType) {
        try {
            String zip = ZipString.ungzip(itemType);
            return JSON.parseObject(zip, VoucherDetail.class);
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void addOIDisc52(BalanceRequest balanceRequest, BalanceResponse balanceResponse, VoucherList voucher) {
        if(voucher==null)
            return;
        // The voucher's product code is used as the discount record id. If that conversion throws,
        // the exception reaches the UI runnable in txBalance, which logs it and skips the
        // remaining vouchers and the update event.
        Discount discount = DataSource.getDiscount(new Long(voucher.productCode));
        if(discount!=null) {
            // Record 2100 discounts one item; every other known record becomes an order-level
            // financial.
            if(discount.recordID.longValue()==2100) {
                // discount applied to the most expensive eligible item
                handle2100(discount, balanceRequest, balanceResponse, voucher);
                return ;
            }
            addOrderDiscount(discount);
        } else {
            UIManager.alert("Discount not found!", 5000);
        }
    }

    /**
     * Only items whose PLU has prefixIsPrice are considered. If one already has this discount from
     * the same card, it returns without change, so scanning a card twice does not discount twice.
     * Items holding this discount from another card are skipped as candidates. The strict
     * comparison keeps the earliest of equal totals: line totals 5, 8, 8 pick the second item.
     */
    private void handle2100(Discount discount, BalanceRequest balanceRequest, BalanceResponse balanceResponse, VoucherList voucher) {
        List<Orderitem> orderitems=ePOSApplication.getCurrentOrder().orderitems;
        Orderitem targetItem=null;
        for(int i=0;i<orderitems.size();i++) {
            Orderitem orderitem=orderitems.get(i);
            PLU pLU=DataSource.getItem(orderitem.itemID);
            if(pLU!=null && pLU.prefixIsPrice) {
                if(orderitem.discID==discount.recordID.longValue()) {
                    //already redeem this voucher
                    VoucherDetail vd = getVoucherDetail(orderitem.itemType);
                    if(vd!=null && vd.mediaIdentifier!=null
                            && vd.mediaIdentifier.equalsIgnoreCase(balanceRequest.mediaIdentifier ))
                        return ;
                } else {
                    // Recomputed first so the comparison uses the item's current quantity and
                    // price.
                    orderitem.updateLineTotal();
                    if(targetItem==null) {
                        targetItem=orderitem;
                    } else {
                        if(targetItem.linetotal<orderitem.linetotal) {
                            targetItem=orderitem;
                        }
                    }
                }
            }
        }
        if(targetItem!=null) {
            targetItem.discID=discount.recordID;
            targetItem.discName=discount.Name;
            targetItem.remark=balanceResponse.memberID;
            VoucherDetail vd=new VoucherDetail();
            ObjectUtils.fieldCopy(voucher,  vd);
            vd.mediaIdentifier=balanceRequest.mediaIdentifier;
            // Stores the voucher details with the card's media identifier, gzipped, so that
            // redemption at order close can rebuild them.
            targetItem.itemType=ZipString.gzip(JSON.toJSONString(vd));
            // Amount is a percentage and the result is negative: quantity 2, price 4.5 and Amount
            // 50 give 2*4.5*50/100*-1 = -4.5 before BeeScale.getValue.
            targetItem.discAmount=BeeScale.getValue(targetItem.qty*targetItem.price*discount.Amount/100d*-1d);
            // This flag is what checkVoucherUsed looks for when the order closes.
            targetItem.setStatus(Orderitem.STATUS_VOUCHER_DISC, true);
            targetItem.updateLineTotal();
        }
    }


    /**
     * Adds a non-tender Fortress financial whose value is the discount amount and whose name
     * carries the truncated percent, so Staff with Amount 12.5 becomes Staff 12%. total starts at
     * 0 and is set by calcTotal. The entry is appended before the employee fields are read, so if
     * that read throws it stays on the order without calcTotal having run.
     */
    public void addOrderDiscount(Discount itemDiscount) {
        try {
            Order order = ePOSApplication.getCurrentOrder();
            OrderFinancial of = new OrderFinancial();
            of.reportGroup = of.payID = itemDiscount.recordID;
            of.value = itemDiscount.Amount;
            of.name = itemDiscount.Name;
            of.isTender = false;
            of.isPercent = itemDiscount.Percent;
            of.orderTime = new Date();
            of.termID = ePOSApplication.termID;
            of.type = OrderFinancial.FINANCIAL_FORTRESS;
            of.order = order;
            of.value = itemDiscount.Amount;
            of.name = itemDiscount.Name + " " + itemDiscount.Amount.intValue() + "%";
            if (order.orderFinancials == null)
                order.orderFinancials = new ArrayList<>();
            of.total = 0d;
            order.orderFinancials.add(of);
            of.employee_id = ePOSApplication.employee.recordID;
            of.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
            of.orderTime = new Date();
            of.vendor = "FORTRESS";
            of.calcTotal(order);
        }catch(Exception e){
            Log.e("HKHK", "add discount error "+e.getMessage());
        }
        Log.e("HKHK", "discunt added");
    }

    public void readNFC() {

    }

    private void getRemark() {
    }
}
