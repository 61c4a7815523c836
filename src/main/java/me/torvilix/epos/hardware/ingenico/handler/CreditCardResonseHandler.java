/*
 * Interprets each response string read for the last command and returns whether the reader should
 * keep reading (true) or stop (false). Timeouts and aborts, broadcasts, "99" state replies, "01"
 * result codes and CREDIT_CARD_RECEIPT payloads each take their own branch. These branches drive
 * UI output, logging, print jobs and follow-up calls on the shared service such as postXZ,
 * postTicketClose, postVerify and finishSale. A parsed receipt is stored in the service's
 * creditCardData and reused later: a reversal reprints its customer copy with the signature marked
 * invalid. Signature-verification mode is read from settings once, at construction.
 */
package me.torvilix.epos.hardware.ingenico.handler;

import android.util.Log;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.CreditCardService4Ingenico;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;
import me.torvilix.epos.hardware.ingenico.data.ProceedStatus;
import me.torvilix.epos.hardware.ingenico.event.ReportCloseEvent;
import me.torvilix.epos.hardware.ingenico.logger.TicketLogger;

import org.greenrobot.eventbus.EventBus;

public class CreditCardResonseHandler {
    CreditCardService4Ingenico ccs;
	TicketLogger ticketLogger = null;
    int VERIFIED_COUNT = 0;
    private boolean needVerifySignature = false;
    public CreditCardResonseHandler(CreditCardService4Ingenico ccs){
        this.ccs = ccs;
        ticketLogger = new TicketLogger();
        // Read once, so a later change to CARDVERIFYSIGN has no effect on an existing handler.
        this.needVerifySignature = SettingUtils.getInstance().getSetting("CARDVERIFYSIGN",false);
    }

