/*
 * Pairs each receipt and charge item case code with other forms: a short reference string and an
 * int code. The long codes are kept as decimal strings because their values, about 5.07e18, exceed
 * the int range, while each matching int form fits in an int. fixRecv shortens long codes inside a
 * whole text to the short forms, and fixSend expands int codes inside a text back to the long
 * strings.
 */
package me.torvilix.epos.connect.fiskaltrust.fr;

public class FRReceiptCase {


    public static String TYPE_CASE = "5067112530745229312";
    public static String TYPE_CASE_0 = "0";
    public static int TYPE_CASE_FAKE = 999999990;

    //1
    public static String TICKET_CASE_SALE = "5067112530745229313";
    public static String TICKET_CASE_1 = "1";
    public static int TICKET_CASE_SALE_FAKE = 999999999;

    //4
    public static String TICKET_CASE_SHIFT = "5067112530745229316";
    public static String TICKET_SHIFT_RECEIPT_REFERENCE = "4";
    public static int TICKET_CASE_SHIFT_FAKE = 999999994;

    //6
    public static String TICKET_CASE_DAILY = "5067112530745229317";
    public static String TICKET_DAILY_RECEIPT_REFERENCE = "6";
    public static int TICKET_CASE_DAILY_FAKE = 999999991;

    //7
    public static String TICKET_CASE_MONTHLY = "5067112530745229318";
    public static String TICKET_MONTHLY_RECEIPT_REFERENCE = "7";
    public static int TICKET_CASE_MONTHLY_FAKE = 999999992;

    //8
    public static String TICKET_CASE_YEARLY = "5067112530745229319";
    public static String TICKET_YEARLY_RECEIPT_REFERENCE = "8";
    public static int TICKET_CASE_YEARLY_FAKE = 999999993;

    //17
    public static String TICKET_CASE_START = "5067112530745229328";
    public static String TICKET_START_REFERENCE = "17";
    public static int TICKET_CASE_START_FAKE = 90000001;

    public static String CHARGE_ITEM_CASE = "5067112530745229315";
    public static int CHARGE_ITEM_CASE_FAKE = 999999995;

    /**
     * The patterns are plain digits, so replaceAll works as a literal substring swap; for example
     * "5067112530745229313" becomes "1" and "5067112530745229312" becomes "0".
     */
    private String fixRecv(String s){
        return s.replaceAll(TICKET_CASE_SALE, TICKET_CASE_1+"")
                .replaceAll(TYPE_CASE, TYPE_CASE_0+"");
    }

    /**
     * Swaps the decimal text of each int code for its long code string, e.g. "999999999" becomes
     * "5067112530745229313" and "90000001" becomes "5067112530745229328"; TYPE_CASE_FAKE has no
     * swap here.
     */
    private String fixSend(String s){
        return s.replaceAll(TICKET_CASE_SALE_FAKE+"", TICKET_CASE_SALE)
                .replaceAll(TICKET_CASE_START_FAKE+"", TICKET_CASE_START)
                .replaceAll(TICKET_CASE_DAILY_FAKE+"", TICKET_CASE_DAILY)

                .replaceAll(TICKET_CASE_MONTHLY_FAKE+"", TICKET_CASE_MONTHLY)
                .replaceAll(TICKET_CASE_YEARLY_FAKE+"", TICKET_CASE_YEARLY)

                .replaceAll(TICKET_CASE_SHIFT_FAKE+"", TICKET_CASE_SHIFT)
                .replaceAll(CHARGE_ITEM_CASE_FAKE+"", CHARGE_ITEM_CASE);
    }

}
