/*
 * Prints a Stock record as an ESC/POS text slip on printer "LP1". The slip has a large centred
 * header with type and id, the store and terminal, and the current time. Then comes one row per
 * StockItem and a signature line. Building and sending sit in separate try blocks. A failure
 * partway through building still sends whatever bytes were already queued, and exceptions in
 * either step are discarded without a trace.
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
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.ePOSApplication;

public class PrintStockHandler implements IPrintJobHandler{
    public static DateFormat SDF = new SimpleDateFormat("dd/MM/yy HH:mma");
    @Override
    public void handle(Object o) {
        printStock((Stock) o);
    }

    private void printStock(Stock stock) {
        List<byte[]> content = new ArrayList<byte[]>();
        String printer = "LP1";
        try {


            ByteArrayOutputStream buffer = new ByteArrayOutputStream( );

            content.add(ESCUtil.init_printer());
            content.add(ESCUtil.boldOff());
            // The header and rules use size 4. Size 1 is set for the item rows and size 4 is
            // restored after them, so both rules print at the same width.
            content.add(ESCUtil.fontSizeSetBig(4));
            content.add(ESCUtil.nextLine(2));
            content.add(ESCUtil.alignCenter());
            content.add((stock.type+"\n").getBytes());
            content.add(("id:"+stock.id+"\n").getBytes());
            content.add(ESCUtil.nextLine(1));

            content.add(ESCUtil.alignLeft());
            content.add((
                    "STORE "+stock.shopID+"-"+stock.termID+"\n"
            ).getBytes());
            content.add((
                    SDF.format(new Date())+"\n"
            ).getBytes());
            // Pads "-" out to 24 columns with dashes to form a horizontal rule.
            content.add((
                    StringUtil.leftAdjust("-", 24, "-") + "\n"
            ).getBytes());

            content.add(ESCUtil.fontSizeSetBig(1));



            // A null or empty stockItems list yields a slip with only header, rules and signature,
            // or stops building at this point if null.
            for(int i = 0;i < stock.stockItems.size();i++){
                StockItem si = stock.stockItems.get(i);

                // Each row is id left-aligned in 8 columns, a space, the name in 22 columns, a
                // space, and the quantity right-aligned in 10, for 42 columns. For example, id 17,
                // "Cola", qty 5 gives "17" plus 6 spaces, a space, "Cola" plus 18 spaces, a space,
                // then 9 spaces and "5".
                content.add((StringUtil.leftAdjust(""+si.itemID, 8)
                        +" "+StringUtil.leftAdjust(""+si.itemName, 22) +" "+StringUtil.rightAdjust(""+si.itemQty, 10)+"\n").getBytes());
            }
            content.add(ESCUtil.fontSizeSetBig(4));

            content.add((StringUtil.leftAdjust( "-", 24, "-")+"\n").getBytes());

            content.add(ESCUtil.nextLine(2));
            content.add(ESCUtil.alignLeft());
            // A line of underscores gives a space for a handwritten signature.
            content.add(("Sign : " + StringUtil.rightAdjust( "_", 14, "_")+"\n").getBytes());
            content.add("\n".getBytes());


        }catch(Exception e){
        }

        try {
            // Runs even if building threw, so a partial slip can be printed.
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(content, printer);
        } catch (Exception e) {

        }
    }
}
