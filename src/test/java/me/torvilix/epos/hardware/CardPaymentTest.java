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
		String media = "Card";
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
	}

	static final Kind[] KINDS = {
			new Kind("ADYEN", false, () -> new CardTerminalStandIns.Adyen(0), "Declined refusalReason=DECLINED"),
			new Kind("TPV", false, () -> new CardTerminalStandIns.Tpv(0), "INVALID_CARD"),
			new Kind("AXEPT", false, () -> new CardTerminalStandIns.Axept(0), "Declined"),
			new Kind("NCS", false, () -> new CardTerminalStandIns.NewCastles(8083), "DECLINED"),
			new Kind("CLOVER", false, () -> new CardTerminalStandIns.Clover(0), "DECLINED").tenderFirst(),
			new Kind("CLOVER", true, () -> new CardTerminalStandIns.Clover(0), "DECLINED").tenderFirst(),
			new Kind("PAX", false, () -> new CardTerminalStandIns.Pax(0), "DECLINED"),
			new Kind("IGIP", false, () -> new CardTerminalStandIns.IngenicoIp(18101), "Payment Was Not Success!"),
			new Kind("IGSP", false, () -> new CardTerminalStandIns.IgSpain(RuntimeEnvironment.getApplication()), "Failed! Invalid Card").tenderFirst(),
	};

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	void start(PrinterStandIn printer) throws Exception {
		prefs().edit().putString("LP1", "127.0.0.1:" + printer.getPort()).putBoolean("PRINTCARDRECEIPT", true).commit();
		new File(Launcher.SDCARD, "wellpos-menu.db").delete();
		new File(Launcher.SDCARD, "wellpos-sales.db").delete();
		app.start();
		if (DataSource.getUserByLoginCode("1234") == null) {
			app.step("wboInfo");
			app.step("type:1");
			app.step("OK");
			app.step("OK");
		}
		for (String s : "1 2 3 4 ENTER".split(" "))
			app.step(s);
	}

	void use(Kind k, Terminal t) {
		String port = k.vendor.equals("NCS") ? "" : ":" + t.getPort();
		prefs().edit().putString("CREDITCARDVENDOR", k.vendor).putString("CREDITCARDIP", "127.0.0.1" + port)
				.putBoolean("CLOVERFLEX", k.flex).commit();
		ePOSApplication.loadSettings(prefs());
		CreditcardManager.getCM().resetCurrentCS();
	}

	boolean waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 20; i++) {
			if (c.call())
				return true;
			if (app.texts().contains("Would you like to print a receipt?"))
				app.step("OK");
			app.settle();
		}
		return c.call();
	}

	@Test
	public void saleApprovedAndDeclinedOnEachTerminalKind() throws Exception {
		List<String> failed = new ArrayList<String>();
		File out = new File("target/card-printer.txt");
		out.delete();
		try (PrinterStandIn printer = new PrinterStandIn(0, out)) {
			start(printer);
			for (Kind k : KINDS) {
				String name = k.vendor + (k.flex ? " native" : "");
				System.out.println("---- kind " + name);
				try (Terminal t = k.maker.make()) {
					use(k, t);
					// declined first: the service's message, the order stays open with its balance
					app.step("Sampler");
					final Order order = ePOSApplication.getCurrentOrder();
					app.step(k.media);
					boolean message = waitFor(() -> Launcher.log().contains(k.declined) || app.texts().toString().contains(k.declined));
					if (!message || t.requests.isEmpty() || order.getBalance() <= 0 || ePOSApplication.getCurrentOrder() != order)
						failed.add(name + " decline: message " + message + " requests " + t.requests);
					// then approved: the order is paid, closed and saved, the card receipt printed
					long printed = out.length();
					app.step("Burger");
					app.step(k.media);
					boolean closed = waitFor(() -> Boolean.TRUE.equals(order.isClosed) && order.isZeroBalance() && ePOSApplication.getCurrentOrder() != order);
					boolean receipt = waitFor(() -> out.length() > printed);
					System.out.println("---- sale closed " + closed + " receipt " + receipt + ": " + order.isClosed + " " + order.getBalance() + " " + (ePOSApplication.getCurrentOrder() != order));
					if (!closed || !receipt)
						failed.add(name + " sale: closed " + closed + " receipt " + receipt + " requests " + t.requests);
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