    public boolean handleResponseAndContinueRead(int TYPE,String info, String cmd){
        Log.e("HKHK","info is "+info);
        if(info.equalsIgnoreCase(ProceedStatus.STATUS_TIMEOUT.name())) {
            ccs.logResult(info,"TIMEOUT",400);
            ccs.creditCardUI.outputUI(TYPE, "VERIFY");
            return false;
        }

        if(info.equalsIgnoreCase(ProceedStatus.STATUS_ABORT.name())) {
            ccs.logResult(info,"ABORT",400);
            ccs.creditCardUI.outputUI(TYPE, "VERIFY");
            return false;
        }

        // Broadcast messages are shown and logged, and reading continues for the real result.
        if(info.contains("BROADCAST")) {
            ccs.creditCardUI.outputUI(TYPE,info);
            ccs.logResult(info,"BROADCAST",200);
            return true;
        }



        // Reply to the STATE command, which is built with the "99" prefix.
        if(info.startsWith("99")) {
            String ttid = info.substring(53,61);
            ccs.logResult(info,"TTID",200);
            return false;
        }

        if(info.startsWith("01")){
            // A reply ending with the sent command plus "OK" (for example "...XBALOK" after XBAL)
            // triggers a follow-up REPORT request.
            if (info.endsWith(cmd+"OK")){
                ccs.logResult(info,"REPORT",500);
                ccs.postXZ(CreditCardCmd.CMD_REPORT);
            }else {
                // The third character selects the outcome: 6 or 9 means cancelled, 7 means failed,
                // 0 means success. A REV_DONE suffix marks the reply to a reversal.
                if (info.startsWith("016") || info.startsWith("019")) { //cancelled
                    ccs.logResult(info,"CANCEL",500);
                    ccs.creditCardUI.outputUI(TYPE, "CANCEL");
                } else if (info.startsWith("017")) {
                    if (info.endsWith("REV_DONE")){
                        ccs.logResult(info,"REV_FAIL",500);
                        ccs.creditCardUI.outputUI(TYPE, "REVFAIL");
                    }else {
                        ccs.logResult(info, "FAILED 017", 500);
                        ccs.creditCardUI.outputUI(TYPE, "VERIFY");
                    }
                }else if (info.startsWith("010")) {
                    if (info.endsWith("REV_DONE")){
                        ccs.logResult(info,"REV_DONE",500);
                        ccs.creditCardUI.outputUI(TYPE, "REVOK");
                        // Reprints only the customer copy of the receipt stored from an earlier
                        // ticket, so rec must already be set.
                        ccs.creditCardData.rec.print_which  = CreditCardReceipt.PRINT_CUSTOMER;
                        changeToWrongSignature(ccs.creditCardData.rec);
                        HardwareManager.getHM(ePOSApplication.context).addJob(ccs.creditCardData.rec);
                    } else {
                        ccs.logResult(info, "SUCCESS", 500);
                        // Stores the result, then asks for the ticket to be closed; the
                        // CLOSETICKET receipt that comes back is handled in the receipt branch
                        // below.
                        ccs.creditCardData.setResponseResult(info);
                        ccs.postTicketClose();
                    }
                }
            }
            return false;
        }

        if(info.contains("CREDIT_CARD_RECEIPT")) {

            try {
                Log.e("HKHK","job for ccr "+cmd);
                ccs.logResult(info, "TICKET", 500);
                // Replaces the shared receipt, so later branches and reversals use this newest
                // one.
                ccs.creditCardData.rec = ReceiptParser.parse(info);
                CreditCardReceipt rec = ccs.creditCardData.rec;
                if(rec!=null && ccs.creditCardData!=null&& ccs.creditCardData.order!=null)
                    ticketLogger.logTicket(ccs.creditCardData.order, rec);

                if (ccs.creditCardCmd.isJustPrint(cmd)) {
                    Log.e("HKHK", "print card ");
                    //only merchant card
                    if (needVerifySignature && ccs.creditCardData.rec.needSign()) {
                        ccs.creditCardData.rec.print_which = CreditCardReceipt.PRINT_MERCHANT;
                        HardwareManager.getHM(ePOSApplication.context).addJob(ccs.creditCardData.rec);
                    }else{
                        Log.e("HKHK", "print card both");
                        //print both
                        HardwareManager.getHM(ePOSApplication.context).addJob(ccs.creditCardData.rec);
                    }
                }
                if (cmd.equalsIgnoreCase(CreditCardCmd.CMD_REPORT)) {
                    EventBus.getDefault().post(new ReportCloseEvent());

                }
                // CLOSETICKET is not in the just-print list, so this is the only place its
                // merchant copy is queued, and only in verification mode.
                if (cmd.equalsIgnoreCase(CreditCardCmd.CMD_CLOSE_TICKET) && needVerifySignature&&ccs.creditCardData.rec.needSign()) {
                    Log.e("HKHK", "print card merchant ");
                    //only merchant card
                    ccs.creditCardData.rec.print_which = CreditCardReceipt.PRINT_MERCHANT;
                    HardwareManager.getHM(ePOSApplication.context).addJob(ccs.creditCardData.rec);
                }
                if (ccs.creditCardCmd.isCloseTicket(cmd)) {
                    // Without the closing tag the receipt is treated as incomplete, so the UI
                    // shows VERIFY and a verify request is sent instead of finishing the sale.
                    boolean finished = info.contains("</CREDIT_CARD_RECEIPT>") == true ? true : false;
                    boolean cancelled = info.contains("CANCELLED");
                    if(finished) {
                        ccs.creditCardData.setTicketResult(ccs.creditCardData.rec.merchant);
                        ccs.processCardType(ccs.creditCardData.ticketResult.ticket_issuer.toUpperCase());
                        // In verification mode the handler stops without finishSale; the
                        // VERIFYSIGN UI path must finish or void the sale.
                        if (needVerifySignature && ccs.creditCardData.ticketResult.needSign) {
                            ccs.creditCardUI.outputUI(TYPE, "VERIFYSIGN");
                            return false;
                        }
                        if(ccs.creditCardData.ticketResult.needSign && !needVerifySignature) {
                            ccs.creditCardUI.outputUI(TYPE, "DISPLAYVERIFY");
                            // Blocks the calling thread for 2 seconds so the DISPLAYVERIFY notice
                            // stays visible before the sale finishes.
                            Thread.sleep(2000);
                        }
                        ccs.finishSale(false);

                    }else{
                        ccs.creditCardUI.outputUI(TYPE, "VERIFY");
                        ccs.postVerify();
                    }
                } else if (ccs.creditCardCmd.isCheckTicket(cmd)) {
                    ccs.creditCardData.setTicketResult(ccs.creditCardData.rec.merchant);
                    ccs.processCardType(ccs.creditCardData.ticketResult.ticket_issuer.toUpperCase());
                    // A checked ticket finishes the sale only when it matches the current
                    // transaction; otherwise the UI reports CHECKFAIL.
                    if (ccs.isCardTxMatched(ccs.creditCardData.ticketResult)) {
                        if (needVerifySignature && ccs.creditCardData.ticketResult.needSign) {
                            ccs.creditCardUI.outputUI(TYPE, "VERIFYSIGN");
                            return false;
                        }
                        if(ccs.creditCardData.ticketResult.needSign && !needVerifySignature) {
                            ccs.creditCardUI.outputUI(TYPE, "DISPLAYVERIFY");
                            Thread.sleep(2000);
                        }
                        ccs.finishSale(false);
                    } else {
                        ccs.creditCardUI.outputUI(TYPE, "CHECKFAIL");
                    }
                }
            }catch(Exception e){
                // Any failure, including a null receipt or a parse error, is only logged, and the
                // handler still returns false.
                android.util.Log.e("TESTCARD","ccr error "+e.getMessage());
            }
            return false;
        }
        // Unrecognised messages keep the reader going.
        return true;
    }

    /**
     * Renames every "SIGNATURE VERIFIED" customer line (case-insensitive) to "SIGNATURE INVALID"
     * and inserts a VOIDBOX line at the last match's index, just above it. For example, with lines
     * [A, B, SIGNATURE VERIFIED], signPos is 2 and the box goes in at index 2. A match only at
     * index 0 gets no box because signPos must be greater than 0. Exceptions are swallowed,
     * leaving the receipt partly changed.
     */
    public void changeToWrongSignature(CreditCardReceipt rec){
        try {
            int signPos = -1;
            for(int i=0; i<rec.customer.size(); i++) {
                LF item = rec.customer.get(i);
                if (item.LF != null && item.LF.equalsIgnoreCase("SIGNATURE VERIFIED")) {
                    item.LF = "SIGNATURE INVALID";
                    signPos = i;
                }
            }
            Log.e("HKHK","sisgn pos "+signPos);
            if(rec.customer.size() > 0 && signPos > 0) {
                LF specialVoidLF = new LF();
                specialVoidLF.LF = "VOIDBOX";
                specialVoidLF.LEN = "0";
                rec.customer.add(signPos, specialVoidLF);
            }
        }catch(Exception e){
        }
    }

}
