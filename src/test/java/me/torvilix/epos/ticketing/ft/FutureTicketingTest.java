package me.torvilix.epos.ticketing.ft;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.FutureTicketingStandIn;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

/**
 * Future Ticketing: the Tickets button (function 7000) signs in with the account's key, shows the
 * events, an event's products are picked and the checkout posts them as an order; the tickets stay
 * on the POS order and count in its total; more tickets of a product than its stock are refused
 * and stay off the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class FutureTicketingTest {
	final Launcher app = new Launcher();

	@Test
	public void aCheckoutPostsTheTicketsAsAnOrder() throws Exception {
		app.signIn(p -> p.putString("FTKEY", "acme").putString("FTSECRET", "s3cret"));
		FutureTicketingStandIn ft = Launcher.futureTicketing("acme");
		for (String s : new String[] { "Functions", "Tickets" })
			app.step(s);
		app.waitFor(() -> app.current() instanceof FTActivity);
		for (String s : new String[] { "Cup Final", "~Adult", "~Adult", "~Child", "ftCheckout" })
			app.step(s);
		app.waitFor(() -> app.current() instanceof ScreenShowActivity && !ft.orders.isEmpty());
		assertEquals("50.00", ft.orders.get(0).get("total").getAsString());
		assertEquals(3, ft.orders.get(0).getAsJsonArray("user_order_detail").size());
		Order order = ePOSApplication.getCurrentOrder();
		assertEquals(3, order.ordertickets.size());
		assertEquals(50.0, order.getTotal(), 0.001);
		app.waitFor(() -> app.texts().contains("Total 50.00  Tax 0.00"));
		// a second checkout on the order posts only its own ticket, and the order holds each ticket once
		app.step("Tickets");
		app.waitFor(() -> app.current() instanceof FTActivity);
		for (String s : new String[] { "Cup Final", "~Adult", "ftCheckout" })
			app.step(s);
		app.waitFor(() -> ft.orders.size() == 2);
		assertEquals("20.00", ft.orders.get(1).get("total").getAsString());
		app.waitFor(() -> app.texts().contains("Total 70.00  Tax 0.00"));
		assertEquals(4, order.ordertickets.size());
		// one Child ticket is left: two more, one a line, are refused (the stock counts per product)
		app.step("Tickets");
		app.waitFor(() -> app.current() instanceof FTActivity);
		for (String s : new String[] { "Cup Final", "~Child", "~Child", "ftCheckout" })
			app.step(s);
		app.waitFor(() -> Launcher.log().contains("post result null"));
		assertEquals(2, ft.orders.size());
		// the refused tickets are not sold: the order keeps its four
		app.waitFor(() -> app.current() instanceof ScreenShowActivity);
		assertEquals(4, order.ordertickets.size());
	}
}
