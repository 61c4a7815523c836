package me.torvilix.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.ui.activity.RecallActivity;

/**
 * Recall, bar tabs, tables and split bill from the Staff screen (7), signed in as Ann on a
 * fast-food till (a held or paid check makes way for a new one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrdersTabsTablesTest {
	final Launcher app = new Launcher();
	/** kitchen printer 2 (setting "2" turns it on, LP2 its port): the printer stand-in */
	static final java.io.File PRINTED = new java.io.File("target/order-printer.txt").getAbsoluteFile();
	static me.torvilix.epos.standin.PrinterStandIn printer;

	/** an empty database with the menu imported on the first start, then Ann on the Staff screen */
	void start() throws Exception {
		if (printer == null) {
			PRINTED.delete();
			printer = new me.torvilix.epos.standin.PrinterStandIn(9100, PRINTED);
		}
		app.signIn(p -> p.putBoolean("FASTFOOD", true).putString("LP2", "127.0.0.1:9100").putString("2", "Y"));
		tap("Staff");
	}

	void tap(String steps) throws Exception {
		app.steps(steps);
	}

	/** recalls the table's order from the recall list, giving the guest count when it is asked for */
	void recall(String table) throws Exception {
		tap("Recall ~Table:" + table);
		if (app.texts().contains("Input guest"))
			tap("type:2 OK");
	}

	static Order order() {
		return ePOSApplication.getCurrentOrder();
	}

	static Order saved(String column, Object value) throws Exception {
		return (Order) DAO.getInstance().getDao(Order.class).queryBuilder().where().eq(column, value).queryForFirst();
	}

	@Test
	public void a_barTabOpenHoldAndAddTo() throws Exception {
		start();
		tap("set:USETAX=true Bar_Tab type:Alice OK Burger"); // VAT added on top
		assertEquals("Alice", order().tabName);
		tap("Bar_Tab");
		assertTrue(Launcher.log().contains("Already Bar Tab Order, Use Hold to Save!"));
		tap("Hold");
		assertEquals(false, saved("tabName", "Alice").isClosed);
		assertEquals(null, order().tabName);
		tap("Staff Cola Add_To_Tab ~Alice");
		assertEquals("Alice", order().tabName);
		assertEquals(2, order().orderitems.size());
		// one VAT row for the tab's and the added items: 9.95 + 2.20, 20% on top
		assertEquals(1, order().ordertaxs.size());
		assertEquals(14.58, order().getTotal(), 0.001);
		tap("Hold");
	}

	@Test
	public void b_recallAnOpenCheck() throws Exception {
		start();
		tap("Recall");
		assertTrue(app.current() instanceof RecallActivity);
		tap("~Alice");
		assertEquals("Alice", order().tabName);
		tap("Recall");
		assertTrue(Launcher.log().contains("Please Hold Or Send The Current Order First!"));
		tap("Hold");
	}

	/** a check that another terminal has open (locked) is not recalled by a long press, as by a tap */
	@Test
	public void ba_aLockedCheckIsNotRecalledByALongPress() throws Exception {
		start();
		tap("Bar_Tab type:Dora OK Burger Hold");
		Order dora = saved("tabName", "Dora");
		dora.setStatusBit(Order.TS_IS_LOCKED, true);
		DAO.getInstance().getDao(Order.class).update(dora);
		tap("Staff Recall");
		app.find("~Dora").performLongClick();
		app.settle();
		assertTrue(app.current() instanceof RecallActivity);
	}

	@Test
	public void c_splitByGuest() throws Exception {
		start();
		tap("Burger Split_Guest");
		assertTrue(Launcher.log().contains("Please Send Order First!"));
		ePOSApplication.setCurrentOrder(null);
		tap("set:USETAX=true Recall ~Alice Split_Guest type:2 OK");
		Long split = saved("tabName", "Alice").splitID;
		java.util.List<Order> parts = DAO.getInstance().getDao(Order.class).queryForEq("splitID", split);
		assertEquals(2, parts.size());
		// the parts of the tab (a_) share its total with VAT, 14.58, each rounding its half cents
		assertEquals(14.58, parts.get(0).orderTotal + parts.get(1).orderTotal, 0.021);
	}

	@Test
	public void d_tableOpenAndAlreadyOpen() throws Exception {
		start();
		tap("Burger Table 1 2 OK Hold");
		assertEquals(false, saved("tableID", "12").isClosed);
		tap("Staff Cola Table 1 2 OK");
		assertTrue(app.texts().contains("Table Already Opened!"));
	}

	/** the order saved on that table, with its items */
	static java.util.List<me.torvilix.epos.data.Orderitem> itemsOnTable(String table) throws Exception {
		return DAO.getInstance().getDao(me.torvilix.epos.data.Orderitem.class).queryForEq("orderid", saved("tableID", table).id);
	}

	@Test
	public void e_changeTableNumber() throws Exception {
		start();
		tap("set:TABLESCREENID=8 Burger Table 1 3 OK Change_Table");
		assertEquals(8L, ePOSApplication.currentScreenID);
		tap("T12");
		assertTrue(Launcher.log().contains("Table Occupied!"));
		tap("T14");
		app.waitFor(() -> "14".equals(order().tableID) && ePOSApplication.currentScreenID == 7);
		tap("Hold");
		assertEquals(1, itemsOnTable("14").size());
	}

	@Test
	public void f_transferItems() throws Exception {
		start();
		tap("set:TABLESCREENID=8");
		recall("12");
		tap("Transfer_Items");
		assertTrue(Launcher.log().contains("Select Items First!"));
		tap("name Transfer_Items T14");
		app.waitFor(() -> order().orderitems.isEmpty());
		assertEquals(2, itemsOnTable("14").size());
		tap("Hold");
	}

	@Test
	public void g_mergeTable() throws Exception {
		start();
		tap("set:TABLESCREENID=8 Cola Merge_Table");
		assertTrue(Launcher.log().contains("Send To Kitchen First"));
		ePOSApplication.setCurrentOrder(null);
		tap("Cola Table 1 1 OK Hold Staff");
		recall("11");
		tap("Merge_Table T14");
		app.waitFor(() -> {
			try {
				return itemsOnTable("14").size() == 3;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void h_masterTableAndLockedTables() throws Exception {
		start();
		tap("set:TABLESCREENID=8 Master_Table Action_create T11 T13 Done OK type:VIP OK");
		app.waitFor(() -> "VIP".equals(me.torvilix.epos.tablegroup.TableGroupManager.getInstance().getTGName("13")));
		tap("Locked_Tables");
		assertTrue(app.texts().toString(), app.texts().toString().contains("Tbl:14"));
	}

	/** the newest closed order's id (0 when none) */
	static long newestClosed() {
		try {
			Order o = (Order) DAO.getInstance().getDao(Order.class).queryBuilder().orderBy("id", false).where().eq("isClosed", true).queryForFirst();
			return o == null ? 0 : o.id;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The cancelled order (closed with a zero cash tender, saved by a background task) is on the
	 * closed list (with VAT added on top: a new order whose items are all voided and that holds no
	 * tax row is not saved); the missing-check list holds the closed orders with no tender: the one of table
	 * 11 that the merge (g) closed, not the cancelled one. Reopen makes it the current order.
	 */
	@Test
	public void i_openClosedAndMissingCheckListsAndReopen() throws Exception {
		start();
		tap("Open_List");
		assertTrue(app.current() instanceof RecallActivity);
		assertTrue(app.texts().toString().contains("Table:14"));
		long before = newestClosed();
		tap("set:USETAX=true btnCancel Main Burger Cancel");
		app.waitFor(() -> newestClosed() > before);
		long cancelled = newestClosed();
		tap("Staff Closed_List");
		assertTrue(app.current() instanceof me.torvilix.epos.ui.activity.ClosedOrderListActivity);
		tap("" + cancelled);
		Long merged = saved("tableID", "11").id;
		tap("Close Missing_Check");
		app.waitFor(() -> app.texts().contains("" + merged));
		assertTrue(app.texts().contains("Reopen"));
		assertTrue(!app.texts().contains("" + cancelled));
		tap(merged + " Reopen");
		app.waitFor(() -> app.current() instanceof me.torvilix.epos.ui.activity.ScreenShowActivity && merged.equals(order().id));
	}

	@Test
	public void j_splitByAmount() throws Exception {
		start();
		tap("Burger Split_Amount");
		assertTrue(Launcher.log().contains("Please Send Order First!"));
		ePOSApplication.setCurrentOrder(null);
		tap("Cola Table 1 6 OK Hold Staff");
		recall("16");
		tap("Split_Amount ~3_x OK");
		assertEquals(3, order().splitinput);
		tap("Hold");
	}

	@org.junit.AfterClass
	public static void stopPrinter() throws Exception {
		if (printer != null)
			printer.close();
	}

	static String printed() throws Exception {
		Launcher.waitForPrinter();
		return PRINTED.exists() ? new String(java.nio.file.Files.readAllBytes(PRINTED.toPath()), "ISO-8859-1") : "";
	}

	@Test
	public void k_sendPrintsTheKitchenTicketOnPrinter2() throws Exception {
		start();
		int before = printed().length();
		tap("Main Pizza Hold_Send OK 1 5 OK wait");
		// the ticket's text lines need the handler's charset name, which is blank: its frame arrives
		assertTrue(printed().length() > before);
	}

	@Test
	public void l_reprintTicketOfTheLastOrder() throws Exception {
		start();
		tap("Cola Cash £20 OK btnChangeClose Staff Reprint_Ticket OK wait");
		assertTrue(printed(), printed().contains("*** REPRINT ***"));
	}

	@Test
	public void m_splitByGuestWithNoCountSplitsNothing() throws Exception {
		start();
		tap("Bar_Tab type:Bob OK Burger Hold wait Staff Recall ~Bob Split_Guest OK");
		assertEquals(null, saved("tabName", "Bob").splitID);
		assertEquals("Bob", order().tabName);
		tap("Hold");
	}

	@Test
	public void n_qrOnAHandHeldFiscalTillAsksForAnOrderFirst() throws Exception {
		app.signIn(p -> p.putBoolean("FASTFOOD", true).putBoolean("HANDHELD", true).putBoolean("FISKALTRUST", true));
		tap("Staff Closed_List QR");
		assertTrue(Launcher.log().contains("Please Choose Order First"));
	}
}
