package me.torvilix.epos.connect.fortress;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.FortressStandIn;

/**
 * J29 (Fortress): the scan function (20400) asks the Fortress till API for a card's balance; an
 * unknown card is refused with the service's message.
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

	void scan(String code) throws Exception {
		if (fortress == null) {
			fortress = new FortressStandIn().start();
			fortress.addCard("CARD123456", 2500, "FREECOFFEE");
		}
		app.signIn(p -> p.putString("FTSERVERIP", fortress.address()).putString("FTUSER", "till").putString("FTPASSWORD", "pw"));
		FunctionManager.getInstance().getFunction(20400).execute(null, null);
		app.settle();
		app.step("type:" + code);
		app.step("OK");
	}

	@Test
	public void anUnknownCardIsRefused() throws Exception {
		scan("NOSUCHCARD");
		app.waitFor(() -> Launcher.log().contains("Card not found"));
	}
}
