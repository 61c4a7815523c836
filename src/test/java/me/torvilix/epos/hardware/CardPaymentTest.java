package me.torvilix.epos.hardware;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
		String media = "Card", reports;
		boolean hostOnly, slipOnTerminal;
		String[] functions = { "Card X", "Card Reprint" };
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

		/** the report and reprint go to the sale queue, which posts the last tender: none to try */
		Kind noReports() {
			functions = new String[0];
			return this;
		}

		/** the card functions of this kind that its stand-in answers */
		Kind only(String... functions) {
			this.functions = functions;
			return this;
		}

		Kind reports(String message) {
			reports = message;
			return this;
		}
	}

	static final Kind[] KINDS = {
			new Kind("ADYEN", false, () -> new CardTerminalStandIns.Adyen(0), "Declined refusalReason=DECLINED").reports("Reports are taken on the Adyen terminal"),
			new Kind("TPV", false, () -> new CardTerminalStandIns.Tpv(0), "INVALID_CARD").slipOnTerminal().only("Card Reprint"),
			new Kind("AXEPT", false, () -> new CardTerminalStandIns.Axept(0), "Card Declined").reports("Reports are taken on the Axept terminal"),
			new Kind("CLOVER", false, () -> new CardTerminalStandIns.Clover(0), "DECLINED").tenderFirst().noReports(),
			new Kind("PAX", false, () -> new CardTerminalStandIns.Pax(0), "DECLINED"),
			new Kind("PCCW", false, () -> new CardTerminalStandIns.Pccw(1129, "12345678"), "DECLINED").on("Octopus").noReports(),
			new Kind("IGSP", false, () -> new CardTerminalStandIns.IgSpain(RuntimeEnvironment.getApplication()), "Failed! Invalid Card").tenderFirst().reports("Functions Not Supported!"),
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
				.putBoolean("CLOVERFLEX", k.flex).commit();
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
					// declined first: the service's message, the order stays open with its balance
					app.step("Sampler");
					final Order order = ePOSApplication.getCurrentOrder();
					final int logged = pay(k);
					boolean message = waitFor(() -> Launcher.log().substring(logged).contains(k.declined) || app.texts().toString().contains(k.declined));
					if (!message || t.requests.isEmpty() || order.getBalance() <= 0 || ePOSApplication.getCurrentOrder() != order)
						failed.add(name + " decline: message " + message + " requests " + t.requests);
					if (app.texts().contains("CLOSE"))
						app.step("CLOSE");
					// then approved: the order is paid, closed and saved, the card receipt printed
					long printed = out.length();
					app.step("Burger");
					pay(k);
					boolean closed = waitFor(() -> Boolean.TRUE.equals(order.isClosed) && order.isZeroBalance());
					boolean receipt = waitFor(() -> k.slipOnTerminal ? t.requests.toString().contains("print") : out.length() > printed);
					System.out.println("---- sale closed " + closed + " receipt " + receipt + ": " + order.isClosed + " " + order.getBalance() + " " + (ePOSApplication.getCurrentOrder() != order));
					if (!closed || !receipt)
						failed.add(name + " sale: closed " + closed + " receipt " + receipt + " requests " + t.requests);
					// the card report (X) and the reprint of the last ticket: the terminal is asked and its
					// answer printed, or the service says that it has none
					for (String f : k.functions) {
						int asked = t.requests.size();
						long was = out.length();
						int before = Launcher.log().length();
						app.step(f);
						boolean done = waitFor(() -> k.reports == null ? t.requests.size() > asked && (k.slipOnTerminal || out.length() > was)
								: Launcher.log().substring(before).contains(k.reports));
						System.out.println("---- " + f + " " + done + " asked " + (t.requests.size() > asked) + " printed " + (out.length() > was));
						if (!done)
							failed.add(name + " " + f + ": requests " + t.requests);
						for (String close : new String[] { "CLOSE", "OK" })
							if (app.texts().contains(close))
								app.step(close);
					}
				} catch (Exception e) {
					failed.add(name + ": " + e);
				}
			}
			System.out.println("---- printed\n" + printer.printed(StandardCharsets.ISO_8859_1));
		}
		System.out.println("---- log\n" + Launcher.log());
		assertTrue(failed.toString(), failed.isEmpty());
	}
}
