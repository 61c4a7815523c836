/*
 * Defines integer codes for POS functions such as login, voids, refunds, printing, stock, table
 * and payment actions. Many codes are offsets from LOGIN (2000), so LOGIN+13 is 2000+13 = 2013,
 * while others are absolute values. Paired *_START and *_END constants mark the bounds of numbered
 * code blocks, for example TOGGLE_TAX_START 2151 to TOGGLE_TAX_END 2156. The class has no methods
 * and only static final values, so callers compare a received code against these constants.
 */
package me.torvilix.epos;

public class FunctionList<all> {
	/**
	 * Void codes run from 1900 to 1910: 1900 is the quick void, 1901 to 1905 are the five stock
	 * reasons and 1906 to 1910 are the five non-stock reasons.
	 */
	public static final int VOID_QUICK_VOID=1900;
	public static final int VOID_STOCK_REASON_1=1901;
	public static final int VOID_STOCK_REASON_2=1902;
	public static final int VOID_STOCK_REASON_3=1903;
	public static final int VOID_STOCK_REASON_4=1904;
	public static final int VOID_STOCK_REASON_5=1905;
	public static final int VOID_NONSTOCK_REASON_1=1906;
	public static final int VOID_NONSTOCK_REASON_2=1907;
	public static final int VOID_NONSTOCK_REASON_3=1908;
	public static final int VOID_NONSTOCK_REASON_4=1909;
	public static final int VOID_NONSTOCK_REASON_5=1910;
	public static final int ONSCREEN_REPORt=4050;
	public static final int APP_EXIT=6335;
	public static final int APP_RESTART=6336;

	/**
	 * Base for every offset code below. Changing it shifts each code defined as LOGIN plus an
	 * offset, but not the absolute values, such as CREDITCARD_X 2042, that sit in the same range.
	 */
	public static final int LOGIN=2000;
	public static final int LOGOUT=LOGIN+1;
	public static final int CLEAR_INPUT=LOGIN+2;
	public static final int PREV_SCREEN=LOGIN+3;
	public static final int SUBTOTAL=LOGIN+4;
	public static final int CANCEL=LOGIN+5;
	public static final int PRINT_CHECK=LOGIN+6;
	public static final int RE_PRINT_CHECK=LOGIN+7;
	public static final int HOLD_ORDER=LOGIN+8;
	public static final int RECALL_CHECK=LOGIN+9;
	public static final int NO_SALE=LOGIN+10;
	public static final int VOID=LOGIN+11;
	public static final int LAST_ITEM_VOID=LOGIN+12;
	/**
	 * REFUND is 2013 and CASH_PICKUP is 2015, which leaves 2014 to REORDER_ITEMS, defined further
	 * down.
	 */
	public static final int REFUND=LOGIN+13;
	public static final int CASH_PICKUP=LOGIN+15;
	/**
	 * Paid-out codes are bounded by LOGIN+16 = 2016 and LOGIN+20 = 2020.
	 */
	public static final int PAIDOUT_START=LOGIN+16;
	public static final int PAIDOUT_END=LOGIN+20;
	/**
	 * These are declared out of numeric order: PRICE_CHECK 2031, RECALL_CLOSED_CHECK 2032,
	 * CASH_DECLARE 2033, PRICE_CHANGE_ON_HOLD 2036 and CHECK_WINDOW 2037.
	 */
	public static final int RECALL_CLOSED_CHECK=LOGIN+32;
	public static final int PRICE_CHECK=LOGIN+31;
	public static final int PRICE_CHANGE_ON_HOLD=LOGIN+36;
	public static final int CASH_DECLARE=LOGIN+33;
	public static final int CHECK_WINDOW=LOGIN+37;
	public static final int CREDITCARD_BUTTON=9000;
	/**
	 * Shares the value 9000 with CREDITCARD_BUTTON, so any comparison against one of them also
	 * matches the other.
	 */
	public static final int SELF_SERVICE_CHECK_WINDOW=9000;
	public static final int SHOW_OPEN_ORDER_LIST=LOGIN+38;
	public static final int SHOW_REPORT=LOGIN+39;
	public static final int OPEN_NEW_BAR_TAB=LOGIN+40;
	public static final int RECALL_BAR_TAB=LOGIN+41;
	/**
	 * These absolute values continue the LOGIN block: 2042 and 2043 follow RECALL_BAR_TAB at
	 * LOGIN+41 = 2041, with CREDITCARD_REPRINT 2044 and CREDTTCARD_REFUND 2045 after them.
	 */
	public static final int CREDITCARD_X= 2042;
	public static final int CREDITCARD_Z= 2043;

	/**
	 * The fiscal and card codes 2405 to 2409 sit just above PRINT_X_CASHOUT 2400, PRINT_Z_CASHOUT
	 * 2401, SERVICE_CHARGE 2402 and WBO_SALES 2403.
	 */
	public static final int ITALY_FISCAL_X= 2405;
	public static final int ITALY_FISCAL_Z= 2406;
    public static final int CREDITCARD_REPRINT= 2044;
    public static final int CREDITCARD_DUPLIC= 2408;
    public static final int CREDITCARD_BREAK_TIMEOUT= 2409;
	/**
	 * 2399 lies directly below PRINT_X_CASHOUT at LOGIN+400 = 2400, and PRINT_X_WAITER_CASHOUT
	 * takes 2398.
	 */
	public static final int CREDITCARD_EOD_BANKING= 2399;

