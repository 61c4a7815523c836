/*
 * Prints an order ticket job by one of two routes. handle gives the order a database id if it has
 * none. When NCSUtils reports an NCS printer, it renders the invoice HTML to a JPEG file and
 * passes that file's path to the shared NCSCLPrint image printer. Otherwise it rasterises each
 * receipt section picked by the mode bits into byte chunks and writes them to LP1 through
 * HardwareManager, using the inherited getBitmap, compressPic and draw2PxPoint.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.global.cl.print.PrintKey;
import com.global.cl.print.PrintLine;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.newcastles.CreditCardService4NewCastles;
import me.torvilix.epos.hardware.newcastles.NCSCLPrint;
import me.torvilix.epos.hardware.newcastles.NCSHtmlHandler;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.NCSTicket;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.utils.BitUtils;

public class NCSTicketHandlerVerifone extends ToPrintSTDHandler {
    List<PrintLine> toPrints = new ArrayList<>();
    /**
     * Static, so one printer object serves every instance; the first constructor call creates it
     * and later handlers reuse it.
     */
    static NCSCLPrint print = null;

    public NCSTicketHandlerVerifone(){
        if(print == null){
            print = new NCSCLPrint(ePOSApplication.context);
        }
    }

    @Override
    public void handle(Object job) {

        Log.e("NCS", "Print order");
        NCSTicket t = (NCSTicket)job;

        Order o58 = t.order;

        // If fetching a new id throws, the stack trace is printed and the order still prints with
        // a null id.
        if(o58.id == null){
            try {
                o58.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SettingUtils.getInstance().getSetting("LP1", "NCS");



        if(NCSUtils.isNCSPrinter()){
            printOrder58(o58, t.mode, t.split);
        }else{
            printOrder58LP1(o58, t.mode);
        }


    }


    public void printOrder58LP1(Order o58, long mode) {

        Log.e("NCS", "Print order 58 "+mode);

        NCSHtmlHandler ph = NCSHtmlHandler.getPH();
        List<byte[]> bytes = new ArrayList<>();
        // Each mode bit is tested on its own, so a mode with several bits prints its sections in
        // the order invoice, customer, merchant; a zero mode prints nothing.
        if(BitUtils.getBit(mode, NCSTicket.MODE_INVOICE) ){

            String html = ph.getHtmlPrint(o58, -1);
            processPrint(bytes, html, true);
        }

        if(BitUtils.getBit(mode, NCSTicket.MODE_CUSTOMER) ){

            // The receipt body is queued without flushing so it reaches the printer in the same
            // write as the card slip that follows; with no card slip it is sent on its own.
            String html = ph.getHtmlPrint(o58);
            // The second argument picks the card slip variant, 1 for the customer copy here and 0
            // for the merchant copy below; an empty slip string makes processPrint add nothing for
            // it.
            String cardHtml = ph.getCardHtmlPrint(o58, 1);
            processPrint(bytes, html, cardHtml.length()==0);
            processPrint(bytes, cardHtml, true);

        }

        if(BitUtils.getBit(mode, NCSTicket.MODE_MERCHANT) ){

            String html = ph.getHtmlPrint(o58);
            String cardHtml = ph.getCardHtmlPrint(o58, 0);
            processPrint(bytes, html, cardHtml.length()==0);
            processPrint(bytes, cardHtml, true);

        }


    }

    /**
     * Each non-empty section adds three chunks: centre alignment, the raster image and four line
     * feeds. With flush set, every queued chunk goes to LP1 by writeSlowly, addWOJobs is called,
     * and the list is cleared for the next section. An empty html adds and sends nothing, even
     * with flush set.
     */
    private void processPrint(List<byte[]> bytes, String html, boolean flush) {
        if(html.length()>0){
            bytes.add(ESCUtil.alignCenter());
            Bitmap bitmap = getBitmap(html);

            bitmap = compressPic(bitmap);

            byte[] d = draw2PxPoint(bitmap);
            bytes.add(d);
            bytes.add("\n\n\n\n".getBytes());

            if(bytes.size()>0 && flush) {
                HardwareManager.getHM(ePOSApplication.context).writeSlowly(bytes, "LP1");
                HardwareManager.getHM(ePOSApplication.context).addWOJobs();
                bytes.clear();
            }

            bitmap.recycle();
        }
    }

    /**
     * Saves the bitmap as a quality-100 JPEG at a fixed path, deleting any old file first, and
     * returns that path whether or not the write succeeded.
     */
    private String bmpToFile(Bitmap bitmap){
        try {
            File dir = new File("/sdcard/print.jpg");
            if(dir.exists()){
                dir.delete();
            }

            OutputStream fOut = null;
            fOut = new BufferedOutputStream(new FileOutputStream(dir));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();


        }catch (Exception e){
        }
        return "/sdcard/print.jpg";
    }

    /**
     * Prints only the invoice rendering (argument -1, as on the LP1 invoice route), giving the
     * image path under the PrintKey.Path key; any exception is logged with its message.
     */
    public void printOrder58(Order o58, long mode, int split) {
        Map<String, Object> params = new HashMap<>();
        try {


            String html = NCSHtmlHandler.getPH().getHtmlPrint(o58, -1);

            bmpToFile(getBitmap(html));

            params.put(PrintKey.Path.name(), "/sdcard/print.jpg");


            print.printImage(params);


            return;
        }catch (Exception e){
            Log.e("NCS", "printer error "+e.getMessage());
        }



    }

    private void printBitmap(Bitmap bitmap) {
        CreditCardService4NewCastles.getInstance().print(base64String(bitmap));
    }

    /**
     * Returns a JPEG data URI; Base64.DEFAULT breaks the encoded text into lines.
     */
    private String base64String(Bitmap bitmap){
        String bitmapString="";
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao );
        bitmapString="data:image/jpeg;base64,"+Base64.encodeToString(bao.toByteArray(),Base64.DEFAULT);
        return bitmapString;
    }



}
