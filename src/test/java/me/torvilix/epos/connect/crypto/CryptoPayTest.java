package me.torvilix.epos.connect.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.CryptoPayStandIn;

/**
 * J17/J29 (crypto pay): with the card vendor CRYPTO, the card medium asks the pay service for a
 * payment and shows its QR code; once the customer's wallet has paid, closing the QR checks the
 * payment and the sale is tendered and closed; closed before paying, it is still pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class CryptoPayTest {
	final Launcher app = new Launcher();
	/** one stand-in for the class: the app's pay client is made once, at its first use */
	static CryptoPayStandIn pay;

	@AfterClass
	public static void stop() {
		pay.close();
	}

	Order payByCrypto() throws Exception {
		if (pay == null)
			pay = new CryptoPayStandIn("merchant-key");
		app.signIn(p -> p.putString("CREDITCARDVENDOR", "CRYPTO").putString("CRYPTOKEY", "merchant-key")
				.putString("CRYPTOURL", "http://127.0.0.1:" + pay.port() + "/"));
		app.step("Burger");
		app.step("Card");
		app.waitFor(() -> app.texts().contains("Close"));
		assertTrue(app.texts().toString(), app.texts().contains("GBP 9.95"));
		return ePOSApplication.getCurrentOrder();
	}

	@Test
	public void aPaidPaymentClosesTheSale() throws Exception {
		Order order = payByCrypto();
		String wallet = pay.payments.values().stream().reduce((a, b) -> b).get().get("qr_code").getAsString();
		assertEquals(200, ((HttpURLConnection) new URL(wallet).openConnection()).getResponseCode());
		app.step("Close");
		app.waitFor(() -> order.id != null && Boolean.TRUE.equals(order.isClosed));
		assertEquals("CRYPTO", order.orderTenders.get(0).vendor);
		assertEquals(9.95, order.orderTenders.get(0).total, 0.001);
	}

	@Test
	public void aPaymentNotYetMadeIsStillPending() throws Exception {
		payByCrypto();
		app.step("Close");
		app.waitFor(() -> app.texts().contains("Payment Still Pending"));
	}
}
