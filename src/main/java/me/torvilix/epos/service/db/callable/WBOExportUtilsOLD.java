/*
 * Writes a finished order, or a list of employee clock records, as a comma-separated file in a
 * "wboupload" folder on external storage. export stores the order in the shared order field, then
 * writes one header row, item rows, two rows per voided item, and financial, tender and tax rows.
 * getFullFilePath reads that same field, so the order must be set before the name is built, which
 * export does first. Every free-text value goes through removeComma so an embedded comma cannot
 * shift later columns. Failures are logged or swallowed, never thrown to the caller.
 */
package me.torvilix.epos.service.db.callable;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.LogUtils;

/**
 * getInstance creates one shared instance on first use, and every export call overwrites its order
 * field.
 */
public class WBOExportUtilsOLD {

    public static WBOExportUtilsOLD instance;
    private static String WORKING_FOLDER =Environment.getExternalStorageDirectory()+"/wboupload/";

    /**
     * df fills date columns and hf fills time columns; ff gives a 14-digit timestamp to the
     * second, used only in file names.
     */
    private final static DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    private final static DateFormat hf = new SimpleDateFormat("HH:mm:ss");
    private final static DateFormat ff = new SimpleDateFormat("yyyyMMddHHmmss");


    public Order order;

    public static WBOExportUtilsOLD getInstance(){
        if(instance == null){
            instance = new WBOExportUtilsOLD();
        }
        return instance;
    }

