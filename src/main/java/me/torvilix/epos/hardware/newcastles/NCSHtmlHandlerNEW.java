/*
 * Builds receipt documents as HTML strings and renders such HTML into bitmaps for printing.
 * getHtmlPrint lays out an order receipt from the order's items, financial lines, tenders and
 * optional VAT figures, framed by header and footer messages from a SystemPrinter record that the
 * constructor loads once. The two getCardHtmlPrint overloads parse a card tender's stored JSON
 * response into a Root object and lay out a merchant or customer card slip from it. Each layout
 * method collects fragments from the small tag helpers in a list and joins them in order into one
 * document with its own embedded stylesheet. getPrintBM renders such a document into a
 * 410-pixel-wide bitmap, and getPH hands out one shared, lazily created instance.
 */
package me.torvilix.epos.hardware.newcastles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.currency.Currency;
import me.torvilix.epos.currency.CurrencyUtils;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.newcastles.data.Root;
import me.torvilix.epos.hardware.printing.BarcodeMap;
import me.torvilix.epos.utils.LogUtils;

/**
 * The helpers only return markup; their class names (f1, t1, t2, t3, s20 and so on) take effect
 * only through the stylesheet at the head of whichever document they end up in.
 */
public class NCSHtmlHandlerNEW {
    /**
     * Set by getPH on its first call and reused afterwards, so the SystemPrinter read in the
     * constructor is never reloaded while this instance lives.
     */
    public static NCSHtmlHandlerNEW instance;
    /**
     * Format for the receipt's Date line, for example "05/03/2024 14:07"; SimpleDateFormat keeps
     * parsing state, so this shared static instance serves every caller.
     */
    public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static DateFormat DFW =  new SimpleDateFormat("dd/MM/yy HH:mm");
    /**
     * The positive and negative subpatterns both force at least one integer digit and exactly two
     * decimals, so 0.5 gives "0.50" and -3.5 gives "-3.50"; used only for the VAT block, while
     * other amounts go through the currency's own formatter.
     */
    public static DecimalFormat EF = new DecimalFormat("###0.00;-###0.00");
    /**
     * Supplies the nine top and nine bottom message lines; stays null if loading fails, and every
     * use in getHtmlPrint checks for null first.
     */
    SystemPrinter sysPrinter = null;
    private String TAG = "SYSPRN";

    /**
     * Loads the SystemPrinter row with id 1; any exception is logged and leaves sysPrinter null,
     * so receipts then print without header and footer messages.
     */
    public NCSHtmlHandlerNEW() {
        try {
            sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
        }catch(Exception e){
            LogUtils.e(TAG, e.getMessage());
        }
    }

    private Bitmap getBitmap(String htmlData) {
        // The width fixes the page the HTML is laid out on, so the absolute offsets in the
        // stylesheets (50, 200 and 300 px) must stay inside this 410-pixel width.
        Html2Bitmap html2Bitmap = new Html2Bitmap.Builder()
                .setContext(ePOSApplication.context)
                .setContent(WebViewContent.html(htmlData))
                .setBitmapWidth(410)
                .build();

        return html2Bitmap.getBitmap();
    }

    /**
     * Public entry point for rendering any document built by this class, such as the output of
     * getHtmlPrint or getCardHtmlPrint.
     */
    public Bitmap getPrintBM(String htmlData) {

        return getBitmap(htmlData);
    }


    /**
     * Creates the instance on first call only; because the SystemPrinter record is read in the
     * constructor, changes made to it later are not picked up by the shared instance.
     */
    public static NCSHtmlHandlerNEW getPH() {
        if (instance == null) {
            instance = new NCSHtmlHandlerNEW();
        }
        return instance;


    }


    /**
     * Two-column row: the right value goes in a t2 span, which the receipt stylesheet places at
     * 300 px and the card stylesheet at 200 px, so the same call lines up differently in the two
     * kinds of document.
     */
    public String getLine(String left, String right) {
        return "<p><span class='f1'>" + left + "</span><span class='f1 t2 right'>" + right + "</span></p>";
    }

