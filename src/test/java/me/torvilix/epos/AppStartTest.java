package me.torvilix.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.yhao.floatwindow.FloatWindow;

import java.io.File;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.DatabaseMenuHelper;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.ui.activity.LoginActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

/**
 * The jobs of the start, tried through the launcher as a user would: import the menu on an empty
 * database, sign in, wrong and empty PIN; the links that the start starts: the zipped upload, the
 * tills' network status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {
	final Launcher app = new Launcher();

	/**
	 * starts the app; the first start of the run begins with an empty database and imports the menu; the
	 * app's links start with the terminal's settings: the back-office upload zipped (UPWBOZIP, ZIPMINS), the
	 * tills' network status (SHOWNETSTATUS; TILLS: this till and one that answers nothing)
	 */
	void start() throws Exception {
		android.content.SharedPreferences p = android.preference.PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
		p.edit().putBoolean("UPWBOZIP", true).putString("ZIPMINS", "1").putBoolean("SHOWNETSTATUS", true)
				.putString("TILLS", "Till 1,127.0.0.1;Till 2,till2.invalid").commit();
		ePOSApplication.loadSettings(p);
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

	@Test
	public void d_theSalesGoZippedToTheBackOffice() throws Exception {
		start();
		// a phone's clock (the zip waits ZIPMINS after the last upload)
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, Clock.systemUTC().millis() - SystemClock.uptimeMillis())));
		app.steps("set:WBOSITENAME=demo 1 2 3 4 ENTER Burger Cash £20 OK btnChangeClose");
		File received = Launcher.backOffice("demo").received;
		// the zip task lets the exports' writers finish for 30 s before it zips them (an earlier zip may
		// hold the exports that an earlier test class left pending)
		for (int i = 0; i < 900 && received.list((d, n) -> n.startsWith("sales-demo-001-1-")).length == 0; i++)
			Thread.sleep(100);
		assertTrue(received.list((d, n) -> n.startsWith("demo-001-T1-") && n.endsWith(".zip")).length > 0);
		String[] sales = received.list((d, n) -> n.startsWith("sales-demo-001-1-"));
		assertTrue(new String(Files.readAllBytes(new File(received, sales[0]).toPath())).contains("Burger"));
	}

	@Test
	public void e_theTillsNetworkStatusShows() throws Exception {
		start();
		app.waitFor(() -> app.texts().contains("Till 2"));
		ViewGroup tills = FloatWindow.get().getView().findViewById(R.id.rvTill);
		// this till answers, the other one does not
		assertEquals(Color.GREEN, ((ColorDrawable) tills.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.RED, ((ColorDrawable) tills.getChildAt(1).getBackground()).getColor());
	}

	@Test
	public void f_theStartGoesOnWhereNoTillsAreListed() throws Exception {
		// a new process: its network status reads the tills again
		org.greenrobot.eventbus.EventBus.getDefault().unregister(me.torvilix.epos.socketio.status.NetworkStatusManager.getInstance());
		java.lang.reflect.Field single = me.torvilix.epos.socketio.status.NetworkStatusManager.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null);
		app.startWithMenu(p -> p.putBoolean("SHOWNETSTATUS", true).remove("TILLS"));
		pin("1234");
		assertTrue(app.current() instanceof ScreenShowActivity);
	}

	/** a menu database of version 2 whose departments have AgeRestriction already opens with SortScreenByName added */
	@Test
	public void g_anOlderMenuDatabaseIsUpgraded() throws Exception {
		start();
		SQLiteDatabase db = DatabaseMenuHelper.helper.getWritableDatabase();
		db.execSQL("ALTER TABLE department DROP COLUMN SortScreenByName");
		db.setVersion(2);
		// that menu as the file that the app opens anew
		new File(Launcher.SDCARD, "wellpos-menu.db").delete();
		db.execSQL("VACUUM INTO '" + new File(Launcher.SDCARD, "wellpos-menu.db") + "'");
		DAO.getInstance().closeMenu();
		DAO.getInstance().buildMenuConnection();
		assertEquals("Mains", ((Department) DAO.getInstance().getDao(Department.class).queryForId(2L)).departmentDesc);
	}
}
