package me.torvilix.epos.connect.fortress;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.MediaTypeHKFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.FortressStandIn;

/**
 * J29 (Fortress): the scan function (20400) asks the Fortress till API for a card's balance and
 * vouchers; an unknown card is refused with the service's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class FortressJobsTest {
	final Launcher app = new Launcher();
	/** one stand-in for the class: the app's Fortress client is made once, at its first use */
	static FortressStandIn fortress;

	@AfterClass
	public static void stop() {
		fortress.stop();
	}

	void scan(String code, String... items) throws Exception {
		if (fortress == null) {
			fortress = new FortressStandIn(new java.io.File("target/fortress")).start();
			fortress.addCard("CARD123456", 2500, "FREECOFFEE=2100");
			Launcher.trust(fortress.keys(), "127.0.0.1");   // its certificate (HTTPS)
		}
		app.signIn(p -> p.putString("FTSERVERIP", fortress.address()).putString("FTUSER", "till").putString("FTPASSWORD", "pw").putBoolean("FASTFOOD", true));
		for (String s : items)
			app.step(s);
		FunctionManager.getInstance().getFunction(20400).execute(null, null);
		app.settle();
		app.step("type:" + code);
		app.step("OK");
	}

	/**
	 * The card's voucher (product code 2100, 100% off) goes on the dearest voucher item, the Hot
	 * Dog; the sale's close (fast food: the close event) redeems it, and a second redeem of it is
	 * refused as used, which the till shows.
	 */
	@Test
	public void aVoucherIsRedeemedInASale() throws Exception {
		scan("CARD123456", "Burger", "Functions", "Hot Dog");
		Order order = ePOSApplication.getCurrentOrder();
		app.waitFor(() -> order.orderitems.stream().anyMatch(oi -> oi.discID == 2100));
		Orderitem hotDog = order.orderitems.stream().filter(oi -> oi.discID == 2100).findFirst().get();
		assertEquals("Hot Dog", hotDog.name);
		assertEquals(-4.0, hotDog.discAmount, 0.001);
		assertEquals(9.95, order.getTotal(), 0.001);   // the Burger, the Hot Dog free
		OrderTender cash = new OrderTender();
		cash.payID = 1L;
		cash.name = "Cash";
		cash.isTender = true;
		cash.total = 9.95;
		order.orderTenders.add(cash);
		new MediaTypeHKFunction().closeAndSave();
		app.waitFor(() -> fortress.cards.get("CARD123456").vouchers.get("FREECOFFEE"));
		FortressManagerC1.getInstance().checkVoucherUsed(order);
		app.waitFor(() -> Launcher.log().contains("Alerter: Voucher already used"));
	}

	@Test
	public void anUnknownCardIsRefused() throws Exception {
		scan("NOSUCHCARD");
		app.waitFor(() -> Launcher.log().contains("Card not found"));
	}
}
