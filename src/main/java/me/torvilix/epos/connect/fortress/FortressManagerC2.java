/*
 * Connects the point-of-sale order flow to a remote loyalty service through a Retrofit API,
 * sending requests built as fastjson strings. One single-thread executor runs every network call
 * in the order it was queued. The till registration queued by the constructor therefore runs
 * before later balance, transaction-detail, redeem and debit jobs, and those jobs read the TILL_ID
 * and POS_ID it stores. A balance lookup for a scanned card adds either the member discount level
 * as an order-level financial or voucher discounts to the current order, on the UI thread. When an
 * order closes, an EventBus subscriber queues the order's transaction details and then one redeem
 * request per voucher-flagged line.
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
import me.torvilix.epos.connect.fortress.data.TOI;
import me.torvilix.epos.connect.fortress.data.TPayment;
import me.torvilix.epos.connect.fortress.data.VoucherDetail;
import me.torvilix.epos.connect.fortress.data.VoucherList;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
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

import retrofit2.Response;

/**
 * Singleton reached through getInstance, so the constructor's setup runs once, on first access.
 */
public class FortressManagerC2 {
    private static FortressManagerC2 instance;
    /**
     * Prefix written into order.vipID ahead of the card's media identifier. sendTxDetail only
     * sends orders whose vipID starts with it, and strips it off to get the identifier back.
     */
    public String FORTRESS_MEDIA_IDENTIFIER="FMI:";

    public FortressManagerC2(){
        try{
            // The executor must exist before registerTill queues its job. If any step here throws,
            // the catch only logs and the later steps are skipped. For example, a failing discount
            // lookup leaves cardReader null, the till unregistered and onOrderClose never
            // subscribed.
            mExecutorService = Executors.newSingleThreadExecutor();
            mApi     = FTApiHelper.getInstance().createService(FTAPI.class);
            // Discount record 52 is the shared object that txBalance reuses as the member
            // discount. If it is null, txBalance applies no member discount.
            orderDiscount = (Discount)DAO.getInstance().getDao(Discount.class).queryForId(52l);
            cardReader = new CardReader();
            // Only queues the registration, so TILL_ID and POS_ID keep their defaults until that
            // job finishes.
            registerTill();
            // Subscribes onOrderClose to order-close events.
            EventBus.getDefault().register(this);
        }catch (Exception e){
            Log.e("HKHK","error init "+e.getMessage());
        }
    }

    public static FortressManagerC2 getInstance(){
        // Created on the first call and kept for the rest of the process.
        if(instance == null) instance = new FortressManagerC2();
        return instance;
    }

    /**
     * Both are written by the registration job on the executor thread and read by later jobs on
     * that same thread. POS_ID stays 0 if registration fails.
     */
    public String TILL_ID="";
    public  int POS_ID = 0;

    // collects value4 of every "fortress" config row whose value2 matches this store number
    private void parseConfig(){
        try{
            // value2 is compared ignoring case. Any exception, such as a null value2, ends the
            // scan silently and keeps the rows already added.
            List<Config> configs = DAO.getInstance().getDao(Config.class).queryForEq("value1","fortress");
            for(int i=0;i<configs.size();i++){
                Config c = configs.get(i);
                String store = c.value2;
                String json = c.value4;
                if(store.equalsIgnoreCase(ePOSApplication.WBO_STORE_NUMBER)){
                    plus.add(json);
                }
            }
        }catch (Exception e){
        }
    }

    public CardReader cardReader;

    Discount orderDiscount = null;
    Discount itemDiscount = null;
    ExecutorService mExecutorService;

    /**
     * DF formats debitOrder's date and DDDF formats sendTxDetail's date and time. Both are used
     * only inside executor jobs, which run one at a time on one thread.
     */
    DateFormat DF  = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat DF2 = new SimpleDateFormat("HH:mm:ss");
    DateFormat DDDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private FTAPI mApi = null;
    /**
     * Holds the JSON strings that parseConfig collects for this store.
     */
    private final List<String> plus = new ArrayList<>();

