/*
 * Prints an order's invoice, customer copy and merchant copy, one per mode bit in the job.
 * Split-paid orders with several tenders print one copy per tender. handle fills a missing order
 * id, then calls printOrder with copy code -1 for the invoice, 1 for the customer and 0 for the
 * merchant. printOrder turns split payments into tender indexes and sends each print to printCT
 * (built-in printer via CtPrint) or printLP1 (raster bytes to "LP1"). For codes 0 and above, card
 * slips follow the receipt, either for one tender or for all of them. The HTML handler h is
 * fetched once from NCSHtmlHandlerNEW.getPH and kept on the instance.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import CTOS.CtPrint;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.newcastles.NCSHtmlHandlerNEW;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.NCSTicket;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.utils.BitUtils;

public class NCSTicketHandlerNEW extends ToPrintSTDHandler{
    /**
     * Set on first use in handle, printLP1 or printCT, then reused for later jobs on this handler.
     */
    NCSHtmlHandlerNEW h;
    /**
     * Replaced with a new CtPrint at the start of every printCT call.
     */
    CtPrint ctPrint;
    @Override
    public void handle(Object job) {

        NCSTicket _job = (NCSTicket)job;
        Order order = _job.order;
        if(h==null)
            h = NCSHtmlHandlerNEW.getPH();
        if(order.id==null){
            try {
                order.id = (Long)DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // isNCSPrinter is checked again for each copy. The int passed as mode is the copy code,
        // not the job's bit mask.
        if(BitUtils.getBit(_job.mode,NCSTicket.MODE_INVOICE)) {
            printOrder(order,-1,NCSUtils.isNCSPrinter());
        }
        if(BitUtils.getBit(_job.mode,NCSTicket.MODE_CUSTOMER)) {
            printOrder(order,1,NCSUtils.isNCSPrinter());
        }
        if(BitUtils.getBit(_job.mode,NCSTicket.MODE_MERCHANT)) {
            printOrder(order,0,NCSUtils.isNCSPrinter());
        }

    }

    /**
     * Does nothing when there is no logo. Otherwise the logo is printed as its own page sized to
     * its height, and then recycled.
     */
    private void printLogo(NCSHtmlHandlerNEW h, CtPrint ctPrint){
        Bitmap logo = h.getLogo();
        if(logo!=null) {
            ctPrint.initPage(logo.getHeight());
            ctPrint.drawImage(logo, 0, 0);
            ctPrint.printPage();
            logo.recycle();
        }
    }
    /**
     * For a split-pay order with more than one tender, prints once per tender whose total is not
     * negative. For example, totals 10, -10 and 5 print for indexes 0 and 2. A split order with
     * one or no tender, or any non-split order, prints once with index -1.
     */
    private void printOrder(Order order,int mode,boolean ct){
        if(order.getStatusBit(Order.STATUS_SPLIT_PAY)){
            int payCount = order.orderTenders.size();
            if(payCount>1){
                for (int i = 0; i < payCount; i++) {
                    OrderTender tender = order.orderTenders.get(i);
                        if(tender.total>=0) {
                            if (ct)
                                printCT(order, i, mode);
                            else
                                printLP1(order, i, mode);
                        }
                }
            }else{
                if(ct)
                    printCT(order,-1,mode);
                else
                    printLP1(order,-1,mode);
            }
        }else {
            if(ct)
                printCT(order,-1,mode);
            else
                printLP1(order,-1,mode);
        }
    }
    /**
     * The receipt body and any card slips are collected in one byte list and sent with a single
     * writeSlowly.
     */
    private void printLP1(Order order,int payIdx,int mode) {
        if(h==null)
            h = NCSHtmlHandlerNEW.getPH();

        String html = h.getHtmlPrint(order,payIdx);
        List<byte[]> datas = new ArrayList<>();
        datas.add(ESCUtil.alignCenter());
        Bitmap cardBm = this.compressPic(getBitmap(html));
        datas.add(draw2PxPoint(cardBm));
        datas.add("\n\n\n\n".getBytes());
        // The invoice (code -1) gets no card slips.
        if(mode>=0){
            // Index -1 appends a slip for every tender. A real index appends only that tender's
            // slip. An exception from that lookup is printed, and the receipt is still sent.
            if(payIdx<0){
                List<OrderTender> tenders = order.orderTenders;

                for (int i = 0; i < tenders.size(); i++) {
                    OrderTender tender = tenders.get(i);
                    String cardHTML = h.getCardHtmlPrint(tender,mode);
                    lpPrintCardHtml(datas,cardHTML);
                }

            }else{
                try{
                    OrderTender tender = order.orderTenders.get(payIdx);
                    if(tender!=null){
                        String cardHTML = h.getCardHtmlPrint(tender,mode);
                        lpPrintCardHtml(datas,cardHTML);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        if(datas.size()>0) {

            HardwareManager.getHM(ePOSApplication.context).writeSlowly(datas, "LP1");
            HardwareManager.getHM(ePOSApplication.context).addWOJobs();
            datas.clear();
        }

    }

    /**
     * Each part is a separate CtPrint page, in order: logo, receipt body, then slips. Here an
     * exception from get(payIdx) is not caught and leaves printCT.
     */
    private void printCT(Order order,int payIdx,int mode) {
        if(h==null)
            h = NCSHtmlHandlerNEW.getPH();
        ctPrint = new CtPrint();

        printLogo(h,ctPrint);

        String html = h.getHtmlPrint(order,payIdx);
        Bitmap bitmap = h.getPrintBM(html);
        ctPrint.initPage(bitmap.getHeight());
        ctPrint.drawImage(bitmap, 0, 0);
        ctPrint.printPage();
        bitmap.recycle();

        if(mode>=0){
            if(payIdx<0){
                List<OrderTender> tenders = order.orderTenders;

                for (int i = 0; i < tenders.size(); i++) {
                    OrderTender tender = tenders.get(i);
                    String cardHTML = h.getCardHtmlPrint(tender,mode);
                    ctPrintCardHtml(h, ctPrint, cardHTML);
                }

            }else{
                OrderTender tender = order.orderTenders.get(payIdx);
                if(tender!=null){
                    String cardHTML = h.getCardHtmlPrint(tender,mode);
                    ctPrintCardHtml(h, ctPrint, cardHTML);
                }
            }

        }
    }

    /**
     * Null or empty slip HTML is skipped. Otherwise the slip is rendered, printed as a page sized
     * to its height, and recycled.
     */
    private void ctPrintCardHtml(NCSHtmlHandlerNEW h, CtPrint ctPrint, String html) {
        if(html!=null&&html.length()>0) {
            Bitmap bitmap = h.getPrintBM(html);
            ctPrint.initPage(bitmap.getHeight());
            ctPrint.drawImage(bitmap, 0, 0);
            ctPrint.printPage();
            bitmap.recycle();
        }
    }
    /**
     * Appends the slip's alignment, raster and feed entries to the caller's list without writing.
     * printLP1 writes them along with the receipt.
     */
    private void lpPrintCardHtml(List<byte[]> datas,String html) {
        if(html!=null&&html.length()>0) {
            datas.add(ESCUtil.alignCenter());
            Bitmap cardBm = this.compressPic(getBitmap(html));
            datas.add(draw2PxPoint(cardBm));
            datas.add("\n\n\n\n".getBytes());
            cardBm.recycle();
        }
    }
}
