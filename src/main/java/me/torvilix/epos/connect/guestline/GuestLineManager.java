/*
 * Sends closed POS orders to a hotel system as SOAP requests. Sales and payments are mapped to the
 * hotel's analysis and payment codes, and the class also drives the room-posting dialogs. The
 * constructor loads config rows into analMap and payMap and links the meal periods; getAnalCode
 * and getPayCode read those maps while buildOrder and buildZRead serialize requests with the
 * Simple XML Persister between RestBody's SOAP envelope parts. buildZRead records the order ids it
 * counted, and zDone must follow it to flag exactly those orders. postToRoom opens dialogs that
 * pass a room number or guest name to GLManager, and finishSale records the tender using the media
 * set by setMedia.
 */
package me.torvilix.epos.connect.guestline;

import android.text.InputType;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.area.AreaConfig;
import me.torvilix.epos.connect.guestline.request.FinancialTransaction;
import me.torvilix.epos.connect.guestline.request.PaymentsList;
import me.torvilix.epos.connect.guestline.request.PostToRoom;
import me.torvilix.epos.connect.guestline.request.PostZRead;
import me.torvilix.epos.connect.guestline.request.SalesList;
import me.torvilix.epos.connect.guestline.request.ZReadPayment;
import me.torvilix.epos.connect.guestline.request.ZReadSale;
import me.torvilix.epos.connect.guestline.response.bookingsearch.Guest;
import me.torvilix.epos.connect.guestline.response.bookingsearch.Reservation;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.MealPeriod;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.SettingsUtils;

import org.simpleframework.xml.core.Persister;

/**
 * One shared instance holds the code maps loaded at construction and the id list passed from
 * buildZRead to zDone, so both calls must go through the same instance.
 */
public class GuestLineManager {
    final private String SESSION_ID = "";

    private static GuestLineManager instance;
    private Media media;
    /**
     * Parses ordermain.starttime text in buildZRead; text in any other format makes that row fall
     * back to the current time.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    // ids of the orders that the last buildZRead counted; zDone marks only these
    private String[] zReadOrderIDs = {};
    List<Guest> allGuests = new ArrayList<>();
    RestBody restBody = RestBody.INSTANCE;

    /**
     * Creates the instance on first call, which runs the constructor's database loading at that
     * moment.
     */
    public static GuestLineManager getInstance() {
        if(instance == null)
            instance = new GuestLineManager();
        return instance;
    }

    public void setMedia(Media media){
        this.media = media;
    }

    /**
     * Starts the posting flow; the chosen search value reaches GLManager from the dialog
     * callbacks, not from this method.
     */
    public void postToRoom(){
        selectRoomOrGuest();
    }


    List<MealPeriod> mps = new ArrayList<>();
    /**
     * Analysis-code entries keyed "SN<store>:<value3>"; getAnalCode tries a meal-period key first,
     * then the plain group/area key.
     */
    HashMap<String, GuestLineConfig> analMap = new HashMap<String, GuestLineConfig>(120);
    /**
     * Payment-code entries keyed "SN<store>:<payID>" as getPayCode builds them, with the hotel pay
     * code held in data.
     */
    HashMap<String, GuestLineConfig> payMap = new HashMap<String, GuestLineConfig>(20);
    HashMap<String, MealPeriod> periodMap = new HashMap<String, MealPeriod>(10);

    /**
     * Fallback codes; the constructor replaces them from settings, keeping these same literals
     * when a setting is absent.
     */
    private String DEFAULT_ANAL_CODE = "PLU";
    private String DEFAULT_PAY_CODE = "TEST";
    private String DEFAULT_ADJUST_PAY_CODE = "TEST";