	public static final int ITALY_FISCAL_LAST_CHECK= 2407;

	public static final int CREDTTCARD_REFUND= 2045;
	public static final int CASTLE_CUSTOMER_REPRINT= 20201;
	public static final int CASTLE_MERCHANT_REPRINT= 20202;
	public static final int CASTLE_INVOICE_REPRINT= 20203;
	public static final int CASTLE_TX_DETAIL= 20204;
	public static final int CRYPTO_REFUND = 20600;


	public static final int CREDTTCARD_PAL = 20102;
	public static final int CREDTTCARD_FCC_MAINTAIN = 20103;
	public static final int CREDTTCARD_FCC_SHOW_OFFLINE = 20104;

	/**
	 * LOGIN+400 is 2400, and PRINT_Z_CASHOUT at LOGIN+401 is 2401.
	 */
	public static final int PRINT_X_CASHOUT=LOGIN+400;

	/**
	 * LOGIN+70 is 2070, ten above CLEAR_ITEM_DISCOUNT at 2060.
	 */
	public static final int PRINT_SYSTEM_X_CASHOUT=LOGIN+70;

	public static final int PRINT_X_WAITER_CASHOUT= 2398;

	public static final int GUESTLINE_CHECK_PMS = 30001;

    public static final int PRINT_Z_CASHOUT=LOGIN+401;

	public static final int SERVICE_CHARGE= 2402;
	public static final int SERVICE_CHARGE_ADJUST= 6502;
	public static final int TOGGLE_SERVICE_CHARGE= 6501;
	public static final int WBO_SALES= 2403;
	
	public static final int PRODUCT_SEARCH=LOGIN+30;
	public static final int TOGGLE_RECIPETON=LOGIN+29;
	
	public static final int REORDER_ITEMS=LOGIN+14;
	
	public static final int SHOW_LOCKED_TABLE_LIST=6601;
	
	public static final int STOCK_WASTE_1=6108;
	public static final int STOCK_WASTE_2=6109;
	public static final int STOCK_TRANSFER_IN=6114;
	public static final int STOCK_TRANSFER_OUT=6115;
	public static final int STOCK_CLOSING_COUNT=6107;
	public static final int STOCK_MANAGER_COUNT=6106;
	
	/**
	 * The split codes are 2510, 2511, 2512 and 2514; this class assigns nothing to 2513.
	 */
	public static final int SPLIT_BILL_BY_AMOUNT=LOGIN+510;
	public static final int SPLIT_BILL_BY_GUEST=LOGIN+511;
	public static final int SPLIT_BILL_BY_ITEM=LOGIN+512;
	public static final int SPLIT_BY_INPUT=LOGIN+514;
	public static final int STOCK_LIMITED_QTY=LOGIN+520;
	public static final int TOGGLE_ORDER_LIST_DETAIL=LOGIN+500;
	
	/**
	 * WASTE1 to WASTE3 are 2100 to 2102, separate from the wastage-type bounds 2111 and 2120
	 * below.
	 */
	public static final int WASTE1=LOGIN+100;
	public static final int WASTE2=LOGIN+101;
	public static final int WASTE3=LOGIN+102;
	
	public static final int WASTAGE_TYPE_START=LOGIN+111;
	public static final int WASTAGE_TYPE_END=LOGIN+120;
	
	public static final int SCAN_CAMERA=6400;
	
	
	/**
	 * Exchange and refund codes occupy 2300 to 2380: single functions at 2300, 2302 and 2303,
	 * refund-mode reasons bounded by 2311 and 2320, exchange items by 2351 and 2360, and
	 * refund-all by 2371 and 2380.
	 */
	public static final int EXCHANGE_ITEM=LOGIN+300;
	public static final int EXCHANGE_ITEM_START=LOGIN+351;
	public static final int EXCHANGE_ITEM_END=LOGIN+360;
	public static final int REFUND_ALL_START=LOGIN+371;
	public static final int REFUND_ALL_END=LOGIN+380;
	public static final int PRICE_OVERWRITE=LOGIN+302;
	public static final int REFUND_MODE=LOGIN+303;
	public static final int REFUND_MODE_REASON_START=LOGIN+311;
	public static final int REFUND_MODE_REASON_END=LOGIN+320;

	/**
	 * TAX_EXEMPT_ALL is 2150, and the tax toggles are bounded by 2151 and 2156 directly above it.
	 */
	public static final int TAX_EXEMPT_ALL=LOGIN+150;
	public static final int TOGGLE_TAX_START=LOGIN+151;
	public static final int TOGGLE_TAX_END=LOGIN+156;
	
	
	/**
	 * Store selection is bounded by 2210 and 2299. SHOW_CLOSED_ORDER_LIST 2250 and
	 * SHOW_MISSING_ORDER_LIST 2251 fall inside these bounds, so a range test on them also matches
	 * those two codes unless they are tested first.
	 */
	public static final int SELECT_STORE_START=LOGIN+210;
	public static final int SELECT_STORE_END=LOGIN+299;
	
