/*
 * Builds receipt markup as HTML strings and turns it into printer bitmaps. getHtmlPrint builds a
 * sales bill from an Order in this order: header messages from the stored SystemPrinter row, order
 * details, item lines, financials, tenders (all of them or one split), an optional VAT block and
 * footer messages. getCardHtmlPrint parses the NCS tender's JSON response into a Root and lays out
 * a card-payment slip, as a merchant or customer copy. Small helpers wrap text in tags whose CSS
 * classes come from the style block each document embeds. getPrintBM renders finished HTML to a
 * bitmap MAX_WIDTH pixels wide.
 */
package me.torvilix.epos.hardware.newcastles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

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
import me.torvilix.epos.hardware.newcastles.data.data.Host;
import me.torvilix.epos.hardware.printing.BarcodeMap;
import me.torvilix.epos.utils.LogUtils;

public class NCSHtmlHandler {
    // 全局变量

    public static DateFormat DF=new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Same pattern as DF but with a two-digit year.
     */
    public static DateFormat DFW=new SimpleDateFormat("dd/MM/yy HH:mm");
    /**
     * Always two decimals and at least one integer digit, with a leading minus from the negative
     * subpattern, e.g. 12.5 gives "12.50" and -0.5 gives "-0.50".
     */
    public static DecimalFormat EF=new DecimalFormat("###0.00;-###0.00");

    /**
     * Shared instance, created on the first call to getPH.
     */
    public static NCSHtmlHandler instance;

    /**
     * Printer settings row with id 1. It stays null if the lookup fails, so every header and
     * footer message check tests for null first.
     */
    SystemPrinter sysPrinter = null;

    /**
     * Pixel width of the rendered bitmap. The absolute column positions in both stylesheets (50,
     * 200 and 300px) fall inside this width.
     */
    int MAX_WIDTH=370;

    private String TAG="SYSPRN";

    /**
     * Each call builds a new renderer that lays out the HTML in a WebView using the application
     * context.
     */
    private Bitmap getBitmap(String html) {
        return new Html2Bitmap.Builder()
                .setContext(ePOSApplication.context)
                .setContent(WebViewContent.html(html))
                .setBitmapWidth(MAX_WIDTH)
                .build().getBitmap();
    }

    public Bitmap getPrintBM(String html) {
        return getBitmap(html);
    }

