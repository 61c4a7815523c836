/*
 * Turns a queued ToPrint job into printer output for one order: customer and store receipts, a
 * gift receipt, a narrow-paper receipt, an HTML picture receipt, call-number tickets, and
 * per-printer work-order and void tickets. handle is the entry point: it runs loadSetting to fill
 * the encoding, date formats and option flags, then picks builders from the job's PrintMode and
 * the HardwareManager connection flags. Each builder appends ESC command and text byte arrays to a
 * list and passes the whole list to HardwareManager.writeSlowly, aimed at the default printer or
 * at a printer key. Receipt builders call combineItem first so their item loops can merge repeated
 * plain items through the shared combined map. Work orders are grouped by the PLU printerDevice
 * flags and merged by consolidate. Several fields are static and mutable (date formats, option
 * flags, the cached logo), so every instance shares them.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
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

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.area.Area;
import me.torvilix.epos.area.AreaConfig;
import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.currency.SGPUtils;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.esc.BytesUtil;
import me.torvilix.epos.hardware.printing.BarcodeMap;
import me.torvilix.epos.hardware.printing.PrintConfig;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;

import org.apache.commons.lang3.StringEscapeUtils;

public class ToPrintFCHandler extends AbstractPrintHandler{
    /**
     * Logo bytes cached for every instance. printOrderB and printGift load the logo only while
     * this array is empty, so once a logo image or the too-big notice has been stored it is reused
     * for the rest of the process, and a replaced logo file is not picked up.
     */
    public static byte[] logobyte = new byte[0];

    /**
     * Course comparator for work orders, created on first use in printWO and then kept for this
     * instance.
     */
    private Comparator<Orderitem> cbycourse = null;
    /**
     * Date-time format for receipt headers and void lines. It is static, and loadSetting replaces
     * it together with DFW when its currency check matches, which changes the format for every
     * instance.
     */
    public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Second static date format, used for the time line on work-order, void and call-number
     * tickets.
     */
    public static DateFormat DFW = new SimpleDateFormat("");
    /**
     * Filled by loadSetting. Together with PRINT_VOID it decides whether printOrderB adds a voids
     * section, and whether entries with voidType 0 appear in it.
     */
    public static boolean PRINT_QUICK_VOID = false;
    public static boolean PRINT_VOID = false;

    /**
     * Offset added to a work-order printer key when an area is active; in isPrinterEnabled key "3"
     * becomes printer id 3 + 48 = 51.
     */
    public static int FIRST_AREA_PRINTER_ID = 48;
    /**
     * Printer kind as handled by loadSetting: 1 is forced whenever HardwareManager.USB is set, 2
     * switches the encoding to utf8, and printOrder58 adds a type-specific entry after init for
     * types 1 and 2.
     */
    public static int PRINTER_TYPE = 0;
    public static DecimalFormat EF = new DecimalFormat("");
    /**
     * Options read from settings by loadSetting. ORDER_BY_COURSE sorts each work-order list with
     * OrderByCourse. SKIP_ZERO_ITEM hides zero-priced sub lines and modifiers. SKIP_ZERO_INVOICE
     * makes the wide, gift and narrow receipt builders print nothing when the order subtotal is
     * exactly 0.
     */
    public static boolean ORDER_BY_COURSE = false;
    public static boolean SKIP_ZERO_ITEM = false;
    public static boolean SKIP_ZERO_INVOICE = true;
    /**
     * When true, the first printWO overload leaves out the printer init, the header and the area
     * line, and prints the order id instead of a call number, as it does in kiosk mode.
     */
    public boolean KVS = false;

    /**
     * Set by printOrderB when a tender's Media has OpenDrawer, then read after that receipt is
     * written to decide whether to open the cash drawer. handle clears it before the customer and
     * store pair.
     */
    public boolean needKickDrawer = false;
    String TAG = "";
    /**
     * Chooses the HTML picture receipt in handle; loadSetting sets it to false on each run of its
     * body.
     */
    boolean  PICTURE_MODE = false;
    /**
     * Row 1 of the SystemPrinter table, which holds the nine top and nine bottom message lines. It
     * stays null if the lookup fails, and every builder then skips those lines.
     */
    SystemPrinter sysPrinter = null;

    /**
     * Charset name for most getBytes calls. An unsupported name raises
     * UnsupportedEncodingException, which the builders' catch blocks absorb, so building stops and
     * only the output gathered up to that point is sent.
     */
    private String encoding = "SHIFT_JIS";
    /**
     * Cursor column for amounts. Builders assign it while writing item lines (360 on the wide
     * receipt, 300 on the narrow one) and place totals at an offset from it, so printOrderB's
     * totals column, when no item line was printed, is whatever value an earlier job left,
     * starting from 400.
     */
    private int PRICE_POSITION = 400;
    /**
     * QR content and its caption line from settings; printQRCode adds nothing when the first one
     * is empty.
     */
    private String qrcode = "";
    private String qrcode2 = "";

    /**
     * The body runs only while sysPrinter is null. After a successful lookup the settings are read
     * once per instance and later changes to them are not seen; if the lookup keeps failing,
     * everything here is re-read on each job.
     */
    private void loadSetting(){
        if(sysPrinter == null){
            try {
                // Only the SystemPrinter row with id 1 is read. A failed query is logged and
                // leaves sysPrinter null.
                sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
            } catch (Exception e) {
                LogUtils.e(TAG,e.getMessage());
            }

            // The encoding is settled in three stages, each able to override the one before: a
            // platform check, then currency-code checks, then the printer type taken from
            // PRINTER_TYPE or the USB flag.
            if(ePOSApplication.is3288()){
                encoding = "";
            }else{
                if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    encoding = "SHIFT_JIS";
                }else if(ePOSApplication.isHK() || ePOSApplication.currency.getCode().equalsIgnoreCase("") ||
                        ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    encoding = "";
                }else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    encoding = "";
                }else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    encoding = "";
                }else{
                    encoding = "";
                }
            }
            // PRINTER_TYPE is static, so once the USB flag has forced it to 1 it stays 1 for every
            // later instance as well.
            if(PRINTER_TYPE == 1
                    || HardwareManager.USB){
                PRINTER_TYPE = 1;
                encoding = "";
            }

            if(PRINTER_TYPE == 2){
                encoding = "utf8";
            }
            PICTURE_MODE = false;
            // These flags are static, so reading them here also changes the behaviour of any other
            // handler instance.
            ORDER_BY_COURSE = SettingsUtils.getValue("WOORDERBYCOURSE",false);
            SKIP_ZERO_ITEM = SettingsUtils.getValue("SKIPZEROITEM",true);
            SKIP_ZERO_INVOICE = SettingsUtils.getValue("SKIPZEROINVOICE",true);
            qrcode = SettingsUtils.getString("PRINTQR","");
            qrcode2 = SettingsUtils.getString("PRINTQRSHOW","");

            // Only the matching currency switches DF to month-first order; otherwise DF keeps its
            // current static value.
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                DFW = new SimpleDateFormat("");
            }

            // Quick voids default to off and regular voids to on when no setting is stored.
            PRINT_QUICK_VOID = SettingsUtils.getValue("PRINTQVOID",false);
            PRINT_VOID = SettingsUtils.getValue("PRINTVOID",true);
        }
    }

    /**
     * Three-column HTML row for the picture receipt. The first span sits at the left edge, the
     * second uses class t1 (absolute, 50px from the left) and the third t2 (absolute, 400px), as
     * defined in getHtmlPrint's style block.
     */
    public String getLine(String t,String t2, String t3){
        String all = "<p>" +
                "<span class='f1 right'>" + t + "</span>" +
                "<span class='f1 t1'>" + t2 + "</span>" +
                "<span class='f1 t2 right'>" + t3 + "</span>" +
                "</p>";

        return all;
    }
    @Override
    public void handle(Object job){
        // A failure inside loadSetting is printed and ignored, so the job still prints with
        // whatever encoding and flags are already set.
        try {
            loadSetting();
        }catch(Exception e){
            e.printStackTrace();
        }
        // The job must be a ToPrint; any other type fails with ClassCastException before anything
        // prints.
        ToPrint toPrint = (ToPrint)job;

        Order order =toPrint.order;
        PrintMode mode = toPrint.mode;
        // Receipts: with HardwareManager.USB or BT the narrow builder runs once plus EXTRA_COPY
        // extra times; otherwise the picture, gift or paired customer and store receipt is chosen.
        if(mode == PrintMode.PRINT_BOTH||
                mode == PrintMode.PRINT_INVOICE){
            if(HardwareManager.USB || HardwareManager.BT){
                Log.e("","print58");
                printOrder58(order);
                if(ePOSApplication.EXTRA_COPY > 0){
                    for(int i=0;i<ePOSApplication.EXTRA_COPY;i++){
                        printOrder58(order);
                    }
                }
            }else {
                needKickDrawer = false;
                if(PICTURE_MODE){
                    printOrderP(order);
                }else {
                    if(toPrint.isGiftMode){
                        printGift(order);
                    }else {
                        // Two full receipts print in a row, the customer copy first. Each call
                        // increments order.serviceRound, and only the store copy gets the
                        // signature and policy footer.
                        printOrderB(order, false, true);
                        printOrderB(order, false, false);
                    }
                }
            }
        }
        // PRINT_CALLNO either prints a call-number ticket or only assigns the number to the order
        // through getCallNO, so later receipts and work orders can show the same number.
        if(toPrint.mode == PrintMode.PRINT_CALLNO) {
            if (ePOSApplication.PRINT_CALL_NO_TICKET) {
                printCallNO(order);
            } else {
                getCallNO(order);
            }
        }
        // Work orders and void tickets go to the printers picked by each PLU's printerDevice
        // flags. The job's own orderitems and orderVoids lists are used, not the order's full item
        // list.
        if(mode == PrintMode.PRINT_BOTH||
                mode == PrintMode.PRINT_WORK_ORDER) {
            printWO(order, toPrint.orderitems);
            printVoids(order,toPrint.orderVoids);
        }


    }

    /**
     * Renders getHtmlPrint to a bitmap with Html2Bitmap, converts it with the inherited
     * compressPic and draw2PxPoint helpers, and writes the result to the default printer. Any
     * exception, including a rendering failure, is swallowed and then nothing is sent.
     */
    private void printOrderP(Order order){
        try {
            List<byte[]> out = new ArrayList<>();
            out.add(ESCUtil.init_printer());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.nextLine(5));
            out.add(ESCUtil.alignCenter());
            out.add(draw2PxPoint(compressPic(getBitmap(getHtmlPrint(order)))));
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,"");
        }catch(Exception e){

        }
    }

    /**
     * Renders the HTML string through Html2Bitmap with the application context and WebViewContent
     * and returns the bitmap it produces.
     */
    public Bitmap getBitmap(String html){
        Html2Bitmap html2Bitmap = new Html2Bitmap.Builder()
                .setContext(ePOSApplication.context)
                .setContent(WebViewContent.html(html)).build();
        return  html2Bitmap.getBitmap();
    }

    public String centerString(String t){
       return centerString("",t);
    }

    /**
     * Wraps text in an element whose tag name is h and whose class is center; the one-argument
     * form supplies a fixed tag name.
     */
    public String centerString(String h, String t){
        String all = "<" + h + " class='center '>" + t + "</" + h + ">";

        return all;
    }

    /**
     * Same wrapper with class boxed, which getNotesHtmL styles with padding and a 3px solid
     * border.
     */
    public String boxedString(String h,String t){
        String all = "<" + h + " class='boxed '>" + t + "</" + h + ">";

        return all;
    }

    public String normalString(String t){
        return  normalString("",t);
    }

    public String normalString(String h, String t){
        String all = "<" + h + " class='left'>" + t + "</" + h + ">";

        return all;
    }

    /**
     * Fixed spacer fragment that getHtmlPrint inserts between sections.
     */
    public String getEmptyLine(){
        return "";
    }

    /**
     * Two-column HTML row: the label at the left and the amount in the t2 column at 400px,
     * right-aligned.
     */
    public String getLine(String t,String t2){
        String all = "<p>" +
                "<span class='f1'>" + t + "</span>" +
                "<span class='f1 t2 right'>" + t2 + "</span>" +
                "</p>";

        return all;
    }

    /**
     * Horizontal rule used as a section divider in the HTML receipt.
     */
    public String getLine(){
        return "<hr style='border: 1px solid black;line-height:50%;'/>";
    }

    /**
     * Builds the picture-receipt HTML as a list of fragments joined at the end. combineItem runs
     * first because the item loop reads and marks the shared combined map. An exception stops
     * adding fragments, so the returned page may then lack its closing tags.
     */
    public String getHtmlPrint(Order order){
        String html = "";
        combineItem(order);
        List<String> out = new ArrayList<>();
        try {
            out.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:60%;}" +
                    "p {color:black;line-height:60%;font-size:26px}" +
                    ".f1 {font-size:26px}" +
                    ".t1 {position:absolute;left:50px;}" +
                    ".t2 {position:absolute;left:400px;}" +
                    ".center {text-align:center;}" +
                    ".right {text-align:right;}" +
                    "</style><body>");
            // Refund orders get a centered REFUND heading above the header messages.
            if(order.is_refund) {
                out.add(getEmptyLine());
                out.add(getEmptyLine());
                out.add(centerString("REFUND"));
            }
            out.add(getEmptyLine());
            // The nine configured top messages are added in order, each only when non-empty; a
            // null sysPrinter skips all of them.
            if (sysPrinter != null) {
                if (sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess1Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess2Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess3Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess4Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess5Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess6Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess7Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess8Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0) {
                    out.add(centerString(sysPrinter.topMess9Text));
                }
            }

            // Tab and table lines appear only for non-empty names.
            if(order.tabName!= null&& order.tabName.length()>0){
                out.add(normalString("Tab: "+order.tabName));
            }
            if(order.tableName!= null&& order.tableName.length()>0){
                out.add(normalString("Table: "+order.tableName));
            }
            out.add(normalString("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID));
            if(order.closeTime != null){
                out.add(normalString(" Date:"+DF.format(order.closeTime)));
            }else{
                out.add(normalString(" Date:"+DF.format(new Date())));
            }
            // Guests are shown when either the table or the tab name is non-null, even if that
            // name is empty.
            if(order.tableName!= null|| order.tabName!= null) {
                out.add(normalString(" Guests: " + order.guests));
            }
            out.add(normalString(" Check:"+order.id));
            out.add(normalString(" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)));

            out.add(getLine());
            out.add(getEmptyLine());
            List<Orderitem> items = order.orderitems;
            // A bar-tab order whose items were all removed still gets a line saying so instead of
            // an empty item list.
            if(order.orderType == Order.BAR_TAB_TYPE && items.size() == 0){
                out.add(normalString("Item(s) Voided!"));
            }
            for(int i=0;i<items.size();i++){
                Orderitem sub = items.get(i);
                double qty = sub.qty;
                // For a combinable item the first occurrence prints the summed quantity from
                // combined and then sets the entry to -1, so later lines with the same itemID are
                // skipped. Example: two lines of item 7 with qty 2 and 3 give combined {7: 5.0};
                // the first prints 5, the second is dropped.
                if(isCombinable(sub)) {
                    Double d = combined.get(sub.itemID);
                    if(d > 0){
                        qty = d;//us this qty since the item is 1st time
                        combined.put(sub.itemID,-1.0);
                    }else{
                        continue;
                    }
                }
                PLU plu = DataSource.getItem(sub.itemID);
                String name = null;
                // Language 0, or an item with no PLU, prints the order line's own name; any other
                // language prints the PLU's barCode field in its place.
                if(order.language == 0 || plu == null){
                    name = sub.name;
                }else{
                    name = plu.barCode;
                }

                // The amount is qty × price, so for a combined line it covers all merged lines:
                // qty 5 at 1.20 shows 6.00.
                out.add(getLine(StringUtil.rightAdjust(getQty(qty),3)+" ",name,ePOSApplication.currency.getDF().format(qty * sub.price)));

                // A PLU code line follows unless the currency check matches. An entry in
                // BarcodeMap.pluMap wins; otherwise the barCode text before the first colon is
                // used. The catch falls back to the map lookup.
                if(plu != null && plu.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                    try {
                        if(BarcodeMap.pluMap.containsKey(plu.id))
                            out.add(normalString("  " + BarcodeMap.pluMap.get(plu.id)));
                        else
                            out.add(normalString("  " + plu.barCode.split(":")[0]));
                    }catch (Exception ex){
                        out.add(normalString("  " + BarcodeMap.pluMap.get(plu.id)));
                    }
                }

                // A discount adds its name and amount as a separate row under the item.
                if(sub.discAmount != 0d){
                    out.add("");
                    out.add(getLine(sub.discName,ePOSApplication.currency.getDF().format(sub.discAmount)));
                }

            }
            out.add(getLine());
            // Subtotal first, then one line per order financial using its own calcTotal, and a
            // grand total only when financial entries exist.
            out.add(getLine("Sub Total: ",ePOSApplication.currency.getDF().format(order.calcSubTotal())));
            List<OrderFinancial> finces = order.orderFinancials;
            for(int i=0;i<finces.size();i++){
                OrderFinancial fin = finces.get(i);
                out.add(getLine(fin.name,ePOSApplication.currency.getDF().format(fin.calcTotal(order))));
            }
            if(order.orderFinancials.size()!= 0 ) {
                out.add(getLine("Total: ",ePOSApplication.currency.getDF().format(order.calcTotal())));
                out.add(getEmptyLine());
            }
            List<OrderTender> tendets = order.orderTenders;
            for(int i=0;i<tendets.size();i++) {
                OrderTender tender = tendets.get(i);
                // Only non-zero tenders are listed. A tender's sn text is split on commas and each
                // part is added as its own fragment.
                if(tender.total != 0d){
                    byte[] b = tender.name.getBytes(encoding);
                    byte c = b.length > 0 ? b[0] : 0;
                    out.add(getLine(tender.name,ePOSApplication.currency.getDF().format(tender.total)));
                    if(tender.sn != null && tender.sn.length()>0){
                        String[] s = tender.sn.split(",");
                        for(int j=0;j<s.length;j++) {
                            out.add(s[j]);
                        }
                    }
                }
             }
            out.add(getEmptyLine());

            // With VAT on the bill, vatable, net and VAT totals are listed; the first label
            // depends on the currency check.
            if (ePOSApplication.PRINT_VAT_ON_BILL) {
                if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    out.add(normalString("Total   :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
                }else{
                    out.add(normalString("Vatable Amt :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
                }
                out.add(normalString("Net Total   :" + StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)));
                out.add(normalString("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)));
                out.add(getEmptyLine());
            }


            out.add(getEmptyLine());
            out.add(getEmptyLine());
            out.add(getEmptyLine());
            // The nine bottom messages follow the same rule as the top ones: in order, each only
            // when non-empty.
            if (sysPrinter != null) {
                if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess1Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess2Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess3Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess4Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess5Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess6Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess7Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess8Text));
                }
            }
            if (sysPrinter != null) {
                if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0) {
                    out.add(centerString(sysPrinter.botMess9Text));
                }
            }
            out.add("</body></html>");
        }catch(Exception e){

        }
        // Fragments are concatenated in list order into one string.
        for(int i=0;i<out.size();i++){
            html = html + out.get(i);
        }

        return html;
    }

    /**
     * Shared between combineItem and the item loops of the receipt builders: itemID to summed
     * quantity, where -1.0 marks a combined line that has already been printed. combineItem clears
     * it, so it must run right before each loop that reads it.
     */
    protected HashMap<Long,Double> combined = new HashMap<>();
    /**
     * Sums qty per itemID over combinable items only; non-combinable lines never enter the map.
     * Example: combinable lines A×1, B×2, A×4 give {A: 5.0, B: 2.0}.
     */
    protected void combineItem(Order order){
        combined.clear();
        List<Orderitem> items = order.orderitems;
        for(int i=0;i<items.size();i++){
            Orderitem sub = items.get(i);
            if(isCombinable(sub)){
                Double d = combined.get(sub.itemID);
                if(d == null) {
                    combined.put(sub.itemID, sub.qty);//contain the qty at first time
                }else{
                    combined.put(sub.itemID, sub.qty + d);//accumulate
                }
            }
        }
    }
    /**
     * An item merges with others of the same itemID only when it is a plain line: not in kiosk
     * mode, not open-priced, no modifier level, no discount, positive qty, non-negative line
     * total, no weight, no remark, not a promotion main or set item, and without sub items. Any
     * one of these returns false.
     */
    protected boolean isCombinable(Orderitem item){
        if(ePOSApplication.KIOSK_MODE)
            return false;
        PLU plu = DataSource.getItem(item.itemID);
        if(plu != null){
            if(plu.openPrice != null && plu.openPrice){
                return false;
            }
        }


        if(item.modifierLevel != 0)
            return false;


        if(item.discAmount != 0)
            return false;

        if(item.qty <= 0d)
            return false;

        if(item.linetotal < 0d)
            return false;

        if(item.weight != 0d)
            return false;
        if(item.remark != null && item.remark.length()>0)
            return false;
        if(item.modifierLevel != 0)
            return false;
        if(item.checkStatus(Orderitem.PROMOTION_MAIN))
            return false;
        if(item.checkStatus(Orderitem.PROMOTION_SET))
            return false;
       if(item.getSubitem().size() != 0)
           return false;

        return true;
    }

    /**
     * Same receipt with no extra notes.
     */
    protected void printOrderB(Order order, boolean onlySeperate, boolean isCustomerCopy) {
        printOrderB(order, onlySeperate, null, isCustomerCopy);
    }
    /**
     * Builds one full receipt: header, logo, messages, copy label, item lines with sub items,
     * totals, financials, tax, tenders, balance, tax breakdowns, voids, notes, bottom messages,
     * store-copy footer and QR code. With SKIP_ZERO_INVOICE on and a subtotal of 0 it returns
     * before printing or changing serviceRound. The drawer kick, when due, follows the write.
     */
    protected void printOrderB(Order order, boolean onlySeperate, List<String> notes, boolean isCustomerCopy) {
        if(SKIP_ZERO_INVOICE && order.calcSubTotal() == 0d){
            return;
        }
        // serviceRound goes up on every printed receipt, so the customer and store copies issued
        // by handle add 2.
        order.serviceRound++;
        List<byte[]> out = new ArrayList<>();
        try {
            // setPrintStatus is an empty hook here; combineItem must come after it and before the
            // item loop reads combined.
            setPrintStatus(order);
            combineItem(order);
            out.add(ESCUtil.init_printer());
            // A currency-dependent character-table command, the EURO or POUND code constant, is
            // sent right after init.
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                out.add(ESCUtil.SELECT_EURO_CODE);
            }else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                out.add(ESCUtil.SELECT_POUND_CODE);
            }

            out.add(ESCUtil.boldOff());
            out.add(ESCUtil.nextLine(5));
            out.add("".getBytes());
            out.add(ESCUtil.alignCenter());

            // With PRINT_CALL_NO the receipt carries the call number, which getCallNO assigns and
            // stores on the order if it has none yet.
            if(ePOSApplication.PRINT_CALL_NO){
                try {
                    out.add("".getBytes());
                    out.add((getCallNO(order)+"\n").getBytes(encoding));
                    out.add("".getBytes());
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // The logo is looked up in two fixed files, and the first one that exists wins. A
            // decoded bitmap wider than 500 pixels is replaced by the text Logo Too BIG; either
            // outcome is cached in the static logobyte. A file that fails to decode leaves
            // logobyte empty, so loading is retried on the next receipt.
            if(logobyte.length == 0) {
                File f1 = new File("/sdcard/wbo/out/receiptlogo.jpg");
                File f2 = new File("");
                File img = null;
                if (f1.exists()) {
                    img = f1;
                } else if (f2.exists()) {
                    img = f2;
                }
                if (img != null && img.exists()) {
                    Bitmap receiptlogobm = BitmapFactory.decodeFile(img.getAbsolutePath());
                    if (receiptlogobm != null && receiptlogobm.getWidth() > 500) {
                        logobyte = "Logo Too BIG\n".getBytes();
                    } else if (receiptlogobm != null) {
                        logobyte = draw2PxPoint(compressPic(receiptlogobm));
                    }
                }
            }
            out.add(logobyte);

            if(order.is_refund) {
                out.add("\n\nREFUND\n".getBytes(encoding));
            }
            out.add(ESCUtil.fontSizeSetBig(1));
            out.add("\n".getBytes(encoding));
            out.add(ESCUtil.alignCenter());
            if(sysPrinter != null) {
                if(sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length()>0)
                    out.add((sysPrinter.topMess1Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess2Text!= null && sysPrinter.topMess2Text.length()>0)
                    out.add((sysPrinter.topMess2Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess3Text!= null && sysPrinter.topMess3Text.length()>0)
                    out.add((sysPrinter.topMess3Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess4Text!= null && sysPrinter.topMess4Text.length()>0)
                    out.add((sysPrinter.topMess4Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length()>0)
                    out.add((sysPrinter.topMess5Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length()>0)
                    out.add((sysPrinter.topMess6Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length()>0)
                    out.add((sysPrinter.topMess7Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length()>0)
                    out.add((sysPrinter.topMess8Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length()>0)
                    out.add((sysPrinter.topMess9Text + "\n").getBytes(encoding));
            }

            out.add(ESCUtil.alignCenter());
            if(order.tabName!= null && order.tabName.length()>0){
                // Tab and table names print at size 4 and then switch back to size 1; table names
                // also need PrintConfig.PRINT_TABLE_NUMBER.
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            if(order.tableName!= null && order.tableName.length()>0&& PrintConfig.PRINT_TABLE_NUMBER){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Table: "+order.tableName+"\n").getBytes(encoding));
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            // The store line is encoded with the platform default charset, unlike the neighbouring
            // lines, which use encoding.
            out.add(("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
            if(order.closeTime != null){
                out.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
            }else {
                out.add((" Date:" + DF.format(new Date()) + "\n").getBytes(encoding));
            }
            if((order.tableName!= null|| order.tabName!= null)&& PrintConfig.PRINT_GUEST_NUMBER) {
                out.add((" Guests: " + order.guests + "\n").getBytes(encoding));
            }
            if(PrintConfig.PRINT_CHECK_NUMBER){
                out.add((" Check:"+order.getID()).getBytes());
            }
            if(PrintConfig.PRINT_USER_NAME){
                out.add((" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));
            }
            out.add(ESCUtil.alignLeft());
            out.add(ESCUtil.underlineWithTwoDotWidthOn());
            out.add(ESCUtil.underlineOff());
            out.add("".getBytes());
            out.add(ESCUtil.alignCenter());
            out.add("\n\n*** PERSONALISATION ***\n".getBytes());
            out.add(ESCUtil.INVERTED_COLOR_ON);
            // The inverted banner tells the two copies apart; its label is centered in 22
            // characters.
            if (isCustomerCopy) {
                out.add((StringUtil.centerAdjust("CUSTOMER COPY", 22) + "\n").getBytes());
            } else {
                out.add((StringUtil.centerAdjust("STORE COPY", 22) + "\n").getBytes());
            }
            out.add(ESCUtil.INVERTED_COLOR_OFF);
            out.add("".getBytes());
            out.add(ESCUtil.alignLeft());
            out.add("\n".getBytes());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(ESCUtil.boldOff());
            out.add(StringUtil.leftAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.nextLine(1));
            out.add(ESCUtil.fontSizeSetBig(1));
            // Same voided bar-tab notice as on the HTML receipt, printed centered at size 1.
            List<Orderitem> items = order.orderitems;
            if(order.orderType == Order.BAR_TAB_TYPE && items.size() == 0){
                {
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(ESCUtil.alignCenter());
                    out.add("Item(s) Voided!\n".getBytes(encoding));
                    out.add(ESCUtil.alignLeft());
                }
            }
            for (int i = 0; i < items.size(); i++) {
                Orderitem sub = items.get(i);

                // Outside kiosk mode, modifier lines are skipped here; they print through their
                // parent's getSubitem list below.
                if((!ePOSApplication.KIOSK_MODE && sub.modifierLevel >0)){
                    continue;
                }


                // When the currency check matches, zero-priced items are left out entirely.
                if(ePOSApplication.currency.getCode().equalsIgnoreCase("") && sub.price.doubleValue() == 0 ){
                        continue;
                }

                double qty = sub.qty;
                if(isCombinable(sub)) {
                    Double d = combined.get(sub.itemID);
                    if(d > 0){
                        qty = d;//us this qty since the item is 1st time
                        combined.put(sub.itemID,-1.0);
                    }else{
                        continue;
                    }
                }

                out.add(ESCUtil.fontSizeSetBig(1));
                out.add(ESCUtil.alignLeft());

                // Only top-level lines show a quantity before the name column at 56.
                if(sub.modifierLevel == 0) {

                    out.add(this.getQty(qty).getBytes());
                }
                out.add(BytesUtil.setCusorPosition(56));
                PLU plu = DataSource.getItem(sub.itemID);
                String name = null;
                if(order.language == 0 || plu == null){
                    name = sub.name;
                }else{
                    name = plu.barCode;
                }
                // The name is padded to 28 characters with StringUtil.leftAdjust and encoded with
                // Charset.forName(encoding), which throws for an unknown name.
                out.add(StringUtil.leftAdjust(name,28).getBytes(Charset.forName(encoding)));

                // Item amounts print at column 360; the totals section later uses 360 - 140 = 220.
                PRICE_POSITION = 360;

                // With promotions on and promotion retail prices hidden, a promotion main item
                // prints getItemTotal instead of qty × price.
                if(PromotionManager.getInstance().HAVE_PROMOTION && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL
                        && sub.checkStatus(Orderitem.PROMOTION_MAIN)) {
                    out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(sub.getItemTotal()), 11) + "\n").getBytes(encoding));
                }else {
                    out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    // Example: a combined qty of 3 at price 2.50 prints 7.50, right-adjusted to 11
                    // characters.
                    out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty * sub.price), 11)+ "\n").getBytes(encoding));
                }

                // Each sub item prints indented with its quantity. Zero-total subs are hidden when
                // SKIP_ZERO_ITEM is on, promotion set subs show no amount while retail promotion
                // prices are hidden, and a zero amount ends the line with only a newline.
                List<Orderitem> subs = sub.getSubitem();
                for(int j=0;j<subs.size();j++){
                    Orderitem sub1 = subs.get(j);

                    plu = DataSource.getItem(sub1.itemID);
                    double price = sub1.price;
                    double itemTotal = price * sub1.qty;
                    if(itemTotal != 0d||!SKIP_ZERO_ITEM) {

                        String line1 = order.language == 0 || plu == null ? sub1.name : plu.barCode;
                        line1 = StringUtil.leftAdjust(line1,28);
                        // The (int) cast truncates, so a sub quantity of 1.5 prints as 1.
                        out.add(("    " + StringUtil.rightAdjust("" + ((int) sub1.qty), 3) + " " + line1).getBytes(Charset.forName(encoding)));
                        if (PromotionManager.getInstance().HAVE_PROMOTION && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL) {
                            if (sub1.checkStatus(Orderitem.PROMOTION_SET)) {
                                itemTotal = 0d;
                            }
                        }
                        if (itemTotal != 0) {
                            PRICE_POSITION = 360;
                            out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                            out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(itemTotal), 11) + "\n").getBytes(encoding));
                        }else{
                            out.add("\n".getBytes(encoding));
                        }
                    }
                    // The sub's code line is printed even when the sub's own line was hidden by
                    // SKIP_ZERO_ITEM, because this check sits outside that block.
                    if (plu != null && plu.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                        out.add(BytesUtil.setCusorPosition(92));
                        try {
                            if(BarcodeMap.pluMap.containsKey(plu.id))
                                out.add((BarcodeMap.pluMap.get(plu.id) + "\n").getBytes(encoding));
                            else
                                out.add((plu.barCode.split(":")[0] + "\n").getBytes(encoding));
                        }catch(Exception e) {
                            out.add((plu.barCode+"\n").getBytes(encoding));

                        }
                    }

                    Log.e("","discamt > "+sub.name+" "+sub.discAmount);
                    // A sub item's discount prints at column 90, one step further in than the
                    // parent's discount.
                    if(sub1.discAmount != 0d){
                        out.add(ESCUtil.fontSizeSetBig(1));
                        out.add(ESCUtil.alignLeft());
                        out.add("".getBytes());
                        out.add(BytesUtil.setCusorPosition(90));
                        out.add(sub1.discName.getBytes(encoding));
                        out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                        out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(sub1.discAmount),11)+"\n").getBytes(encoding));
                    }
                    // This checks the parent's remark, so a parent remark is printed after every
                    // sub item and again after the sub list.
                    if(sub.remark != null && sub.remark.length()>0){
                        out.add(BytesUtil.setCusorPosition(92));
                        out.add((sub.remark+"\n").getBytes(encoding));
                    }
                }
                plu = DataSource.getItem(sub.itemID);
                // Weighted items add a line showing the weight and the PLU's price from
                // PriceLevelManager.
                if (sub.weight > 0f) {
                    out.add(BytesUtil.setCusorPosition(56));
                    String line4 = "( "+sub.weight+""+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(plu))+")";
                    out.add((line4+"\n").getBytes(encoding));
                }


                // While promotions are active, promotion main items get no code line.
                if(PromotionManager.getInstance().HAVE_PROMOTION && sub.checkStatus(Orderitem.PROMOTION_MAIN)){
                    System.out.println("skip bar code");
                }else if(plu != null && plu.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    out.add(BytesUtil.setCusorPosition(56));
                    try {
                        if(BarcodeMap.pluMap.containsKey(plu.id))
                            out.add((BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
                        else
                            out.add((plu.barCode.split(":")[0]+"\n").getBytes(encoding));
                    }catch(Exception e){
                        out.add((plu.barCode+"\n").getBytes(encoding));
                    }
                }
                if(sub.discAmount != 0d){
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(ESCUtil.alignLeft());
                    out.add("".getBytes());
                    out.add(BytesUtil.setCusorPosition(56));
                    out.add(sub.discName.getBytes(encoding));
                    out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(sub.discAmount),11)+"\n").getBytes(encoding));
                }
                if(sub.remark != null && sub.remark.length()>0){
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(ESCUtil.alignLeft());
                    out.add(BytesUtil.setCusorPosition(56));
                    out.add((sub.remark+"\n").getBytes(encoding));
                }

                // Refund and exchange reasons, if any, close each item's block.
                handleExchangeAndRefund(sub,out,false);
            }
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(StringUtil.centerAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.nextLine(1));
            out.add(ESCUtil.fontSizeSetBig(3));
            // The subtotal label depends on the currency check; the amount goes to column
            // PRICE_POSITION - 140 at size 3.
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                out.add(StringUtil.leftAdjust("Total: ",12).getBytes());
            }else{
                out.add(StringUtil.leftAdjust("Sub Total: ",12).getBytes());
            }
            out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
            out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcSubTotal()),11)+"\n").getBytes());
            List<OrderFinancial> finces = order.orderFinancials;
            for(int i=0;i<finces.size();i++){
                OrderFinancial fin = finces.get(i);
                // Financial names of up to 10 characters get "name: ", longer ones "name : ", both
                // padded to 30 at size 2 before the amount.
                if(fin.name.length() <= 10) {
                    out.add(ESCUtil.fontSizeSetBig(2));
                    out.add(StringUtil.leftAdjust(fin.name + ": ", 30).getBytes(encoding));
                }else{
                    out.add(ESCUtil.fontSizeSetBig(2));
                    out.add(StringUtil.leftAdjust(fin.name + " : ", 30).getBytes(encoding));

                }
                out.add(ESCUtil.fontSizeSetBig(3));
                out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                out.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(fin.calcTotal(order)), 11) + "\n").getBytes());

                if(fin.sn != null && fin.sn.length()>0){
                    out.add((fin.sn+"\n").getBytes());
                }
            }

            // Tax is the sum of every OrderTax total, and its line is printed only when that sum
            // is positive.
            List<OrderTax> taxs = order.ordertaxs;
            double tax = 0d;
            for(int i=0;i<taxs.size();i++){
                tax += taxs.get(i).total;
            }
            if(tax > 0) {
                out.add(ESCUtil.fontSizeSetBig(2));
                out.add(StringUtil.leftAdjust("Total Tax: ", 30).getBytes(encoding));
                out.add(ESCUtil.fontSizeSetBig(3));
                out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                out.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(tax), 11) + "\n").getBytes());

            }
            // A grand total line appears only when order financials exist, matching the HTML
            // receipt.
            if(order.orderFinancials.size()!= 0 ) {
                out.add("".getBytes());
                out.add(StringUtil.leftAdjust("Total: ",12).getBytes(encoding));
                out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcTotal()),11)+"\n").getBytes());
                out.add("".getBytes(encoding));
                out.add("\n".getBytes());
            }
            List<OrderTender> tenders = order.orderTenders;
            // Each tender's Media is checked for OpenDrawer, and onlySeperate suppresses the kick
            // flag. A failed Media lookup clears needKickDrawer, which also undoes a flag set by
            // an earlier tender.
            for(int i=0;i<tenders.size();i++) {
                OrderTender t = tenders.get(i);
                try {
                    Media m = DataSource.getMedia(t.payID);
                    if (!onlySeperate && m != null && m.OpenDrawer != null && m.OpenDrawer) {
                        needKickDrawer = true;
                    }
                }catch(Exception e){
                    needKickDrawer = false;
                }
                // Non-zero tenders print name and amount, the part of sn before the first
                // semicolon, and an EURO value line when value exceeds 0.0000001.
                if(t.total.doubleValue() != 0d){
                    out.add(ESCUtil.fontSizeSetBig(3));
                    byte[] b = t.name.getBytes();
                    byte c = b.length > 0 ? b[0] : 0;
                    out.add(StringUtil.leftAdjust(t.name + ": ", 12).getBytes(encoding));
                    out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                    out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(t.total), 11) + "\n").getBytes());

                    if(t.sn != null && t.sn.length()>0){
                        out.add((t.sn.split(";")[0]+"\n").getBytes());
                    }
                    if(t.value != null && t.value > 0.0000001){
                        out.add((StringUtil.rightAdjust("EURO:"+EF.format(t.value),16)+"\n").getBytes());
                    }
                }
            }
            // Balance prints only above 0.00001, a tolerance that keeps tiny floating-point
            // remainders off the receipt.
            double balance = order.calcBalance();
            if (balance > 0.00001) {
                out.add("\n".getBytes());
                out.add("".getBytes());
                out.add(StringUtil.leftAdjust("Balance: ",12).getBytes(encoding));
                out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcBalance()),11)+"\n").getBytes());
                out.add("".getBytes(encoding));
                out.add("\n".getBytes());
            }
            out.add("\n".getBytes());
            // The included-tax line appears only when the currency check matches and GST has a
            // positive rate; its amount comes from SGPUtils.getTaxString.
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("") && DataSource.GST != null && DataSource.GST.Rate != null && DataSource.GST.Rate.doubleValue()>0){
                out.add("\n".getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
                out.add((DataSource.GST.Name+"("+DataSource.GST.Rate.intValue()+"%) Included").getBytes());
                out.add(ESCUtil.fontSizeSetBig(3));
                out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                out.add((StringUtil.rightAdjust(""+ SGPUtils.getTaxString(order, DataSource.GST),11)+"\n").getBytes());
                out.add("\n".getBytes());
            }
            // The VAT total is split between GST and QST in proportion to their rates, a missing
            // tax counting as 0. Example: VAT 15.00 with GST 5 and QST 10 gives v1 = 15 × 5 / 15 =
            // 5.00 and v2 = 15 × 10 / 15 = 10.00; both pass through BeeScale.getValue.
            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {

                double v1 = 0d;
                double v2 = 0d;

                out.add("".getBytes());
                out.add(ESCUtil.alignLeft());
                out.add(ESCUtil.boldOn());
                if(DataSource.GST!= null) {
                    v1 = BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue()));
                }

                if(DataSource.QST!= null) {
                    v2 = BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0)));
                }
                out.add(("" + StringUtil.rightAdjust(EF.format(v1), 9) + "\n").getBytes());
                out.add(("" + StringUtil.rightAdjust(EF.format(v2), 9) + "\n").getBytes());
                out.add("\n".getBytes());
                out.add(ESCUtil.boldOff());
            }

            // The first branch prints the tax contained in a tax-inclusive total, total × vat /
            // (100 + vat); with 110.00 and vat 10 that is 10.00. The other branch lists vatable,
            // net and VAT totals.
            if (ePOSApplication.PRINT_VAT_ON_BILL) {
                if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    out.add("".getBytes());
                    out.add(ESCUtil.alignLeft());
                    out.add(("" + (int) ePOSApplication.vat + "% :").getBytes());
                    out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
                    out.add("".getBytes());
                    out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(BeeScale.getValue(order.getTotal(false)*ePOSApplication.vat/(100.0d+ePOSApplication.vat))), 11) + "\n").getBytes());
                }else{
                    out.add("".getBytes());
                    out.add(ESCUtil.alignLeft());
                    out.add(ESCUtil.boldOn());
                    if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                        out.add(("Total       :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
                    }else {
                        out.add(("Vatable Amt :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
                    }
                    out.add(("Net Total   :" + StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7) + "\n").getBytes());
                    out.add(("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7) + "\n").getBytes());
                    out.add("\n".getBytes());
                    out.add(ESCUtil.boldOff());
                }
            }
            Log.e("VOIDVOID",PRINT_QUICK_VOID+" "+order.voids.size());
            // && binds tighter than ||, so the section appears when quick voids are enabled and
            // present, or when regular voids are enabled and present. Inside it, entries with
            // voidType 0 print only when PRINT_QUICK_VOID is on.
            if (PRINT_QUICK_VOID && order.getVoidCount(true)>0 || PRINT_VOID && order.getVoidCount(false)>0) {
                out.add(ESCUtil.alignCenter());
                out.add("*** VOIDS ***\n".getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
                List<OrderVoidLog> voids = order.voids;
                Log.e("VOIDVOID","total void "+order.voids.size());
                out.add(ESCUtil.alignLeft());
                for (int i = 0; i < voids.size(); i++) {
                    // Each entry has its own try, so an entry that fails to format, for example
                    // one with a null voidTime, is skipped and the rest still print.
                    try {
                        OrderVoidLog v = voids.get(i);
                        Log.e("VOIDVOID",v.voidType+" "+v.name);
                        if (v.voidType == 0 && !PRINT_QUICK_VOID)
                            continue;
                        out.add((v.voidReason + "\n").getBytes());
                        out.add(("Void By:" + v.voidByName + " " + DF.format(v.voidTime) + "\n").getBytes());
                        out.add((v.name + "" + (int) v.qty + " " + ePOSApplication.currency.getDF().format(v.linetotal) + "\n").getBytes());
                    }catch(Exception e2){
                        e2.printStackTrace();
                    }
                }
            }
            out.add(ESCUtil.fontSizeSetBig(1));
            out.add("".getBytes());
            out.add(ESCUtil.alignCenter());

            // Caller-supplied notes print left-aligned, one per line, framed by blank lines.
            if(notes != null&& notes.size()>0){
                out.add(ESCUtil.fontSizeSetBig(1));
                out.add(ESCUtil.nextLine(1));
                out.add(ESCUtil.alignLeft());
                for(int i=0;i<notes.size();i++){
                    out.add((notes.get(i)+"\n").getBytes());
                }
                out.add(ESCUtil.nextLine(1));
            }
            out.add(ESCUtil.fontSizeSetBig(1));
            out.add(ESCUtil.nextLine(1));

            out.add(ESCUtil.alignCenter());
            out.add(ESCUtil.fontSizeSetBig(1));
            if (sysPrinter != null) {
                if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0) {
                    out.add((sysPrinter.botMess1Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0) {
                    out.add((sysPrinter.botMess2Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0) {
                    out.add((sysPrinter.botMess3Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0) {
                    out.add((sysPrinter.botMess4Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0) {
                    out.add((sysPrinter.botMess5Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0) {
                    out.add((sysPrinter.botMess6Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0) {
                    out.add((sysPrinter.botMess7Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0) {
                    out.add((sysPrinter.botMess8Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0) {
                    out.add((sysPrinter.botMess9Text + "\n").getBytes(encoding));
                }
            }


            // Only the store copy carries the signature boxes and the policy text from
            // printFooter.
            if (!isCustomerCopy) {
                printFooter(out);
            }
            printQRCode(qrcode,qrcode2,out);

        }catch(Exception e){

        }
        // Sending happens outside the try, so whatever was gathered before an exception is still
        // printed.
        HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,"");
        // The drawer opens only for a first print of a non-fiscal, non-separate receipt whose
        // orderTotal is non-zero and whose tenders asked for it.
        if (!order.isReprint && !ePOSApplication.hasFiscal&& !onlySeperate) {
            if (needKickDrawer && order.orderTotal != 0) {
                HardwareManager.getHM(ePOSApplication.context).kickDrawer();
            }
        }
    }

    /**
     * Gift receipt: the same header and item list as printOrderB, but without prices, totals,
     * tenders, voids or the drawer kick, ending with the bottom messages and the QR code. It
     * shares the SKIP_ZERO_INVOICE early return and the serviceRound increment.
     */
    protected void printGift(Order order) {
        if(SKIP_ZERO_INVOICE && order.calcSubTotal() == 0d){
            return;
        }
        order.serviceRound++;
        List<byte[]> out = new ArrayList<>();
        try {
            setPrintStatus(order);
            combineItem(order);
            out.add(ESCUtil.init_printer());
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                out.add(ESCUtil.SELECT_EURO_CODE);
            }else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                out.add(ESCUtil.SELECT_POUND_CODE);
            }
            out.add(ESCUtil.boldOff());
            out.add(ESCUtil.nextLine(5));
            out.add("".getBytes());
            out.add(ESCUtil.alignCenter());
            // Same cached logo loading as printOrderB, with the same 500-pixel limit.
            if(logobyte.length == 0) {
                File f1 = new File("/sdcard/wbo/out/receiptlogo.jpg");
                File f2 = new File("");
                File img = null;
                if (f1.exists()) {
                    img = f1;
                } else if (f2.exists()) {
                    img = f2;
                }
                if (img != null && img.exists()) {
                    Bitmap receiptlogobm = BitmapFactory.decodeFile(img.getAbsolutePath());
                    if (receiptlogobm != null && receiptlogobm.getWidth() > 500) {
                        logobyte = "Logo Too BIG\n".getBytes();
                    } else if (receiptlogobm != null) {
                        logobyte = draw2PxPoint(compressPic(receiptlogobm));
                    }
                }
            }
            out.add(logobyte);
            out.add("\n".getBytes(encoding));
            out.add(ESCUtil.alignCenter());
            out.add("".getBytes());
            out.add("GIFT RECEIPT\n".getBytes());
            out.add(ESCUtil.fontSizeSetBig(1));
            out.add("\n".getBytes(encoding));
            out.add(ESCUtil.alignCenter());
            if(sysPrinter != null) {
                if(sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length()>0)
                    out.add((sysPrinter.topMess1Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess2Text!= null && sysPrinter.topMess2Text.length()>0)
                    out.add((sysPrinter.topMess2Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess3Text!= null && sysPrinter.topMess3Text.length()>0)
                    out.add((sysPrinter.topMess3Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess4Text!= null && sysPrinter.topMess4Text.length()>0)
                    out.add((sysPrinter.topMess4Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length()>0)
                    out.add((sysPrinter.topMess5Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length()>0)
                    out.add((sysPrinter.topMess6Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length()>0)
                    out.add((sysPrinter.topMess7Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length()>0)
                    out.add((sysPrinter.topMess8Text + "\n").getBytes(encoding));
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length()>0)
                    out.add((sysPrinter.topMess9Text + "\n").getBytes(encoding));
            }

            out.add(ESCUtil.alignCenter());
            if(order.tabName!= null && order.tabName.length()>0){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            if(order.tableName!= null && order.tableName.length()>0&& PrintConfig.PRINT_TABLE_NUMBER){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Table: "+order.tableName+"\n").getBytes(encoding));
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            out.add(("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
            if(order.closeTime != null){
                out.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
            }else {
                out.add((" Date:" + DF.format(new Date()) + "\n").getBytes(encoding));
            }
            if((order.tableName!= null|| order.tabName!= null)&& PrintConfig.PRINT_GUEST_NUMBER) {
                out.add((" Guests: " + order.guests + "\n").getBytes(encoding));
            }
            if(PrintConfig.PRINT_CHECK_NUMBER){
                out.add((" Check:"+order.getID()).getBytes());
            }
            if(PrintConfig.PRINT_USER_NAME){
                out.add((" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));
            }
            out.add(ESCUtil.alignLeft());
            out.add(ESCUtil.underlineWithTwoDotWidthOn());
            out.add(ESCUtil.underlineOff());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(ESCUtil.boldOff());
            out.add(StringUtil.leftAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.nextLine(1));
            out.add(ESCUtil.fontSizeSetBig(1));
            List<Orderitem> items = order.orderitems;
            // Modifiers and combined duplicates are filtered exactly as in printOrderB, so both
            // receipts list the same lines.
            for (int i = 0; i < items.size(); i++) {
                Orderitem sub = items.get(i);
                if((!ePOSApplication.KIOSK_MODE && sub.modifierLevel >0)){
                    continue;
                }

                if(ePOSApplication.currency.getCode().equalsIgnoreCase("") && sub.price.doubleValue() == 0 ){
                    continue;
                }

                double qty = sub.qty;
                if(isCombinable(sub)) {
                    Double d = combined.get(sub.itemID);
                    if(d > 0){
                        qty = d;//us this qty since the item is 1st time
                        combined.put(sub.itemID,-1.0);
                    }else{
                        continue;
                    }
                }

                out.add(ESCUtil.fontSizeSetBig(1));
                out.add(ESCUtil.alignLeft());

                if(sub.modifierLevel == 0) {

                    out.add(this.getQty(qty).getBytes());
                }
                out.add(BytesUtil.setCusorPosition(56));
                PLU plu = DataSource.getItem(sub.itemID);
                String name = null;
                if(order.language == 0 || plu == null){
                    name = sub.name;
                }else{
                    name = plu.barCode;
                }
                // The name is not padded here because no amount follows on the line.
                out.add((name+"\n").getBytes(Charset.forName(encoding)));

                PRICE_POSITION = 360;

                List<Orderitem> subs = sub.getSubitem();
                for(int j=0;j<subs.size();j++){
                    Orderitem sub1 = subs.get(j);

                    plu = DataSource.getItem(sub1.itemID);
                    double price = sub1.price;
                    double itemTotal = price * sub1.qty;
                    // The item total still decides whether a sub line appears, although no amount
                    // is printed.
                    if(itemTotal != 0d||!SKIP_ZERO_ITEM) {

                        String line1 = order.language == 0 || plu == null ? sub1.name : plu.barCode;
                        out.add(("    " + StringUtil.rightAdjust("" + ((int) sub1.qty), 3) + " " + line1).getBytes(Charset.forName(encoding)));
                        if (PromotionManager.getInstance().HAVE_PROMOTION && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL) {
                            if (sub1.checkStatus(Orderitem.PROMOTION_SET)) {
                                itemTotal = 0d;
                            }
                        }

                        out.add("\n".getBytes(encoding));
                    }
                    if (plu != null && plu.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                        out.add(BytesUtil.setCusorPosition(92));
                        try {
                            if(BarcodeMap.pluMap.containsKey(plu.id))
                                out.add((BarcodeMap.pluMap.get(plu.id) + "\n").getBytes(encoding));
                            else
                                out.add((plu.barCode.split(":")[0] + "\n").getBytes(encoding));
                        }catch(Exception e) {
                            out.add((plu.barCode+"\n").getBytes(encoding));

                        }
                    }

                    if(sub.remark != null && sub.remark.length()>0){
                        out.add(BytesUtil.setCusorPosition(92));
                        out.add((sub.remark+"\n").getBytes(encoding));
                    }
                }
                plu = DataSource.getItem(sub.itemID);

                if(PromotionManager.getInstance().HAVE_PROMOTION && sub.checkStatus(Orderitem.PROMOTION_MAIN)){
                    System.out.println("skip bar code");
                }else if(plu != null && plu.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    out.add(BytesUtil.setCusorPosition(56));
                    try {
                        if(BarcodeMap.pluMap.containsKey(plu.id))
                            out.add((BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
                        else
                            out.add((plu.barCode.split(":")[0]+"\n").getBytes(encoding));
                    }catch(Exception e){
                        out.add((plu.barCode+"\n").getBytes(encoding));
                    }
                }
                // The parent's remark prints once more after its sub items, as on the full
                // receipt.
                if(sub.remark != null && sub.remark.length()>0){
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(ESCUtil.alignLeft());
                    out.add(BytesUtil.setCusorPosition(56));
                    out.add((sub.remark+"\n").getBytes(encoding));
                }


            }
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(StringUtil.centerAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.nextLine(1));
            out.add(ESCUtil.fontSizeSetBig(1));
            out.add(ESCUtil.nextLine(1));

            out.add(ESCUtil.alignCenter());
            out.add(ESCUtil.fontSizeSetBig(1));
            if (sysPrinter != null) {
                if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0) {
                    out.add((sysPrinter.botMess1Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0) {
                    out.add((sysPrinter.botMess2Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0) {
                    out.add((sysPrinter.botMess3Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0) {
                    out.add((sysPrinter.botMess4Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0) {
                    out.add((sysPrinter.botMess5Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0) {
                    out.add((sysPrinter.botMess6Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0) {
                    out.add((sysPrinter.botMess7Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0) {
                    out.add((sysPrinter.botMess8Text + "\n").getBytes(encoding));
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0) {
                    out.add((sysPrinter.botMess9Text + "\n").getBytes(encoding));
                }
            }

            printQRCode(qrcode,qrcode2,out);
        }catch(Exception e){

        }
        HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,"");
    }

    /**
     * Turns coded serviceRound values into reason lines: 2311 to 2320 print refund reason 1 to 10
     * (value minus 2310), and 2351 to 2360 print exchange reason 1 to 10 (value minus 2350); 2353
     * prints Exchange Reason :3. An approver name follows when void_by_id is positive. Any other
     * value, including 0, adds nothing.
     */
    private void handleExchangeAndRefund(Orderitem sub,List<byte[]> out,boolean b){
        if(sub.serviceRound != 0) {
            if (sub.serviceRound >= 2311 && sub.serviceRound <= 2320) {
                out.add(BytesUtil.setCusorPosition(56));
                out.add(("Refund Reason :"+(sub.serviceRound-2310)+"\n").getBytes());
                if (sub.void_by_id > 0) {
                    out.add(BytesUtil.setCusorPosition(56));
                    out.add(("Approved By :"+sub.void_by_name+"\n").getBytes());
                }
            }
            if (sub.serviceRound >= 2351 && sub.serviceRound <= 2360) {
                out.add(BytesUtil.setCusorPosition(56));
                out.add(("Exchange Reason :"+(sub.serviceRound-2350)+"\n").getBytes());
                if (sub.void_by_id > 0) {
                    out.add(BytesUtil.setCusorPosition(56));
                    out.add(("Approved By :"+sub.void_by_name+"\n").getBytes());
                }
            }
        }
    }
    /**
     * Each call renders its own HTML page to a bitmap and adds it as one image entry, so every
     * note block is a separate raster on paper.
     */
    private void addNotes(List<byte[]> out,String[] msg){
        out.add(draw2PxPoint(compressPic(getBitmap(getNotesHtmL(msg,null)))));
    }
    private void addBox(List<byte[]> out,String msg){
        out.add(draw2PxPoint(compressPic(getBitmap(getNotesHtmL(null,msg)))));
    }

    /**
     * Adds the signature and policy section: centered text blocks and three boxed areas, one
     * titled CUSTOMER SIGNATURE with blank lines for signing. Each block is rendered through
     * getNotesHtmL and Html2Bitmap, so this needs the application context and costs far more than
     * plain text lines.
     */
    private void printFooter(List<byte[]> out){
        out.add(ESCUtil.alignCenter());
        out.add("\n".getBytes());
        out.add("\n".getBytes());
        out.add("\n".getBytes());

        addNotes(out, new String[]{"", "", ""});

        out.add("\n".getBytes());
        addNotes(out, new String[]{"I CONFIRM THAT THE PRINTING DETAILS SET OUT AS ABOVE ARE CORRECT AND THAT I HAVE READ AND FULLY UNDERSTAND THE CUSTOM SHIRT PRINTING POLICY AS PRINTED BELOW."});
        out.add("\n".getBytes());
        addBox(out, "");
        out.add("\n".getBytes());
        addBox(out, " CUSTOMER SIGNATURE<br/><br/><br/><br/><br/>");
        out.add("\n".getBytes());
        addBox(out, "");

        out.add("\n".getBytes());
        out.add("\n".getBytes());
        addNotes(out,new String[]{"<strong>CUSTOMER<br/>" +
                "SHIRT PRINTING POLICY<br/>" +
                "*** PLEASE READ CAREFULLY ***</strong>"
        });
        out.add("\n".getBytes());
        out.add("\n".getBytes());
        addNotes(out, new String[]{"WE REGRET THAT SHIRTS CUSTOM PRINTED WITH AN INDIVIDUALS NAME CANNOT BE EXCHANGED OR REFUNDED UNLESS THE SHIRT, OR PRINT, IS DEEMED BY THE STORE MANAGEMENT TO BE FAULTY OR NOT OF ACCEPTABLE QUALITY"});

        out.add("\n".getBytes());
        addNotes(out,new String[]{"WE ARE UNABLE TO EXCHANGE OR REFUND A CUSTOM PRINTED SHIRT OR ACCEPT " +
                        "RESPONSIBILITY SHOULD A PLAYER LEAVE THE CLUB OR CHANGE HIS SQUAD NUMBER " +
                        "THIS POLICY DOES NOT AFFECT YOUR STATUTORY RIGHTS"
        });
        out.add("\n".getBytes());

    }

    private final int PRICE_DIGIT = 11;
    /**
     * Builds a page with each centered string as its own centered element and, when box is given,
     * one boxed element after them; null for either part leaves that part out.
     */
    private String getNotesHtmL(String[] centered, String box){
        List<String> out = new ArrayList<>();
        try{
            out.add("<html><head><style>h1 {color:black;font-size:24px}" +
                    "p {color:black;line-height:100%;font-size:26px}" +
                    ".center {text-align:center;}"+
                    ".boxed { padding-left: 10px;padding-top: 10px;text-align:left; vertical-align: top;"+
                    "border: 3px solid black ;"+
                    "font-size:26px}"+"</style></head>"+
                    "<body>");
            if(centered != null){
                for(int i=0;i<centered.length;i++) {
                    out.add(centerString(centered[i]));
                }
            }
            if(box != null){
                out.add(boxedString("",box));
            }
            out.add("</body></html>");
        }catch(Exception e){

        }
        String html = "";
        for(int i=0;i<out.size();i++){
            html = html + out.get(i);
        }

        return html;
    }
    /**
     * Wraps the box text in a padded, bordered div on a light background inside a bare page.
     */
    private String getBoxHtmL(String box){
        List<String> out = new ArrayList<>();
        try {
            String div = "<div " +
                    "style=\"background: ghostwhite;" +
                    "font-size: 20px;" +
                    "padding: 10px;" +
                    "border: 1px solid lightgray;" +
                    "margin: 10px;\">";
            div += box;
            div += "</div>";
            out.add("<html><body>");
            out.add(div);
            out.add("</body></html>");
        }catch (Exception ex){

        }
        String html = "";
        for(int i=0;i<out.size();i++){
            html = html + out.get(i);
        }

        return html;
    }

    /**
     * Adds a centered QR command from the fully qualified me.torvilix.epos.BytesUtil, not the
     * imported esc BytesUtil, and, when code2 is also non-empty, code2 as a centered caption line.
     * An empty code suppresses both.
     */
    private void printQRCode(String code,String code2,List<byte[]> out){
        if(code.length()>0) {
            out.add(ESCUtil.alignCenter());
            out.add("\n".getBytes());
            out.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(code));
            out.add("\n".getBytes());
            if(code2.length()>0) {
                out.add("\n".getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
                out.add(ESCUtil.alignCenter());
                out.add((code2 + "\n").getBytes());
            }
        }
    }

    /**
     * Narrow-paper receipt used when HardwareManager.USB or BT is set. It uses 16-character rules,
     * checks the logo against 450 pixels and decodes it on every call without caching, prints
     * names without the language switch, and adds the printFooter section to every copy. It shares
     * the SKIP_ZERO_INVOICE early return but neither changes serviceRound nor opens the drawer.
     */
    private void printOrder58(Order order) {
        if(SKIP_ZERO_INVOICE && order.calcSubTotal() == 0d){
            return;
        }
        List<byte[]> out = new ArrayList<>();
        try {
            /***************
             * 小票打印
             *************/
            Log.e("","58 mode "+PRINTER_TYPE+" "+encoding);


            setPrintStatus(order);
            combineItem(order);
            out.add(ESCUtil.init_printer());
            // Printer types 1 and 2 each get an extra leading entry right after init.
            if(PRINTER_TYPE == 1){
                out.add("".getBytes());
            }else if(PRINTER_TYPE == 2){
                out.add("".getBytes());
            }

            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.nextLine(5));
            out.add(ESCUtil.alignCenter());


            // The logo is read fresh for each narrow receipt, so a changed file shows up on the
            // next print.
            File f1 = new File("/sdcard/wbo/out/receiptlogo.jpg");
            File f2 = new File("");
            File img = null;
            if(f1.exists()){
                img = f1;
            }else if(f2.exists()){
                img = f2;
            }

            PLU plu = ePOSApplication.plu;

            if(img!= null && img.exists()){
                Bitmap receiptlogobm = BitmapFactory.decodeFile(img.getAbsolutePath());
                if(receiptlogobm != null && receiptlogobm.getWidth() > 450){
                    out.add("Logo Too BIG\n".getBytes());
                }else if (receiptlogobm != null) {
                    out.add(draw2PxPoint(compressPic(receiptlogobm)));
                }
            }
            out.add("\n".getBytes(encoding));
            if(order.is_refund) {
                out.add("REFUND\n".getBytes());
            }
            out.add(ESCUtil.fontSizeSetBig(1));
            out.add(ESCUtil.alignCenter());
            if(sysPrinter != null) {
                if(sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length()>0)
                    out.add((sysPrinter.topMess1Text + "\n").getBytes());
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess2Text!= null && sysPrinter.topMess2Text.length()>0)
                    out.add((sysPrinter.topMess2Text + "\n").getBytes());
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess3Text!= null && sysPrinter.topMess3Text.length()>0)
                    out.add((sysPrinter.topMess3Text + "\n").getBytes());
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess4Text!= null && sysPrinter.topMess4Text.length()>0)
                    out.add((sysPrinter.topMess4Text + "\n").getBytes());
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length()>0)
                    out.add((sysPrinter.topMess5Text + "\n").getBytes());
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length()>0)
                    out.add((sysPrinter.topMess6Text + "\n").getBytes());
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length()>0)
                    out.add((sysPrinter.topMess7Text + "\n").getBytes());
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length()>0)
                    out.add((sysPrinter.topMess8Text + "\n").getBytes());
            }
            if(sysPrinter != null) {
                if(sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length()>0)
                    out.add((sysPrinter.topMess9Text + "\n").getBytes());
            }

            out.add(ESCUtil.alignCenter());
            if(order.tabName!= null && order.tabName.length()>0){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Tab: "+order.tabName+"\n").getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            // Unlike the wide receipt, the table line here does not depend on
            // PrintConfig.PRINT_TABLE_NUMBER.
            if(order.tableName!= null && order.tableName.length()>0){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Table: "+order.tableName+"\n").getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            out.add(("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
            // The date comes from startTime; if formatting fails, the date line is simply left
            // out.
            try {
                out.add((" Date:"+ DF.format(order.startTime)+"\n").getBytes());
            }catch(Exception e) {
            }
            out.add((" Check:"+order.getID()+"\n").getBytes());
            out.add((" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes());
            out.add(ESCUtil.alignLeft());
            out.add(ESCUtil.underlineWithTwoDotWidthOn());
            out.add(ESCUtil.underlineOff());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(ESCUtil.boldOn());
            out.add(StringUtil.leftAdjust("-",16,"-").getBytes());
            out.add(ESCUtil.nextLine(1));
            out.add(ESCUtil.fontSizeSetBig(1));
            List<Orderitem> items = order.orderitems;
            if(order.orderType == Order.BAR_TAB_TYPE && items.size() == 0){
                out.add(ESCUtil.fontSizeSetBig(1));
                out.add(ESCUtil.alignCenter());
                out.add("Item(s) Voided!\n".getBytes());
                out.add(ESCUtil.alignLeft());
            }
            for (int i = 0; i < items.size(); i++) {
                Orderitem sub = items.get(i);
                // Modifier lines priced 0 are dropped when SKIP_ZERO_ITEM is on; other modifiers
                // print as their own lines without a quantity.
                if (!(sub.modifierLevel > 0 && sub.price == 0d && SKIP_ZERO_ITEM)) {
                    double qty = sub.qty;
                    if(isCombinable(sub)) {
                        Double d = combined.get(sub.itemID);
                        if(d > 0){
                            qty = d;//us this qty since the item is 1st time
                            combined.put(sub.itemID,-1.0);
                        }else{
                            continue;
                        }
                    }
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(ESCUtil.alignLeft());
                    if(sub.modifierLevel == 0) {

                        out.add(this.getQty(qty).getBytes());
                    }
                    out.add(BytesUtil.setCusorPosition(56));
                    out.add((sub.name +"\n").getBytes(encoding));
                    PLU plu1 = DataSource.getItem(sub.itemID);

                    if(sub.weight > 0){
                        out.add(BytesUtil.setCusorPosition(56));
                        String line4 = "( "+sub.weight+""+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(plu1))+")";
                        out.add((line4+"\n").getBytes(encoding));
                    }

                    PRICE_POSITION = 300;

                    // Unlike the wide receipt, the code line here is not gated by the currency
                    // check.
                    if (plu1 != null && plu1.barCode != null) {
                        out.add(BytesUtil.setCusorPosition(56));
                        try {
                            if(BarcodeMap.pluMap.containsKey(plu1.id))
                                out.add((BarcodeMap.pluMap.get(plu1.id) + "\n").getBytes(encoding));
                            else
                                out.add((plu1.barCode.split(":")[0] + "\n").getBytes(encoding));
                        }catch(Exception e) {
                            out.add((plu1.barCode+"\n").getBytes(encoding));
                        }
                    }
                    // The amount goes on its own right-aligned line, padded to 12 characters.
                    out.add(ESCUtil.alignRight());
                    out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(sub.price * qty), 12) + "\n").getBytes());

                    if(sub.discAmount != 0d){
                        out.add(ESCUtil.fontSizeSetBig(1));
                        out.add(ESCUtil.alignLeft());
                        out.add("".getBytes());
                        out.add(BytesUtil.setCusorPosition(56));
                        out.add(sub.discName.getBytes(encoding));
                        // Discount amounts sit at column 280 with width 8 to fit the narrow paper.
                        out.add(BytesUtil.setCusorPosition(280));
                        out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(sub.discAmount),8)+"\n").getBytes());
                    }
                }
            }
            out.add(ESCUtil.alignLeft());
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(StringUtil.centerAdjust("-",16,"-").getBytes());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.nextLine(1));
            out.add(ESCUtil.fontSizeSetBig(1));
            // Totals here sit at column 300 - 180 = 120, while the GST included amount below uses
            // 300 - 140 = 160.
            PRICE_POSITION = 300;
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                out.add(StringUtil.leftAdjust("Total: ",12).getBytes());
            }else{
                out.add(StringUtil.leftAdjust("Sub Total: ",12).getBytes());
            }
            out.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcSubTotal()),11)+"\n").getBytes());
            List<OrderFinancial> finces = order.orderFinancials;
            for(int i=0;i<finces.size();i++){
                OrderFinancial fin = finces.get(i);
                if(fin.name.length() <= 10) {
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(StringUtil.leftAdjust(fin.name + ": ", 30).getBytes());
                }else{
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(StringUtil.leftAdjust(fin.name + " : ", 30).getBytes());

                }
                out.add(ESCUtil.fontSizeSetBig(3));
                out.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
                out.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(fin.calcTotal(order)), 11) + "\n").getBytes());
            }
            if(order.orderFinancials.size()!= 0 ) {
                out.add("".getBytes());
                out.add(StringUtil.leftAdjust("Total: ",12).getBytes());
                out.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
                out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcTotal()),11)+"\n").getBytes());
                out.add("".getBytes());
                out.add("\n".getBytes());
            }
            // Tender lines print the full sn text, not only the part before a semicolon as on the
            // wide receipt.
            List<OrderTender> tendets = order.orderTenders;
            for(int i=0;i<tendets.size();i++) {
                OrderTender tender = tendets.get(i);
                if(tender.total != 0.0) {
                    out.add(ESCUtil.fontSizeSetBig(1));
                    byte b = tender.name.length() > 0 ? tender.name.getBytes()[0] : 0;
                    out.add(StringUtil.leftAdjust(tender.name + ": ", 12).getBytes());
                    out.add(ESCUtil.fontSizeSetBig(3));
                    out.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
                    out.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(tender.total), 11) + "\n").getBytes());
                    if(tender.sn != null && tender.sn.length()>0){
                        out.add((tender.sn+"\n").getBytes());
                    }
                    if(tender.value != null && tender.value > 0.0000001){
                        out.add((StringUtil.rightAdjust("EURO:"+EF.format(tender.value),16)+"\n").getBytes());
                    }
                }
            }
            out.add("\n".getBytes());
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("") && DataSource.GST != null && DataSource.GST.Rate != null && DataSource.GST.Rate.doubleValue()>0){
                out.add("\n".getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
                out.add((DataSource.GST.Name+"("+DataSource.GST.Rate.intValue()+"%) Included").getBytes());
                out.add(ESCUtil.fontSizeSetBig(3));
                out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                out.add((StringUtil.rightAdjust(""+ SGPUtils.getTaxString(order, DataSource.GST),11)+"\n").getBytes());
                out.add("\n".getBytes());
            }

            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {

                double v1 = 0d;
                double v2 = 0d;

                out.add("".getBytes());
                out.add(ESCUtil.alignLeft());
                out.add(ESCUtil.boldOn());
                if(DataSource.GST!= null) {
                    v1 = BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue()));
                }

                if(DataSource.QST!= null) {
                    v2 = BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0)));
                }
                out.add(("" + StringUtil.rightAdjust(EF.format(v1), 9) + "\n").getBytes());
                out.add(("" + StringUtil.rightAdjust(EF.format(v2), 9) + "\n").getBytes());
                out.add("\n".getBytes());
                out.add(ESCUtil.boldOff());
            }

            if (ePOSApplication.PRINT_VAT_ON_BILL) {
                if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    out.add("".getBytes());
                    out.add(ESCUtil.alignLeft());
                    // Same inclusive-tax formula as the wide receipt, but based on calcTotal and
                    // printed on a single line.
                    out.add(("" + (int) ePOSApplication.vat + "% :"+ePOSApplication.currency.getDF().format(BeeScale.getValue(order.calcTotal()*ePOSApplication.vat/(100.0d+ePOSApplication.vat)))+"\n").getBytes());
                }else{
                    out.add("".getBytes());
                    out.add(ESCUtil.alignLeft());
                    out.add(ESCUtil.boldOn());
                    if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                        out.add(("Total       :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
                    }else {
                        out.add(("Vatable Amt :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
                    }
                    out.add(("Net Total   :" + StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7) + "\n").getBytes());
                    out.add(("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7) + "\n").getBytes());
                    out.add("\n".getBytes());
                    out.add(ESCUtil.boldOff());
                }
            }

            out.add(ESCUtil.fontSizeSetBig(1));
            out.add("".getBytes());
            out.add(ESCUtil.alignCenter());
            out.add(ESCUtil.fontSizeSetBig(1));
            out.add(ESCUtil.nextLine(1));
            out.add(ESCUtil.alignCenter());
            out.add(ESCUtil.fontSizeSetBig(1));
            if (sysPrinter != null) {
                if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0) {
                    out.add((sysPrinter.botMess1Text + "\n").getBytes());
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0) {
                    out.add((sysPrinter.botMess2Text + "\n").getBytes());
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0) {
                    out.add((sysPrinter.botMess3Text + "\n").getBytes());
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0 ) {
                    out.add((sysPrinter.botMess4Text + "\n").getBytes());
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0) {
                    out.add((sysPrinter.botMess5Text + "\n").getBytes());
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0) {
                    out.add((sysPrinter.botMess6Text + "\n").getBytes());
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0) {
                    out.add((sysPrinter.botMess7Text + "\n").getBytes());
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0) {
                    out.add((sysPrinter.botMess8Text + "\n").getBytes());
                }
            }

            if (sysPrinter != null) {
                if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0) {
                    out.add((sysPrinter.botMess9Text + "\n").getBytes());
                }
            }
            out.add("\n".getBytes());
            // The narrow receipt always ends with the signature and policy footer, then feeds
            // seven blank lines.
            printFooter(out);
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
        }catch(Exception e){

        }

        HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,"");
    }

    /**
     * Routes void log entries to printer keys "2" to "8" from each PLU's printerDevice flags;
     * entries with voidType 0, and entries whose PLU is unknown, are skipped. An entry flagged for
     * several printers lands in each of their lists. The HashMap gives no fixed order between
     * printers.
     */
    public void printVoids(Order order,List<OrderVoidLog> items){
        HashMap<String,List<OrderVoidLog>> map = new HashMap<>();

        for(int i=0;i<items.size();i++) {
            OrderVoidLog item = items.get(i);
            if (item.voidType == 0) {
                continue;
            }
            PLU plu = DataSource.getItem(item.itemID);
            if(plu == null) continue;
            String s = ""+item.voidReasonID;

            if(plu.printerDevice2 == 1){
                handleQueue(map,item,"2",s);
            }
            if(plu.printerDevice3 == 1){
                handleQueue(map,item,"3",s);
            }
            if(plu.printerDevice4 == 1){
                handleQueue(map,item,"4",s);
            }
            if(plu.printerDevice5 == 1){
                handleQueue(map,item,"5",s);
            }
            if(plu.printerDevice6 == 1){
                handleQueue(map,item,"6",s);
            }
            if(plu.printerDevice7 == 1){
                handleQueue(map,item,"7",s);
            }
            if(plu.printerDevice8 == 1){
                handleQueue(map,item,"8",s);
            }
        }

        for(String key:map.keySet()){
            if(map.get(key) == null) continue;
            List<OrderVoidLog> value = map.get(key);
            // The HardwareManager mode flag picks the ticket layout used for every printer key.
            if(HardwareManager.IS_EPSON_MODE) {
                if (value != null) {
                    printVoids(order, value, "" + key);
                }
            }else{
                printVoidsNonEPSON(order, value, "" + key);
            }
        }
    }

    /**
     * Returns the order's existing call number, or draws the next CALLNO id from SPIDUtils and
     * stores termID followed by that id, right-adjusted to 3 with "0" fill, on the order. Because
     * the number is stored, the receipt, call ticket and work orders of one order share it.
     * order.callNo must not be null.
     */
    private String getCallNO(Order order){
        if(order.callNo.length() > 0) return order.callNo;

        long id = SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
        order.callNo = ePOSApplication.termID + StringUtil.rightAdjust("" + id, 3, "0");


        return order.callNo;
    }

    /**
     * Call-number ticket: the number between dashed lines, then every item with its own quantity
     * and amount (no combining), codes and discounts, and a closing line with order id, time,
     * terminal and staff name. Write errors are caught as well.
     */
    public void printCallNO(Order order){
        List<byte[]> out = new ArrayList<>();
        try{
            out.add(ESCUtil.boldOff());
            out.add(ESCUtil.alignCenter());
            out.add("".getBytes());
            out.add("".getBytes());
            out.add((StringUtil.leftAdjust("-",21,"-")+"\n").getBytes());

            out.add("".getBytes());
            out.add(ESCUtil.boldOn());
            out.add((getCallNO(order)+"\n").getBytes());
            out.add("".getBytes());
            out.add(ESCUtil.boldOff());

            out.add((StringUtil.leftAdjust("-",21,"-")+"\n").getBytes());
            List<Orderitem> items = order.orderitems;

            if(order.orderType == Order.BAR_TAB_TYPE && items.size() == 0){
                  {
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(ESCUtil.alignCenter());
                    out.add("Item(s) Voided!\n".getBytes());
                    out.add(ESCUtil.alignLeft());
                }
            }
            for (int i = 0; i < items.size(); i++) {
                Orderitem sub = items.get(i);
                PLU plu = DataSource.getItem(sub.itemID);
                // Zero-priced modifiers are hidden when SKIP_ZERO_ITEM is on, unless their PLU has
                // spellIt or openPrice set; a modifier with no PLU is never hidden.
                if ((sub.modifierLevel > 0 && sub.price == 0d && plu!= null && (!Boolean.TRUE.equals(plu.spellIt) && !Boolean.TRUE.equals(plu.openPrice)) && SKIP_ZERO_ITEM)) {
                    continue;
                }
                double qty = sub.qty;

                out.add(ESCUtil.fontSizeSetBig(1));
                out.add(ESCUtil.alignLeft());
                if(sub.modifierLevel == 0) {

                    out.add(this.getQty(qty).getBytes());
                }
                out.add(BytesUtil.setCusorPosition(56));
                out.add(StringUtil.leftAdjust(sub.name, 20).getBytes(Charset.forName(encoding)));
                PRICE_POSITION = 360;
                out.add(BytesUtil.setCusorPosition(360));
                out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty * sub.price), 11)+"\n").getBytes());
                if (plu != null && plu.barCode != null) {
                    out.add(BytesUtil.setCusorPosition(56));
                    try {
                        if(BarcodeMap.pluMap.containsKey(plu.id))
                            out.add((BarcodeMap.pluMap.get(plu.id) + "\n").getBytes(encoding));
                        else
                            out.add((plu.barCode.split(":")[0] + "\n").getBytes(encoding));
                    }catch(Exception e) {
                        out.add((plu.barCode+"\n").getBytes(encoding));
                    }
                }
                if(sub.discAmount != 0d){
                    out.add(ESCUtil.fontSizeSetBig(1));
                    out.add(ESCUtil.alignLeft());
                    out.add("".getBytes());
                    out.add(BytesUtil.setCusorPosition(56));
                    out.add(sub.discName.getBytes(encoding));
                    out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(sub.discAmount),11)+"\n").getBytes());
                }
            }
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(StringUtil.centerAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.nextLine(2));
            out.add("".getBytes());
            out.add(ESCUtil.boldOff());
            // The closing line identifies the order by id, time, terminal and the staff member who
            // closed it.
            out.add((order.id+" "+DFW.format(new Date())+""+ePOSApplication.termID+" "+order.closeByStaffName+"\n").getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());

        }catch(Exception e){

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(out, "");
        }catch (Exception ex){

        }
    }

    private String getFooterHtmL() {
        List<String> out = new ArrayList<>();
        try {
            out.add("<html><head><style>h1 {color:black;font-size:30px}" +
                    "h2 {color:black;line-height:60%;}" +
                    "p {color:black;line-height:60%;font-size:26px}" +
                    ".f1 {font-size:26px}" +
                    ".t1 {position:absolute;left:50px;}" +
                    ".t2 {position:absolute;left:400px;}" +
                    ".center {text-align:center;}" +
                    ".break {word-break:break-all;line-height:100%}"+
                    ".topleft { position: absolute; top: 5px; right: 5px; text-align: right; }"+
                    ".bottomright { position: absolute; bottom: 5px; right: 5px; text-align: right;}"+
                    ".boxed { border: 2px solid black ;]" +
                    ".right {text-align:right;}" +
                    "</style>" +
                    "<body>");
            out.add("</body></html>");
        } catch (Exception e) {

        }
        String html = "";
        for (int i = 0; i < out.size(); i++) {
            html = html + out.get(i);
        }

        return html;
    }

    /**
     * Sends work-order tickets. Each item goes to every printer key "2" to "8" whose flag is 1 on
     * its PLU, and modifiers use their parent's PLU so they follow the parent. For each enabled
     * printer the list is consolidated, optionally sorted by course, and printed with the layout
     * chosen by HardwareManager's mode flag. Items without a PLU are dropped.
     */
    public void printWO(Order order,List<Orderitem> items){
        HashMap<String,List<Orderitem>> map = new HashMap<>();

        for(int i=0;i<items.size();i++) {
            Orderitem item = items.get(i);
            PLU plu = DataSource.getItem(item.itemID);

            if(item.modifierLevel > 0){
                // getParent must be non-null for any line with a modifier level.
                plu = DataSource.getItem(item.getParent().itemID);
            }
            if(plu == null) continue;
            if(plu.printerDevice2 == 1){
                handleQueue(map,item,"2");
            }
            if(plu.printerDevice3 == 1){
                handleQueue(map,item,"3");
            }
            if(plu.printerDevice4 == 1){
                handleQueue(map,item,"4");
            }
            if(plu.printerDevice5 == 1){
                handleQueue(map,item,"5");
            }
            if(plu.printerDevice6 == 1){
                handleQueue(map,item,"6");
            }
            if(plu.printerDevice7 == 1){
                handleQueue(map,item,"7");
            }
            if(plu.printerDevice8 == 1){
                handleQueue(map,item,"8");
            }
        }

        for(String key:map.keySet()){
            if(map.get(key) == null) continue;
            // Disabled printers are skipped before any consolidation or sorting work.
            if(!isPrinterEnabled(key)) continue;
            List<Orderitem> value = map.get(key);
            List<Orderitem> lst = new ArrayList<>();
            // consolidate returns new Orderitem objects, so merging quantities leaves the job's
            // own items unchanged.
            lst.addAll(consolidate(value));
            if (ORDER_BY_COURSE) {
                try {
                    if(cbycourse == null) {
                        cbycourse = new OrderByCourse();
                    }
                    // A sort failure is printed and the unsorted list is used.
                    Collections.sort(lst,cbycourse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(value != null && lst.size() >0) {
                if(HardwareManager.IS_EPSON_MODE) {
                    printWO(order,lst, "" + key);
                }else{
                    printWONonEPSON(order,lst, "" + key);
                }
            }
        }
    }

    /**
     * With an active area, the printer key plus FIRST_AREA_PRINTER_ID must appear in the area's
     * printer_id entries. Otherwise the printer is enabled according to the setting stored under
     * the key; a missing setting returns the same default it is compared against, so a printer
     * with no setting counts as disabled.
     */
    private boolean isPrinterEnabled(String key) {
        if(AreaConfig.currentArea != null){
            int printerID = Integer.parseInt(key) + FIRST_AREA_PRINTER_ID;
            return AreaConfig.currentArea.exists("printer_id",""+printerID);

        }
        return !SettingsUtils.getString(""+key,"").equalsIgnoreCase("");
    }

    /**
     * Copies every item with ObjectUtils.fieldCopy into a fresh Orderitem and merges combinable
     * ones by itemID, adding quantities onto the first copy and keeping its position. Example:
     * A×2, B×1, A×3 give A×5, B×1. The local combined map shadows the field of the same name, so
     * the receipt state is untouched.
     */
    private List<Orderitem> consolidate(List<Orderitem> items){
        List<Orderitem> result = new ArrayList<>();
        HashMap<Long,Orderitem> combined = new HashMap<>();

        for(int i=0;i<items.size();i++){
            Orderitem item = items.get(i);
            Orderitem newItem = new Orderitem();
            ObjectUtils.fieldCopy(item,newItem);
            if(isCombinable(item)){
                if(combined.containsKey(newItem.itemID)){
                    Orderitem i1 = combined.get(newItem.itemID);
                    i1.qty = i1.qty + newItem.qty;
                }else{
                    combined.put(newItem.itemID,newItem);
                    result.add(newItem);
                }
            }else{
                result.add(newItem);
            }
        }

        return result;
    }

    /**
     * Appends the item to the list for key, creating the list on first use.
     */
    private void handleQueue(HashMap<String,List<Orderitem>> map,Orderitem item, String key) {
        if (map.get(key) == null) {
            List<Orderitem> qV = new ArrayList<>();
            qV.add(item);
            map.put(key, qV);
        } else {
            map.get(key).add(item);
        }
    }

    private void handleQueue(HashMap<String,List<OrderVoidLog>> map,OrderVoidLog item, String key, String reason){
        if(map.get(key) == null){
            List<OrderVoidLog> qV = new ArrayList<>();
            qV.add(item);
            map.put(key,qV);
        }else {
            map.get(key).add(item);
        }
    }

    /**
     * Prints the order's area name followed by a blank line when areaID is positive and
     * AreaManager knows that area.
     */
    public void prrintArea(Order order,List<byte[]> out){
        if(order.areaID > 0){
            Area a = AreaManager.getInstance().getArea(order.areaID);
            if(a != null){
                out.add(a.getName().getBytes());
                out.add("\n\n".getBytes());
            }
        }
    }

    /**
     * Builds one work-order ticket for a printer key. Only items with modifierLevel 0 print, each
     * followed by its sub items from getSubitem; modifier entries in the list print only through
     * their parent. The header shows the call number when one exists, otherwise the order id
     * followed by a guests and server line.
     */
    public void printWO(Order order, List<Orderitem> items, String printer){
        List<byte[]> out = new ArrayList<>();
        try{
            // Kiosk mode or KVS leaves out init, centering, the blank feed and the area line, and
            // later prints only order.id.
            if (ePOSApplication.KIOSK_MODE || KVS) {

            } else {
                out.add(ESCUtil.init_printer());
                out.add(ESCUtil.boldOn());
                out.add(ESCUtil.alignCenter());
                out.add("".getBytes());
                out.add(ESCUtil.alignCenter());
                out.add("\n\n\n\n\n".getBytes());
                prrintArea(order, out);
            }
            if (order.tabName != null && order.tabName.length() > 0) {
                out.add(("Tab: " + order.tabName + "\n").getBytes(encoding));
            }
            if (order.tableName != null && order.tableName.length() > 0) {
                out.add(("Table: " + order.tableName + "\n").getBytes(encoding));
            }
            out.add((DFW.format(new Date()) + "\n").getBytes(encoding));
            if (ePOSApplication.KIOSK_MODE || KVS) {
                out.add((order.id+"\n").getBytes());
            } else {
                if(order.callNo.length() > 0) {
                    out.add((order.callNo + "\n").getBytes(encoding));
                }else{
                    out.add( (""+order.id+"\n").getBytes(encoding));
                }
                if(order.callNo.length() == 0){
                    out.add((""+order.guests+""+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));
                }
                out.add(ESCUtil.alignLeft());
                out.add("".getBytes());
            }
            out.add((StringUtil.leftAdjust("-",20,"-")+"\n").getBytes());


            for (int i = 0; i < items.size(); i++) {
                Orderitem sub = items.get(i);
                PLU plu = DataSource.getItem(sub.itemID);
                if (ePOSApplication.KIOSK_MODE || KVS) {

                } else {
                    out.add(ESCUtil.alignLeft());
                }
                if (sub.modifierLevel == 0) {
                    // The (int) cast truncates the quantity, so 2.5 prints as 2.
                    out.add((StringUtil.rightAdjust((int) sub.qty + " ", 4)).getBytes());
                    out.add((sub.name + "\n").getBytes(encoding));
                    List<Orderitem> subs = sub.getSubitem();
                    for (int j = 0; j < subs.size(); j++) {
                        Orderitem sub1 = subs.get(j);
                        out.add(("  " + StringUtil.rightAdjust("" + ((int) sub1.qty), 3) + " " + sub1.name + "\n").getBytes(encoding));
                    }
                }
            }

            out.add((StringUtil.centerAdjust("-",20,"-")+"\n").getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
        }catch(Exception e){

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(out, printer);
        }catch(Exception ex){

        }
    }

    /**
     * Void ticket for one printer: header, tab and table, time, guests and server, then each
     * entry's reason centered, with a quantity for top-level entries and the name.
     */
    public void printVoids(Order order, List<OrderVoidLog> items, String printer){
        List<byte[]> out = new ArrayList<>();
        try{
                out.add("".getBytes());
                out.add(ESCUtil.boldOn());
                out.add(ESCUtil.alignCenter());
                out.add(ESCUtil.alignCenter());
                out.add("\n\n\n\n\n".getBytes());
                out.add("***VOID TICKET***\n\n".getBytes());

            if(order.tabName!= null && order.tabName.length()>0){
                out.add(("Tab: "+order.tabName+"\n").getBytes());
            }
            if(order.tableName!= null && order.tableName.length()>0){
                out.add(("Table: "+order.tableName+"\n").getBytes());
            }
            out.add((DFW.format(new Date())+"\n").getBytes());
            out.add(("Guests: "+order.guests+"\n").getBytes());
            out.add(("Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes());
            out.add((StringUtil.leftAdjust("-",20,"-")+"\n").getBytes());
            out.add(ESCUtil.nextLine(1));


            for(int i=0;i<items.size();i++){
                OrderVoidLog sub = items.get(i);
                PLU plu = DataSource.getItem(sub.itemID);
                out.add(ESCUtil.alignCenter());
                out.add((sub.voidReason+"\n").getBytes());
                out.add(ESCUtil.alignLeft());
                if(sub.modifierLevel == 0) {
                    out.add((StringUtil.rightAdjust((int) sub.qty + " ", 4)).getBytes());
                }
                out.add(BytesUtil.setCusorPosition(56));
                out.add((sub.name+"\n").getBytes(encoding));
            }
            out.add((StringUtil.centerAdjust("-",20,"-")+"\n").getBytes());
            out.add(ESCUtil.boldOn());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
            out.add("\n".getBytes());
        }catch(Exception e){

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(out, printer);
        }catch(Exception ex){

        }
    }

    /**
     * Alternative work-order layout: large tab and table lines, the call number assigned through
     * getCallNO when PRINT_CALL_NO is on (otherwise the order id), and size-3 dividers. Top-level
     * item names pass through StringEscapeUtils.unescapeHtml4, so entities such as &amp; print as
     * characters; sub item names print as stored.
     */
    public void printWONonEPSON(Order order, List<Orderitem> items, String printer){
        List<byte[]> out = new ArrayList<>();
        try{
                out.add(ESCUtil.init_printer());
                out.add(ESCUtil.boldOn());
                out.add(ESCUtil.alignCenter());
                out.add("".getBytes());
                out.add("".getBytes());
                out.add("".getBytes());
                out.add(ESCUtil.alignCenter());
                prrintArea(order, out);
                out.add("\n\n\n\n\n".getBytes());
            if(order.tabName!= null && order.tabName.length()>0){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Tab: "+order.tabName+"\n").getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            if(order.tableName!= null && order.tableName.length()>0){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Table: "+order.tableName+"\n").getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            out.add("".getBytes());
            out.add((DFW.format(new Date())+"\n").getBytes());
            if(ePOSApplication.PRINT_CALL_NO){
                out.add((getCallNO(order)+"\n").getBytes());
            }else{
                out.add(( order.id+"\n").getBytes());
            }
            // The guests and server line appears only for orders that still have no call number.
            if(order.callNo.length() == 0){
                out.add((""+order.guests+""+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));
            }
            out.add(ESCUtil.alignLeft());
            out.add(ESCUtil.underlineWithTwoDotWidthOn());
            out.add(ESCUtil.underlineOff());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(StringUtil.leftAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.nextLine(1));
            out.add("".getBytes());

            for(int i=0;i<items.size();i++){
                Orderitem sub = items.get(i);
                PLU plu = DataSource.getItem(sub.itemID);
                out.add(ESCUtil.alignLeft());

                if(sub.modifierLevel == 0) {
                    out.add(("" + (int)sub.qty).getBytes());

                    out.add(BytesUtil.setCusorPosition(56));
                    out.add((StringEscapeUtils.unescapeHtml4(sub.name)+"\n").getBytes(encoding));
                    List<Orderitem> subs = sub.getSubitem();
                    for (int j = 0; j < subs.size(); j++) {
                        Orderitem sub1 = subs.get(j);
                        out.add(("  " + StringUtil.rightAdjust("" + ((int) sub1.qty), 3) + " " + sub1.name + "\n").getBytes(encoding));
                    }
                }
            }
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(StringUtil.centerAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.nextLine(1));
        }catch(Exception e){

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(out, printer);
        }catch(Exception ex){

        }
    }

    /**
     * Formats a whole quantity without decimals and any other value as Java prints a double: 2.0
     * gives "2", 1.5 gives "1.5".
     */
    protected String getQty(double qty){
        int i = (int)qty;
        if(qty == i ) return ""+i;

        return ""+qty;
    }

    /**
     * Alternative void layout with large tab and table lines and size-3 dividers; it sends no init
     * command.
     */
    public void printVoidsNonEPSON(Order order, List<OrderVoidLog> items, String printer){
        List<byte[]> out = new ArrayList<>();
        try{
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.alignCenter());
            out.add("".getBytes());
            out.add("".getBytes());
            out.add("".getBytes());
            out.add(ESCUtil.alignCenter());
            out.add("\n\n\n\n\n".getBytes());
            out.add("".getBytes());
            out.add("***VOID TICKET***\n\n".getBytes());
            if(order.tabName!= null && order.tabName.length()>0){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Tab: "+order.tabName+"\n").getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            if(order.tableName!= null && order.tableName.length()>0){
                out.add(ESCUtil.fontSizeSetBig(4));
                out.add(("Table: "+order.tableName+"\n").getBytes());
                out.add(ESCUtil.fontSizeSetBig(1));
            }
            out.add("".getBytes());
            out.add((DFW.format(new Date())+"\n").getBytes());

            out.add(("Guests: "+order.guests+"\n").getBytes());
            out.add(("Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes());
            out.add(ESCUtil.alignLeft());
            out.add(ESCUtil.underlineWithTwoDotWidthOn());
            out.add(ESCUtil.underlineOff());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(StringUtil.leftAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.nextLine(1));
            out.add("".getBytes());
            for(int i=0;i<items.size();i++){
                OrderVoidLog sub = items.get(i);
                PLU plu = DataSource.getItem(sub.itemID);

                out.add(ESCUtil.alignCenter());
                out.add((sub.voidReason+"\n").getBytes());
                out.add(ESCUtil.alignLeft());
                if(sub.modifierLevel == 0) {
                    out.add((""+(int) sub.qty).getBytes());
                }
                out.add(BytesUtil.setCusorPosition(56));
                out.add((sub.name+"\n").getBytes(encoding));
            }

            out.add(ESCUtil.fontSizeSetBig(3));
            out.add(StringUtil.centerAdjust("-",21,"-").getBytes());
            out.add(ESCUtil.boldOn());
            out.add(ESCUtil.nextLine(1));

        }catch(Exception e){

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(out, printer);
        }catch(Exception ex){

        }
    }

    /**
     * Empty hook called at the start of each receipt builder before combineItem; subclasses can
     * override it to mark the order.
     */
    protected void setPrintStatus(Order order){

    }
}
