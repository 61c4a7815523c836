/*
 * Prints an order's invoice, customer copy and merchant copy, each chosen by a bit in the job's
 * mode. handle fills a missing order id from the database, then uses one of two paths.
 * printOrder58 is used when NCSUtils.isNCSPrinter is true and sends each page as a base64 JPEG
 * data URI to CreditCardService4NewCastles. printOrder58LP1 is used otherwise and sends raster
 * bytes to "LP1". Both paths build their HTML with the NCSHtmlHandler instance from getPH.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.newcastles.CreditCardService4NewCastles;
import me.torvilix.epos.hardware.newcastles.NCSHtmlHandler;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.NCSTicket;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.utils.BitUtils;

public class NCSTicketHandler20220822 extends ToPrintSTDHandler {

    @Override
    public void handle(Object job) {
        Log.e("NCS", "Print order");
        NCSTicket _job = (NCSTicket)job;
        Order order = _job.order;
        // A missing id is filled from NEW_ORDER_ID before any HTML is built. If that call throws,
        // the stack trace is printed and printing goes on with the id still null.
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
            printOrder58LP1(order,_job.mode);
        }
    }

    /**
     * The invoice is sent at once. Each customer or merchant receipt body is queued without
     * flushing and then sent together with its card slip, or on its own when there is none.
     */
    public void printOrder58LP1(Order order, long mode){
        Log.e("NCS", "Print order 58 "+mode);

        NCSHtmlHandler handler = NCSHtmlHandler.getPH();
        List<byte[]> datas = new ArrayList<>();
        // The invoice here always passes -1 to getHtmlPrint, not the job's split value.
        if(BitUtils.getBit(mode,NCSTicket.MODE_INVOICE)) {
            String html = handler.getHtmlPrint(order,-1);
            processPrint(datas,html,true);

        }
        if(BitUtils.getBit(mode,NCSTicket.MODE_CUSTOMER)) {
            String html = handler.getHtmlPrint(order);
            String cardHTML = handler.getCardHtmlPrint(order,1);
            // With a card slip present, the receipt's three byte entries stay queued, and the slip
            // adds three more. The slip call then writes all six in one writeSlowly.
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
     * Empty HTML returns at once, without even a flush. That is why the receipt call passes
     * flush=true when the slip is empty. Any entries left unflushed remain in datas.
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
     * On this path the invoice uses the job's split, but the customer and merchant copies print
     * only their card slips. Every page goes through printBitmap. The bitmap variable is reused,
     * so only the last page rendered is recycled at the end.
     */
    public void printOrder58(Order order, long mode, int split){
        Log.e("NCS", "Print order 58 "+mode);

        NCSHtmlHandler handler = NCSHtmlHandler.getPH();
        Bitmap bitmap = null;
        if(BitUtils.getBit(mode,NCSTicket.MODE_INVOICE)) {
            String html = handler.getHtmlPrint(order,split);
            bitmap = handler.getPrintBM(html);
            printBitmap(bitmap);
        }
        boolean customer = BitUtils.getBit(mode,NCSTicket.MODE_CUSTOMER);
        Log.e("NCS", "mode customer "+customer);
        if(customer) {
            // Any exception while building or sending the customer slip is logged, so the merchant
            // copy is still attempted. The merchant block has no such guard.
            try{
                String cardHTML = handler.getCardHtmlPrint(order, 1);
                if(cardHTML.length()>0) {
                    bitmap = handler.getPrintBM(cardHTML);
                    printBitmap(bitmap);
                }
            }catch(Exception e){
                Log.e("NCS","card html error "+e.getMessage());
            }


        }
        boolean meraaaa = BitUtils.getBit(mode,NCSTicket.MODE_MERCHANT);
        Log.e("NCS", "mode merchant "+meraaaa);
        if(meraaaa) {
            String cardHTML = handler.getCardHtmlPrint(order,0);
            if(cardHTML.length()>0) {
                bitmap = handler.getPrintBM(cardHTML);
                printBitmap(bitmap);
            }
        }
        if(bitmap!=null)
            bitmap.recycle();
    }


    /**
     * Sends the page through the card service's print call as a JPEG data URI.
     */
    private void printBitmap(Bitmap bitmap){
        String data = base64String(bitmap);
        CreditCardService4NewCastles.getInstance().print(data);
    }

    /**
     * Compresses at JPEG quality 100 and encodes with Base64.DEFAULT, which breaks the text into
     * lines, then prefixes the "data:image/jpeg;base64," header.
     */
    private String base64String(Bitmap bitmap){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] byteArray = bos.toByteArray();

        return "data:image/jpeg;base64,"+Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