    /**
     * 获取打印小票数据处理类
     * @return
     */
    public static NCSHtmlHandler getPH() {
        // The constructor runs a database lookup, so that query happens only on the first call.
        if(instance == null) {
            instance = new NCSHtmlHandler();
        }
        return instance;
    }
    /**
     * 加载系统打印机设置
     */
    public NCSHtmlHandler() {
        try {
            // A failed lookup is only logged. The handler still works but prints no configured
            // header or footer messages.
            sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
        }catch(Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }



    /**
     * Two-column row: the label flows from the left and the value sits in the t2 column. t2 is
     * 300px from the left in the bill stylesheet and 200px in the card stylesheet, so the same
     * helper lands differently in each document.
     */
    public String getLine(String i1, String j1) {
        return "<p>"+"<span class='f1'>"+ i1+"</span>"
                +"<span class='f1 t2 right'>" + j1+"</span>"
                +"</p>";
    }

    /**
     * The s20 class and the 200/300px positions of t2 and t3 exist only in the card stylesheet, so
     * this row is meant for getCardHtmlPrint output.
     */
    public String get3Line(String i1, String i2, String j1) {
        return "<h4 class='s20'>"+"<span >"+ i1+"</span>"
                +"<span class='t2 center'>"+i2+"</span>"
                +"<span class='t3 right'>" + j1+"</span>"
                +"</h4>";
    }

    /**
     * Unlike getLine, the value follows the label in normal flow rather than in a fixed column.
     */
    public String getCardLine(String i1, String j1) {
        return "<p>"+"<span class='f1'>"+ i1+"</span>"
                +"<span class='f1 left'>" + j1+"</span>"
                +"</p>";
    }

    /**
     * Smaller f2 font, with the value in the t3 column.
     */
    public String getKV(String key, String value) {
        return "<p>" + "<span class='f2'>" + key + "</span>"
                + "<span class='f2 t3 right'>" + value + "</span>"
                +"</p>";
    }

    /**
     * Passes the name, a width of 24 and the fill text to StringUtil.leftAdjust. The card slip
     * calls it with "-" and an empty name for a separator, and with "_" and "x" for the signature
     * line.
     */
    public String getUnderLine(String tag, String line, String name) {
        return "<"+tag+" class='center shorter'>" + StringUtil.leftAdjust(name, 24, line) + "</"+tag+">";
    }

    public String centerString(String tag, String content) {
        return "<"+tag+" class='center'>" + content + "</"+tag+">";
    }

    /**
     * td is added to the class list, e.g. centerString("p", "fapp", text) gives class 'center
     * fapp'.
     */
    public String centerString(String tag, String td, String content) {
        return "<"+tag+" class='center "+td+"'>" + content + "</"+tag+">";
    }

    public String rightString(String tag, String content) {
        return "<"+tag+" class='right'>"+ content + "</"+tag+">";
    }

    public String tagString(String tag, String content) {
        return "<"+tag+">"+ content + "</"+tag+">";
    }

    public String tagString(String tag, String clazz, String content) {
        return "<"+tag+" class='"+clazz+"'>"+ content + "</"+tag+">";
    }

    /**
     * Centered h2 is the style for header messages 2 to 9 and for all footer messages.
     */
    public String centerString(String ctx) {
        return centerString("h2", ctx);
    }

    public String normalString(String ctx) {
        return normalString("p", ctx);
    }

    public String normalString(String tag, String ctx) {
        return "<"+tag+" class='left'>" + ctx + "</"+tag+">";
    }

    /**
     * break-all lets long unspaced text wrap inside the bitmap width.
     */
    public String normalHuge(String tag, String ctx) {
        return "<"+tag+" class='left break'>" + ctx + "</"+tag+">";
    }

    /**
     * The int cast truncates toward zero, so 2.7 prints "2" and -1.5 prints "-1".
     */
    private String geQtyString(double qty) {
        return ((int)qty) + "";
    }

    /**
     * Item row: quantity, name in the t1 column (50px) and line total in the t2 column.
     */
    public String getLine(String i1, String j1, String j2) {
        return "<p>"+"<span class='f1 right'>"+ i1+"</span>"+"<span class='f1 t1'>" + j1+"</span>"+"<span class='f1 t2 right'>" + j2+"</span>"+"</p>";
    }

    public String getEmptyLine() {
        return "<br/>";
    }

    public String getLine() {
        return "<hr style='border: 1px solid black;line-height:50%;'/>";
    }

    /**
     * Cuts text into chunks of size characters, the last one possibly shorter, e.g. "abcdefg" with
     * 3 gives ["abc","def","g"]. Empty text gives an empty list. A size of 0 throws
     * ArithmeticException in the capacity calculation.
     */
    public List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> pieces = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            pieces.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return pieces;
    }


    /**
     * Reads a fixed path on external storage. It returns null when the file is absent, and
     * BitmapFactory also returns null when the file cannot be decoded.
     */
    public Bitmap getLogo() {
        File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
        if(f.exists()) {
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        }else {
            return null;
        }
    }

    /**
     * A split of -1 means every tender is listed.
     */
    public String getHtmlPrint(Order order) {
        return getHtmlPrint(order, -1);
    }

