/*
 * Builds comma-separated export files from point-of-sale data in a "wboupload" folder on external
 * storage: one sales file per order and one clock-in file per batch of employee time records. For
 * the sales file, _export writes a header row and then item, void, service-charge, financial,
 * tender and tax rows into a ".tmp" file, then renames it to ".csv" so that name appears only once
 * the content is complete. The order being exported is kept in a shared field that getFullFilePath
 * reads, so the file name depends on _export having set it first. Amounts go through a shared
 * number format prepared in getInstance, and free text goes through removeComma so it cannot split
 * a row.
 */
package me.torvilix.epos.service.db.callable;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.LogUtils;

public class WBOExportUtils {
    public static WBOExportUtils instance;
    /**
     * Date, time and compact time-stamp formats; the time stamp makes file names unique per
     * second.
     */
    private static final DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    private static final DateFormat hf = new SimpleDateFormat("HH:mm:ss");
    private static final DateFormat ff = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/wboupload/";
    /**
     * Built once in getInstance and used for every money value; it stays null until getInstance
     * has run.
     */
    private static DecimalFormat decf = null;

    public static DecimalFormat QTYF = new DecimalFormat("###0.00;-###0.00");
    public Order order;
    /**
     * Lazy singleton; the money format is cloned from the currency format so its settings can
     * change without touching the original, and it is given English symbols so the decimal
     * separator is always '.'.
     */
    public static WBOExportUtils getInstance() {
        if(instance ==null){
            instance = new WBOExportUtils();
            decf = (DecimalFormat) ePOSApplication.currency.getDF().clone();
            decf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH) );
            DecimalFormatSymbols.getInstance().setDecimalSeparator('.');
            // Grouping off keeps thousands separators out of amounts, since a ',' inside 1,234.00
            // would split the CSV field.
            decf.setGroupingUsed(false);
        }
        return instance;
    }
    
    /**
     * Orders for the HK setup are written by WBOExportUtilsOLD; all others use _export.
     */
    public void export(Order order){
        if(ePOSApplication.isHK()){
            WBOExportUtilsOLD.getInstance().export(order);
        }else{
            _export(order);
        }
    }
    
    /**
     * Any exception stops the export and is only logged; the finally block closes the writer, so a
     * failure leaves at most a ".tmp" file behind.
     */
    public void _export(Order order){
        this.order = order;
        Writer writer = null;

        try {

            LogUtils.e("WBOEXPORT", "start export "+order.orderitems.size());
            File wbo_folder = new File(WORKING_FOLDER);
            if(!wbo_folder.exists()){
                // mkdir creates only the last folder level, so the parent storage directory must
                // already exist.
                wbo_folder.mkdir();
            }

            // The path is taken once and reused for the rename, because each call stamps the
            // current second and a later call may return a different name.
            String fName = getFullFilePath();
            String myName = fName + ".tmp";
            writer = new FileWriter(myName);
            // Header row: order id, table, tab name, start date and time, close time, staff and
            // terminal ids, order total and guests; a null guest count is written as 1.
            String hRow = "H,"+order.id+","+(order.tableID==null?"":order.tableID)+","+removeComma((order.tabName==null?"":order.tabName))+","+df.format(order.startTime)+","+hf.format(order.startTime)
                    +","+hf.format(order.closeTime)+","+order.startByStaffID+","+order.closeByStaffID+",Sale,"+decf.format(order.getTotal(false))
                    +","+(order.guests==null?1:order.guests.intValue())+",0,0,"+order.startByTermID+","+order.closeByTermID
                    +","+ePOSApplication.IPADDRESS+","+ePOSApplication.WBO_STORE_NUMBER+","+ePOSApplication.termID+"\n";
            writer.append(hRow);


            // set to false as soon as any line follows the header
            boolean isZeroTender = true;
            for(int i=0;i<order.orderitems.size();++i) {
                Orderitem item = order.orderitems.get(i);
                PLU pLU = null;
                try {
                    pLU = DataSource.getItem(item.itemID);
                }catch (Exception e){
                    e.printStackTrace();
                }

                item.updateLineTotal();
                // Item row: a negative qty gives "refund", otherwise "sale"; the name is written a
                // second time only when the PLU's spellIt is true, and the row ends with the
                // refund/exchange fields from handleRefundAndExchange.
                String s = "P,,"+item.itemID+","+1+","+(item.qty>=0?"sale":"refund")+","+getDouble(item.qty)+","+decf.format(item.price)+","+decf.format(item.discAmount)+","+0+","+0+","+hf.format(item.recordTime)
                        +","+item.employee_id+","+item.termID+","+1+","+item.discID+","+","+removeComma(item.name)+","+((pLU!=null&&pLU.spellIt!=null&&pLU.spellIt)?removeComma(item.name)+",":",")+","+""+","+(item.remark!=null&&item.remark.length()>0?removeComma(item.remark)+",":",")+handleRefundAndExchange(item)+"\n";
                writer.append(s);
                isZeroTender = false;

            }

            //void
            try {
                // Voids are ordered by recordTime; if the comparison throws, for example on a null
                // recordTime, they keep their current order.
                Collections.sort(order.voids, new Comparator<OrderVoidLog>() {
                    @Override
                    public int compare(OrderVoidLog orderVoidLog, OrderVoidLog t1) {
                        return orderVoidLog.recordTime.compareTo(t1.recordTime);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            for(int i=0;i<order.voids.size();++i) {
                OrderVoidLog item = order.voids.get(i);
                PLU pLU = null;
                try {
                    pLU = DataSource.getItem(item.itemID);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The first row of each pair restates the original sale, with the price negated
                // and passed through BeeScale.getValue, at the item's recordTime.
                String s = "P,,"+item.itemID+","+1+","+"sale"+","+getDouble(item.qty)+","+decf.format(BeeScale.getValue(item.price.doubleValue()*-1))+","+decf.format(item.discAmount)+","+0+","+0+","+hf.format(item.recordTime)
                        +","+item.employee_id+","+item.termID+","+1+","+item.discID+","+removeComma(item.name)+","+((pLU!=null&&pLU.spellIt!=null&&pLU.spellIt)?removeComma(item.name):"")+"\n";
                writer.append(s);

                //上面是原始订单 下面是void 的log
                s = "P,,"+item.itemID+","+1+","+"void"+","+getDouble(item.qty)+","+decf.format(item.price)+","+decf.format(item.discAmount)+","+0+","+0+","+hf.format(item.voidTime)
                        +","+item.voidByID+","+item.termID+","+1+","+item.discID+","+","+item.voidReasonID+","+removeComma(item.voidReason)+","+item.approvedByID+","+removeComma(item.approvedByName)+","+"\n";
                writer.append(s);
                isZeroTender = false;
            }

            // Only non-tender pay-void logs with a positive total produce rows: one SC row with
            // the amount and a matching "Void" SC row with the amount negated and the void reason
            // and approver. Every log clears isZeroTender, even one that writes no row.
            for(int i=0;i<order.payVoids.size();++i){
                OrderPayVoidLog log = order.payVoids.get(i);
                if(!log.isTender&&log.total>0){
                    writer.append("SC,"+removeComma(log.name)+","+decf.format(log.getTotal(order))+","+log.payID+","
                            +(log.sn!=null&&log.sn.length()>0?log.sn:"")+","+log.employee_id+","+removeComma(log.employee_name)+","+log.void_by_id+","+removeComma(log.void_by_name)+","+df.format(log.orderTime)+","+hf.format(log.orderTime)+","+"\n");

                    writer.append("SC,Void "+removeComma(log.name)+","+decf.format(log.getTotal(order)*-1)+","+log.payID+","
                            +(log.sn!=null&&log.sn.length()>0?log.sn:"")+","+log.employee_id+","+removeComma(log.employee_name)+","+log.void_by_id+","+removeComma(log.void_by_name)+","+df.format(log.orderTime)+","+hf.format(log.orderTime)+",,,,,,"+log.voidReasonID+","+removeComma(log.voidReason)+","+log.approvedByID+","+removeComma(log.approvedByName)+",\n");

                }
                isZeroTender = false;
            }

            for(int i=0;i<order.orderFinancials.size();++i) {
                OrderFinancial item = order.orderFinancials.get(i);

                isZeroTender = false;
                String ss = (item.sn!=null&&item.sn.length()>0?item.sn:"");
                // On a charge-account order, the serial number is blanked in financial rows.
                if(order.getStatusBit(Order.STATUS_CHARGE_ACCOUNT)){
                    ss = "";
                }
                // Service charges are written as SC rows, any other financial type as a D row,
                // with the amount from calcTotal.
                String s = (item.type==OrderFinancial.FINANCIAL_SERVICE_CHARGE?"SC,":"D,")+removeComma(item.name)+","+decf.format(item.calcTotal(order))+","+item.payID+","
                        +(ss)+","+item.employee_id+","+removeComma(item.employee_name)+","+item.void_by_id+","+removeComma(item.void_by_name)+","+df.format(item.orderTime)+","+hf.format(item.orderTime)+","+"\n";
                writer.append(s);



            }


            // vipID is a local copy that may be cut down below, and the shortened value carries
            // over to later tenders.
            String vipID = order.vipID;
            for(int i=0;i<order.orderTenders.size();++i){
                OrderTender item = order.orderTenders.get(i);

                isZeroTender = false;
                // With no member id, a serial holding "PANSCH:" is split in two: for
                // "1234PANSCH:AB**" the row gets sn "1234" and an extra field "AB". This also
                // changes item.sn on the order itself. If the marker sits at index 0, nothing is
                // split and the extra field stays empty.
                if(vipID==null||vipID.length()==0) {
                    if(item.sn!=null&&item.sn.contains("PANSCH:")) {
                        int idx = item.sn.indexOf("PANSCH:");
                        String sss = "";
                        if(idx>0){
                            sss = item.sn.substring(idx+7).replaceAll("\\*","");
                            item.sn = item.sn.substring(0, idx);
                        }
                        writer.append("M,"+removeComma(item.name)+","+decf.format(item.total)+","+item.payID+","+(item.sn!=null?item.sn:"")+","+","+sss+",\n");
                    }else
                        writer.append("M,"+removeComma(item.name)+","+decf.format(item.total)+","+item.payID+","+(item.sn!=null?item.sn:"")+","+","+",\n");
                }else {
                    //有会员卡号
                    if(order.getStatusBit(Order.STATUS_CHARGE_ACCOUNT)){
                        //select M for charge account, only use vip card id here
                        vipID = vipID.split(",")[0];
                        Log.e("HKHKHK", "vip id is  "+vipID);
                    }
                    // the card id is left out when the tender's sn already carries an RD: entry
                    String sss = (item.sn==null||!item.sn.contains("RD:"))?",,,,,,,"+vipID:"";
                    writer.append("M,"+removeComma(item.name)+","+decf.format(item.total)+","+item.payID+","+(item.sn!=null?item.sn:"")+","+","+sss+"\n");
                }

            }

            // Tax rows carry name, amount, tax id and serial; a null serial is written as empty.
            if(order.ordertaxs.size()>0){
                for(int i=0;i<order.ordertaxs.size();++i){
                    OrderTax item = order.ordertaxs.get(i);
                    StringBuilder taxLine = new StringBuilder();
                    taxLine.append("T,"+removeComma(item.name)+","+decf.format(item.total)+",");
                    taxLine.append(item.taxID+","+(item.sn==null?"":item.sn)+",\n");
                    writer.append(taxLine.toString());
                    isZeroTender = false;

                }
            }
            // A fixed "ZERO TENDER" M row with pay id 999 is added only when no other row followed
            // the header and both subtotal and order total are exactly 0.
            if(isZeroTender &&(order.subTotal.doubleValue()==0&&order.orderTotal.doubleValue()==0)){
                writer.append("M,"+removeComma("ZERO TENDER")+","+0+","+999+","+","+"\n");
            }

            writer.flush();
            writer.close();
            // the name the file was written under: getFullFilePath's time stamp may have moved on
            String fn = fName;
            String fn_ = fn + ".tmp";
            File tmp = new File(fn_);
            int TRY_TIMES = 3;
            // only failed renames count as tries; an exception retries without counting
            for (int i = 0; i < TRY_TIMES; ) {
                try {
                    boolean exists = tmp.exists();
                    Log.e("HKHK", "temp file exists? "+exists);
                    boolean b = tmp.renameTo(new File(fn + ".csv"));
                    Log.e("HKHK", "rename "+getFullFilePath() + ".tmp"+b);
                    if(b){
                        Log.e("HKHK", "rename ok broke");
                        break;
                    }else{
                        Log.e("HKHK", "rename failed");
                    }

                    Thread.sleep(100);
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.e("WBOEXPORT", "FILE EXPORTED");
        } catch (Exception e) {
            LogUtils.e("WBOEXPORT", e.getMessage());
        } finally {
            if(writer!=null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String removeQuotation(String org){
        return org.replaceAll("\"","");
    }

    /**
     * Maps serviceRound to a reason code: 2311–2320 gives REFUND, 2371–2380 REFUND ALL and
     * 2351–2360 EXCHANGE. For example 2315 gives "REFUND,2315,Reason 5" and 2371 gives "REFUND
     * ALL,2371,Reason 1". Any match is followed by the void-by id and name. Any other value
     * returns "", so the item row gets no extra fields. The ranges do not overlap, so at most one
     * case applies.
     */
    public String handleRefundAndExchange(Orderitem i){
        String text = "";
        if(i.serviceRound >=STATUS_REFUND_ZERO && i.serviceRound <=STATUS_REFUND_NINE) {
            text = "REFUND,"+i.serviceRound+",Reason "+((i.serviceRound-STATUS_REFUND_ZERO)+1);
        }
        if(i.serviceRound >=STATUS_REFUND_ALL_ZERO && i.serviceRound <=STATUS_REFUND_ALL_NINE) {
            text = "REFUND ALL,"+i.serviceRound+",Reason "+((i.serviceRound-STATUS_REFUND_ALL_ZERO)+1);
        }else if(i.serviceRound >=STATUS_EXCHANGE_ZERO && i.serviceRound <=STATUS_EXCHANGE_NINE) {
            text = "EXCHANGE,"+i.serviceRound+",Reason "+((i.serviceRound-STATUS_EXCHANGE_ZERO)+1);
        }

        if(text.length()>0){
            text +=","+i.void_by_id+","+i.void_by_name;
        }
        return text;
    }


    private final static int STATUS_EXCHANGE_ZERO = 2351;
    private final static int STATUS_EXCHANGE_NINE = 2360;
    private final static int STATUS_REFUND_ALL_ZERO = 2371;
    private final static int STATUS_REFUND_ALL_NINE = 2380;
    private final static int STATUS_REFUND_ZERO = 2311;
    private final static int STATUS_REFUND_NINE = 2320;

    /**
     * For example "Steak\nSCH " becomes "Steak"; a null input gives "".
     */
    private String removeSCH(String o){
        if(o==null){
            o = "";
        }
        return o.replace("\nSCH", "").replace("\n","").trim();
    }

    /**
     * Writes one F row per time record, with code type+6310 (type 0 gives 6310), date, time,
     * terminal and employee. An empty list creates no file. The rename is tried once, and
     * exceptions are dropped without logging.
     */
    public void exportTS(List<EmployeeTS> tsList) {

        Writer writer = null;
        try {
            if(tsList.size() > 0){

                File wbo_folder = new File(WORKING_FOLDER);
                if(!wbo_folder.exists()){
                    wbo_folder.mkdir();
                }

                String fName = getFullFilePathForTS();
                String myName = fName + ".tmp";
                writer = new FileWriter(myName);
                for(int i=0;i<tsList.size();i++){
                    EmployeeTS ts = tsList.get(i);
                    String s = "F,"+(ts.type+6310)+","+df.format(ts.recordTime)+","+hf.format(ts.recordTime)+","+ePOSApplication.termID+","+ts.employeeID+",\n";
                    writer.append(s);
                }

                writer.flush();
                writer.close();
                File tmp = new File(myName);
                boolean b = tmp.renameTo(new File(fName + ".csv"));
                Log.e("HKHK", "rename "+getFullFilePathForTS() + ".tmp "+b);

            }
        } catch (Exception e) {
        } finally {
            if(writer!=null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps only ASCII letters, digits and spaces: "Fish, Chips & Co." becomes "Fish Chips  Co". A
     * null input gives "".
     */
    public String removeComma(String org){
        if(org==null)return "";
        return org.replaceAll("[^a-zA-Z0-9 ]", "");
    }

    /**
     * The name joins site, store, terminal, order id, IP and the current second; it reads the
     * order field, so it needs an order set by _export.
     */
    public String getFullFilePath(){
        String fileName ="sales-"
                + ePOSApplication.WBO_SITE_NAME
                + "-"+ePOSApplication.WBO_STORE_NUMBER
                + "-"+ePOSApplication.termID
                + "-"+order.id
                + "-IP"+ePOSApplication.IPADDRESS
                + "-"+ff.format(System.currentTimeMillis());
        return WORKING_FOLDER+fileName;
    }

    /**
     * Always two decimals with '.', whatever the device locale: 1.5 gives "1.50" and -2 gives
     * "-2.00".
     */
    public String getDouble(double dd){
        return String.format(Locale.ENGLISH,"%.2f",dd);
    }

    /**
     * Same pattern as the sales file name, but with a "ClockInfo" prefix and no order id, so it
     * does not depend on the order field.
     */
    public String getFullFilePathForTS(){
        String fileName = "ClockInfo-"
                + ePOSApplication.WBO_SITE_NAME
                + "-"+ePOSApplication.WBO_STORE_NUMBER
                + "-"+ePOSApplication.termID
                + "-"+ePOSApplication.IPADDRESS
                + "-"+ff.format(System.currentTimeMillis());
        return WORKING_FOLDER+fileName;
    }

}
