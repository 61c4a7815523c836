/*
 * 64-bit receipt, item, payment and format codes, grouped only by name. Several names share one
 * value: TAKEAWAY_PAYMENT, its cash item code, CHARGE_ITEM_CASE_VAT_10 and FORMAT_TYPE_FOOTER_NEW
 * are all 0x4954200000000001L, and the refund cash item equals REFUND_CHARGE_ITEM_CASE_VAT_10, so
 * a value comparison against one of them also matches the others.
 */
package me.torvilix.epos.connect.fiskaltrust.it;

public class ITReceiptCase {
    public static long TAKEAWAY_PAYMENT=0x4954200000000001L;
    public static long TAKEAWAY_PAYMENT_REFUND=0x4954200001000001L;
    public static long TAKEAWAY_PAYMENT_ITEM_CASH=0x4954200000000001L;
    public static long TAKEAWAY_PAYMENT_ITEM_CARD=0x4954200000000005L;
    public static long TAKEAWAY_PAYMENT_ITEM_VOUCHER=0x4954200000000006L;
    /**
     * Each refund item code is its sale item code plus 0x20000, as in ...20001 for cash and
     * ...20005 for card.
     */
    public static long TAKEAWAY_PAYMENT_REFUND_ITEM_CASH=0x4954200000020001L;
    public static long TAKEAWAY_PAYMENT_REFUND_ITEM_CARD=0x4954200000020005L;
    public static long CHARGE_ITEM_CASE_VAT_10=0x4954200000000001L;
    public static long REFUND_CHARGE_ITEM_CASE_VAT_10=0x4954200000020001L;

    public static long ZERO_RECEIPT_CASE=0x4954200000002000L;
    public static long QUEUE_START_RECEIPT_CASE=0x4954200000004001L;

    public static long DAILY_CLOSING_CASE=0x4954200000002011L;

    public static long FORMAT_TYPE_DOCUMENT_COMERCIA=0x4954000000000002L;
    public static long FORMAT_TYPE_FOOTER_0=0x4954000000000001L;
    public static long FORMAT_TYPE_FOOTER_NEW=0x4954200000000001L;
    public static long FORMAT_TYPE_RECEIPT_NO=0x4954000000000012L;
    public static long FORMAT_TYPE_Z=0x4954000000000011L;
    public static long FORMAT_TYPE_rt_serialnumber=0x4954000000000010L;
    public static long FORMAT_TYPE_rt_server_shametadata=0x4954000000000019L;
    /**
     * Same reference strings FRReceiptCase uses for daily closing and queue start.
     */
    public static String TICKET_DAILY_RECEIPT_REFERENCE = "6";
    public static String TICKET_START_REFERENCE = "17";
}