	public static final int CLEAR_ITEM_DISCOUNT=LOGIN+60;

	public static final int SHOW_MISSING_ORDER_LIST=LOGIN+251;

	/**
	 * LOGIN-1 is 1999, the only offset code below the base.
	 */
	public static final int DISPLAY_BOX=LOGIN-1;

	/**
	 * Area configuration is bounded by 2049 and 2059, directly below CLEAR_ITEM_DISCOUNT at 2060.
	 */
	public static final int AREA_CONFIG_START=LOGIN+49;
	public static final int AREA_CONFIG_END=LOGIN+59;
	public static final int SHOW_CLOSED_ORDER_LIST=LOGIN+250;
	public static final int CLOCK_IN=6310;
	public static final int CLOCK_OUT=6311;
	public static final int CLOCK_GO_ON_BREAK=6312;
	public static final int CLOCK_BACK_ON_BREAK=6313;
	public static final int CLOCK_IN_REPORT=6314;
	public static final int SELECT_REFUND=6320;
	public static final int SET_GUEST_COUNT=6300;
	public static final int TOGGLE_COMBO=6330;
	public static final int SHOW_AUTO_MENU=8000;
	public static final int PROMOTION_TRIGGER=8010;
	/**
	 * Each SIZE constant is 8100 plus its repeated digit, so SIZE_4444 is 8104 and SIZE_9999 is
	 * 8109.
	 */
	public static final int SIZE_1111=8101;
	public static final int SIZE_2222=8102;
	public static final int SIZE_3333=8103;
	public static final int SIZE_4444=8104;
	public static final int SIZE_5555=8105;
	public static final int SIZE_6666=8106;
	public static final int SIZE_7777=8107;
	public static final int SIZE_8888=8108;
	public static final int SIZE_9999=8109;
	public static final int PRINT_SENCOND_LANGUAGE_CHECK=18002;
	public static final int TABLE_MERGE_TABLE=18004;
	public static final int MOD=18007;

	public static final int PLU=3;
	public static final int TABLE=13;
	public static final int Z=9999;
	
	/**
	 * Price levels 1 to 5 map to 3000 plus the level, so level 3 is 3003.
	 */
	public static final int SELECT_PRICE_LEVEL_1=3001;
	public static final int SELECT_PRICE_LEVEL_2=3002;
	public static final int SELECT_PRICE_LEVEL_3=3003;
	public static final int SELECT_PRICE_LEVEL_4=3004;
	public static final int SELECT_PRICE_LEVEL_5=3005;
	public static final int RE_PRINT_TICKET=5000;
	public static final int SELECT_NEW_DATE=5001;

	public static final int CLEAR_SPOOLER=6600;
	/**
	 * 2098 and 2099 sit just below WASTE1 at LOGIN+100 = 2100.
	 */
	public static final int OPEN_WBO1=2098;
	public static final int OPEN_WBO2=2099;

	public static final int MOD_CHANGE= 8001;
	public static final int HKT= 18006;
	public static final int CHANGE_QTY= 18001;
	public static final int SUNMI_SCAN = 20500;
	public static final int FORTRESS_SCAN_BARCODE = 20400;
	public static final int CHARGE_ACCOUNT = 8950;
	public static final int CHARGE_ACCOUNT_BY_NUMBER = 8951;
	public static final int PRINT_CUSTOM_STORE_PA_COPY = 8900;
	public static final int PRINT_GIFT_CHECK = 8902;
	public static final int PRINT_CUSTOM_CUSTOMER_PA_COPY = 8901;
	public static final int FUTURE_TICKET = 7000;
	public static final int CHANGE_PAYMENT_MEDIA = 18022;
	public static final int CLOSE_CHECK = 18021;
	/**
	 * Table function codes span 18014 to 18024 out of declaration order, interleaved with
	 * CLOSE_CHECK 18021 and CHANGE_PAYMENT_MEDIA 18022.
	 */
	public static final int TABLE_TRANSFER_ITEMS= 18015;
	public static final int TABLE_CHANGE_NO= 18014;
	public static final int TABLE_MASTER_TABLE= 18016;
	public static final int TABLE_FUNCTION_CANCEL= 18017;
	public static final int TABLE_FUNCTION_OK2= 18020;
	public static final int TABLE_FUNCTION_CHANGE_NEW= 18023;
	public static final int TABLE_FUNCTION_MERGE_NEW= 18024;
	public static final int TABLE_MASTER_TABLE_CREATE= 18018;
	public static final int TABLE_MASTER_TABLE_RESET= 18019;
	public static final int ADD_TO_BAR_TAB= 18012;

	public static final int RECIEVE_MENU = 4001;
	public static final int FISKCALTRUST_FUN = 40001;
	public static final int FISKALTRUST_PEORID = 31000;



}
