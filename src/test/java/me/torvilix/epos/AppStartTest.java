package me.torvilix.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.ui.activity.LoginActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

/**
 * The jobs of the start, tried through the launcher as a user would: import the menu on an empty
 * database, sign in, wrong and empty PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {
	final Launcher app = new Launcher();

	/** starts the app; the first start of the run begins with an empty database and imports the menu */
	void start() throws Exception {
		if (!imported) {
			new File(Launcher.SDCARD, "wellpos-menu.db").delete();
			new File(Launcher.SDCARD, "wellpos-sales.db").delete();
		}
		app.start();
		if (!imported) {
			// the app's start may have taken the menu file in already; else the user imports it
			if (DataSource.getUserByLoginCode("1234") == null) {
				app.step("wboInfo");
				app.step("type:1");
				app.step("OK");
				assertTrue(app.texts().toString(), app.texts().toString().contains("All Import Done!"));
				app.step("OK");
			}
			imported = true;
		}
	}

	static boolean imported = false;

	void pin(String pin) throws Exception {
		for (char c : pin.toCharArray())
			app.step("" + c);
		app.step("ENTER");
	}

	@Test
	public void a_startImportsTheMenu() throws Exception {
		start();
		assertTrue(app.current() instanceof LoginActivity);
		assertEquals("Ann", DataSource.getUserByLoginCode("1234").FirstName);
		assertTrue(DataSource.getItem(104L).price1 == 9.95);
	}

	@Test
	public void b_rightPinOpensTheOrderScreen() throws Exception {
		start();
		pin("1234");
		assertTrue(app.current() instanceof ScreenShowActivity);
		assertTrue(app.texts().containsAll(java.util.Arrays.asList("Burger", "Cash", "Logout")));
	}

	@Test
	public void c_wrongAndEmptyPinAreRefused() throws Exception {
		start();
		pin("9999");
		assertTrue(Launcher.log().contains("Employee Not Found!"));
		app.step("ENTER");
		assertTrue(app.current() instanceof LoginActivity);
	}
}
