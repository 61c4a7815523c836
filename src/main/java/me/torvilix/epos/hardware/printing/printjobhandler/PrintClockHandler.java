/*
 * Prints a slip for one clock event of an EmployeeTS. It queues ESC/POS chunks: a large centred
 * title from the event type, then the employee name and the record time between dashed rules, then
 * a smaller line with site, store and terminal. It writes them to LP1 with writeSlowly. Exceptions
 * while building or writing are swallowed.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.ePOSApplication;

public class PrintClockHandler implements IPrintJobHandler {
    /**
     * Static, so every handler shares it; the pattern gives two-digit day, month and year and
     * 24-hour time with seconds.
     */
    public static DateFormat SDF=new SimpleDateFormat("dd/MM/yy HH:mm:ss");

    @Override
    public void handle(Object job) {
        printTS((EmployeeTS)job);
    }

    private void printTS(EmployeeTS ts) {
        List<byte[]> toPrints = new ArrayList<>();
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            toPrints.add(ESCUtil.init_printer());
            toPrints.add( ESCUtil.boldOff());

            toPrints.add( ESCUtil.fontSizeSetBig( 4 ));
            toPrints.add(ESCUtil.alignCenter());
            // For example, type 2 gives the title "GO ON BREAK Time".
            toPrints.add((getType(ts.type) + " Time \n").getBytes());
            toPrints.add(ESCUtil.nextLine(1));
            toPrints.add(ESCUtil.alignCenter());
            toPrints.add( ( StringUtil.leftAdjust("-", 24,"-") + "\n" ).getBytes());
            toPrints.add(( ts.name + "\n" ).getBytes());
            toPrints.add(( SDF.format(ts.recordTime) + "\n" ).getBytes());
            toPrints.add( ( StringUtil.leftAdjust("-", 24,"-") + "\n" ).getBytes());
            toPrints.add(ESCUtil.nextLine(1));
            toPrints.add(ESCUtil.alignCenter());
            toPrints.add( ESCUtil.fontSizeSetBig( 3 ));
            toPrints.add((ePOSApplication.WBO_SITE_NAME +" " + ePOSApplication.WBO_STORE_NUMBER +"  T:" + ePOSApplication.termID +"\n" ).getBytes());

            toPrints.add("\n".getBytes());
        }catch (Exception e){

        }
        // Runs even if building threw, and sends whatever chunks were queued before the failure.
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(toPrints, "LP1");
        } catch (Exception e) {

        }


    }

    /**
     * Only 0, 2 and 3 have their own labels; any other value, including 1, prints "CLOCK OUT".
     */
    private String getType(int type) {
        if(type ==0 ){
            return "CLOCK IN";
        }
        if(type ==2 ){
            return "GO ON BREAK";
        }
        if(type ==3 ){
            return "BACK FROM BREAK";
        }


        return "CLOCK OUT";
    }

}
