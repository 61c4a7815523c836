/*
 * Checks that the DELIVERYINTEGRATION setting, given at sign-in, makes the app start
 * DeliveryBroadcastService, and that a broadcast with a DELIVERY_INFO JSON extra updates the three
 * count buttons of the floating view that DeliveryStatusManager holds. The test builds the started
 * service through Robolectric, sends a good broadcast, settles the app and reads the buttons. A
 * second broadcast with a non-numeric count must leave the earlier "N:3" in place.
 */
package me.torvilix.epos.jdelivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.ui.FloatingView;

/**
 * J29 (delivery status): with the setting DELIVERYINTEGRATION, the delivery app's broadcast of its
 * order counts reaches the floating status view; a broadcast with bad counts changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class DeliveryStatusTest {
	final Launcher app = new Launcher();

	static Intent broadcast(String json) {
		// Same action, category and extra name as the Launcher's delivery: step sends.
		return new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).putExtra("DELIVERY_INFO", json);
	}

	@Test
	public void theBroadcastCountsAreShownAndABadOneIsIgnored() throws Exception {
		app.signIn(p -> p.putBoolean("DELIVERYINTEGRATION", true));
		// the service the app started runs as Android would run it
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DeliveryBroadcastService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start; create() runs the service's onCreate.
		Robolectric.buildService(DeliveryBroadcastService.class, started).create();

		ePOSApplication.context.sendBroadcast(broadcast("{\"new_order\":3,\"ready_order\":1,\"in_progress_order\":2}"));
		// Runs the main looper so the broadcast is delivered before the buttons are read.
		app.settle();
		FloatingView fv = (FloatingView) getField(DeliveryStatusManager.getInstance(), "fv");
		assertEquals("N:3 R:1 I:2", fv.btnN.getText() + " " + fv.btnR.getText() + " " + fv.btnI.getText());

		ePOSApplication.context.sendBroadcast(broadcast("{\"new_order\":\"many\"}"));
		app.settle();
		// "many" where a number belongs must leave N at the earlier broadcast's value.
		assertEquals("N:3", fv.btnN.getText().toString());
	}

	static Object getField(Object o, String name) throws Exception {
		// getDeclaredField sees only the object's own class, not its superclasses.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
