/*
 * Rings up a promotion, an area price level and scale-weighed items on the order screen, then
 * checks the order the code built. Each test starts from a signed-in order screen with no current
 * order, an empty quantity and size prefix, and no cached managers. resetStatics runs both before
 * sign-in and after each test. It nulls the singletons that read their settings once, unregisters
 * the old ScaleManager from the EventBus, and empties the attached serial ports, so no state leaks
 * from one test to the next. Tests turn features on through setting(), or attach a scale with
 * ScaleStandIn.attach before tapping.
 */
package me.torvilix.epos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import me.torvilix.epos.area.AreaConfig;
import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.SizeItemFunction;
import me.torvilix.epos.hardware.scale.ScaleManager;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.standin.ScaleStandIn;

/**
 * The order screen's promotion (Soup Deal: Soup and Cola for 5.00), area level (area 2 "Terrace"
 * at price level 2) and scale item (Cheese at 8.00 a kg) as a cashier rings them up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class OrderPromoAreaScaleTest {
	final Launcher app = new Launcher();

	@Before
	public void signIn() throws Exception {
		// Called here as well as in @After, so a test starts clean even if an earlier class left
		// these statics set.
		resetStatics();
		ePOSApplication.setCurrentOrder(null);
		ePOSApplication.selectedPositions.clear();
		ePOSApplication.qty = "";
		SizeItemFunction.PREFIX = "";
		app.signIn(p -> {});
	}

	/** the managers that read their settings once: a new process makes them again */
	@After
	public void resetStatics() throws Exception {
		for (Class<?> c : new Class<?>[] { PromotionManager.class, AreaManager.class }) {
			// PromotionManager keeps its singleton in a field named me, AreaManager in one named
			// instance; both are private, so they are reached by reflection.
			java.lang.reflect.Field f = c.getDeclaredField(c == PromotionManager.class ? "me" : "instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		AreaConfig.currentArea = null;
		ePOSApplication.PRICE_LEVEL = 0;
		// The old ScaleManager is unregistered before the reference is dropped; otherwise it would
		// keep receiving EventBus events alongside the next test's instance.
		if (ScaleManager.instance != null)
			EventBus.getDefault().unregister(ScaleManager.instance);
		ScaleManager.instance = null;
		// Clears the ports attached by earlier tests, so each test's ScaleStandIn.attach is the
		// only scale present.
		android_serialport_api.SerialPort.ATTACHED.clear();
	}

	void tap(String steps) throws Exception {
		app.steps(steps);
	}

	// Writes the flag as true and then reloads the settings, because the app only sees preference
	// changes through loadSettings.
	void setting(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.current());
		prefs.edit().putBoolean(key, true).commit();
		ePOSApplication.loadSettings(prefs);
	}

	static Order order() {
		return ePOSApplication.getCurrentOrder();
	}

	@Test
	public void promotionPricesSoupAndColaAsTheDealOnlyWhenBothAreThere() throws Exception {
		setting("HAVEP");
		tap("Soup Soup");
		// two soups do not make the deal: 9.00, VAT included
		assertEquals(2, order().orderitems.size());
		assertEquals(9.0, order().getTotal(), 0.001);
		tap("Cola");
		List<Orderitem> items = order().orderitems;
		// The deal row is the one with PROMOTION_MAIN status; it is found by status rather than by
		// position.
		Orderitem deal = items.stream().filter(oi -> oi.checkStatus(Orderitem.PROMOTION_MAIN)).findFirst().get();
		assertEquals(118L, deal.itemID.longValue());
		// Soup and Cola become child rows, each with its parent_index equal to the deal's
		// itemIndex.
		assertEquals(2, items.stream().filter(oi -> oi.parent_index.equals(deal.itemIndex)).count());
		// one soup at 4.50, the deal at 5.00
		assertEquals(9.5, order().getTotal(), 0.001);
	}

	@Test
	public void areaTwoTakesItsPriceLevel() throws Exception {
		setting("ORDERTYPECONTROL");
		// ORDERTYPECONTROL is turned on first, before the Area_2 function is tapped.
		tap("Functions Area_2 Tea");
		assertTrue(Launcher.log().contains("Service Area Set To Terrace"));
		assertEquals(2, order().areaID);
		// At area 2's price level, Tea rings up at 2.50.
		assertEquals(2.5, order().orderitems.get(0).price, 0.001);
	}

	@Test
	public void scaleItemIsPricedByItsWeight() throws Exception {
		ScaleStandIn.attach("/dev/ttyS1", 0.5);
		tap("Functions Cheese wait");
		// The weight read from the scale is shown before the item is accepted with OK.
		assertTrue(app.texts().toString(), app.texts().toString().contains("Weight: 0.5 kg"));
		tap("OK");
		Orderitem cheese = order().orderitems.get(0);
		assertEquals(0.5, cheese.weight, 0.0001);
		// Priced by weight: 0.5 kg × 8.00 a kg = 4.00.
		assertEquals(4.0, cheese.price, 0.001);
	}

	@Test
	public void twoScaleItemsRungUpInTurnAreEachPricedByTheirWeight() throws Exception {
		ScaleStandIn.attach("/dev/ttyS1", 0.5);
		// Each Cheese gets its own weighing, with its own wait and OK, so both rows are 0.5 × 8.00
		// = 4.00.
		tap("Functions Cheese Cheese wait OK wait OK");
		List<Orderitem> items = order().orderitems;
		assertEquals(2, items.size());
		assertEquals(4.0, items.get(0).price, 0.001);
		assertEquals(4.0, items.get(1).price, 0.001);
	}
}
