/*
 * Turns an Order into JSON text built from the fiscal model classes. getJSON fills a Transaction →
 * Tra → ESR tree. It sets the header fields from the order, then adds one PosA per item, a dashed
 * line, a subtotal line and one PosA per financial entry, then one PayA per tender. Lines are
 * gathered in the two static lists, which each call clears first and copies into the ESR arrays at
 * the end, and the tree is then serialized with fastjson.
 */
package me.torvilix.epos.fiscal;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.fiscal.model.ESR;
import me.torvilix.epos.fiscal.model.PayA;
import me.torvilix.epos.fiscal.model.PosA;
import me.torvilix.epos.fiscal.model.Tra;
import me.torvilix.epos.fiscal.model.Transaction;

public class Order2Json {
    public  static final DateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    public  static final DateFormat HOUR = new SimpleDateFormat("HH:mm:ss");
    /**
     * Gives two or three decimals with no grouping and a minus sign for negatives: 12.5 gives
     * "12.50", 3.14159 gives "3.142", -4 gives "-4.00". The decimal separator follows the default
     * locale.
     */
    public  static DecimalFormat DF = new DecimalFormat("###0.00#;-###0.00#");


    /**
     * These lists are shared by every call, so after a call returns they hold that call's lines.
     */
    private static List<PosA> posa = new ArrayList<>();
    private static List<PayA> paya = new ArrayList<>();
    public static String getJSON(Order o){
        Transaction t = new Transaction();
        t.Tra = new Tra();
        ESR esr = new ESR();
        t.Tra.ESR = esr;
        // Joins the "yyyy-MM-dd" and "HH:mm:ss" parts of the start time with "T", using the
        // device's default time zone.
        esr.D = DAY.format(o.startTime)+"T"+HOUR.format(o.startTime);
        // Store number, a slash, then the terminal id passed through StringUtil.rightAdjust with
        // width 3 and fill "0".
        esr.TT = ePOSApplication.WBO_STORE_NUMBER+"/"+StringUtil.rightAdjust(""+ePOSApplication.termID, 3, "0");
        esr.TN = ""+o.id;
        esr.T = DF.format(o.getTotal());
        esr.PosA = new PosA[3];
        esr.PayA = new PayA[1];
        // Clear the lines left over from the previous order before filling.
        posa.clear();
        List<Orderitem> items = o.orderitems;
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            Orderitem oi = items.get(i);
            PosA pa = new PosA();
            pa.type = "Pos";
            pa.PN = ""+(++count);
            pa.IN = ""+oi.itemID;
            pa.Dsc = oi.name;
            pa.TaxG = "A";
            pa.Amt = DF.format(oi.linetotal);
            // The cast drops any fraction, so a qty of 2.5 is written as "2".
            pa.Qty = ""+(int)oi.qty;
            pa.Pri = DF.format(oi.price);
            posa.add(pa);
        }
        {
            // This separator has only type and LAmt set; fastjson leaves null fields out by
            // default.
            PosA pa = new PosA();
            pa.type = "Lin";
            pa.LAmt = "----------";
            posa.add(pa);
        }
        {
            PosA pa = new PosA();
            pa.type = "Lin";
            pa.Dsc = "Subtotal";
            pa.LAmt = DF.format(o.getSubTotal());
            posa.add(pa);
        }
        List<OrderFinancial> of = o.orderFinancials;
        for(int i=0;i<of.size();i++){
            OrderFinancial f = of.get(i);
            PosA pa = new PosA();
            // Each financial entry becomes a "Mod" line after the subtotal, marked "*" instead of
            // a number.
            pa.type = "Mod";
            pa.PN = "*";
            pa.Dsc = f.name;
            pa.Amt = DF.format(f.total);
            posa.add(pa);
        }
        paya.clear();
        List<OrderTender> ot = o.orderTenders;
        for(int i=0;i<ot.size();i++){
            OrderTender tender = ot.get(i);
            PayA p = new PayA();
            p.type = "Pay";
            p.Dsc = tender.name;
            p.Amt = DF.format(tender.total);
            esr.PayA[0] = p;
            paya.add(p);
        }

        // Replace the placeholder arrays with the collected lines; an order with no tenders ends
        // with an empty PayA array.
        esr.PosA = posa.toArray(new PosA[posa.size()]);
        esr.PayA = paya.toArray(new PayA[paya.size()]);
        // fastjson writes keys in @JSONField ordinal order.
        String json = JSON.toJSONString(t);
        Log.e("FISCAL", "FINAL JSON"+json);
        return json;
    }
}
