/*
 * Android Application subclass that, on start, keeps the application context, reads the version
 * and screen metrics, and hands the default SharedPreferences to Ginit and SettingInit. It then
 * copies those preferences into public static fields through loadSettings, decides the server role
 * and creates the DAO. Every screen and task reads and writes these same static fields, so they
 * hold the terminal's configuration, the signed-in employee, the order in progress and UI caches
 * for the whole process. startLinks must follow onCreate, because it branches on IS_SERVER and
 * casts context. A few settings (WBOKEY, UPWBOZIP, SHIFT1) come from SettingUtils instead of the
 * preferences.
 */
package me.torvilix.epos;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import org.greenrobot.eventbus.EventBus;

import me.torvilix.epos.currency.Currency;
import me.torvilix.epos.currency.CurrencyUtils;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.Tax;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.LogoutTask;
import me.torvilix.epos.db.WBOBGCheckMenuTask;
import me.torvilix.epos.db.WBOBGUpdateMenu;
import me.torvilix.epos.db.WBOBGUploadTask;
import me.torvilix.epos.db.WBOBGZipUploadTask;
import me.torvilix.epos.net.fileserver.client.SyncClient;
import me.torvilix.epos.net.fileserver.server.SyncServer;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.WSServer;
import me.torvilix.epos.socketio.NetCheck;
import me.torvilix.epos.socketio.status.NetworkStatusManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.utils.LogUtils;

/**
 * The app's start: holds the application context, the terminal's settings (read from the default
 * SharedPreferences at start), the signed-in employee, the current order and the state that the
 * screens share.
 */
public class ePOSApplication extends Application {
	private static final String TAG = "ePOSApplication";

	/**
	 * Set in onCreate to the application context; null before that.
	 */
	public static Context context;
	public static BaseActivity currentActivity;
	public static boolean started = false;
	public static String VERSION = "";

	// terminal and back office
	public static int termID = 1;
	public static String TID = "";
	public static String stationName = "";
	public static String WBO_SITE_NAME = "";
	public static String WBO_STORE_NUMBER = "001";
	public static String SERVER_IP = "0";
	/**
	 * Null until onCreate asks NetCheck; startLinks unboxes it, so it throws NullPointerException
	 * if run first.
	 */
	public static Boolean IS_SERVER = null;
	public static String IPADDRESS = "";
	public static String IP = "";
	public static String MAC_ADDRESS = "";
	public static String FISCAL_IP = "";
	public static long BASE_ID = 0;
	public static Long SHOPID = 0l;
	public static String POS = "";
	public static String CARD_VENDOR = "";
	public static String BACKUP_PATH = "";
	/**
	 * Both intervals are in minutes. loadSettings replaces them from PINGWBOMINS and ZIPMINS,
	 * falling back to these same values.
	 */
	public static int PING_WBO_MINUTES = 5;
	public static int zipMinutes = 30;
	public static boolean skipUploadToWBO = false;
	public static boolean isUpdating = false;
	public static boolean authorized = false;

	// screen
	public static int WIDTH = 1024;
	/**
	 * These defaults stand until onCreate overwrites WIDTH, HEIGHT (pixels) and DENSITY (dpi) with
	 * the display's values.
	 */
	public static int HEIGHT = 768;
	public static int DENSITY = 160;
	public static int WBO_SCREEN_ID = 1;
	public static long LOGIN_SCREEN_ID = 0;
	public static long TABLE_SCREEN_ID = 0;
	/**
	 * A copy of TABLE_SCREEN_ID taken in loadSettings, so the loaded value stays available after
	 * TABLE_SCREEN_ID is changed.
	 */
	public static long TABLE_SCREEN_ID_ORIGINAL = 0;
	public static long KIOSK_START_ID = 0;
	public static long currentScreenID = 0;
	public static long lastScreenID = 0;
	public static int exitAfter = 99999;
	public static int currentClick = 0;
	public static HashMap<String, android.widget.Button> btns = new HashMap<String, android.widget.Button>();
	public static HashMap<String, Integer> colors = new HashMap<String, Integer>();
	public static HashMap<String, Drawable> bgMap = new HashMap<String, Drawable>();
	public static HashMap<String, StateListDrawable> bgDrawable = new HashMap<String, StateListDrawable>();
	public static android.widget.Button snButton;