    public void export(Order o){
        order = o;
        FileWriter writer = null;
        try{
            LogUtils.e("WBOEXPORT" , "start export " + order.orderitems.size() );
            // mkdir creates only the last folder; if that fails, the FileWriter below throws and
            // the catch logs the message.
            File dir = new File(WORKING_FOLDER);
            if(!dir.exists()){
                dir.mkdir();
            }
            String fileName = getFullFilePath();
            // FileWriter replaces any file of the same name, so two exports of one order within
            // the same second leave only the later file.
            writer = new FileWriter(fileName);
            // header record
            writer.append("H,"+order.id+","+(order.tableID==null?"":order.tableID)+","+removeComma((order.tabName == null)?"":order.tabName)+","+df.format(order.startTime)+","+hf.format(order.startTime)+","+hf.format(order.closeTime)+","+order.startByStaffID+","+ order.closeByStaffID+",Sale,"+order.getTotal()+","+(order.guests == null?1:order.guests)+","+0+","+0+","+order.startByTermID+","+order.closeByTermID+","+ ePOSApplication.IPADDRESS+","+ePOSApplication.WBO_STORE_NUMBER+","+ePOSApplication.termID+"\n");
            // item records
            for(int i=0;i<order.orderitems.size();i++) {
                Orderitem oi = order.orderitems.get(i);
                //handle spell
                PLU item=null;
                // A failed lookup leaves item null, which only drops the optional spelled-name
                // column.
                try {
                    item=DataSource.getItem(oi.itemID);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // The line total is recomputed first because its sign picks "refund" or "sale" on
                // the next line.
                oi.updateLineTotal();
                // The constant 1 fills two quantity columns, while the real quantity oi.qty goes
                // in the column after the sale or refund word.
                int qty = 1;
                StringBuilder sb = new StringBuilder();
                sb.append("P,,"+oi.itemID+","+qty +","+(oi.linetotal.doubleValue() <0?"refund":"sale")+","+oi.qty+","+ oi.price+","+oi.discAmount+","+0+","+0+","+hf.format(oi.recordTime)+","+oi.employee_id+","+oi.termID+","+qty+","+oi.discID+",,"+removeComma(oi.name)+",");
                // The name is repeated only when the item's spellIt flag is true, followed by any
                // refund or exchange fields.
                writer.append(sb.toString()+((item!=null && item.spellIt!=null && item.spellIt)?(removeComma(oi.name)+","):"")+handleRefundAndExchange(oi)+"\n");
            }

            try {
                // Sorts order.voids in place by record time; if sorting throws, for example on a
                // null time, the voids are written in their existing order.
                Collections.sort(order.voids, new Comparator<OrderVoidLog>() {
                    @Override
                    public int compare(OrderVoidLog o1, OrderVoidLog o2) {
                        return o1.recordTime.compareTo(o2.recordTime);
                    }
                });
            }catch(Exception ex){
                ex.printStackTrace();
            }

            //export record type void
            for(int i=0;i<order.voids.size();i++){
                OrderVoidLog log = order.voids.get(i);
                //handle spell
                PLU item=null;
                try {
                    item=DataSource.getItem(log.itemID);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                int qty = 1;
                StringBuilder sb = new StringBuilder();
                // Each void becomes two rows: a sale row at the negated price, for example 4.50
                // written as BeeScale.getValue(-4.5), then a void row at the positive price with
                // void time, reason and approver.
                sb.append("P,,"+log.itemID+","+qty +","+"sale,"+log.qty+","+ BeeScale.getValue((log.price.doubleValue()*-1))+","+log.discAmount+","+0+","+0+","+hf.format(log.recordTime)+","+log.employee_id+","+log.termID+","+qty+","+log.discID+",,"+removeComma(log.name)+",");
                writer.append(sb.toString()+((item!=null && item.spellIt!=null && item.spellIt)?(removeComma(log.name)):"")+"\n");
                writer.append("P,,"+log.itemID+","+qty+","+"void,"+log.qty+","+log.price+","
                        +log.discAmount+",0,0,"+hf.format(log.voidTime)+","+log.voidByID+","+log.termID+","+qty+","+log.discID+",,"+log.voidReasonID+","+removeComma(log.voidReason)+","+log.approvedByID+","+removeComma(log.approvedByName)+","
                        +"\n");
            }

            for(int i=0;i<order.orderFinancials.size();i++){
                OrderFinancial oi = order.orderFinancials.get(i);
                // Each financial row's total is computed by the financial entry from the whole
                // order.
                writer.append("D,"+removeComma(oi.name)+","+oi.getTotal(order) +","+oi.payID+","+"\n");
            }

            for(int i=0;i<order.orderTenders.size();i++){
                OrderTender oi = order.orderTenders.get(i);
                // A null serial number is written as an empty column.
                writer.append("M,"+removeComma(oi.name)+","+oi.total+","+oi.payID+","+ (oi.sn==null?"":oi.sn)+",\n");
            }

            for(int i=0;i<order.ordertaxs.size();i++){
                OrderTax oi = order.ordertaxs.get(i);
                writer.append("T,"+removeComma(oi.name)+","+oi.total+","+oi.taxID+","+ (oi.sn==null?"":oi.sn)+",\n");
            }
            writer.flush();
            // The finally block closes again; closing an already closed Writer has no effect.
            writer.close();
            LogUtils.e("WBOEXPORT" , "FILE EXPORTED");
        }catch (Exception ex){
            // Only the message is logged, and a partly written file stays on disk.
            LogUtils.e("WBOEXPORT" , ex.getMessage());
        }finally{
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Example: serviceRound 2313 gives "REFUND,2313,Reason 3", and 2351 gives
     * "EXCHANGE,2351,Reason 1"; any other value returns an empty string, so the item row ends
     * after the name columns.
     */
    public String handleRefundAndExchange(Orderitem oi){
        String result = "";
        // service rounds 2311-2320 mark refunds, 2351-2360 mark exchanges
        if(oi.serviceRound >= 2311 && oi.serviceRound <= 2320){
            result = "REFUND,"+oi.serviceRound+",Reason "+(oi.serviceRound-2311+1);
        } else  if(oi.serviceRound >= 2351 && oi.serviceRound <= 2360){
            result = "EXCHANGE,"+oi.serviceRound+",Reason "+(oi.serviceRound-2351+1);
        }

        if(result.length()>0){
            // The voiding employee's id and name are added only to a refund or exchange result.
            result+=","+oi.void_by_id+","+oi.void_by_name;
        }
        return result;
    }


    /**
     * Writes one F row per entry to a separate clock-record file, all stamped with this terminal's
     * id.
     */
    public void exportTS(List<EmployeeTS> ts){
        FileWriter writer = null;
        try{
            File dir = new File(WORKING_FOLDER);
            if(!dir.exists()){
                dir.mkdir();
            }
            String fileName = getFullFilePathForTS();
            writer = new FileWriter(fileName);
            for(int i=0;i<ts.size();i++){
                EmployeeTS t = ts.get(i);
                // The entry type is offset by 6310, so type 2 is written as code 6312.
                writer.append("F,"+(t.type+6310)+","+df.format(t.recordTime)+","+ hf.format(t.recordTime)+","+ ePOSApplication.termID+","+t.employeeID+","+"\n");
            }
            writer.flush();
            writer.close();
        }catch (Exception ex){
        }finally{
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * replace ',' with ' '
     */
    public String removeComma(String source){
        // A null value becomes an empty column rather than the text "null".
        if(source == null){
            return "";
        }
        // When there is no comma, the original string is returned without running a regex replace.
        if(source.indexOf(",") <0){
            return source;
        }
        return source.replaceAll(","," ");
    }

    public String getFullFilePath(){
        // The name is made of the site, store, terminal, order id, IP address and a timestamp, so
        // order must already be set.
        return WORKING_FOLDER+"sales-"+ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+
                "-"+ePOSApplication.termID+"-"+order.id+"-IP"+ePOSApplication.IPADDRESS+"-"+
                ff.format(System.currentTimeMillis())+".csv";
    }

    public String getFullFilePathForTS(){
        // Unlike sales files, clock file names carry no order id.
        return WORKING_FOLDER+"ClockInfo-"+ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+
                "-"+ePOSApplication.termID+"-"+ePOSApplication.IPADDRESS+"-"+
                ff.format(System.currentTimeMillis())+".csv";
    }
}
