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
import java.util.Iterator;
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

public class ToPrintCUSTHandler  extends AbstractPrintHandler {

    public static byte [] logobyte = new byte[0];
    public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public static DateFormat DFW = new SimpleDateFormat("");
    public static boolean PRINT_QUICK_VOID = false;
    public static boolean PRINT_VOID = false;


    public static int FIRST_AREA_PRINTER_ID = 48;

    public static int PRINTER_TYPE = 0;
    public static DecimalFormat EF = new DecimalFormat("");
    public static boolean ORDER_BY_COURSE = false;

    public static boolean SKIP_ZERO_ITEM = false;
    public static boolean SKIP_ZERO_INVOICE = true;

    public boolean KVS = false;
    public boolean needKickDrawer=false;

    String TAG="TPCLOVER";
    boolean PICTURE_MODE = false;
    SystemPrinter sysPrinter=null;
    private String encoding="SHIFT_JIS";

    private int PRICE_POSITION = 400;
    protected HashMap<Long, Double> combined = new HashMap<Long, Double>();
    private final  int PRICE_DIGIT = 11;
    private Comparator<Orderitem> cbycourse = null;

    private void loadSetting(){
        if(sysPrinter==null){
            try{
                sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
            }catch(Exception e){
                LogUtils.e(TAG, e.getMessage());
            }
            if(ePOSApplication.is3288()){
                encoding = "";
            }else{
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(("")))
                encoding="SHIFT_JIS";
            else
            if(ePOSApplication.isHK() || ePOSApplication.currency.getCode().equalsIgnoreCase(("")) || ePOSApplication.currency.getCode().equalsIgnoreCase(("")))
                encoding="";
            else
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(("")))
                encoding="";
            else
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
                encoding="";
            else
                encoding="";
            }
            if(PRINTER_TYPE==1 || HardwareManager.USB){
                PRINTER_TYPE=1;
                encoding="";
            }
            if(PRINTER_TYPE==2)
                encoding="utf8";
            PICTURE_MODE = false;

