/*
 * Prints an order's invoice, customer copy and merchant copy, each chosen by a bit in the job's
 * mode. handle fills a missing order id and then picks one of two printers. printOrder58 draws
 * every page on the built-in printer through one CtPrint. printOrder58LP1 turns each page into
 * raster bytes for "LP1" and keeps a receipt queued until its card slip joins it. Both paths use
 * the job's split value for the invoice.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import CTOS.CtPrint;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.newcastles.NCSHtmlHandler;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.NCSTicket;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.utils.BitUtils;

public class NCSTicketHandlerNonVerifone extends ToPrintSTDHandler {

    @Override
    public void handle(Object job) {

        NCSTicket _job = (NCSTicket)job;
        Order order = _job.order;
        // A missing id is filled from NEW_ORDER_ID before any HTML is built. If that call throws,
        // the stack trace is printed and printing continues.
        if(order.id==null){
            try {
                order.id = (Long)DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SettingUtils.getInstance().getSetting("LP1","NCS");
        if(NCSUtils.isNCSPrinter()) {
            printOrder58(order, _job.mode, _job.split);
        }else{
            printOrder58LP1(order,_job.mode,_job.split);
        }
    }

    /**
     * The invoice is sent on its own. A customer or merchant receipt is flushed alone only when it
     * has no slip. Otherwise it stays in datas and goes out in one write with the slip.
     */
    public void printOrder58LP1(Order order, long mode, int split){
        Log.e("NCS", "Print order 58 LP1"+mode);
        new CtPrint();

        NCSHtmlHandler handler = NCSHtmlHandler.getPH();

        List<byte[]> datas = new ArrayList<>();
        if(BitUtils.getBit(mode,NCSTicket.MODE_INVOICE)) {
            String html = handler.getHtmlPrint(order,split);
            processPrint(datas,html,true);

        }
        if(BitUtils.getBit(mode,NCSTicket.MODE_CUSTOMER)) {
            String html = handler.getHtmlPrint(order);
            String cardHTML = handler.getCardHtmlPrint(order,1);
            processPrint(datas,html,cardHTML.length()==0);

            processPrint(datas,cardHTML,true);
        }
        if(BitUtils.getBit(mode,NCSTicket.MODE_MERCHANT)) {
            String html = handler.getHtmlPrint(order);
            String cardHTML = handler.getCardHtmlPrint(order,0);
            processPrint(datas,html,cardHTML.length()==0);
            processPrint(datas,cardHTML,true);

        }
    }

    /**
     * Empty HTML returns with no flush. Entries already queued stay in datas until a later call
     * flushes them.
     */
    private void processPrint(List<byte[]> datas,String html,boolean flush) {
        if(html.length()>0) {
            datas.add(ESCUtil.alignCenter());
            Bitmap cardBm = this.compressPic(getBitmap(html));
            datas.add(draw2PxPoint(cardBm));
            datas.add("\n\n\n\n".getBytes());
            if(datas.size()>0&&flush) {
                HardwareManager.getHM(ePOSApplication.context).writeSlowly(datas, "LP1");
                HardwareManager.getHM(ePOSApplication.context).addWOJobs();
                datas.clear();
            }
            cardBm.recycle();
        }
    }


    /**
     * All pages share one CtPrint. Each page is sized to its bitmap's height, drawn at 0,0 and
     * printed.
     */
    public void printOrder58(Order order, long mode, int split){
        Log.e("NCS", "Print order 58 "+mode+" split "+split);
        CtPrint ctPrint = new CtPrint();
        NCSHtmlHandler handler = NCSHtmlHandler.getPH();
        // The logo prints once, before any copy, even when no mode bit is set.
        Bitmap logo = handler.getLogo();
        if(logo!=null) {
            ctPrint.initPage(logo.getHeight());
            ctPrint.drawImage(logo, 0, 0);
            ctPrint.printPage();
        }

        Bitmap bitmap = null;
        if(BitUtils.getBit(mode,NCSTicket.MODE_INVOICE)) {
            String html = handler.getHtmlPrint(order,split);
            bitmap = handler.getPrintBM(html);
            ctPrint.initPage(bitmap.getHeight());
            ctPrint.drawImage(bitmap, 0, 0);
            ctPrint.printPage();
        }
        // The customer copy always prints its receipt body, then its card slip if there is one.
        if(BitUtils.getBit(mode,NCSTicket.MODE_CUSTOMER)) {
            String html = handler.getHtmlPrint(order);
            bitmap = handler.getPrintBM(html);
            ctPrint.initPage(bitmap.getHeight());
            ctPrint.drawImage(bitmap, 0, 0);
            ctPrint.printPage();
            String cardHTML = handler.getCardHtmlPrint(order, 1);
            if(cardHTML.length()>0) {
                bitmap = handler.getPrintBM(cardHTML);
                ctPrint.initPage(bitmap.getHeight());
                ctPrint.drawImage(bitmap, 0, 0);
                ctPrint.printPage();
            }
        }
        // The merchant copy prints nothing unless a card slip exists, and then prints the receipt
        // body followed by the slip.
        if(BitUtils.getBit(mode,NCSTicket.MODE_MERCHANT)) {
            String cardHTML = handler.getCardHtmlPrint(order,0);
            if(cardHTML.length()>0) {
                String html = handler.getHtmlPrint(order);
                bitmap = handler.getPrintBM(html);
                ctPrint.initPage(bitmap.getHeight());
                ctPrint.drawImage(bitmap, 0, 0);
                ctPrint.printPage();
                bitmap = handler.getPrintBM(cardHTML);
                ctPrint.initPage(bitmap.getHeight());
                ctPrint.drawImage(bitmap, 0, 0);
                ctPrint.printPage();


            }
        }
        // Only the last bitmap assigned is recycled here.
        if(bitmap!=null)
            bitmap.recycle();
    }
}
