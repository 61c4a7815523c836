/*
 * Fills the context's InteracData in place from an optional chip tag and the payment data, then
 * calls the host support hook that runs before MAC calculation.
 */
package com.valrefen.upp;

import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.host.AccountType;

public final class InteracHelper {
    private InteracHelper() {}
    public static void setInfo(UppContext context, ChipTagHolder tags, PaymentData paymentData) {
    	final InteracData interacData = context.getInteracData();
    	
        // Tag 4096 holds the account type: "0" is checking, anything else savings
        if(tags != null && tags.get(4096) != null) {
            if (tags.get(4096).getTextValue().equals("0"))
            {
                interacData.accountType = AccountType.CHECKING;
            }
            else
            {
                interacData.accountType = AccountType.SAVINGS;
            }
        }
        else{
        	// Reached when tags is null or holds no entry for the tag.
        	interacData.accountType = AccountType.UNSPECIFIED;
        }
    	interacData.interacMode = true;
    	
        // Every field, including the sequence number taken from host support, is set before
        // onBeforeMacCalculation. Calling the hook earlier would hand it whatever values the
        // shared object held from before.
        interacData.finalPaymentAmount = paymentData.getTransactionAmount();
        interacData.interacSequenceNumber = context.getHostSupport().interacSequenceNumber();
        interacData.paymentMode = paymentData.getPaymentTransactionType();
        
        context.getHostSupport().onBeforeMacCalculation(interacData);
    }
}