    /**
     * split is a zero-based index into order.orderTenders. Split 0 is printed as "Split 1", and
     * only that tender is listed.
     */
    public String getHtmlPrint(Order order, int split) {
        String httesx = "";
        Log.e("NCS", "why not splite " + split);
        List<String> info =new ArrayList<>();
        double splitSF=0;
        try {

            // Bill stylesheet: f1/f2 set font sizes, t1/t2/t3 are absolute columns, and
            // center/right/left/break control alignment and wrapping.
            info.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:40%;}p {color:black;line-height:50%;font-size:22px}.f1 {font-size:22px}.f2 {font-size:18px}.t1 {position:absolute;left:50px;}.t2 {position:absolute;left:300px;}.t3 {position:absolute;left:200px;}.center {text-align:center;}.right {text-align:right;}.break {word-break:break-all;line-height:100%}</style><body>");
            if(order.is_refund) {
                info.add(getEmptyLine());
                info.add(getEmptyLine());
                info.add(centerString("h1", "REFUND"));
            }
            info.add(getEmptyLine());

            // Null or empty messages are skipped. The first message is a centered h1; messages 2
            // to 9 are centered h2.
            if(sysPrinter != null && sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0)
                info.add(centerString("h1", sysPrinter.topMess1Text));
            if(sysPrinter != null && sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0)
                info.add(centerString(sysPrinter.topMess2Text));
            if(sysPrinter != null && sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0)
                info.add(centerString(sysPrinter.topMess3Text));
            if(sysPrinter != null && sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0)
                info.add(centerString(sysPrinter.topMess4Text));
            if(sysPrinter != null && sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0)
                info.add(centerString(sysPrinter.topMess5Text));
            if(sysPrinter != null && sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0)
                info.add(centerString(sysPrinter.topMess6Text));
            if(sysPrinter != null && sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0)
                info.add(centerString(sysPrinter.topMess7Text));
            if(sysPrinter != null && sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0)
                info.add(centerString(sysPrinter.topMess8Text));
            if(sysPrinter != null && (sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0))
                info.add(centerString(sysPrinter.topMess9Text));

            if(order.tabName != null && order.tabName.length() > 0) {
                info.add(normalString("Tab: " + order.tabName));
            }

            if(order.tableName != null && order.tableName.length() > 0) {
                info.add(normalString("Table: " + order.tableName));
            }
            info.add(normalString("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " " + "Station:" +  ePOSApplication.termID ));
            // An order with no close time yet is stamped with the current time.
            if(order.closeTime != null) {
                info.add(normalString(" Date:" + DF.format(order.closeTime)));
            }else {
                info.add(normalString(" Date:" + DF.format(new Date())));
            }
            // Guests print when either name is non-null, even if it is empty.
            if(order.tableName != null || order.tabName != null)
                info.add(normalString(" Guests: " + order.guests));
            info.add(normalString(" Check:" + order.id));
            // ePOSApplication.employee must be set. If it is not, the exception ends the build
            // here and the receipt is cut short.
            String lastName = ePOSApplication.employee.LastName;
            info.add(normalString(" Server:" + ePOSApplication.employee.FirstName + " " + (lastName==null?"":lastName) ));
            info.add(getLine());

            info.add(getEmptyLine());

            List<Orderitem> items = order.orderitems;
            // A bar tab with no items still prints a line, so the bill is not blank.
            if(order.orderType == Order.BAR_TAB_TYPE && items.size() == 0)
                info.add(normalString("Item(s) Voided!"));
            for(int i = 0; i < items.size(); i++) {
                Orderitem item = items.get(i);
                PLU plu = DataSource.getItem(item.itemID);
                String itemName = "";
                // Language 0, or no PLU found, uses the order item's own name. Otherwise the PLU's
                // barCode field is shown as the name.
                if(order.language == 0 || plu == null) {
                    itemName = item.name;
                }else {
                    itemName = plu.barCode;
                }

                // Quantity is padded to width 3 by StringUtil.rightAdjust, and the total uses the
                // active currency's format.
                info.add(getLine(StringUtil.rightAdjust(geQtyString(item.qty), 3) + " ", itemName, ePOSApplication.currency.getDF().format(item.linetotal)) );
                // The sub-line is left out when the currency code is HKD. A BarcodeMap entry for
                // the PLU id wins; otherwise the text before the first colon is used, e.g.
                // "ABC:123" gives "ABC".
                if(plu != null && plu.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("HKD")) {
                    try {
                        if(BarcodeMap.pluMap.containsKey(plu.id)) {
                            info.add(normalString("  " + BarcodeMap.pluMap.get(plu.id)));
                        }else {
                            info.add(normalString("  " + plu.barCode.split(":")[0]));
                        }
                    }catch(Exception e) {
                        info.add(normalString("  " + BarcodeMap.pluMap.get(plu.id)));
                    }
                }
                // Discounts print as a separate row under the item. The added empty string
                // contributes nothing to the markup.
                if(item.discAmount != 0) {
                    info.add("");
                    info.add(getLine(item.discName, ePOSApplication.currency.getDF().format(item.discAmount)));
                }
            }
            info.add(getLine());

            // Each financial is valued by calcTotal(order), and a Total row follows only when at
            // least one financial exists.
            info.add(getLine("Sub Total: ", ePOSApplication.currency.getDF().format(order.getSubTotal())));
            List<OrderFinancial> fins = order.orderFinancials;
            for(int i = 0; i < fins.size(); i++) {
                OrderFinancial fin = fins.get(i);
                info.add(getLine(fin.name, ePOSApplication.currency.getDF().format(fin.calcTotal(order))));
            }
            if(order.orderFinancials.size() != 0) {
                info.add(getLine("Total: ", ePOSApplication.currency.getDF().format(order.getTotal(false))));
                info.add(getEmptyLine());
            }
            Log.e("NCS", "split is " + split);
            // All-tenders mode skips zero-total tenders and prints each serial number below its
            // tender.
            if(split < 0) {
                List<OrderTender> tds = order.orderTenders;
                for(int i = 0; i < tds.size(); i++) {
                    OrderTender tender =  tds.get(i);
                    if(tender.total != 0) {
                        info.add(getLine(tender.name, ePOSApplication.currency.getDF().format(tender.total)));
                        if(tender.sn != null && tender.sn.length() > 0) {
                            info.add(normalString("p", tender.sn));
                        }
                    }
                }
            }else {
                info.add(centerString("h1", "*** Split " + (split + 1) + " ***"));
                // An out-of-range split index is swallowed here, leaving only the banner and
                // splitSF at 0.
                try {
                    OrderTender tender = order.orderTenders.get(split);
                    splitSF += tender.total;
                    info.add(getLine(tender.name, ePOSApplication.currency.getDF().format(tender.total)));
                    if(tender.sn != null && tender.sn.length() > 0) {
                        info.add(normalString("p", tender.sn));
                    }
                }catch (Exception e) {

                }

            }
            info.add(getEmptyLine());
            if(ePOSApplication.PRINT_VAT_ON_BILL){
                // In split mode the VAT figures are scaled by this tender's share of the order
                // total. For example, a 25.00 tender on a 100.00 order gives a ratio of 0.25, so a
                // vatable amount of 80.00 prints as 20.00. A zero or negative split tender falls
                // back to whole-order figures.
                if(splitSF > 0) {
                    double ratio = splitSF/order.getTotal(false);
                    info.add(centerString("h1", "***VAT Split " + (split + 1) + "***"));
                    info.add(getLine("Vatable Amt :", StringUtil.rightAdjust(EF.format(order.getVatable() * ratio), 7)));
                    info.add(getLine("Net Total   :", StringUtil.rightAdjust(EF.format(order.getNetTotal() * ratio), 7)));
                    info.add(getLine("Vat/Tax     :", StringUtil.rightAdjust(EF.format(order.getVATTotal() * ratio), 7)));
                    info.add(getEmptyLine());
                }else {
                    info.add(getLine("Vatable Amt :", StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
                    info.add(getLine("Net Total   :", StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)));
                    info.add(getLine("Vat/Tax     :", StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)));
                    info.add(getEmptyLine());
                }
            }

            info.add(getEmptyLine());
            info.add(getEmptyLine());
            info.add(getEmptyLine());
            // Footer messages follow the same null and empty checks as the header, all as centered
            // h2.
            if(sysPrinter != null && sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0)
                info.add(centerString(sysPrinter.botMess1Text));
            if(sysPrinter != null && sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0)
                info.add(centerString(sysPrinter.botMess2Text));
            if(sysPrinter != null && sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0)
                info.add(centerString(sysPrinter.botMess3Text));
            if(sysPrinter != null && sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0)
                info.add(centerString(sysPrinter.botMess4Text));
            if(sysPrinter != null && sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0)
                info.add(centerString(sysPrinter.botMess5Text));
            if(sysPrinter != null && sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0)
                info.add(centerString(sysPrinter.botMess6Text));
            if(sysPrinter != null && sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0)
                info.add(centerString(sysPrinter.botMess7Text));
            if(sysPrinter != null && sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0)
                info.add(centerString(sysPrinter.botMess8Text));
            if(sysPrinter != null && sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0)
                info.add(centerString(sysPrinter.botMess9Text));

            info.add(getEmptyLine());
            info.add(getEmptyLine());

            info.add("</body></html>");

        } catch (Exception e) {
        }

        // whatever was built before a failure is still returned
        for (int i = 0; i < info.size(); i++) {
            // Joins the fragments in the order they were added; no separators are inserted.
            httesx += info.get(i);
        }

        return httesx;
    }

    /**
     * 打印收据
     */
    public String getCardHtmlPrint(Order order, int copy) {
        // Every tender is checked and the last one whose vendor is NCS supplies the response.
        // tender.vendor must be non-null. Returns an empty string when no NCS tender exists.
        String httesx = "";
        List<OrderTender> tens = order.orderTenders;
        Root r = null;
        for (int i = 0; i < tens.size(); i++) {
            OrderTender tender = tens.get(i);
            if (tender.vendor.equalsIgnoreCase("NCS")) {
                r = JSON.parseObject(tender.response, Root.class);
            }
        }
        if(r == null) return "";
        List<String> info = new ArrayList<>();
        // Card stylesheet: t2 and t3 sit at 200 and 300px, the reverse of the bill stylesheet, and
        // it adds heading sizes plus the fb, fc, fapp, shorter, s20 and s40 classes.
        info.add( "<html><head><style>h1 {color:black;}h2 {color:black;font-size:18px;font-stretch:ultra-condensed;font-weight:bold;}h3 {color:black;font-size:30px;font-weight:bold;}h4 {color:black;font-size:25px;font-stretch:ultra-condensed;font-weight:bold;}h5 {color:black;font-size:20px;font-stretch:ultra-condensed;font-weight:bold;transform: scaleY(1.3)}p {color:black;line-height:40%;font-size:20px}.f1 {font-size:25px}.f2 {font-size:22px}.fb {color:black;font-size:25px;font-weight:bold;}.fc {color:black;font-size:22px;font-weight:bold;font-stretch:ultra-condensed;}.fapp {color:black;font-size:35px;font-weight:bold;}.t1 {position:absolute;left:50px;}.t2 {position:absolute;left:200px;}.t3 {position:absolute;left:300px;}.center {text-align:center;}.right {text-align:right;}.shorter {line-height:20%;}.s20 {line-height:20%;}.s40 {line-height:40%;}.break {word-break:break-all;line-height:100%}</style><body>");
        info.add(centerString("h1", ePOSApplication.WBO_SITE_NAME));
        info.add(getEmptyLine());
        info.add(getEmptyLine());
        // Nothing in this method catches exceptions, so a missing nested object in the parsed
        // response throws out to the caller.
        info.add(tagString("p", "TERMINAL ID: "+r.data.EcrId));
        info.add(getUnderLine("h1", "-", ""));
        // respDateTime must contain a space: the text before it becomes the key and the text after
        // it the value, e.g. "a b" gives "a" and "b". With no space, dt[1] throws.
        String[] dt = r.data.data.host.respDateTime.split(" ");
        info.add(getKV(dt[0], dt[1]));
        info.add(getEmptyLine());
        // The merchant number is a fixed literal, not a value from the response.
        info.add(tagString("p", "MERCHANT #: "+"1234"));
        info.add(tagString("p", r.data.data.payment.cardType));
        info.add(tagString("p", r.data.data.payment.cardAcquisition));
        info.add(getEmptyLine());
        info.add(tagString("p", "AID: "+r.data.data.emv._4F));
        info.add(tagString("p", "ACCT #: "+r.data.data.payment.maskedPan));
        info.add(tagString("h3", "s40", (r.data.data.payment.cardGroup+" "+r.data.response).toUpperCase()));
        info.add(tagString("h2", "s40", "TRAN #:"+r.data.data.host.tranNo + " REF #:" + r.data.data.host.referenceNumber));
        info.add(rightString("p", "AUTH #"+r.data.data.host.approvalCode));
        info.add(getEmptyLine());
        // Currency comes from EMV tag 5F2A, the transaction currency code, and supplies the code
        // and symbol for the amount rows.
        Currency cu = CurrencyUtils.getCurrencyFromISO(r.data.data.emv._5F2A);
        Host host = r.data.data.host;
        // Base and tip rows print only when a base amount exists and its text differs from the
        // total's. The comparison is on strings, so "10.00" and "10.0" count as different.
        if(host.baseAmount != null && !host.baseAmount.equalsIgnoreCase(host.totalAmount)) {
            info.add(get3Line("Base Amt", cu.getCode(), cu.getSymbol() + r.data.data.host.baseAmount));
            info.add(get3Line("Tip", cu.getCode(), cu.getSymbol() + r.data.data.host.tipAmount));
        }
        info.add(get3Line("AMOUNT", cu.getCode(), cu.getSymbol() + r.data.data.host.totalAmount));
        info.add(centerString("p", "fapp", r.data.data.host.responseText));
        // Copy 0 is the merchant copy, with a signature line and debit authorisation. Any other
        // value produces the customer wording.
        if(copy == 0) {
            info.add(getUnderLine("h1", "_", "x"));
            info.add(getEmptyLine());
            info.add(centerString("p", "PLEASE DEBIT MY ACCOUNT"));
        }else {
            info.add(getEmptyLine());
            info.add(centerString("p", "THANK YOU"));
            info.add(centerString("p", "PLEASE RETAIN RECEIPT"));
        }
        info.add(getEmptyLine());
        // Standard EMV tags: 9F26 is the application cryptogram, 95 the terminal verification
        // results and 9B the transaction status information.
        info.add(tagString("p", "TC: "+r.data.data.emv._9F26));
        info.add(tagString("p", "TVR: "+r.data.data.emv._95));
        info.add(tagString("p", "TSI: "+r.data.data.emv._9B));
        info.add(getEmptyLine());
        if(copy == 0) {
            info.add(centerString("h3", "MERCHANT COPY"));
            // The trailing breaks add blank space at the end of the rendered image.
            info.add("<p/><br/><br/><br/>");
        }else {
            info.add(centerString("h3", "CUSTOMER COPY"));
            info.add(centerString("p", "RETAIN THIS COPY FOR"));
            info.add(centerString("p", "STATEMENT VERIFICATION"));
            info.add("<p/><br/><br/><br/>");
        }
        info.add("</body></html>");
        for (int i = 0; i < info.size(); i++) {
            httesx += info.get(i);
        }
        return httesx;
    }
}