    /**
     * Three-column h4 row using s20, t2 and t3; only the card stylesheet defines h4, s20 and the
     * t2 at 200 px and t3 at 300 px offsets it relies on.
     */
    public String get3Line(String left, String middle, String right) {
        return "<h4 class='s20'><span >" + left + "</span><span class='t2 center'>" + middle + "</span><span class='t3 right'>"
                + right + "</span></h4>";
    }

    /**
     * Like getLine(left, right) but with no absolute offset, so the right text follows straight
     * after the left one in normal flow.
     */
    public String getCardLine(String left, String right) {
        return "<p><span class='f1'>" + left + "</span><span class='f1 left'>" + right + "</span></p>";
    }

    /**
     * Key and value in the smaller f2 size, with the value at the t3 offset; the card slips use it
     * for the date and time pair.
     */
    public String getKV(String left, String right) {
        return "<p><span class='f2'>" + left + "</span><span class='f2 t3 right'>" + right + "</span></p>";
    }

    /**
     * The line is built by StringUtil.leftAdjust with width 24 and lineChar as its fill argument,
     * and the shorter class tightens line height; the card slips call it with an empty text for a
     * rule and with "x" and "_" for the signature line.
     */
    public String getUnderLine(String tag, String lineChar, String storeName) {
        return "<" + tag + " class='center shorter'>" + StringUtil.leftAdjust(storeName, 24, lineChar) + "</" + tag + ">";
    }

    public String centerString(String tag, String string) {

        return "<" + tag + " class='center'>" + string + "</" + tag + ">";
    }

    /**
     * classString is added after center in the same class attribute, so a caller can pass several
     * space-separated classes.
     */
    public String centerString(String tag, String classString, String string) {

        return "<" + tag + " class='center " + classString + "'>" + string + "</" + tag + ">";
    }

    public String rightString(String tag, String string) {

        return "<" + tag + " class='right'>" + string + "</" + tag + ">";
    }

    public String tagString(String tag, String string) {

        return "<" + tag + ">" + string + "</" + tag + ">";
    }

    /**
     * cls becomes the whole class attribute, unlike centerString where center is always included.
     */
    public String tagString(String tag, String cls, String string) {

        return "<" + tag + " class='" + cls + "'>" + string + "</" + tag + ">";
    }

    public String centerString(String string) {

        return centerString("h2", string);
    }

    public String normalString(String string) {

        return normalString("p", string);
    }
    public String normalString(String tag, String string) {

        return "<" + tag + " class='left'>" + string + "</" + tag + ">";
    }
    /**
     * The break class wraps at any character with full line height, for long unbroken text that
     * would otherwise run past the bitmap width.
     */
    public String normalHuge(String tag, String string){
        return "<" + tag + " class='left break'>" + string + "</" + tag + ">";
    }

    /**
     * Casting truncates toward zero, so a quantity of 2.7 prints as "2" and -1.5 as "-1".
     */
    private String geQtyString(double qty) {
        return "" + (int) qty;
    }

    /**
     * Item row for the receipt: quantity in the first span, name at the t1 offset (50 px) and line
     * total at t2 (300 px); overloaded with getLine(left, right) only by the number of arguments.
     */
    public String getLine(String qty, String name, String lintTotal) {

        return "<p><span class='f1 right'>" + qty + "</span><span class='f1 t1'>" + name +
                "</span><span class='f1 t2 right'>" + lintTotal + "</span></p>";
    }


