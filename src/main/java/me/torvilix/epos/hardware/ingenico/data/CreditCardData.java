/*
 * Holds the parsed outcome of one card payment, along with the order, employee and post details
 * tied to it. setResponseResult reads a raw response string by locating three-character tags and
 * cutting fixed-width fields after them. setTicketResult walks receipt lines keyed by their ID
 * attribute and fills ticketResult. Along the way it syncs the terminal ID into the static
 * CreditCardService4Ingenico.TTID, into ePOSApplication.TID and into stored settings. extractFloat
 * turns receipt amount text into a plain decimal string for the CreditCardResult setters.
 */
package me.torvilix.epos.hardware.ingenico.data;

import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.CreditCardService4Ingenico;
import me.torvilix.epos.utils.SettingsUtils;

public class CreditCardData {

    /**
     * Both results stay null until their setter runs, and each setter call replaces its result
     * with a fresh object.
     */
    public CreditCardResult responseResult, ticketResult;
    public CreditCardReceipt rec;
    public Order order;
    public Employee employee;
    public String postID = "";
    public double postTotal;

    public CreditCardData() {
        responseResult = null;
        ticketResult = null;
    }

    /**
     * Each tag is found by its first occurrence only, and its value is a fixed number of
     * characters after the three-character tag. A missing tag leaves the constructor default. A
     * field cut short by the end of the string throws StringIndexOutOfBoundsException, which is
     * logged and leaves the default in place.
     */
    public void setResponseResult(String paymentResult) {
        responseResult = new CreditCardResult();
        int idx = -1;
        String c;
        idx = paymentResult.indexOf("C06");
        Log.e("TESTCARD", "parse authcode idnex " + idx);
        if (idx != -1) {
            try {
                c = paymentResult.substring(idx + 3, idx + 3 + 6);
                responseResult.authCode = c;
            } catch (Exception e) {
                Log.e("TESTCARD", "parse " + e.getMessage());
            }
        }
        // C05 is read after C06, so when both are present the 5-character C05 value overwrites the
        // 6-character C06 value.
        idx = paymentResult.indexOf("C05");

        if (idx != -1) {
            try {
                c = paymentResult.substring(idx + 3, idx + 3 + 5);
                responseResult.authCode = c;
            } catch (Exception e) {
                Log.e("TESTCARD", "parse " + e.getMessage());
            }
        }
        idx = paymentResult.indexOf("Z0B");
        if (idx != -1) {
            try {
                // The 11-digit field loses its leading zeros, so "00000001250" becomes "1250".
                // With a two-decimal currency, setCashback then scales this to 12.5. An all-zero
                // field becomes "", which getValue turns into 0.
                c = paymentResult.substring(idx + 3, idx + 3 + 11).replaceAll("^0*", "");
                responseResult.setCashback(c);
            } catch (Exception e) {
                Log.e("TESTCARD", "parse " + e.getMessage());
            }
        }

        idx = paymentResult.indexOf("M0B");
        if (idx != -1) {
            try {
                c = paymentResult.substring(idx + 3, idx + 3 + 11).replaceAll("^0*", "");
                // true marks the value as minor units, so it is divided by the currency scale.
                responseResult.setTotal(c, true);
            } catch (Exception e) {
                Log.e("TESTCARD", "parse " + e.getMessage());
            }
        }
        idx = paymentResult.indexOf("W0B");
        if (idx != -1) {
            try {
                c = paymentResult.substring(idx + 3, idx + 3 + 11).replaceAll("^0*", "");
                responseResult.setPennyAmount(c, true);
            } catch (Exception e) {
                Log.e("TESTCARD", "parse " + e.getMessage());
            }
        }
    }