	// modes and options
	public static boolean IS_HAND_HELD = false;
	public static boolean KIOSK_MODE = false;
	public static boolean KIOSK_MODE_EMPLOYEE = false;
	public static boolean IS_FAST_FOOD = false;
	public static boolean WWL_MODE = false;
	public static boolean CLOVER_FLEX = false;
	public static boolean isItaly = false;
	public static boolean hasFiscal = false;
	public static boolean isFiskaly = false;
	public static boolean isFiskalTrust = false;
	public static boolean DELIVERY_INTEGRATION = false;
	public static boolean SHOW_NET_STATUS = false;
	public static boolean NEED_BACK = false;
	public static boolean ENABLE_PARK = false;
	public static boolean HAVE_COMBO = true;
	public static boolean recieptOn = true;
	public static boolean beep = false;
	public static boolean hasDKAutoHold = false;
	public static boolean USE_TAX = false;
	public static boolean USE_PRICE_LEVEL_TABLE = false;
	public static boolean PRINT_VAT_ON_BILL = false;
	public static boolean PRINT_CALL_NO = false;
	public static boolean PRINT_CALL_NO_TICKET = false;
	public static boolean PRINT_CARD_RECIEPT = false;
	public static boolean PRINTER_GRAPHICS = false;
	public static boolean SKIP_ASK_TICKET = false;
	public static boolean REPORT_SKIP_DATE_TIME = false;
	public static boolean X_REPORT_BY_TERMID = false;
	public static boolean WO_PRINT_JOB_BY_SERVER = false;
	public static boolean FORCE_LOGOUT_AFTER_SALE = false;
	public static boolean FORCE_BARCODE_LOWERCASE = false;
	public static boolean EODZ_SKIP_CHECK_OPENED_CHECK = false;
	public static boolean AUTO_CLOCK_OUT_EOD = false;
	public static boolean AUTO_ADD_SC = false;
	public static boolean SC_TABLE = false;
	public static boolean SC_TAB = false;
	public static boolean SC_FAST_TAB = false;
	public static int SCGC = 0;
	public static String[] SKIP_SC_DEPTS = new String[0];
	public static String[] SECS = new String[0];
	public static int EXTRA_COPY = 0;
	public static int CARD_TIMEOUT = 60;
	public static int MAX_OI_LINE_CNT = 200;
	public static int MAX_QTY = 999;
	public static int PRICE_LEVEL = 0;
	public static int TABLE_TYPE = 2;
	public static int BARTAB_TYPE = 3;

	// money
	public static Currency currency;
	public static double vat = 0;
	public static Tax tax;
	public static Discount SERVICE_CHARGE;
	public static Discount ROUNDING;
	public static Discount GST;
	public static Discount CARD_TIPS;
	public static List<Media> cards = new ArrayList<Media>();
	public static Media creditCard;
	public static int creditCardType;
	public static long functionID = 0;

	// the signed-in employee and the order being rung up
	public static Employee employee;
	/**
	 * Null until getCurrentOrder first builds an empty Order.
	 */
	public static Order currentOrder;
	public static Order lastOrder;
	public static Long lastFailedID;
	public static Long lastSplitID;
	public static Orderitem lastOI;
	public static PLU plu;
	public static PLU lastPLU;
	/**
	 * The quantity keyed in so far, as text; resetQty clears it to "".
	 */
	public static String qty = "";
	public static String sn = "";
	public static int mode = 0;
	public static long id = 0;
	public static List<Order> recallOrders = new ArrayList<Order>();
	public static List<Integer> selectedPositions = new ArrayList<Integer>();
	public static List<Orderitem> selectedItems = new ArrayList<Orderitem>();
	public static List<Orderitem> modifierCallingOI = new ArrayList<Orderitem>();
	/**
	 * These three queues are LinkedBlockingQueues, so threads can add and take items without extra
	 * locking.
	 */
	public static LinkedBlockingQueue<PLU> gotPLUs = new LinkedBlockingQueue<PLU>();
	public static LinkedBlockingQueue<String> exportJobs = new LinkedBlockingQueue<String>();
	public static LinkedBlockingQueue<String> f1ItalyExportJobs = new LinkedBlockingQueue<String>();

