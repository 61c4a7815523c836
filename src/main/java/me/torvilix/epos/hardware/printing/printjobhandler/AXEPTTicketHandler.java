/*
 * Prints an order's invoice, customer copy and merchant copy, as chosen by bits of the ticket's
 * mode, on one of two printer paths. handle gives the order a new id from the database when it has
 * none. It then picks printOrder58 when NCSUtils reports an NCS printer, which renders each
 * section to a bitmap and prints it as a CtPrint page. Otherwise it picks printOrder58LP1, which
 * rasterizes HTML into ESC/POS image bytes through processPrint and sends batches to
 * HardwareManager. Sections print in the fixed order invoice, customer, merchant.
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

public class AXEPTTicketHandler extends ToPrintSTDHandler {

    @Override
    public void handle(Object ticket) {
        final NCSTicket ticketItem = (NCSTicket) ticket;
        Order o = ((NCSTicket) ticket).order;
        // An order without an id gets the next one from DBService before printing, so the rendered
        // ticket carries it; if the lookup throws, the trace is printed and the order prints with
        // a null id.
        if(o.id == null){
            try {
                o.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SettingUtils.getInstance().getSetting("","");
        if(NCSUtils.isNCSPrinter()){
            printOrder58( o, ticketItem.mode);
        }else{
            printOrder58LP1(o, ticketItem.mode);
        }
        return;
    }

    public void printOrder58LP1(Order o, long mode){

            Log.e("","Print order 58 "+mode);
            new CtPrint();
            NCSHtmlHandler nh = NCSHtmlHandler.getPH();

            List<byte[]> print = new ArrayList<byte[]> ();
            // Each section is tested on its own bit of mode, so any combination can print; the
            // invoice flushes right away because its action flag is true.
            if(BitUtils.getBit(mode, NCSTicket.MODE_INVOICE)){
                processPrint(print, nh.getHtmlPrint(o)  , true);
            }
            if(BitUtils.getBit(mode, NCSTicket.MODE_CUSTOMER)){
                String cardHtml = nh.getCardHtmlPrint(o, 1);
                // The receipt is flushed on its own only when there is no card slip; otherwise it
                // stays queued in print and goes out in one write together with the card slip
                // below.
                processPrint(print, nh.getHtmlPrint(o)  , cardHtml.length()==0);
                processPrint(print, cardHtml  , true);
            }
            if(BitUtils.getBit(mode, NCSTicket.MODE_MERCHANT)){
                String cardHtml = nh.getCardHtmlPrint(o, 0);
                processPrint(print, nh.getHtmlPrint(o)  , cardHtml.length()==0);
                processPrint(print, cardHtml  , true);
            }

    }

    /**
     * For non-empty html, appends one centered raster image plus four line feeds. When action is
     * true, the whole accumulated list is written, addWOJobs is called, and the list is cleared so
     * the next section starts empty. Empty html adds nothing and never flushes, so queued parts
     * wait for a later call.
     */
    private void processPrint(List<byte[]> print, String html , boolean action){
        if(html.length()>0){

            print.add(ESCUtil.alignCenter());
            Bitmap mapO = getBitmap(html);
            // compressPic puts the render on an opaque white background, so transparent pixels
            // threshold as white, not black, in draw2PxPoint.
            Bitmap map = compressPic(mapO);
            print.add(draw2PxPoint(map));

            print.add("\n\n\n\n".getBytes());
            if(print.size()>0 &&action){
                HardwareManager.getHM(ePOSApplication.context).writeSlowly(print,"");
                HardwareManager.getHM(ePOSApplication.context).addWOJobs();
                print.clear();
            }
            map.recycle();
        }

    }

    public void printOrder58(Order o, long mode){
        Log.e("","Print order 58 "+mode);
        CtPrint mCtPrint = new CtPrint();
        NCSHtmlHandler nh = NCSHtmlHandler.getPH();
        Bitmap bitmap = nh.getLogo();
        // The logo, when present, prints as its own page ahead of every section; each page is
        // sized to its bitmap's height.
        if(bitmap!=null) {
            mCtPrint.initPage(bitmap.getHeight());
            mCtPrint.drawImage(bitmap, 0, 0);
            mCtPrint.printPage();
        }

        Bitmap bp = null;
        if(BitUtils.getBit(mode, NCSTicket.MODE_INVOICE)){
            bp = nh.getPrintBM(nh.getHtmlPrint(o));
            mCtPrint.initPage(bp.getHeight());
            mCtPrint.drawImage(bp,0,0);
            mCtPrint.printPage();
        }
        if(BitUtils.getBit(mode, NCSTicket.MODE_CUSTOMER)){
            // Customer mode prints only the card slip (index 1) on this path, and nothing when
            // that slip is empty.
            String printAll = nh.getCardHtmlPrint(o, 1);
            if(printAll.length()>0) {
                bp = nh.getPrintBM(printAll);
                mCtPrint.initPage(bp.getHeight());
                mCtPrint.drawImage(bp, 0, 0);
                mCtPrint.printPage();
            }
        }
        if(BitUtils.getBit(mode, NCSTicket.MODE_MERCHANT)){
            String printAll = nh.getCardHtmlPrint(o, 0);
            // Merchant mode prints the full receipt followed by the merchant card slip (index 0),
            // and skips both when the slip is empty.
            if(printAll.length()>0) {
                Bitmap aaa = nh.getPrintBM(nh.getHtmlPrint(o));
                mCtPrint.initPage(aaa.getHeight());
                mCtPrint.drawImage(aaa,0, 0);
                mCtPrint.printPage();

                bp = nh.getPrintBM(printAll);
                mCtPrint.initPage(bp.getHeight());
                mCtPrint.drawImage(bp, 0, 0);
                mCtPrint.printPage();
            }
        }

        if(bp!=null){
            bp.recycle();
        }
    }


}
