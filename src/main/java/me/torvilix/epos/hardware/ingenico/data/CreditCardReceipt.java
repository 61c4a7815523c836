/*
 * Holds the merchant and customer receipt lines for one card transaction, with Jackson mapping the
 * class to the XML root element CREDIT_CARD_RECEIPT. needSign inspects only the merchant copy.
 * debug logs the text of every line in both copies.
 */
package me.torvilix.epos.hardware.ingenico.data;

import android.util.Log;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

@JacksonXmlRootElement(localName = "CREDIT_CARD_RECEIPT")
public class CreditCardReceipt {

    /**
     * PRINT_BOTH has no initialiser, so it is 0, which is the value the constructor gives
     * print_which. All three constants are static but not final.
     */
    public static int PRINT_BOTH;
    public static int PRINT_MERCHANT = 1;
    public static int PRINT_CUSTOMER = 2;
    public int print_which = 0;

    public String type = "R";
    public List<LF> merchant = new ArrayList();
    public List<LF> customer = new ArrayList();
    public boolean needPrint;

    public CreditCardReceipt(){
        print_which = 0;
        needPrint = true;
    }

    /**
     * Returns true when any merchant line has ID 31. Customer lines are not checked, and an empty
     * or null list gives false.
     */
    public boolean needSign(){
        if(merchant!=null && merchant.size()>0){
            for(int i=0; i<merchant.size(); i++){
                LF lf = merchant.get(i);
                if(lf.getID()!=null && lf.getID().equalsIgnoreCase("31")){
                    return true;
                }
            }
        }
        return false;
    }



    public void debug(){
        for(int i=0; i<merchant.size(); i++){
            Log.e("TESTCARD","mm "+merchant.get(i).getLf());
        }
        for(int i=0; i<customer.size(); i++){
            Log.e("TESTCARD","cc "+customer.get(i).getLf());
        }
    }
}