    /**
     * Any failure, including a failing query, stops the rest of the loading and is only logged, so
     * the maps and meal periods stay as far as loading got.
     */
    public GuestLineManager() {


        try {

            // All config rows are read once here; later lookups use only the maps, so config
            // changes made afterwards are not seen by this instance.
            List<Config>   cacheCs = DAO.getInstance().getDao(Config.class).queryForAll();

            DEFAULT_ANAL_CODE = SettingsUtils.getString("GLANALCODE", "PLU");
            DEFAULT_PAY_CODE = SettingsUtils.getString("GLPAYCODE", "TEST");
            DEFAULT_ADJUST_PAY_CODE = SettingsUtils.getString("GLADJUSTPAYCODE", "TEST");

            for(int i=0;i<cacheCs.size();i++) {
                Config c = cacheCs.get(i);
                // Group rows: value2 is the store number and value3 the rest of the key. For
                // example, value2 "3" and value3 "G12:SA5" give "SN3:G12:SA5", which getAnalCode
                // builds for store 3, group 12, area 5. value4 is the analysis code, and a later
                // row with the same key replaces an earlier one.
                if (c.value1 != null && c.value1.equalsIgnoreCase("guestliner10_group")) {

                    String[] pp = c.value3.split(":");

                    GuestLineConfig gc = new GuestLineConfig();
                    try {
                        String key = "SN" + c.value2 + ":" + c.value3;
                        analMap.put(key, gc);
                        gc.data = key;
                        gc.analcode = c.value4;

                        Log.e("HKHK", "put "+key+ " value :"+c.value4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Media rows: value3 is matched against a pay id by getPayCode and value4 is the
                // hotel pay code kept in data; duplicate keys keep the last row.
                if (c.value1 != null && c.value1.equalsIgnoreCase("guestliner10_media")) {

                    GuestLineConfig gc = new GuestLineConfig();
                    gc.data = c.value4;

                    try {
                        String key = "SN" + c.value2 + ":" + c.value3;
                        Log.e("HKHK","paycode put "+key+ " glc "+gc.data);
                        payMap.put(key, gc);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            mps = DAO.getInstance().getDao(MealPeriod.class).queryForAll();

            // Each period after the first passes itself to the previous period's updateEnd, so
            // every period is linked to the one after it in query order.
            for(int i=0;i<mps.size();i++) {
                MealPeriod mp = mps.get(i);
                mp.updateArray();
                if(i>0){
                    try{
                        MealPeriod mpp = mps.get(i-1);
                        mpp.updateEnd(mp);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The last period is linked back to the first, closing the cycle. With no periods this
            // get throws and the outer catch logs it, and getMP then returns null for every date.
            mps.get(mps.size()-1).updateEnd(mps.get(0));

            for(int i=0;i<mps.size();i++) {

                mps.get(i).debug();
            }

        }catch (Exception e){
            Log.e("HKHK", "init mp error "+e.getMessage());
        }
    }

    /**
     * Returns "MP"+id of the first period, in query order, whose inRange accepts the date, or null
     * when none does; getAnalCode appends this to its lookup key.
     */
    public String getMP(Date d) {
        for(int i=0;i<mps.size();i++) {
            MealPeriod mp = mps.get(i);
            if (mp.inRange(d)) {
                return "MP" + mp.id;
            }
        }

        return null;
    }

    /**
     * Resolves one line's analysis code in order: meal-period key, then plain group/area key, then
     * DEFAULT_ANAL_CODE, and a found code is kept only if allow contains it. Example: store 3,
     * group 12, area 5 and period "MP2" try "SN3:G12:SA5:MP2", then "SN3:G12:SA5".
     */
    public String getAnalCode(long majorgroupID, long areaID,  Date startTime, List allow) {

        try {
            String ac = "" ;
            String key = "SN" + ePOSApplication.WBO_STORE_NUMBER + ":";
            String key2 = "G" + majorgroupID;
            String key3 = "SA";
            // A non-positive area id falls back to the current area's id from AreaConfig; with no
            // current area the id itself is used, giving e.g. "SA0".
            if (areaID > 0)
                key3 = key3+ areaID;
            else {
                if (AreaConfig.currentArea != null) {
                    key3 = key3 + AreaConfig.getSAID();
                } else {
                    key3 = key3 + areaID;
                }
            }

            String mp = getMP(startTime);
            String key1 = key+key2+":"+key3;
            // a meal-period specific key takes precedence over the plain group/area key
            String key2full = null;
            if(mp!=null && mp.length() > 0){
                key2full = key1+":"+mp;
            }

            if(key2full!=null) {
                GuestLineConfig gc = analMap.get(key2full);
                if (gc != null) {
                    ac = gc.analcode;
                    Log.e("HKHK", " key2 got "+ac);

                } else {
                    Log.e("HKHK", " key2 not foud");

                }
            }

            if(ac.length() == 0){
                GuestLineConfig gc = analMap.get(key1);
                if (gc != null) {
                    ac = gc.analcode;
                    Log.e("HKHK", " key1 got "+ac);
                } else {
                    Log.e("HKHK", " key1 not foud");

                }
            }

            // A code missing from the allowed list is replaced by the default, as is an empty
            // result. If a matched entry's code is null, length() throws and the catch also
            // returns the default.
            if(ac.length() > 0){
                if(allow.contains(ac)==false){
                    ac = DEFAULT_ANAL_CODE;
                }
            }else{
                ac = DEFAULT_ANAL_CODE;
            }


            return ac;
        }catch (Exception e){
            return DEFAULT_ANAL_CODE;
        }

    }

    /**
     * Serializes the current order as one PostToRoom request for the given room and folio, with
     * one transaction per order item, inside the SOAP envelope. Any exception is logged and an
     * empty string returned.
     */
    public String buildOrder(Reservation reservation, Guest guest, List<String> allow) {

        try {
            PostToRoom postResult = new PostToRoom();
            postResult.SessionID = RestBody.INSTANCE.getSESSION_ID();
            postResult.PostingParameter = reservation.RoomId;
            postResult.FolioID = guest.FolioID;

            postResult.Transactions = new ArrayList<>();

            Order o = ePOSApplication.getCurrentOrder();

            List<Orderitem> orderitems = o.orderitems;
            for (int i = 0; i < orderitems.size(); i++) {
                Orderitem oi = orderitems.get(i);

                FinancialTransaction tx = new FinancialTransaction();

                String analysisCode = getAnalCode(oi.majorgroup_id, o.areaID, o.startTime, allow);
                tx.AnalysisCode = analysisCode;
                tx.Description = oi.name;
                // Recomputes linetotal before it is read for GrossTotal.
                oi.updateLineTotal();
                tx.GrossTotal = ""+BeeScale.getValue(oi.linetotal.doubleValue()) ;
                // The cast truncates a fractional quantity, e.g. 2.5 becomes "2".
                tx.Quantity = "" + (int)oi.qty;
                tx.ShiftNo = "1";

                postResult.Transactions.add(tx);
            }

            Persister serializer = new Persister();
            StringWriter writer = new StringWriter();
            serializer.write(postResult, writer);
            return restBody.getOpenSoap() + writer.getBuffer().toString() + restBody.getCloseSoap();
        }catch (Exception e){
            Log.e("GUEST", "error "+e.getMessage());
        }
        return "";
    }

    /**
     * Sets the ZED status bit on the orders counted by the last buildZRead, so it must run after
     * that call; before any buildZRead the id list is empty and no order matches.
     */
    public void zDone() {
        try{
            Dao d = DAO.getInstance().getDao(Order.class);
            // Two to the power of the bit index gives the same mask as the queries' 1 << bit, e.g.
            // bit 3 gives 8.
            int value = (int)Math.pow(2.0, Order.STATUS_GUESTLINE_ZED);
            // Only the orders that buildZRead counted get the bit, so the next Z-read's
            // "& (1 << bit) = 0" filter skips them and takes any order closed since.
            String sql = "UPDATE ordermain SET status = status | " + value + " WHERE id IN (" + String.join(",", Collections.nCopies(zReadOrderIDs.length, "?")) + ")";
            Log.e("HKHK", "zdone "+sql);
            // The ids bind to the ? placeholders in the same order and count as built above.
            d.executeRaw(sql, zReadOrderIDs);
        }catch (Exception e){
            Log.e("HKHK", "zdone error "+e.getMessage());
        }
    }

    /**
     * Builds the Z-read request: sales totals per order and major group, payment totals per pay
     * id, and a balancing payment when the two sums differ. Any exception is logged and an empty
     * string returned; the id list may already have been replaced by then.
     */
    public String buildZRead(List<String> allow, List<String> payCode) {
        try {


            double itemTtl = 0;
            double payTtl = 0;

            Dao d = DAO.getInstance().getDao(Order.class);

            // The orders to count are taken once, here: both totals below and zDone keep to them.
            List<String> ids = new ArrayList<>();
            // Selects closed orders with neither the PAID bit, set by finishSale, nor the ZED bit,
            // set by zDone; orders posted to a room are therefore left out of every Z-read.
            GenericRawResults<String[]> idRows = d.queryRaw("select id from ordermain where isclosed = 1 " +
                    " AND status & (1 << " + Order.STATUS_GUESTLINE_PAID + ") = 0 " +
                    " AND status & (1 << " + Order.STATUS_GUESTLINE_ZED + ") = 0 ");
            for (String[] idRow : idRows) {
                ids.add(idRow[0]);
            }
            // Closing the raw results before the next queries releases their cursor.
            idRows.close();
            zReadOrderIDs = ids.toArray(new String[0]);
            // One ? per captured id, reused by both queries so they bind the same zReadOrderIDs
            // array.
            String idMarks = String.join(",", Collections.nCopies(zReadOrderIDs.length, "?"));

            ArrayList<ZReadSale> sales = new ArrayList<>();


            StringBuilder sb = new StringBuilder();

            // Grouping by order and major group keeps each order's start time on its rows, so
            // every row gets the meal-period code of its own order.
            sb.append("select " +
                    "majorgroup_id," +
                    "areaid," +
                    "ordermain.starttime," +
                    "sum(linetotal) " +
                    "from orderitem," +
                    "ordermain " +
                    " where  orderitem.orderid = ordermain.id " +
                    "AND isclosed = 1 " +
                    " AND ordermain.status & (1 << " +Order.STATUS_GUESTLINE_PAID +") = 0 " +
                    " AND ordermain.status & (1 << "+ Order.STATUS_GUESTLINE_ZED +") = 0 " +
                    " AND ordermain.id IN (" + idMarks + ") " +
                    " group by ordermain.id,orderitem.majorgroup_id");

            String sql3 = sb.toString();
            Log.e("HKHK", " sql items "+sql3);

            GenericRawResults<Object[]> rawResults3 = d.queryRaw(sql3,
                    new DataType[] {DataType.LONG, DataType.LONG ,DataType.STRING, DataType.DOUBLE }, zReadOrderIDs);
            List<Order> guestlines2 = new ArrayList<>();

            for (Object[] resultArray : rawResults3) {


                ZReadSale z = new ZReadSale();

                Date startTime = null;
                try {
                    // A start time that does not match df falls back to now, so the current meal
                    // period's code is used for that row.
                    startTime  = df.parse((String)resultArray[2]);
                }catch (ParseException e){
                    startTime = new Date();
                }

                // Columns come back typed by the DataType array, so the casts follow its order:
                // long, long, string, double.
                String analysisCode = getAnalCode((long)resultArray[0],(long)resultArray[1], startTime, allow);
                z.AnalysisCode = analysisCode;
                z.Amount = "" +BeeScale.getValue((double)resultArray[3]) ;
                // The total is summed from the same scaled values written into Amount, so the
                // comparison below matches what is sent.
                itemTtl += BeeScale.getValue((double)resultArray[3]);
                z.Description = z.AnalysisCode;
                sales.add(z);
            }
            rawResults3.close();




            ArrayList<ZReadPayment> payments = new ArrayList<>();

            // Only tender rows are summed, grouped by pay id; name is selected, but the pay code
            // comes from getPayCode.
            String sql4 = "select name," +
                            "sum(total)," +
                            "payid " +
                            "from orderpay," +
                            "ordermain " +
                            " where orderpay.orderid = ordermain.id " +
                            "AND isclosed = 1 " +
                            "AND isTender =1 " +
                            " AND ordermain.status & (1 << " + Order.STATUS_GUESTLINE_PAID + ") = 0 " +
                            " AND ordermain.status & (1 << " + Order.STATUS_GUESTLINE_ZED + ") = 0 "+
                            " AND ordermain.id IN (" + idMarks + ") " +
                            " group by payid";

            Log.e("HKHK", " sql payment "+sql4);

            GenericRawResults<Object[]> rawResults2 = d.queryRaw(sql4,
                new DataType[] {DataType.STRING, DataType.DOUBLE, DataType.LONG }, zReadOrderIDs);

            for (Object[] resultArray : rawResults2) {

                ZReadPayment z = new ZReadPayment();

                String payCodeStr = getPayCode(payCode, (Long)resultArray[2]);
                z.PayTypeCode = payCodeStr;

                z.Amount = "" + BeeScale.getValue((double)resultArray[1]);
                payTtl += BeeScale.getValue((double)resultArray[1]);
                payments.add(z);
            }
            rawResults2.close();

            double diff = itemTtl - payTtl;

            // A gap over 0.0001 becomes one extra payment under DEFAULT_ADJUST_PAY_CODE so both
            // sides balance. For example, sales of 100.00 and payments of 95.50 add a payment of
            // 4.50 passed through BeeScale; payments above sales give a negative amount.
            if(Math.abs(diff) > 0.0001){
                    ZReadPayment z = new ZReadPayment();
                z.PayTypeCode = DEFAULT_ADJUST_PAY_CODE;
                z.Amount = "" + BeeScale.getValue(diff);
                payments.add(z);
            }




            PostZRead postResult = new PostZRead();
            postResult.SessionID = RestBody.INSTANCE.getSESSION_ID();
            postResult.PaymentsList = new PaymentsList();
            postResult.SalesList = new SalesList();
            postResult.SalesList.Sales = sales;
            postResult.PaymentsList.Payments = payments;

            Persister serializer = new Persister();
            StringWriter writer = new StringWriter();
            serializer.write(postResult, writer);
            String body =  writer.getBuffer().toString();
            Log.e("HKHK", "z read itemttl payttl "+itemTtl+":"+payTtl);
            Log.e("HKHK", "z read "+body);
            body =  restBody.getOpenSoap() + body + restBody.getCloseSoap();
            return body;
        }catch (Exception e){
            Log.e("HKHK", "build z error "+e.getMessage());
        }
        return "";
    }

    /**
     * Picks the hotel pay code for a pay id. No media gives DEFAULT_PAY_CODE, and a media name in
     * the allowed list is used as-is. Otherwise the payMap entry for "SN<store>:<payID>", e.g.
     * "SN3:7", is used, or the default when there is no entry.
     */
    public String getPayCode(List<String> payCode, Long payID) {

        Media media = DataSource.getMedia(payID);

        if(media==null){
            return DEFAULT_PAY_CODE;
        }

        if(payCode.contains(media.Name))
            return media.Name;

        String payCodeStr = DEFAULT_PAY_CODE;
        String key = "SN"+ePOSApplication.WBO_STORE_NUMBER+":";
        String key1 = key+payID;
        Log.e("HKHK","paycode get "+key1);
        GuestLineConfig gc = payMap.get(key1);
        if(gc!=null){
            payCodeStr = gc.data;
            Log.e("HKHK","paycode find "+payCodeStr);
        }else{
            Log.e("HKHK","paycode not found ");
        }
        return payCodeStr;
    }

    /**
     * Records a room-charge tender for the whole remaining balance of the current order using the
     * media stored by setMedia, so setMedia must be called first. The PAID bit is set before the
     * save, which keeps this order out of buildZRead's queries; room and folio go into the
     * tender's sn text.
     */
    public void finishSale(Reservation reservation, Guest guest) {
        OrderTender t = new OrderTender();
        t.payID = media.recordID;
        t.reportGroup = media.TotalsMediaID;
        t.name = media.Name;
        t.isTender = true;
        t.orderTime = new Date();
        t.termID = ePOSApplication.termID;
        Order o = ePOSApplication.getCurrentOrder();
        t.order = o;
        if(o.orderTenders == null)
            o.orderTenders = new ArrayList<>();
        t.total = BeeScale.getValue(o.getBalance());
        t.sn = "Room:"+reservation.RoomId+" FolioID:"+guest.FolioID+" ";
        o.setStatusBit(Order.STATUS_GUESTLINE_PAID,true);
        o.orderTenders.add(t);
        // The save task is started only after the tender is attached, so the stored order includes
        // it.
        new SaveOrderTask(o, ePOSApplication.employee, true).execute();
    }

    /**
     * First step of posting: index 0 asks for a room number, any other choice for a guest name.
     */
    public void selectRoomOrGuest(){
        new MaterialDialog.Builder(ePOSApplication.currentActivity)
            .title("Select Search Type")
            .theme(Theme.DARK)
            .items("Room No.", "Guest Name")
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    dialog.dismiss();
                    if(which==0){
                        inputRoomNo();
                    }else{
                        inputGuestName();
                    }
                }
            })
            .show();
    }

    /**
     * autoDismiss(false) keeps the dialog open after button presses, so each button callback
     * dismisses it itself; the input callback only logs.
     */
    public void inputRoomNo(){
        new MaterialDialog.Builder(ePOSApplication.currentActivity)
            .title("Input Room Number")
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input("", "", false, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                    String value = materialDialog.getInputEditText().getText().toString();

                    Log.e("GUEST", "got text room " + charSequence);

                }
            })
            .theme(Theme.DARK)
            .negativeText("Cancel")
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            })
            .positiveText("OK")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    String value = dialog.getInputEditText().getText().toString();
                    // The room number goes as the first argument with the guest name null;
                    // inputGuestName passes them the other way round.
                    GLManager.INSTANCE.postToRoomOrGuest(value, null);
                    Log.e("GUEST", "got room "+value);
                    dialog.dismiss();
                }
            })
            .autoDismiss(false)
            .show();
    }


    /**
     * Works like inputRoomNo, but sends the typed text as the guest name.
     */
    public void inputGuestName(){

        new MaterialDialog.Builder(ePOSApplication.currentActivity)
            .title("Input Guest Name")
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input("", "", false, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                    String value = materialDialog.getInputEditText().getText().toString();
                    Log.e("GUEST", "got text room " + charSequence);
                }
            })

            .theme(Theme.DARK)
            .negativeText("Cancel")
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            })
            .positiveText("OK")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    String value = dialog.getInputEditText().getText().toString();
                    GLManager.INSTANCE.postToRoomOrGuest(null,value);
                    dialog.dismiss();
                }
            })
            .autoDismiss(false)
            .show();


    }


}
