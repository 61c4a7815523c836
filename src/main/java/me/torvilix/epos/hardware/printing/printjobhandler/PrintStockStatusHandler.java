/*
 * Prints a stock-status list for every StockStatus in the holder's allSS to printer "LP1". A
 * centred "Stock List" title comes first, then the site name, the logged-in employee's first name
 * and the current time. After column headings, each item takes two lines: code and name, then
 * begin, sale, transfer-in and end quantities. As in the stock slip, building and sending are
 * separate try blocks. A failure while building still sends the bytes queued so far, and all
 * exceptions are discarded.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.StockStatus;
import me.torvilix.epos.data.StockStatusHolder;
import me.torvilix.epos.ePOSApplication;

public class PrintStockStatusHandler implements IPrintJobHandler{
    public static DateFormat SDF = new SimpleDateFormat("dd/MM/yy HH:mma");

    @Override
    public void handle(Object o) {
        StockStatusHolder stockStatusHolder = (StockStatusHolder) o;
        List<StockStatus> allSS = stockStatusHolder.allSS;

        List<byte[]> content = new ArrayList<byte[]>();
        String printer = "LP1";
        try {


            ByteArrayOutputStream buffer = new ByteArrayOutputStream( );

            content.add(ESCUtil.init_printer());
            content.add(ESCUtil.boldOff());
            content.add(ESCUtil.fontSizeSetBig(4));
            content.add(ESCUtil.nextLine(2));
            content.add(ESCUtil.alignCenter());
            content.add(("Stock List\n").getBytes());

            content.add(ESCUtil.nextLine(1));
            // Raw ESC/POS GS ! n with n = 1 selects double-height, normal-width characters for the
            // store and operator block.
            content.add(new byte[]{(byte) 0x1d, 0x21, 1});

            content.add(ESCUtil.alignLeft());
            content.add(("Store    : "+ePOSApplication.WBO_SITE_NAME+"\n").getBytes());
            // If no employee is set, the NullPointerException is swallowed below, and only the
            // title and store line are printed.
            content.add(("Operator : "+ePOSApplication.employee.FirstName+"\n").getBytes());
            Date d = new Date();
            content.add(("Date/Time: "+SDF.format(d)+"\n").getBytes());


            content.add(ESCUtil.fontSizeSetBig(1));
            // The 48-dash rule matches the quantity line, which is four 12-column fields.
            content.add((StringUtil.leftAdjust("-", 48, "-")+"\n").getBytes());
            // The heading mirrors the first line of each item: code centred in 8, a space, name in
            // 22.
            content.add((StringUtil.centerAdjust("Code", 8)+" "+StringUtil.centerAdjust("Name", 22)+"\n").getBytes());
            // The second heading line lines up with the four quantity fields printed for each
            // item.
            content.add((StringUtil.rightAdjust("Begin", 12)+
                    StringUtil.rightAdjust("Sale", 12)+
                    StringUtil.rightAdjust("In", 12)+
                    StringUtil.rightAdjust("End", 12)+"\n").getBytes());

            content.add((StringUtil.leftAdjust("-", 48, "-")+"\n").getBytes());




            // Each StockStatus prints two lines. An empty list prints only headings and the
            // signature area.
            for(int i = 0;i < allSS.size();i++){
                StockStatus ss = allSS.get(i);
                content.add((StringUtil.centerAdjust(""+ss.itemID, 8)
                        +" "+StringUtil.leftAdjust(ss.name, 22) + "\n").getBytes());
                // Quantities are right-aligned in 12 columns each, e.g. begin 10, sale 3, in 0,
                // end 7 gives "10", "3", "0" and "7" each padded on the left to 12.
                content.add((
                        StringUtil.rightAdjust("" + ss.openQty, 12)+
                                StringUtil.rightAdjust("" + ss.saleQty, 12)+
                                StringUtil.rightAdjust("" +ss.tranQty, 12)+
                                StringUtil.rightAdjust("" +ss.closeQty, 12)+
                                "\n").getBytes());

            }

            content.add(ESCUtil.fontSizeSetBig(1));
            content.add((StringUtil.leftAdjust("-", 48, "-")+"\n").getBytes());

            content.add(ESCUtil.nextLine(2));
            content.add(ESCUtil.alignLeft());
            content.add(("Sign : " + StringUtil.rightAdjust( "_", 14, "_")+"\n").getBytes());
            content.add("\n".getBytes());


        }catch(Exception e){
        }

        try {
            // Sends the queued bytes even if building stopped early.
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(content, printer);
        } catch (Exception e) {

        }
    }
}
