/*
 * Turns a ToPrint job into printer byte streams and hands each stream to
 * HardwareManager.writeSlowly: customer receipts (the wide printOrderB layout, the printOrder58
 * layout used when HardwareManager.BT is set, or HTML through CloverPrint), call-number tickets,
 * and kitchen work orders and void tickets routed to printer slots 2 to 8. handle is the entry
 * point; it calls loadSetting first, which copies printer, encoding and layout settings into
 * mostly static fields, then dispatches on the job's PrintMode. Each builder appends ESC command
 * bytes and text to one List<byte[]> in print order and sends the list once at the end. Builders
 * share mutable state such as PRICE_POSITION, the combined quantity map, qrcode3, needKickDrawer
 * and sysPrinter, so their results depend on call order. Receipts go to the slot getLPQ finds;
 * kitchen and void tickets go to their own slot numbers.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.area.Area;
import me.torvilix.epos.area.AreaConfig;
import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.connect.fiskaltrust.FTJobQueueManager;
import me.torvilix.epos.connect.fiskaltrust.FiskalTrustManager;
import me.torvilix.epos.connect.fiskaltrust.data.FtSignature;
import me.torvilix.epos.connect.fiskaltrust.it.ITReceiptCase;
import me.torvilix.epos.connect.fiskaly.data.tx.TxResponse;
import me.torvilix.epos.currency.SGPUtils;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.esc.BytesUtil;
import me.torvilix.epos.hardware.CloverPrint;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.clover.CloverUtils;
import me.torvilix.epos.hardware.clover.CreditCardService4CloverNative;
import me.torvilix.epos.hardware.printing.BarcodeMap;
import me.torvilix.epos.hardware.printing.PrintConfig;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Extends AbstractPrintHandler, from which the unqualified compressPic and draw2PxPoint used for
 * the logo are inherited. Static fields are shared by every instance and rewritten by loadSetting;
 * instance fields hold per-handler state that successive print calls reuse.
 */
public class ToPrintITHandler extends AbstractPrintHandler {
    /**
     * Cached logo raster shared by all instances. printOrderB and printGift fill it from the logo
     * file only while it is empty, so a replaced logo file is picked up only when the array is
     * empty again, such as after the process restarts. The Logo Too BIG text is cached the same
     * way.
     */
    public static byte[] logobyte = new byte[0];
    public static byte[] bottombyte = new byte[0];

    /**
     * Receipt date pattern, day first; loadSetting swaps in a month-first pattern under one
     * currency code. SimpleDateFormat is not thread-safe, so these static instances must not be
     * used by two print jobs at the same moment.
     */
    public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static DateFormat DFW = new SimpleDateFormat("");
    /**
     * Filled from the PRINTQVOID and PRINTVOID settings each time loadSetting runs its body.
     */
    public static boolean PRINT_QUICK_VOID = false;
    public static boolean PRINT_VOID = false;
    /**
     * Offset added to a kitchen slot number to form the printer id an area lists in
     * isPrinterEnabled. Read from PRINTERIDAREASTART with a fallback of 48, so with the default,
     * slot 3 maps to printer id 51.
     */
    public static int FIRST_AREA_PRINTER_ID = 48;

    /**
     * Printer type code: loadSetting forces it to 1 whenever HardwareManager.USB is set, type 2
     * selects utf8 text, and printOrder58 branches on it for the bytes sent right after printer
     * init.
     */
    public static int PRINTER_TYPE = 0;
    /**
     * Number format for the EURO tender rows and the tax and VAT amount rows of printOrder58.
     */
    public static DecimalFormat EF = new DecimalFormat("");
    /**
     * Layout switches filled by loadSetting: ORDER_BY_COURSE sorts kitchen tickets, SKIP_ZERO_ITEM
     * hides zero-value lines, SKIP_ZERO_INVOICE lets the receipt builders return early on a zero
     * subtotal, and SPLIT_MULTIPLE_CHECK makes printOrderB print one receipt per tender on
     * split-paid orders.
     */
    public static boolean ORDER_BY_COURSE = false;
    public static boolean SKIP_ZERO_ITEM = false;
    public static boolean PRINT_GRATUITY = false;
    public static boolean SKIP_ZERO_INVOICE = false;
    public static boolean PRINT_SPLIT_BOTTOM = false;
    public static boolean SPLIT_MULTIPLE_CHECK = true;
    /**
     * Field width for right-aligned line amounts on the call-number ticket.
     */
    private final int PRICE_DIGIT = 11;

    /**
     * Formats the TSE start and end times in printFiskaly.
     */
    public DateFormat FDF = new SimpleDateFormat("");
    /**
     * When true, printWO skips printer init and the header block and prints only the order id
     * above the items.
     */
    public boolean KVS = false;
    /**
     * Cleared by handle before the original wide receipt and again before its copies; printTender
     * sets it only for an original receipt whose tender Media has OpenDrawer set.
     */
    public boolean needKickDrawer = false;
    /**
     * Maps itemID to the summed quantity of combinable lines, rebuilt by combineItem at the start
     * of each receipt. printGift and printOrder58 overwrite an entry with -1 after printing its
     * first line, which makes every later line of that item skip.
     */
    protected HashMap<Long, Double> combined = new HashMap<>();
    String TAG = "";
    boolean PICTURE_MODE = false;
    /**
     * SystemPrinter record whose top and bottom message texts frame the receipts. loadSetting
     * loads record 1 only while this is null, and getLPQ overwrites it with every record it reads,
     * so after the first receipt it holds the last record getLPQ loaded and loadSetting no longer
     * reruns its body.
     */
    SystemPrinter sysPrinter = null;
    /**
     * Horizontal cursor for price columns, reassigned inside item loops (360 in the wide layouts,
     * 300 in printOrder58). Totals and tenders are placed at offsets from whatever value the last
     * loop left, for example 360 - 140 = 220.
     */
    private int PRICE_POSITION = 400;
    /**
     * Course comparator, created on first use in printWO and then reused.
     */
    private Comparator<Orderitem> cbycourse = null;
    /**
     * Filled from LPRECALCSPLIT in loadSetting.
     */
    public boolean RECALC_SPLIT = true;
    /**
     * QR content and its caption from the PRINTQR and PRINTQRSHOW settings; printQRCode prints
     * them at the foot of every receipt when the content is non-empty.
     */
    private String qrcode = "";
    private String qrcode2 = "";
    /**
     * Per-job QR content: cleared at the start of handle and set from the response of a tender
     * whose vendor is CRYPTO. Because only handle clears it, extra copies printed in the same job
     * repeat it.
     */
    private String qrcode3 = "";
    /**
     * Charset name used for most text bytes, chosen in loadSetting and then overridden by
     * PRINTER_TYPE.
     */
    private String encoding = "";

