package me.torvilix.epos.hardware;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.pax.CreditCardService4PAX;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.CardTerminalStandIns;
import me.torvilix.epos.standin.CardTerminalStandIns.Terminal;
import me.torvilix.epos.standin.PrinterStandIn;

/**
 * Card payment on each terminal kind that the card vendor setting (CREDITCARDVENDOR) selects, as
 * a cashier does it: ring an item, tap Card. The terminal stand-in at CREDITCARDIP declines 6.13
 * (the service's message, the order stays open), then approves the order with one more item (the
 * order closed and saved, the card receipt printed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class CardPaymentTest {
	final Launcher app = new Launcher();

	interface Maker {
		Terminal make() throws Exception;
	}

	/** one terminal kind: the vendor setting, its stand-in, the message its service shows on a decline */
	static final class Kind {
		final String vendor, declined;
		String media = "Card", reports, declines = "Sampler", refundRequest;
		boolean hostOnly, slipOnTerminal, slipOnDevice, refund, refundOnTerminal;
		String[] functions = { "Card X", "Card Reprint" };
		/** what a card function gives on this kind: "asked" (the terminal), "printed" (LP1), or the service's message */
		final java.util.Map<String, String> expect = new java.util.HashMap<String, String>();
		final boolean flex;
		final Maker maker;

		Kind(String vendor, boolean flex, Maker maker, String declined) {
			this.vendor = vendor;
			this.flex = flex;
			this.maker = maker;
			this.declined = declined;
		}

		/** paid with the service type 3 media, which tenders first and posts that tender */
		Kind tenderFirst() {
			media = "Tap Card";
			return this;
		}

		/** paid with that media; the terminal is at CREDITCARDIP on the port that the code fixes */
		Kind on(String media) {
			this.media = media;
			hostOnly = true;
			return this;
		}

		/** the service's message for the card report and reprint, which its terminal keeps */
		/** the terminal prints the card slip and the reprint on its own printer (asked over its API) */
		Kind slipOnTerminal() {
			slipOnTerminal = true;
			return this;
		}

		/** the card slip comes out of the device's own printer (the Clover printer) */
		Kind slipOnDevice() {
			slipOnDevice = true;
			return this;
		}

		/** Card Refund is tried on a part payment of this kind */
		Kind refund() {
			refund = true;
			return this;
		}

		/** Card Refund is tried on a part payment of this kind, and its terminal gets that request */
		Kind refundOn(String request) {
			refundRequest = request;
			return refund();
		}

		/** a refund order paid by card goes to the terminal as a refund of the sale's slip number */
		Kind refundOnTerminal() {
			refundOnTerminal = true;
			return this;
		}

		Kind expect(String function, String result) {
			expect.put(function, result);
			return this;
		}

		/** the card functions of this kind that its stand-in answers */
		Kind only(String... functions) {
			this.functions = functions;
			return this;
		}

		/** the items of the declined sale */
		Kind declines(String items) {
			declines = items;
			return this;
		}

		Kind reports(String message) {
			reports = message;
			return this;
		}
	}

	static final String[] SERIAL = { "/dev/ttyS1", "/dev/ttyS3", "/dev/ttyACM0" };
	static final String NOT_SUPPORTED = "Functions Not Supported!";

	static final Kind[] KINDS = {
			// first: the login screen starts the NewCastles service (its terminal at port 8083)
			new Kind("NCS", false, () -> new CardTerminalStandIns.NewCastles(8083), "DECLINED").on("Card").refund()
					.expect("Card Reprint", "printed"),
			new Kind("ADYEN", false, () -> new CardTerminalStandIns.Adyen(0), "Declined refusalReason=DECLINED").reports("Reports are taken on the Adyen terminal"),
			new Kind("TPV", false, () -> new CardTerminalStandIns.Tpv(0), "INVALID_CARD").slipOnTerminal(),
			new Kind("AXEPT", false, () -> new CardTerminalStandIns.Axept(0), "Card Declined").reports("Reports are taken on the Axept terminal"),
			new Kind("CLOVER", false, () -> new CardTerminalStandIns.Clover(0), "DECLINED").tenderFirst().refund()
					.expect("Card X", NOT_SUPPORTED).expect("Card Reprint", "asked"),
			new Kind("CLOVER", true, () -> new CardTerminalStandIns.Clover(0), "DECLINED").tenderFirst().refund().reports(NOT_SUPPORTED).slipOnDevice(),
			new Kind("PAX", false, () -> new CardTerminalStandIns.Pax(0), "DECLINED").refund(),
			new Kind("PCCW", false, () -> new CardTerminalStandIns.Pccw(1129, "12345678"), "DECLINED").on("Octopus").refund()
					.expect("Card X", NOT_SUPPORTED).expect("Card Reprint", "asked"),
			new Kind("IGIP", false, () -> new CardTerminalStandIns.IngenicoIp(18101), "Payment Was Not Success!"),
			// another vendor value: Ingenico on the serial device of the card media
			new Kind("INGENICO", false, () -> CardTerminalStandIns.IngenicoIp.serial(SERIAL), "Payment Was Not Success!"),
			new Kind("IGSP", false, () -> new CardTerminalStandIns.IgSpain(RuntimeEnvironment.getApplication()), "Failed! Invalid Card").tenderFirst().refundOn("rebate T").reports("Functions Not Supported!"),
			// last: the Lane5000 (the service of the yen, at /dev/ttyS3); in yen 12.75 is 13
			new Kind("JAP", false, () -> CardTerminalStandIns.Lane5000.serial("/dev/ttyS3"), "Transaction Declined").declines("Wings Salad").refundOnTerminal(),
	};

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	void start(PrinterStandIn printer) throws Exception {
		// a new process: the PAX service (an earlier test's, with its static worker) starts afresh
		if (CreditCardService4PAX.txThread != null)
			CreditCardService4PAX.txThread.interrupt();
		CreditCardService4PAX.txThread = null;
		CreditCardService4PAX.txQueues.clear();
		java.lang.reflect.Field instance = CreditCardService4PAX.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// the receipt printer LP1 on the stand-in (HK handler, text mode); the card vendor is set before
		// the login screen, which starts the NewCastles service when it is the vendor
		app.signIn(p -> p.putString("LP1", "127.0.0.1:" + printer.getPort()).putString("PJOBH", "HK").putBoolean("LPHTML", false)
				.putBoolean("PRINTCARDRECEIPT", true).putString("CREDITCARDVENDOR", KINDS[0].vendor).putString("CREDITCARDIP", "127.0.0.1"));
	}

	void use(Kind k, Terminal t) {
		String port = k.hostOnly ? "" : ":" + t.getPort();
		prefs().edit().putString("CREDITCARDVENDOR", k.vendor).putString("CREDITCARDIP", "127.0.0.1" + port)
				.putBoolean("CLOVERFLEX", k.flex).putString("CURRENCYCODE", k.vendor.equals("JAP") ? "JPY" : "GBP").commit();
		ePOSApplication.loadSettings(prefs());
		CreditcardManager.getCM().resetCurrentCS();
	}

	/** the terminal that connects to the app's port is there before the first tap */
	void connect(Terminal t) throws Exception {
		if (t instanceof CardTerminalStandIns.IngenicoIp)
			waitFor(((CardTerminalStandIns.IngenicoIp) t)::connected);
	}

	/** taps the card media; a terminal still connecting asks to try again, as a cashier then does */
	int pay(Kind k) throws Exception {
		int logged = Launcher.log().length();
		app.step(k.media);
		if (Launcher.log().substring(logged).contains("Try Again Later")) {
			app.settle();
			logged = Launcher.log().length();
			app.step(k.media);
		}
		return logged;
	}

	boolean waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 20; i++) {
			if (c.call())
				return true;
			// the services' own questions, answered as a cashier does
			List<String> texts = app.texts();
			if (texts.contains("Would you like to print a receipt?"))
				app.step("OK");
			else if (texts.contains("Post New Payment"))
				app.step("Post New Payment");
			app.settle();
		}
		return c.call();
	}

	/** the slips that the Clover device's printer (its SDK stand-in) has printed */
	static int deviceSlips() {
		String[] f = RuntimeEnvironment.getApplication().getFilesDir().list((d, n) -> n.startsWith("clover-print-"));
		return f == null ? 0 : f.length;
	}

	/**
	 * Card Refund takes a selected card tender back off the open order (IG Spain: after its terminal
	 * gave the sale back): 5.00 of 9.95 is paid on the terminal; with nothing selected the code
	 * asks for a selection; the tender line is selected and refunded, and the balance is back.
	 */
	boolean refund(Kind k, Terminal t) throws Exception {
		app.step("Burger");
		final Order order = ePOSApplication.getCurrentOrder();
		for (String s : "5 0 0".split(" "))
			app.step(s);
		pay(k);
		boolean paid = waitFor(() -> Math.abs(order.getBalance() - 4.95) < 0.005);
		if (app.texts().contains("Would you like to print a receipt?"))
			app.step("OK");
		// nothing selected: the code's message, the tender stays
		int logged = Launcher.log().length();
		app.step("Card Refund");
		boolean asked = Launcher.log().substring(logged).contains("Please Select Item First!") && Math.abs(order.getBalance() - 4.95) < 0.005;
		// the tender's line in the order list (the media button has the same name)
		View tender = tenderLine(app.current().getWindow().getDecorView(), false, k.media);
		System.out.println("---- refund: paid " + paid + " nothing selected " + asked + " tender line " + (tender != null));
		if (tender != null) {
			tender.performClick();
			app.step("Card Refund");
		}
		boolean refunded = asked && tender != null && Math.abs(order.getBalance() - 9.95) < 0.005
				&& (k.refundRequest == null || t.requests.toString().contains(k.refundRequest));
		ePOSApplication.setCurrentOrder(null);
		return refunded;
	}

	/**
	 * A refund order (Refund, then the item: a negative total) paid by card: the service asks for the
	 * slip number of the sale (00002 on its card slip, after the declined 00001) and the terminal gets
	 * a refund of that slip; approved, the order is closed and the refund slip printed.
	 */
	boolean refundOnTerminal(Kind k, Terminal t, File out) throws Exception {
		String slip = "00002";
		ePOSApplication.setCurrentOrder(null);
		app.steps("Functions Refund Prev Burger");
		final Order order = ePOSApplication.getCurrentOrder();
		long printed = out.length();
		pay(k);
		app.steps("type:" + slip + " OK");
		return waitFor(() -> Boolean.TRUE.equals(order.isClosed) && t.requests.contains("AUTHORIZE_REFUND 10 slip " + slip) && out.length() > printed);
	}

	/**
	 * Void of a selected Octopus part payment has the terminal void that sale and takes the tender off;
	 * the Card media (it tenders nothing first) fails on this terminal and its processing dialog closes.
	 */
	boolean voided(Kind k, Terminal t) throws Exception {
		app.steps("Burger 5 0 0");
		final Order order = ePOSApplication.getCurrentOrder();
		pay(k);
		waitFor(() -> Math.abs(order.getBalance() - 4.95) < 0.005);
		app.steps("line:" + k.media + " Void");
		boolean voided = waitFor(() -> Math.abs(order.getBalance() - 9.95) < 0.005) && t.requests.toString().contains("VOID");
		app.step("Card");
		boolean failed = waitFor(() -> !app.texts().toString().contains("Processing"));
		ePOSApplication.setCurrentOrder(null);
		return voided && failed;
	}

	/** the Lane5000's link takes the next job once the last one's read loop has ended */
	void free() throws Exception {
		waitFor(() -> !(CreditcardManager.getCM().currentCS instanceof CreditCardService4JAP)
				|| !((CreditCardService4JAP) CreditcardManager.getCM().currentCS).isCardWorking.get());
	}

	static View tenderLine(View v, boolean inList, String name) {
		inList |= v instanceof android.support.v7.widget.RecyclerView;
		if (inList && v instanceof TextView && name.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = tenderLine(((ViewGroup) v).getChildAt(i), inList, name);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void saleApprovedAndDeclinedOnEachTerminalKind() throws Exception {
		List<String> failed = new ArrayList<String>();
		File out = new File("target/card-printer.txt");
		out.delete();
		// the first kind's terminal is there when the app starts (its service connects at the login)
		Terminal first = KINDS[0].maker.make();
		try (PrinterStandIn printer = new PrinterStandIn(0, out)) {
			start(printer);
			for (Kind k : KINDS) {
				String name = k.vendor + (k.flex ? " native" : "");
				System.out.println("---- kind " + name);
				if (!ePOSApplication.getCurrentOrder().isEmpty()) // a kind before failed: a new order
					ePOSApplication.setCurrentOrder(null);
				try (Terminal t = k == KINDS[0] ? first : k.maker.make()) {
					use(k, t);
					connect(t);
					if (k.refund && !refund(k, t))
						failed.add(name + " refund: requests " + t.requests + " screen " + app.texts());
					if (k.vendor.equals("PCCW") && !voided(k, t))
						failed.add(name + " void: requests " + t.requests + " screen " + app.texts());
					// declined first: the service's message, the order stays open with its balance
					app.steps(k.declines);
					final Order order = ePOSApplication.getCurrentOrder();
					final int logged = pay(k);
					boolean message = waitFor(() -> Launcher.log().substring(logged).contains(k.declined) || app.texts().toString().contains(k.declined));
					if (!message || t.requests.isEmpty() || order.getBalance() <= 0 || ePOSApplication.getCurrentOrder() != order)
						failed.add(name + " decline: message " + message + " requests " + t.requests);
					if (app.texts().contains("CLOSE"))
						app.step("CLOSE");
					// then approved: the order is paid, closed and saved, the card receipt printed
					long printed = out.length();
					int slips = deviceSlips();
					app.step("Burger");
					pay(k);
					// the receipt question answered (the order saved), as a cashier does
					boolean closed = waitFor(() -> Boolean.TRUE.equals(order.isClosed) && order.isZeroBalance() && !app.texts().contains("Would you like to print a receipt?"));
					boolean receipt = waitFor(() -> k.slipOnTerminal ? t.requests.toString().contains("print")
							: k.slipOnDevice ? deviceSlips() > slips : out.length() > printed);
					System.out.println("---- sale closed " + closed + " receipt " + receipt + ": " + order.isClosed + " " + order.getBalance() + " " + (ePOSApplication.getCurrentOrder() != order));
					if (!closed || !receipt)
						failed.add(name + " sale: closed " + closed + " receipt " + receipt + " requests " + t.requests);
					// the NCS card slip (both slip builders): its AUTH # line is the terminal's approval code
					if (k == KINDS[0]) {
						me.torvilix.epos.data.OrderTender tender = order.getLastTender();
						String auth = "AUTH #" + com.alibaba.fastjson.JSON.parseObject(tender.response, me.torvilix.epos.hardware.newcastles.data.Root.class).data.data.host.approvalCode;
						if (!me.torvilix.epos.hardware.newcastles.NCSHtmlHandler.getPH().getCardHtmlPrint(order, 1).contains(auth)
								|| !me.torvilix.epos.hardware.newcastles.NCSHtmlHandlerNEW.getPH().getCardHtmlPrint(tender, 1).contains(auth)
								|| !me.torvilix.epos.hardware.newcastles.NCSHtmlHandlerNEW.getPH().getCardHtmlPrint(order, 0).contains(auth))
							failed.add(name + " slip: no " + auth);
					}
					// the card report (X) and the reprint of the last ticket: the terminal is asked and its
					// answer printed, or the service says that it has none
					for (String f : k.functions) {
						free();
						int asked = t.requests.size();
						long idle; // the printer idle first: what prints next is this function's (the reprint: the sale's slip)
						do { idle = out.length(); app.settle(); } while (out.length() != idle);
						long was = idle;
						int before = Launcher.log().length();
						app.step(f);
						String e = k.expect.getOrDefault(f, k.reports == null ? "asked" + (k.slipOnTerminal ? "" : " printed") : k.reports);
						boolean done = waitFor(() -> e.startsWith("asked") || e.startsWith("printed")
								? (!e.contains("asked") || t.requests.size() > asked) && (!e.contains("printed") || out.length() > was)
								: Launcher.log().substring(before).contains(e));
						// a report or reprint never charges or refunds the card
						String sent = t.requests.subList(asked, t.requests.size()).toString().toLowerCase();
						if (sent.contains("sale") || sent.contains("refund"))
							failed.add(name + " " + f + " charged: " + sent);
						System.out.println("---- " + f + " " + done + " asked " + (t.requests.size() > asked) + " printed " + (out.length() > was));
						if (!done)
							failed.add(name + " " + f + ": requests " + t.requests);
						for (String close : new String[] { "CLOSE", "OK", "閉じる" })
							if (app.texts().contains(close))
								app.step(close);
					}
					free();
					if (k.refundOnTerminal && !refundOnTerminal(k, t, out))
						failed.add(name + " refund: requests " + t.requests + " screen " + app.texts());
				} catch (Exception e) {
					failed.add(name + ": " + e);
				}
			}
			System.out.println("---- printed\n" + printer.printed(StandardCharsets.ISO_8859_1));
		}
		System.out.println("---- log\n" + Launcher.log());
		assertTrue(failed.toString(), failed.isEmpty());
	}

	/** the other Ingenico IP service (CreditCardService4IP): a sale with no terminal connected ends on its timeout message */
	@Test
	public void ingenicoIpSaleWithNoTerminal() throws Exception {
		app.signIn(p -> p.putString("CREDITCARDVENDOR", "IGIP"));
		app.step("Burger");
		CreditCardService4IP ip = CreditCardService4IP.getInstance();
		ip.init(DataSource.getMedia(2L));
		ip.postSale(1.0, app.current());
		assertTrue(app.texts().toString(), waitFor(() -> app.texts().toString().contains("Card Terminal Timeout")));
	}
}
