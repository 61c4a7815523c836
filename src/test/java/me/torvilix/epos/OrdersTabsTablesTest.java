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

	/** an empty database with the menu imported on the first start, then Ann on the Staff screen */
	void start() throws Exception {
		app.signIn(p -> p.putBoolean("FASTFOOD", true));
		tap("Staff");
	}

	void tap(String steps) throws Exception {
		app.steps(steps);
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
		tap("Bar_Tab type:Alice OK Burger");
		assertEquals("Alice", order().tabName);
		tap("Bar_Tab");
		assertTrue(Launcher.log().contains("Already Bar Tab Order, Use Hold to Save!"));
		tap("Hold");
		assertEquals(false, saved("tabName", "Alice").isClosed);
		assertEquals(null, order().tabName);
		tap("Staff Cola Add_To_Tab ~Alice");
		assertEquals("Alice", order().tabName);
		assertEquals(2, order().orderitems.size());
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

	@Test
	public void c_splitByGuest() throws Exception {
		start();
		tap("Burger Split_Guest");
		assertTrue(Launcher.log().contains("Please Send Order First!"));
		ePOSApplication.setCurrentOrder(null);
		tap("Recall ~Alice Split_Guest type:2 OK");
		Long split = saved("tabName", "Alice").splitID;
		assertEquals(2, DAO.getInstance().getDao(Order.class).queryForEq("splitID", split).size());
	}

	@Test
	public void d_tableOpenAndAlreadyOpen() throws Exception {
		start();
		tap("Burger Table 1 2 OK Hold");
		assertEquals(false, saved("tableID", "12").isClosed);
		tap("Staff Cola Table 1 2 OK");
		assertTrue(app.texts().contains("Table Already Opened!"));
	}
}
