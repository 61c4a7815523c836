/*
 * Builds a personalisation ticket for an order as a list of ESC/POS byte chunks and sends it to
 * printer LP1 in one writeSlowly call. Plain text lines are encoded with a charset chosen from the
 * currency. The logo, item list, blank note areas and store-copy signature box are rendered from
 * HTML into 500-pixel-wide bitmaps with Html2Bitmap, shrunk by compressPic and turned into raster
 * bytes by draw2PxPoint. The constructor loads the printer record and the charset once, and the
 * logo bytes stay cached in a field after the first successful load. Customer copies end at the
 * total; store copies add a signature and policy footer.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.esc.BytesUtil;
import me.torvilix.epos.hardware.printing.CustomTicket;
import me.torvilix.epos.utils.LogUtils;

public class CustomTicketHandler extends AbstractPrintHandler {

    SystemPrinter sysPrinter = null;
    /**
     * Cached raster bytes of the logo. Empty means not loaded yet, so printCustom repeats the file
     * lookup on every ticket until a logo file is found.
     */
    byte[] logobyte = {};
    /**
     * Charset for the header, date, server and total text, chosen from the currency code in
     * loadSetting.
     */
    String encoding = "";
    String TAG = "CUSTOM";
    int PRICE_POSITION = 500;
    /**
     * PRICE_POSITION_TOTAL is the dot column the cursor jumps to before the total amount, and
     * PRICE_DIGIT is the width that amount is right-adjusted to.
     */
    int PRICE_POSITION_TOTAL = 450;
    int PRICE_DIGIT = 5;
    DateFormat DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    private boolean logo_stored = false;

    public CustomTicketHandler(){
        loadSetting();
    }

    /**
     * Runs from the constructor. It reads the printer row with id 1 and picks the charset. A
     * failed query is only logged and leaves sysPrinter null, which printHeader handles by
     * printing no header lines.
     */
    private void loadSetting(){
        logo_stored = SettingUtils.getInstance().getSetting("LOGO", false);
        if(sysPrinter == null){
            try{
                sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
            }catch (Exception e){
                LogUtils.e(TAG, e.getMessage());
            }
            // EUR selects cp1253, GBP cp1252 and any other currency Cp850. The matching printer
            // code page is sent separately by addCurrencyCodePage.
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("EUR")){
                encoding = "cp1253";
            }else if(ePOSApplication.currency.getCode().equalsIgnoreCase("GBP")){
                encoding = "cp1252";
            }else{
                encoding = "Cp850";
            }
        }
    }

    @Override
    public void handle(Object o) {
        CustomTicket t = (CustomTicket)o;
        printCustom(t.order, t.isStore);
    }

    /**
     * Every chunk is assembled before anything is written. Any exception, such as an unsupported
     * charset or a rendering failure, therefore abandons the whole ticket, and nothing reaches the
     * printer.
     */
    public void printCustom(Order order, boolean isStore){
        List<byte[]> texts = new ArrayList();
        try{
            Log.e("HKHK", "start custom print");
            texts.add(ESCUtil.init_printer());
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("EUR")){
                texts.add(ESCUtil.SELECT_EURO_CODE);
            }
            else if(ePOSApplication.currency.getCode().equalsIgnoreCase("GBP")){
                texts.add(ESCUtil.SELECT_POUND_CODE);
            }
            texts.add(ESCUtil.boldOn());
            texts.add(ESCUtil.nextLine(5));
            texts.add(new byte[]{0x1b, 'p', 0, 100, 100});
            texts.add(ESCUtil.alignCenter());
            // The lookup prefers receiptlogo.jpg and falls back to f1receiptlogo.jpg. If neither
            // exists, logobyte stays empty and an empty chunk is added at the logo position.
            if(logobyte.length == 0) {
                File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
                File f1 = new File("/sdcard/wbo/out/f1receiptlogo.jpg");
                if (!f.exists()){
                    if (!f1.exists()){
                        f = null;
                    }else
                        f = f1;
                }

                if(f != null && f.exists()){
                    Bitmap logo = BitmapFactory.decodeFile(f.getAbsolutePath());
                    // A logo wider than 500 pixels, the same width used for the rendered HTML, is
                    // replaced by a text warning, and that warning is cached like a real logo. An
                    // undecodable file gives width 0 and leaves logobyte empty.
                    int logoSize = logo == null ? 0 : logo.getWidth();
                    if(logoSize > 500)
                        logobyte = "Logo Too BIG\n".getBytes();
                    else if(logo != null)
                        logobyte = this.draw2PxPoint(compressPic(logo));
                }
            }

            texts.add(logobyte);
            Log.e("HKHK", "logo size " + logobyte.length);
            // The printer is re-initialised after the logo, so the code page and font size are
            // sent again. The same pairing is repeated before the notes.
            texts.add(ESCUtil.init_printer());
            addCurrencyCodePage(texts);
            texts.add(ESCUtil.fontSizeSetBig(1));

            //Common header
            texts.add("\n".getBytes(encoding));
            texts.add(ESCUtil.alignCenter());
            printHeader(texts);
            texts.add("\n".getBytes(encoding));
            texts.add(ESCUtil.alignLeft());

            texts.add((StringUtil.leftAdjust("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER,  24) + " Station:" + ePOSApplication.termID  + "\n").getBytes());
            texts.add(("Date :" + DF.format(new Date()) + "\n").getBytes(encoding));
            texts.add(("Check :" + order.id + "\n").getBytes());
            texts.add(("Server :" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n").getBytes(encoding));
            texts.add(ESCUtil.alignLeft());
            texts.add(ESCUtil.underlineWithTwoDotWidthOn());
            texts.add(ESCUtil.underlineOff());
            // These are GS ! character-size bytes. 0x10 widens the heading, 0x11 widens and
            // heightens the copy label, and 0x00 restores normal size before the separator.
            texts.add(new byte[]{0x1d, 0x21, 0x10});
            texts.add(ESCUtil.alignCenter());
            texts.add("\n\n*** PERSONALISATION ***\n".getBytes());
            texts.add(new byte[]{0x1d, 0x21, 0x11});
            if(!isStore){
                texts.add((StringUtil.centerAdjust("CUSTOMER COPY", 24) + "\n").getBytes());
            }else{
                texts.add((StringUtil.centerAdjust("STORE COPY", 24) + "\n").getBytes());
            }
            texts.add(new byte[]{0x1d, 0x21, 0x00});
            texts.add(ESCUtil.alignLeft());
            texts.add((StringUtil.centerAdjust("-", 48, "-")+"\n").getBytes(StandardCharsets.UTF_8));
            texts.add(ESCUtil.init_printer());
            addCurrencyCodePage(texts);
            texts.add(ESCUtil.alignCenter());
            // Four empty notes go through the same HTML rendering path and give a spacer image
            // above the items.
            addNotes(texts, new String[]{"","","",""});

            addOIs(texts, order);
            //Total here
            texts.add((StringUtil.centerAdjust("-", 48, "-")+"\n").getBytes(StandardCharsets.UTF_8));
            texts.add(new byte[]{0x1d, 0x21, 0x10});
            texts.add("Total :".getBytes());
            // The total is placed by moving the cursor to dot 450 rather than by padding with
            // spaces. The formatted amount is then right-adjusted to PRICE_DIGIT (5) characters.
            texts.add(BytesUtil.setCusorPosition(PRICE_POSITION_TOTAL));
            texts.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(order.getTotal()), PRICE_DIGIT) +"\n").getBytes(encoding));

            // Only the store copy gets the signature boxes and the policy text. The customer copy
            // ends right after the total.
            if(isStore){
                //add signature area on store copy
                texts.add(ESCUtil.init_printer());
                texts.add(" \n\n".getBytes());
                printFooter(texts);
            }
            // All chunks go to printer LP1 in a single call, and only after the ticket is
            // complete.
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(texts, "LP1");
        }catch (Exception e){
            Log.e("HKHK", "print custom error " + e.getMessage());
            return;
        }
    }

    /**
     * Renders the item list as one HTML bitmap. Each top-level item (modifierLevel 0) becomes a
     * bold row with quantity, name and line total. Its sub-items follow, indented to 200px, each
     * with a blank line after it. Items at other levels appear only through their parent's
     * getSubitem list. Prices sit in the t2 column at 450px of the 500px image.
     */
    private void addOIs(List<byte[]> texts, Order order) {
        String html = "";
        List<String> l = new ArrayList();
        try {
            l.add("<html><head>"
                    + "<style>"
                    + "h1 {" + "color:black;" + "}"
                    + "h2 {" + "color:black;"  + "line-height:60%;" + "}"
                    + "p {color:black;" + "line-height:60%;" + "font-size:30px" + "}"
                    + ".f1 {font-size:26px;color:black;}"

                    + ".t1 {position:absolute;" + "left:50px;" + "}"
                    + ".t2 {position:absolute;" + "left:450px;" + "}"
                    + ".t3 {position:absolute;" + "left:200px;" + "}"

                    + ".center {" + "text-align:center;" + "}"
                    + ".right {" + "text-align:right;" + "}"
                    + "</style>" + "<body>");
            List<Orderitem> orderitems = order.orderitems;
            for(int i=0; i < orderitems.size(); i++){
                Orderitem oi = orderitems.get(i);
                // The quantity is cast to int, so a quantity of 1.5 prints as 1.
                String q = (int) oi.qty + "";
                if(oi.modifierLevel == 0){
                    // add qty
                    l.add(getLine(StringUtil.leftAdjust(q, 3) + " " + oi.name, ePOSApplication.currency.getDF().format(oi.linetotal)));
                    // add mods
                    List<Orderitem> subs = oi.getSubitem();
                    for(int j=0; j < subs.size(); j++){
                        Orderitem subitem = subs.get(j);
                        l.add(getSubLine(subitem.name, ePOSApplication.currency.getDF().format(subitem.linetotal)));
                        l.add(getEmptyLine());
                    }
                }
            }
            l.add("</body></html>");
        }catch(Exception e){

        }
        // If building fails part way, the HTML gathered so far is still rendered, without its
        // closing tags.
        for(int i=0; i<l.size(); i++){
            html = html + l.get(i);
        }
        Log.e("HKHK", "html is " + html);
        Bitmap b = this.compressPic(getBitmap(html));

        texts.add(this.draw2PxPoint(b));
        // The bitmap is recycled once its raster bytes are in the list, so b must not be used
        // after this point.
        b.recycle();
    }

    /**
     * Repeats the code-page selection after each printer reset. Currencies other than EUR and GBP
     * add no code-page command.
     */
    private void addCurrencyCodePage(List<byte[]> texts) {
        if(ePOSApplication.currency.getCode().equalsIgnoreCase("EUR")){
            texts.add(ESCUtil.SELECT_EURO_CODE);
        }
        else if(ePOSApplication.currency.getCode().equalsIgnoreCase("GBP")){
            texts.add(ESCUtil.SELECT_POUND_CODE);
        }
    }

    /**
     * Prints up to nine top-message lines from the printer record, skipping null or empty ones,
     * and skipping all of them when the record failed to load. An unsupported charset stops the
     * remaining lines and is only printed as a stack trace.
     */
    private void printHeader(List<byte[]> texts) {
        try {
            texts.add(ESCUtil.alignCenter());
            if(sysPrinter != null && sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0)
                texts.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));
            if(sysPrinter != null && sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0)
                texts.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));
            if(sysPrinter != null && sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0)
                texts.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));
            if(sysPrinter != null && sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0)
                texts.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));
            if(sysPrinter != null && sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0)
                texts.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));
            if(sysPrinter != null && sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0)
                texts.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));
            if(sysPrinter != null && sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0)
                texts.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));
            if(sysPrinter != null && sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0)
                texts.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));
            if(sysPrinter != null && sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0)
                texts.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));

        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

    /**
     * Renders the confirmation sentence, three bordered signature boxes and the policy text as one
     * image through addBox. The runs of <br/> give each box its writing height.
     */
    private void printFooter(List<byte[]> texts) {
        texts.add(ESCUtil.alignCenter());
        addNotes(texts, new String[]{"","","",""});
        texts.add("\n".getBytes());
        addBox(texts, new String[]{"I CONFIRM THAT THE PRINTING DETAILS SET OUT AS ABOVE ARE CORRECT AND THAT I HAVE READ AND FULLY UNDERSTAND THE CUSTOM SHIRT PRINTING POLICY AS PRINTED BELOW."},
                new String[]{" CUSTOMER NAME<br/><br/><br/><br/><br/>"," CUSTOMER SIGNATURE<br/><br/><br/><br/><br/>", " STORE SIGNATURE<br/><br/><br/><br/><br/>"},
                new String[]{"<strong>CUSTOMER<br/>SHIRT PRINTING POLICY<br/>*** PLEASE READ CAREFULLY ***</strong>",
                        "WE REGRET THAT SHIRTS CUSTOM PRINTED WITH AN INDIVIDUALS NAME CANNOT BE EXCHANGED OR REFUNDED UNLESS THE SHIRT, OR PRINT, IS DEEMED BY THE STORE MANAGEMENT TO BE FAULTY OR NOT OF ACCEPTABLE QUALITY",
                        "WE ARE UNABLE TO EXCHANGE OR REFUND A CUSTOM PRINTED SHIRT OR ACCEPT RESPONSIBILITY SHOULD A PLAYER LEAVE THE CLUB OR CHANGE HIS SQUAD NUMBER THIS POLICY DOES NOT AFFECT YOUR STATUTORY RIGHTS"});
        texts.add("\n".getBytes());
    }

    /**
     * addNotes passes only the centered lines, so the box and noted sections are skipped by their
     * null checks. addBox fills all three sections.
     */
    private void addNotes(List<byte[]> texts, String[] notes){
        texts.add(this.draw2PxPoint(compressPic(getBitmap(getNotesHtmL(notes, null, null)))));
    }

    private void addBox(List<byte[]> texts, String[] centered, String[] boxes, String[] noted){
        texts.add(this.draw2PxPoint(compressPic(getBitmap(getNotesHtmL(centered, boxes, noted)))));
    }

    /**
     * Renders the HTML offscreen at a fixed width of 500 pixels. It needs ePOSApplication.context
     * to be set.
     */
    public Bitmap getBitmap(String html){
        Html2Bitmap html2Bitmap = new Html2Bitmap.Builder()
                .setContext(ePOSApplication.context)
                .setContent(WebViewContent.html(html))
                .setBitmapWidth(500)
                .build()
                ;
        return html2Bitmap.getBitmap();
    }

    /**
     * Builds a page from three optional arrays in a fixed order: centered lines as centered h1,
     * boxes as bordered h1 blocks, then noted lines centered again. A null array skips its
     * section.
     */
    private String getNotesHtmL(String[] centered, String[] boxes, String[] noted){
        String html = "";
        List<String> l = new ArrayList();
        try {
            l.add("<html><head>"
                    + "<style>"
                    + "h1 {" + "color:black;" + "font-size:24px}"
                    + "p {color:black;" + "line-height:100%;" + "font-size:26px" + "}"

                    + ".center {" + "text-align:center;" + "}"
                    + ".boxed {"+ " padding-left: 10px;"+ "padding-top: 10px;"
                    +"text-align:left; "
                    + "vertical-align: top;" + "border: 3px solid black ;"+ "font-size:26px}" + "</style>" + "</head>" + "<body>");
            if(centered != null){
                for(int i=0; i < centered.length; i++){
                    l.add(centerString("h1",centered[i]) + "</p></p>");
                }
            }
            if(boxes != null){
                for(int i=0; i < boxes.length; i++) {
                    l.add(boxedString("h1", boxes[i]) + "</p></p>");
                }
            }
            if(noted != null){
                for(int i=0; i < noted.length; i++) {
                    l.add(centerString("h1",noted[i]) + "</p></p>");
                }
            }
            l.add("</body></html>");
        }catch(Exception e){

        }
        for(int i=0; i<l.size(); i++){
            html = html + l.get(i);
        }
        return html;
    }


    private String getBoxHtmL(String box){
        String html = "";
        List<String> l = new ArrayList();
        try{
            box = "<div style=\"background: ghostwhite;" +
                    "font-size: 20px;" +
                    "padding: 10px;" +
                    "border: 1px solid lightgray;" +
                    "margin: 10px;" +
                    "\">" +
                    box +
                    "</div>";
            l.add("<html>" + "<body>");
            l.add(box);
            l.add("</body></html>");
        }catch(Exception e){

        }
        for(int i=0; i<l.size(); i++){
            html = html + l.get(i);
        }
        return html;
    }

    /**
     * The one-argument form always uses h2. The two-argument form takes the tag name from its
     * caller.
     */
    public String centerString(String str){
        str = "<" + "h2" + " class='center '>" + str + "</" + "h2" + ">";
        return str;
    }

    public String centerString(String level, String str){
        str = "<" + level + " class='center '>" + str + "</" + level + ">";
        return str;
    }

    /**
     * The boxed class is defined only in the getNotesHtmL stylesheet, so the border appears only
     * on that page.
     */
    public String boxedString(String level, String str){
        str = "<" + level + " class='boxed '>" + str + "</" + level + ">";
        return str;
    }

    public String normalString(String str){
        return normalString("p", str);
    }

    public String normalString(String level, String str){
        str = "<" + level + " class='left'>" + str + "</" + level + ">";
        return str;
    }

    /**
     * An item row. The left text sits in a flowing f1 span, and the right text is placed
     * absolutely at 450px by the t2 class.
     */
    public String getLine(String left, String right){
        return  "<p><strong>"
                + "<span class='f1'>" + left + "</span>"
                + "<span class='f1 t2 right'>" + right + "</span>"
                + "</strong></p>";
    }

    /**
     * Same as getLine, except the name starts at 200px through t3, which indents modifiers under
     * their item.
     */
    public String getSubLine(String left, String right){

        return  "<p><strong>"
                + "<span class='f1 t3'>" + left + "</span>"
                + "<span class='f1 t2 right'>" + right + "</span>"
                + "</strong></p>";
    }

    public String getEmptyLine(){
        return "<br/>";
    }

    /**
     * The no-argument overload returns a horizontal rule rather than an item row.
     */
    public String getLine(){
        return "<hr style='" +
                "border: 1px solid black;" +
                "line-height:50%;" +
                "'/>";
    }
}
