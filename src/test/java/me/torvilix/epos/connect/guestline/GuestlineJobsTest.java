package me.torvilix.epos.connect.guestline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.GuestlineStandIn;

/**
 * E16: a Burger is posted to room 12 through the Room medium (service type 4) as the media
 * button's function hands it to its handler; an unknown room is refused with the code's message;
 * a Z read marks the orders that it counted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class GuestlineJobsTest {
	final Launcher app = new Launcher();
	/** one stand-in for the class: the app's Guestline client is made once, at its first call */
	static GuestlineStandIn pms;

	@AfterClass
	public static void stop() {
		pms.close();
	}

	void startAndPay(String roomNo) throws Exception {
		if (pms == null) {
			pms = new GuestlineStandIn("SITE1", "POS", "pw");
			pms.addBooking("12", "BK100", "Mr Smith", "F1001");
		}
		app.signIn(p -> p.putString("GLURL", "http://127.0.0.1:" + pms.port() + "/").putString("GLSITEID", "SITE1")
				.putString("GLOPERATOR", "POS").putString("GLPASSWORD", "pw"));
		app.step("Burger");
		app.step("Room");
		app.step("Room No.");
		app.step("type:" + roomNo);
		app.step("OK");
	}

	@Test
	public void aBookingIsFoundAndTheBillPostedToTheRoom() throws Exception {
		startAndPay("12");
		Order order = ePOSApplication.getCurrentOrder();
		// The guest choice comes as a dialog titled "Please Select Guest", once the booking for
		// room 12 is found.
		app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
				&& "Please Select Guest".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
		MaterialDialog guests = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(guests.getItems().get(0).toString().contains("FolioID  : F1001"));
		// Tapping the first row picks folio F1001.
		guests.getRecyclerView().getChildAt(0).performClick();
		// The posting and the order's save finish in background work, so the test waits for both.
		app.waitFor(() -> order.id != null && pms.postings.containsKey("F1001"));
		assertEquals(9.95, pms.postings.get("F1001"), 0.001);
		Order saved = (Order) DAO.getInstance().getDao(Order.class).queryForId(order.id);
		assertTrue(saved.isClosed);
		// The tender's sn carries the room and the folio, with a trailing space.
		assertEquals("Room:12 FolioID:F1001 ", order.orderTenders.get(0).sn);
	}

	@Test
	public void anUnknownRoomIsRefused() throws Exception {
		double before = pms == null ? 0 : pms.postings.getOrDefault("F1001", 0.0);
		startAndPay("99");
		app.waitFor(() -> Launcher.log().contains("Room 99 Not Found!"));
		// An unchanged total shows that nothing went to the folio for room 99.
		assertEquals(before, pms.postings.getOrDefault("F1001", 0.0), 0.001);
	}

	@Test
	public void aZReadMarksOnlyTheOrdersItCounted() throws Exception {
		startAndPay("99");
		app.waitFor(() -> Launcher.log().contains("Room 99 Not Found!"));
		com.j256.ormlite.dao.Dao<Order, Long> orders = DAO.getInstance().getDao(Order.class);
		app.steps("set:FASTFOOD=true Cash £20 OK btnChangeClose");
		// The highest id is the sale just closed.
		Order counted = orders.queryBuilder().orderBy("id", false).queryForFirst();
		GuestLineManager.getInstance().buildZRead(java.util.Arrays.asList("PLU"), java.util.Arrays.asList("Cash"));
		// a sale closed while the Z read is posted is left for the next Z read
		app.steps("Cola Cash £20 OK btnChangeClose");
		Order later = orders.queryBuilder().orderBy("id", false).queryForFirst();
		// zDone runs after the later sale, so only orders that buildZRead counted get the status
		// bit.
		GuestLineManager.getInstance().zDone();
		assertTrue(orders.queryForId(counted.id).getStatusBit(Order.STATUS_GUESTLINE_ZED));
		assertTrue(later.isClosed && !later.id.equals(counted.id));
		assertFalse(orders.queryForId(later.id).getStatusBit(Order.STATUS_GUESTLINE_ZED));
		// The setting stays in the shared preferences, so it is put back for the tests that
		// follow.
		app.steps("set:FASTFOOD=false");
	}
}
