/*
 * Holds the fields parsed from one payment response or receipt. The constructor sets every string
 * to "" and every number and flag to zero or false, so fields that are never found read as empty.
 * Each amount setter goes through getValue, which scales minor units by the current currency's
 * decimal places.
 */
package me.torvilix.epos.hardware.ingenico.data;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.ePOSApplication;

public class CreditCardResult {


    public boolean isVoid;
    public String table_23;
    public String txn;
    public double amount;
    public boolean tx_failed = false;
    public double total;
    public String authCode;
    public double pennyAmount;
    public String ttid;
    public String cardname;
    public String slipNumber;
    public double cashBack;
    public String ticket_card_id;
    public String ticket_sch_id;
    public boolean needSign;
    public String ticket_issuer;
    public String ticket_tid;

    public CreditCardResult(){
        isVoid = false;
        table_23 = "";
        amount = 0;
        tx_failed = false;
        total = 0;
        authCode = "";
        pennyAmount = 0;
        ttid = "";
        cardname = "";
        slipNumber = "";
        cashBack = 0;
        ticket_card_id = "";
        ticket_sch_id = "";
        needSign = false;
        ticket_issuer = "";
        ticket_tid = "";
    }

    public void setAmount(String amt, boolean is100){
        amount = getValue(amt, is100);
    }

    public void setTotal(String amt, boolean is100){
        total = getValue(amt, is100);
    }

    public void setCashback(String amt){
        // Cashback always arrives in minor units, so is100 is fixed at true.
        cashBack = getValue(amt, true);
    }

    public void setPennyAmount(String amt, boolean is100){
        pennyAmount = getValue(amt, is100);
    }

    /**
     * Null or empty input gives 0. Otherwise the amount is parsed, divided by getDivide and passed
     * through BeeScale.getValue, and any parse failure gives 0. For example, "1250" with is100 set
     * and a two-decimal currency gives 1250 / 100 = 12.5 before BeeScale.getValue.
     */
    private double getValue(String amt, boolean is100){
        double d = 0;
        if(amt==null || amt.length()==0){
            return d;
        }
        try{
            d = Double.parseDouble(amt);
            d = d/getDivide(is100);
            d = BeeScale.getValue(d);
            return d;
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * The divisor is 100 for two decimals and 10 for one. It is 1 for any other decimal count, and
     * 1 whenever is100 is false.
     */
    private int getDivide(boolean is100){
        int d = 1;
        if(is100) {
            if (ePOSApplication.currency.getDecimal() == 2) {
                d = 100;
            } else if (ePOSApplication.currency.getDecimal() == 1) {
                d = 10;
            }
        }
        return d;
    }
}
