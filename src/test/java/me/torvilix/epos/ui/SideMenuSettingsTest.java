/*
 * Runs the login screen's side menu and settings screen through the Launcher under Robolectric,
 * one scenario per test. Each test starts the app with its own preference edits, drives it with a
 * step string, then checks the app statics, files on the sdcard, or what the PrinterStandIn and
 * FiskalyStandIn received. The methods run in name order, so a_ runs before b_ even though b_ is
 * declared first. The printer and TSS servers made in b_ and f_ live in static fields, so the
 * @AfterClass hook can close them once all tests are done.
 */
package me.torvilix.epos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.FiskalyStandIn;
import me.torvilix.epos.standin.PrinterStandIn;
import me.torvilix.epos.ui.activity.ReportActivity;
import me.torvilix.epos.utils.NetworkUtils;
import me.torvilix.epos.utils.SettingsUtils;

/**
 * The login screen's side menu (GlobalMenuAdapter) and the settings screen (SettingsActivity),
 * tried through the launcher as a user would: open the menu, tap an entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SideMenuSettingsTest {
	// A new Launcher for each test instance, because JUnit creates a fresh object for every test
	// method.
	final Launcher app = new Launcher();
	// Absolute path for the file the PrinterStandIn writes, so the check in b_ does not depend on
	// the working directory the runner chooses.
	static final File out = new File("target/settings-printer-out.txt").getAbsoluteFile();
	static PrinterStandIn printer;
	static FiskalyStandIn fiskaly;

	// Closes only the servers a test actually created; if b_ or f_ failed before assigning its
	// field, that field is still null and is skipped.
	@AfterClass
	public static void stop() throws Exception {
		if (printer != null)
			printer.close();
		if (fiskaly != null)
			fiskaly.close();
	}

	// Deletes the files in dir whose names start with prefix, so a count or pick made later sees
	// only what this run wrote.
	static void clean(File dir, String prefix) {
		// listFiles returns null when dir does not exist, which the loop treats as having nothing
		// to delete.
		File[] old = dir.listFiles((d, n) -> n.startsWith(prefix));
		for (File f : old == null ? new File[0] : old)
			f.delete();
	}

	@Test
	public void b_theReceiptPrinterSetOnTheSettingsScreenPrintsTheNextReceipt() throws Exception {
		// Removes the previous run's output, so out.length() > 0 can only come from this receipt.
		out.delete();
		printer = new PrinterStandIn(0, out);
		// LP1 is removed first, so the printer address that ends up in it can only come from the
		// Settings screen.
		app.startWithMenu(p -> p.putString("PJOBH", "HK").remove("LP1"));
		app.steps("Menu Settings LP1 type:127.0.0.1:" + printer.getPort() + " OK back");
		app.pin("1234");
		app.steps("Burger Cash £20 OK btnChangeClose");
		// Printing happens after the steps return, so the test polls until the file has content
		// rather than checking once.
		app.waitFor(() -> out.length() > 0);
	}

	@Test
	public void a_theTerminalIsBackedUpAndRestoredKeepingItsTermId() throws Exception {
		// Clears earlier backups, so the count of one below means exactly the backup this test
		// made.
		clean(Launcher.SDCARD, "BACKUP-SETTING");
		app.startWithMenu(p -> p.putString("STATIONNAME", "Bar").putString("TERMID", "1"));
		// the test's first start deleted the database files under the open databases: the backup copies files
		for (String db : new String[] { "wellpos-menu.db", "wellpos-sales.db" })
			new File(Launcher.SDCARD, db).createNewFile();
		app.steps("Menu Settings Backup CHOOSE");
		// Exactly one BACKUP-SETTING file means the Backup step wrote a single new backup.
		assertEquals(1, Launcher.SDCARD.list((d, n) -> n.startsWith("BACKUP-SETTING")).length);
		// Both values are changed before the restore; the restore then brings STATIONNAME back to
		// Bar, while TERMID stays at the 2 set just before it.
		app.steps("set:STATIONNAME=Kitchen set:TERMID=2 Restore ~BACKUP-SETTING");
		assertEquals("Bar", ePOSApplication.stationName);
		assertEquals(2, ePOSApplication.termID);
	}

	@Test
	public void c_settingsAreBackedUpAndRestoredLocally() throws Exception {
		// Local setting backups go into the r10setting folder, so only that folder is cleared.
		clean(new File(Launcher.SDCARD, "r10setting"), "SETTING");
		app.startWithMenu(p -> p.putString("STATIONNAME", "Bar").putString("TERMID", "1"));
		// The station name is changed between backup and restore, so reading Bar afterwards proves
		// the restore really happened.
		app.steps("Menu Settings Backup_Setting_To_Local set:STATIONNAME=Kitchen Restore_Setting_From_Local ~SETTING- OK");
		assertEquals("Bar", ePOSApplication.stationName);
	}

	@Test
	public void d_settingsAreCopiedFromTheServerTerminalUnderANewTermId() throws Exception {
		app.startWithMenu(p -> p.putString("STATIONNAME", "Bar").putString("TERMID", "1"));
		// the dialog gives this till's network prefix (none without a non-loopback address): the user types the rest
		String own = NetworkUtils.getIPAddress(true);
		app.steps("Menu Copy_Setting_From_Network type:" + (own.isEmpty() ? "127.0.0.1" : own.substring(own.lastIndexOf('.') + 1)) + " tid type:3 OK");
		// The copied settings arrive after the steps return, so the test waits for termID to reach
		// the 3 it typed.
		app.waitFor(() -> ePOSApplication.termID == 3);
		assertEquals("Bar", ePOSApplication.stationName);
	}

	@Test
	public void e_theMenuExitsAndOpensTheReports() throws Exception {
		app.startWithMenu(p -> p.putString("TERMID", "1"));
		app.steps("Menu Exit");
		// The Exit entry leaves its activity finishing; a fresh start is then needed before
		// Reports can be opened.
		assertTrue(app.current().isFinishing());
		app.startWithMenu(p -> {
		});
		app.steps("Menu Reports");
		assertTrue(app.current() instanceof ReportActivity);
	}

	@Test
	public void f_fiskalyTssClientsPinAndClientList() throws Exception {
		// The TSS server whose port becomes FISKALYURL below, so the settings screen talks to it.
		fiskaly = new FiskalyStandIn(0, "", "");
		app.startWithMenu(p -> p.putString("FISKALYURL", "http://127.0.0.1:" + fiskaly.getPort() + "/"));
		// no TSS yet: the PIN change is refused
		app.steps("Menu Settings Change_PIN");
		app.waitFor(() -> String.valueOf(app.current().getTitle()).contains("change PIN Failed!"));
		// After the TSS is created and initialised, the same Change_PIN that failed earlier is
		// repeated, followed by client creation.
		app.steps("Create_TSS Init_TSS Change_PIN Create_Client");
		app.waitFor(() -> app.texts().toString().contains("10 New Clients Registered"));
		app.steps("OK List_Client");
		app.waitFor(() -> app.texts().toString().contains("3    "));
		app.steps("~2____");
		// Picking a client from the list stores it under FISKALYCLIENT.
		assertTrue(SettingsUtils.getValue("FISKALYCLIENT").length() > 0);
	}

	@Test
	public void g_receiveMenuUpdatesAndChangeServer() throws Exception {
		Launcher.backOffice("demo"); // before the app's first look-up of its name
		app.startWithMenu(p -> p.putString("WBOSITENAME", "demo").putString("TILLS", "Main,127.0.0.2;Bar,127.0.0.1"));
		File menu = new File(Launcher.SDCARD, "wbo/out/menu.upd");
		// Deleted first, so the file's existence afterwards comes from this menu update.
		menu.delete();
		app.steps("Menu Receive_Menu_Updates");
		app.waitFor(() -> menu.exists());
		app.steps("OK Menu Change_Server ~Bar OK");
		assertEquals("127.0.0.1", ePOSApplication.SERVER_IP);
	}

	@Test
	public void h_changeServerOnATillWithNoTillsListed() throws Exception {
		me.torvilix.epos.socketio.ServerManager.instance = null; // a new process reads the tills again
		// With TILLS gone there is no till list to choose from, and the dialog offers to set a new
		// server instead.
		app.startWithMenu(p -> p.remove("TILLS"));
		app.steps("Menu Change_Server");
		assertTrue(app.texts().toString(), app.texts().contains("Set New Server"));
	}
}
