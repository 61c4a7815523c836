/*
 * Drives the order screen as a cashier would, through Launcher: space-separated tap sequences
 * press buttons on screen 1, its Functions page and the dialogs. The results are read back from
 * the current order in ePOSApplication, its saved rows through DAO, the launcher's log and the
 * texts on screen. signIn runs before every test and clears the static state that ePOSApplication,
 * SizeItemFunction and PiDisplayManager keep between tests, so each test starts from an empty
 * order. Tests run in name order.
 */
package me.torvilix.epos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.SizeItemFunction;
import me.torvilix.epos.launcher.Launcher;

/**
 * The order screen's jobs as a cashier does them: Ann (manager) signs in, taps the menu's buttons
 * (screen 1 and its Functions page), and the order the code computed is checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderScreenTest {
	// JUnit makes a new instance of the class for each test, so each test gets its own Launcher.
	final Launcher app = new Launcher();

	@Before
	public void signIn() throws Exception {
		// what a new process starts with: no order, no typed quantity or size, no last tap
		ePOSApplication.setCurrentOrder(null);
		ePOSApplication.selectedPositions.clear();
		ePOSApplication.qty = "";
		// Cleared so that a size picked in one test, as in c_sizeItemAndCombo, is not put in front
		// of an item in the next.
		SizeItemFunction.PREFIX = "";
		me.torvilix.epos.PiDisplayManager.instance = null;   // it reads the pole display type when made
		// The lambda edits no preferences, so the terminal signs in with its defaults.
		app.signIn(p -> {});
	}

	// One string holds several steps separated by spaces; Launcher.steps reads each one, including
	// forms such as "type:", "line:", "set:", "name" and "wait".
	void tap(String steps) throws Exception {
		app.steps(steps);
	}

	// Reads the current order on each call, so a test sees the new order after a split or a cancel
	// rather than one it captured earlier.
	static Order order() {
		return ePOSApplication.getCurrentOrder();
	}

	static List<Orderitem> items() {
		return order().orderitems;
	}

	@Test
	public void a_pagesAndPreviousScreen() throws Exception {
		tap("Functions");
		assertTrue(app.texts().contains("Refund All"));
		assertFalse(app.texts().contains("Burger"));
		tap("Prev");
		assertTrue(app.texts().contains("Burger"));
	}

	@Test
	public void b_quantityKeyThenPluWithTotalAndTax() throws Exception {
		// Qty_3 is on the Functions page, so Prev goes back to screen 1 before Cola; the typed
		// quantity applies to the next PLU.
		tap("Functions Qty_3 Prev Cola");
		assertEquals(1, items().size());
		assertEquals(3.0, items().get(0).qty, 0);
		// 3 x 2.20, the menu prices include VAT (the terminal's default)
		assertEquals(0, order().getTaxTotal(), 0.001);
		assertEquals(6.60, order().getTotal(), 0.001);
		assertTrue(app.texts().contains("Total 6.60  Tax 0.00"));
	}

	@Test
	public void c_sizeItemAndCombo() throws Exception {
		tap("Functions Large Prev Cola Functions Burger_Meal");
		assertEquals("Large Cola", items().get(0).name);
		assertEquals(2.9, items().get(0).price, 0.001);
		// the meal brings its set drink (PLU 108) along
		assertEquals(3, items().size());
		assertEquals(108L, items().get(2).itemID.longValue());
	}

	@Test
	public void d_barcodeRingsUpItsItem() throws Exception {
		ScreenShowActivity s = (ScreenShowActivity) app.current();
		// Calls the activity's barcode hook directly: the first code is a known item and the
		// second is not, so only one row is added.
		s.scanned("5012345678900");
		s.scanned("999");
		// settle lets the queued work from both scans finish before the order and the log are
		// checked.
		app.settle();
		assertEquals(1, items().size());
		assertEquals("Bananas", items().get(0).name);
		assertTrue(Launcher.log().contains("Item 999 Not Found!"));
	}

	@Test
	public void e_voidAsksForARowThenVoidsTheSelectedOne() throws Exception {
		tap("Burger Cola Void");
		// Void with no row selected only logs the prompt; "name" then selects the Burger row, so
		// the Cola is left.
		assertTrue(Launcher.log().contains("Please Select Item First!"));
		assertEquals(2, items().size());
		tap("name Void");
		assertEquals(1, items().size());
		assertEquals("Cola", items().get(0).name);
		assertEquals(1, order().voids.size());
	}

	@Test
	public void f_lastItemVoidAndVoidWithStockReason() throws Exception {
		// Last_Void removes the last rung line (Cola) without a selection, while Void_Stock needs
		// a selected row and only prompts.
		tap("Burger Cola Functions Last_Void Void_Stock");
		assertEquals(1, items().size());
		assertEquals("Burger", items().get(0).name);
		assertTrue(Launcher.log().contains("Please Select Item First!"));
		tap("name Void_Stock");
		assertEquals(0, items().size());
		assertEquals(2, order().voids.size());
	}

	@Test
	public void fa_voidStockAsksTheQuantityOfEachOfManyRows() throws Exception {
		// VOIDQTY: the function reads it as it registers, as on a start
		tap("set:VOIDQTY=true");
		me.torvilix.epos.function.FunctionManager fm = me.torvilix.epos.function.FunctionManager.getInstance();
		fm.getFunction(1901).register(fm);
		// one Cola less of the three: the six rows are bound again, more than the list keeps aside
		tap("Functions Qty_3 Prev Cola Soup Wings Burger Steak Salad Functions line:Cola line:Soup line:Wings line:Burger line:Steak line:Salad Void_Stock btnDeduct OK");
		assertEquals(1, items().size());
		assertEquals(1.0, items().get(0).qty, 0);
	}

	@Test
	public void fb_voidStockCancelledThenVoidsTheMergedRowWhole() throws Exception {
		tap("set:VOIDQTY=true");
		me.torvilix.epos.function.FunctionManager fm = me.torvilix.epos.function.FunctionManager.getInstance();
		fm.getFunction(1901).register(fm);
		// two held Burgers show as one row of 2: the quantity dialog cancelled, then taken as it is
		tap("Burger Burger Functions Hold wait line:Burger Void_Stock Cancel Void_Stock OK");
		assertEquals(0, items().size());
	}

	@Test
	public void g_discountsServiceChargeAndTaxToggle() throws Exception {
		// service charge on orders with no table or tab, a setting of the terminal
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app.current());
		// commit writes the values at once, and loadSettings makes ePOSApplication read them
		// before the next tap.
		prefs.edit().putBoolean("SCFASTTAB", true).putBoolean("USETAX", true).commit();
		ePOSApplication.loadSettings(prefs);
		tap("Burger Functions name Item_50%");
		assertEquals(-4.97, items().get(0).discAmount, 0.01);
		tap("10%_OFF Service");
		// Each of 10%_OFF and Service adds one financial line to the order.
		assertEquals(2, order().orderFinancials.size());
		double withSC = order().getTotal();
		tap("Serv_Chg_On/Off");
		assertTrue(order().getTotal() < withSC);
		// With the service charge switched off the total falls, and the tax stays above zero
		// because USETAX is on.
		assertTrue(order().getTaxTotal() > 0); // USETAX: VAT added on top
		tap("Tax_Off");
		assertEquals(0, order().getTaxTotal(), 0.001);
	}

	@Test
	public void h_holdSendAsksForTheTableThenSaves() throws Exception {
		tap("Pizza Hold_Send OK");
		// Hold_Send on an order with no table opens the number pad and asks for one; typing 1 then
		// 2 gives table "12".
		assertTrue(app.current() instanceof QtyActivity);
		assertTrue(Launcher.log().contains("Please input table number"));
		tap("1 2 OK wait");
		assertTrue(app.current() instanceof ScreenShowActivity);
		// The order is looked up in the database by its table, which proves it was saved under the
		// same id.
		Order saved = (Order) DAO.getInstance().getDao(Order.class).queryBuilder().where().eq("tableid", "12").queryForFirst();
		assertEquals(order().id, saved.id);
		assertEquals("12", order().tableID);
	}

	@Test
	public void i_cancelClosesTheOrderAtZero() throws Exception {
		tap("Burger Cancel wait");
		// Cancel voids the only line and closes the order, which then totals 0.00.
		assertTrue(order().isClosed);
		assertEquals(1, order().voids.size());
		// the screen shows the cancelled order, not the line before it
		assertTrue(app.texts().toString(), app.texts().contains("Total 0.00  Tax 0.00"));
	}

	@Test
	public void k_refundRingsUpANegativeLine() throws Exception {
		tap("Functions Refund Prev Cola");
		assertEquals(-1.0, items().get(0).qty, 0);
		// One Cola at 2.20 rung as a refund gives quantity -1 and a total of -2.20.
		assertEquals(-2.20, order().getTotal(), 0.001);
	}

	@Test
	public void j_priceCheck() throws Exception {
		tap("Functions Price_Check type:5012345678900 Search");
		// The barcode that rang up Bananas in d_barcodeRingsUpItsItem finds the same item here,
		// shown with its price.
		assertTrue(app.texts().toString(), app.texts().toString().contains("Bananas  2.00"));
	}

	@Test
	public void l_priceLevelTwoPricesNewItemsThenBackToOne() throws Exception {
		// At level 2 Tea is 2.50 and the meal's main row is 13.00.
		tap("Functions Price_Level_2 Tea Burger_Meal");
		assertEquals(2.5, items().get(0).price, 0.001);
		assertEquals(13.0, items().get(1).price, 0.001);
		tap("Price_Level_1 Tea");
		// The meal took rows 1 and 2, so the Tea rung after Price_Level_1 is row 3, back at 2.00.
		assertEquals(2.0, items().get(3).price, 0.001);
	}

	@Test
	public void m_refundAllAndExchange() throws Exception {
		tap("Burger Cola Functions Refund_All");
		// Refund_All turns every row already on the order into a negative line.
		assertEquals(-1.0, items().get(0).qty, 0);
		assertEquals(-1.0, items().get(1).qty, 0);
		assertTrue(order().getTotal() < 0);
	}

	@Test
	public void n_exchangeTakesTheReturnThenTheReplacement() throws Exception {
		tap("Functions Exchange Prev Cola");
		assertTrue(Launcher.log().contains("Please Scan Return Items!"));
		assertTrue(Launcher.log().contains("Please Scan Replacement Item"));
		// The Cola scanned during the exchange is taken as the return, so it goes on at -1.
		assertEquals(-1.0, items().get(0).qty, 0);
	}

	@Test
	public void o_priceOverwriteOfTheSelectedRow() throws Exception {
		tap("Burger Functions Price_Change");
		assertTrue(Launcher.log().contains("Please Select Item First!"));
		// The typed 500 becomes a price of 5.00; the first Price_Change, with no row selected,
		// only prompted.
		tap("name Price_Change type:500 OK OK");
		assertEquals(5.0, items().get(0).price, 0.001);
	}

	@Test
	public void oa_priceOverwriteOfAZeroPricedRowKeepsItASale() throws Exception {
		// Confirming with nothing typed sets the price to 0.00, and the row can still be repriced
		// afterwards.
		tap("Burger Functions name Price_Change OK OK");
		assertEquals(0.0, items().get(0).price, 0.001);
		tap("name Price_Change type:500 OK OK");
		assertEquals(5.0, items().get(0).price, 0.001);
	}

	@Test
	public void p_productSearchAddsThePickedItem() throws Exception {
		tap("Functions Search type:Fish");
		// Takes the first search result straight from the list's adapter and clicks its name view
		// to pick it.
		android.widget.ListView lv = (android.widget.ListView) app.current().findViewById(me.torvilix.epos.R.id.searchlist);
		android.view.View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(me.torvilix.epos.R.id.name).performClick();
		app.settle();
		assertEquals("Fish and Chips", items().get(0).name);
		// back on the order screen, which shows the added item's total
		assertTrue(app.texts().toString(), app.texts().toString().contains("Total " + ePOSApplication.currency.getDF().format(order().getTotal())));
	}

	@Test
	public void q_holdSavesTheOrderAndCloseWantsItPaid() throws Exception {
		tap("Functions Hold");
		// Hold refuses an empty order, and Close refuses an order that has not been paid.
		assertTrue(Launcher.log().contains("Hold Empty Check Not Allowed!"));
		tap("Prev Burger Functions Close");
		assertTrue(Launcher.log().contains("Order Is Not Balanced!"));
		tap("Hold wait");
		// Reads the held order back from the database by id to check that it was stored open.
		Order saved = (Order) DAO.getInstance().getDao(Order.class).queryForId(order().id);
		assertFalse(saved.isClosed);
	}

	@Test
	public void r_coversAndAutoMenu() throws Exception {
		// Kept as it is (it may be null), so an empty count can be compared against it.
		Long none = order().guests;
		tap("Functions Covers Ok");
		// an empty count leaves the covers as they were
		assertEquals(none, order().guests);
		tap("Covers type:4 Ok");
		assertEquals(4L, order().guests.longValue());
		tap("Auto_Menu");
		ScreenShowActivity s = (ScreenShowActivity) app.current();
		// Auto_Menu makes the auto-menu panel visible, with its groups such as Drinks.
		assertEquals(android.view.View.VISIBLE, s.vAutoMenu.getVisibility());
		assertTrue(app.texts().contains("Drinks"));
	}

	@Test
	public void s_modifierFromTheAutoMenuNeedsAMainItem() throws Exception {
		tap("Functions Auto_Menu Extras Extra_Cheese");
		// A modifier tapped before any main item is refused, and nothing is added.
		assertTrue(Launcher.log().contains("Order Main item first"));
		tap("Mains Pizza Extra_Cheese btnDone");
		assertEquals(2, items().size());
		Orderitem mod = items().get(1);
		assertEquals(1L, mod.modifierLevel.longValue());
		assertEquals(items().get(0).itemIndex, mod.parent_index);
		// The modifier is level 1 and is tied to the Pizza row through parent_index.
		assertEquals(9.30, order().getTotal(), 0.001);
	}

	@Test
	public void t_repeatCopiesTheSelectedItemWithItsModifier() throws Exception {
		tap("Functions Repeat");
		assertTrue(Launcher.log().contains("Please Select Item First!"));
		tap("Auto_Menu Mains Pizza Extra_Cheese btnDone name Repeat");
		// Repeat copies the selected Pizza together with its modifier: two new rows, and the total
		// doubles from 9.30 to 18.60.
		assertEquals(4, items().size());
		Orderitem copy = items().get(2), mod = items().get(3);
		assertEquals("Pizza", copy.name);
		assertTrue(copy.isNewItem);
		// The copied modifier points at the copy, not at the original Pizza.
		assertEquals(copy.itemIndex, mod.parent_index);
		assertEquals(18.60, order().getTotal(), 0.001);
	}

	@Test
	public void u_toggleComboAndToggleReceipt() throws Exception {
		tap("Functions COMBO_ON Burger_Meal");
		// The button labelled COMBO_ON switches combos so the meal rung after it has no
		// STATUS_COMBO_MAIN row; after COMBO_OFF the next meal's first row, at index 2, does.
		assertFalse(items().get(0).checkStatus(Orderitem.STATUS_COMBO_MAIN));
		tap("COMBO_OFF Burger_Meal");
		assertTrue(items().get(2).checkStatus(Orderitem.STATUS_COMBO_MAIN));
		tap("RECEIPT_ON");
		assertTrue(app.texts().contains("RECEIPT OFF"));
		// Signing in again reloads the settings, so both flags must have been stored, not just
		// held in memory.
		app.signIn(p -> {}); // kept over a restart
		assertFalse(ePOSApplication.recieptOn);
		assertTrue(ePOSApplication.HAVE_COMBO);
	}

	@Test
	public void v_changeModifierOfTheSelectedLine() throws Exception {
		tap("Functions Change_Mod");
		assertTrue(Launcher.log().contains("Please Select Item First!"));
		tap("Auto_Menu Mains Pizza Extra_Cheese btnDone ~*_1_Extra Change_Mod Olives");
		assertEquals(2, items().size());
		assertEquals("Olives", items().get(1).name);
		assertEquals(items().get(0).itemIndex, items().get(1).parent_index);
	}

	@Test
	public void w_selectNewDateIsTheOrdersDate() throws Exception {
		tap("Burger Functions Select_Date Cancel");
		// Cancelling the date picker leaves the remark unset; OK stores the date as yyyy-MM-dd.
		assertEquals(null, order().remark);
		tap("Select_Date OK");
		assertTrue(order().remark, order().remark.matches("\\d{4}-\\d{2}-\\d{2}"));
	}

	@Test
	public void x_openBackOfficeSites() throws Exception {
		tap("Functions More Open_WBO_1 Open_WBO_2");
		// Both back-office buttons on the More page open a VIEW intent whose host starts with
		// WBO_SITE_NAME, and the launcher logs each one.
		String site = "opened outside the app: android.intent.action.VIEW https://" + ePOSApplication.WBO_SITE_NAME;
		assertTrue(Launcher.log().contains(site + ".backoffice.example\n"));
		assertTrue(Launcher.log().contains(site + ".m.backoffice.example\n"));
	}

	@Test
	public void u_splitByItemMovesTheSelectedItemToTheTappedCheck() throws Exception {
		// The order is held first so that it is saved, then split into two checks from the Staff
		// page.
		tap("Burger Cola Functions Hold wait Prev Staff Split_Guest type:2 OK");
		Long first = order().id;
		// the order screen lists the two checks; the first row (half the Burger) goes to the second
		tap("name 2");
		assertTrue(app.texts().contains("0.5 Burger"));
		tap("OK");
		// After OK the screen moves to the other check, so the current order id changes.
		app.waitFor(() -> !first.equals(order().id));
		// Only one saved row is still on the first check after the move.
		assertEquals(1, DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", first).size());
		assertTrue(app.texts().toString().contains("Total " + ePOSApplication.currency.getDF().format(order().getTotal())));
		tap("Cola orderid");
		// A new, unsent Cola blocks the tap on orderid, which only prompts.
		assertTrue(Launcher.log().contains("Please Send New Items First!"));
	}

	@Test
	public void ua_splitByItemOfManyRowsMovesWhatEachRowSays() throws Exception {
		tap("Functions Qty_3 Prev Cola Soup Wings Burger Steak Salad Functions Hold wait Prev Staff Split_Guest type:2 OK");
		Long first = order().id;
		// the six rows to the second check but none of the Cola: the rows are bound again, more than the list keeps aside
		tap("line:Cola line:Soup line:Wings line:Burger line:Steak line:Salad 2 btnDeduct OK");
		app.waitFor(() -> !first.equals(order().id));
		List<Orderitem> left = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", first);
		// Only the Cola row is left on the first check, so the other five rows all moved.
		assertEquals(1, left.size());
		assertEquals("Cola", left.get(0).name);
	}

	@Test
	public void v_customerScreenShowsItemsChargesAndTenders() throws Exception {
		// Cleared again so the display is made afresh and reads the DUAL pole-display type set in
		// this sign-in.
		me.torvilix.epos.PiDisplayManager.instance = null;
		app.signIn(p -> p.putString("POLEDISPLAYTYPE", "DUAL").putBoolean("SCFASTTAB", true));
		tap("Burger Functions Service Prev 5 0 0 Cash");
		app.waitFor(() -> app.customerTexts().contains("Cash"));
		List<String> shown = app.customerTexts();
		// The customer screen shows the item, the service-charge line and the 5.00 tender typed
		// before Cash.
		assertTrue(shown.toString(), shown.contains("Burger") && shown.contains("Service 10% 10.0%") && shown.contains("5.00"));
	}
}
