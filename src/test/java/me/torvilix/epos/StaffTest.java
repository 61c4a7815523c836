/*
 * Drives the app through a Launcher as a user would, to check staff jobs: clocking in and taking
 * breaks, signing out, manager approval for Void, exit and restart, and the idle login prompt. The
 * tests run in name order (a_ to f_) on one database. Later tests therefore confirm the clock-in
 * prompt only if it still shows. Tests that leave items on the order clear the static current
 * order when they finish. Time-sheet rows are read straight from the DAO to check what each step
 * recorded. Idle time is made to pass by advancing Robolectric's main looper by hand.
 */
package me.torvilix.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.ui.SecManager;
import me.torvilix.epos.ui.activity.LoginActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

/**
 * Staff jobs tried through the launcher as a user would: Bob (cashier, must clock in) clocks in,
 * takes a break and comes back; sign out; the security code asked for Void (level 5); exit and
 * restart; the login code asked for after a minute without a touch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StaffTest {
	// JUnit makes a new instance for each test method, so each test gets its own Launcher; only
	// the database and statics carry over between tests.
	final Launcher app = new Launcher();

	/** the first start of the class begins with an empty database and imports the menu */
	void start() throws Exception {
		app.startWithMenu(p -> {});
	}

	void pin(String pin) throws Exception {
		app.pin(pin);
	}

	/** Bob's latest time-sheet type */
	static int lastTS() throws Exception {
		// Takes every time-sheet row of employee 2 and sorts them by EmployeeTS's own ordering, so
		// the last element is the latest. An empty list throws IndexOutOfBoundsException.
		java.util.List<EmployeeTS> l = DAO.getInstance().getDao(EmployeeTS.class).queryForEq("employeeID", 2L);
		java.util.Collections.sort(l);
		return l.get(l.size() - 1).type;
	}

	@Test
	public void a_clockInBreakAndBack() throws Exception {
		start();
		pin("5678");
		assertTrue(app.texts().toString(), app.texts().toString().contains("Clock In TIME"));
		app.step("OK");
		assertTrue(app.current() instanceof ScreenShowActivity);
		assertEquals(EmployeeTS.CLOCK_IN, lastTS());
		app.step("Break");
		// The break signs Bob out to the login screen, so the next entry of his code offers Back
		// From Break instead of Clock In.
		assertTrue(app.current() instanceof LoginActivity);
		assertEquals(EmployeeTS.BREAK_TIME, lastTS());
		pin("5678");
		assertTrue(app.texts().toString().contains("Back From Break TIME"));
		app.step("OK");
		assertTrue(app.current() instanceof ScreenShowActivity);
		assertEquals(EmployeeTS.BREAK_BACK, lastTS());
		app.step("Staff");
		app.step("Clock Report");
		assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Bob Cashier", "ON BREAK", "BACK BREAK")));
	}

	@Test
	public void b_signOutOnlyWithAnEmptyOrder() throws Exception {
		start();
		pin("1234");
		app.step("Logout");
		assertTrue(app.current() instanceof LoginActivity);
		pin("1234");
		app.step("Burger");
		app.step("Logout");
		// With a Burger on the order, Logout is refused with this message in the launcher log, and
		// the order screen stays.
		assertTrue(Launcher.log().contains("Please Hold/Send Order Or Close it!"));
		assertTrue(app.current() instanceof ScreenShowActivity);
		// The current order is static, so it is cleared here to keep the Burger out of the next
		// test.
		ePOSApplication.setCurrentOrder(null);
	}

	@Test
	public void c_voidAsksBobForAManagersCode() throws Exception {
		start();
		pin("5678");
		if (app.texts().contains("OK"))
			app.step("OK"); // clock in when a former test did not
		app.step("Void");
		// Three codes in turn: 9999 matches no one, Bob's own 5678 is refused for lack of level,
		// and 1234 approves the Void and leaves Ann in SecManager.approvedBy.
		app.step("type:9999");
		app.step("OK");
		assertTrue(Launcher.log().contains("Wrong Code!"));
		app.step("Void");
		app.step("type:5678");
		app.step("OK");
		assertTrue(Launcher.log().contains("Not Allowed!"));
		app.step("Void");
		app.step("type:1234");
		app.step("OK");
		assertEquals("Ann", SecManager.approvedBy.FirstName);
	}

	@Test
	public void d_exitAndRestart() throws Exception {
		start();
		pin("1234");
		app.step("Staff");
		app.step("Exit");
		assertTrue(Launcher.log().contains("exit app"));
		start();
		pin("1234");
		assertFalse(app.current().isFinishing());
		app.step("Staff");
		app.step("Restart");
		assertTrue(app.current() instanceof LoginActivity);
	}

	@Test
	public void e_bobsIdleOrderScreenAsksForTheLoginCode() throws Exception {
		start();
		pin("5678");
		if (app.texts().contains("OK"))
			app.step("OK"); // clock in when a former test did not
		// his job code's POSModeLogoutTime is 60 s: a touch before it starts the time again
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		app.step("Functions");
		// 100 s have now passed since clock-in but only 50 s since the touch on Functions, so no
		// prompt may show yet.
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		app.settle();
		assertFalse(app.texts().toString(), app.texts().contains("Enter login code"));
		// 11 s more makes 61 s since the touch, just past the 60 s limit; settle lets the prompt
		// draw.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		app.settle();
		assertTrue(app.texts().toString(), app.texts().contains("Enter login code"));
		// A wrong code logs Wrong Code! and keeps the prompt; only Bob's own code clears it.
		app.steps("type:9999 OK");
		assertTrue(Launcher.log().contains("Wrong Code!"));
		assertTrue(app.texts().contains("Enter login code"));
		app.steps("type:5678 OK");
		assertFalse(app.texts().contains("Enter login code"));
	}

	@Test
	public void f_breakIsRefusedWhileTheOrderHoldsItems() throws Exception {
		start();
		pin("5678");
		if (app.texts().contains("OK"))
			app.step("OK"); // clock in when a former test did not
		// The break is refused while the order holds items, so the latest time-sheet type must
		// stay what it was before the Burger.
		int before = lastTS();
		app.step("Burger");
		app.step("Break");
		assertTrue(app.current() instanceof ScreenShowActivity);
		assertEquals(before, lastTS());
		ePOSApplication.setCurrentOrder(null);
	}
}
