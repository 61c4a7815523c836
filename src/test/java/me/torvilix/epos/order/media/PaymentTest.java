package me.torvilix.epos.order.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.PrinterStandIn;
import me.torvilix.epos.ui.activity.SearchAccountActivity;

/**
 * Paying, paid in/out, no sale, account charge, printing and the customer display, tried through
 * the launcher as a user would: the menu's buttons, the pay dialog, the printer stand-in (LP1) and
 * a file standing for the customer display's serial port (POSMEDIAPORT).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
	static final File OUT = new File("target/payment-printer.txt").getAbsoluteFile();
	static final File POLE = new File(Launcher.SDCARD, "pole-display");
	static PrinterStandIn printer;
	final Launcher app = new Launcher();

	/** a fresh database with the menu, the receipt printer LP1 on the stand-in (HK handler, text mode), signed in */
	void start() throws Exception {
		if (printer == null) {
			new File(Launcher.SDCARD, "wellpos-menu.db").delete();
			new File(Launcher.SDCARD, "wellpos-sales.db").delete();
			OUT.delete();
			printer = new PrinterStandIn(0, OUT);
			Files.write(POLE.toPath(), new byte[0]);
		}
		app.start();
		if (DataSource.getUserByLoginCode("1234") == null)
			steps("wboInfo type:1 OK OK");
		steps("set:LP1=127.0.0.1:" + printer.getPort() + " set:PJOBH=HK set:LPHTML=false set:POSMEDIAPORT=" + POLE + " 1 2 3 4 ENTER");
	}

	void steps(String s) throws Exception {
		for (String step : s.split(" "))
			app.step(step.replace('_', ' '));
	}

	static String printed() throws Exception {
		Launcher.waitForPrinter();
		return printer.printed(StandardCharsets.ISO_8859_1);
	}

	@SuppressWarnings("unchecked")
	static List<OrderTender> tenders(Order o) throws Exception {
		return DAO.getInstance().getDao(OrderTender.class).queryForEq("orderid", o.id);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (printer != null)
			printer.close();
	}

	@Test
	public void a_cashWithChangeIsSavedAndPrinted() throws Exception {
		start();
		steps("Burger Cash £20 OK");
		assertTrue(app.texts().toString(), app.texts().contains("£ 8.06"));
		Order o = ePOSApplication.getCurrentOrder();
		steps("btnChangeClose");
		Order saved = (Order) DAO.getInstance().getDao(Order.class).queryForId(o.id);
		assertTrue(saved.isClosed);
		List<OrderTender> t = tenders(saved);
		assertEquals(2, t.size());
		assertEquals(20.0, t.get(0).total + t.get(1).total - Math.min(t.get(0).total, t.get(1).total), 0.001);
		assertEquals(-8.06, Math.min(t.get(0).total, t.get(1).total), 0.001);
		String p = printed();
		assertTrue(p, p.contains("Burger") && p.contains("20.00") && p.contains("Change"));
		// the customer display got the order
		assertTrue(new String(Files.readAllBytes(POLE.toPath())).contains("Burger"));
	}

	@Test
	public void b_twoMediaShortThenExact() throws Exception {
		start();
		steps("Soup Voucher type:500 OK");
		Order o = ePOSApplication.getCurrentOrder();
		assertEquals(0.4, o.getBalance(), 0.001); // 5.40 due, 5.00 tendered: short, the order stays open
		steps("Close_Order");
		assertTrue(Launcher.log().contains("Order Is Not Balanced!"));
		assertFalse(o.isClosed != null && o.isClosed);
		steps("Cash OK btnChangeClose"); // nothing typed: the exact balance
		List<OrderTender> t = tenders(o);
		assertEquals(2, t.size());
		assertEquals(5.40, t.get(0).total + t.get(1).total, 0.001);
	}

	@Test
	public void c_paidOutIsSavedPrintedAndNoSaleKicksTheDrawer() throws Exception {
		start();
		steps("Paid_Out type:12.50 OK type:Milk OK OK No_Sale");
		List<PayInOut> p = DAO.getInstance().getDao(PayInOut.class).queryForAll();
		assertEquals(1, p.size());
		assertEquals(12.5, p.get(0).total, 0.001);
		assertTrue(printed().contains("Milk"));
		assertTrue(Launcher.log().contains("KickDrawerHandler"));
	}

	@Test
	public void d_chargeToAnAccountFoundBySearch() throws Exception {
		start();
		steps("Steak Account");
		assertTrue(app.current() instanceof SearchAccountActivity);
		Order o = ePOSApplication.getCurrentOrder();
		steps("type:Smith Smith_Ltd");
		List<OrderTender> t = tenders(o);
		assertEquals("A100", t.get(0).sn);
		assertEquals(21.54, t.get(0).total, 0.001);
	}
}
