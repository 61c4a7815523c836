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

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.HtmlPrint;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.hardware.printing.printjobhandler.IPrintJobHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.ToPrintFCHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.ToPrintITHandler;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.CardTerminalStandIns;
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
			Files.write(OUT.toPath(), new byte[0]);
			printer = new PrinterStandIn(0, OUT);
			Files.write(POLE.toPath(), new byte[0]);
		}
		// a fast food terminal: a paid order makes way for a new one (a setting the app reads as it starts)
		app.signIn(p -> p.putBoolean("FASTFOOD", true).putString("LP1", "127.0.0.1:" + printer.getPort())
				.putString("LP2", "127.0.0.1:" + printer.getPort()).putString("PJOBH", "HK")
				.putBoolean("LPHTML", false).putString("POSMEDIAPORT", POLE.toString()));
	}

	void steps(String s) throws Exception {
		for (String step : s.split(" "))
			app.step(step.replace('_', ' '));
	}

	static String printed() throws Exception {
		Launcher.waitForPrinter();
		return printer.printed(StandardCharsets.ISO_8859_1);
	}

	/** what the printer stand-in got after that many bytes */
	static String since(long before) {
		try {
			return printer.printed(StandardCharsets.ISO_8859_1).substring((int) before);
		} catch (Exception e) {
			return "";
		}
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
		assertTrue(app.texts().toString(), app.texts().contains("£ 10.05"));
		Order o = ePOSApplication.getCurrentOrder();
		steps("btnChangeClose");
		Order saved = (Order) DAO.getInstance().getDao(Order.class).queryForId(o.id);
		assertTrue(saved.isClosed);
		List<OrderTender> t = tenders(saved);
		assertEquals(2, t.size());
		assertEquals(20.0, t.get(0).total + t.get(1).total - Math.min(t.get(0).total, t.get(1).total), 0.001);
		assertEquals(-10.05, Math.min(t.get(0).total, t.get(1).total), 0.001);
		// the HK receipt is the order's HTML drawn as a picture (ESC * bit image) for the printer
		assertTrue(printed().contains("\u001b*"));
		assertTrue(Launcher.log().contains("Burger</b></td><td class='f1 c3 right tf20'><b>$9.95"));
		assertTrue(Launcher.log().contains("<b>Change</b></td><td class='f1 c3 right tf30'><b>$-10.05"));
		// the receipt's sub total is the cash taken: the menu's prices include VAT
		assertTrue(Launcher.log().contains("<b>Sub Total: </b></td><td class='f1 c3 right tf30'><b>$9.95"));
		// the customer display got the order
		assertTrue(new String(Files.readAllBytes(POLE.toPath())).contains("Burger"));
	}

	@Test
	public void b_twoMediaShortThenExact() throws Exception {
		start();
		steps("Steak Voucher type:500 OK");
		Order o = ePOSApplication.getCurrentOrder();
		double due = o.getTotal();
		assertEquals(due - 5, o.getBalance(), 0.001); // 5.00 tendered: short, the order stays open
		steps("Close_Order");
		assertTrue(Launcher.log().contains("Order Is Not Balanced!"));
		assertFalse(o.isClosed != null && o.isClosed);
		steps("Cash OK btnChangeClose"); // nothing typed: the exact balance
		List<OrderTender> t = tenders(o);
		assertEquals(2, t.size());
		assertEquals(due, t.get(0).total + t.get(1).total, 0.001);
	}

	@Test
	public void c_paidOutIsSavedPrintedAndNoSaleKicksTheDrawer() throws Exception {
		start();
		steps("Paid_Out type:1250 OK type:Milk OK OK No_Sale");
		List<PayInOut> p = DAO.getInstance().getDao(PayInOut.class).queryForAll();
		assertEquals(1, p.size());
		assertEquals(12.5, p.get(0).total, 0.001);
		assertTrue(printed().contains("Milk"));
		assertTrue(Launcher.log().contains("KickDrawerHandler"));
	}

	@Test
	public void d_chargeToAnAccountFoundBySearch() throws Exception {
		start();
		steps("Steak Account type:Nobody");
		assertTrue(app.current() instanceof SearchAccountActivity);
		assertEquals(0, ((android.widget.ListView) app.current().findViewById(me.torvilix.epos.R.id.list_item)).getCount());
		steps("Close");
		assertTrue(app.current() instanceof me.torvilix.epos.ui.activity.ScreenShowActivity);
		Order o = ePOSApplication.getCurrentOrder();
		assertTrue(o.orderTenders.isEmpty());
		steps("Account");
		steps("type:Smith Smith_Ltd OK");
		List<OrderTender> t = tenders(o);
		assertEquals("A100", t.get(0).sn);
		assertEquals(o.getTotal(), t.get(0).total, 0.001);
		assertTrue(o.isClosed);
	}

	@Test
	public void e_customCheckPrintCheckAndSecondLanguage() throws Exception {
		start();
		steps("Burger Cola Custom_Check");
		String total = ePOSApplication.currency.getDF().format(ePOSApplication.getCurrentOrder().getTotal());
		String p = printed();
		// the header and total as text, the lines drawn from their HTML as a picture
		assertTrue(p, p.contains("STORE COPY") && p.contains(total) && p.contains("Server :Ann Manager"));
		assertTrue(Launcher.log().contains("<span class='f1'>1   Cola</span><span class='f1 t2 right'>2.20</span>"));
		// the receipt handler (HK) draws the check; then again in the order's second language
		steps("Print_Check");
		printed();
		assertEquals(1, Launcher.log().split("KHKH: print done").length - 1);
		assertTrue(Launcher.log().contains("<b>Cola</b>"));
		steps("Cola 2nd_Language");
		printed();
		assertTrue(Launcher.log().contains("<b>Soda cola</b>")); // the items' second names
		assertEquals(2, Launcher.log().split("KHKH: print done").length - 1);
	}

	/** the receipt kinds the PJOBH setting picks that print here: each draws the order as a picture */
	@Test
	public void f_receiptByEachPictureHandlerKind() throws Exception {
		start();
		steps("Burger");
		Order o = ePOSApplication.getCurrentOrder();
		for (String kind : new String[] { "HK", "HKB", "MCD" }) {
			long before = OUT.length();
			IPrintJobHandler h = (IPrintJobHandler) Class.forName("me.torvilix.epos.hardware.printing.printjobhandler.ToPrint" + kind + "Handler").newInstance();
			h.handle(ToPrint.getToPrint(o, PrintMode.PRINT_INVOICE));
			HardwareManager.getHM(ePOSApplication.context).addWOJobs();
			assertTrue(kind, printed().substring((int) before).contains("\u001b*"));
		}
		assertTrue(Launcher.log().contains("<b>Burger</b>"));
	}

	/** a tender whose medium has no name: each picture receipt kind still draws the order to its end */
	@Test
	public void fa_tenderWithAnEmptyName() throws Exception {
		start();
		steps("Burger Voucher type:500 OK");
		Order o = ePOSApplication.getCurrentOrder();
		o.orderTenders.get(0).name = "";
		for (String kind : new String[] { "HK", "HKB", "MCD" }) {
			int logged = Launcher.log().length();
			IPrintJobHandler h = (IPrintJobHandler) Class.forName("me.torvilix.epos.hardware.printing.printjobhandler.ToPrint" + kind + "Handler").newInstance();
			h.handle(ToPrint.getToPrint(o, PrintMode.PRINT_INVOICE));
			assertTrue(kind, Launcher.log().substring(logged).contains("</body></html>"));
		}
	}

	/** medium Euro (tendered first at its exchange rate, then posted to the card terminal): the tender keeps the euro value */
	@Test
	public void g_foreignMediumKeepsTheExchangedValue() throws Exception {
		start();
		try (CardTerminalStandIns.Terminal t = new CardTerminalStandIns.Clover(0)) {
			steps("set:CREDITCARDVENDOR=CLOVER set:CREDITCARDIP=127.0.0.1:" + t.getPort());
			CreditcardManager.getCM().resetCurrentCS();
			steps("Burger");
			Order o = ePOSApplication.getCurrentOrder();
			int logged = Launcher.log().length();
			steps("Euro");
			if (Launcher.log().substring(logged).contains("Try Again Later")) { // the terminal was still connecting
				app.settle();
				steps("Euro");
			}
			app.waitFor(() -> { try { return tenders(o).size() == 1; } catch (Exception e) { return false; } });
			OrderTender euro = tenders(o).get(0);
			assertEquals("Euro", euro.name);
			assertEquals(o.getTotal(), euro.total, 0.001);
			assertEquals(Math.round(o.getTotal() * 115) / 100.0, euro.value, 0.001);
			assertTrue(t.requests.toString(), t.requests.toString().contains("\"amount\":" + Math.round(o.getTotal() * 100)));
		}
	}

	/** WWL mode: a token ticket for each drink on the ticket printer LP2 (which answers its paper status) */
	@Test
	public void h_wwlTokenTickets() throws Exception {
		start();
		long before = OUT.length();
		steps("set:WWLMODE=true Cola Cola Burger Cash OK btnChangeClose");
		app.waitFor(() -> since(before).contains("2/2\n"));
		String p = since(before);
		steps("set:WWLMODE=false");
		assertEquals(p, 2, p.split("NO REFUND OR EXCHANGES").length - 1);
		assertTrue(p, p.contains("Cola\n") && p.contains("1/2\n") && p.contains("2/2\n"));
	}

	/** the NCS receipt of the last order (function 20203, invoice) on the receipt printer LP1, drawn as a picture */
	@Test
	public void i_ncsReceipt() throws Exception {
		start();
		steps("Burger Cash OK btnChangeClose");
		printed();
		long before = OUT.length();
		steps("NCS_Receipt");
		app.waitFor(() -> since(before).contains("\u001b*"));
		assertTrue(Launcher.log().contains("NCS: Print order 58 4"));
	}

	/** the NCS merchant copy (function 20202) of a cash order, which has no card slip: its receipt on LP1 */
	@Test
	public void ia_ncsMerchantCopyOfACashOrder() throws Exception {
		start();
		steps("Burger Cash OK btnChangeClose");
		printed();
		long before = OUT.length();
		me.torvilix.epos.data.Button merchant = new me.torvilix.epos.data.Button();
		merchant.itemLink = 20202;
		new me.torvilix.epos.function.funcs.RePrintCheckNCSFunction().execute(merchant, null);
		app.waitFor(() -> since(before).contains("\u001b*"));
	}

	/** an HTML ticket (as the card lane sends it) drawn by the renderer and printed on LP1 */
	@Test
	public void j_htmlTicket() throws Exception {
		start();
		long before = OUT.length();
		HardwareManager.getHM(ePOSApplication.context).addJob(new HtmlPrint("<p>Burger</p><p>Total 9.95</p>"));
		app.waitFor(() -> since(before).contains("\u001b*"));
	}

	/** receipt printer CLOVER: the check goes as a picture of its HTML to the Clover device's printer */
	@Test
	public void k_checkOnTheCloverPrinter() throws Exception {
		start();
		steps("set:LP1=CLOVER Burger Print_Check");
		File dir = ePOSApplication.context.getFilesDir();
		app.waitFor(() -> dir.list((d, n) -> n.startsWith("clover-print-")).length > 0);
		assertTrue(Launcher.log().contains("Burger</span><span class='f1 t2 right'>9.95"));
	}

	/**
	 * receipt printer AXEPT (the PAX device's own printer): the print queue hands the spooled job to
	 * AxeptPrinter, which takes it off the spool (its printContent, as the first commit has it, sends nothing)
	 */
	@Test
	public void l_jobForTheAxeptPrinter() throws Exception {
		File job = File.createTempFile("axept-", ".txt", new File("target").getAbsoluteFile());
		Files.write(job.toPath(), "Burger 9.95\n".getBytes(StandardCharsets.ISO_8859_1));
		new me.torvilix.epos.hardware.printing.PrintQueueHandler("LP1", new java.util.HashMap<String, String>()).writeFileToPort(job, "AXEPT", "");
		assertFalse(job.exists());
	}

	/** kitchen tickets (FC) of a Pizza with Extra Cheese and a void whose product is gone from the menu: the rest still go */
	@Test
	public void m_kitchenTicketsWithAnItemWhoseProductIsGone() throws Exception {
		start();
		steps("set:2=Y Functions Auto_Menu Mains Pizza Extra_Cheese btnDone");
		Order o = ePOSApplication.getCurrentOrder();
		o.orderitems.get(0).itemID = 999999L;
		OrderVoidLog gone = new OrderVoidLog();
		gone.itemID = 999999L;
		gone.voidType = 1L;
		o.voids.add(gone);
		ToPrint wo = ToPrint.getToPrint(o, PrintMode.PRINT_WORK_ORDER);
		assertEquals(1, wo.orderitems.size());
		assertEquals("Extra Cheese", wo.orderitems.get(0).name); // on the kitchen printers of its Pizza: none
		assertTrue(wo.orderVoids.isEmpty());
		new ToPrintFCHandler().handle(wo);
	}

	/** the IT receipt of a closed order in area 2 (Terrace): the order keeps its area */
	@Test
	public void n_itReceiptKeepsTheOrdersArea() throws Exception {
		start();
		steps("set:ORDERTYPECONTROL=true");
		me.torvilix.epos.area.AreaManager.getInstance().init(); // reads the setting as a new start would
		steps("Functions Area_2 Prev Burger");
		Order o = ePOSApplication.getCurrentOrder();
		steps("Cash OK btnChangeClose");
		new ToPrintITHandler().handle(ToPrint.getToPrint(o, PrintMode.PRINT_INVOICE));
		assertEquals(2, o.areaID);
		assertEquals(2, ((Order) DAO.getInstance().getDao(Order.class).queryForId(o.id)).areaID);
	}
}
