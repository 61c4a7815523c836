/*
 * Prints admission tickets for an order on the "LP2" queue, one ticket per token unit. handle
 * walks the order lines and expands lines whose name starts with "BUNDLE" into their component
 * lines through BundleManager. It skips lines BundleManager marks as not tokens and calls printOI
 * once per unit of quantity with a running ticket number. printOI builds each ticket as a list of
 * ESC/POS byte arrays (logo, header text, valid day, item name, notices, barcode, terminal details
 * and an "n/total" counter) and passes the list to HardwareManager.writeSlowly.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.esc.BytesUtil;
import me.torvilix.epos.hardware.printing.ToTicket;
import me.torvilix.epos.module.wwl.BundleManager;

public class WWLTicketHandler  extends AbstractPrintHandler{
    
    /**
     * Logo bytes shared by every instance; printOI rebuilds them for each ticket.
     */
    private static byte[] logobyte = new byte[0];
    /**
     * FDF2 formats the ticket's valid day and FDF3 the print time stamp on the footer line.
     */
    public static DateFormat FDF2 = new SimpleDateFormat("EEE, dd-MMM-yy");
    public static DateFormat FDF3 = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
    /**
     * Parses a yyyy-MM-dd day taken from order.remark.
     */
    DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd");
    boolean NEW_TICKET_PRINTER = true;

    private String  PRINT_QUEUE = "LP2";
    private int ttlticket = 0;
    public WWLTicketHandler() {
        // Read once at construction from setting WWLTICKETNEW (default true), so a later change to
        // the setting needs a new handler. It chooses GB18030 or cp1252 for the item name and
        // whether the pound code page command is sent.
        NEW_TICKET_PRINTER = SettingUtils.getInstance().getSetting("WWLTICKETNEW", true);
    }

    @Override
    public void handle(Object job) {
        // The job must be a ToTicket; any other type throws ClassCastException out of handle.
        Order order = ((ToTicket)job).order;

        // Total token count for the order, printed as the denominator of each ticket's counter.
        int tokens  = BundleManager.getInstance().getTokenCounts(order);
        List<Orderitem> ois = order.orderitems;
        // Ticket number across the whole order, starting at 1. It also advances for units that
        // printOI skips because of order.cnts, so a ticket keeps its number whether or not the
        // others are filtered out.
        int cnt = 1;
        for(int i=0; i<ois.size(); i++){
            Orderitem oi = ois.get(i);
            if(oi.name.toUpperCase().startsWith("BUNDLE")){
                // A bundle line is expanded into component lines, and each component unit prints
                // one ticket; components with qty 2 and 3 give five tickets.
                List<Orderitem>boois = BundleManager.getInstance().getOIs(oi.name, (int) oi.qty);
                for(int j=0; j<boois.size(); j++){
                    Orderitem myois = boois.get(j);
                    for(int k=0; k<myois.qty; k++){
                        printOI(order, myois, true, tokens, cnt);
                        // addWOJobs runs once per handle call, right after the first unit is
                        // attempted.
                        if(cnt ==1){
                            HardwareManager.getHM(ePOSApplication.context).addWOJobs();
                        }
                        cnt++;

                    }
                }
            }else{
                // Non-token lines print nothing and do not advance the counter.
                if(BundleManager.getInstance().isNotToken(oi))continue;
                for(int k=0; k<oi.qty; k++){
                    printOI(order, oi, false, tokens, cnt);
                    if(cnt ==1){
                        HardwareManager.getHM(ePOSApplication.context).addWOJobs();
                    }
                    cnt++;
                }
            }
        }
    }

    private void printOI(Order order, Orderitem oi, boolean ddrinks, int tokens, int cnt) {
        try{
            String st = "cp1252";
            if(NEW_TICKET_PRINTER)st = "GB18030";
            // A non-empty order.cnts acts as a whitelist of ticket numbers held as strings; cnts
            // ["2"] prints only the second ticket. A null or empty list prints all of them.
            if(order.cnts != null && order.cnts.size() > 0){
                if(!order.cnts.contains(""+cnt))return;
            }
            List<byte[]> prints = new ArrayList<>();
            prints.add(ESCUtil.boldOff());
            prints.add(ESCUtil.alignCenter());
            if(!NEW_TICKET_PRINTER){
                prints.add(ESCUtil.SELECT_POUND_CODE);
            }

            // the logo is reloaded for every ticket
            logobyte = new byte[0];
            if(logobyte.length == 0){
                // A logo file on external storage takes priority over the bundled drawable.
                File f  = new File("/sdcard/wbo/out/wwlticket.jpg") ;
                if(f.exists()){
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    // An undecodable image, or one wider than 500 px, is replaced by a short text
                    // message, so the ticket still prints and shows the problem.
                    if(bmp == null){
                        logobyte = "Logo WRONG FORMAT\n".getBytes();
                    }else if(bmp.getWidth()>500){
                        logobyte = "Logo Too BIG\n".getBytes();
                    }else{
                        logobyte = draw2PxPoint(compressPic(bmp));
                    }
                }else{
                    try{
                        // Any failure while loading the bundled image prints the wrong format
                        // message, including a null bitmap that makes getWidth throw.
                        Bitmap bmp = BitmapFactory.decodeResource(ePOSApplication.context.getResources(), R.drawable.party);
                        if(bmp.getWidth()>500){
                            logobyte = "Logo Too BIG\n".getBytes();
                        }else{
                            logobyte = draw2PxPoint(compressPic(bmp));
                        }
                    }catch(Exception e){
                        logobyte = "Logo WRONG FORMAT\n".getBytes();
                    }
                }
            }
            if(logobyte.length >0)prints.add(logobyte);
            prints.add("\n".getBytes());
            prints.add(ESCUtil.alignCenter());
            // GS ! 17 selects double width and height text, and GS ! 0 later returns to normal
            // size.
            prints.add(new byte[]{0x1D, 0x21, 17});
            if(order.isReprint) prints.add("*** REPRINT ***\n".getBytes());
            prints.add("2022/23\n".getBytes());
            prints.add(new byte[]{0x1D, 0x21, 0});
            prints.add("\n".getBytes());
            prints.add(new byte[]{0x1D, 0x21, 17});
            try{
                // A remark of at least 10 characters is read as the valid day in yyyy-MM-dd form.
                // Shorter remarks and parse failures fall back to today.
                if(order.remark != null && order.remark.length() >= 10){
                    prints.add((FDF2.format(DAYF.parse(order.remark))+"\n\n").getBytes());
                }else{
                    prints.add((FDF2.format(new Date())+"\n\n").getBytes());
                }
            }catch(Exception e){
                prints.add((FDF2.format(new Date())+"\n\n").getBytes());
            }

            prints.add(ESCUtil.fontSizeSetBig(10));
            String ooo = oi.name;
            // Bundle component names have their first two words swapped, so "A B C" prints "B A".
            // A name without a space throws here, and the outer catch drops that ticket without
            // printing.
            if(ddrinks){
                String[] foo = ooo.split(" ");
                ooo = foo[1]+" "+foo[0];
            }
            // Only the item name uses the printer-specific charset; all other text uses the
            // platform default encoding.
            prints.add((ooo+ "\n").getBytes(st));
            prints.add("\n".getBytes());
            prints.add(new byte[]{0x1D, 0x21, 0});

            prints.add("NO REFUND OR EXCHANGES\n".getBytes());
            prints.add("TOKENS ARE VALID ON THE DAY OF PURCHASE ONLY\n".getBytes());
            prints.add("NO CASH WILL BE ACCEPTED AT THE RIDES\n".getBytes());

            prints.add(ESCUtil.boldOn());
            prints.add(new byte[]{0x1D, 0x21, 0});
            // Barcode data is the store number fitted to width 3 followed by the order id fitted
            // to width 10, both filled with "0".
            prints.add(BytesUtil.getPrintBarCode(StringUtil.rightAdjust(ePOSApplication.WBO_STORE_NUMBER,3, "0")+StringUtil.rightAdjust(""+order.id,10, "0"), 4, 80, 2, 2));
            prints.add(ESCUtil.boldOn());
            prints.add("\n".getBytes());
            prints.add(new byte[]{0x1D, 0x21, 0});
            prints.add(
                    (FDF3.format(new Date())+" "+ePOSApplication.WBO_STORE_NUMBER
                            +" "+ePOSApplication.termID+" "+ePOSApplication.stationName+"\n").getBytes()
            );

            prints.add(new byte[]{0x1D, 0x21, 17});
            prints.add(new byte[]{0x1B, 0x61, 1});
            // Counter text: the third of five tokens prints "3/5".
            prints.add(((cnt)+"/"+tokens+"\n").getBytes());

            try{
                // A print failure is only logged, and handle still moves on to the next ticket.
                HardwareManager.getHM(ePOSApplication.context).writeSlowly(prints, PRINT_QUEUE, true);
            }catch(Exception e){
                e.printStackTrace();
            }

        }catch(Exception e){
        }
    }
}
