package me.torvilix.epos.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.torvilix.epos.standin.BackOfficeStandIn;
import me.torvilix.epos.standin.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the start: builds the real ePOSApplication and LoginActivity under
 * Robolectric, applies the steps given in -Dlauncher (space separated: a button's text or a view
 * id name is tapped, "type:TEXT" types into the focused field, "set:KEY=VALUE" sets a setting), then prints the texts on screen,
 * the log of the run and the printer stand-in's file, and saves a PNG of the screen.
 *
 * mvn -o -q test -Dtest=Launcher -Dlauncher="1 2 3 4 ENTER"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = me.torvilix.epos.ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	public static final String START = "me.torvilix.epos.ui.activity.LoginActivity";
	/** the code names /sdcard: on the host it is that folder, made when missing */
	public static final File SDCARD = new File("/sdcard");
	Activity current;
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Test
	public void run() throws Exception {
		start();
		String steps = System.getProperty("launcher", "").trim();
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+"))
			step(step.replace('_', ' '));
		System.out.println("---- screen " + current.getClass().getSimpleName());
		for (String t : texts())
			System.out.println(t);
		System.out.println("---- log");
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			System.out.println(l.tag + ": " + l.msg);
		File printer = PRINTER_OUT;
		System.out.println("---- printer stand-in output: " + printer + (printer.exists() ? " (" + printer.length() + " bytes)" : " (nothing printed)"));
		System.out.println("---- screen saved to " + png(new File("target/screen.png").getAbsoluteFile()));
	}

	public Activity current() {
		return current;
	}

	/** storage folders, the back-office menu file in /sdcard/wbo/out, then the app and its login screen */
	public void start() throws Exception {
		ShadowLog.clear();
		startPrinter();
		Path out = Paths.get(SDCARD.getPath(), "wbo", "out");
		Files.createDirectories(out);
		Path menu = Paths.get("src/main/assets/wbo/out/menu.upd");
		if (Files.exists(menu))
			Files.copy(menu, out.resolve("menu.upd"), StandardCopyOption.REPLACE_EXISTING);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		startActivity(new Intent(RuntimeEnvironment.getApplication(), Class.forName(START)));
	}

	public static final File PRINTER_OUT = new File(System.getProperty("printer.out", "target/printer-out.txt")).getAbsoluteFile();
	static PrinterStandIn printer;

	/** the receipt printer stand-in on 127.0.0.1:9100, the app's printer 1 (setting LP1) unless set otherwise */
	static void startPrinter() throws Exception {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		if (!pref.contains("LP1"))
			pref.edit().putString("LP1", "127.0.0.1:9100").commit();
		if (printer == null) {
			PRINTER_OUT.delete();
			try {
				printer = new PrinterStandIn(9100, PRINTER_OUT);
			} catch (java.net.BindException e) { // already serving, started from another test class's loader
			}
		}
	}

	static BackOfficeStandIn backOffice;

	/**
	 * The back-office stand-in for that site (setting WBOSITENAME) on 127.0.0.1:443, serving the
	 * shipped menu file and keeping what is uploaded in target/backoffice/received; this host
	 * resolves the site's names to it (StandInHosts) and trusts its certificate.
	 */
	public static BackOfficeStandIn backOffice(String site) throws Exception {
		if (backOffice == null) {
			backOffice = new BackOfficeStandIn(site, new File("src/main/assets/wbo/out/menu.upd"), new File("target/backoffice"));
			backOffice.start(443);
			System.setProperty("standin.hosts", String.join(",", backOffice.hosts));
			javax.net.ssl.SSLContext trust = backOffice.trustingContext();
			javax.net.ssl.SSLContext.setDefault(trust);
			javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
		}
		return backOffice;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void startActivity(Intent intent) throws Exception {
		ActivityController<?> c = Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent);
		controllers.add(c);
		current = (Activity) c.setup().get();
		settle();
	}

	/** runs the main looper and the background work until the app is idle, and follows started screens */
	public void settle() throws Exception {
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		Application app = RuntimeEnvironment.getApplication();
		if (ShadowUtils.restartRequested) {
			ShadowUtils.restartRequested = false;
			restart();
			return;
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null)
			next = shadowOf(current).getNextStartedActivity();
		if (next != null)
			startActivity(next);
	}

	/**
	 * What a new process does: the screens are gone, the app is not started (so the login screen
	 * loads the data again) and the login screen opens.
	 */
	void restart() throws Exception {
		System.out.println(">> restart");
		for (ActivityController<?> c : controllers)
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		controllers.clear();
		Class.forName("me.torvilix.epos.ePOSApplication").getField("started").setBoolean(null, false);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		startActivity(new Intent(RuntimeEnvironment.getApplication(), Class.forName(START)));
	}

	/** taps the view with that id name or text, or types "type:TEXT" into the focused field */
	public void step(String step) throws Exception {
		System.out.println(">> " + step);
		if (step.startsWith("set:")) { // a setting of the app: set:KEY=VALUE
			String[] kv = step.substring(4).split("=", 2);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
			pref.edit().putString(kv[0], kv[1]).commit();
			me.torvilix.epos.ePOSApplication.loadSettings(pref);
			if (kv[0].equals("WBOSITENAME"))
				backOffice(kv[1]);
		} else if (step.startsWith("type:")) {
			EditText e = focusedEdit();
			if (e == null)
				throw new IllegalStateException("no field to type into");
			e.append(step.substring(5));
		} else {
			View v = find(step);
			if (v == null)
				throw new IllegalStateException("nothing to tap: " + step + " on " + texts());
			if (v.hasOnClickListeners())
				v.performClick();
			else
				touch(v);
		}
		settle();
	}

	/** a finger's tap for views that read touches, at a person's pace: down, held past the tap timeout, then up */
	static void touch(View v) throws InterruptedException {
		Thread.sleep(600);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // the app's clock (DoubleClickCheck) is the looper's
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + 10, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	List<View> roots() {
		List<View> roots = new ArrayList<View>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getWindow() != null)
			roots.add(d.getWindow().getDecorView());
		roots.add(current.getWindow().getDecorView());
		return roots;
	}

	View find(String what) {
		int id = current.getResources().getIdentifier(what, "id", current.getPackageName());
		for (View root : roots()) {
			View v = id != 0 ? root.findViewById(id) : null;
			if (v == null)
				v = findText(root, what);
			if (v != null)
				return v;
		}
		return null;
	}

	static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && !(v instanceof EditText) && text.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
			return v.isClickable() || v.hasOnClickListeners() ? v : (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	EditText focusedEdit() {
		for (View root : roots()) {
			View f = root.findFocus();
			if (f instanceof EditText)
				return (EditText) f;
			EditText e = firstEdit(root);
			if (e != null)
				return e;
		}
		return null;
	}

	static EditText firstEdit(View v) {
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** the texts shown: the screen's title and every visible text, dialogs first */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		if (current.getTitle() != null)
			out.add("[title] " + current.getTitle());
		for (View root : roots())
			collectTexts(root, out);
		return out;
	}

	static void collectTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString().trim();
			if (t.length() > 0)
				out.add((v instanceof EditText ? "[field] " : "") + t);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}

	File png(File file) throws Exception {
		View root = current.getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream os = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return file;
	}

	public static String log() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			sb.append(l.tag).append(": ").append(l.msg).append('\n');
		return sb.toString();
	}
}
