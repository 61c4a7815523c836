package me.torvilix.epos;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

/** The start of the fiscal and partner jobs' tests: the menu in, the settings of the job, Ann signed in. */
public class FiscalJobs {
	static boolean imported;

	public static void signIn(Launcher app, Consumer<SharedPreferences.Editor> settings) throws Exception {
		if (!imported) {
			new File(Launcher.SDCARD, "wellpos-menu.db").delete();
			new File(Launcher.SDCARD, "wellpos-sales.db").delete();
		}
		// a new process (Robolectric makes a new application and starts its clock again at each
		// test): the app's start runs again, the double-tap guard and the settings start afresh
		ePOSApplication.started = false;
		java.lang.reflect.Field last = me.torvilix.epos.utils.DoubleClickCheck.class.getDeclaredField("lastClick");
		last.setAccessible(true);
		last.setLong(null, 0L);
		java.lang.reflect.Field single = SettingUtils.class.getDeclaredField("settingUtilsInstance");
		single.setAccessible(true);
		single.set(null, null);   // it holds the settings of the application it was made with
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
		SharedPreferences.Editor e = pref.edit();
		settings.accept(e);
		e.commit();
		ePOSApplication.loadSettings(pref);
		app.start();
		if (!imported && DataSource.getUserByLoginCode("1234") == null) {
			for (String s : new String[] { "wboInfo", "type:1", "OK", "OK" })
				app.step(s);
		}
		imported = true;
		ePOSApplication.setCurrentOrder(null);   // a new sign-in, a new order
		for (String s : new String[] { "1", "2", "3", "4", "ENTER" })
			app.step(s);
		if (!(app.current() instanceof ScreenShowActivity))
			throw new IllegalStateException("not signed in: " + app.texts());
	}

	/** lets the app and its background work run until the condition holds (at most 20 s) */
	public static void waitFor(Launcher app, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++)
			app.settle();
		if (!done.getAsBoolean())
			throw new AssertionError("not done; screen " + app.texts() + "\n" + Launcher.log());
	}
}