	// paid in / out
	public static int pioid;
	public static String pioName = "";
	public static String pioText = "";
	public static double pioAmount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept as the application context, not an Activity, so the static reference outlives any
		// screen.
		context = getApplicationContext();
		// A version failure is ignored and VERSION stays "".
		try {
			VERSION = Version.getVersion();
		} catch (Exception e) {
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		WIDTH = dm.widthPixels;
		HEIGHT = dm.heightPixels;
		DENSITY = dm.densityDpi;
		// Ginit and SettingInit get the same preferences before loadSettings copies them into the
		// fields.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Ginit.init(pref);
		SettingInit.init(pref);
		loadSettings(pref);
		// Decided once per start, after the settings are loaded.
		IS_SERVER = NetCheck.isServer();
		LogUtils.e(TAG, "started term " + termID + " store " + WBO_STORE_NUMBER + " server " + IS_SERVER);
		// Called for its side effect of creating the DAO instance at start; the returned object is
		// not kept.
		DAO.getInstance();
	}

	/** takes the server's new menu when the server posts MENU_CHECK_NOW (WSClient: CheckMenuNow) */
	static WBOBGUpdateMenu updateMenu;

	/**
	 * The terminal's links: the server terminal serves socket.io (WSServer) and the file sync
	 * (SyncServer), a client terminal connects to both; the back-office upload (zipped where UPWBOZIP
	 * is set, every ZIPMINS minutes), ping and menu update (on the server's MENU_CHECK_NOW) run on
	 * each, the tills' network status where SHOWNETSTATUS is set. They start once the data is loaded
	 * (InitDataTask).
	 */
	public static void startLinks() {
		// context holds getApplicationContext() from onCreate, which on Android is the Application
		// object, so the cast holds.
		Application app = (Application) context;
		// Only one of SyncServer or SyncClient is built, chosen by IS_SERVER, and its start runs
		// on a new thread named filesync.
		Runnable sync = IS_SERVER ? new SyncServer()::start : new SyncClient()::start;
		new Thread(sync, "filesync").start();
		// A failure to start or connect the socket link is logged, and the upload and menu tasks
		// below still start.
		try {
			if (IS_SERVER)
				WSServer.start();
			else
				WSClient.getInstance().connect();
		} catch (Exception e) {
			LogUtils.e(TAG, "socket link " + e);
		}
		// Read from SettingUtils, not from the preferences loadSettings uses; only one of the two
		// upload tasks starts.
		if (SettingUtils.getInstance().getSetting("UPWBOZIP", false))
			new WBOBGZipUploadTask(app).startJob();
		else
			new WBOBGUploadTask(app).startJob();
		new WBOBGCheckMenuTask(app).startJob();
		// Built once per process. A second startLinks keeps this one, while the sync thread, the
		// socket call and the upload and menu-check tasks above run again.
		if (updateMenu == null)
			updateMenu = new WBOBGUpdateMenu(0);
		// NetworkStatusManager.init is skipped when the manager is already registered with the
		// default EventBus.
		if (SHOW_NET_STATUS && !EventBus.getDefault().isRegistered(NetworkStatusManager.getInstance()))
			NetworkStatusManager.getInstance().init();
	}