    /**
     * Builds a fresh map on each call, passed with every API request so the body is sent as JSON.
     */
    private Map<String, String> addCustomHeaders() {

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        return headerMap;
    }


    /**
     * The transaction detail is queued before the redeems that checkVoucherUsed queues, so the
     * single-thread executor sends it first.
     */
    @Subscribe
    public void onOrderClose(OrderCloseEvent orderCloseEvent){
        Log.e("HKHK","close order event fired for fortress");
        sendTxDetail(orderCloseEvent.getOrder());
        checkVoucherUsed(orderCloseEvent.getOrder());
    }



    public void sendTxDetail(Order order){

        // Orders whose vipID addOrderDiscount never set are ignored. A vipID of exactly the
        // prefix, as set on the voucher path, still passes and yields an empty media identifier.
        if(order.vipID==null || !order.getVipID().startsWith(this.FORTRESS_MEDIA_IDENTIFIER)) return;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String orderid = "";
                    // An order with no id yet gets the current time in milliseconds as its
                    // transaction reference.
                    if(order.id==null){
                        orderid = ""+System.currentTimeMillis();
                    }else{
                        orderid = ""+order.id;
                    }


                    DebtRequest dp = new DebtRequest();
                    dp.action = "TRANSACTIONDETAILS";
                    dp.tillCode=TILL_ID;
                    dp.pOSID=POS_ID;

                    // order.remark carries the member id that addOrderDiscount or handle2100
                    // stored from the balance response.
                    dp.memberID=order.remark;
                    // Strips the prefix, so a vipID of "FMI:ABC" sends "ABC".
                    dp.mediaIdentifier=order.getVipID().substring(FORTRESS_MEDIA_IDENTIFIER.length());
                    dp.aCN=0;
                    dp.mediaType=1;

                    dp.amount=0;
                    dp.operatorLogin="bleep";
                    dp.transRef=""+orderid;
                    dp.transDescriptionID=System.currentTimeMillis();
                    dp.transDescription="Member Discount";
                    dp.uniqID=System.currentTimeMillis();
                    TDetails td = new TDetails();
                    td.tHeader=new THeader();
                    td.tItems =new ArrayList<>();
                    td.tPayments=new ArrayList<>();
                    // If orderitems or orderTenders is null, the loop throws, the outer catch logs
                    // it and nothing is sent.
                    List<Orderitem> items = order.orderitems;
                    for(int i = 0;i<items.size();i++){
                        // Each line has its own try, so a line with a null price, vat, linetotal
                        // or itemIndex is dropped and the rest are still sent. The item is added
                        // only after all its fields are set.
                        try{
                            Orderitem orderitem = items.get(i);
                            TOI toi = new TOI();
                            toi.TypeOfTransaction="SALE";
                            toi.ProductCode=orderitem.itemID+"";
                            toi.PC1=orderitem.department_name;
                            toi.PC2=orderitem.majorgroup_name;
                            toi.PC3="";
                            toi.PC4="";
                            toi.PC5="";

                            toi.PC6="";
                            toi.ProductDescription=orderitem.name;
                            toi.ProductSupplier="";
                            // The cast truncates a fractional quantity, so 2.5 is sent as 2.
                            toi.Quantity=(int)(orderitem.qty);

                            toi.UnitPrice = orderitem.price.floatValue();
                            toi.VATValue = orderitem.vat.floatValue();
                            toi.TotalPrice = orderitem.linetotal.floatValue();
                            toi.LineNumber = orderitem.itemIndex.intValue();
                            toi.Margin=1.0f;

                            toi.UOM="EACH";
                            toi.ConversionFactor=1.0f;
                            toi.Campaign="";
                            toi.CampaignCode="";
                            toi.SpecificDetail="";

                            toi.DiscountValue=0.0f;
                            toi.NoteDefinitionName="";
                            toi.ActionType="";
                            td.tItems.add(toi);

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    List<OrderTender> orderTenders = order.orderTenders;
                    for(int i=0;i<orderTenders.size();i++){
                        try{
                            OrderTender tender = orderTenders.get(i);
                            TPayment payment = new TPayment();
                            payment.SourceSystemID="BLEEP";
                            payment.Amount=tender.total.floatValue();
                            payment.Currency= ePOSApplication.currency.getCode();
                            // Payment line numbers are the zero-based list position, so two
                            // tenders become 0 and 1. Item line numbers come from itemIndex
                            // instead.
                            payment.PaymentLineNumber=i;
                            payment.PaymentMethod= tender.name;
                            payment.CreditCardType="";
                            payment.FGBMemberID="";
                            payment.FGBTransRef="";
                            td.tPayments.add(payment);
                        }catch (Exception ee){
                            ee.printStackTrace();
                        }
                    }



                    td.tHeader.SupplierTransactionID=""+orderid;
                    td.tHeader.SourceSystemID="BLEEP";
                    td.tHeader.SourceRecordType="Stadium";
                    // Uses store and terminal only, while the identifier registered in
                    // registerTill also puts the site name first.
                    td.tHeader.SourceTillIdentifier=ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID;
                    // A null closeTime throws here, and the outer catch drops the whole send.
                    td.tHeader.TransactionDateTime=DDDF.format(order.closeTime);
                    td.tHeader.TransactionPrice=0.0f;
                    td.tHeader.TransactionVATValue=0.0f;
                    // Only the total price is filled from the order; the other header amounts are
                    // sent as zero.
                    td.tHeader.TransactionTotalPrice=(float)order.getTotal();

                    td.tHeader.TransactionMargin=0.0f;
                    td.tHeader.TransactionDiscountValue=0.0f;
                    td.tHeader.SourceCustomerID="";
                    td.tHeader.Agent="bleep";
                    td.tHeader.SaleLocation= ePOSApplication.WBO_SITE_NAME;
                    dp.tDetails=td;
                    String send = JSON.toJSONString(dp);

                    try {
                        // execute() is synchronous and holds the executor until the reply arrives.
                        // A failure is only logged and is not retried.
                        Response<String> result = mApi.transact(addCustomHeaders(),send).execute();
                        Log.e("HKHK","result "+result+" "+result.body());
                    }catch (Exception e){
                        Log.e("HKHK","register error "+e.getMessage());
                    }
                }catch (Exception e){
                    Log.e("HKHK","ft error"+e.getMessage());
                }
            }
        });

    }


    /**
     * Runs on the posting thread and queues one redeem per line flagged by handle2100. The flagged
     * line's itemType must still hold the voucher detail handle2100 wrote.
     */
    public void checkVoucherUsed(Order order){
        List<Orderitem> orderitems = order.orderitems;
        for(int i=0;i<orderitems.size();i++){
            Orderitem oi = orderitems.get(i);
            if(oi.checkStatus(Orderitem.STATUS_VOUCHER_DISC)){
                debitMostExpensiveItem(oi);
            }
        }
    }


    public void registerTill() {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.e("HKHK", "job submited");
                RegisterTillRequest r = new RegisterTillRequest();
                // Joins site, store and terminal with dashes: site "X", store "12", terminal "3"
                // give "X-12-3".
                r.TillIdentifier = ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID;
                TILL_ID = r.TillIdentifier;
                r.TillCategory = "BLEEP";
                r.TillDescription = "EPOS";
                r.TillSubCategory = "FORTRESS";
                // A fresh random UUID identifies each registration request.
                r.UniqID = UUID.randomUUID().toString();
                try {
                    String send = JSON.toJSONString(r);
                    try {
                        Log.e("HKHK","send "+send);
                        Response<String> result = mApi.registerUpdateTill(addCustomHeaders(), send).execute();
                        Log.e("HKHK", "result " + result + " " + result.body());
                        RegisterTillResponse response = JSON.parseObject(result.body(), RegisterTillResponse.class);
                        Log.e("HKHK", "result resiter response " + JSON.toJSONString(response));
                        // If the body is empty, does not parse, or tillPosID is not numeric, the
                        // exception is caught and POS_ID keeps its earlier value.
                        POS_ID = Integer.valueOf(response.tillPosID);
                    } catch (Exception e) {
                        Log.e("HKHK", "register error " + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("HKHK", "ft error" + e.getMessage());
                }
            }
        });
    }

    public void readNFC(){

    }

    public void txBalance(String barcode){
        // The progress text is shown before queueing. The job's finally hides it whether the
        // lookup succeeds, is rejected or fails.
        UIManager.showProgressTextInUI("Processing...");
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BalanceRequest br = new BalanceRequest();
                br.action = "BALANCE";
                br.tillCode = TILL_ID;
                br.pOSID = POS_ID;

                // The raw barcode is sent without the prefix. The prefix is added only when the
                // order is tagged.
                br.mediaIdentifier = barcode;
                br.aCN = 0;
                br.mediaType = 1;

                br.amount = 0;
                br.operatorLogin = "BLEEP";
                br.transDescriptionID = 0;
                br.uniqID = System.currentTimeMillis();
                try {
                    String send = JSON.toJSONString(br);
                    try {
                        Log.e("HKHK","balance request "+send);
                        Response<String> result = mApi.transact(addCustomHeaders(), send).execute();
                        Log.e("HKHK", "result " + result + " " + result.body());
                        BalanceResponse brr = JSON.parseObject(result.body(),BalanceResponse.class);
                        // A non-zero errorNumber shows errorDesc for five seconds, and neither
                        // discount path runs.
                        if(brr.errorNumber!=0){
                            UIManager.alertUI(brr.errorDesc,5000);
                        }else{
                            // With no vouchers, the member's discountLevel becomes the Amount of
                            // the shared order Discount loaded in the constructor. That object is
                            // changed in place and then added to the current order on the UI
                            // thread.
                            if(brr.voucherCount==0){
                                if(orderDiscount!=null){
                                    UIManager.runUI(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                // Stops a repeat scan of the same card from adding
                                                // the member discount a second time to the same
                                                // order.
                                                if(hasFortressDiscount(ePOSApplication.getCurrentOrder(),barcode,orderDiscount)) return;
                                                // discountLevel is parsed as a double and passed
                                                // through BeeScale.getValue before it replaces the
                                                // shared discount's Amount.
                                                double amount = Double.valueOf(brr.discountLevel);
                                                double val = BeeScale.getValue(amount);
                                                orderDiscount.Amount = val;
                                                addOrderDiscount(barcode,orderDiscount,brr.memberID);
                                                EventBus.getDefault().post(new OrderUIUpdateEvent());
                                            }catch (Exception disc){
                                                disc.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }else{
                                List<VoucherList> lists = brr.voucherList;

                                // The voucher list is captured here and applied on the UI thread,
                                // because it changes the current order.
                                UIManager.runUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleVoucher(br,brr,lists);
                                            Log.e("HKHK", "add discount");
                                        }catch (Exception e){
                                            Log.e("HKHK","error is "+e.getMessage());
                                        }
                                    }
                                });
                            }
                            // Logged on the worker thread right after the UI work is queued, so
                            // that work may not have run yet.
                            Log.e("HKHK","reconstruct "+JSON.toJSONString(brr));
                        }
                    } catch (Exception e) {
                        Log.e("HKHK", "register error " + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("HKHK", "ft error" + e.getMessage());
                } finally {
                    UIManager.hideProgressTextInUI();
                }
            }
        });
    }

    /**
     * Returns true only when vipID equals the prefix plus barcode and a FORTRESS financial has
     * payID equal to the discount's recordID. For example, barcode "ABC", vipID "FMI:ABC" and a
     * FORTRESS financial with payID 52 give true. Null financials give false.
     */
    private boolean hasFortressDiscount(Order order,String barcode,Discount disc){
        if(order.orderFinancials==null || !(FORTRESS_MEDIA_IDENTIFIER+barcode).equals(order.vipID)) return false;
        for(OrderFinancial f : order.orderFinancials){
            if("FORTRESS".equals(f.vendor) && disc.recordID.equals(f.payID)) return true;
        }
        return false;
    }

    /**
     * Shows the vouchers, applies each one, then posts a single UI refresh. A null list only
     * alerts. An empty list is shown and still triggers the refresh.
     */
    private void handleVoucher(BalanceRequest request, BalanceResponse response,List<VoucherList> list) {
        if (list!=null) {
            UIManager.showItems("Vouchers",list);
            for(int i=0;i<list.size();i++) {
                addOIDisc52(request,response,list.get(i));
            }
            EventBus.getDefault().post(new OrderUIUpdateEvent());

        }else{
            UIManager.alert("No Voucher!",5000);
        }
    }

    /**
     * Resets every line of the current order whose discID equals the discount's recordID and
     * recomputes its line total.
     */
    private void removeItemDiscount(Discount disc){
        Order order = ePOSApplication.getCurrentOrder();
        List<Orderitem> orderitems = order.orderitems;
        for(int i=0;i<orderitems.size();i++){
            Orderitem oi = orderitems.get(i);
            if(oi.discID==disc.recordID.longValue()){
                oi.discID =0l;
                oi.discAmount = 0.0;
                oi.discName="";
                oi.updateLineTotal();
            }
        }
    }

    /**
     * The line's itemType field carries gzip-compressed JSON written by handle2100. Any failure to
     * ungzip or parse returns null.
     */
    private VoucherDetail getVoucherDetail(String content){
        VoucherDetail orderitem = null;
        try{
            String json = ZipString.ungzip(content);
            orderitem = JSON.parseObject(json,VoucherDetail.class);
        }catch (Exception e){
            e.printStackTrace();
            orderitem = null;
        }
        return orderitem;
    }

    public void addOIDisc52(BalanceRequest br,BalanceResponse response,VoucherList list) {

        if (list==null) return;

        // productCode is parsed as a Long. A non-numeric code throws NumberFormatException, which
        // the UI-thread catch in txBalance logs.
        Discount disc = DataSource.getDiscount(new Long(list.productCode));

        if(disc!=null){
            // Record 2100 is applied to one order line. Any other discount becomes an order-level
            // financial with an empty remark, which sets vipID to just the prefix.
            if(disc.recordID ==  2100l){
                handle2100(disc,br,response,list);
            }else{
                addOrderDiscount("",disc,response.memberID);
            }
        }else{
            UIManager.alert("Discount not found!",5000);
        }
    }

    // puts the voucher discount on the most expensive price-prefixed line, unless this card's voucher is already applied
    private void handle2100(Discount disc,BalanceRequest br,BalanceResponse response,VoucherList list){
        Order o = ePOSApplication.getCurrentOrder();
        List<Orderitem> orderitems = o.orderitems;
        Orderitem selectedOI = null;
        // Skips lines whose PLU is unknown or not price-prefixed. Lines already holding discount
        // 2100 are only checked for the same card.
        for(int i=0;i<orderitems.size();i++){
            Orderitem oi = orderitems.get(i);
            PLU plu = DataSource.getItem(oi.itemID);
            if(plu==null || !plu.prefixIsPrice) continue;
            // A line holding discount 2100 for another card is never chosen, so each card's
            // voucher lands on a different line. A match for this card returns without changes.
            if(oi.discID ==  2100l) {
                VoucherDetail orderdisc20 = getVoucherDetail(oi.itemType);
                if(orderdisc20!=null){
                    String mediaIdentifier = orderdisc20.mediaIdentifier;
                    if(mediaIdentifier!=null){
                        if(mediaIdentifier.equalsIgnoreCase(br.mediaIdentifier)){
                            return;
                        }
                    }
                }
            }else{
                oi.updateLineTotal();
                // Strict less-than keeps the first of equal totals: line totals 5, 8, 8 select the
                // first 8.
                if(selectedOI==null || selectedOI.linetotal < oi.linetotal){
                    selectedOI = oi;
                }
            }
        }
        if(selectedOI!=null){
            selectedOI.discID = disc.recordID;
            selectedOI.discName = disc.Name;
            selectedOI.remark = response.memberID;
            o.remark = response.memberID;
            VoucherDetail orderdisc20 = new VoucherDetail();
            ObjectUtils.fieldCopy(list,orderdisc20);
            orderdisc20.mediaIdentifier = br.mediaIdentifier;
            // Voucher fields plus the card's media identifier are stored gzipped in itemType. The
            // duplicate check above and debitMostExpensiveItem read them back.
            String toJSON = ZipString.gzip(JSON.toJSONString(orderdisc20));
            selectedOI.itemType = toJSON;
            // The discount is the negated percentage of qty times price, not of linetotal. For
            // example, qty 2, price 4.50 and Amount 20 give -(9.0 × 0.2) = -1.8 before
            // BeeScale.getValue.
            selectedOI.discAmount = BeeScale.getValue((selectedOI.qty*selectedOI.price.doubleValue())*(disc.Amount.doubleValue()/100)*-1);
            // This status flag is what checkVoucherUsed looks for at order close.
            selectedOI.setStatus(Orderitem.STATUS_VOUCHER_DISC,true);
            selectedOI.updateLineTotal();
        }
    }

    /**
     * Each call appends a new financial to the current order. Only txBalance's member path guards
     * against duplicates, through hasFortressDiscount.
     */
    public void addOrderDiscount(String remark,Discount orderDiscount,String memberRemark) {
        try{
            Order order = ePOSApplication.getCurrentOrder();
            // Overwrites any earlier vipID: remark "ABC" gives "FMI:ABC", and an empty remark
            // gives "FMI:".
            order.vipID=FORTRESS_MEDIA_IDENTIFIER+""+remark;
            order.remark = memberRemark;
            OrderFinancial of = new OrderFinancial();
            // payID holds the discount's recordID, so hasFortressDiscount can find this financial
            // later.
            of.reportGroup = of.payID =orderDiscount.recordID;
            of.value = orderDiscount.Amount;
            of.name = orderDiscount.Name;
            of.isTender =false;
            of.isPercent = orderDiscount.Percent;
            of.orderTime = new Date();
            of.termID = ePOSApplication.termID;
            of.type = OrderFinancial.FINANCIAL_FORTRESS;
            of.order = order;

            of.value = orderDiscount.Amount;
            // Replaces the name set above: Name "Member" with Amount 10.0 becomes "Member 10.0%".
            of.name = orderDiscount.Name +" "+orderDiscount.Amount+"%";
            if(order.orderFinancials==null) order.orderFinancials=new ArrayList<>();
            // The total is reset, and calcTotal computes it after the financial is in the list. If
            // employee is null, the financial stays in the list without calcTotal having run, and
            // the error is logged.
            of.total = 0.0;
            order.orderFinancials.add(of);
            of.employee_id = ePOSApplication.employee.recordID;
            of.employee_name = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
            of.orderTime = new Date();
            of.vendor = "FORTRESS";
            of.calcTotal(order);

        }catch (Exception e){
            Log.e("HKHK","add discount error "+e.getMessage());
        }
        Log.e("HKHK","discunt added");
    }


    /**
     * Queues one REDEEMVOUCHER request with quantity 1, built from the voucher detail stored on
     * the line. The transaction reference comes from the line's order id.
     */
    public void debitMostExpensiveItem(Orderitem oi){
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DebtRequest dp = new DebtRequest();
                    // getVoucherDetail returns null if itemType cannot be ungzipped or parsed. The
                    // field reads below then throw, the outer catch logs and reports it, and no
                    // redeem is sent.
                    VoucherDetail orderdisc20 = getVoucherDetail(oi.itemType);
                    dp.action = "REDEEMVOUCHER";
                    dp.tillCode="Bleep Till";
                    dp.pOSID=POS_ID;
                    dp.memberID=orderdisc20.memberID;
                    dp.mediaIdentifier=orderdisc20.mediaIdentifier;
                    dp.aCN=0;
                    dp.mediaType=1;
                    dp.amount=(int)(0);
                    dp.operatorLogin ="bleep";
                    dp.transRef="" + oi.order.id;
                    dp.transDescriptionID=0;
                    dp.transDescription="REDEEM";
                    dp.tDetails=null;


                    dp.tRedeemedVoucher = new ArrayList<>();

                    RedeemVoucherItem rvi = new RedeemVoucherItem();
                    // ObjectUtils.fieldCopy moves the stored voucher fields into the redeem item,
                    // then quantity is forced to 1.
                    ObjectUtils.fieldCopy(orderdisc20,rvi);
                    rvi.quantity = 1;
                    dp.tRedeemedVoucher.add(rvi);

                    String send = JSON.toJSONString(dp);
                    try {
                        Response<String> result = mApi.transact(addCustomHeaders(), send).execute();
                        Log.e("HKHK", "result " + result + " " + result.body());
                        BalanceResponse brr = JSON.parseObject(result.body(),BalanceResponse.class);
                        // A service error shows its own description. Network, parse or setup
                        // failures show the generic "Voucher redeem failed".
                        if(brr.errorNumber!=0){
                            UIManager.alertUI(brr.errorDesc,5000);
                        }
                    } catch (Exception e) {
                        Log.e("HKHK", "register error " + e.getMessage());
                        UIManager.alertUI("Voucher redeem failed",5000);
                    }
                }catch (Exception e){
                    Log.e("HKHK", "ft error" + e.getMessage());
                    UIManager.alertUI("Voucher redeem failed",5000);
                }
            }
        });
    }

    /**
     * Only the order's id and closeTime feed this request. The media identifier, the amount 200,
     * the media type and the header prices are fixed values.
     */
    public void debitOrder(Order order){
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DebtRequest dp = new DebtRequest();
                    dp.action = "DEBIT";
                    dp.tillCode="Bleep Till";
                    dp.pOSID=POS_ID;
                    dp.mediaIdentifier="1EFFFAAD082825B285";
                    dp.aCN=0;
                    dp.mediaType=2;
                    dp.amount=(int)(200);
                    dp.operatorLogin ="bleep";
                    dp.transRef="" + order.id;
                    dp.transDescriptionID=System.currentTimeMillis();
                    dp.transDescription="Testing";
                    dp.uniqID=System.currentTimeMillis();
                    TDetails td = new TDetails();
                    td.tHeader=new THeader();
                    td.tItems =new ArrayList<>();
                    td.tHeader.SupplierTransactionID="" + order.id;
                    td.tHeader.SourceSystemID="A";
                    td.tHeader.SourceRecordType="Stadium";
                    td.tHeader.SourceTillIdentifier=ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID;
                    // Uses the date-only format, unlike the date-and-time stamp in sendTxDetail. A
                    // null closeTime throws and the outer catch logs it.
                    td.tHeader.TransactionDateTime=DF.format(order.closeTime);
                    td.tHeader.TransactionPrice=2.0f;
                    td.tHeader.TransactionVATValue=0.0f;
                    td.tHeader.TransactionTotalPrice=2.0f;
                    td.tHeader.TransactionMargin=2.0f;
                    td.tHeader.TransactionDiscountValue=0.0f;
                    td.tHeader.SourceCustomerID="";
                    td.tHeader.Agent="bleep";
                    td.tHeader.SaleLocation= ePOSApplication.WBO_SITE_NAME;
                    dp.tDetails=td;
                    String send = JSON.toJSONString(dp);
                    try {
                        Response<String> result = mApi.transact(addCustomHeaders(), send).execute();
                        Log.e("HKHK", "result " + result + " " + result.body());
                    } catch (Exception e) {
                        Log.e("HKHK", "register error " + e.getMessage());
                    }
                }catch (Exception e){
                    Log.e("HKHK", "ft error" + e.getMessage());
                }
            }
        });
    }
}