    /**
     * Runs its body only while sysPrinter is null, so settings are read on the first job and again
     * only when no printer record could be loaded. It loads SystemPrinter 1 through the DAO
     * (logging and continuing on failure), picks the text encoding, applies the PRINTER_TYPE
     * overrides, and copies settings into the static flags.
     */
    private void loadSetting() {

        if (sysPrinter == null) {
            try {
                sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
            }

            // Encoding is chosen by device model first and then by currency code; the PRINTER_TYPE
            // checks below run afterwards and take precedence over whatever this chain picked.
            if (ePOSApplication.is3288()) {
                encoding = "";
            } else if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                encoding = "SHIFT_JIS";
            } else {
                if (ePOSApplication.isHK() || ePOSApplication.currency.getCode().equalsIgnoreCase("")
                        || ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                    encoding = "";
                } else {
                    if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                        encoding = "";
                    } else {
                        if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                            encoding = "";
                        } else {

                            encoding = "";
                        }

                    }

                }

            }

            // USB hardware pins PRINTER_TYPE to 1, and type 1 or type 2 replaces the encoding
            // chosen above, type 2 with utf8.
            if (ToPrintITHandler.PRINTER_TYPE == 1 || HardwareManager.USB) {
                ToPrintITHandler.PRINTER_TYPE = 1;
                encoding = "";
            }
            if (ToPrintITHandler.PRINTER_TYPE == 2) {
                encoding = "utf8";
            }

            PICTURE_MODE = false;
            ORDER_BY_COURSE = SettingsUtils.getValue("WOORDERBYCOURSE", false);
            SKIP_ZERO_ITEM = SettingsUtils.getValue("SKIPZEROITEM", true);
            PRINT_SPLIT_BOTTOM = SettingsUtils.getValue("PRINTSPLIT", false);
            SKIP_ZERO_INVOICE = SettingsUtils.getValue("SKIPZEROINVOICE", true);
            SKIP_ZERO_INVOICE = false;
            PRINT_GRATUITY = SettingsUtils.getValue("PRINTGRATUITY", false);
            SPLIT_MULTIPLE_CHECK = SettingsUtils.getValue("LPMULTICHECK", true);

            RECALC_SPLIT = SettingsUtils.getValue("LPRECALCSPLIT", true);
            // parseInt throws NumberFormatException on missing or non-numeric text, and the catch
            // restores the default of 48 in that case.
            try {
                FIRST_AREA_PRINTER_ID = Integer.parseInt(SettingsUtils.getString("PRINTERIDAREASTART", "48"));
            } catch (Exception e) {
                FIRST_AREA_PRINTER_ID = 48;
            }
            qrcode = SettingsUtils.getString("PRINTQR", "");
            qrcode2 = SettingsUtils.getString("PRINTQRSHOW", "");

            // The date formats are static, so this switch to month-first order applies to every
            // handler instance from now on.
            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                DFW = new SimpleDateFormat("");
            }

            PRINT_QUICK_VOID = SettingsUtils.getValue("PRINTQVOID", false);
            PRINT_VOID = SettingsUtils.getValue("PRINTVOID", true);

        }
    }

    /**
     * Finds the receipt printer slot: scans slots 1 to 8 in order, skips slots isPrinterEnabled
     * rejects, loads each SystemPrinter record and returns the first slot whose name contains
     * RECEIPT in any case, e.g. slot 2 named Receipt Bar returns "2". With no match it returns its
     * initial value. Each load overwrites sysPrinter, so after a match it holds the receipt
     * printer's record.
     */
    private String getLPQ() {
        String receiptPrinterNo = "";
        for (int i = 1; i <= 8; i++) {
            if (isPrinterEnabled(i + "")) {
                try {
                    sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(i);
                    if (sysPrinter != null) {
                        if (sysPrinter.Name.toUpperCase().contains("RECEIPT")) {
                            receiptPrinterNo = i + "";
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return receiptPrinterNo;
    }




    /**
     * Builds one HTML paragraph of three spans for the bitmap path, with the right class on the
     * first and third span and t1 or t2 marking the two value columns.
     */
    public String getLine(String l1,String l2,String l3){
        return "<p><span class='f1 right'>" + l1 + "</span><span class='f1 t1'>" + l2 + "</span><span class='f1 t2 right'>" + l3 + "</span></p>";
    }

    /**
     * Entry point for one job. Settings load first and a failure there is only logged. The print
     * count is raised before any receipt is built so printFiskalTrust sees the new value. The mode
     * checks below are independent, so PRINT_BOTH prints the receipt and then the kitchen and void
     * tickets.
     */
    @Override
    public void handle(Object job) {
        try {
            loadSetting();
        } catch (Exception e) {
            Log.e(TAG, "load settinng error " + e.getMessage());
        }
        ToPrint kp = (ToPrint) job;
        Order od = kp.order;
        // printCount is bumped on every print; printFiskalTrust marks later prints as duplicates
        od.printCount++;
        Log.e("FTRUST", "printcount "+ od.printCount);
        try {
            // Raises the stored column with SQL instead of saving the whole Order; any exception
            // is swallowed, so a database failure does not stop printing.
            DAO.getInstance().getDao(Order.class).executeRawNoArgs("UPDATE ordermain set printcount=printcount+1 where id = " + od.id);
        } catch (Exception e) {

        }
        // Warns staff once the number of failed fiscal queue jobs reaches ALERT_WHEN_EXCEED;
        // printing carries on regardless.
        long s = FTJobQueueManager.getInstance().getFailedSize();
        Log.e("FTRUST", "pending size " + s);
        if(s >= FTJobQueueManager.ALERT_WHEN_EXCEED){
            UIManager.alertUI("Receipt Printer Error - you may not be able to print some receipts if requested\n "+
                    "There are "+s+" checks pending update\n"+"Please continue to use the POS & contact EPOS support when you have time to stop this message appearing",5000);
        }
        Log.e(TAG, "toprintstdhandler got  " + kp.mode);
        // Cleared per job so a crypto QR from an earlier order is not printed; printOrderB or
        // printOrder58 may set it again from a CRYPTO tender.
        qrcode3 = "";
        if (kp.mode == PrintMode.PRINT_BOTH || kp.mode == PrintMode.PRINT_INVOICE) {
            Log.e(TAG, "is clover" + CloverUtils.isCLOVERPrinter());
            // Receipt path: when CloverUtils reports its printer, HTML from CloverPrint is
            // printed; with HardwareManager.BT set, the printOrder58 layout; otherwise
            // printOrderB. EXTRA_COPY adds that many further receipts after the first, so a value
            // of 2 gives three receipts in total.
            if (CloverUtils.isCLOVERPrinter()) {
                // printHtml goes through CreditCardService4CloverNative, so the service is
                // initialised first whenever no card service is current.
                if (CreditcardManager.getCM().currentCS == null) {
                    CreditCardService4CloverNative.getInstance().init(null);
                }
                String html = CloverPrint.getInstance().getHtmlPrint(od, od.id + "");
                Log.e(TAG, "html is " + html);
                CreditCardService4CloverNative.getInstance().printHtml(html);
            } else if (HardwareManager.BT) {
                Log.e("", "print58");
                printOrder58(od);
                if (ePOSApplication.EXTRA_COPY > 0) {
                    for (int i = 0; i < ePOSApplication.EXTRA_COPY; i++) {
                        printOrder58(od);
                    }
                }
            } else {
                // The original receipt is the only one that may set needKickDrawer, because copies
                // pass copy=true and printTender ignores the drawer flag for copies.
                needKickDrawer = false;
                printOrderB(od, false);

                if (ePOSApplication.EXTRA_COPY > 0) {
                    needKickDrawer = false;
                    for (int i = 0; i < ePOSApplication.EXTRA_COPY; i++) {
                        printOrderB(od, true);
                    }
                }
            }
        }

        // With PRINT_CALL_NO_TICKET a separate ticket is printed; otherwise getCallNO still runs
        // so the order gets its call number assigned for later tickets.
        if (kp.mode == PrintMode.PRINT_CALLNO) {
            if (ePOSApplication.PRINT_CALL_NO_TICKET)
                printCallNO(od);
            else
                getCallNO(od);
        }
        // Kitchen work orders and void tickets use the job's own item and void lists rather than
        // the whole order, and go to kitchen slots rather than the receipt printer.
        if (kp.mode == PrintMode.PRINT_BOTH || kp.mode ==PrintMode.PRINT_WORK_ORDER) {
            printWO(od, kp.orderitems);
            printVoids(od, kp.orderVoids);
        }
    }


    /**
     * HTML helpers for the bitmap path: wrap text in the given tag with class center or left; the
     * one-argument forms pass a default tag to the two-argument ones.
     */
    public String centerString(String a){
        return centerString("",a);
    }
    public String centerString(String t,String a){
        return "<"+t+" class='center'>" + a + "</"+t+">";
    }

    public String normalString(String a){
        return normalString("",a);
    }
    public String normalString(String t,String a){
        return "<"+t+" class='left'>" + a + "</"+t+">";
    }
    public String getEmptyLine() {
        return "";
    }

    /**
     * Horizontal rule used as a separator in the HTML layout.
     */
    public String getLine() {
        return "<hr style='border: 1px solid black;line-height:50%;'/>";
    }

    /**
     * Two-span HTML row, with the second span right-aligned in the t2 column.
     */
    public String getLine(String l,String r){
        return "<p><span class='f1'>" + l + "</span><span class='f1 t2 right'>" + r + "</span></p>";
    }

    /**
     * Renders an HTML fragment into a Bitmap with the Html2Bitmap library, using the application
     * context for its WebView content.
     */
    public Bitmap getBitmap(String st) {
        final Bitmap content = new Html2Bitmap.Builder()
                .setContext(ePOSApplication.context)
                .setContent(WebViewContent.html(st))
                .build()
                .getBitmap();


        return content;
    }

    /**
     * Left empty here; every receipt builder calls it before building, so an override in a
     * subclass can act on the order first.
     */
    protected void setPrintStatus(Order od){

    }

    /**
     * Rebuilds combined from od.orderitems, adding each combinable line's quantity under its
     * itemID: two lines of item 7 with qty 1 and 2 give {7: 3.0}. It must run in the same print
     * method before the item loop, because the loops unbox combined.get for every combinable line
     * and a missing entry would throw.
     */
    protected void combineItem(Order od) {
        combined.clear();
        List<Orderitem> l = od.orderitems;

        for (int i = 0; i < l.size(); i++) {
            Orderitem o = l.get(i);
            if (isCombinable(o)) {
                Double k = combined.get(o.itemID);
                if (k == null) {
                    combined.put(o.itemID, o.qty);
                } else {
                    combined.put(o.itemID, o.qty + k);
                }
            }
        }
    }

    /**
     * Decides whether a line may be merged with other lines of the same item. It is never merged
     * in KIOSK_MODE or for an open-price PLU; otherwise it needs no discount, positive qty,
     * non-negative total, zero weight, modifier level 0, no promotion main or set status and no
     * sub-items. A line with qty 0 or any modifier therefore always prints on its own.
     */
    protected boolean isCombinable(Orderitem o) {
        if (ePOSApplication.KIOSK_MODE)
            return false;
        PLU item = DataSource.getItem(o.itemID);
        // A missing PLU or a null openPrice counts as not open-price, leaving the decision to the
        // rules below.
        if (item != null ) {
            if(item.openPrice != null) {
                if (item.openPrice)
                    return false;
            }
        }
        if (o.modifierLevel != 0l)
            return false;
        return (o.discAmount == 0 && o.qty > 0 && o.linetotal >= 0 && o.weight == 0 && o.modifierLevel == 0
                && !o.checkStatus(Orderitem.PROMOTION_MAIN) && !o.checkStatus(Orderitem.PROMOTION_SET)
                && o.getSubitem().size() == 0);
    }

    /**
     * Prints one receipt per tender with a non-negative total when the order is split-paid and
     * SPLIT_MULTIPLE_CHECK is on; otherwise, or with at most one tender, a single receipt covering
     * all tenders (splitIndex -1). Tenders [30, 20, -5] print receipts for indexes 0 and 1; the -5
     * tender gets no receipt of its own but appears on split 1's receipt through the tender
     * filter.
     */
    protected void printOrderB(Order od, boolean copy) {
        if (od.getStatusBit(Order.STATUS_SPLIT_PAY) && ToPrintITHandler.SPLIT_MULTIPLE_CHECK) {
            int m = od.orderTenders.size();
            if (m <= 1) {
                printOrderB(od, copy, null,-1);
            } else {
                for (int i = 0; i < m; i++) {
                    OrderTender t = od.orderTenders.get(i);
                    if (t.total >= 0) {
                        printOrderB(od, copy, null, i);
                    }
                }
            }
        } else {
            printOrderB(od, copy, null, -1);
        }

    }

    /**
     * Builds the wide receipt in print order: code page and init, call number, logo, refund
     * banner, top messages, tab, table, store, date, check and server header, fiscal header, item
     * rows, financials and totals, tenders, bottom messages, fiscal footer and QR codes.
     * splitIndex -1 prints every tender; any other value prints only that split's tenders.
     */
    protected void printOrderB(Order od, boolean copy, List<String> qrcodeS, int splitIndex) {

        Log.e("FTTRUST", "print order b");

        if (SKIP_ZERO_INVOICE && od.calcSubTotal() == 0)
            return;
        // The order's serviceRound is raised for every receipt built, including copies and split
        // receipts.
        od.serviceRound++;
        List<byte[]> mybyte = new ArrayList<byte[]>();
        try {
            setPrintStatus(od);
            // The euro code page and the EURO2 and EURO3 bytes from ToPrintEuroHandler go out
            // before init_printer; the currency check after init selects a euro or pound code page
            // again.
            mybyte.add(ESCUtil.SELECT_EURO_CODE);
            combineItem(od);
            mybyte.add(ToPrintEuroHandler.EURO2.getBytes());
            mybyte.add(ToPrintEuroHandler.EURO3.getBytes());
            mybyte.add(ESCUtil.init_printer());


            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                mybyte.add(ESCUtil.SELECT_EURO_CODE);
            } else if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                mybyte.add(ESCUtil.SELECT_POUND_CODE);
            }
            mybyte.add(ESCUtil.boldOff());
            mybyte.add(ESCUtil.nextLine(5));
            mybyte.add("".getBytes());
            mybyte.add(ESCUtil.alignCenter());
            // With PRINT_CALL_NO the call number heads the receipt; getCallNO assigns one if the
            // order has none, and an exception here loses only this line.
            if (ePOSApplication.PRINT_CALL_NO) {
                try {
                    mybyte.add("".getBytes());
                    mybyte.add((getCallNO(od) + "\n").getBytes(encoding));
                    mybyte.add("".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The logo is built once and cached in logobyte: receiptlogo.jpg is tried first, then
            // a second path. A bitmap wider than 500 pixels is replaced by the text Logo Too BIG,
            // and the scaled bitmap is recycled after conversion because only its bytes are kept.
            if (logobyte.length == 0) {
                File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
                File r = new File("");
                if (!f.exists())
                    if (r.exists())
                        f = r;
                    else
                        f = null;
                if (f != null)
                    if (f.exists()) {
                        Bitmap mbitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        if (mbitmap != null && mbitmap.getWidth() > 500) {
                            logobyte = "Logo Too BIG\n".getBytes();
                        } else if (mbitmap != null) {
                            Bitmap out = compressPic(mbitmap);
                            logobyte = draw2PxPoint(out);
                            out.recycle();
                        }
                    }
            }
            mybyte.add(logobyte);

            if (od.is_refund)
                mybyte.add("\n\nREFUND\n".getBytes(encoding));
            mybyte.add(ESCUtil.fontSizeSetBig(1));
            mybyte.add("\n".getBytes(encoding));
            mybyte.add(ESCUtil.alignCenter());

            // Up to nine top message lines from the current sysPrinter record, printed in order 1
            // to 9, each only when non-empty.
            if (sysPrinter != null)
                if (sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0)
                    mybyte.add((sysPrinter.topMess1Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0)
                    mybyte.add((sysPrinter.topMess2Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0)
                    mybyte.add((sysPrinter.topMess3Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0)
                    mybyte.add((sysPrinter.topMess4Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0)
                    mybyte.add((sysPrinter.topMess5Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0)
                    mybyte.add((sysPrinter.topMess6Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0)
                    mybyte.add((sysPrinter.topMess7Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0)
                    mybyte.add((sysPrinter.topMess8Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0)
                    mybyte.add((sysPrinter.topMess9Text + "\n").getBytes(encoding));
            mybyte.add(ESCUtil.alignCenter());
            if (od.tabName != null && od.tabName.length() > 0) {
                mybyte.add(ESCUtil.fontSizeSetBig(4));
                mybyte.add(("Tab: " + od.tabName + "\n").getBytes(encoding));
                mybyte.add(ESCUtil.fontSizeSetBig(1));
            }

            // The table line needs PrintConfig.PRINT_TABLE_NUMBER, whereas the tab line above
            // prints whenever a tab name exists.
            if (od.tableName != null && od.tableName.length() > 0 && PrintConfig.PRINT_TABLE_NUMBER) {
                mybyte.add(ESCUtil.fontSizeSetBig(4));
                mybyte.add(("Table: " + od.tableName + "\n").getBytes(encoding));
                mybyte.add(ESCUtil.fontSizeSetBig(1));
            }
            mybyte.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:" + ePOSApplication.termID + "\n").getBytes());
            // A closed order shows its close time; an order without one shows the current time.
            if (od.closeTime != null)
                mybyte.add((" Date:" + DF.format(od.closeTime)+"\n").getBytes(encoding));
            else
                mybyte.add((" Date:" + DF.format(new Date())+"\n").getBytes(encoding));
            // The guest count prints when either a table or tab name is non-null, even an empty
            // one, since only null is checked.
            if ((od.tableName != null || od.tabName != null) && PrintConfig.PRINT_GUEST_NUMBER) {
                mybyte.add((" Guests: " + od.guests + "\n").getBytes(encoding));
            }
            if (PrintConfig.PRINT_CHECK_NUMBER)
                mybyte.add((" Check:" + od.getID()).getBytes());
            if (PrintConfig.PRINT_USER_NAME) {
                mybyte.add((" Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n")
                        .getBytes(encoding));
            }
            // Fiscal header sits between the order header and the item rows; it adds nothing
            // unless fiscal mode is on and the order is closed.
            printFiskalTrust(od, mybyte, true);



            // Dash rule of width 21 at font size 3, built by StringUtil.centerAdjust, separating
            // header from items; the same rule closes the item list.
            mybyte.add(ESCUtil.fontSizeSetBig(3));
            mybyte.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            mybyte.add(ESCUtil.nextLine(1));
            mybyte.add(ESCUtil.fontSizeSetBig(1));

            List<Orderitem> l = od.orderitems;

            // An empty bar tab still gets a receipt, showing a voided-items notice in place of
            // item rows.
            if (od.orderType == Order.BAR_TAB_TYPE && l.size() == 0) {
                mybyte.add(ESCUtil.fontSizeSetBig(1));
                mybyte.add(ESCUtil.alignCenter());
                mybyte.add("Item(s) Voided!\n".getBytes(encoding));
                mybyte.add(ESCUtil.alignLeft());
            }

            for (int i = 0; i < l.size(); i++) {
                Orderitem oi = l.get(i);

                PLU item = DataSource.getItem(oi.itemID);

                double q = oi.qty;

                mybyte.add(ESCUtil.fontSizeSetBig(1));
                mybyte.add(ESCUtil.alignLeft());



                String name = "";
                // With language 0 or no PLU, the line's own name prints; any other language prints
                // the PLU's barCode field in the name column.
                if (od.language == 0 || item == null) {
                    name = oi.name;
                } else {
                    name = item.barCode;
                }

                mybyte.add(StringUtil.leftAdjust(name,28).getBytes(Charset.forName(encoding)));
                // Each item row has the name padded to 28 characters, a fixed 10.00% tax label at
                // PRICE_POSITION - 100 (260) and the line amount at 360. PRICE_POSITION is set
                // here, so the totals below sit at 220 only when at least one item printed; with
                // no items they use whatever value an earlier call left.
                PRICE_POSITION = 360;
                mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION-100));
                mybyte.add("10.00%".getBytes(encoding));

                mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION));

                // The row amount is this line's price times qty; with price 2.50 and qty 3 the row
                // shows 7.50 in the currency's format.
                mybyte.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(oi.price * q), 10) + "\n").getBytes(encoding));

                // The unit-price row appears only for quantities above 1, so lines of qty 1 or 0.5
                // have no breakdown.
                if (q > 1) {
                    mybyte.add((getQty(q) + " * " + ePOSApplication.currency.getDF().format(BeeScale.getValue(oi.price)) + "\n").getBytes());
                }

                // A discounted line gets a row with the discount name at cursor 90 and its amount
                // at the price column.
                if(oi.discAmount!=0){
                    mybyte.add(BytesUtil.setCusorPosition(90));
                    mybyte.add(oi.discName.getBytes(encoding));
                    mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    mybyte.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(oi.discAmount), 11)+ "\n").getBytes(encoding));
                }



                // Remarks print indented at cursor 92 on their own row.
                if (oi.remark != null && oi.remark.length() > 0) {
                    mybyte.add(BytesUtil.setCusorPosition(92));
                    mybyte.add((oi.remark + "\n").getBytes(encoding));
                }


            }



            mybyte.add(ESCUtil.fontSizeSetBig(3));
            mybyte.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            mybyte.add(ESCUtil.nextLine(1));


            mybyte.add(ESCUtil.fontSizeSetBig(1));

            // Each OrderFinancial prints its name, then calcTotal(od) at size 3 at PRICE_POSITION
            // - 140; when any exist, a Total row with od.calcTotal follows.
            List<OrderFinancial> ofl = od.orderFinancials;
            for (int i = 0; i < ofl.size(); i++) {
                OrderFinancial of = ofl.get(i);
                String finaicialName = of.name.replaceAll("","");
                Log.e("FTRUST","name is "+finaicialName+""+finaicialName.length());
                mybyte.add(ESCUtil.fontSizeSetBig(1));
                mybyte.add((finaicialName+": ").getBytes());
                mybyte.add(ESCUtil.fontSizeSetBig(3));
                mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
                mybyte.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(of.calcTotal(od)) + "", 11)
                        + "\n").getBytes());
            }

            if (od.orderFinancials.size() != 0) {
                mybyte.add("".getBytes());
                mybyte.add(StringUtil.leftAdjust("Total: ", 12).getBytes(encoding));
                mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
                mybyte.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(od.calcTotal()) + "", 11)
                        + "\n").getBytes());
                mybyte.add("".getBytes(encoding));
                mybyte.add("\n".getBytes());
            }

            // The bold grand total row shows calcSubTotal at size 3, and the next row shows
            // getVATTotal in the same column.
            mybyte.add(ESCUtil.boldOn());
            mybyte.add(ESCUtil.nextLine(1));
            mybyte.add(ESCUtil.fontSizeSetBig(3));
            mybyte.add(StringUtil.leftAdjust("TOTALE COMPLESSIVO", 12).getBytes());
            mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
            mybyte.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(od.calcSubTotal()) + "", 11)
                    + "\n").getBytes());

            mybyte.add(ESCUtil.fontSizeSetBig(3));
            mybyte.add(StringUtil.leftAdjust("", 12).getBytes());
            mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
            mybyte.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(od.getVATTotal()) + "", 11)
                    + "\n").getBytes());
            List<OrderTender> payment = od.orderTenders;


            for (int i = 0; i < payment.size(); i++) {
                // With a split index, only that tender and the one right after it are kept, the
                // latter only when its total is not positive. For splitIndex 0 over tenders [30,
                // 20, -5], index 1 is skipped because 20 > 0; for splitIndex 1, index 2 (-5) is
                // kept as change for that split.
                if (splitIndex >= 0 && i != splitIndex && (i != splitIndex + 1 || payment.get(i).total > 0))
                    continue;
                // On a split-paid order the banner marks each tender when all are printed, and
                // only the split's own tender when one split is printed.
                if (od.getStatusBit(Order.STATUS_SPLIT_PAY) && (splitIndex < 0 || i == splitIndex)) {
                    mybyte.add(ESCUtil.alignCenter());
                    mybyte.add("".getBytes());
                    mybyte.add("\n".getBytes());
                    mybyte.add(("*** Split " + (i + 1) + " ***\n").getBytes());
                    mybyte.add(ESCUtil.alignLeft());
                }
                OrderTender p = payment.get(i);
                // A CRYPTO tender's response becomes the per-job QR that printSNQR adds at the
                // foot.
                if(p.vendor.equalsIgnoreCase("CRYPTO")){
                    qrcode3 = p.response;
                }
                // Passing copy lets printTender skip the drawer flag on copies.
                printTender(p, mybyte, copy);
            }
            mybyte.add("\n".getBytes());
            mybyte.add(ESCUtil.alignCenter());
            mybyte.add(ESCUtil.boldOn());
            mybyte.add(ESCUtil.fontSizeSetBig(1));


            mybyte.add(ESCUtil.boldOff());

            // Up to nine bottom message lines, printed in order, each only when non-empty.
            if (sysPrinter != null)
                if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0)
                    mybyte.add((sysPrinter.botMess1Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0)
                    mybyte.add((sysPrinter.botMess2Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0)
                    mybyte.add((sysPrinter.botMess3Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0)
                    mybyte.add((sysPrinter.botMess4Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0)
                    mybyte.add((sysPrinter.botMess5Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0)
                    mybyte.add((sysPrinter.botMess6Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0)
                    mybyte.add((sysPrinter.botMess7Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0)
                    mybyte.add((sysPrinter.botMess8Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0)
                    mybyte.add((sysPrinter.botMess9Text + "\n").getBytes(encoding));


            // The fiscal footer and QR codes come last, so the signature block follows the bottom
            // messages.
            printFiskalTrust(od,mybyte,false);
            printQRCode(qrcode,qrcode2, mybyte);


        } catch (Exception e) {
            Log.e("FTRUST","print order b error "+ e.getMessage());
        }

        // getLPQ is evaluated here, so building the list uses the sysPrinter left by earlier calls
        // while this call reloads it for the next receipt.
        HardwareManager.getHM(ePOSApplication.context).writeSlowly(mybyte, getLPQ());
    }

    /**
     * Encodes cnt as a wh by wh QR matrix with ZXing and copies it pixel by pixel into an RGB_565
     * bitmap, black for set modules and white otherwise; wh 200 means 40,000 setPixel calls.
     * Returns null when ZXing throws WriterException.
     */
    public Bitmap getQRCode(String cnt, int wh) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(cnt, BarcodeFormat.QR_CODE, wh, wh);
            Bitmap bmp = Bitmap.createBitmap(wh, wh, Bitmap.Config.RGB_565);
            for (int x = 0; x < wh; x++) {
                for (int y = 0; y < wh; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;
        } catch (WriterException e) {
            return null;
        }
    }

    /**
     * Prints a label followed by the value in 28-character chunks, each chunk on its own row at
     * PRICE_POSITION - 120. The label has no newline, so the first chunk shares its row; a
     * 60-character signature takes three rows.
     */
    private void printLine(String desc,String fiskaldata,List<byte[]> mybyte){
        mybyte.add(desc.getBytes());
        List<String> sl = splitEqually(fiskaldata,28);
        for(int i = 0;i<sl.size();i++){
            String f = sl.get(i);
            mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION - 120));
            mybyte.add((f+"\n").getBytes());
        }
    }

    public List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> pieces = new ArrayList<String>((text.length() + size - 1) / size);

        // Each slice ends at the shorter of start + size and the text length, so only the last
        // piece can be short: 60 characters at size 28 give 28, 28 and 4. Empty text gives an
        // empty list.
        for (int start = 0; start < text.length(); start += size) {
            pieces.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return pieces;
    }

    /**
     * Prints the TSE block of a TxResponse stored as JSON in order.response, only when isFiskaly
     * is set and the order is closed. A null parse result prints a failure notice with the raw
     * response, and any exception prints a similar notice, so a bad response still leaves a
     * visible note on the receipt.
     */
    private void printFiskaly(Order order, List<byte[]> mybyte){
        if (!ePOSApplication.isFiskaly || !order.isClosed)
            return;
        try{
            TxResponse response = (TxResponse) JSON.parseObject(order.response, TxResponse.class);
            if(response!=null){
                mybyte.add(ESCUtil.alignLeft());
                mybyte.add("\n\n".getBytes());
                printLine("TSE-Signatur",""+response.getSignature().getValue(),mybyte);
                printLine("TSE-Transaktion",""+response.getNumber(),mybyte);
                // The times are multiplied by 1000L, turning seconds into the milliseconds Date
                // expects while computing the product as a long.
                printLine("TSE-Start", FDF.format(new Date(response.getTime_start()*1000L)),mybyte);
                printLine("", FDF.format(new Date(response.getTime_end()*1000L)),mybyte);
                printLine("TSE-Seriennummer",""+response.getTss_serial_number(),mybyte);
                printLine("TSE-Zeitformat","unixTime",mybyte);
                printLine("TSE-Hashalgorithmus",response.getSignature().getAlgorithm(),mybyte);
                printLine("PublicKey",response.getSignature().getPublic_key(),mybyte);
                printLine("ClientID",response.getClient_id(),mybyte);
                printLine("TSE-Erstbestellung","BLEEP",mybyte);
                mybyte.add(ESCUtil.alignCenter());

            } else {
                mybyte.add(ESCUtil.alignCenter());
                mybyte.add("\n\n".getBytes());
                mybyte.add("Fiscal upload failed!!\n\n".getBytes());
                mybyte.add((order.response+"\n").getBytes());
                mybyte.add("Please Contact Manager!\n\n".getBytes());
            }
        }catch (Exception exception){
            try {
                mybyte.add(ESCUtil.alignCenter());
                mybyte.add("\n\n".getBytes());
                mybyte.add("Fiscal date upload failed!\n\n".getBytes());
                mybyte.add((order.response+"\n").getBytes());
                mybyte.add("Please contact manager!\n\n".getBytes());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the fiscal header when fh is true and the signature footer when false, only when
     * isFiskalTrust is set and the order is closed. Any exception is swallowed, leaving whatever
     * bytes were already added.
     */
    private void printFiskalTrust(Order order, List<byte[]> mybyte, boolean fh){
        if (!ePOSApplication.isFiskalTrust || !order.isClosed)
            return;
        try{
            if(fh) {
                mybyte.add(ESCUtil.alignCenter());
                mybyte.add(ESCUtil.boldOn());
                // Once the count passes 2, for example on the third print, a size-3 duplicate
                // banner comes before the document title.
                if(order.printCount>2){
                    mybyte.add(ESCUtil.fontSizeSetBig(3));
                    mybyte.add("\n\n** DUPLICATE ***\n".getBytes());
                }
                mybyte.add(ESCUtil.fontSizeSetBig(1));
                mybyte.add("\n\nDOCUMENTO COMMERCIALE\n".getBytes(encoding));
                mybyte.add("di vendita o prestazione\n\n\n".getBytes(encoding));
                mybyte.add(ESCUtil.boldOff());

                mybyte.add(ESCUtil.alignLeft());
                // Column heading matching the item rows below: description, tax label, then price
                // in euro.
                mybyte.add("DESCRIZIONE           IVA      Prezzo(\u20ac)\n".getBytes(encoding));

            } else {
                mybyte.add(ESCUtil.alignCenter());
                mybyte.add(ESCUtil.boldOn());
                mybyte.add(ESCUtil.fontSizeSetBig(1));
                // Footer text comes from FiskalTrustManager.getData for the stored response in the
                // new footer format; nothing is printed when it returns null.
                FtSignature signature = FiskalTrustManager.getInstance().getData(order.response, ITReceiptCase.FORMAT_TYPE_FOOTER_NEW);
                if(signature!=null)
                    mybyte.add(signature.data.getBytes());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Prints one tender row: name padded to 12 at size 3 and the amount at PRICE_POSITION - 140,
     * then optional reference and EURO rows. A Media lookup failure clears needKickDrawer and the
     * tender still prints.
     */
    private void printTender(OrderTender p, List<byte[]> mybyte, boolean copy) {
        try {

            try {
                Media m = DataSource.getMedia(p.payID);

                // Only an original receipt can raise the drawer flag, and only for media whose
                // OpenDrawer is true; a null OpenDrawer counts as false.
                if (!copy && (m != null) && m.OpenDrawer !=null && m.OpenDrawer) {
                    needKickDrawer = true;
                }
            } catch (Exception e) {
                needKickDrawer = false;

            }

            mybyte.add(ESCUtil.fontSizeSetBig(3));
            byte[] tmpp = p.name.getBytes();
            int tender = tmpp.length > 0 ? tmpp[0] : 0;

            mybyte.add(StringUtil.leftAdjust(p.name + ": ", 12).getBytes(encoding));

            mybyte.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));

            mybyte.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(p.total), 11) + "\n").getBytes());


            if (p.sn != null && p.sn.length() > 0) {

                // Only the part of sn before the first semicolon prints here; printTender58 prints
                // the whole value.
                mybyte.add((p.sn.split(";")[0] + "\n").getBytes());
            }
            // The EURO row needs a value above 1e-7, so zero and tiny rounding leftovers in the
            // double print nothing.
            if (p.value != null && p.value > 0.0000001) {
                mybyte.add((StringUtil.rightAdjust("EURO:" + EF.format(p.value), 16) + "\n").getBytes());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a gift receipt without prices: header and messages as on the wide receipt, then
     * quantities, names, barcodes and remarks, then bottom messages and QR codes. Repeated
     * combinable items print once with their summed quantity, which is why combineItem runs first.
     */
    protected void printGift(Order od) {
        if (SKIP_ZERO_INVOICE && od.calcSubTotal() == 0)
            return;
        od.serviceRound++;
        List<byte[]> mybyte = new ArrayList<byte[]>();
        try {
            setPrintStatus(od);
            combineItem(od);
            mybyte.add(ESCUtil.init_printer());

            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                mybyte.add(ESCUtil.SELECT_EURO_CODE);
            } else if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                mybyte.add(ESCUtil.SELECT_POUND_CODE);
            }
            mybyte.add(ESCUtil.boldOff());
            mybyte.add(ESCUtil.nextLine(5));
            mybyte.add("".getBytes());
            mybyte.add(ESCUtil.alignCenter());

            if (logobyte.length == 0) {
                File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
                File r = new File("");
                if (!f.exists())
                    if (r.exists())
                        f = r;
                    else
                        f = null;
                if (f != null)
                    if (f.exists()) {
                        Bitmap mbitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        if (mbitmap != null && mbitmap.getWidth() > 500) {
                            logobyte = "Logo Too BIG\n".getBytes();
                        } else if (mbitmap != null) {
                            logobyte = draw2PxPoint(compressPic(mbitmap));
                        }
                    }
            }
            mybyte.add(logobyte);

            mybyte.add("\n".getBytes(encoding));
            mybyte.add(ESCUtil.alignCenter());
            mybyte.add("".getBytes());

            mybyte.add("GIFT RECEIPT\n".getBytes());

            mybyte.add(ESCUtil.fontSizeSetBig(1));
            mybyte.add("\n".getBytes(encoding));
            mybyte.add(ESCUtil.alignCenter());

            if (sysPrinter != null)
                if (sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0)
                    mybyte.add((sysPrinter.topMess1Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0)
                    mybyte.add((sysPrinter.topMess2Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0)
                    mybyte.add((sysPrinter.topMess3Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0)
                    mybyte.add((sysPrinter.topMess4Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0)
                    mybyte.add((sysPrinter.topMess5Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0)
                    mybyte.add((sysPrinter.topMess6Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0)
                    mybyte.add((sysPrinter.topMess7Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0)
                    mybyte.add((sysPrinter.topMess8Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0)
                    mybyte.add((sysPrinter.topMess9Text + "\n").getBytes(encoding));
            mybyte.add(ESCUtil.alignCenter());

            if (od.tabName != null && od.tabName.length() > 0) {
                mybyte.add(ESCUtil.fontSizeSetBig(4));
                mybyte.add(("Tab: " + od.tabName + "\n").getBytes(encoding));
                mybyte.add(ESCUtil.fontSizeSetBig(1));
            }

            if (od.tableName != null && od.tableName.length() > 0 && PrintConfig.PRINT_TABLE_NUMBER) {
                mybyte.add(ESCUtil.fontSizeSetBig(4));
                mybyte.add(("Table: " + od.tableName + "\n").getBytes(encoding));
                mybyte.add(ESCUtil.fontSizeSetBig(1));
            }
            mybyte.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:" + ePOSApplication.termID + "\n").getBytes());
            if (od.closeTime != null)
                mybyte.add((" Date:" + DF.format(od.closeTime)+"\n").getBytes(encoding));
            else
                mybyte.add((" Date:" + DF.format(new Date())+"\n").getBytes(encoding));
            if ((od.tableName != null || od.tabName != null) && PrintConfig.PRINT_GUEST_NUMBER) {
                mybyte.add((" Guests: " + od.guests + "\n").getBytes(encoding));
            }
            if (PrintConfig.PRINT_CHECK_NUMBER) {
                mybyte.add((" Check:" + od.getID()).getBytes());
            }
            if (PrintConfig.PRINT_USER_NAME) {
                mybyte
                        .add((" Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n")
                                .getBytes(encoding));
            }

            mybyte.add(ESCUtil.alignLeft());

            mybyte.add(ESCUtil.underlineWithTwoDotWidthOn());
            mybyte.add(ESCUtil.underlineOff());
            mybyte.add(ESCUtil.boldOn());


            mybyte.add(ESCUtil.fontSizeSetBig(3));

            mybyte.add(ESCUtil.boldOff());

            mybyte.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
            mybyte.add(ESCUtil.nextLine(1));
            mybyte.add(ESCUtil.fontSizeSetBig(1));

            List<Orderitem> l = od.orderitems;
            for (int i = 0; i < l.size(); i++) {
                Orderitem o = l.get(i);
                // Modifier lines are skipped as their own rows outside KIOSK_MODE; they print
                // beneath their parent through getSubitem.
                if (o.modifierLevel > 0 && ePOSApplication.KIOSK_MODE == false)
                    continue;
                if ((o.price == 0 && ePOSApplication.currency.getCode().equalsIgnoreCase("")))
                    continue;
                double q = o.qty;

                // Combined quantities: lines of item 7 with qty 1 and 2 print once as 3, after
                // which the entry becomes -1 and the second line is skipped.
                if (isCombinable(o)) {
                    Double k = combined.get(o.itemID);
                    if (k > 0) {
                        q = k.doubleValue();
                        combined.put(o.itemID, -1d);
                    } else
                        continue;
                }

                mybyte.add(ESCUtil.fontSizeSetBig(1));
                mybyte.add(ESCUtil.alignLeft());

                if (o.modifierLevel == 0) {
                    mybyte.add(getQty(q).getBytes());
                }
                mybyte.add(BytesUtil.setCusorPosition(56));
                PLU item = DataSource.getItem(o.itemID);


                // Same naming rule as the receipt: the PLU barCode field replaces the name for any
                // language other than 0.
                String btBuff = (od.language == 0 || item == null) ? o.name : item.barCode;

                mybyte.add((btBuff + "\n").getBytes(Charset.forName(encoding)));
                PRICE_POSITION = 360;


                // Sub-items print indented with qty truncated to an int in width 3, when their
                // value is non-zero or SKIP_ZERO_ITEM is off.
                List<Orderitem> submod = o.getSubitem();
                for (int j = 0; j < submod.size(); j++) {
                    Orderitem s = submod.get(j);
                    item = DataSource.getItem(s.itemID);
                    if (s.price * s.qty != 0 || !ToPrintITHandler.SKIP_ZERO_ITEM) {
                        btBuff = (od.language == 0 || item == null) ? s.name : item.barCode;
                        mybyte.add(("    " + StringUtil.rightAdjust("" + (int) s.qty, 3) + " " + btBuff)
                                .getBytes(Charset.forName(encoding)));

                        if (PromotionManager.getInstance().HAVE_PROMOTION && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL) {
                            if (s.checkStatus(Orderitem.PROMOTION_SET)) {
                            }
                        }
                        mybyte.add("\n".getBytes(encoding));
                    }


                    // Barcode for the sub-item: the pluMap entry when one exists, else the part of
                    // barCode before the first colon (12345:6 gives 12345); any exception prints
                    // the whole barCode.
                    if (item != null && item.barCode != null)
                        if (!ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                            mybyte.add(BytesUtil.setCusorPosition(92));
                            try {
                                if (BarcodeMap.pluMap.containsKey(item.id)) {
                                    mybyte.add((BarcodeMap.pluMap.get(Long.valueOf(item.id)) + "\n").getBytes(encoding));
                                } else {
                                    mybyte.add((item.barCode.split(":")[0] + "\n").getBytes(encoding));
                                }
                            } catch (Exception e) {
                                mybyte.add((item.barCode + "\n").getBytes(encoding));
                            }
                        }
                    if (o.remark != null && o.remark.length() > 0) {
                        mybyte.add(BytesUtil.setCusorPosition(92));
                        mybyte.add((o.remark + "\n").getBytes(encoding));
                    }
                }
                item = DataSource.getItem(o.itemID);

                // Promotion main lines print no barcode; other items print one at cursor 56 using
                // the same lookup order as for sub-items.
                if (PromotionManager.getInstance().HAVE_PROMOTION && o.checkStatus(Orderitem.PROMOTION_MAIN)) {
                    System.out.println("skip bar code");
                } else if (item != null && item.barCode != null)
                    if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                    } else {
                        mybyte.add(BytesUtil.setCusorPosition(56));
                        try {
                            if (BarcodeMap.pluMap.containsKey(item.id)) {
                                mybyte.add((BarcodeMap.pluMap.get(Long.valueOf(item.id)) + "\n").getBytes(encoding));
                            } else {
                                mybyte.add((item.barCode.split(":")[0] + "\n").getBytes(encoding));
                            }
                        } catch (Exception e) {
                            mybyte.add((item.barCode + "\n").getBytes(encoding));
                        }
                    }

                // The item's remark prints indented at cursor 56 after its barcode.
                if (o.remark != null && o.remark.length() > 0) {
                    mybyte.add(ESCUtil.fontSizeSetBig(1));
                    mybyte.add(ESCUtil.alignLeft());

                    mybyte.add(BytesUtil.setCusorPosition(56));
                    mybyte.add((o.remark + "\n").getBytes(encoding));
                }
            }

            mybyte.add(ESCUtil.fontSizeSetBig(3));
            mybyte.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            mybyte.add(ESCUtil.boldOn());

            mybyte.add(ESCUtil.nextLine(1));
            mybyte.add(ESCUtil.fontSizeSetBig(1));

            mybyte.add(ESCUtil.nextLine(1));


            mybyte.add(ESCUtil.alignCenter());
            mybyte.add(ESCUtil.fontSizeSetBig(1));

            if (sysPrinter != null)
                if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0)
                    mybyte.add((sysPrinter.botMess1Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0)
                    mybyte.add((sysPrinter.botMess2Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0)
                    mybyte.add((sysPrinter.botMess3Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0)
                    mybyte.add((sysPrinter.botMess4Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0)
                    mybyte.add((sysPrinter.botMess5Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0)
                    mybyte.add((sysPrinter.botMess6Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0)
                    mybyte.add((sysPrinter.botMess7Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0)
                    mybyte.add((sysPrinter.botMess8Text + "\n").getBytes(encoding));
            if (sysPrinter != null)
                if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0)
                    mybyte.add((sysPrinter.botMess9Text + "\n").getBytes(encoding));

            // QR codes close the gift receipt, including any crypto QR left in qrcode3.
            printQRCode(qrcode,qrcode2, mybyte);
        } catch (Exception e) {

        }

        HardwareManager.getHM(ePOSApplication.context).writeSlowly(mybyte, getLPQ());

    }

    /**
     * Prints a suggested-tip block: 20, 18 and 15 percent of sub, the purchase amount, and blank
     * Gratuity, Total and Signature rows to fill in. sub 50 gives 10.00, 9.00 and 7.50.
     */
    private void printGratuity(List<byte[]> mybyte, double sub) {
        mybyte.add(("").getBytes());
        mybyte.add(("\nThank you for your visit. If you\n").getBytes());
        mybyte.add(("enjoyed your service, please allow\n").getBytes());
        mybyte.add(("us to suggest a tip for your server. \n\n").getBytes());


        double p20 = 20.0 * sub / 100.0;
        double p18 = 18.0 * sub / 100.0;
        double p15 = 15.0 * sub / 100.0;

        printGratuityLine(mybyte, "20% Gratuity = ", p20);
        printGratuityLine(mybyte, "18% Gratuity = ", p18);
        printGratuityLine(mybyte, "15% Gratuity = ", p15);
        mybyte.add("\n".getBytes());
        printGratuityLine(mybyte, "    Purchase = ", sub);
        mybyte.add("\n".getBytes());
        printGratuityLine(mybyte, "Gratuity :  ", 0d);
        mybyte.add("\n".getBytes());
        printGratuityLine(mybyte, "Total    :  ", 0d);
        mybyte.add("\n".getBytes());
        mybyte.add("\n".getBytes());
        printGratuityLine(mybyte, "Signature:  ", 0d);
        mybyte.add("\n".getBytes());

    }

    /**
     * A non-zero price prints formatted in width 15; zero prints an underscore field of width 20
     * to write on.
     */
    private void printGratuityLine(List<byte[]> mybyte, String message, double price) {
        try {
            mybyte.add(message.getBytes());

            if (price != 0) {

                mybyte.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(price), 15) + "\n").getBytes());

            } else {
                mybyte.add((StringUtil.rightAdjust("_", 20, "_") + "\n").getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps serviceRound codes to reason numbers: 2311 to 2320 are refund reasons 1 to 10, and 2351
     * to 2360 are exchange reasons 1 to 10, so 2313 prints Refund Reason :3. The approver line
     * follows only when void_by_id is positive.
     */
    private void handleExchangeAndRefund(Orderitem oi, List<byte[]> mybong, boolean refund) {
        if (oi.serviceRound != 0) {
            if (oi.serviceRound >= 2311 && oi.serviceRound <= 2320) {
                mybong.add(BytesUtil.setCusorPosition(56));
                mybong.add(("Refund Reason :" + (oi.serviceRound - 2311 + 1) + "\n").getBytes());
                if (oi.void_by_id > 0) {
                    mybong.add(BytesUtil.setCusorPosition(56));
                    mybong.add(("Approved By :" + oi.void_by_name + "\n").getBytes());
                }
            }
            if (oi.serviceRound >= 2351 && oi.serviceRound <= 2360) {
                mybong.add(BytesUtil.setCusorPosition(56));
                mybong.add(("Exchange Reason :" + (oi.serviceRound - 2351 + 1) + "\n").getBytes());
                if (oi.void_by_id > 0) {
                    mybong.add(BytesUtil.setCusorPosition(56));
                    mybong.add(("Approved By :" + oi.void_by_name + "\n").getBytes());
                }
            }
        }
    }

    /**
     * Centers a QR built by the esc BytesUtil.getPrintQRCode at the given size, only for non-empty
     * content.
     */
    private void printQRCodeFT(String cnt, int size, List<byte[]> mybyte){
        if (cnt.length() > 0) {
            mybyte.add(ESCUtil.alignCenter());
            mybyte.add(("\n").getBytes());
            mybyte.add(BytesUtil.getPrintQRCode(cnt, size,0));
            mybyte.add(("\n").getBytes());
        }
    }

    /**
     * Uses the BytesUtil in the me.torvilix.epos package, fully qualified because the imported
     * BytesUtil is the esc one. The caption prints only with the code, and printSNQR always runs
     * afterwards, so a crypto QR prints even when no configured QR exists.
     */
    private void printQRCode(String cnt,String caption, List<byte[]> mybyte) {
        if (cnt.length() > 0) {

            mybyte.add(ESCUtil.alignCenter());
            mybyte.add(("\n").getBytes());
            mybyte.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(cnt));
            mybyte.add(("\n").getBytes());
            if (caption.length() > 0) {
                mybyte.add(("\n").getBytes());
                mybyte.add(ESCUtil.fontSizeSetBig(1));
                mybyte.add(ESCUtil.alignCenter());
                mybyte.add((caption + "\n").getBytes());
            }
        }

        printSNQR(mybyte);


    }


    /**
     * Prints the per-job crypto QR followed by its raw content as text.
     */
    private void printSNQR(List<byte[]> mybyte){
        if (qrcode3.length() > 0){
            mybyte.add(ESCUtil.alignCenter());
            mybyte.add(("\n").getBytes());
            mybyte.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(qrcode3));
            mybyte.add(("\n").getBytes());
            mybyte.add(("\n").getBytes());
            mybyte.add(ESCUtil.fontSizeSetBig(1));
            mybyte.add(ESCUtil.alignCenter());
            mybyte.add((qrcode3 + "\n").getBytes());
        }
    }

    /**
     * Same split rule as printOrderB except that SPLIT_MULTIPLE_CHECK is not consulted: any
     * split-paid order with more than one tender prints one receipt per tender with a non-negative
     * total.
     */
    private void printOrder58(Order od) {
        if (od.getStatusBit(Order.STATUS_SPLIT_PAY)) {
            int m = od.orderTenders.size();
            if (m <= 1) {
                printOrder58(od, -1);
            } else {
                for (int i = 0; i < m; i++) {
                    OrderTender t = od.orderTenders.get(i);
                    if (t.total >= 0) {
                        printOrder58(od, i);
                    }
                }
            }
        } else {
            printOrder58(od,-1);
        }

    }

    /**
     * Builds the receipt for the HardwareManager.BT path: header, items with combined quantities,
     * weights and barcodes, subtotal and financials, tenders for one split or all, optional tax
     * blocks, bottom messages and QR codes. spitIndex -1 prints all tenders.
     */
    private void printOrder58(Order od, int spitIndex) {

        if (SKIP_ZERO_INVOICE && od.calcSubTotal() == 0)
            return;
        List<byte[]> mybong = new ArrayList<byte[]>();


        try {

            Log.e("", "58 mode " + PRINTER_TYPE + " " + encoding);
            setPrintStatus(od);
            combineItem(od);

            mybong.add(ESCUtil.init_printer());

            if (PRINTER_TYPE == 1) {
                mybong.add("".getBytes());
            } else if (PRINTER_TYPE == 2) {
                mybong.add("".getBytes());
            }
            mybong.add(ESCUtil.boldOn());

            mybong.add(ESCUtil.nextLine(5));

            mybong.add(ESCUtil.alignCenter());
            // Unlike printOrderB, the logo is read and converted on every receipt and not cached,
            // and the width limit is 450 pixels.
            File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
            File r = new File("");
            if (!f.exists())
                if (r.exists())
                    f = r;
                else
                    f = null;
            PLU plu = ePOSApplication.plu;
            PLU item;
            if (f != null)
                if (f.exists()) {
                    Bitmap mbitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (mbitmap != null && mbitmap.getWidth() > 450) {
                        mybong.add(("Logo Too BIG\n").getBytes());
                    } else if (mbitmap != null) {
                        mybong.add(draw2PxPoint(compressPic(mbitmap)));
                    }

                }

            mybong.add("\n".getBytes(encoding));
            if (od.is_refund)
                mybong.add("REFUND\n".getBytes());
            mybong.add(ESCUtil.fontSizeSetBig(1));

            mybong.add(ESCUtil.alignCenter());

            if (sysPrinter != null)
                if (sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0)
                    mybong.add((sysPrinter.topMess1Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0)
                    mybong.add((sysPrinter.topMess2Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0)
                    mybong.add((sysPrinter.topMess3Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0)
                    mybong.add((sysPrinter.topMess4Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0)
                    mybong.add((sysPrinter.topMess5Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0)
                    mybong.add((sysPrinter.topMess6Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0)
                    mybong.add((sysPrinter.topMess7Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0)
                    mybong.add((sysPrinter.topMess8Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0)
                    mybong.add((sysPrinter.topMess9Text + "\n").getBytes());
            mybong.add(ESCUtil.alignCenter());

            if (od.tabName != null && od.tabName.length() > 0) {
                mybong.add(ESCUtil.fontSizeSetBig(4));
                mybong.add(("Tab: " + od.tabName + "\n").getBytes());
                mybong.add(ESCUtil.fontSizeSetBig(1));
            }

            // The table line here does not depend on PrintConfig.PRINT_TABLE_NUMBER.
            if (od.tableName != null && od.tableName.length() > 0) {
                mybong.add(ESCUtil.fontSizeSetBig(4));
                mybong.add(("Table: " + od.tableName + "\n").getBytes());
                mybong.add(ESCUtil.fontSizeSetBig(1));
            }
            mybong.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:" + ePOSApplication.termID + "\n").getBytes());
            // The date is the order's start time; if formatting throws, for example on a null
            // start time, the date row is left out.
            try {
                mybong.add((" Date:" + DF.format(od.startTime) + "\n").getBytes());
            } catch (Exception e) {

            }
            mybong.add((" Check:" + od.getID() + "\n").getBytes());
            mybong.add((" Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n").getBytes());
            mybong.add(ESCUtil.alignLeft());

            mybong.add(ESCUtil.boldOn());

            mybong.add(ESCUtil.fontSizeSetBig(3));
            mybong.add(ESCUtil.boldOn());

            mybong.add("\n".getBytes());


            mybong.add(StringUtil.leftAdjust("-", 16, "-").getBytes());
            mybong.add(ESCUtil.nextLine(1));
            mybong.add(ESCUtil.fontSizeSetBig(1));

            List<Orderitem> l = od.orderitems;

            if (od.orderType == Order.BAR_TAB_TYPE && l.size() == 0) {
                mybong.add(ESCUtil.fontSizeSetBig(1));
                mybong.add(ESCUtil.alignCenter());
                mybong.add("Item(s) Voided!\n".getBytes());
                mybong.add(ESCUtil.alignLeft());
            }

            for (int i = 0; i < l.size(); i++) {
                Orderitem oi = l.get(i);

                item = DataSource.getItem(oi.itemID);
                // Zero-total PLU lines without sub-items, and zero-price modifiers, are hidden
                // when SKIP_ZERO_ITEM is on.
                if (item != null && oi.linetotal == 0 && ToPrintITHandler.SKIP_ZERO_ITEM && oi.getSubitem().size() == 0)
                    continue;
                if (oi.modifierLevel > 0 && (oi.price == 0 && ToPrintITHandler.SKIP_ZERO_ITEM))
                    continue;

                double q = oi.qty;

                // The first line of a combinable item prints the summed quantity and marks the
                // entry -1; later lines of the same item skip. Lines of 2.00 with qty 1 and 2
                // print one row of 6.00.
                if (isCombinable(oi)) {
                    Double k = combined.get(oi.itemID);
                    if (k > 0) {
                        q = k.doubleValue();
                        combined.put(oi.itemID, -1d);
                    } else
                        continue;
                }

                mybong.add(ESCUtil.fontSizeSetBig(1));
                mybong.add(ESCUtil.alignLeft());

                if (oi.modifierLevel == 0) {
                    mybong.add(getQty(q).getBytes());
                }
                mybong.add(BytesUtil.setCusorPosition(56));

                mybong.add((oi.name + "\n").getBytes(encoding));

                item = DataSource.getItem(oi.itemID);
                // Weighted lines add a row with the weight and the PLU's current price from
                // PriceLevelManager.
                if (oi.weight > 0) {
                    mybong.add(BytesUtil.setCusorPosition(56));

                    String weightLine = "( " + oi.weight + "" + ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(item)) + ")";
                    mybong.add((weightLine + "\n").getBytes(encoding));
                }

                // Sets the column for this layout: totals and tenders sit at 300 - 180 = 120 and
                // discounts at 280.
                PRICE_POSITION = 300;

                if (item != null && item.barCode != null) {
                    mybong.add(BytesUtil.setCusorPosition(56));
                    try {
                        if (BarcodeMap.pluMap.containsKey(item.id)) {
                            mybong.add((BarcodeMap.pluMap.get(Long.valueOf(item.id)) + "\n").getBytes(encoding));
                        } else {
                            mybong.add((item.barCode.split(":")[0] + "\n").getBytes(encoding));
                        }
                    } catch (Exception e) {
                        mybong.add((item.barCode + "\n").getBytes(encoding));
                    }

                }

                mybong.add(ESCUtil.alignRight());
                // The amount is right-aligned by ESC alignment in width 12 and uses q, which may
                // be the combined quantity.
                mybong.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(oi.price * q), 12) + "\n").getBytes());

                if (oi.discAmount != 0) {
                    mybong.add(ESCUtil.fontSizeSetBig(1));
                    mybong.add(ESCUtil.alignLeft());
                    mybong.add(BytesUtil.setCusorPosition(56));
                    mybong.add((oi.discName).getBytes(encoding));
                    mybong.add(BytesUtil.setCusorPosition(PRICE_POSITION - 20));
                    mybong.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(oi.discAmount), 8) + "\n").getBytes());
                }

            }

            mybong.add(ESCUtil.alignLeft());

            mybong.add(ESCUtil.fontSizeSetBig(3));
            mybong.add(StringUtil.centerAdjust("-", 16, "-").getBytes());
            mybong.add(ESCUtil.boldOn());

            mybong.add(ESCUtil.nextLine(1));
            mybong.add(ESCUtil.fontSizeSetBig(1));

            PRICE_POSITION = 300;
            // The first total row is labelled Total or Sub Total by currency code and shows
            // calcSubTotal.
            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                mybong.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
            } else {
                mybong.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
            }

            mybong.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));

            mybong.add(ESCUtil.fontSizeSetBig(3));
            mybong.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(od.calcSubTotal()), 11) + "\n").getBytes());

            List<OrderFinancial> ofl = od.orderFinancials;
            for (int i = 0; i < ofl.size(); i++) {
                OrderFinancial of = ofl.get(i);
                mybong.add("".getBytes());
                // Financial names of up to 10 characters get ": ", longer ones " : ", all padded
                // to 30 before the amount.
                if (of.name.length() <= 10)
                    mybong.add(StringUtil.leftAdjust(of.name + ": ", 30).getBytes());
                else
                    mybong.add(StringUtil.leftAdjust(of.name + " : ", 30).getBytes());

                mybong.add(ESCUtil.fontSizeSetBig(3));

                mybong.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
                mybong.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(of.calcTotal(od)), 11) + "\n").getBytes());

            }
            if (od.orderFinancials.size() != 0) {
                mybong.add("".getBytes());
                mybong.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
                mybong.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
                mybong.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(od.calcTotal()), 11) + "\n").getBytes());
                mybong.add("".getBytes());
                mybong.add("\n".getBytes());
            }

            // Sums the tenders printed for this split, used below to scale VAT to the split's
            // share.
            double billT = 0d;
            // For a split, its tender prints, plus the next tender when that total is zero or
            // negative. Tenders [60, 50, -10] with spitIndex 1 print 50 and -10, giving billT 40.
            if(spitIndex>=0){
                mybong.add(ESCUtil.fontSizeSetBig(3));
                mybong.add(ESCUtil.alignCenter());
                mybong.add(("* Split "+(spitIndex+1)+" *\n").getBytes());
                mybong.add(ESCUtil.alignLeft());

                OrderTender t = od.orderTenders.get(spitIndex);
                printTender58(t,mybong);
                billT += t.total;
                if(spitIndex + 1 <= od.orderTenders.size() -1){
                    t = od.orderTenders.get(spitIndex + 1);
                    if(t.total <= 0){
                        printTender58(t,mybong);
                        billT += t.total;
                    }
                }
            } else {
                // Without a split every tender prints, and a CRYPTO tender sets the per-job QR.
                List<OrderTender> payment = od.orderTenders;
                for (int i = 0; i < payment.size(); i++) {
                    OrderTender p = payment.get(i);
                    if(p.vendor.equalsIgnoreCase("CRYPTO")){
                        qrcode3 = p.response;
                    }
                    printTender58(p,mybong);

                }
            }


            mybong.add("\n".getBytes());
            // Prints the GST rate as a whole percent and its amount from SGPUtils, only when GST
            // is configured with a positive rate.
            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                if (DataSource.GST != null && DataSource.GST.Rate != null && DataSource.GST.Rate.doubleValue() > 0) {
                    mybong.add("\n".getBytes());
                    mybong.add(ESCUtil.fontSizeSetBig(1));
                    mybong.add((DataSource.GST.Name + "(" + DataSource.GST.Rate.intValue() + "%) Included").getBytes());
                    mybong.add(ESCUtil.fontSizeSetBig(3));
                    mybong.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
                    mybong.add((StringUtil.rightAdjust("" + SGPUtils.getTaxString(od, DataSource.GST), 11) + "\n").getBytes());
                    mybong.add("\n".getBytes());
                }
            }

            // Divides the order's VAT total between GST and QST in proportion to their rates: with
            // rates 5 and 10 and a VAT total of 15, gst is 5 and qst is 10. A missing QST leaves
            // all VAT to GST.
            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                mybong.add("".getBytes());
                mybong.add(ESCUtil.alignLeft());
                mybong.add(ESCUtil.boldOn());
                double gst = DataSource.GST != null ? BeeScale.getValue(od.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue())) : 0d;
                double qst = DataSource.QST != null ? BeeScale.getValue(od.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0))) : 0d;
                mybong.add(("" + StringUtil.rightAdjust(EF.format(gst), 9) + "\n").getBytes());
                mybong.add(("" + StringUtil.rightAdjust(EF.format(qst), 9) + "\n").getBytes());

                mybong.add("\n".getBytes());

                mybong.add(ESCUtil.boldOff());
            }

            // The VAT block prints only with PRINT_VAT_ON_BILL; one currency gets a single
            // included-VAT row, others a vatable, net and VAT breakdown.
            if (ePOSApplication.PRINT_VAT_ON_BILL) {
                if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                    mybong.add("".getBytes());
                    mybong.add(ESCUtil.alignLeft());
                    int vatInt = (int) ePOSApplication.vat;
                    // VAT included in the total is total times vat / (vat + 100): a total of 120
                    // at vat 20 gives 20.
                    mybong.add(("" + vatInt + "% :"
                            + ePOSApplication.currency.getDF().format(BeeScale.getValue(od.calcTotal() * ePOSApplication.vat / (ePOSApplication.vat + 100))) + "\n")
                            .getBytes());
                } else {
                    double v = od.getVatable();
                    double nt = od.getNetTotal();
                    double vat = od.getVATTotal();
                    mybong.add("".getBytes());
                    mybong.add(ESCUtil.alignLeft());
                    mybong.add(ESCUtil.boldOn());


                    // For a split, all three figures are scaled by the split's share: billT 40 on
                    // an order total of 100 scales them by 0.4.
                    if(spitIndex >=0){
                        mybong.add(("*** VAT By Splits ***\n").getBytes());
                        double splitsPercentage = billT / od.getTotal(false);
                        v = BeeScale.getValue(v * splitsPercentage);
                        nt = BeeScale.getValue(nt * splitsPercentage);
                        vat = BeeScale.getValue(vat * splitsPercentage);
                    }
                    mybong.add("".getBytes());
                    mybong.add(ESCUtil.alignLeft());
                    mybong.add(ESCUtil.boldOn());
                    if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                        mybong.add(("Total       :" + StringUtil.rightAdjust(EF.format(v), 7) + "\n").getBytes());
                    } else {
                        mybong.add(("Vatable Amt :" + StringUtil.rightAdjust(EF.format(v), 7) + "\n").getBytes());
                    }
                    mybong.add(("Net Total   :" + StringUtil.rightAdjust(EF.format(nt), 7) + "\n").getBytes());
                    mybong.add(("" + StringUtil.rightAdjust(EF.format(vat), 7) + "\n").getBytes());

                    mybong.add("\n".getBytes());


                    mybong.add(ESCUtil.boldOff());

                }

            }

            mybong.add(ESCUtil.fontSizeSetBig(1));
            mybong.add("".getBytes());

            mybong.add(ESCUtil.alignCenter());
            mybong.add(ESCUtil.fontSizeSetBig(1));

            mybong.add(ESCUtil.nextLine(1));


            mybong.add(ESCUtil.alignCenter());
            mybong.add(ESCUtil.fontSizeSetBig(1));

            if (sysPrinter != null)
                if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0)
                    mybong.add((sysPrinter.botMess1Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0)
                    mybong.add((sysPrinter.botMess2Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0)
                    mybong.add((sysPrinter.botMess3Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0)
                    mybong.add((sysPrinter.botMess4Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0)
                    mybong.add((sysPrinter.botMess5Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0)
                    mybong.add((sysPrinter.botMess6Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0)
                    mybong.add((sysPrinter.botMess7Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0)
                    mybong.add((sysPrinter.botMess8Text + "\n").getBytes());
            if (sysPrinter != null)
                if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0)
                    mybong.add((sysPrinter.botMess9Text + "\n").getBytes());

            mybong.add("\n".getBytes());
            // QR codes come last, after a blank line below the bottom messages.
            printQRCode(qrcode,qrcode2, mybong);
        } catch (Exception e) {

        }
        HardwareManager.getHM(ePOSApplication.context).writeSlowly(mybong,getLPQ());

    }

    /**
     * Prints a tender row for the printOrder58 layout: name padded to 12, amount at PRICE_POSITION
     * - 180 at size 3, then the full sn and an optional EURO row.
     */
    private void printTender58(OrderTender p, List<byte[]> mybong) {
        mybong.add(ESCUtil.fontSizeSetBig(1));
        byte[] tmpp = p.name.getBytes();
        int tender = tmpp.length > 0 ? tmpp[0] : 0;


        mybong.add(StringUtil.leftAdjust(p.name + ": ", 12).getBytes());

        mybong.add(ESCUtil.fontSizeSetBig(3));
        mybong.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
        mybong.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(p.total), 11) + "\n").getBytes());


        if (p.sn != null && p.sn.length() > 0){
            mybong.add(ESCUtil.fontSizeSetBig(1));
            mybong.add((p.sn + "\n").getBytes());
        }

        if (p.value != null && p.value > 0.0000001) {
            mybong.add((StringUtil.rightAdjust("EURO:" + EF.format(p.value), 16) + "\n").getBytes());
        }
    }

    /**
     * Groups void log entries by kitchen slot from the PLU printerDevice2 to printerDevice8 flags;
     * one entry can go to several slots. Entries with voidType 0 or no PLU are left out. Each slot
     * then gets one void ticket in the IS_EPSON_MODE or non-EPSON layout.
     */
    public void printVoids(Order od, List<OrderVoidLog> l) {

        HashMap<String, List<OrderVoidLog>> plist = new HashMap<>();
        String reas = "";
        for (int i = 0; i < l.size(); i++) {

            OrderVoidLog orderf = l.get(i);
            Log.e("", "voidtype is " + orderf.voidType);
            if (orderf.voidType == 0)
                continue;

            PLU item = DataSource.getItem(orderf.itemID);
            if (item == null)
                continue;
            reas = "" + orderf.voidReasonID;
            if (item.printerDevice2 == 1) {
                handleQueue(plist, orderf, "2", reas);
            }
            if (item.printerDevice3 == 1) {
                handleQueue(plist, orderf, "3", reas);
            }
            if (item.printerDevice4 == 1) {
                handleQueue(plist, orderf, "4", reas);
            }
            if (item.printerDevice5 == 1) {
                handleQueue(plist, orderf, "5", reas);
            }
            if (item.printerDevice6 == 1) {
                handleQueue(plist, orderf, "6", reas);
            }
            if (item.printerDevice7 == 1) {
                handleQueue(plist, orderf, "7", reas);
            }
            if (item.printerDevice8 == 1) {
                handleQueue(plist, orderf, "8", reas);
            }


        }

        // HashMap key order is unspecified, so the order in which slots receive their tickets is
        // not fixed.
        Set<String> ks = plist.keySet();
        for (String s : ks) {
            if (plist.get(s) == null)
                continue;
            List<OrderVoidLog> orderitems = plist.get(s);
            if (orderitems == null)
                continue;
            if (HardwareManager.IS_EPSON_MODE)
                printVoids(od, orderitems, "" + s);
            else
                printVoidsNonEPSON(od, orderitems, "" + s);

        }
    }

    /**
     * Returns the order's call number, assigning one on first use: the terminal id followed by the
     * next CALLNO sequence value padded by StringUtil.rightAdjust to width 3 with 0. The value is
     * stored on the order, so every later ticket shows the same number.
     */
    private String getCallNO(Order od) {
        if (od.callNo.length() > 0)
            return od.callNo;
        long x = SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
        od.callNo = ePOSApplication.termID + StringUtil.rightAdjust("" + x, 3, "0");
        return od.callNo;

    }

    /**
     * Prints a call-number ticket on the receipt slot: the number between dash rules, item rows
     * with quantity, name, amount, barcode and discount, then a footer of order id, time, terminal
     * and closing staff name.
     */
    public void printCallNO(Order od) {
        List<byte[]> mybong = new ArrayList<byte[]>();
        try {

            PLU item;
            mybong.add(ESCUtil.boldOff());
            mybong.add(ESCUtil.alignCenter());
            mybong.add("".getBytes());
            mybong.add("".getBytes());
            mybong.add((StringUtil.leftAdjust("-", 21, "-") + "\n").getBytes());
            mybong.add("".getBytes());
            mybong.add(ESCUtil.boldOn());
            mybong.add(("" + getCallNO(od) + "\n").getBytes());
            mybong.add("".getBytes());
            mybong.add(ESCUtil.boldOff());
            mybong.add((StringUtil.leftAdjust("-", 21, "-") + "\n").getBytes());
            List<Orderitem> l = od.orderitems;
            if (od.orderType == Order.BAR_TAB_TYPE && l.size() == 0) {
                mybong.add(ESCUtil.fontSizeSetBig(1));
                mybong.add(ESCUtil.alignCenter());
                mybong.add("Item(s) Voided!\n".getBytes());
                mybong.add(ESCUtil.alignLeft());
            }

            for (int i = 0; i < l.size(); i++) {
                Orderitem oi = l.get(i);
                item = DataSource.getItem(oi.itemID);
                // Zero-price modifiers are hidden when SKIP_ZERO_ITEM is on, unless the PLU is
                // open-price or missing.
                if (oi.modifierLevel > 0 && (oi.price == 0 && item != null && !Boolean.TRUE.equals(item.openPrice) && ToPrintITHandler.SKIP_ZERO_ITEM))
                    continue;

                double q = oi.qty;
                mybong.add(ESCUtil.fontSizeSetBig(1));
                mybong.add(ESCUtil.alignLeft());
                if (oi.modifierLevel == 0) {
                    mybong.add(getQty(q).getBytes());
                }
                mybong.add(BytesUtil.setCusorPosition(56));

                // Names are padded to 20 columns; amounts are right-aligned in PRICE_DIGIT (11)
                // columns at 360.
                mybong.add(StringUtil.leftAdjust(oi.name, 20).getBytes(Charset.forName(encoding)));

                PRICE_POSITION = 360;

                mybong.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                mybong.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(q * oi.price), PRICE_DIGIT) + "\n").getBytes());

                if (item != null && item.barCode != null) {
                    mybong.add(BytesUtil.setCusorPosition(56));
                    try {
                        if (BarcodeMap.pluMap.containsKey(item.id)) {
                            mybong.add((BarcodeMap.pluMap.get(Long.valueOf(item.id)) + "\n").getBytes(encoding));
                        } else {
                            mybong.add((item.barCode.split(":")[0] + "\n").getBytes(encoding));
                        }
                    } catch (Exception e) {
                        mybong.add((item.barCode + "\n").getBytes(encoding));
                    }
                }


                if (oi.discAmount != 0) {
                    mybong.add(ESCUtil.fontSizeSetBig(1));
                    mybong.add(ESCUtil.alignLeft());
                    mybong.add(("").getBytes());
                    mybong.add(BytesUtil.setCusorPosition(56));
                    mybong.add((oi.discName).getBytes(encoding));
                    mybong.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    mybong.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(oi.discAmount), 11) + "\n").getBytes());
                }
            }

            mybong.add(ESCUtil.fontSizeSetBig(3));
            mybong.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            mybong.add(ESCUtil.boldOn());
            mybong.add(ESCUtil.nextLine(2));

            mybong.add("".getBytes());
            mybong.add(ESCUtil.boldOff());
            mybong.add((od.id + " " + DFW.format(new Date()) + "" + ePOSApplication.termID
                    + " " + od.closeByStaffName + "\n").getBytes());
            mybong.add("\n".getBytes());
            mybong.add("\n".getBytes());
        } catch (Exception e) {

        }
        try {

            HardwareManager.getHM(ePOSApplication.context).writeSlowly(mybong, getLPQ());
        } catch (Exception e) {
        }
    }

    /**
     * Routes the job's items to kitchen slots 2 to 8 by their PLU printerDevice flags, merges
     * repeats per slot with consolidate, sorts by course when ORDER_BY_COURSE is set, and prints
     * one ticket per enabled slot.
     */
    public void printWO(Order od, List<Orderitem> l) {
        Log.e("", "checking print WO");
        HashMap<String, List<Orderitem>> plist = new HashMap<>();
        for (int i = 0; i < l.size(); i++) {

            Orderitem orderf = l.get(i);
            PLU item = DataSource.getItem(orderf.itemID);
            // Modifiers are routed by their parent's PLU, so they reach the same slots as the item
            // they belong to.
            if (orderf.modifierLevel > 0) {
                item = DataSource.getItem(orderf.getParent().itemID);
            }
            if (item == null)
                continue;
            if (item.printerDevice2 == 1) {
                handleQueue(plist, orderf, "2");
            }
            if (item.printerDevice3 == 1) {
                handleQueue(plist, orderf, "3");
            }
            if (item.printerDevice4 == 1) {
                handleQueue(plist, orderf, "4");
            }
            if (item.printerDevice5 == 1) {
                handleQueue(plist, orderf, "5");
            }
            if (item.printerDevice6 == 1) {
                handleQueue(plist, orderf, "6");
            }
            if (item.printerDevice7 == 1) {
                handleQueue(plist, orderf, "7");
            }
            if (item.printerDevice8 == 1) {
                handleQueue(plist, orderf, "8");
            }


        }

        Set<String> ks = plist.keySet();
        for (String s : ks) {
            if (plist.get(s) == null)
                continue;
            // Disabled slots are dropped here, before any ticket is built.
            if(!isPrinterEnabled(s))
                continue;
            List<Orderitem> orderitems = plist.get(s);
            // The ticket prints from the consolidated copies, so sorting and quantity merging do
            // not reorder the job's own list.
            List<Orderitem> pool = new ArrayList<>();
            pool.addAll(consolidate(orderitems));
            if (ORDER_BY_COURSE) {
                // A comparator failure only prints the stack trace, and the ticket keeps the
                // unsorted order.
                try {
                    if(cbycourse==null)
                        cbycourse = new OrderByCourse();
                    Collections.sort(pool,cbycourse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (orderitems == null || pool.size() <=0)
                continue;
            Log.e("", "print EPSON " + HardwareManager.IS_EPSON_MODE);
            if (HardwareManager.IS_EPSON_MODE)
                printWO(od, pool, "" + s);
            else
                printWONonEPSON(od, pool, "" + s);

        }

    }

    /**
     * With a current area the slot maps to printer id FIRST_AREA_PRINTER_ID + slot (48 + 3 = 51),
     * which must appear in the area's printer_id list. Without an area the slot is enabled by the
     * setting stored under its number, such as "3". A non-numeric slot throws
     * NumberFormatException when an area is set.
     */
    private boolean isPrinterEnabled(String s){
        if(AreaConfig.currentArea!=null){
            int x = FIRST_AREA_PRINTER_ID + Integer.parseInt(s);
            Log.e("","checking pid 4 "+AreaConfig.currentArea.ID+" "+s+" "+x);
            // an area without a printer list accepts every printer
            if (!AreaConfig.currentArea.existsKey("printer_id"))
                return true;
            return AreaConfig.currentArea.exists("printer_id",x+"");
        } else {
            return !SettingsUtils.getString(s+"", "").equalsIgnoreCase("");
        }
    }

    /**
     * Copies each line with ObjectUtils.fieldCopy; non-combinable lines pass through as copies in
     * place. For combinable lines the first copy of each itemID is kept and later quantities are
     * added to it, so item 7 with qty 1, 2 and 4 becomes one line of 7 at the first line's
     * position.
     */
    private List<Orderitem> consolidate(List<Orderitem> pool){
        List<Orderitem> consolidated = new ArrayList<>();
        HashMap<Long,Orderitem> map = new HashMap<>();
        for(int i=0;i<pool.size();i++){
            Orderitem o = pool.get(i);
            Orderitem clone = new Orderitem();
            ObjectUtils.fieldCopy(o,clone);
            if(!isCombinable(o)){
                consolidated.add(clone);
                continue;
            }
            Orderitem exists = map.get(clone.itemID);
            if(exists!=null){
                exists.qty += clone.qty;
            }else {
                map.put(clone.itemID,clone);
                consolidated.add(clone);
            }
        }
        return consolidated;
    }

    /**
     * Appends the line to the slot's list, creating the list on first use for that slot.
     */
    private void handleQueue(HashMap<String, List<Orderitem>> plist, Orderitem orderf, String s) {
        if (plist.get(s) == null) {

            List<Orderitem> lx = new ArrayList<Orderitem>();
            lx.add(orderf);
            plist.put(s, lx);
        } else {
            plist.get(s).add(orderf);
        }

    }

    /**
     * Appends the void entry to the slot's list, creating the list on first use.
     */
    private void handleQueue(HashMap<String, List<OrderVoidLog>> plist, OrderVoidLog orderf, String s, String reas) {
        if (plist.get(s) == null) {

            List<OrderVoidLog> lx = new ArrayList<OrderVoidLog>();
            lx.add(orderf);
            plist.put(s, lx);
        } else {
            plist.get(s).add(orderf);
        }

    }

    /**
     * Prints the order's area name followed by a blank line, only for a positive areaID that
     * AreaManager resolves.
     */
    public void prrintArea(Order od, List<byte[]> mybong){
        if(od.areaID > 0) {
            Area a = AreaManager.getInstance().getArea(od.areaID);
            if (a != null) {
                mybong.add(a.getName().getBytes());
                mybong.add("\n\n".getBytes());

            }
        }
    }

    /**
     * Builds one kitchen ticket for slot pid: header unless KIOSK_MODE or KVS, then quantity and
     * name of each top-level line with its sub-items indented, between dash rules of width 20.
     */
    public void printWO(Order od, List<Orderitem> l, String pid) {

        List<byte[]> mybong = new ArrayList<byte[]>();
        try {

            PLU item;

            // In KIOSK_MODE or with KVS, no printer init, header or area name is sent, and the
            // ticket starts with the tab or table line.
            if (!ePOSApplication.KIOSK_MODE && !KVS) {
                mybong.add(ESCUtil.init_printer());
                mybong.add(ESCUtil.boldOn());
                mybong.add(ESCUtil.alignCenter());
                mybong.add("".getBytes());
                mybong.add(ESCUtil.alignCenter());
                mybong.add("\n\n\n\n\n".getBytes());
                prrintArea(od,mybong);
            }

            if (od.tabName != null && od.tabName.length() > 0)
                mybong.add(("Tab: " + od.tabName + "\n").getBytes(encoding));

            if (od.tableName != null && od.tableName.length() > 0)
                mybong.add(("Table: " + od.tableName + "\n").getBytes(encoding));
            mybong.add((DFW.format(new Date()) + "\n").getBytes(encoding));


            // The call number replaces the order id when PRINT_CALL_NO is set; the guests and
            // server row follows.
            if (!ePOSApplication.KIOSK_MODE && !KVS) {
                if (ePOSApplication.PRINT_CALL_NO)
                    mybong.add((getCallNO(od) + "\n").getBytes());
                else
                    mybong.add((od.id + "\n").getBytes());

                mybong.add((od.guests + "" + ePOSApplication.employee.FirstName + " "
                        + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n").getBytes(encoding));
                mybong.add(ESCUtil.alignLeft());
                mybong.add("".getBytes());
            } else {
                mybong.add((od.id + "\n").getBytes());
            }

            mybong.add((StringUtil.leftAdjust("-", 20, "-") + "\n").getBytes());

            for (int i = 0; i < l.size(); i++) {
                Orderitem oi = l.get(i);

                item = DataSource.getItem(oi.itemID);

                if (!ePOSApplication.KIOSK_MODE && !KVS)
                    mybong.add(ESCUtil.alignLeft());
                // Only top-level lines print; modifiers appear through their parent's getSubitem.
                if (oi.modifierLevel == 0) {

                    mybong.add(StringUtil.rightAdjust((int) oi.qty + " ", 4).getBytes());
                    mybong.add((oi.name + "\n").getBytes(encoding));

                    List<Orderitem> submod = oi.getSubitem();
                    for (int j = 0; j < submod.size(); j++) {
                        Orderitem soi = submod.get(j);
                        // Sub-item quantities show only above 1, truncated to an int: qty 2 prints
                        // 2, while qty 1 leaves the field blank.
                        mybong.add(("  " + StringUtil.rightAdjust((soi.qty > 1) ? ("" + (int) soi.qty) : "", 3) + " " + soi.name + "\n").getBytes(encoding));
                    }
                }


            }

            mybong.add((StringUtil.centerAdjust("-", 20, "-") + "\n").getBytes());


            mybong.add("\n".getBytes());
            mybong.add("\n".getBytes());
            mybong.add("\n".getBytes());
            mybong.add("\n".getBytes());
        } catch (Exception e) {

        }
        try {

            // Sent to the slot number itself; send failures are swallowed.
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(mybong, pid);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a void ticket for slot pid in the IS_EPSON_MODE layout: a VOID TICKET banner, tab,
     * table, time, guests and server, then each voided line with its reason centered above
     * quantity and name.
     */
    public void printVoids(Order od, List<OrderVoidLog> voidlist, String pid) {
        List<byte[]> mybong = new ArrayList<>();
        try {

            PLU item;

            mybong.add("".getBytes());
            mybong.add(ESCUtil.boldOn());
            mybong.add(ESCUtil.alignCenter());

            mybong.add(ESCUtil.alignCenter());
            mybong.add("\n\n\n\n\n".getBytes());
            mybong.add(("***VOID TICKET***"+ "\n\n").getBytes());

            if (od.tabName != null && od.tabName.length() > 0)
                mybong.add(("Tab: " + od.tabName + "\n").getBytes());

            if (od.tableName != null && od.tableName.length() > 0)
                mybong.add(("Table: " + od.tableName + "\n").getBytes());
            mybong.add((DFW.format(new Date()) + "\n").getBytes());

            mybong.add(("Guests: " + od.guests + "\n").getBytes());

            mybong.add(("Server:" + ePOSApplication.employee.FirstName + " "
                    + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n").getBytes());


            mybong.add((StringUtil.leftAdjust("-", 20, "-") + "\n").getBytes());
            mybong.add(ESCUtil.nextLine(1));

            for (int i = 0; i < voidlist.size(); i++) {
                OrderVoidLog oi = voidlist.get(i);

                item = DataSource.getItem(oi.itemID);


                mybong.add(ESCUtil.alignCenter());
                // The void reason prints centered above each voided line.
                mybong.add((oi.voidReason + "\n").getBytes());

                mybong.add(ESCUtil.alignLeft());

                if (oi.modifierLevel == 0) {
                    mybong.add(StringUtil.rightAdjust((int) oi.qty + " ", 4).getBytes());
                }
                mybong.add(BytesUtil.setCusorPosition(56));
                mybong.add((oi.name + "\n").getBytes(encoding));

            }

            mybong.add((StringUtil.centerAdjust("-", 20, "-") + "\n").getBytes());

            mybong.add(ESCUtil.boldOn());
            mybong.add("\n".getBytes());
            mybong.add("\n".getBytes());
            mybong.add("\n".getBytes());
            mybong.add("\n".getBytes());
        } catch (Exception e) {

        }
        try {

            HardwareManager.getHM(ePOSApplication.context).writeSlowly(mybong, pid);
        } catch (Exception e) {

        }

    }

    /**
     * Builds a kitchen ticket for slot pid in the non-EPSON layout: area name before the blank
     * lines, enlarged tab and table lines, time, call number or order id, then quantity and name
     * rows with sub-items beneath.
     */
    public void printWONonEPSON(Order od, List<Orderitem> l, String pid) {
        List<byte[]> mybong = new ArrayList<byte[]>();
        try {
            PLU item;
            mybong.add(ESCUtil.init_printer());
            mybong.add(ESCUtil.boldOn());
            mybong.add(ESCUtil.alignCenter());
            mybong.add("".getBytes());
            mybong.add("".getBytes());
            mybong.add("".getBytes());
            mybong.add(ESCUtil.alignCenter());
            prrintArea(od,mybong);
            mybong.add("\n\n\n\n\n".getBytes());

            if (od.tabName != null && od.tabName.length() > 0) {
                mybong.add(ESCUtil.fontSizeSetBig(4));
                mybong.add(("Tab: " + od.tabName + "\n").getBytes());
                mybong.add(ESCUtil.fontSizeSetBig(1));
            }

            if (od.tableName != null && od.tableName.length() > 0) {
                mybong.add(ESCUtil.fontSizeSetBig(4));
                mybong.add(("Table: " + od.tableName + "\n").getBytes());
                mybong.add(ESCUtil.fontSizeSetBig(1));
            }
            mybong.add("".getBytes());


            mybong.add((DFW.format(new Date()) + "\n").getBytes());

            // getCallNO runs before the callNo check below, so with PRINT_CALL_NO the number is
            // already assigned and the guests and server row is left out.
            if (ePOSApplication.PRINT_CALL_NO)
                mybong.add((getCallNO(od) + "\n").getBytes());
            else
                mybong.add((od.id + "\n").getBytes());

            if (od.callNo.length() == 0)
                mybong.add((od.guests + "" + ePOSApplication.employee.FirstName + " "
                        + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n").getBytes(encoding));
            mybong.add(ESCUtil.alignLeft());

            mybong.add(ESCUtil.underlineWithTwoDotWidthOn());
            mybong.add(ESCUtil.underlineOff());
            mybong.add(ESCUtil.boldOn());


            mybong.add(ESCUtil.fontSizeSetBig(3));

            mybong.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
            mybong.add(ESCUtil.nextLine(1));
            mybong.add("".getBytes());

            for (int i = 0; i < l.size(); i++) {
                Orderitem oi = l.get(i);
                item = DataSource.getItem(oi.itemID);
                mybong.add(ESCUtil.alignLeft());
                if (oi.modifierLevel == 0) {
                    mybong.add(("" + (int) oi.qty).getBytes());
                    mybong.add(BytesUtil.setCusorPosition(56));

                    // HTML entities in the name are unescaped before printing, so &amp; prints as
                    // &.
                    mybong.add((StringEscapeUtils.unescapeHtml4(oi.name) + "\n").getBytes(encoding));

                    List<Orderitem> submod = oi.getSubitem();
                    for (int j = 0; j < submod.size(); j++) {
                        Orderitem soi = submod.get(j);
                        mybong.add(("  " + StringUtil.rightAdjust((soi.qty > 1) ? ("" + (int) soi.qty) : "", 3) + " " + soi.name + "\n").getBytes(encoding));
                    }
                }


            }

            mybong.add(ESCUtil.fontSizeSetBig(3));
            mybong.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            mybong.add(ESCUtil.boldOn());
            mybong.add(ESCUtil.nextLine(1));
        } catch (Exception e) {

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(mybong, pid);
        } catch (Exception e) {

        }


    }

    /**
     * Whole quantities print without decimals and others as Java prints the double: 2.0 gives 2
     * and 1.5 gives 1.5.
     */
    protected String getQty(double qty){
        int i = (int) qty;
        if (qty == i) {
            return "" + (int) qty;
        } else {
            return "" + qty;
        }
    }

    /**
     * Builds a void ticket for slot pid in the non-EPSON layout, with enlarged tab and table lines
     * and each voided line's reason centered above quantity and name; no printer init is sent
     * first.
     */
    public void printVoidsNonEPSON(Order od, List<OrderVoidLog> l, String pid) {
        List<byte[]> mybong = new ArrayList<byte[]>();
        try {
            PLU item;

            mybong.add(ESCUtil.boldOn());
            mybong.add(ESCUtil.alignCenter());
            mybong.add("".getBytes());
            mybong.add("".getBytes());
            mybong.add("".getBytes());
            mybong.add(ESCUtil.alignCenter());
            mybong.add("\n\n\n\n\n".getBytes());
            mybong.add("".getBytes());
            mybong.add(("***VOID TICKET***"+ "\n\n").getBytes());

            if (od.tabName != null && od.tabName.length() > 0) {
                mybong.add(ESCUtil.fontSizeSetBig(4));
                mybong.add(("Tab: " + od.tabName + "\n").getBytes());
                mybong.add(ESCUtil.fontSizeSetBig(1));
            }

            if (od.tableName != null && od.tableName.length() > 0) {
                mybong.add(ESCUtil.fontSizeSetBig(4));
                mybong.add(("Table: " + od.tableName + "\n").getBytes());
                mybong.add(ESCUtil.fontSizeSetBig(1));
            }
            mybong.add("".getBytes());


            mybong.add((DFW.format(new Date()) + "\n").getBytes());

            mybong.add(("Guests: " + od.guests + "\n").getBytes());

            mybong.add(("Server:" + ePOSApplication.employee.FirstName + " "
                    + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n").getBytes());


            mybong.add(ESCUtil.alignLeft());

            mybong.add(ESCUtil.underlineWithTwoDotWidthOn());
            mybong.add(ESCUtil.underlineOff());
            mybong.add(ESCUtil.boldOn());


            mybong.add(ESCUtil.fontSizeSetBig(3));

            mybong.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
            mybong.add(ESCUtil.nextLine(1));
            mybong.add("".getBytes());

            for (int i = 0; i < l.size(); i++) {
                OrderVoidLog oi = l.get(i);
                item = DataSource.getItem(oi.itemID);

                mybong.add(ESCUtil.alignCenter());
                mybong.add((oi.voidReason + "\n").getBytes());

                mybong.add(ESCUtil.alignLeft());

                if (oi.modifierLevel == 0) {
                    // Quantities are truncated to int here, so a voided 1.5 prints as 1.
                    mybong.add(("" + (int) oi.qty).getBytes());
                }
                mybong.add(BytesUtil.setCusorPosition(56));
                mybong.add((oi.name + "\n").getBytes(encoding));

            }

            mybong.add(ESCUtil.fontSizeSetBig(3));
            mybong.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            mybong.add(ESCUtil.boldOn());
            mybong.add(ESCUtil.nextLine(1));

        } catch (Exception e) {

        }
        try {
            // Sent to the slot number; build and send exceptions are both swallowed.
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(mybong, pid);
        } catch (Exception e) {

        }

    }

}