    /**
     * Returns null when the fixed logo file is absent; BitmapFactory.decodeFile also returns null
     * when the file cannot be decoded, so callers must handle null either way.
     */
    public Bitmap getLogo(){
        File imgFile = new File("/sdcard/wbo/out/receiptlogo.jpg");
        if(imgFile.exists()){
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return null;
    }

    /**
     * A negative index prints every tender; an index of zero or more prints only that split's
     * tender (plus a following non-positive one) and scales the VAT block to it. Any exception
     * while building stops the layout, and the fragments added so far are still joined and
     * returned.
     */
    public String getHtmlPrint(Order order, int index) {
        String line = "";
        String result = "";
        List<String> helpList = new ArrayList<>();

        try {

            // Receipt stylesheet; it places t3 at 200 px and t2 at 300 px, the reverse of the card
            // stylesheet, and does not define h4, s20 or shorter.
            helpList.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:40%;}" +
                    "p {color:black;line-height:50%;font-size:22px}.f1 {font-size:22px}" +
                    ".f2 {font-size:18px}" +
                    ".t1 {position:absolute;left:50px;}" +
                    ".t2 {position:absolute;left:300px;}" +
                    ".t3 {position:absolute;left:200px;}" +
                    ".center {text-align:center;}.right {text-align:right;}" +
                    ".break {word-break:break-all;line-height:100%}" +
                    "</style><body>");

            // A refund receipt opens with two blank lines and a large REFUND heading before the
            // usual header.
            if (order.is_refund) {
                helpList.add(getEmptyLine());
                helpList.add(getEmptyLine());
                helpList.add(centerString("h1", "REFUND"));
            }

            helpList.add(getEmptyLine());

            // Each of the nine top messages is printed only when the record exists and the text is
            // non-empty; the first is an h1 heading and the rest use the h2 default of
            // centerString.
            if (sysPrinter != null && sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0)
                helpList.add(centerString("h1", sysPrinter.topMess1Text));
            if (sysPrinter != null && sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0)
                helpList.add(centerString(sysPrinter.topMess2Text));
            if (sysPrinter != null && sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0)
                helpList.add(centerString(sysPrinter.topMess3Text));
            if (sysPrinter != null && sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0)
                helpList.add(centerString(sysPrinter.topMess4Text));
            if (sysPrinter != null && sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0)
                helpList.add(centerString(sysPrinter.topMess5Text));
            if (sysPrinter != null && sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0)
                helpList.add(centerString(sysPrinter.topMess6Text));
            if (sysPrinter != null && sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0)
                helpList.add(centerString(sysPrinter.topMess7Text));
            if (sysPrinter != null && sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0)
                helpList.add(centerString(sysPrinter.topMess8Text));
            if (sysPrinter != null && sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0)
                helpList.add(centerString(sysPrinter.topMess9Text));

            // Tab and Table lines need non-empty names, while the Guests line further down is
            // shown whenever either name is non-null, even if empty.
            if(order.tabName!=null && order.tabName.length()>0)
                helpList.add(normalString("Tab: " + order.tabName));
            if(order.tableName!=null && order.tableName.length()>0)
                helpList.add(normalString("Table: " + order.tableName));

            helpList.add(normalString("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:" + ePOSApplication.termID));
            // Orders without a close time use the print time instead.
            if(order.closeTime!=null)
                helpList.add(normalString(" Date:" + DF.format(order.closeTime)));
            else
                helpList.add(normalString(" Date:" + DF.format(new Date())));
            if(order.tableName!=null || order.tabName!=null)
                helpList.add(normalString(" Guests: " + order.guests));
            helpList.add(normalString(" Check:" + order.id));
            // A null last name prints as empty text, so the line ends with the first name followed
            // by a space.
            helpList.add(normalString(" Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)));

            helpList.add(getLine());
            helpList.add(getEmptyLine());

            List<Orderitem> listoi = order.orderitems;
            // An order of type 11 with no items gets a single voided notice, and the item loop
            // below then adds nothing.
            if(order.orderType.longValue() == 11L && listoi.size() ==0) {
                helpList.add(normalString("Item(s) Voided!"));
            }
            for (int i = 0; i < listoi.size(); ++i) {
                Orderitem selOI = listoi.get(i);
                PLU plu= DataSource.getItem(selOI.itemID);
                // With language 0, or when the PLU lookup finds nothing, the order item's own name
                // is printed; otherwise the PLU's barCode text stands in as the name.
                String printNm = order.language== 0 || plu==null?selOI.name:plu.barCode;
                helpList.add(getLine(StringUtil.rightAdjust(geQtyString(selOI.qty),3)+" ", printNm, ePOSApplication.currency.getDF().format(selOI.linetotal)));
                // A code line is added under the item only when the PLU has a barCode and the
                // currency code is not HKD; a BarcodeMap entry for the PLU id wins over the text
                // of barCode before its first colon, so "123:ABC" gives "123".
                if(plu!=null && plu.barCode!=null &&  !ePOSApplication.currency.getCode().equalsIgnoreCase("HKD")) {
                    try {
                        helpList.add(normalString("  " + (BarcodeMap.pluMap.containsKey(plu.id) ? BarcodeMap.pluMap.get(plu.id) : plu.barCode.split(":")[0])));
                    }catch(Exception e){
                        helpList.add(normalString("  " + BarcodeMap.pluMap.get(plu.id)));
                    }
                }

                // Only items with a non-zero discount get the extra row of discount name and
                // amount.
                if (selOI.discAmount != 0 ) {

                        helpList.add("");
                        helpList.add(getLine(selOI.discName, ePOSApplication.currency.getDF().format(selOI.discAmount)));
                }
            }

            helpList.add(getLine());

            helpList.add(getLine("Sub Total: ", ePOSApplication.currency.getDF().format(order.getSubTotal())));
            List<OrderFinancial> listSum = order.orderFinancials;
            for(int i=0; i<listSum.size();i++) {
                OrderFinancial sum = listSum.get(i);
                helpList.add(getLine(sum.name, ePOSApplication.currency.getDF().format(sum.calcTotal(order))));
            }
            // The Total line appears only when there are financial lines; with none, Sub Total is
            // the last amount before the tenders.
            if(order.orderFinancials.size()!=0) {
                helpList.add(getLine("Total: ", ePOSApplication.currency.getDF().format(order.getTotal(false))));
                helpList.add(getEmptyLine());
            }



			// Sums the tender amounts printed for one split, which later scales the VAT figures;
			// stays 0 when all tenders are printed.
			double splitTotal = 0;
            // Prints the tender at index and, if the next tender exists and its total is zero or
            // negative, that one too. For example, with tender totals 30 and -5 and index 0, both
            // print and splitTotal is 25.
            if(index >=0){
                helpList.add("* Split " + (index + 1) + " *");
                OrderTender selTender = order.orderTenders.get(index);
                printTender(selTender, helpList);
                splitTotal += selTender.total;
                int NextTnder = index + 1;
                // The bound check stops the look-ahead at the last tender, so a split at the final
                // index prints a single tender.
                if(NextTnder <= order.orderTenders.size() - 1) {
                    selTender = order.orderTenders.get(NextTnder);
                    if(selTender.total <= 0)
                       {
                        printTender(selTender, helpList);
                        splitTotal += selTender.total;
                    }

                }
            }else {
                List<OrderTender> listTender = order.orderTenders;
                for (int i = 0; i < listTender.size(); ++i) {
                    OrderTender selTender = listTender.get(i);
                    // Tenders with a zero total are left off when printing the whole order.
                    if (selTender.total != 0) {
                        printTender(selTender, helpList);
                    }
                }
            }
            helpList.add(getEmptyLine());



            // For a split each VAT figure is scaled by splitTotal over the order total and then
            // passed through BeeScale.getValue. For example, with vatable 100, order total 120 and
            // splitTotal 30, the factor is 0.25 and the vatable amount becomes 25 before that
            // step.
            if (ePOSApplication.PRINT_VAT_ON_BILL) {
                 double vatableAmt = order.getVatable();
                double netTotal = order.getNetTotal();
				double vatAmt = order.getVATTotal();
                if(index >=0) {
                    helpList.add(centerString("* VAT By Splits *"));
                    vatableAmt = vatableAmt*(splitTotal/order.getTotal(false));
                    vatAmt = vatAmt*(splitTotal/order.getTotal(false));
                    netTotal = netTotal*(splitTotal/order.getTotal(false));
                    vatableAmt = BeeScale.getValue(vatableAmt);
                    netTotal = BeeScale.getValue(netTotal);
                    vatAmt = BeeScale.getValue(vatAmt);
                }
               // Each figure is formatted by EF and then passed to StringUtil.rightAdjust with
               // width 7, so all three values share one column after their fixed-width labels.
               helpList.add(normalString("Vatable Amt :" + StringUtil.rightAdjust(EF.format(vatableAmt),7)));
                helpList.add(normalString("Net Total   :" + StringUtil.rightAdjust(EF.format(netTotal),7)));
                helpList.add(normalString("Vat/Tax     :" + StringUtil.rightAdjust(EF.format(vatAmt),7)));
                helpList.add(getEmptyLine());
            }

            helpList.add(getEmptyLine());
            helpList.add(getEmptyLine());
            helpList.add(getEmptyLine());
            if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess1Text));
            if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess2Text));
            if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess3Text));
            if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess4Text));
            if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess5Text));
            if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess6Text));
            if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess7Text));
            if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess8Text));
            if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length() >0)
                helpList.add(centerString(sysPrinter.botMess9Text));
            helpList.add(getEmptyLine());
            helpList.add(getEmptyLine());
            helpList.add("</body></html>");


        }catch(Exception e){

        }

        // Joins the fragments in the order they were added; the document is closed only if
        // building reached the closing body and html tags.
        for(int i=0;i<helpList.size();i++){
            line = helpList.get(i);
            result += line;
        }
        return result;
    }

    /**
     * Appends the tender name and amount, then one raw line for each comma-separated entry in sn.
     * The sn entries go in without a tag, so they run together unless they carry their own markup.
     * An empty tender name has no first byte in bs.
     */
    private void printTender(OrderTender selTender, List<String> helpList) {
        byte[] bs=selTender.name.getBytes();
        byte first = bs.length > 0 ? bs[0] : 0;
        helpList.add(getLine(selTender.name, ePOSApplication.currency.getDF().format(selTender.total)));

        // A null or empty sn adds nothing after the name and amount row.
        if(selTender.sn!=null && selTender.sn.length()>0){
            String sn[] = selTender.sn.split(",");
            for(int j=0; j<sn.length;j++){

                helpList.add(sn[j]);
            }
        }
    }

    /**
     * Builds a slip from one tender and returns an empty string unless its vendor is NCS and the
     * response parses to a non-null Root. Index 0 gives the merchant copy with a signature line,
     * any other index the customer copy. Unlike getHtmlPrint, nothing here catches exceptions, so
     * a missing field in the parsed response propagates to the caller.
     */
    public String getCardHtmlPrint(OrderTender t, int index) {
        List<String> helpList = new ArrayList<>();
        Root r = null;
        // Only NCS tenders are parsed; for any other vendor r stays null and the method returns
        // early.
        if(t.vendor.equalsIgnoreCase("NCS")) {
            r = JSON.parseObject(t.response, Root.class);
        }
        String line = "";
        String result = "";
        if(r==null)
            return "";

        helpList.add("<html><head><style>h1 {color:black;}h2 {color:black;" +
                "font-size:18px;font-stretch:ultra-condensed;font-weight:bold;}" +
                "h3 {color:black;font-size:30px;font-weight:bold;}" +
                "h4 {color:black;font-size:25px;font-stretch:ultra-condensed;font-weight:bold;}" +
                "h5 {color:black;font-size:20px;font-stretch:ultra-condensed;font-weight:bold;" +
                "transform: scaleY(1.3)}" +
                "p {color:black;line-height:40%;font-size:20px}" +
                ".f1 {font-size:25px}.f2 {font-size:22px}" +
                ".fb {color:black;font-size:25px;font-weight:bold;}" +
                ".fc {color:black;font-size:22px;font-weight:bold;font-stretch:ultra-condensed;}" +
                ".fapp {color:black;font-size:35px;font-weight:bold;}" +
                ".t1 {position:absolute;left:50px;}" +
                ".t2 {position:absolute;left:200px;}" +
                ".t3 {position:absolute;left:300px;}" +
                ".center {text-align:center;}" +
                ".right {text-align:right;}" +
                ".shorter {line-height:20%;}" +
                ".s20 {line-height:20%;}" +
                ".s40 {line-height:40%;}" +
                ".break {word-break:break-all;line-height:100%}" +
                "</style><body>");

        helpList.add(centerString("h1", ePOSApplication.WBO_SITE_NAME));

        helpList.add(getEmptyLine());
        helpList.add(getEmptyLine());
        helpList.add(tagString("p", "TERMINAL ID: " + r.data.EcrId));

        helpList.add(getUnderLine("h1", "-", ""));

        // respDateTime must contain a space, since dt[1] is read; the part before the first space
        // goes left and the part after it right.
        String[] dt = r.data.data.host.respDateTime.split(" ");
        helpList.add(getKV(dt[0], dt[1]));

        helpList.add(getEmptyLine());
        helpList.add(tagString("p", "MERCHANT #: 1234"));
        helpList.add(tagString("p", r.data.data.payment.cardType));
        helpList.add(tagString("p", r.data.data.payment.cardAcquisition));
        helpList.add(getEmptyLine());
        helpList.add(tagString("p", "AID: " + r.data.data.emv._4F));
        helpList.add(tagString("p", "ACCT #: " + r.data.data.payment.maskedPan));
        helpList.add(tagString("h3", "s40", (r.data.data.payment.cardGroup + " " +
                r.data.response).toUpperCase()));
        helpList.add(tagString("h2", "s40", "TRAN #:" + r.data.data.host.tranNo +
                " REF #:" + r.data.data.host.referenceNumber));
        helpList.add(rightString("p", "AUTH #" + r.data.data.host.approvalCode));
        helpList.add(getEmptyLine());

        // The currency for the amount rows comes from the emv _5F2A field of the response, not
        // from the application's configured currency.
        Currency currency = CurrencyUtils.getCurrencyFromISO(r.data.data.emv._5F2A);

        // Base and Tip rows appear only when baseAmount is present and differs, ignoring case,
        // from totalAmount as text. For example, base "10.00" and total "12.00" print Base, Tip
        // and then AMOUNT, while equal strings print AMOUNT alone.
        if (r.data.data.host.baseAmount != null && !r.data.data.host.baseAmount.equalsIgnoreCase(r.data.data.host.totalAmount)) {
            helpList.add(get3Line("Base Amt", currency.getCode(), currency.getSymbol() + r.data.data.host.baseAmount));
            helpList.add(get3Line("Tip", currency.getCode(), currency.getSymbol() + r.data.data.host.tipAmount));
        }

        helpList.add(get3Line("AMOUNT", currency.getCode(), currency.getSymbol() + r.data.data.host.totalAmount));
        helpList.add(centerString("p", "fapp", r.data.data.host.responseText));

        // Index 0 gets the signature line and debit wording; any other index gets thanks and
        // retain-receipt wording.
        if (index == 0) {
            helpList.add(getUnderLine("h1", "_", "x"));
            helpList.add(getEmptyLine());
            helpList.add(centerString("p", "PLEASE DEBIT MY ACCOUNT"));
        } else {
            helpList.add(getEmptyLine());
            helpList.add(centerString("p", "THANK YOU"));
            helpList.add(centerString("p", "PLEASE RETAIN RECEIPT"));
        }

        helpList.add(getEmptyLine());

        helpList.add(tagString("p", "TC: " + r.data.data.emv._9F26));
        helpList.add(tagString("p", "TVR: " + r.data.data.emv._95));
        helpList.add(tagString("p", "TSI: " + r.data.data.emv._9B));

        helpList.add(getEmptyLine());

        // The trailing paragraph and breaks add feed space at the end of either copy.
        if (index == 0) {
            helpList.add(centerString("h3", "MERCHANT COPY"));
            helpList.add("<p/><br/><br/><br/>");
        } else {
            helpList.add(centerString("h3", "CUSTOMER COPY"));
            helpList.add(centerString("p", "RETAIN THIS COPY FOR"));
            helpList.add(centerString("p", "STATEMENT VERIFICATION"));
            helpList.add("<p/><br/><br/><br/>");
        }

        helpList.add("</body></html>");


        for(int i=0;i<helpList.size();i++){
            line = helpList.get(i);
            result += line;
        }
        return result;
    }

    /**
     * Same slip as the tender overload, but the response is taken from the order's tenders; the
     * index again chooses the merchant copy (0) or the customer copy.
     */
    public String getCardHtmlPrint(Order order, int index) {
        List<String> helpList = new ArrayList<>();
        List<OrderTender> listTender = order.orderTenders;
        Root r = null;
        String line = "";
        String result = "";
        // The loop does not stop at a match, so with several NCS tenders the response of the last
        // one is used.
        for(int i=0;i < listTender.size();i++) {
            OrderTender selTender = listTender.get(i);
            if(selTender.vendor.equalsIgnoreCase("NCS")) {
                r = JSON.parseObject(selTender.response, Root.class);
            }
        }

        // An order with no NCS tender yields an empty string rather than a document.
        if(r==null)
            return "";

        helpList.add("<html><head><style>h1 {color:black;}h2 {color:black;" +
                "font-size:18px;font-stretch:ultra-condensed;font-weight:bold;}" +
                "h3 {color:black;font-size:30px;font-weight:bold;}" +
                "h4 {color:black;font-size:25px;font-stretch:ultra-condensed;font-weight:bold;}" +
                "h5 {color:black;font-size:20px;font-stretch:ultra-condensed;font-weight:bold;" +
                "transform: scaleY(1.3)}" +
                "p {color:black;line-height:40%;font-size:20px}" +
                ".f1 {font-size:25px}.f2 {font-size:22px}" +
                ".fb {color:black;font-size:25px;font-weight:bold;}" +
                ".fc {color:black;font-size:22px;font-weight:bold;font-stretch:ultra-condensed;}" +
                ".fapp {color:black;font-size:35px;font-weight:bold;}" +
                ".t1 {position:absolute;left:50px;}" +
                ".t2 {position:absolute;left:200px;}" +
                ".t3 {position:absolute;left:300px;}" +
                ".center {text-align:center;}" +
                ".right {text-align:right;}" +
                ".shorter {line-height:20%;}" +
                ".s20 {line-height:20%;}" +
                ".s40 {line-height:40%;}" +
                ".break {word-break:break-all;line-height:100%}" +
                "</style><body>");

        helpList.add(centerString("h1", ePOSApplication.WBO_SITE_NAME));

        helpList.add(getEmptyLine());
        helpList.add(getEmptyLine());
        helpList.add(tagString("p", "TERMINAL ID: " + r.data.EcrId));

        helpList.add(getUnderLine("h1", "-", ""));

        String[] dt = r.data.data.host.respDateTime.split(" ");
        helpList.add(getKV(dt[0],dt[1]));

        helpList.add(getEmptyLine());
        helpList.add(tagString("p", "MERCHANT #: 1234"));
        helpList.add(tagString("p", r.data.data.payment.cardType));
        helpList.add(tagString("p", r.data.data.payment.cardAcquisition));
        helpList.add(getEmptyLine());
        helpList.add(tagString("p", "AID: " + r.data.data.emv._4F));
        helpList.add(tagString("p", "ACCT #: " + r.data.data.payment.maskedPan));
        helpList.add(tagString("h3", "s40", (r.data.data.payment.cardGroup + " " +
                 r.data.response).toUpperCase()));
        helpList.add(tagString("h2", "s40","TRAN #:" + r.data.data.host.tranNo +
                " REF #:" + r.data.data.host.referenceNumber));
        helpList.add(rightString("p", "AUTH #" + r.data.data.host.approvalCode));
        helpList.add(getEmptyLine());

        Currency currency = CurrencyUtils.getCurrencyFromISO(r.data.data.emv._5F2A);

        if(r.data.data.host.baseAmount!=null && !r.data.data.host.baseAmount.equalsIgnoreCase(r.data.data.host.totalAmount)) {
            helpList.add(get3Line("Base Amt", currency.getCode(), currency.getSymbol() + r.data.data.host.baseAmount));
            helpList.add(get3Line("Tip", currency.getCode(), currency.getSymbol() + r.data.data.host.tipAmount));
        }

        helpList.add(get3Line("AMOUNT", currency.getCode(), currency.getSymbol() + r.data.data.host.totalAmount));
        helpList.add(centerString("p", "fapp", r.data.data.host.responseText));

        if(index == 0) {
            helpList.add(getUnderLine("h1", "_", "x"));
            helpList.add(getEmptyLine());
            helpList.add(centerString("p", "PLEASE DEBIT MY ACCOUNT"));
        }else {
            helpList.add(getEmptyLine());
            helpList.add(centerString("p", "THANK YOU"));
            helpList.add(centerString("p", "PLEASE RETAIN RECEIPT"));
        }

        helpList.add(getEmptyLine());

        helpList.add(tagString("p", "TC: " + r.data.data.emv._9F26));
        helpList.add(tagString("p", "TVR: " + r.data.data.emv._95));
        helpList.add(tagString("p", "TSI: " + r.data.data.emv._9B));

        helpList.add(getEmptyLine());

        if(index == 0) {
            helpList.add(centerString("h3", "MERCHANT COPY"));
            helpList.add("<p/><br/><br/><br/>");
        }else {
            helpList.add(centerString("h3","CUSTOMER COPY"));
            helpList.add(centerString("p", "RETAIN THIS COPY FOR"));
            helpList.add(centerString("p","STATEMENT VERIFICATION"));
            helpList.add("<p/><br/><br/><br/>");
        }

        helpList.add("</body></html>");


        for(int i=0;i<helpList.size();i++){
            line = helpList.get(i);
            result += line;
        }
        return result;
    }


    /**
     * Cuts text into consecutive pieces of size characters, with a shorter last piece. For
     * example, a 10-character text and size 4 give an initial capacity of (10 + 3) / 4 = 3 and
     * pieces at 0-4, 4-8 and 8-10; size must be positive, or the capacity division fails.
     */
    public List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with. You could use an array
        // instead if you wanted.
        List<String> pieces = new ArrayList<String>((text.length() + size - 1) / size);

        // Math.min keeps the last substring inside the text when its length is not a multiple of
        // size.
        for (int start = 0; start < text.length(); start += size) {
            pieces.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return pieces;
    }

    /**
     * A single break tag; the layouts stack several of them for vertical spacing.
     */
    public String getEmptyLine(){
        return "<br/>";

    }
    /**
     * Horizontal rule used as the separator line on the order receipt.
     */
    public String getLine(){
        return "<hr style='border: 1px solid black;line-height:50%;'/>";
    }
}
