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
 * a cashier does it: ring an item, tap Card. The terminal stand-in at CREDITCARDIP approves 9.95
 * (order closed and saved, card receipt printed) and declines 5.13 (the service's message, order
 * stays open).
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
		final boolean flex;
		final Maker maker;

		Kind(String vendor, boolean flex, Maker maker, String declined) {
			this.vendor = vendor;
			this.flex = flex;
			this.maker = maker;
			this.declined = declined;
		}
	}

	static final Kind[] KINDS = {
			new Kind("ADYEN", false, () -> new CardTerminalStandIns.Adyen(0), "Declined refusalReason=DECLINED"),
			new Kind("TPV", false, () -> new CardTerminalStandIns.Tpv(0), "INVALID_CARD"),
			new Kind("AXEPT", false, () -> new CardTerminalStandIns.Axept(0), "Declined"),
			new Kind("NCS", false, () -> new CardTerminalStandIns.NewCastles(8083), "DECLINED"),
			new Kind("CLOVER", false, () -> new CardTerminalStandIns.Clover(0), "DECLINED"),
			new Kind("CLOVER", true, () -> new CardTerminalStandIns.Clover(0), "DECLINED"),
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
		for (int i = 0; i < 40; i++) {
			if (c.call())
				return true;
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
				try (Terminal t = k.maker.make()) {
					use(k, t);
					long printed = out.length();
					app.step("Burger");
					final Order sold = ePOSApplication.getCurrentOrder();
					app.step("Card");
					boolean closed = waitFor(() -> Boolean.TRUE.equals(sold.isClosed) && ePOSApplication.getCurrentOrder() != sold);
					boolean receipt = waitFor(() -> out.length() > printed);
					if (!closed || !receipt)
						failed.add(name + " sale: closed " + closed + " receipt " + receipt + " requests " + t.requests);
					app.step("Sampler");
					final Order open = ePOSApplication.getCurrentOrder();
					int before = t.requests.size();
					app.step("Card");
					boolean message = waitFor(() -> Launcher.log().contains(k.declined));
					if (!message || t.requests.size() == before || Boolean.TRUE.equals(open.isClosed) || ePOSApplication.getCurrentOrder() != open)
						failed.add(name + " decline: message " + message + " requests " + t.requests);
					app.step("Cancel");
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