	/**
	 * Reads the terminal's settings; every key has the default a fresh terminal starts with.
	 */
	public static void loadSettings(SharedPreferences pref) {
		// Trimmed and parsed: " 3 " gives 3, while "" or "A" give 1.
		termID = parseInt(pref.getString("TERMID", "1"), 1);
		// The long literal makes the product a long: termID 25 gives 2500000000, past the int
		// range.
		BASE_ID = termID * 100000000l;
		TID = pref.getString("TID", "");
		stationName = pref.getString("STATIONNAME", "");
		WBO_SITE_NAME = pref.getString("WBOSITENAME", "");
		WBO_STORE_NUMBER = pref.getString("WBOSTORENO", "001");
		SERVER_IP = pref.getString("SERVERIP", "0");
		FISCAL_IP = pref.getString("FISCALIP", "");
		POS = pref.getString("POS", "");
		CARD_VENDOR = pref.getString("CREDITCARDVENDOR", "");
		// Defaults to the external storage root.
		BACKUP_PATH = pref.getString("BACKUPPATH", Environment.getExternalStorageDirectory().getAbsolutePath());
		zipMinutes = parseInt(pref.getString("ZIPMINS", "30"), 30);
		PING_WBO_MINUTES = parseInt(pref.getString("PINGWBOMINS", "5"), 5);
		skipUploadToWBO = pref.getBoolean("SKIPUPLOADWBO", false);
		// CURRENCYCODE defaults to GBP; CurrencyUtils turns the code into the Currency that isHKD
		// checks.
		currency = CurrencyUtils.getCurrency(pref.getString("CURRENCYCODE", "GBP"));
		IS_HAND_HELD = pref.getBoolean("HANDHELD", false);
		KIOSK_MODE = pref.getBoolean("KIOSKMODE", false);
		IS_FAST_FOOD = pref.getBoolean("FASTFOOD", false);
		WWL_MODE = pref.getBoolean("WWLMODE", false);
		CLOVER_FLEX = pref.getBoolean("CLOVERFLEX", false);
		isItaly = pref.getBoolean("ITALY", false);
		hasFiscal = pref.getBoolean("FISCAL", false);
		isFiskaly = pref.getBoolean("FISKALY", false);
		isFiskalTrust = pref.getBoolean("FISKALTRUST", false);
		DELIVERY_INTEGRATION = pref.getBoolean("DELIVERYINTEGRATION", false);
		SHOW_NET_STATUS = pref.getBoolean("SHOWNETSTATUS", false);
		NEED_BACK = pref.getBoolean("NEEDBACK", false);
		ENABLE_PARK = pref.getBoolean("ENABLEPARK", false);
		HAVE_COMBO = pref.getBoolean("HAVECOMBO", true);
		// Inverted: SKIPPRINTRECEIPT true turns receipts off.
		recieptOn = !pref.getBoolean("SKIPPRINTRECEIPT", false);
		beep = pref.getBoolean("BEEP", false);
		hasDKAutoHold = pref.getBoolean("DKAUTOHOLD", false);
		USE_TAX = pref.getBoolean("USETAX", false);
		USE_PRICE_LEVEL_TABLE = pref.getBoolean("USEPRICELEVELTABLE", false);
		PRINT_VAT_ON_BILL = pref.getBoolean("PRINTVATONBILL", false);
		PRINT_CALL_NO = pref.getBoolean("PRINTCALLNO", false);
		PRINT_CALL_NO_TICKET = pref.getBoolean("PRINTCALLNOTICKET", false);
		PRINT_CARD_RECIEPT = pref.getBoolean("PRINTCARDRECEIPT", false);
		PRINTER_GRAPHICS = pref.getBoolean("PRINTERGRAPHICS", false);
		SKIP_ASK_TICKET = pref.getBoolean("SKIPASKTICKET", false);
		REPORT_SKIP_DATE_TIME = pref.getBoolean("REPORTSKIPDATETIME", false);
		X_REPORT_BY_TERMID = pref.getBoolean("XREPORTBYTERMID", false);
		WO_PRINT_JOB_BY_SERVER = pref.getBoolean("PRINTJOBBYSERVER", false);
		FORCE_LOGOUT_AFTER_SALE = pref.getBoolean("FORCELOGOUT", false);
		FORCE_BARCODE_LOWERCASE = pref.getBoolean("BARCODELOWERCASE", false);
		EODZ_SKIP_CHECK_OPENED_CHECK = pref.getBoolean("EODZSKIPCHECKOPENED", false);
		AUTO_CLOCK_OUT_EOD = pref.getBoolean("AUTOCLOCKOUTEOD", false);
		AUTO_ADD_SC = pref.getBoolean("AUTOADDSC", false);
		SC_TABLE = pref.getBoolean("SCTABLE", false);
		SC_TAB = pref.getBoolean("SCTAB", false);
		SC_FAST_TAB = pref.getBoolean("SCFASTTAB", false);
		SCGC = parseInt(pref.getString("SCGC", "0"), 0);
		// Comma separated; an empty setting splits to one empty string, not to an empty array.
		SKIP_SC_DEPTS = pref.getString("SKIPSCDEPTS", "").split(",");
		String secs = pref.getString("SECTIONS", "");
		// Sections are ';' separated: "Bar;Patio" gives two, and an empty setting gives none.
		SECS = secs.length() == 0 ? new String[0] : secs.split(";");
		EXTRA_COPY = parseInt(pref.getString("EXTRACOPY", "0"), 0);
		CARD_TIMEOUT = parseInt(pref.getString("CARDTIMEOUT", "60"), 60);
		MAX_OI_LINE_CNT = parseInt(pref.getString("MAXOILINECNT", "200"), 200);
		MAX_QTY = parseInt(pref.getString("MAXQTY", "999"), 999);
		// PRICELEVEL is read as an int preference, unlike the numeric keys above, which are
		// strings. A string stored under it makes getInt throw ClassCastException.
		PRICE_LEVEL = pref.getInt("PRICELEVEL", 0);
		WBO_SCREEN_ID = parseInt(pref.getString("SCREENID", "1"), 1);
		LOGIN_SCREEN_ID = parseInt(pref.getString("LOGINSCREENID", "0"), 0);
		// with no table screen its id and the four pages after it lie below every screen's (1 and up)
		TABLE_SCREEN_ID = parseInt(pref.getString("TABLESCREENID", "-5"), -5);
		TABLE_SCREEN_ID_ORIGINAL = TABLE_SCREEN_ID;
		KIOSK_START_ID = parseInt(pref.getString("KIOSKSTARTID", "0"), 0);
	}