            ORDER_BY_COURSE=SettingsUtils.getValue("WOORDERBYCOURSE",false);
            SKIP_ZERO_ITEM = SettingsUtils.getValue("SKIPZEROITEM",true);
            SKIP_ZERO_INVOICE = SettingsUtils.getValue("SKIPZEROINVOICE",true);
            qrcode = SettingsUtils.getString("PRINTQR","");
            qrcode2 = SettingsUtils.getString("PRINTQRSHOW","");
            if(ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                DFW = new SimpleDateFormat("");
            }
            PRINT_QUICK_VOID = SettingsUtils.getValue("PRINTQVOID",false);
            PRINT_VOID = SettingsUtils.getValue("PRINTVOID",true);
        }
    }

    public ToPrintCUSTHandler(){
    }

    public String getLine(String left, String middle, String right) {
        String t = "<p><span class='f1 right'>" + left +
                "</span><span class='f1 t1'>"+middle+"</span>"
                + "<span class='f1 t2 right'>" + right + "</span>"
                + "</p>";
        return t;
    }
    @Override
    public void handle(Object job) {
        try {
            loadSetting();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ToPrint toPrint = (ToPrint) job;
        Order order = toPrint.order;
        PrintMode mode = toPrint.mode;

        if (mode == PrintMode.PRINT_BOTH || mode == PrintMode.PRINT_INVOICE) {
            if(!HardwareManager.USB && !HardwareManager.BT) {
                needKickDrawer=false;
                if(PICTURE_MODE)
                    printOrderP(order);
                else
                if(toPrint.isGiftMode)
                    this.printGift(order);
                else {
                    printOrderB(order,false, true);
                    printOrderB(order,false, false);
                }
            } else {
                Log.e("","print58");
                printOrder58(order);
                if(ePOSApplication.EXTRA_COPY>0){
                    for(int t=0;t<ePOSApplication.EXTRA_COPY;t++)
                        printOrder58(order);
                }
            }
        }
        if (toPrint.mode == PrintMode.PRINT_CALLNO) {
            if(ePOSApplication.PRINT_CALL_NO_TICKET)
                printCallNO(order);
            else
                getCallNO(order);
        }
        if (mode == PrintMode.PRINT_BOTH || mode == PrintMode.PRINT_WORK_ORDER) {
            printWO(order, toPrint.orderitems);
            printVoids(order, toPrint.orderVoids);
        }
    }
    private void printOrderP(Order order){
        try {
            List<byte[]> commands = new ArrayList<>();
            commands.add(ESCUtil.init_printer());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.nextLine(5));
            commands.add(ESCUtil.alignCenter());
            String html = getHtmlPrint(order);
            Bitmap b = getBitmap(html);
            b = compressPic(b);
            byte p[] = draw2PxPoint(b);
            commands.add(p);
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,"");
        }catch(Exception e){

        }
    }

    public String centerString(String s){
        return centerString("",s);
    }

    public String centerString(String tag,String s) {
        return "<" + tag + " class='center '>" + s + "</" + tag + ">";
    }

    public String boxedString(String tag,String s) {
        return "<" + tag + " class='boxed '>" + s + "</" + tag + ">";
    }

    public String normalString(String s){
        return normalString("",s);
    }

    public String normalString(String tag,String s) {
        return "<" + tag + " class='left'>" + s + "</" + tag + ">";
    }

    public String getLine(String provider,String price) {
        String t = "<p><span class='f1'>" + provider +
                "</span>"
                + "<span class='f1 t2 right'>" + price + "</span>"
                + "</p>";
        return t;
    }

    public String getHtmlPrint(Order order){
        String html = "";
        combineItem(order);
        List<String> lineList = new ArrayList<String>();
        //header
        try {
            lineList.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:60%;}p {color:black;line-height:60%;font-size:26px}.f1 {font-size:26px}.t1 {position:absolute;left:50px;}.t2 {position:absolute;left:400px;}.center {text-align:center;}.right {text-align:right;}</style><body>");
            //title

            if(order.is_refund){
                lineList.add(getEmptyLine());
                lineList.add(getEmptyLine());
                lineList.add(centerString("","REFUND"));
            }

            lineList.add(getEmptyLine());

            if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0)
                lineList.add(centerString("",sysPrinter.topMess1Text));

            if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0)
                lineList.add(centerString(sysPrinter.topMess2Text));

            if (sysPrinter != null && sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0)
                lineList.add(centerString(sysPrinter.topMess3Text));

            if (sysPrinter != null && sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0)
                lineList.add(centerString(sysPrinter.topMess4Text));

            if (sysPrinter != null && sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0)
                lineList.add(centerString(sysPrinter.topMess5Text));

            if (sysPrinter != null && sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0)
                lineList.add(centerString(sysPrinter.topMess6Text));

            if (sysPrinter != null && sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0)
                lineList.add(centerString(sysPrinter.topMess7Text));

            if (sysPrinter != null && sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0)
                lineList.add(centerString(sysPrinter.topMess8Text));

            if (sysPrinter != null && sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0)
                lineList.add(centerString(sysPrinter.topMess9Text));


            if (order.tabName != null && order.tabName.length() > 0) {
                lineList.add(normalString("Tab: " + order.tabName));
            }

            if (order.tableName != null && order.tableName.length() > 0) {
                lineList.add(normalString("Table: " + order.tableName));
            }


            lineList.add(normalString("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:" + ePOSApplication.termID));

            if(order.closeTime!=null)
                lineList.add(normalString(" Date:" + DF.format(order.closeTime)));
            else
                lineList.add(normalString(" Date:" + DF.format(new Date())));


            if (order.tableName != null || order.tabName != null)
                lineList.add(normalString(" Guests: " + order.guests));

            lineList.add(normalString(" Check:" + order.id)) ;
            lineList.add(normalString(" Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName)));

            lineList.add(getLine());

            lineList.add(getEmptyLine());
            //body
            List<Orderitem> items = order.orderitems;
            if (order.orderType == Order.BAR_TAB_TYPE && items.size() == 0) {
                lineList.add(normalString("Item(s) Voided!"));
            }
            for (int i = 0; i < items.size(); i++) {
                Orderitem item = items.get(i);
                double qty = item.qty;
                if(isCombinable(item)) {
                    Double oqty = combined.get(item.itemID);
                    if (oqty > 0) {
                        qty = oqty;
                        combined.put(item.itemID, -1.0);
                    }else
                        continue;
                }
                PLU plu = DataSource.getItem(item.itemID);
                String alias = order.language==0 || plu==null ? item.name:plu.barCode;
                if(plu==null || plu.barCode==null) {
                    lineList.add(getLine(StringUtil.rightAdjust(getQty(qty), 3) + " ", alias, ePOSApplication.currency.getDF().format(qty * item.price)));
                }else{
                    lineList.add(getLine(StringUtil.rightAdjust(getQty(qty), 3) + " ", alias,  ePOSApplication.currency.getDF().format(qty * item.price)));
                }
                if(plu!=null && plu.barCode!=null && !(ePOSApplication.currency.getCode().equalsIgnoreCase("")))
                    try{
                        if(BarcodeMap.pluMap.containsKey(plu.id)){
                            lineList.add(normalString("  "+BarcodeMap.pluMap.get(plu.id)));
                        }else{
                            lineList.add(normalString("  "+plu.barCode.split(":")[0]));
                        }
                    }catch(Exception e){
                        lineList.add(normalString("  "+BarcodeMap.pluMap.get(plu.id)));
                    }

                try{
                    if(item.discAmount!=0){
                        lineList.add("");
                        lineList.add(getLine(item.discName,
                                ePOSApplication.currency.getDF().format(item.discAmount)));
                    }
                }catch(Exception e){
                    throw e;
                }
            }

            lineList.add(getLine());
            double subTotal = order.calcSubTotal();
            lineList.add(getLine("Sub Total: ", ePOSApplication.currency.getDF().format(subTotal)));

            List<OrderFinancial> ofs = order.orderFinancials;
            for (int i = 0; i < ofs.size(); i++) {
                OrderFinancial of = ofs.get(i);
                lineList.add(getLine(of.name, ePOSApplication.currency.getDF().format(of.calcTotal(order))));
            }

            if (order.orderFinancials.size() != 0)
                lineList.add(getLine("Total: ", ePOSApplication.currency.getDF().format(order.calcTotal())));

            if (order.orderFinancials.size() != 0)
                lineList.add(getEmptyLine());

            List<OrderTender> ots = order.orderTenders;
            for (int i = 0; i < ots.size(); i++) {
                OrderTender ot = ots.get(i);
                if (ot.total == 0) continue;
                byte[] tname = ot.name.getBytes(encoding);
                try {
                    byte b = tname.length > 0 ? tname[0] : 0;
                    lineList.add(getLine(ot.name, ePOSApplication.currency.getDF().format(ot.total)));
                    if (ot.sn != null && ot.sn.length() > 0) {
                        String[] sn = ot.sn.split(",");
                        for (int k = 0; k < sn.length; k++) {
                            lineList.add(sn[k]);
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
            }


            lineList.add(getEmptyLine());



            if(ePOSApplication.PRINT_VAT_ON_BILL ){
                if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    lineList.add(normalString("Total   :"
                            + StringUtil.rightAdjust(
                            EF.format(order.getVatable()), 7)));
                }else{
                    lineList.add(normalString("Vatable Amt :"
                            + StringUtil.rightAdjust(
                            EF.format(order.getVatable()), 7)));
                }

                lineList.add(normalString(
                        "Net Total   :"
                                + StringUtil.rightAdjust(
                                EF.format(order.getNetTotal()), 7)));
                lineList.add(normalString("" + StringUtil.rightAdjust(
                        EF.format(order.getVATTotal()), 7)));

                lineList.add(getEmptyLine());


            }

            lineList.add(getEmptyLine());
            lineList.add(getEmptyLine());
            lineList.add(getEmptyLine());
            if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess1Text));

            if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess2Text));

            if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess3Text));

            if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess4Text));

            if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess5Text));

            if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess6Text));

            if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess7Text));

            if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess8Text));

            if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
                lineList.add(centerString(sysPrinter.botMess9Text));

            lineList.add("</body></html>");
        } catch (Exception e) {
            // a failure stops the page here; the lines built so far are still returned
        }
        for (int i = 0; i < lineList.size(); i++) {
            html+=lineList.get(i);
        }
        return html;
    }

    public Bitmap getBitmap(final String html){
        Html2Bitmap html2Bitmap = new Html2Bitmap.Builder().setContext(ePOSApplication.context).setContent(WebViewContent.html(html)).build();
        return html2Bitmap.getBitmap();
    }
    protected void combineItem(Order order) {
        combined.clear();
        List<Orderitem> items = order.orderitems;
        for (int i = 0; i < items.size(); i++) {
            Orderitem item = items.get(i);
            if(isCombinable(item)) {
                Double qty = combined.get(item.itemID);
                if (qty == null) {
                    combined.put(item.itemID, item.qty);
                } else {
                    combined.put(item.itemID, item.qty + qty);
                }
            }
        }
    }

    protected boolean isCombinable(Orderitem item) {
        if (ePOSApplication.KIOSK_MODE)
            return false;
        PLU plu = DataSource.getItem(item.itemID);
        if (plu!=null && plu.openPrice!=null && plu.openPrice==true)
            return false;
        if(item.modifierLevel!=0)
            return false;
        return item.discAmount==0 && item.qty>0
                && item.linetotal >= 0 && item.weight==0
                && item.modifierLevel==0
                && !item.checkStatus(Orderitem.PROMOTION_MAIN)
                && !item.checkStatus(Orderitem.PROMOTION_SET)
                && item.getSubitem().size()==0;
    }

    protected void printOrderB(Order order, boolean skipDrawer, boolean bCustomer) {
        printOrderB(order, skipDrawer, null,bCustomer);
    }
    protected void printOrderB(Order order, boolean skipDrawer, List<String> splitBill, boolean bCustomer) {
        if (SKIP_ZERO_INVOICE && order.calcSubTotal()==0) {
            return;
        }
        order.serviceRound++;
        List<byte[]> commands = new ArrayList<byte[]>();
        try {
            setPrintStatus(order);
            combineItem(order);
            commands.add(ESCUtil.init_printer());
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
                commands.add(ESCUtil.SELECT_EURO_CODE);
            else
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
                commands.add(ESCUtil.SELECT_POUND_CODE);
            commands.add(ESCUtil.boldOff());
            commands.add(ESCUtil.nextLine(5));
            commands.add("".getBytes());
            commands.add(ESCUtil.alignCenter());
            if(ePOSApplication.PRINT_CALL_NO){
                try {
                    commands.add("".getBytes());
                    commands.add((getCallNO(order)+"\n").getBytes(encoding));
                    commands.add("".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if(logobyte.length==0){
                File logo = new File("/sdcard/wbo/out/receiptlogo.jpg");
                if(logo == null || !logo.exists()) {
                    File logo2 = new File("");
                    if(logo2.exists())
                        logo = logo2;
                }
                if(logo != null && logo.exists()){
                    Bitmap b = BitmapFactory.decodeFile(logo.getAbsolutePath());
                    if(b != null && b.getWidth()>500)
                        logobyte = "Logo Too BIG\n".getBytes();
                    else if(b != null)
                        logobyte=draw2PxPoint(compressPic(b));
                }
            }

            commands.add(logobyte);

            if(order.is_refund)
                commands.add("\n\nREFUND\n".getBytes(encoding));

            commands.add(ESCUtil.fontSizeSetBig(1));
            commands.add("\n".getBytes(encoding));
            commands.add(ESCUtil.alignCenter());


            if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0)
                commands.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0)
                commands.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0)
                commands.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0)
                commands.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0)
                commands.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0)
                commands.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0)
                commands.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0)
                commands.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0)
                commands.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));


            commands.add(ESCUtil.alignCenter());
            if (order.tabName != null && order.tabName.length() > 0) {
                commands.add(ESCUtil.fontSizeSetBig(4));
                commands.add(("Tab: " + order.tabName + "\n").getBytes(encoding));
                commands.add(ESCUtil.fontSizeSetBig(1));
            }

            if (order.tableName != null && order.tableName.length() > 0) {
                if(PrintConfig.PRINT_TABLE_NUMBER) {
                    commands.add(ESCUtil.fontSizeSetBig(4));
                    commands.add(("Table: " + order.tableName + "\n").getBytes(encoding));
                    commands.add(ESCUtil.fontSizeSetBig(1));
                }
            }

            commands.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:" + ePOSApplication.termID + "\n").getBytes());
            if(order.closeTime!=null)
                commands.add((" Date:" + DF.format(order.closeTime) + "\n").getBytes(encoding));
            else
                commands.add((" Date:" + DF.format(new Date()) + "\n").getBytes(encoding));
            if (order.tableName != null || order.tabName != null)
                if (PrintConfig.PRINT_GUEST_NUMBER)
                    commands.add((" Guests: " + order.guests + "\n").getBytes(encoding));

            if (PrintConfig.PRINT_CHECK_NUMBER)
                commands.add(( " Check:" + order.getID()).getBytes()) ;
            if (PrintConfig.PRINT_USER_NAME)
                commands.add((" Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) +"\n").getBytes(encoding));

            commands.add(ESCUtil.alignLeft());

            commands.add(ESCUtil.underlineWithTwoDotWidthOn());
            commands.add(ESCUtil.underlineOff());
            commands.add("".getBytes());
            commands.add(ESCUtil.alignCenter());
            commands.add("\n\n*** PERSONALISATION ***\n".getBytes());
            commands.add(ESCUtil.INVERTED_COLOR_ON);
            if(bCustomer)
                commands.add((StringUtil.centerAdjust("CUSTOMER COPY",22)+"\n").getBytes());
            else
                commands.add((StringUtil.centerAdjust("STORE COPY",22)+"\n").getBytes());
            commands.add(ESCUtil.INVERTED_COLOR_OFF);
            commands.add("".getBytes());
            commands.add(ESCUtil.alignLeft());
            commands.add("\n".getBytes());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(ESCUtil.boldOff());
            commands.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.fontSizeSetBig(1));
            List<Orderitem> items = order.orderitems;
            if (order.orderType == Order.BAR_TAB_TYPE && items.size() == 0) {
                commands.add(ESCUtil.fontSizeSetBig(1));

                commands.add(ESCUtil.alignCenter());
                commands.add("Item(s) Voided!\n".getBytes(encoding));
                commands.add(ESCUtil.alignLeft());
            }

            int maxLength = 28;
            for (int i = 0; i < items.size(); i++) {
                Orderitem item = items.get(i);
                if (!ePOSApplication.KIOSK_MODE && item.modifierLevel > 0) continue;
                if (ePOSApplication.currency.getCode().equalsIgnoreCase("") && item.price==0)
                    continue;
                double qty = item.qty;

                if(isCombinable(item)) {
                    Double oqty = combined.get(item.itemID);
                    if (oqty > 0) {
                        qty = oqty;
                        combined.put(item.itemID, -1.0);
                    }else
                        continue;
                }

                commands.add(ESCUtil.fontSizeSetBig(1));
                commands.add(ESCUtil.alignLeft());
                if(item.modifierLevel==0)
                    commands.add(getQty(qty).getBytes());
                commands.add(BytesUtil.setCusorPosition(56));
                PLU plu = DataSource.getItem(item.itemID);
                String alias = order.language==0 || plu==null ? item.name:plu.barCode;
                commands.add(StringUtil.leftAdjust(alias, maxLength)
                        .getBytes(Charset.forName(encoding)));
                PRICE_POSITION = 360;
                //start combine promo here
                if (PromotionManager.getInstance().HAVE_PROMOTION
                        && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL
                        && item.checkStatus(Orderitem.PROMOTION_MAIN)) {
                    commands.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    commands.add((StringUtil.rightAdjust(
                            ePOSApplication.currency.getDF().format(item.getItemTotal()), PRICE_DIGIT)
                            + "\n").getBytes(encoding));
                } else {
                    commands.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    commands.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty * item.price), PRICE_DIGIT) + "\n").getBytes(encoding));
                }
                //end combine promo here
                List<Orderitem> subs = item.getSubitem();
                for (int k = 0; k < subs.size(); k++) {
                    Orderitem si = subs.get(k);
                    plu = DataSource.getItem(si.itemID);
                    double price = si.qty * si.price;
                    if (price != 0 || !SKIP_ZERO_ITEM) {
                        alias = order.language==0 || plu==null ? si.name:plu.barCode;
                        alias = StringUtil.leftAdjust(alias,maxLength);
                        commands.add(("    " + StringUtil.rightAdjust((int) si.qty + "", 3) + " " + alias ).getBytes(Charset.forName(encoding)));
                        if (PromotionManager.getInstance().HAVE_PROMOTION
                                && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL
                                && si.checkStatus(Orderitem.PROMOTION_SET)){
                            price = 0.0D;
                        }
                        if (price != 0) {
                            PRICE_POSITION = 360;
                            commands.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                            commands.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(price), PRICE_DIGIT) + "\n").getBytes(encoding));
                        } else {
                            commands.add("\n".getBytes(encoding));
                        }
                    }
                    if (plu != null && plu.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                        commands.add(BytesUtil.setCusorPosition(46 + 46));
                        try {
                            if (BarcodeMap.pluMap.containsKey(plu.id)) {
                                commands.add((BarcodeMap.pluMap.get(plu.id) + "\n").getBytes(encoding));
                            } else {
                                commands.add((plu.barCode.split(":")[0] + "\n").getBytes(encoding));
                            }
                        } catch (Exception e) {
                            commands.add((plu.barCode + "\n").getBytes(encoding));
                        }
                    }
                    Log.e("", "discamt > " + item.name + " " + item.discAmount);
                    if(si.discAmount!=0){
                        commands.add(ESCUtil.fontSizeSetBig(1));
                        commands.add(ESCUtil.alignLeft());
                        commands.add("".getBytes());
                        commands.add(BytesUtil.setCusorPosition(90));
                        commands.add(si.discName.getBytes(encoding));
                        commands.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                        commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(si.discAmount), PRICE_DIGIT) + "\n").getBytes(encoding));
                    }

                    if (item.remark != null && item.remark.length() > 0) {
                        commands.add(BytesUtil.setCusorPosition(92));
                        commands.add((item.remark + "\n").getBytes(encoding));
                    }
                }
                plu = DataSource.getItem(item.itemID);


                if (item.weight > 0) {
                    commands.add(BytesUtil.setCusorPosition(56));
                    String pt = "( " + item.weight + "" + ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(plu)) + ")";
                    commands.add((pt + "\n").getBytes(encoding));
                }
                if (PromotionManager.getInstance().HAVE_PROMOTION && item.checkStatus(Orderitem.PROMOTION_MAIN)) {
                    System.out.println("skip bar code");
                }else{
                    if (plu != null && plu.barCode != null && !(ePOSApplication.currency.getCode().equalsIgnoreCase(""))) {
                        commands.add(BytesUtil.setCusorPosition(56));
                        try {
                            if (BarcodeMap.pluMap.containsKey(plu.id)) {
                                commands.add((BarcodeMap.pluMap.get(plu.id) + "\n").getBytes(encoding));
                            } else {
                                commands.add((plu.barCode.split(":")[0] + "\n").getBytes(encoding));
                            }
                        } catch (Exception e) {
                            commands.add((plu.barCode + "\n").getBytes(encoding));
                        }
                    }

                }

                if(item.discAmount!=0){
                    commands.add(ESCUtil.fontSizeSetBig(1));
                    commands.add(ESCUtil.alignLeft());
                    commands.add("".getBytes());
                    commands.add(BytesUtil.setCusorPosition(56));
                    commands.add(item.discName.getBytes(encoding));
                    commands.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(item.discAmount), PRICE_DIGIT) + "\n").getBytes(encoding));
                }

                if (item.remark != null && item.remark.length() > 0) {
                    commands.add(ESCUtil.fontSizeSetBig(1));
                    commands.add(ESCUtil.alignLeft());
                    commands.add(BytesUtil.setCusorPosition(56));
                    commands.add((item.remark + "\n").getBytes(encoding));
                }

                handleExchangeAndRefund(item, commands, false);
            }


            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.fontSizeSetBig(3));
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
                commands.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
            else
                commands.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
            commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
            commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.calcSubTotal()), PRICE_DIGIT) + "\n").getBytes());

            List<OrderFinancial> ofs = order.orderFinancials;
            for (int i = 0; i < ofs.size(); i++) {
                OrderFinancial of = ofs.get(i);
                if (of.name.length() <= 10) {
                    commands.add(ESCUtil.fontSizeSetBig(2));
                    commands.add(StringUtil.leftAdjust(of.name + ": ", 30).getBytes(encoding));
                } else {
                    commands.add(ESCUtil.fontSizeSetBig(2));
                    commands.add(StringUtil.leftAdjust(of.name + " : ", 30).getBytes(encoding));
                }
                commands.add(ESCUtil.fontSizeSetBig(3));
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                double val = of.calcTotal(order);
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(val), PRICE_DIGIT) + "\n").getBytes());
                //check service number
                if (of.sn != null && of.sn.length() > 0) {
                    commands.add((of.sn + "\n").getBytes());
                }
            }

            List<OrderTax> taxs = order.ordertaxs;
            double taxTotal = 0;
            for (int i = 0; i < taxs.size(); i++) {
                taxTotal += taxs.get(i).total;
            }
            if(taxTotal > 0){
                commands.add(ESCUtil.fontSizeSetBig(2));
                commands.add(StringUtil.leftAdjust("Total Tax: ", 30).getBytes(encoding));
                commands.add(ESCUtil.fontSizeSetBig(3));
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(taxTotal), PRICE_DIGIT) + "\n").getBytes());
            }

            if (order.orderFinancials.size() != 0) {
                commands.add("".getBytes());
                commands.add(StringUtil.leftAdjust("Total: ", 12).getBytes(encoding));
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.calcTotal()), PRICE_DIGIT) + "\n").getBytes());
                commands.add("".getBytes(encoding));
                commands.add("\n".getBytes());
            }


            List<OrderTender> ots = order.orderTenders;
            for (int i = 0; i < ots.size(); i++) {
                OrderTender ot = ots.get(i);
                try {
                    Media m = DataSource.getMedia(ot.payID);
                    if (!skipDrawer && m != null && m.OpenDrawer != null && m.OpenDrawer == true) {
                        needKickDrawer = true;
                    }
                } catch (Exception e) {
                    needKickDrawer = false;
                }

                if (ot.total == 0) continue;
                commands.add(ESCUtil.fontSizeSetBig(3));
                byte b = ot.name.length() > 0 ? ot.name.getBytes()[0] : 0;
                commands.add(StringUtil.leftAdjust(ot.name + ": ", 12).getBytes(encoding));
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(ot.total), PRICE_DIGIT) + "\n").getBytes());
                //check service number
                if (ot.sn != null && ot.sn.length() > 0) {
                    String sn = ot.sn.split(";")[0];
                    commands.add((sn + "\n").getBytes());
                }

                if (ot.value != null && ot.value > 1e-7) {
                    commands.add((StringUtil.rightAdjust("EURO:" + EF.format(ot.value), 16) + "\n").getBytes());
                }
            }

            //print balance to customer
            if (order.calcBalance() > 1e-5) {
                commands.add("\n".getBytes());
                commands.add("".getBytes());
                commands.add(StringUtil.leftAdjust("Balance: ", 12).getBytes(encoding));
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.calcBalance()), PRICE_DIGIT) + "\n").getBytes());
                commands.add("".getBytes(encoding));
                commands.add("\n".getBytes());
            }

            //print GST info for summary
            commands.add("\n".getBytes());
            if (ePOSApplication.currency.getCode().equalsIgnoreCase("") && DataSource.GST != null && DataSource.GST.Rate != null
                    && DataSource.GST.Rate.doubleValue() > 0) {
                commands.add("\n".getBytes());
                commands.add(ESCUtil.fontSizeSetBig(1));
                commands.add((DataSource.GST.Name + "(" + DataSource.GST.Rate.intValue() + "%) Included").getBytes());
                commands.add(ESCUtil.fontSizeSetBig(3));
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                commands.add((StringUtil.rightAdjust("" + SGPUtils.getTaxString(order, DataSource.GST), PRICE_DIGIT) + "\n").getBytes());
                commands.add("\n".getBytes());
            }

            if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                commands.add("".getBytes());
                commands.add(ESCUtil.alignLeft());
                commands.add(ESCUtil.boldOn());
                double gst = 0;
                if (DataSource.GST != null)
                    gst = BeeScale.getValue((order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue())));

                double qst = 0;
                if (DataSource.QST != null)
                    qst = BeeScale.getValue((order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0))));
                commands.add((""
                        + StringUtil.rightAdjust(EF.format(gst), 9) + "\n").getBytes());
                commands.add(("" + StringUtil.rightAdjust(EF.format(qst), 9)
                        + "\n").getBytes());
                commands.add("\n".getBytes());
                commands.add(ESCUtil.boldOff());
            }


            if (ePOSApplication.PRINT_VAT_ON_BILL) {
                if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                    commands.add("".getBytes());
                    commands.add(ESCUtil.alignLeft());
                    commands.add(("" + (int) ePOSApplication.vat + "% :").getBytes());
                    commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                    commands.add("".getBytes());
                    double value = order.getTotal(false);
                    value = BeeScale.getValue((value * ePOSApplication.vat / (100 + ePOSApplication.vat)));
                    commands.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(value), PRICE_DIGIT) + "\n").getBytes());
                } else {
                    commands.add("".getBytes());
                    commands.add(ESCUtil.alignLeft());
                    commands.add(ESCUtil.boldOn());
                    if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                        commands.add(("Total       :"
                                + StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
                    }else{
                        commands.add(("Vatable Amt :"
                                + StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
                    }
                    commands.add(("Net Total   :"
                            + StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)+ "\n" ).getBytes());
                    commands.add(("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)
                            + "\n").getBytes());
                    commands.add("\n".getBytes());
                    commands.add(ESCUtil.boldOff());
                }
            }
            Log.e("VOIDVOID", PRINT_QUICK_VOID + " " + order.voids.size());
            if (PRINT_QUICK_VOID && order.getVoidCount(true) > 0 || PRINT_VOID && order.getVoidCount(false) > 0) {
                commands.add(ESCUtil.alignCenter());
                commands.add("*** VOIDS ***\n".getBytes());
                commands.add(ESCUtil.fontSizeSetBig(1));
                List<OrderVoidLog> voidLogs = order.voids;
                Log.e("VOIDVOID", "total void " + order.voids.size());
                commands.add(ESCUtil.alignLeft());
                for (int i = 0; i < voidLogs.size(); i++) {
                    try {
                        OrderVoidLog log = voidLogs.get(i);
                        Log.e("VOIDVOID", log.voidType + " " + log.name);
                        if (log.voidType != 0 || PRINT_QUICK_VOID) {
                            commands.add((log.voidReason + "\n").getBytes());
                            commands.add(("Void By:" + log.voidByName + " " + DF.format(log.voidTime) + "\n").getBytes());
                            commands.add((log.name + "" + (int) log.qty + " " + ePOSApplication.currency.getDF().format(log.linetotal) + "\n").getBytes());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            commands.add(ESCUtil.fontSizeSetBig(1));
            commands.add("".getBytes());
            commands.add(ESCUtil.alignCenter());
            if (splitBill != null && splitBill.size() > 0) {
                commands.add(ESCUtil.fontSizeSetBig(1));
                commands.add(ESCUtil.nextLine(1));
                commands.add(ESCUtil.alignLeft());
                for (int i = 0; i < splitBill.size(); i++) {
                    commands.add((splitBill.get(i) + "\n").getBytes());
                }
                commands.add(ESCUtil.nextLine(1));
            }


            commands.add(ESCUtil.fontSizeSetBig(1));
            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.alignCenter());
            commands.add(ESCUtil.fontSizeSetBig(1));
            if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
                commands.add((sysPrinter.botMess1Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
                commands.add((sysPrinter.botMess2Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
                commands.add((sysPrinter.botMess3Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
                commands.add((sysPrinter.botMess4Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
                commands.add((sysPrinter.botMess5Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
                commands.add((sysPrinter.botMess6Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
                commands.add((sysPrinter.botMess7Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
                commands.add((sysPrinter.botMess8Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
                commands.add((sysPrinter.botMess9Text+"\n").getBytes(encoding));

            if(!bCustomer)
                printFooter(commands);
            printQRCode(this.qrcode,this.qrcode2,commands);

        } catch (Exception e) {
        }
        HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,"");

        if (!order.isReprint && !ePOSApplication.hasFiscal && !skipDrawer && needKickDrawer && order.orderTotal != 0) {
            HardwareManager.getHM(ePOSApplication.context).kickDrawer();
        }

    }

    protected void printGift(Order order) {
        if (SKIP_ZERO_INVOICE && order.calcSubTotal()==0) {
            return;
        }
        order.serviceRound++;
        List<byte[]> commands = new ArrayList<byte[]>();
        try {
            setPrintStatus(order);
            combineItem(order);
            commands.add(ESCUtil.init_printer());
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
                commands.add(ESCUtil.SELECT_EURO_CODE);
            else
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
                commands.add(ESCUtil.SELECT_POUND_CODE);
            commands.add(ESCUtil.boldOff());
            commands.add(ESCUtil.nextLine(5));
            commands.add("".getBytes());
            commands.add(ESCUtil.alignCenter());
            if(logobyte.length==0){
                File logo = new File("/sdcard/wbo/out/receiptlogo.jpg");
                if(logo == null || !logo.exists()) {
                    File logo2 = new File("");
                    if(logo2.exists())
                        logo = logo2;
                }
                if(logo != null && logo.exists()){
                    Bitmap b = BitmapFactory.decodeFile(logo.getAbsolutePath());
                    if(b != null && b.getWidth()>500)
                        logobyte = "Logo Too BIG\n".getBytes();
                    else if(b != null)
                        logobyte=draw2PxPoint(compressPic(b));
                }
            }

            commands.add(logobyte);
            commands.add("\n".getBytes(encoding));

            commands.add(ESCUtil.alignCenter());
            commands.add("".getBytes());
            commands.add("GIFT RECEIPT\n".getBytes());

            commands.add(ESCUtil.fontSizeSetBig(1));
            commands.add("\n".getBytes(encoding));
            commands.add(ESCUtil.alignCenter());

            //header
            if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0)
                commands.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0)
                commands.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0)
                commands.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0)
                commands.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0)
                commands.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0)
                commands.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0)
                commands.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0)
                commands.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0)
                commands.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));

            commands.add(ESCUtil.alignCenter());
            if (order.tabName != null && order.tabName.length() > 0) {
                commands.add(ESCUtil.fontSizeSetBig(4));
                commands.add(("Tab: " + order.tabName + "\n").getBytes(encoding));
                commands.add(ESCUtil.fontSizeSetBig(1));
            }

            if (order.tableName != null && order.tableName.length() > 0) {
                if(PrintConfig.PRINT_TABLE_NUMBER) {
                    commands.add(ESCUtil.fontSizeSetBig(4));
                    commands.add(("Table: " + order.tableName + "\n").getBytes(encoding));
                    commands.add(ESCUtil.fontSizeSetBig(1));
                }
            }

            commands.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:" + ePOSApplication.termID + "\n").getBytes());
            if(order.closeTime!=null)
                commands.add((" Date:" + DF.format(order.closeTime) + "\n").getBytes(encoding));
            else
                commands.add((" Date:" + DF.format(new Date()) + "\n").getBytes(encoding));
            if (order.tableName != null || order.tabName != null)
                if (PrintConfig.PRINT_GUEST_NUMBER)
                    commands.add((" Guests: " + order.guests + "\n").getBytes(encoding));

            if (PrintConfig.PRINT_CHECK_NUMBER)
                commands.add(( " Check:" + order.getID()).getBytes()) ;
            if (PrintConfig.PRINT_USER_NAME)
                commands.add((" Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) +"\n").getBytes(encoding));

            commands.add(ESCUtil.alignLeft());
            commands.add(ESCUtil.underlineWithTwoDotWidthOn());
            commands.add(ESCUtil.underlineOff());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(ESCUtil.boldOff());
            commands.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.fontSizeSetBig(1));
            List<Orderitem> items = order.orderitems;
            for (int i = 0; i < items.size(); i++) {
                Orderitem item = items.get(i);
                if (!ePOSApplication.KIOSK_MODE && item.modifierLevel > 0) continue;
                if (ePOSApplication.currency.getCode().equalsIgnoreCase("") && item.price==0)
                    continue;
                double qty = item.qty;

                if(isCombinable(item)) {
                    Double oqty = combined.get(item.itemID);
                    if (oqty > 0) {
                        qty = oqty;
                        combined.put(item.itemID, -1.0);
                    }else
                        continue;
                }

                commands.add(ESCUtil.fontSizeSetBig(1));
                commands.add(ESCUtil.alignLeft());
                if(item.modifierLevel==0)
                    commands.add(getQty(qty).getBytes());
                commands.add(BytesUtil.setCusorPosition(56));
                PLU plu = DataSource.getItem(item.itemID);
                String alias = order.language==0 || plu==null ? item.name:plu.barCode;
                commands.add((alias + "\n").getBytes(Charset.forName(encoding)));
                PRICE_POSITION = 360;
                List<Orderitem> subs = item.getSubitem();
                for (int k = 0; k < subs.size(); k++) {
                    Orderitem si = subs.get(k);
                    plu = DataSource.getItem(si.itemID);
                    double price = si.qty * si.price;
                    if (price != 0 || !SKIP_ZERO_ITEM) {
                        alias = order.language==0 || plu==null ? si.name:plu.barCode;
                        commands.add(("    " + StringUtil.rightAdjust((int) si.qty + "", 3) + " " + alias ).getBytes(Charset.forName(encoding)));
                        if (PromotionManager.getInstance().HAVE_PROMOTION
                                && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL
                                && si.checkStatus(Orderitem.PROMOTION_SET)){
                        }
                        commands.add("\n".getBytes(encoding));
                    }
                    if (plu != null && plu.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
                        commands.add(BytesUtil.setCusorPosition(46 + 46));
                        try {
                            if (BarcodeMap.pluMap.containsKey(plu.id)) {
                                commands.add((BarcodeMap.pluMap.get(plu.id) + "\n").getBytes(encoding));
                            } else {
                                commands.add((plu.barCode.split(":")[0] + "\n").getBytes(encoding));
                            }
                        } catch (Exception e) {
                            commands.add((plu.barCode + "\n").getBytes(encoding));
                        }
                    }

                    if (item.remark != null && item.remark.length() > 0) {
                        commands.add(BytesUtil.setCusorPosition(92));
                        commands.add((item.remark + "\n").getBytes(encoding));
                    }
                }
                plu = DataSource.getItem(item.itemID);
                if (PromotionManager.getInstance().HAVE_PROMOTION && item.checkStatus(Orderitem.PROMOTION_MAIN)) {
                    System.out.println("skip bar code");
                }else{
                    if (plu != null && plu.barCode != null && !(ePOSApplication.currency.getCode().equalsIgnoreCase(""))) {
                        commands.add(BytesUtil.setCusorPosition(56));
                        try {
                            if (BarcodeMap.pluMap.containsKey(plu.id)) {
                                commands.add((BarcodeMap.pluMap.get(plu.id) + "\n").getBytes(encoding));
                            } else {
                                commands.add((plu.barCode.split(":")[0] + "\n").getBytes(encoding));
                            }
                        } catch (Exception e) {
                            commands.add((plu.barCode + "\n").getBytes(encoding));
                        }
                    }

                }

                if (item.remark != null && item.remark.length() > 0) {
                    commands.add(ESCUtil.fontSizeSetBig(1));
                    commands.add(ESCUtil.alignLeft());
                    commands.add(BytesUtil.setCusorPosition(56));
                    commands.add((item.remark + "\n").getBytes(encoding));
                }
            }

            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.fontSizeSetBig(1));

            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.alignCenter());
            commands.add(ESCUtil.fontSizeSetBig(1));

            if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
                commands.add((sysPrinter.botMess1Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
                commands.add((sysPrinter.botMess2Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
                commands.add((sysPrinter.botMess3Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
                commands.add((sysPrinter.botMess4Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
                commands.add((sysPrinter.botMess5Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
                commands.add((sysPrinter.botMess6Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
                commands.add((sysPrinter.botMess7Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
                commands.add((sysPrinter.botMess8Text+"\n").getBytes(encoding));

            if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
                commands.add((sysPrinter.botMess9Text+"\n").getBytes(encoding));

            printQRCode(this.qrcode,this.qrcode2,commands);

        } catch (Exception e) {
        }
        HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,"");

    }


    private void handleExchangeAndRefund(Orderitem item, List<byte[]> commands, boolean isCooking) {
        if (item.serviceRound != 0) {
            if (item.serviceRound >= 2311 && item.serviceRound <= 2320) {
                commands.add(BytesUtil.setCusorPosition(56));
                commands.add(("Refund Reason :" + (item.serviceRound-2311+1) + "\n").getBytes());
                if (item.void_by_id > 0) {
                    commands.add(BytesUtil.setCusorPosition(56));
                    commands.add(("Approved By :" + item.void_by_name + "\n").getBytes());
                }
            }

            if (item.serviceRound >= 2351  && item.serviceRound <= 2360) {
                commands.add(BytesUtil.setCusorPosition(56));
                commands.add(("Exchange Reason :" + (item.serviceRound-2351+1) + "\n").getBytes());
                if (item.void_by_id > 0) {
                    commands.add(BytesUtil.setCusorPosition(56));
                    commands.add(("Approved By :" + item.void_by_name + "\n").getBytes());
                }
            }
        }
    }

    private void addNotes(List<byte[]> commands,String [] lines){
        String html = getNotesHtmL(lines,null);
        Bitmap b = getBitmap(html);
        b = compressPic(b);
        byte p[] = draw2PxPoint(b);
        commands.add(p);
    }

    private void addBox(List<byte[]> commands,String boxtext){
        String html = getNotesHtmL(null,boxtext);
        Bitmap b = getBitmap(html);
        b = compressPic(b);
        byte p[] = draw2PxPoint(b);
        commands.add(p);
    }

    private void printFooter(List<byte[]> commands){
        String notes_free[] = new String[]{
                "",
                "",
                ""
        };
        String notes_main[] = new String[]{
                "I CONFIRM THAT THE PRINTING DETAILS SET OUT AS ABOVE ARE CORRECT AND THAT I HAVE READ AND FULLY UNDERSTAND THE CUSTOM SHIRT PRINTING POLICY AS PRINTED BELOW."
        };
        String confirms_frame = " CUSTOMER SIGNATURE<br/><br/><br/><br/><br/>";

        String notes_disclaimer[] = new String[]{
                "<strong>CUSTOMER<br/>SHIRT PRINTING POLICY<br/>*** PLEASE READ CAREFULLY ***</strong>"
        };

        String notes_thanks[] = new String[]{
                "WE REGRET THAT SHIRTS CUSTOM PRINTED WITH AN INDIVIDUALS NAME CANNOT BE EXCHANGED OR REFUNDED UNLESS THE SHIRT, OR PRINT, IS DEEMED BY THE STORE MANAGEMENT TO BE FAULTY OR NOT OF ACCEPTABLE QUALITY"
        };

        String notes_home[] = new String[]{
                "WE ARE UNABLE TO EXCHANGE OR REFUND A CUSTOM PRINTED SHIRT OR ACCEPT RESPONSIBILITY SHOULD A PLAYER LEAVE THE CLUB OR CHANGE HIS SQUAD NUMBER THIS POLICY DOES NOT AFFECT YOUR STATUTORY RIGHTS"
        };
        commands.add(ESCUtil.alignCenter());
        commands.add("\n".getBytes());
        commands.add("\n".getBytes());
        commands.add("\n".getBytes());
        addNotes(commands,notes_free);
        commands.add("\n".getBytes());
        addNotes(commands,notes_main);
        commands.add("\n".getBytes());
        addBox(commands,"");
        commands.add("\n".getBytes());
        addBox(commands,confirms_frame);
        commands.add("\n".getBytes());
        addBox(commands,"");
        commands.add("\n".getBytes());
        commands.add("\n".getBytes());
        addNotes(commands,notes_disclaimer);
        commands.add("\n".getBytes());
        commands.add("\n".getBytes());
        addNotes(commands,notes_thanks);
        commands.add("\n".getBytes());
        addNotes(commands,notes_home);
        commands.add("\n".getBytes());
    }


    private String getNotesHtmL(String[] notes,String boxtext){
        String html = "";
        List<String> lineList = new ArrayList<String>();
        try {
            lineList.add("<html><head><style>h1 {color:black;font-size:24px}p {color:black;line-height:100%;font-size:26px}.center {text-align:center;}.boxed { padding-left: 10px;padding-top: 10px;text-align:left; vertical-align: top;border: 3px solid black ;font-size:26px}</style></head><body>");
            if(notes!=null) {
                for (int i = 0; i < notes.length; i++) {
                    lineList.add(centerString("", notes[i]));
                }
            }
            if(boxtext!=null){
                lineList.add(boxedString("",boxtext));
            }
            lineList.add("</body></html>");
        } catch (Exception e) {
        }
        for (int i = 0; i < lineList.size(); i++) {
            html+=lineList.get(i);
        }
        return html;
    }
    private String getBoxHtmL(String box){
        String html = "";
        List<String> lineList = new ArrayList<String>();
        try {

            String style = "<div style=\"background: ghostwhite;font-size: 20px;padding: 10px;border: 1px solid lightgray;margin: 10px;\">"+box+"</div>";
            lineList.add("<html><body>");
            lineList.add(style);
            lineList.add("</body></html>");
        } catch (Exception e) {
        }
        for (int i = 0; i < lineList.size(); i++) {
            html+=lineList.get(i);
        }
        return html;
    }

    private String qrcode = "";
    private String qrcode2 = "";


    private void printQRCode(String qrcode,String qrcode2,List<byte[]> commands){

        if(qrcode.length()>0) {
            commands.add(ESCUtil.alignCenter());
            commands.add("\n".getBytes());
            commands.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(qrcode));
            commands.add("\n".getBytes());
            if (qrcode2.length() > 0) {
                commands.add("\n".getBytes());
                commands.add(ESCUtil.fontSizeSetBig(1));
                commands.add(ESCUtil.alignCenter());
                commands.add((qrcode2 + "\n").getBytes());
            }
        }
    }

    private void printOrder58(Order order) {
        if (SKIP_ZERO_INVOICE && order.calcSubTotal()==0) {
            return;
        }
        List<byte[]> commands = new ArrayList<byte[]>();
        try {
            Log.e("","58 mode "+PRINTER_TYPE+" "+encoding);
            setPrintStatus(order);
            combineItem(order);
            commands.add(ESCUtil.init_printer());
            if(PRINTER_TYPE==1){
                commands.add("".getBytes());
            }else if(PRINTER_TYPE==2) {
                commands.add("".getBytes());
            }
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.nextLine(5));
            commands.add(ESCUtil.alignCenter());

            File logo = new File("/sdcard/wbo/out/receiptlogo.jpg");
            if(logo == null || !logo.exists()) {
                File logo2 = new File("");
                if(logo2.exists())
                    logo = logo2;
            }

            PLU p = ePOSApplication.plu;


            if(logo != null && logo.exists()){
                Bitmap b = BitmapFactory.decodeFile(logo.getAbsolutePath());
                if(b != null && b.getWidth()>450)
                    commands.add("Logo Too BIG\n".getBytes());
                else if(b != null)
                    commands.add(draw2PxPoint(compressPic(b)));
            }

            commands.add("\n".getBytes(encoding));


            if(order.is_refund)
                commands.add("REFUND\n".getBytes());

            commands.add(ESCUtil.fontSizeSetBig(1));
            commands.add(ESCUtil.alignCenter());

            if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0)
                commands.add((sysPrinter.topMess1Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0)
                commands.add((sysPrinter.topMess2Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0)
                commands.add((sysPrinter.topMess3Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0)
                commands.add((sysPrinter.topMess4Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0)
                commands.add((sysPrinter.topMess5Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0)
                commands.add((sysPrinter.topMess6Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0)
                commands.add((sysPrinter.topMess7Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0)
                commands.add((sysPrinter.topMess8Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0)
                commands.add((sysPrinter.topMess9Text+"\n").getBytes());


            commands.add(ESCUtil.alignCenter());
            if (order.tabName != null && order.tabName.length() > 0) {
                commands.add(ESCUtil.fontSizeSetBig(4));
                commands.add(("Tab: " + order.tabName + "\n").getBytes());
                commands.add(ESCUtil.fontSizeSetBig(1));
            }

            if (order.tableName != null && order.tableName.length() > 0) {
                commands.add(ESCUtil.fontSizeSetBig(4));
                commands.add(("Table: " + order.tableName + "\n").getBytes());
                commands.add(ESCUtil.fontSizeSetBig(1));
            }




            commands.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:" + ePOSApplication.termID + "\n").getBytes());

            try {
                commands.add((" Date:" + DF.format(order.startTime) + "\n").getBytes());
            } catch (Exception e) { }
            commands.add((" Check:" + order.getID() + "\n").getBytes());
            commands.add((" Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName==null ? "":ePOSApplication.employee.LastName) + "\n").getBytes());

            commands.add(ESCUtil.alignLeft());
            commands.add(ESCUtil.underlineWithTwoDotWidthOn());
            commands.add(ESCUtil.underlineOff());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.fontSizeSetBig(3));


            commands.add(ESCUtil.boldOn());
            String lf = "-";
            commands.add(StringUtil.leftAdjust(lf, 16, "-").getBytes());
            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.fontSizeSetBig(1));
            List<Orderitem> items = order.orderitems;
            if (order.orderType == Order.BAR_TAB_TYPE && items.size() == 0) {
                commands.add(ESCUtil.fontSizeSetBig(1));

                commands.add(ESCUtil.alignCenter());
                commands.add("Item(s) Voided!\n".getBytes());
                commands.add(ESCUtil.alignLeft());
            }

            for (int i = 0; i < items.size(); i++) {
                Orderitem item = items.get(i);
                if (item.modifierLevel > 0 && item.price==0 && SKIP_ZERO_ITEM) continue;
                double qty = item.qty;

                if(isCombinable(item)) {
                    Double oqty = combined.get(item.itemID);
                    if (oqty > 0) {
                        qty = oqty;
                        combined.put(item.itemID, -1.0);
                    }else
                        continue;
                }

                commands.add(ESCUtil.fontSizeSetBig(1));
                commands.add(ESCUtil.alignLeft());
                if(item.modifierLevel==0)
                    commands.add(getQty(qty).getBytes());
                commands.add(BytesUtil.setCusorPosition(56));
                commands.add((item.name+"\n").getBytes(encoding));
                PLU plu = DataSource.getItem(item.itemID);
                if (item.weight > 0) {
                    commands.add(BytesUtil.setCusorPosition(56));
                    String pt = "( " + item.weight + "" + ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(plu)) + ")";
                    commands.add((pt + "\n").getBytes(encoding));
                }
                PRICE_POSITION = 300;


                if (plu != null && plu.barCode != null) {
                    commands.add(BytesUtil.setCusorPosition(56));
                    try{
                        if(BarcodeMap.pluMap.containsKey(plu.id)){
                            commands.add((BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
                        }else{
                            commands.add((plu.barCode.split(":")[0]+"\n").getBytes(encoding));
                        }
                    }catch(Exception e){
                        commands.add((plu.barCode+"\n").getBytes(encoding));
                    }
                }

                commands.add(ESCUtil.alignRight());
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(item.price * qty), 12) + "\n").getBytes());
                if (item.discAmount != 0) {
                    commands.add(ESCUtil.fontSizeSetBig(1));
                    commands.add(ESCUtil.alignLeft());
                    commands.add("".getBytes());
                    commands.add(BytesUtil.setCusorPosition(56));
                    commands.add(item.discName.getBytes(encoding));
                    commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-20));
                    commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(item.discAmount), 8) + "\n").getBytes());
                }
            }

            commands.add(ESCUtil.alignLeft());
            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(StringUtil.centerAdjust("-", 16, "-").getBytes());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.fontSizeSetBig(1));
            PRICE_POSITION = 300;
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
                commands.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
            else
                commands.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
            commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.calcSubTotal()), 11) + "\n").getBytes());
            List<OrderFinancial> ofs = order.orderFinancials;
            for (int i = 0; i < ofs.size(); i++) {
                OrderFinancial of = ofs.get(i);
                if (of.name.length() <= 10) {
                    commands.add(ESCUtil.fontSizeSetBig(1));
                    commands.add(StringUtil.leftAdjust(of.name + ": ", 30).getBytes());
                } else {
                    commands.add(ESCUtil.fontSizeSetBig(1));
                    commands.add(StringUtil.leftAdjust(of.name + " : ", 30).getBytes());
                }
                commands.add(ESCUtil.fontSizeSetBig(3));
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(of.calcTotal(order)), 11) + "\n").getBytes());
            }

            if (order.orderFinancials.size() != 0) {
                commands.add("".getBytes());
                commands.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.calcTotal()), 11) + "\n").getBytes());
                commands.add("".getBytes());
                commands.add("\n".getBytes());
            }


            List<OrderTender> ots = order.orderTenders;
            for (int i = 0; i < ots.size(); i++) {
                OrderTender ot = ots.get(i);
                if(ot.total==0) continue;
                commands.add(ESCUtil.fontSizeSetBig(1));
                byte b = ot.name.length() > 0 ? ot.name.getBytes()[0] : 0;
                commands.add(StringUtil.leftAdjust(ot.name + ": ",12).getBytes());
                commands.add(ESCUtil.fontSizeSetBig(3));
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(ot.total), 11) + "\n").getBytes());
                //check service number
                if(ot.sn!=null && ot.sn.length()>0){
                    commands.add((ot.sn+"\n").getBytes());
                }
                if(ot.value!=null && ot.value>1e-7){
                    commands.add((StringUtil.rightAdjust("EURO:" +EF.format(ot.value), 16)+"\n").getBytes());
                }
            }


            commands.add("\n".getBytes());
            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
                if(DataSource.GST!=null && DataSource.GST.Rate != null && DataSource.GST.Rate.doubleValue()>0){
                    commands.add("\n".getBytes());
                    commands.add(ESCUtil.fontSizeSetBig(1));
                    commands.add((DataSource.GST.Name+"("+DataSource.GST.Rate.intValue()+"%) Included").getBytes());
                    commands.add(ESCUtil.fontSizeSetBig(3));
                    commands.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
                    commands.add((StringUtil.rightAdjust(""+ SGPUtils.getTaxString(order,DataSource.GST), PRICE_DIGIT)+"\n").getBytes());
                    commands.add("\n".getBytes());
                }

            if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
            {
                commands.add("".getBytes());
                commands.add(ESCUtil.alignLeft());
                commands.add(ESCUtil.boldOn());
                double gst = 0;
                if(DataSource.GST!=null)
                    gst = BeeScale.getValue((order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue())));

                double qst = 0;
                if(DataSource.QST!=null)
                    qst = BeeScale.getValue((order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0))));
                commands.add((""
                        + StringUtil.rightAdjust(EF.format(gst), 9) + "\n").getBytes());
                commands.add(("" + StringUtil.rightAdjust(EF.format(qst), 9)
                        + "\n").getBytes());
                commands.add("\n".getBytes());
                commands.add(ESCUtil.boldOff());
            }


            if(ePOSApplication.PRINT_VAT_ON_BILL ){
                if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                    commands.add("".getBytes());
                    commands.add(ESCUtil.alignLeft());
                    commands.add(((int)ePOSApplication.vat+"% :"
                            + ePOSApplication.currency.getDF().format(BeeScale.getValue((order.calcTotal()*ePOSApplication.vat/(100+ePOSApplication.vat)))) + "\n").getBytes());
                }else{
                    commands.add("".getBytes());
                    commands.add(ESCUtil.alignLeft());
                    commands.add(ESCUtil.boldOn());
                    if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
                        commands.add(("Total       :"
                                + StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
                    }else{
                        commands.add(("Vatable Amt :"
                                + StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
                    }
                    commands.add(("Net Total   :"
                            + StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)+ "\n" ).getBytes());
                    commands.add(("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)
                            + "\n").getBytes());
                    commands.add("\n".getBytes());
                    commands.add(ESCUtil.boldOff());
                }
            }

            commands.add(ESCUtil.fontSizeSetBig(1));
            commands.add("".getBytes());
            commands.add(ESCUtil.alignCenter());
            commands.add(ESCUtil.fontSizeSetBig(1));
            commands.add(ESCUtil.nextLine(1));
            commands.add(ESCUtil.alignCenter());
            commands.add(ESCUtil.fontSizeSetBig(1));
            if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
                commands.add((sysPrinter.botMess1Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
                commands.add((sysPrinter.botMess2Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
                commands.add((sysPrinter.botMess3Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
                commands.add((sysPrinter.botMess4Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
                commands.add((sysPrinter.botMess5Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
                commands.add((sysPrinter.botMess6Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
                commands.add((sysPrinter.botMess7Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
                commands.add((sysPrinter.botMess8Text+"\n").getBytes());

            if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
                commands.add((sysPrinter.botMess9Text+"\n").getBytes());

            commands.add("\n".getBytes());
            this.printFooter(commands);
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
        } catch (Exception e) {
        }
        HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,"");
    }

    public void printVoids(Order order, List<OrderVoidLog> itemvoids) {
        HashMap<String, List<OrderVoidLog>> map = new HashMap<String, List<OrderVoidLog>>();
        for (int i = 0; i < itemvoids.size(); i++) {
            OrderVoidLog item = itemvoids.get(i);
            if (item.voidType == 0) continue;
            PLU plu = DataSource.getItem(item.itemID);
            if (plu == null) continue;
            String voidReason = ""+item.voidReasonID;
            if (plu.printerDevice2 == 1) {
                handleQueue(map, item, "2",voidReason);
            }
            if (plu.printerDevice3 == 1) {
                handleQueue(map, item, "3",voidReason);
            }
            if (plu.printerDevice4 == 1) {
                handleQueue(map, item, "4",voidReason);
            }
            if (plu.printerDevice5 == 1) {
                handleQueue(map, item, "5",voidReason);
            }
            if (plu.printerDevice6 == 1) {
                handleQueue(map, item, "6",voidReason);
            }
            if (plu.printerDevice7 == 1) {
                handleQueue(map, item, "7",voidReason);
            }
            if (plu.printerDevice8 == 1) {
                handleQueue(map, item, "8",voidReason);
            }
        }

        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            if (map.get(id) == null) continue;
            List<OrderVoidLog> items = map.get(id);
            if (items == null) continue;
            if(HardwareManager.IS_EPSON_MODE)
                printVoids(order, items, id + "");
            else
                printVoidsNonEPSON(order, items, id + "");
        }
    }

    private String getCallNO(Order order){
        if(order.callNo.length()>0)
            return order.callNo;
        long nextVal=SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
        order.callNo = ePOSApplication.termID + StringUtil.rightAdjust(""+nextVal, 3, "0");
        return order.callNo;
    }

    public void printCallNO(Order order) {
        List<byte[]> commands = new ArrayList<byte[]>();
        try {
            commands.add(ESCUtil.boldOff());
            commands.add(ESCUtil.alignCenter());
            commands.add("".getBytes());
            commands.add("".getBytes());
            commands.add((StringUtil.leftAdjust("-", 21, "-") + "\n").getBytes());
            commands.add("".getBytes());

            commands.add(ESCUtil.boldOn());
            commands.add((getCallNO(order)+"\n").getBytes());
            commands.add("".getBytes());
            commands.add(ESCUtil.boldOff());
            commands.add((StringUtil.leftAdjust("-", 21, "-") + "\n").getBytes());
            List<Orderitem> items = order.orderitems;
            if (order.orderType == Order.BAR_TAB_TYPE && items.size() == 0) {
                commands.add(ESCUtil.fontSizeSetBig(1));
                commands.add(ESCUtil.alignCenter());
                commands.add("Item(s) Voided!\n".getBytes());
                commands.add(ESCUtil.alignLeft());
            }

            for (int i = 0; i < items.size(); i++) {
                Orderitem item = items.get(i);
                PLU plu = DataSource.getItem(item.itemID);
                if (item.modifierLevel > 0 && item.price==0 && plu!=null && (plu.spellIt==null || !plu.spellIt) && (plu.openPrice==null || !plu.openPrice) && SKIP_ZERO_ITEM) continue;
                double qty = item.qty;
                commands.add(ESCUtil.fontSizeSetBig(1));
                commands.add(ESCUtil.alignLeft());
                if(item.modifierLevel==0)
                    commands.add(getQty(qty).getBytes());
                commands.add(BytesUtil.setCusorPosition(56));
                commands.add(StringUtil.leftAdjust(item.name, 20).getBytes(Charset.forName(encoding)));
                PRICE_POSITION = 360;
                commands.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(qty*item.price), 11) + "\n").getBytes());

                if (plu != null && plu.barCode != null) {
                    commands.add(BytesUtil.setCusorPosition(56));
                    try {
                        if (BarcodeMap.pluMap.containsKey(plu.id)) {
                            commands.add((BarcodeMap.pluMap.get(plu.id) + "\n").getBytes(encoding));
                        } else {
                            commands.add((plu.barCode.split(":")[0] + "\n").getBytes(encoding));
                        }
                    } catch (Exception e) {
                        commands.add((plu.barCode + "\n").getBytes(encoding));
                    }
                }

                if (item.discAmount != 0) {
                    commands.add(ESCUtil.fontSizeSetBig(1));
                    commands.add(ESCUtil.alignLeft());
                    commands.add("".getBytes());
                    commands.add(BytesUtil.setCusorPosition(56));
                    commands.add(item.discName.getBytes(encoding));
                    commands.add(BytesUtil.setCusorPosition(PRICE_POSITION));
                    commands.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(item.discAmount), PRICE_DIGIT) + "\n").getBytes());
                }
            }
            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.nextLine(2));
            commands.add("".getBytes());
            commands.add(ESCUtil.boldOff());
            commands.add((order.id + " " + DFW.format(new Date()) + "" + ePOSApplication.termID + " " + order.closeByStaffName + "\n").getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());

        } catch (Exception e) {

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,"");
        } catch (Exception e) {

        }

    }

    private String getFooterHtmL(){
        String html = "";
        List<String> lineList = new ArrayList<String>();
        try {
            lineList.add("<html><head><style>h1 {color:black;font-size:30px}h2 {color:black;line-height:60%;}p {color:black;line-height:60%;font-size:26px}.f1 {font-size:26px}.t1 {position:absolute;left:50px;}.t2 {position:absolute;left:400px;}.center {text-align:center;}.break {word-break:break-all;line-height:100%}.topleft { position: absolute; top: 5px; right: 5px; text-align: right; }.bottomright { position: absolute; bottom: 5px; right: 5px; text-align: right;}.boxed { border: 2px solid black ;].right {text-align:right;}</style><body>");

            lineList.add("</body></html>");
        } catch (Exception e) {
        }
        for (int i = 0; i < lineList.size(); i++) {
            html+=lineList.get(i);
        }
        return html;
    }

    public void printWO(Order order, List<Orderitem> items) {
        HashMap<String, List<Orderitem>> map = new HashMap<String, List<Orderitem>>();
        for (int i = 0; i < items.size(); i++) {
            Orderitem item = items.get(i);
            PLU plu = DataSource.getItem(item.itemID);
            if(item.modifierLevel>0)
                plu = DataSource.getItem(item.getParent().itemID);
            if (plu == null) continue;
            if (plu.printerDevice2 == 1) {
                handleQueue(map, item, "2");
            }
            if (plu.printerDevice3 == 1) {
                handleQueue(map, item, "3");
            }
            if (plu.printerDevice4 == 1) {
                handleQueue(map, item, "4");
            }
            if (plu.printerDevice5 == 1) {
                handleQueue(map, item, "5");
            }
            if (plu.printerDevice6 == 1) {
                handleQueue(map, item, "6");
            }
            if (plu.printerDevice7 == 1) {
                handleQueue(map, item, "7");
            }
            if (plu.printerDevice8 == 1) {
                handleQueue(map, item, "8");
            }
        }
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            if (map.get(id) == null) continue;
            List<Orderitem> items1 = map.get(id);
            //skip printers that are not set up
            if(!isPrinterEnabled(id)) continue;
            //consolidate them
            List<Orderitem> finalPrint = new ArrayList<Orderitem>();
            finalPrint.addAll(consolidate(items1));
            if(this.ORDER_BY_COURSE){
                try {
                    if(cbycourse == null){
                        cbycourse = new OrderByCourse();
                    }
                    Collections.sort(finalPrint,cbycourse);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if(items1!=null && finalPrint.size()>0){
                if (HardwareManager.IS_EPSON_MODE) {
                    printWO(order, finalPrint, id + "");
                }else {
                    printWONonEPSON(order, finalPrint, id + "");
                }
            }
        }
    }

    private boolean isPrinterEnabled(String id){
        if(AreaConfig.currentArea==null)
            return !SettingsUtils.getString(""+id,"").equalsIgnoreCase("");
        int oid = Integer.parseInt(id)+FIRST_AREA_PRINTER_ID;
        return AreaConfig.currentArea.exists("printer_id",""+oid);
    }

    private List<Orderitem> consolidate(List<Orderitem> items){
        List<Orderitem> consolidatedItems = new ArrayList<Orderitem>();
        HashMap<Long,Orderitem> temp = new HashMap<Long,Orderitem>();
        for(int k=0;k< items.size();k++){
            Orderitem orderitem = items.get(k);
            Orderitem pcopy = new Orderitem();
            ObjectUtils.fieldCopy(orderitem,pcopy);
            if (isCombinable(orderitem)) {
                if(!temp.containsKey(pcopy.itemID)){
                    temp.put(pcopy.itemID,pcopy);
                    consolidatedItems.add(pcopy);
                }else{
                    temp.get(pcopy.itemID).qty+=pcopy.qty;
                }
            }else{
                consolidatedItems.add(pcopy);
            }
        }
        return consolidatedItems;
    }
    private void handleQueue(HashMap<String, List<Orderitem>> map, Orderitem item, String id) {
        if (map.get(id) == null) {
            List<Orderitem> items = new ArrayList<Orderitem>();
            items.add(item);
            map.put(id, items);
        } else {
            map.get(id).add(item);
        }
    }
    private void handleQueue(HashMap<String, List<OrderVoidLog>> map, OrderVoidLog item, String id, String voidReason) {
        if (map.get(id) == null) {
            List<OrderVoidLog> items = new ArrayList<OrderVoidLog>();
            items.add(item);
            map.put(id, items);
        } else {
            map.get(id).add(item);
        }
    }
    public void prrintArea(Order order, List<byte[]> commands) {
        if (order.areaID > 0) {
            Area a = AreaManager.getInstance().getArea(order.areaID);
            if (a != null) {
                commands.add(a.getName().getBytes());
                commands.add("\n\n".getBytes());
            }
        }
    }

    public void printWO(Order order, List<Orderitem> items, String id) {
        List<byte[]> commands = new ArrayList<byte[]>();
        try {
            if(!ePOSApplication.KIOSK_MODE && !KVS){
                commands.add(ESCUtil.init_printer());
                commands.add(ESCUtil.boldOn());
                commands.add(ESCUtil.alignCenter());
                commands.add("".getBytes());
                commands.add(ESCUtil.alignCenter());
                commands.add("\n\n\n\n\n".getBytes());
                prrintArea(order, commands);
            }
            if (order.tabName != null && order.tabName.length() > 0) {
                commands.add(("Tab: " + order.tabName + "\n").getBytes(encoding));
            }

            if (order.tableName != null && order.tableName.length() > 0) {
                commands.add(("Table: " + order.tableName + "\n").getBytes(encoding));
            }

            commands.add((DFW.format(new Date()) + "\n").getBytes(encoding));
            if(!ePOSApplication.KIOSK_MODE && !KVS){
                if (order.callNo.length() > 0) {
                    commands.add((order.callNo + "\n").getBytes(encoding));
                } else {
                    commands.add(("" + order.id + "\n").getBytes(encoding));
                }
                if (order.callNo.length() == 0) {
                    commands.add(("" + order.guests + "" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName) + "\n").getBytes(encoding));
                }
                commands.add(ESCUtil.alignLeft());
                commands.add("".getBytes());
            }else{
                commands.add((order.id + "\n").getBytes());
            }
            commands.add((StringUtil.leftAdjust("-", 20, "-") + "\n").getBytes());
            for (int i = 0; i < items.size(); i++) {
                Orderitem item = items.get(i);
                DataSource.getItem(item.itemID);
                if(!ePOSApplication.KIOSK_MODE && !KVS) {
                    commands.add(ESCUtil.alignLeft());
                }
                if (item.modifierLevel == 0) {
                    commands.add((StringUtil.rightAdjust((int) item.qty + " ", 4)).getBytes());
                    commands.add((item.name + "\n").getBytes(encoding));
                    List<Orderitem> subs = item.getSubitem();
                    for (int k = 0; k < subs.size(); k++) {
                        Orderitem si = subs.get(k);
                        commands.add(("  " + StringUtil.rightAdjust((int) si.qty + "", 3) + " " + si.name + "\n").getBytes(encoding));
                    }
                }
            }
            commands.add((StringUtil.centerAdjust("-", 20, "-") + "\n").getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
        } catch (Exception e) {

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,id);
        } catch (Exception e) {

        }
    }

    public void printVoids(Order order, List<OrderVoidLog> items, String id) {
        List<byte[]> commands = new ArrayList<byte[]>();
        try {
            commands.add("".getBytes());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.alignCenter());
            commands.add(ESCUtil.alignCenter());
            commands.add("\n\n\n\n\n".getBytes());
            commands.add("***VOID TICKET***\n\n".getBytes());
            if (order.tabName != null && order.tabName.length() > 0) {
                commands.add(("Tab: " + order.tabName + "\n").getBytes());
            }

            if (order.tableName != null && order.tableName.length() > 0) {
                commands.add(("Table: " + order.tableName + "\n").getBytes());
            }

            commands.add((DFW.format(new Date()) + "\n").getBytes());
            commands.add(("Guests: " + order.guests + "\n").getBytes());
            commands.add(("Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "":ePOSApplication.employee.LastName) + "\n").getBytes());
            commands.add((StringUtil.leftAdjust("-", 20, "-") + "\n").getBytes());
            commands.add(ESCUtil.nextLine(1));
            for (int i = 0; i < items.size(); i++) {
                OrderVoidLog item = items.get(i);
                DataSource.getItem(item.itemID);
                commands.add(ESCUtil.alignCenter());
                commands.add((item.voidReason + "\n").getBytes());
                commands.add(ESCUtil.alignLeft());
                if (item.modifierLevel == 0) {
                    commands.add((StringUtil.rightAdjust((int) item.qty + " ", 4)).getBytes());
                }
                commands.add(BytesUtil.setCusorPosition(56));
                commands.add((item.name + "\n").getBytes(encoding));
            }
            commands.add((StringUtil.centerAdjust("-", 20, "-") + "\n").getBytes());
            commands.add(ESCUtil.boldOn());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
            commands.add("\n".getBytes());
        } catch (Exception e) {

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,id);
        } catch (Exception e) {

        }
    }

    public void printWONonEPSON(Order order, List<Orderitem> items, String id) {
        List<byte[]> commands = new ArrayList<byte[]>();
        try {
            commands.add(ESCUtil.init_printer());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.alignCenter());
            commands.add("".getBytes());
            commands.add("".getBytes());
            commands.add("".getBytes());
            commands.add(ESCUtil.alignCenter());
            prrintArea(order, commands);
            commands.add("\n\n\n\n\n".getBytes());
            if (order.tabName != null && order.tabName.length() > 0) {
                commands.add(ESCUtil.fontSizeSetBig(4));
                commands.add(("Tab: " + order.tabName + "\n").getBytes());

                commands.add(ESCUtil.fontSizeSetBig(1));
            }

            if (order.tableName != null && order.tableName.length() > 0) {

                commands.add(ESCUtil.fontSizeSetBig(4));
                commands.add(("Table: " + order.tableName + "\n").getBytes());
                commands.add(ESCUtil.fontSizeSetBig(1));
            }

            commands.add("".getBytes());
            commands.add((DFW.format(new Date()) + "\n").getBytes());
            if (ePOSApplication.PRINT_CALL_NO) {
                commands.add((getCallNO(order)+"\n").getBytes());
            }else
                commands.add(("" + order.id + "\n").getBytes());
            if (order.callNo.length() == 0) {
                commands.add(("" + order.guests + "" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "":ePOSApplication.employee.LastName) + "\n").getBytes(encoding));
            }
            commands.add(ESCUtil.alignLeft());

            commands.add(ESCUtil.underlineWithTwoDotWidthOn());
            commands.add(ESCUtil.underlineOff());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.nextLine(1));
            commands.add("".getBytes());
            for (int i = 0; i < items.size(); i++) {
                Orderitem item = items.get(i);
                DataSource.getItem(item.itemID);
                commands.add(ESCUtil.alignLeft());
                if (item.modifierLevel == 0) {
                    commands.add(("" + (int) item.qty).getBytes());
                    commands.add(BytesUtil.setCusorPosition(56));
                    commands.add((StringEscapeUtils.unescapeHtml4(item.name) + "\n").getBytes(encoding));
                    List<Orderitem> subs = item.getSubitem();
                    for (int k = 0; k < subs.size(); k++) {
                        Orderitem si = subs.get(k);
                        commands.add(("  " + StringUtil.rightAdjust((int) si.qty + "", 3) + " " + si.name + "\n").getBytes(encoding));
                    }
                }
            }

            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.boldOn());

            commands.add(ESCUtil.nextLine(1));
        } catch (Exception e) {

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,id);
        } catch (Exception e) {

        }
    }
    protected String getQty(double i){
        int j = (int)i;
        if(i==j)
            return ""+j;
        return ""+i;
    }
    public void printVoidsNonEPSON(Order order, List<OrderVoidLog> items, String id) {
        List<byte[]> commands = new ArrayList<byte[]>();
        try {
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.alignCenter());
            commands.add("".getBytes());
            commands.add("".getBytes());
            commands.add("".getBytes());
            commands.add(ESCUtil.alignCenter());
            commands.add("\n\n\n\n\n".getBytes());
            commands.add("".getBytes());
            commands.add("***VOID TICKET***\n\n".getBytes());
            if (order.tabName != null && order.tabName.length() > 0) {
                commands.add(ESCUtil.fontSizeSetBig(4));
                commands.add(("Tab: " + order.tabName + "\n").getBytes());
                commands.add(ESCUtil.fontSizeSetBig(1));
            }

            if (order.tableName != null && order.tableName.length() > 0) {
                commands.add(ESCUtil.fontSizeSetBig(4));
                commands.add(("Table: " + order.tableName + "\n").getBytes());
                commands.add(ESCUtil.fontSizeSetBig(1));
            }

            commands.add("".getBytes());
            commands.add((DFW.format(new Date()) + "\n").getBytes());
            commands.add(("Guests: " + order.guests + "\n").getBytes());
            commands.add(("Server:" + ePOSApplication.employee.FirstName + " " + (ePOSApplication.employee.LastName == null ? "":ePOSApplication.employee.LastName) + "\n").getBytes());
            commands.add(ESCUtil.alignLeft());
            commands.add(ESCUtil.underlineWithTwoDotWidthOn());
            commands.add(ESCUtil.underlineOff());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.nextLine(1));
            commands.add("".getBytes());
            for (int i = 0; i < items.size(); i++) {
                OrderVoidLog item = items.get(i);
                DataSource.getItem(item.itemID);
                commands.add(ESCUtil.alignCenter());
                commands.add((item.voidReason + "\n").getBytes());
                commands.add(ESCUtil.alignLeft());
                if (item.modifierLevel == 0) {
                    commands.add(("" + (int) item.qty).getBytes());
                }
                commands.add(BytesUtil.setCusorPosition(56));
                commands.add((item.name + "\n").getBytes(encoding));
            }
            commands.add(ESCUtil.fontSizeSetBig(3));
            commands.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
            commands.add(ESCUtil.boldOn());
            commands.add(ESCUtil.nextLine(1));
        } catch (Exception e) {

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(commands,id);
        } catch (Exception e) {

        }
    }

    public String getEmptyLine() {
        return "";
    }

    public String getLine() {
        return "<hr style='border: 1px solid black;line-height:50%;'/>";
    }

    protected void setPrintStatus(Order order) {
    }



}
