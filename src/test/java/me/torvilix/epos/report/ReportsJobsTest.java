package me.torvilix.epos.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.R;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.MediaDeclare;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.socketio.TSManager;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.LoginInfo;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.socketio.data.TableInfo;
import me.torvilix.epos.standin.PrinterStandIn;
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.ui.activity.CashDeclareActivity;
import me.torvilix.epos.ui.activity.ReportActivity;
import me.torvilix.epos.utils.FileUtils;

/**
 * Jobs G21-G23 and I24-I26 from the start, after sales rung up and paid in cash: the X, waiter X,
 * system X and Z reports on the printer stand-in, the report screen and its date filter, cash
 * declare, wastage exported and uploaded to the back-office stand-in, the limited quantity screen, the menu received from it,
 * the sales database copy and its restore, and a client terminal on the server terminal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportsJobsTest {
	static final File SD = Launcher.SDCARD, PRINTED = new File("target/reports-printer.txt").getAbsoluteFile();
	static boolean fresh = true;
	static PrinterStandIn printer;
	final Launcher app = new Launcher();

	/** the app on a fresh database (menu imported), printer 1 on the stand-in, Ann signed in */
	void start() throws Exception {
		app.start();
		ePOSApplication.setCurrentOrder(null); // as in a new process: no order on the screen yet
		if (fresh) {
			if (DataSource.getUserByLoginCode("1234") == null)
				steps("wboInfo type:1 OK OK");
			fresh = false;
		}
		steps("set:LP1=127.0.0.1:9100 1 2 3 4 ENTER");
	}

	/** before the app opens its databases (the first test's application does): a fresh start, the printer on */
	@org.junit.BeforeClass
	public static void freshDatabases() throws Exception {
		new File(SD, "wellpos-menu.db").delete();
		new File(SD, "wellpos-sales.db").delete();
		// the other classes' pending uploads: each sent file is followed by 5 s, they would hold up this class's
		FileUtils.deleteDir(new File(SD, "wboupload"));
		// a sent file whose name (order id, clock time) is already in the backup of an earlier run stays to be sent again
		FileUtils.deleteDir(new File(SD, "wbobackup"));
		PRINTED.delete();
		printer = new PrinterStandIn(9100, PRINTED);
		// the app's socket.io port (its server takes it without reuse): free once an earlier JVM's connections to it
		// have left TIME_WAIT
		for (int i = 0; i < 90; i++)
			try (java.net.ServerSocket port = new java.net.ServerSocket()) {
				port.setReuseAddress(false);
				port.bind(new java.net.InetSocketAddress(9092));
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(1000);
			}
	}

	@AfterClass
	public static void stopPrinter() throws Exception {
		printer.close();
	}

	void steps(String steps) throws Exception {
		app.steps(steps);
	}

	/**
	 * the files of that name's start that the back office received, once there is one (up to 120 s); the upload
	 * is triggered once a second, as an earlier test's upload thread may take a trigger (and fail on its closed app)
	 */
	static String[] uploaded(File received, String prefix) throws Exception {
		return uploaded(received, prefix, "");
	}

	/** the files of that prefix that the back office received, once one of them holds that text */
	static String[] uploaded(File received, String prefix, String holding) throws Exception {
		for (int i = 0; i < 1200 && !holds(received, prefix, holding); i++) {
			if (i % 10 == 0)
				ePOSApplication.exportJobs.put("");
			Thread.sleep(100);
		}
		return received.list((d, n) -> n.startsWith(prefix));
	}

	static boolean holds(File received, String prefix, String text) throws Exception {
		for (File f : received.listFiles((d, n) -> n.startsWith(prefix)))
			if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(text))
				return true;
		return false;
	}

	static String printed() throws Exception {
		Launcher.waitForPrinter();
		return new String(Files.readAllBytes(PRINTED.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void a_xReportsPrintTheDaysSales() throws Exception {
		start();
		// the counters of a fresh database are set at the start (the Z count from 0, not a time)
		assertEquals(Long.valueOf(0), SPIDUtils.getInstance().getIDForTag("Z"));
		// a float in and a pay-out for milk (on an empty order): the drawer's balance counts both
		steps("Paid_In type:1000 OK type:Float OK OK Paid_Out type:500 OK type:Milk OK OK wait");
		steps("Burger Cola Cash £20 OK OK wait Burger Cash £20 OK OK wait X_Report Waiter_X System_X wait");
		String out = printed();
		assertTrue(out, out.contains("X REPORT"));
		// the menu's prices include VAT: the cash taken is the gross sales
		assertTrue(out, out.matches("(?s).*Gross Sales +22\\.10.*"));
		assertTrue(out, out.matches("(?s).*Cash Taken +2 +22\\.10.*Float Paid In +1 +10\\.00.*Paid Out +1 +5\\.00.*Cash In Drawer : +27\\.10.*"));
	}

	@Test
	public void b_reportScreenFiltersByDate() throws Exception {
		start();
		steps("Reports");
		assertTrue(app.current() instanceof ReportActivity);
		String today = ((TextView) app.current().findViewById(R.id.todate)).getText().toString();
		steps("Month");
		String from = ((TextView) app.current().findViewById(R.id.fromdate)).getText().toString();
		assertTrue(from, from.endsWith("-01 00:00:00"));
		assertTrue(today.startsWith(from.substring(0, 7)));
		// the first report of the list (the day's sales) on the screen, with the totals of a_
		steps("reportlistview");
		android.support.v7.widget.RecyclerView rows = app.current().findViewById(R.id.reportcontentview);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getItemCount(); i += 5) {
			rows.scrollToPosition(i);
			app.settle();
			shown.append(app.texts());
		}
		assertTrue(shown.toString(), shown.toString().matches(".*Cashout Report.*Gross Sales, 22\\.10.*"));
	}

	@Test
	public void c_cashDeclareIsSavedAndReported() throws Exception {
		start();
		steps("Cash_Declare");
		assertTrue(app.texts().toString(), app.current() instanceof CashDeclareActivity);
		steps("qty 5 0 Submit OK wait");
		MediaDeclare md = (MediaDeclare) DAO.getInstance().getDao(MediaDeclare.class).queryForEq("status", 99L).get(0);
		List<me.torvilix.epos.data.MediaDeclareItem> items = DAO.getInstance()
				.getDao(me.torvilix.epos.data.MediaDeclareItem.class).queryForEq("mdid", md.id);
		assertEquals(Long.valueOf(9), items.get(0).payID);
		assertEquals(50.0, items.get(0).total, 0.001);
		String out = printed();
		// the declaration's slip (printed last) with the day's sales (a_: two cash sales)
		String slip = out.substring(out.lastIndexOf("Media Sales"));
		assertTrue(slip, slip.matches("(?si).*CASH +2 +22\\.10.*Media Declare.*Cheque +0\\.00 +50\\.00.*"));
	}

	@Test
	public void ca_aSubmittedCashDeclareLeftAfterAFailedExportIsNotPendingAgain() throws Exception {
		start();
		// the export folder (a_'s sales wait there for db_'s back office) set aside for a file: the export fails,
		// the screen stays open
		File upload = new File(SD, "wboupload"), aside = new File(SD, "wboupload-aside");
		upload.renameTo(aside);
		upload.createNewFile();
		try {
			steps("Cash_Declare qty 2 0 Submit OK wait Exit OK");
		} finally {
			upload.delete();
			aside.renameTo(upload);
		}
		assertEquals(0, DAO.getInstance().getDao(MediaDeclare.class).queryForEq("status", 0L).size());
	}

	@Test
	public void d_wasteIsExportedAndUploadedToTheBackOffice() throws Exception {
		start();
		steps("Beer Coffee Salad Waste wait");
		List<Stock> stock = DAO.getInstance().getDao(Stock.class).queryForAll();
		assertEquals("WASTE1", stock.get(0).type);
		// three items wasted together keep three rows
		assertEquals(3, DAO.getInstance().getDao(me.torvilix.epos.data.StockItem.class).countOf());
		steps("set:WBOSITENAME=demo");
		File received = Launcher.backOffice("demo").received;
		String[] files = uploaded(received, "stock-waste-");
		assertEquals(1, files.length);
		assertTrue(new String(Files.readAllBytes(new File(received, files[0]).toPath())).contains(",Beer,waste,1.0,"));
	}

	@Test
	public void da_stockQtyListsTheLimitedItems() throws Exception {
		start();
		steps("Stock_Qty");
		assertTrue(app.current() instanceof me.torvilix.epos.ui.activity.StockLimitedQtyActivity);
		assertTrue(app.texts().toString(), app.texts().toString().matches(".*Pie.*Total : 1 item.*"));
		steps("Clear");
		assertTrue(app.current() instanceof me.torvilix.epos.ui.activity.StockLimitedQtyActivity);
		assertTrue(app.texts().toString(), app.texts().toString().matches(".*Pie.*Total : 1 item.*"));
	}

	@Test
	public void dc_stockReportOfAnHK2TerminalIsExported() throws Exception {
		start();
		File dir = new File(SD, "stockreport");
		FileUtils.deleteDir(dir);
		// the till sold Burger twice (a_) and wasted a Beer (d_): the stock list has both
		steps("set:POS=HK2 set:WBOSITENAME=demo Stock_Report wait set:POS=");
		String out = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
		assertTrue(out, out.contains("\n104,Burger,0,2,0,"));
		assertTrue(out, out.contains("\n110,Beer,0,0,1,"));
		// the printed list names this store
		assertTrue(printed().contains("Store    : demo\n"));
	}

	@Test
	public void db_wboSalesComeBackFromTheBackOffice() throws Exception {
		start();
		// a check paid in two goes: each payment uploads the check again, the back office counts it once
		steps("set:USETAX=true set:WBOSITENAME=demo Pizza Cash £10 OK wait Cash £10 OK btnChangeClose wait");
		android.preference.PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context).edit().remove("USETAX").commit();
		ePOSApplication.loadSettings(android.preference.PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context));
		uploaded(Launcher.backOffice("demo").received, "sales-", "Pizza");
		PRINTED.delete();
		steps("Reports wbosalesbtn wait");
		// the media rows may lie below the screen: the slip holds them
		assertTrue(app.texts().toString(), app.texts().toString().matches(".*Sales By Product.*Burger.*Pizza, 1.0, .*"));
		assertTrue(printed().matches("(?s).*WBO Sales for 001.*Cash .*"));
	}

	@Test
	public void dd_printAfterTheBackOfficeSalesKeepsTheReportScreen() throws Exception {
		start();
		steps("set:WBOSITENAME=demo Reports wbosalesbtn wait printbtn");
		assertTrue(app.texts().toString(), app.current() instanceof ReportActivity);
	}

	@Test
	public void e_menuIsReceivedFromTheBackOffice() throws Exception {
		start();
		steps("set:WBOSITENAME=demo");
		File menu = new File(SD, "wbo/out/menu.upd");
		menu.delete();
		steps("Receive_Menu wait");
		assertTrue(menu.exists());
		assertTrue(app.texts().toString(), app.texts().toString().contains("All Import Done!"));
	}

	@Test
	public void f_aClientTerminalSignsInThroughTheServerAndSeesItsTableLocked() throws Exception {
		start();
		ePOSApplication.SERVER_IP = "127.0.0.1";
		WSClient client = new WSClient();
		client._connect();
		for (int i = 0; i < 100 && !client.isConnected(); i++)
			Thread.sleep(100);
		assertEquals(Long.valueOf(2), client.execClient("LOGIN", new LoginInfo(2, 2), Long.class));
		// the same staff on a third terminal: the server answers the terminal that holds the login
		assertEquals(Long.valueOf(2), client.execClient("LOGIN", new LoginInfo(2, 3), Long.class));
		OrderInfo got = client.execClient("TBL_GET", new TableInfo("12", 2, DataSource.getUserByLoginCode("5678")), OrderInfo.class);
		TableStatus held = null;
		for (TableStatus ts : TSManager.getAllTS())
			if ("12".equals(ts.tableID))
				held = ts;
		assertEquals(Long.valueOf(2), held.termID);
		assertTrue(me.torvilix.epos.utils.BitUtils.getBit(held.status, Order.TS_IS_LOCKED));
		// the client sends its order for the table: the server saves it
		me.torvilix.epos.socketio.data.UpdateOrderInfo send = new me.torvilix.epos.socketio.data.UpdateOrderInfo();
		send.order = new Order();
		send.order.id = got.orderID;
		send.order.tableID = "12";
		send.employee = DataSource.getUserByLoginCode("5678");
		assertEquals(Long.valueOf(1), client.execClient("ORDER_UPDATE", send, Long.class));
		assertEquals("12", ((Order) DAO.getInstance().getDao(Order.class).queryForId(got.orderID)).tableID);
	}

	@Test
	public void fa_aClientTerminalOpensItsTableOnTheServerWhichLocksItTillHeld() throws Exception {
		start();
		ePOSApplication.SERVER_IP = "127.0.0.1";
		ePOSApplication.IS_SERVER = false; // this terminal a client of the server (the WSServer of this same JVM)
		try {
			WSClient.getInstance()._connect();
			app.waitFor(() -> WSClient.getInstance().isConnected());
			steps("Staff Table 1 4 OK");
			app.waitFor(() -> ePOSApplication.getCurrentOrder().id != null && "14".equals(ePOSApplication.getCurrentOrder().tableID));
			Long id = ePOSApplication.getCurrentOrder().id;
			assertTrue(me.torvilix.epos.utils.BitUtils.getBit(((Order) DAO.getInstance().getDao(Order.class).queryForId(id)).status, Order.TS_IS_LOCKED));
			steps("Burger Hold");
			app.waitFor(() -> {
				try {
					Order held = (Order) DAO.getInstance().getDao(Order.class).queryForId(id);
					return held.orderTotal > 0 && !me.torvilix.epos.utils.BitUtils.getBit(held.status, Order.TS_IS_LOCKED);
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			ePOSApplication.IS_SERVER = true;
		}
	}

	@Test
	public void fb_aClientTerminalConnectsWithoutItsPasswordInTheLog() throws Exception {
		start();
		ePOSApplication.SERVER_IP = "127.0.0.1";
		WSClient client = new WSClient();
		client._connect();
		app.waitFor(client::isConnected);
		assertTrue(Launcher.log().contains("url http://127.0.0.1:"));
		org.junit.Assert.assertFalse(Launcher.log().contains(me.torvilix.epos.socketio.WSServer.WS_PASSWORD));
	}

	@Test
	public void ab_theServersSalesCopyIsRestored() throws Exception {
		start();
		File zip = new File(SD, "r10sync/sale.zip"), db = new File(SD, "wellpos-sales.db");
		zip.delete();
		// the server terminal's copy of its sales (made after each save when NEEDBACK is set)
		new me.torvilix.epos.net.fileserver.server.SyncServer().zipSales();
		steps("Logout 9 9 9 9 9 9 9 9 9 ENTER OK wait");
		byte[] copy;
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
			copy = z.getInputStream(z.getEntry("wellpos-sales.db")).readAllBytes();
		}
		org.junit.Assert.assertArrayEquals(copy, Files.readAllBytes(db.toPath()));
	}

	@Test
	public void g_theCashTakenOfEveryTerminalIsCounted() throws Exception {
		start();
		// a cash sale closed on a second terminal (after a_'s on this one): the media are also listed by terminal
		steps("Burger Cash £20 OK OK wait");
		com.j256.ormlite.dao.Dao<Order, ?> orders = DAO.getInstance().getDao(Order.class);
		String[] sale = orders.queryRaw("select id, closebytermid from ordermain where isclosed = 1 order by id desc").getFirstResult();
		orders.executeRaw("update ordermain set closebytermid = ? where id = ?", "" + (Long.parseLong(sale[1]) + 1), sale[0]);
		try {
			steps("System_X wait");
			String out = printed();
			out = out.substring(out.lastIndexOf("Media Sales"));
			// the cash taken is the cash of all terminals, as listed under the media sales
			assertTrue(out, out.matches("(?s)Media Sales\\W+CASH +(\\d+ +\\d+\\.\\d\\d)\\W.*Media By Terminal.*Cash Taken +\\1\\W.*"));
		} finally {
			orders.executeRaw("update ordermain set closebytermid = ? where id = ?", sale[1], sale[0]);
		}
	}

	@Test
	public void ga_anXReportOfThisTerminalListsItsOpenChecks() throws Exception {
		start();
		// a check held on this terminal, the X report limited to this terminal (XREPORTBYTERMID)
		try {
			steps("set:XREPORTBYTERMID=true Cola Functions Hold wait Prev X_Report wait");
		} finally {
			steps("set:XREPORTBYTERMID=false");
		}
		String out = printed();
		out = out.substring(out.lastIndexOf("Still Opened Checks"), out.lastIndexOf("Statistics"));
		assertTrue(out, out.matches("(?s).*\\d+ +1 +2\\.20\\W.*"));
	}

	@Test
	public void h_zReportClosesTheDay() throws Exception {
		start();
		File backups = new File(SD, "salesbackup");
		FileUtils.deleteDir(backups);
		steps("Z_Report OK wait");
		if (app.texts().contains("OK"))
			steps("OK wait");
		assertTrue(printed().contains("Z Report No."));
		// the day's sales database is kept in salesbackup before the day's sales are cleared
		app.waitFor(() -> backups.list() != null && backups.list().length > 0);
	}

	@Test
	public void i_endOfDayAfterADayIsPickedPrintsTheZReport() throws Exception {
		start();
		steps("Burger Cash £20 OK OK wait Reports fromBtn OK");
		PRINTED.delete();
		steps("eodbtn OK wait");
		if (app.texts().contains("OK")) // fa_'s held check is still open: the day is closed all the same
			steps("OK wait");
		String out = printed();
		assertTrue(out, out.matches("(?s).*Z-No\\.:.*Gross Sales +9\\.95.*"));
	}

	@Test
	public void j_aHeldChecksItemIsTakenOffTheStockOnceOverTwoDays() throws Exception {
		start();
		// a held check's Burger stays open over two ends of day of an HK2 terminal
		steps("set:POS=HK2 Burger Functions Hold wait Prev");
		int[] closes = new int[2];
		for (int day = 0; day < 2; day++) {
			if (day > 0)
				start();
			steps("Z_Report OK wait");
			if (app.texts().contains("OK"))
				steps("OK wait");
			app.waitFor(() -> Launcher.log().contains("EODRESET DONE"));
			closes[day] = StockStatusReport.stockMaps.get(104L).closeQty;
		}
		steps("set:POS=");
		assertEquals(closes[0], closes[1]);
	}
}