	/**
	 * Any exception, including one from a null string, falls back to def: "12.5" or "" gives def,
	 * and " 7 " gives 7.
	 */
	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Never returns null. With no current order it makes an empty one and keeps it, so after
	 * setCurrentOrder(null) the next call starts a fresh order.
	 */
	public static Order getCurrentOrder() {
		if (currentOrder == null)
			currentOrder = new Order();
		return currentOrder;
	}

	/**
	 * Posts no event; setOrder is the variant that also refreshes the order screen.
	 */
	public static void setCurrentOrder(Order order) {
		currentOrder = order;
	}

	/** another order becomes the current one: the order screen shows it */
	public static void setOrder(Order order) {
		setCurrentOrder(order);
		// Posted after the field is set, so subscribers that read getCurrentOrder see the new
		// order.
		EventBus.getDefault().post(new OrderUIUpdateEvent());
	}

	public static void logout() {
		new LogoutTask().execute();
	}

	public static void resetQty(Activity activity) {
		qty = "";
	}

	public static String appendKey() {
		String key = SettingUtils.getInstance().getSetting("WBOKEY");
		// An empty WBOKEY adds nothing; a key of abc gives "&key=abc", to append to a request's
		// query string.
		return key.length() == 0 ? "" : "&key=" + key;
	}

	public static String getTillMeta() {
		// Store number and terminal id, e.g. "001-3" for store 001 and terminal 3.
		return WBO_STORE_NUMBER + "-" + termID;
	}

	public static boolean IS_GLOBAL() {
		// POS names are matched whole, ignoring case: "hk" makes isHK true but isHK2 and isHKNew
		// false.
		return "GLOBAL".equalsIgnoreCase(POS);
	}

	public static boolean isHK() {
		return "HK".equalsIgnoreCase(POS);
	}

	public static boolean isHK2() {
		return "HK2".equalsIgnoreCase(POS);
	}

	public static boolean isHKNew() {
		return "HKNEW".equalsIgnoreCase(POS);
	}

	public static boolean isHKD() {
		// Goes by the currency code, not POS; false while currency is null.
		return currency != null && "HKD".equalsIgnoreCase(currency.getCode());
	}

	public static boolean is3288() {
		return Build.HARDWARE != null && Build.HARDWARE.contains("3288");
	}

	public static boolean isAndroidEmulator() {
		// Any one of the three build hints is enough.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.MODEL.contains("Emulator") || Build.PRODUCT.contains("sdk");
	}

	/**
	 * True when the sales database holds an order that is not closed.
	 */
	public static boolean hasOpenOrder() {
		try {
			// Counts rows whose isClosed is false; a database error is logged and reported as no
			// open order.
			return DAO.getInstance().getDao(Order.class).queryBuilder().where().eq("isClosed", false).countOf() > 0;
		} catch (Exception e) {
			LogUtils.e(TAG, "open order check " + e);
			return false;
		}
	}

	/**
	 * The number of files waiting in the upload folder.
	 */
	public static int hasWBOUploadFiles() {
		// listFiles counts subfolders too, and gives null, hence 0, when the folder is missing or
		// unreadable.
		File[] files = new File(Environment.getExternalStorageDirectory() + "/wboupload/").listFiles();
		return files == null ? 0 : files.length;
	}

	public static int getBatteryLevel() {
		BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		// With no BatteryManager service it reports 100.
		return bm == null ? 100 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	}

	public static void showSystemUi() {
		me.torvilix.epos.utils.StatusBarUtil.setHideStatusBar(false);
	}

	public static String getShift1() {
		// When SHIFT1 is unset, returns today at 00:00:00 in yyyy-MM-dd HH:mm:ss form without
		// storing it.
		return SettingUtils.getInstance().getSetting("SHIFT1",
				new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date()));
	}

	public static void setShift1(String shift1) {
		// Stores the shift start string as given, unchecked; getShift1 then returns it.
		SettingUtils.getInstance().putSetting("SHIFT1", shift1);
	}

	public static void resetShift1() {
		// Stores the current time to the second in the device's time zone, so later getShift1
		// calls return it instead of midnight.
		setShift1(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
}
