/*
 * Turns an order into a printed customer receipt. handle takes a ToPrint, gives the order a new id
 * from DBService when it has none, and calls printOrderP for invoice modes. printOrderP asks
 * getHtmlPrint for an HTML receipt, renders it to a bitmap with Html2Bitmap in getBitmap, and
 * converts it through compressPic and draw2PxPoint into printer bytes. It then puts the cached
 * logo bytes in front and writes the batch to the LP1 device. getHtmlPrint merges repeated plain
 * items through consolidate and isCombinable, and it formats rows with the small HTML builder
 * methods. printVoidNormal separately builds a text void ticket from ESC/POS-style commands and
 * strings encoded with the encoding field.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextPaint;
import android.util.Log;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.utils.LogUtils;

public class ToPrintMCDHandler extends AbstractPrintHandler {

    /**
     * Static map from table id to display name, shared by every instance; getTableName reads it.
     */
    public static HashMap<String, String> tblBtns = new HashMap<String, String>();

    /**
     * Cached logo bytes, static so the logo file is decoded at most once per process while the
     * cache holds content. An empty array means no logo has been loaded yet, and printOrderP then
     * searches for the files again.
     */
    public static byte[] logobyte = new byte[0];
    /**
     * DF formats the receipt date, while HF formats only the hour and minute on void tickets.
     */
    public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static DateFormat HF = new SimpleDateFormat("HH:mm");
    public static DateFormat DFW = new SimpleDateFormat("dd/MM/yy HH:mm");
    public static DecimalFormat EF = new DecimalFormat("###0.00;-###0.00");
    public boolean KVS = true;
    public boolean needKickDrawer = false;

    public TextPaint textPaint = null;

    String TAG = "TPHK";

    boolean PICTURE_MODE = false;
    boolean HTML_MODE = true;
    boolean SINGLE_TICKET = true;
    boolean SKIP_ZERO = true;

    /**
     * Printer record with id 1, whose top and bottom message texts frame the receipt. It stays
     * null when the query in the constructor fails, and getHtmlPrint checks for that before each
     * message.
     */
    SystemPrinter sysPrinter = null;

    private HashMap<Long, Double> combined = new HashMap<Long, Double>();
    private String encoding = "SHIFT_JIS";
    private int PRICE_POSITION = 400;
    private int PRICE_DIGIT = 11;

    /**
     * Render width in pixels handed to Html2Bitmap for the receipt body.
     */
    public int BITMAP_WIDTH = 480;

    /**
     * Loads the printer record and reads the settings flags; a DAO failure is logged and leaves
     * sysPrinter null instead of stopping construction.
     */
    public ToPrintMCDHandler() {
        try {
            sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
        if (ePOSApplication.is3288()) {
            encoding = "GB18030";
        } else if (ePOSApplication.currency.getCode().equalsIgnoreCase("JPY")) {
            encoding = "SHIFT_JIS";
        } else if (ePOSApplication.currency.getCode().equalsIgnoreCase("GBP")) {
            encoding = "Cp1252";
        } else {
            encoding = "Big5";
        }
        // this handler always prints with Big5
        encoding = "Big5";
        PICTURE_MODE = true;
        // Each flag is read with true passed as the default value.
        HTML_MODE = SettingUtils.getInstance().getSetting("LPHTML", true);
        SINGLE_TICKET = SettingUtils.getInstance().getSetting("LPSINGLETICKET", true);
        SKIP_ZERO = SettingUtils.getInstance().getSetting("LPSKIPZERO", true);
    }

    /**
     * Item row with three cells: quantity, name and amount. The amount gets a leading dollar sign,
     * so a price of "25.00" shows as $25.00.
     */
    public String getLineTR(String qty, String item, String price) {
        return "<tr><td class='f1 left c1 tf25'><b>" + qty + "</b></td><td class='f1 c2 tf20'><b>" + item + "</b></td><td class='f1 c3 right tf20'><b>$" + price + "</b></td></tr>";
    }

    /**
     * Column header row with the same three cells as item rows, using ct classes and no currency
     * sign.
     */
    public String getLineTRTitle(String qty, String item, String price) {
        return "<tr><td class='f1 left ct1 tf20'><b>" + qty + "</b></td><td class='f1 ct2 tf20'><b>" + item + "</b></td><td class='f1 ct3 right tf20'><b>" + price + "</b></td></tr>";
    }

    /**
     * Label and value paragraph for the receipt header; the kv class places the value 120 px from
     * the left so the values line up.
     */
    public String get2Line(String item, String price) {
        return "<p><span class='f1 tf25'><b>" + item + "</b></span><span class='f1 kv tf25'><b>" + price + "</b></span></p>";
    }

    /**
     * Entry point for a print job. Any exception, including a failed cast of data to ToPrint, is
     * swallowed, so the caller never sees an error.
     */
    @Override
    public void handle(Object data) {
        try {
            // Resets the encoding for every job so that byte encoders such as writeLine use Big5.
            encoding = "Big5";
            ToPrint tp = (ToPrint) data;
            Order order = tp.order;

            // An unsaved order gets a fresh id so the Check# row has a number. If that lookup
            // fails, the id stays null and the row prints the text null.
            if (order.id == null) {
                try {
                    order.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PrintMode mode = tp.mode;
            // Only PRINT_BOTH and PRINT_INVOICE produce a receipt; any other mode returns without
            // printing.
            if (mode == PrintMode.PRINT_BOTH || mode == PrintMode.PRINT_INVOICE) {
                needKickDrawer = false;
                this.printOrderP(order);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the full byte batch for one receipt, sends it to LP1, then sends the same batch again
     * EXTRA_COPY times. Errors are only logged.
     */
    private void printOrderP(Order order) {
        try {
            Log.e("KHKH", "trying html ");
            List<byte[]> needPrint = new ArrayList<byte[]>();
            // Printer reset, bold, five line feeds and centre alignment come before the images, so
            // both the logo and the body print centred.
            needPrint.add(ESCUtil.init_printer());
            needPrint.add(ESCUtil.boldOn());
            needPrint.add(ESCUtil.nextLine(5));
            needPrint.add(ESCUtil.alignCenter());
            // The logo is looked up only while the cache is empty, with the first path preferred
            // and the second as fallback. If neither file exists or decoding returns null, the
            // cache stays empty and the next receipt repeats the search.
            if (logobyte.length == 0) {
                File logoFile = new File("/sdcard/wbo/out/receiptlogo.jpg");
                File logoFile2 = new File("/sdcard/wbo/out/f1receiptlogo.jpg");
                if (!logoFile.exists()) {
                    if (logoFile2.exists()) {
                        logoFile = logoFile2;
                    } else {
                        logoFile = null;
                    }
                }
                if (logoFile != null && logoFile.exists()) {
                    Bitmap logoBMP = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                    // A logo wider than 500 px is replaced by a text notice. The notice is cached
                    // too, so the oversized image is not decoded again.
                    if (logoBMP != null && logoBMP.getWidth() > 500) {
                        logobyte = "Logo Too BIG\n".getBytes();
                    } else if (logoBMP != null) {
                        logobyte = draw2PxPoint(compressPic(logoBMP));
                    }
                }
            }
            needPrint.add(logobyte);
            needPrint.add("\n".getBytes());
            // The receipt HTML is rendered, compressed and converted to bytes. The bitmap is
            // recycled once its bytes exist, since only the bytes are kept in the batch.
            Bitmap b = compressPic(getBitmap(getHtmlPrint(order)));
            needPrint.add(draw2PxPoint(b));
            b.recycle();
            needPrint.add("\n\n".getBytes());

            // writeSlowly receives the whole list, and its logo entry is the shared static array.
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(needPrint, "LP1");

            // Extra copies reuse the same list with a 100 ms pause before each one, so an
            // EXTRA_COPY of 2 yields three receipts in total. A copy that throws is skipped and
            // the loop goes on.
            if (ePOSApplication.EXTRA_COPY > 0) {
                for (int i = 0; i < ePOSApplication.EXTRA_COPY; i++) {
                    try {
                        Thread.sleep(100l);
                        HardwareManager.getHM(ePOSApplication.context).writeSlowly(needPrint, "LP1");
                    } catch (Exception ex) {
                    }
                }
            }
            Log.e("KHKH", "print done");
        } catch (Exception exc) {
            Log.e("KHKH", "print error "+exc.getMessage());
        }
    }

    /**
     * Shortcut that wraps the text in a centred h2.
     */
    public String centerString(String string) {
        return centerString("h2", string);
    }

    /**
     * The size argument is appended directly to the tf30 class name. An empty size keeps the class
     * tf30, while a size of "x" yields tf30x. A line break follows the element.
     */
    public String centerString(String header, String size, String string) {
        return "<" + header + " class='center tf30" + size + "'>" + string + "</" + header + ">" + "<br/>";
    }

    public String centerString(String header, String string) {
        return "<" + header + " class='center'>" + string + "</" + header + ">";
    }

    /**
     * Left-aligned paragraph; getHtmlPrint uses it for tender serial numbers.
     */
    public String normalString(String string) {
        return normalString("p", string);
    }

    public String normalString(String header, String string) {
        return "<" + header + " class='left'>" + string + "</" + header + ">";
    }


    /**
     * Plain paragraph with the text indented by two spaces.
     */
    public String getLine(String s) {
        return "<p><span class='f1'>  " + s + "</span></p>";
    }

    /**
     * Two-cell amount row for totals and tenders. The label is set at 25 px and the
     * dollar-prefixed amount at 30 px, right aligned.
     */
    public String getLineTR(String s1, String s2) {
        return "<tr><td class='f1 left c0 tf25'><b>" + s1 + "</b></td><td class='f1 c3 right tf30'><b>$" + s2 + "</b></td></tr>";
    }

    /**
     * Concatenates cnt line breaks, so 3 gives three br tags and zero or a negative count gives an
     * empty string.
     */
    public String addBr(int cnt) {
        String br = "";
        for (int i = 0; i < cnt; i++) {
            br += "<br/>";
        }
        return br;
    }

    public String getWOLineOLD(String itemName, String price) {
        return "<p><span class='f1'>" + itemName + "</span><span class='f1 t100'>" + price + "</span></p>" +
                "<p class='wall'/>";
    }

    /**
     * Item name followed by its price in a span with class t100, ending with a line break.
     */
    public String getWOLine(String itemName, String price) {
        return "<p><span class='f1'>" + itemName + "</span><span class='f1 t100'>" + price + "</span><br /></p>";
    }


    public String getWOTitleLine(String itemName, String price) {
        // Title variant that uses f2 spans and puts the price in a t250 span.
        return "<p><span class='f2'>" + itemName + "</span><span class='f2 t250'>" + price + "</span></p>";
    }

    public String getWOModLine(String itemName, String price) {
        return "<p><span class='f1'> " + itemName + "</span><span class='f1 t100'>" + price + "</span><br/></p>";
    }

    public String getWOModLine2(String itemName, String price) {
        return "<p><span class='f1 t100'>" + itemName + "</span><span class='f1 t150'>" + price + "</span></p>";
    }


    /**
     * Raster path for arbitrary HTML: renders t at BITMAP_WIDTH and returns reset, feed and
     * centring commands followed by the image bytes. It adds no logo, applies no compression and
     * sends nothing.
     */
    private List<byte[]> getToPrint(String t) {
        List<byte[]> needPrint = new ArrayList<byte[]>();
        needPrint.add(ESCUtil.init_printer());
        needPrint.add(ESCUtil.nextLine(5));
        needPrint.add(ESCUtil.alignCenter());
        Bitmap b = getBitmap(t);
        needPrint.add(draw2PxPoint(b));
        needPrint.add("\n".getBytes());
        return needPrint;
    }

    /**
     * Maps a table id to its display name through tblBtns. HashMap.get returns null for an unknown
     * id, and the catch returns the raw id only when the lookup throws.
     */
    public String getTableName(String tblId) {
        try {
            return tblBtns.get(tblId);
        } catch (Exception e) {
            return tblId;
        }
    }

    /**
     * Collects HTML fragments in order and joins them at the end. If any step throws, the catch
     * keeps the fragments gathered so far, so the result can be a partial document without its
     * closing tags.
     */
    public String getHtmlPrint(Order order) {
        List<String> needPrint = new ArrayList<String>();
        try {

            // Inline stylesheet defining the classes that the row builders use, such as f1, kv, c1
            // to c3 and tf20 to tf30, because Html2Bitmap renders only this string.
            needPrint.add("<html><head>" +
                    "<style>" +
                    "h1 {color:black;font-size:26px;font-family: Helvetica;}" +
                    "h2 {color:black;line-height:60%;font-size:30px;}" +
                    "p {color:black;line-height:60%;font-size:26px;}" +
                    ".f1 {font-size:22px;}" +
                    ".t1 {position:absolute;left:50px;}" +
                    ".t2 {position:absolute;left:360px;}" +
                    ".t3 {position:absolute;left:200px;}" +
                    ".kv {position:absolute;left:120px;}" +
                    ".c0 {width: 110mm;}" +
                    ".c1 {width: 10mm;vertical-align: top;}" +
                    ".c2 {width: 100mm;}" +
                    ".c3 {width: 20mm;vertical-align: top;}" +
                    ".cT1 {width: 10mm;}" +
                    ".ct2 {width: 100mm;}" +
                    ".ct3 {width: 120mm;horizontal-align:right;}" +
                    ".tf20 {font-size:20px;font-family: Helvetica;}" +
                    ".tf18 {font-size:20px;font-family: Helvetica;}" +
                    ".tf25 {font-size:25px;font-family: Helvetica;}" +
                    ".tf30 {font-size:30px;font-family: Helvetica;}" +
                    ".center {text-align:center;}" +
                    ".right {text-align: right;}" +
                    ".left {text-align: left;}</style>" +
                    "<body>");
            // Refunds get a REFUND banner above the header messages.
            if (order.is_refund) {
                needPrint.add(getEmptyLine());
                needPrint.add(getEmptyLine());
                needPrint.add(centerString("h1", "REFUND"));
            }
            needPrint.add(getEmptyLine());
            // The nine top messages print in order, each only when sysPrinter exists and the text
            // is non-empty. The first uses h1, and the rest go through centerString as h2.
            if (sysPrinter != null && sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0) {
                needPrint.add(centerString("h1", sysPrinter.topMess1Text));
            }
            if (sysPrinter != null && sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.topMess2Text));
            }
            if (sysPrinter != null && sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.topMess3Text));
            }
            if (sysPrinter != null && sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.topMess4Text));
            }
            if (sysPrinter != null && sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.topMess5Text));
            }
            if (sysPrinter != null && sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.topMess6Text));
            }
            if (sysPrinter != null && sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.topMess7Text));
            }
            if (sysPrinter != null && sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.topMess8Text));
            }
            if (sysPrinter != null && sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.topMess9Text));
            }
            // The store label depends on whether WBO_STORE_NUMBER equals "100", ignoring case.
            needPrint.add(get2Line("Store", ePOSApplication.WBO_STORE_NUMBER.equalsIgnoreCase("100") ? "NORTH-MALL" : "Shop40A"));
            needPrint.add(get2Line("Station", "" + ePOSApplication.termID));
            // Closed orders show their close time; open ones show the current time.
            if (order.closeTime != null) {
                needPrint.add(get2Line("Date", DF.format(order.closeTime)));
            } else {
                needPrint.add(get2Line("Date", DF.format(new Date())));
            }
            needPrint.add(get2Line("Check#", "" + order.id));
            // A null last name prints as nothing instead of the word null.
            needPrint.add(get2Line("Operator", ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName)));
            needPrint.add("<table>");
            needPrint.add(getLineTRTitle("Qty ", "Product Name", "HK$"));
            needPrint.add("</table>");
            needPrint.add(getLine());
            // Rows come from a consolidated copy of the items, so a repeated plain item appears
            // once with its summed quantity and the order's own items stay unchanged.
            List<Orderitem> items = consolidate(order.orderitems);
            needPrint.add("<table>");
            for (int i = 0; i < items.size(); i++) {
                Orderitem oi = items.get(i);
                double qty = oi.qty;
                PLU p = DataSource.getItem(oi.itemID);
                String name = "";
                // Language 0 prints the item's own name.
                if (order.language == 0) {
                    name = oi.name;
                } else {
                    // non-default language uses the PLU's barCode field as the item name
                    if (p != null)
                        name = p.barCode;
                    else
                        name = oi.name;
                }
                // The quantity text is right-adjusted to width 3 by StringUtil and followed by a
                // space. The amount is unit price times quantity, so 12.5 by 2 passes 25.0 to the
                // currency format.
                String s = StringUtil.rightAdjust(getQty(qty), 3) + " ";
                needPrint.add(getLineTR(s, name, ePOSApplication.currency.getDF().format(oi.price * qty)));
            }
            needPrint.add("</table>");
            needPrint.add(getLine());
            needPrint.add("<table>");
            // Sub Total comes first, then one row per financial entry, using its calcTotal against
            // the order.
            needPrint.add(getLineTR("Sub Total: ", ePOSApplication.currency.getDF().format(order.calcSubTotal())));
            List<OrderFinancial> ofList = order.orderFinancials;
            for (int i = 0; i < ofList.size(); i++) {
                OrderFinancial of = ofList.get(i);
                needPrint.add(getLineTR(of.name, ePOSApplication.currency.getDF().format(of.calcTotal(order))));
            }
            // The Total row appears only when financial entries exist; without them, Sub Total is
            // the last amount.
            if (order.orderFinancials.size() != 0) {
                needPrint.add(getLineTR("Total: ", ePOSApplication.currency.getDF().format(order.calcTotal())));
                needPrint.add(getEmptyLine());
            }
            List<OrderTender> oTenderList = order.orderTenders;
            for (int i = 0; i < oTenderList.size(); i++) {
                OrderTender ot = oTenderList.get(i);
                // Tenders with a zero total are left off. A serial number, when present, follows
                // its tender as a left-aligned paragraph.
                if (ot.total != 0) {
                    // An empty tender name has no first byte.
                    byte tenderNameFirstByte = ot.name.length() > 0 ? ot.name.getBytes(encoding)[0] : 0;
                    needPrint.add(getLineTR(ot.name, ePOSApplication.currency.getDF().format(ot.total)));
                    if (ot.sn != null && ot.sn.length() > 0) {
                        needPrint.add(normalString(ot.sn));
                    }
                }
            }
            needPrint.add("</table>");
            needPrint.add(getEmptyLine());
            needPrint.add(getEmptyLine());
            needPrint.add(getEmptyLine());
            needPrint.add(getEmptyLine());
            // Closing banner, followed by the nine bottom messages under the same null and empty
            // checks as the top ones.
            needPrint.add(centerString("h1", "THANK YOU"));
            if (sysPrinter != null && sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess1Text));
            }
            if (sysPrinter != null && sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess2Text));
            }
            if (sysPrinter != null && sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess3Text));
            }
            if (sysPrinter != null && sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess4Text));
            }
            if (sysPrinter != null && sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess5Text));
            }
            if (sysPrinter != null && sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess6Text));
            }
            if (sysPrinter != null && sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess7Text));
            }
            if (sysPrinter != null && sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess8Text));
            }
            if (sysPrinter != null && sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0) {
                needPrint.add(centerString(sysPrinter.botMess9Text));
            }
            needPrint.add("</body></html>");


        } catch (Exception ex) {
        }
        // Joins the fragments by string concatenation and logs the full HTML before returning it.
        String nr = "";
        for (int i = 0; i < needPrint.size(); i++) {
            nr += needPrint.get(i);
        }
        Log.e("KHKH", "htlml is " + nr);
        return nr;
    }


    /**
     * Returns new Orderitem copies, never the input objects, so summing quantities leaves the
     * order unchanged. The first combinable line of an itemID keeps its position and takes later
     * quantities, while non-combinable lines are added as they come. For example, A qty 1, B, A
     * qty 2 gives A qty 3, B. A merged line keeps the first line's price and other fields.
     */
    private List<Orderitem> consolidate(List<Orderitem> items) {
        List<Orderitem> r = new ArrayList<Orderitem>();
        HashMap<Long, Orderitem> map = new HashMap<Long, Orderitem>();
        for (int i = 0; i < items.size(); i++) {
            Orderitem oi = items.get(i);
            Orderitem n = new Orderitem();
            ObjectUtils.fieldCopy(oi, n);
            if (isCombinable(oi)) {
                if (map.containsKey(n.itemID)) {
                    map.get(n.itemID).qty += n.qty;
                } else {
                    map.put(n.itemID, n);
                    r.add(n);
                }
            } else {
                r.add(n);
            }
        }
        return r;
    }

    /**
     * A line can be merged only when it is a plain sale. That means not kiosk mode, not an
     * open-price PLU, no modifier level, no discount and no weight. It also needs a positive
     * quantity, a non-negative line total, no promotion main or set flag and no sub-items. Any one
     * of these conditions blocks merging.
     */
    protected boolean isCombinable(Orderitem oi) {
        if (ePOSApplication.KIOSK_MODE) return false;
        PLU p = DataSource.getItem(oi.itemID);
        if (p != null && p.openPrice != null && p.openPrice)
            return false;
        if (oi.modifierLevel != 0) return false;
        return oi.discAmount == 0D && oi.qty > 0 && oi.linetotal >= 0l
                && oi.weight == 0d && oi.modifierLevel == 0
                && !oi.checkStatus(Orderitem.PROMOTION_MAIN)
                && !oi.checkStatus(Orderitem.PROMOTION_SET)
                && oi.getSubitem().size() == 0;
    }

    /**
     * Renders the HTML string into a bitmap BITMAP_WIDTH pixels wide, using the application
     * context.
     */
    private Bitmap getBitmap(String t) {
        Html2Bitmap html2Bitmap = new Html2Bitmap.Builder()
                .setContext(ePOSApplication.context)
                .setContent(WebViewContent.html(t)).setBitmapWidth(BITMAP_WIDTH).build();
        return html2Bitmap.getBitmap();
    }

    /**
     * True when any of printerDevice2 through printerDevice8 equals 1; printerDevice1 is not
     * consulted.
     */
    private boolean hasOwnPrint(PLU p) {
        return ((p.printerDevice2 == 1)
                || (p.printerDevice3 == 1)
                || (p.printerDevice4 == 1)
                || (p.printerDevice5 == 1)
                || (p.printerDevice6 == 1)
                || (p.printerDevice7 == 1)
                || (p.printerDevice8 == 1));
    }

    /**
     * Adds the item to the list keyed by printer, creating that list on the first item for the
     * printer.
     */
    private void handleQueue(HashMap<String, List<Orderitem>> queueMap, Orderitem item, String printer) {

        if (queueMap.get(printer) == null) {
            List<Orderitem> list = new ArrayList<Orderitem>();
            list.add(item);
            queueMap.put(printer, list);
        } else {
            queueMap.get(printer).add(item);
        }
    }

    /**
     * Same per-printer grouping, for void log entries.
     */
    private void handleQueue(HashMap<String, List<OrderVoidLog>> queueMap, OrderVoidLog item, String printer, String ref) {

        if (queueMap.get(printer) == null) {
            List<OrderVoidLog> list = new ArrayList<OrderVoidLog>();
            list.add(item);
            queueMap.put(printer, list);
        } else {
            queueMap.get(printer).add(item);
        }

    }

    /**
     * Separator built by StringUtil.rightAdjust from a dash to width 16, ended with a newline and
     * encoded with the current encoding. getBytes throws if that charset is unsupported.
     */
    private byte[] writeLine() throws Exception {
        return (StringUtil.rightAdjust("-", 16, "-") + "\n").getBytes(encoding);
    }

    /**
     * Name, a space, the price and a newline, in the current encoding.
     */
    private byte[] writeQty(String name, String price) throws Exception {
        return (name + " " + price + "\n").getBytes(encoding);
    }

    private byte[] writeName(String name) throws Exception {
        return (name + "\n").getBytes(encoding);
    }

    private byte[] writeLine(String name, String price) throws Exception {
        return (name + " " + price + "\n").getBytes(encoding);
    }

    /**
     * Builds, but does not send, a void ticket for one void log entry. It holds a centred,
     * enlarged heading and table name, then left-aligned time, staff name, quantity with item
     * name, and the modifier lines. On an exception, the commands collected so far are returned.
     */
    public List<byte[]> printVoidNormal(OrderVoidLog ovl, String printer) {
        Order order = ovl.order;
        List<byte[]> needPrint = new ArrayList<byte[]>();
        try {
            needPrint.add(ESCUtil.init_printer());
            needPrint.add(ESCUtil.boldOn());
            // ESC r 1: select the second print colour
            needPrint.add(((char) 0x1b + "r" + (char) 0x01).getBytes());
            needPrint.add(ESCUtil.alignCenter());
            // GS ! 0x11: double width and double height
            if (isThermal(printer))
                needPrint.add(((char) 0x1d + "!" + (char) 0x11).getBytes());
            else
                needPrint.add(ESCUtil.fontSizeSetBig(10));
            // The heading and table line are encoded with the encoding field so multibyte
            // characters reach the printer, while the plain command strings use the platform
            // default charset.
            needPrint.add("** 取 消 **\n".getBytes(encoding));
            needPrint.add("\n".getBytes());
            needPrint.add(("臺號:" + getTableName(ovl.order.tableID) + "\n").getBytes(encoding));
            needPrint.add(ESCUtil.alignLeft());
            needPrint.add(writeLine("時間：", HF.format(ovl.voidTime)));
            needPrint.add(writeLine("員工：", ovl.voidByName));
            needPrint.add(writeLine());
            // The quantity is truncated to an int, so 2.5 prints as 2, and the name is trimmed.
            needPrint.add(writeLine("" + (int) ovl.qty, ovl.name.trim()));
            List<OrderVoidLog> lst = ovl.getSubitem();
            for (int i = 0; i < lst.size(); i++) {
                OrderVoidLog s = lst.get(i);
                // Only sub-entries with voidType 1 are listed, each indented and marked with an
                // asterisk.
                if (s.voidType == 1) {
                    needPrint.add(writeLine("", "  *" + s.name.trim()));
                }
            }
            needPrint.add(writeLine());
            // Five line feeds advance the paper after the ticket body.
            needPrint.add("\n".getBytes());
            needPrint.add("\n".getBytes());
            needPrint.add("\n".getBytes());
            needPrint.add("\n".getBytes());
            needPrint.add("\n".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return needPrint;
    }

    /**
     * Whole quantities drop the decimal part, so 2.0 gives "2" while 1.5 gives "1.5".
     */
    private String getQty(double qty) {
        if (qty == (int) qty) {
            return "" + (int) qty;
        } else {
            return "" + qty;
        }

    }

    /**
     * Returns true for every printer, so printVoidNormal always sends the GS ! size command.
     */
    private boolean isThermal(String printer) {
        return true;
    }


    private void setPrintStatus(Order order) {
    }

    /**
     * Single line break used as vertical spacing between receipt sections.
     */
    public String getEmptyLine() {
        return "<br/>";
    }

    /**
     * Horizontal rule with a solid one-pixel border, drawn above and below the item table.
     */
    public String getLine() {
        return "<hr style='border: 1px solid black;line-height:50%;'/>";
    }
}
