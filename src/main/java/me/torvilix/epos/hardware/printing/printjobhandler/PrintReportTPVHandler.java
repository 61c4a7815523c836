/*
 * Renders a ReportRoot report to HTML and then to a bitmap through the shared
 * TPVReportHtmlHandler, and prints that image. When NCSUtils reports a TPV printer, OrderPrinter
 * turns the bitmap into a string that is printed through the CreditCardService4TPV singleton.
 * Otherwise the bitmap goes to printer "LP1" as ESC/POS raster bytes. Any failure is only logged.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.igtpv.CreditCardService4TPV;
import me.torvilix.epos.hardware.igtpv.OrderPrinter;
import me.torvilix.epos.hardware.igtpv.data.report.ReportRoot;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.newcastles.TPVReportHtmlHandler;

public class PrintReportTPVHandler extends ToPrintSTDHandler {

    public static DateFormat DDF = new SimpleDateFormat("EEE dd/MM/yy HH:mm a");
    private TPVReportHtmlHandler thh = null;

    @Override
    public void handle(Object o) {
        try {
            Log.e("TPV", "handle print ");
            ReportRoot report = (ReportRoot) o;
            // The HTML handler is fetched on first use and reused by later calls on this instance.
            if (thh == null) {
                thh = TPVReportHtmlHandler.getPH();
            }
           String html = thh.getHtmlPrint(report);

            Bitmap bm = thh.getPrintBM(html);
            if(NCSUtils.isTPVPrinter()){
                String str =  OrderPrinter.getPrintReport(bm);
                // The TPV service is initialised with null only when CreditcardManager holds no
                // current card service.
                if(CreditcardManager.getCM().currentCS == null){
                    CreditCardService4TPV.getInstance().init(null);
                }
                CreditCardService4TPV.getInstance().printReport(str);
            }else{
                final List<byte[]> content = new ArrayList<>();
                content.add(ESCUtil.init_printer());
                // ESC a 0: left alignment
                content.add("\u001ba\0".getBytes());
                // The inherited helpers shrink the image with compressPic, then turn it into
                // printer raster bytes with draw2PxPoint.
                content.add(draw2PxPoint(compressPic(bm)));
                // Nine line feeds in total advance the paper past the printed image.
                content.add("\n\n\n\n".getBytes());
                content.add("\n".getBytes());
                content.add("\n".getBytes());
                content.add("\n".getBytes());
                content.add("\n".getBytes());
                content.add("\n".getBytes());
                HardwareManager.getHM(ePOSApplication.context).writeSlowly(content,
                        "LP1");

            }
        }catch(Exception ex){
            // A non-ReportRoot argument fails the cast above and ends up here, so nothing is
            // printed.
            Log.e("TPV", "error "+ex.getMessage());
        }
    }


}