    /**
     * The name starts 14 characters past the start of "ISSUER NAME" (11 for the label plus 3) and
     * runs to the next '<'. Because the test is startIdx > 0, a label at index 0 counts as not
     * found. Otherwise the method returns "".
     */
    private String getCardName(String paymentResult) {
        int startIdx = 0;
        int endIdx = 0;
        try {
            startIdx = paymentResult.indexOf("ISSUER NAME");
            if (startIdx > 0) {
                endIdx = paymentResult.indexOf("<", startIdx + 3);
                if (endIdx > 0) {
                    return paymentResult.substring(startIdx + 11 + 3, endIdx);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every line is tested against every ID separately, and lines with a null ID are skipped. When
     * several lines share an ID, the later line overwrites the earlier one.
     */
    public void setTicketResult(List<LF> ticket) {
        ticketResult = new CreditCardResult();
        for (int i = 0; i < ticket.size(); i++) {
            LF lf = ticket.get(i);
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("19")) {
                try {
                    // The second space-separated word is used, so "TXN 00123" gives "00123". A
                    // single-word line throws, and the exception is logged.
                    String parts[] = lf.getLf().split(" ");
                    ticketResult.txn = parts[1];
                } catch (Exception e) {
                    Log.e("TESTCARD", e.getMessage());
                }
            }
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("31")) {
                try {
                    // Only the presence of an ID 31 line matters. CreditCardReceipt.needSign
                    // applies the same test.
                    ticketResult.needSign = true;
                } catch (Exception e) {
                    Log.e("TESTCARD", e.getMessage());
                }
            }
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("23")) {
                try {
                    // This keeps the text between the first and second colons. A line without a
                    // colon throws and is logged.
                    String parts[] = lf.getLf().split(":");
                    ticketResult.table_23 = parts[1];
                } catch (Exception e) {
                    Log.e("TESTCARD", "table 23 " + e.getMessage());
                }
            }
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("18")) {
                try {
                    // The checks run in order. Text that equals "CANCELLED" gives an empty code.
                    // Text containing "ACCEPTED" gives "REFUND", and text containing "DEFERRED
                    // AUTH" gives "DEFER". Text starting "AUTH CODE" gives what follows the first
                    // colon, so "AUTH CODE:123456" gives "123456". Anything else gives "FAILED"
                    // followed by the line text.
                    if (lf.getLf().equalsIgnoreCase("CANCELLED")) {
                        ticketResult.authCode = "";
                    } else if (lf.getLf().contains("ACCEPTED")) {
                        ticketResult.authCode = "REFUND";
                    } else if (lf.getLf().contains("DEFERRED AUTH")) {
                        ticketResult.authCode = "DEFER";
                    } else {
                        try {
                            if(lf.getLf().startsWith("AUTH CODE")){
                                ticketResult.authCode = lf.getLf().split(":")[1];
                            }else{
                                ticketResult.authCode = "FAILED"+lf.getLf();//失败時候
                            }
                        } catch (Exception e) {
                            // This is reached when a line starts "AUTH CODE" but has no colon,
                            // because index 1 is then out of bounds.
                            ticketResult.authCode = "FAILED"+lf.getLf();//失败時候
                        }
                    }
                } catch (Exception e) {
                    ticketResult.authCode = "FAILED";
                    Log.e("TESTCARD", "autho code error " + e.getMessage());
                }
            }
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("15")) {
                // false is passed because extractFloat already returns a decimal such as "12.50",
                // so no division is applied.
                if (lf.getLf().startsWith("AMOUNT")) {
                    try {
                        ticketResult.setAmount(extractFloat(lf.getLf()), false);
                    } catch (Exception e) {
                        Log.e("TESTCARD", "amount " + e.getMessage());
                    }
                }
            }
            // A TOTAL line under ID 15, 39 or 231 sets total, and the last such line wins.
            if (lf.getID()!=null && (lf.getID().equalsIgnoreCase("15") || lf.getID().equalsIgnoreCase("39")
                    || lf.getID().equalsIgnoreCase("231"))) {
                if (lf.getLf().startsWith("TOTAL")) {
                    try {
                        ticketResult.setTotal(extractFloat(lf.getLf()), false);
                    } catch (Exception e) {
                        Log.e("TESTCARD", "total " + e.getMessage());
                    }
                }
            }
            if (lf.getID()!=null && (lf.getID().equalsIgnoreCase("231"))) {
                if (lf.getLf().startsWith("PENNIES")) {
                    try {
                        ticketResult.setPennyAmount(extractFloat(lf.getLf()), false);
                    } catch (Exception e) {
                        Log.e("TESTCARD", "penny " + e.getMessage());
                    }
                }
            }

            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("28")) {
                ticketResult.isVoid = true;
            }
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("7")) {
                try {
                    ticketResult.ticket_issuer = lf.getLf();
                } catch (Exception e) {
                    Log.e("TESTCARD", "issuer " + e.getMessage());
                }
            }
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("4")) {
                try {
                    String parts[] = lf.getLf().split(":");
                    ticketResult.ticket_tid = parts[1];
                    if (ticketResult.ticket_tid.length() >= 8) {// keep only the first 8 characters of the terminal id
                        ticketResult.ticket_tid = ticketResult.ticket_tid.substring(0, 8);
                    }
                    // The comparisons ignore case, so a change in case alone updates nothing. The
                    // application TID is updated, and saved under "TID", only when the cached TTID
                    // has changed first.
                    if (!ticketResult.ticket_tid.equalsIgnoreCase(CreditCardService4Ingenico.TTID)) {
                        CreditCardService4Ingenico.TTID = ticketResult.ticket_tid;
                        if (!ePOSApplication.TID.equalsIgnoreCase(CreditCardService4Ingenico.TTID)) {
                            ePOSApplication.TID = CreditCardService4Ingenico.TTID;
                            SettingsUtils.setValue("TID", ePOSApplication.TID);
                        }
                    }
                } catch (Exception e) {
                    Log.e("TESTCARD", "ttid " + e.getMessage());
                }
            }
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("8")) {
                try {
                    ticketResult.ticket_card_id = lf.getLf();
                } catch (Exception e) {
                    Log.e("TESTCARD", "cardid " + e.getMessage());
                }
            }
            if (lf.getID()!=null && lf.getID().equalsIgnoreCase("159")) {
                try {
                    // A line starting "SCH" keeps the text after its first colon, and any other
                    // line is kept whole. A failure leaves the value empty.
                    if (lf.getLf().startsWith("SCH")) {
                        ticketResult.ticket_sch_id = lf.getLf().split(":")[1];
                    } else {
                        ticketResult.ticket_sch_id = lf.getLf();
                    }
                } catch (Exception e) {
                    ticketResult.ticket_sch_id = "";
                    Log.e("TESTCARD", "cardid " + e.getMessage());
                }
            }
        }
    }

    /**
     * Takes the first run of digits, dots and commas and normalises the separators. "12,50"
     * becomes "12.50", and "12..50" becomes "12.50". "1.234,56" becomes "1234.56", as does
     * "1,234.56". A lone comma group counts as a decimal point, so "1,234" becomes "1.234". Text
     * with no such run returns "".
     */
    public static String extractFloat(String a) {
        Matcher matcher = Pattern.compile("[\\d.,]+").matcher(a);

        if (matcher.find()) {
            String amount = matcher.group();

            if (amount.matches("\\d+,+\\d+"))
                amount = amount.replaceAll(",+", ".");
            else if (amount.matches("\\d+\\.+\\d+"))
                amount = amount.replaceAll("\\.\\.+", ".");
            else if (amount.matches("(\\d+\\.+)+\\d+(,+\\d+)?"))
                amount = amount.replaceAll("\\.+", "").replaceAll(",+", ".");
            else if (amount.matches("(\\d+,+)+\\d+(.+\\d+)?"))
                amount = amount.replaceAll(",", "").replaceAll("\\.\\.+", ".");

            return amount;
        }

        return "";
    }

}
