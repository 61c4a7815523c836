package me.torvilix.epos.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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

import me.torvilix.epos.standin.BackOfficeStandIn;
import me.torvilix.epos.standin.PrinterStandIn;

/**
 * The host's part of the start: builds the real ePOSApplication and LoginActivity under
 * Robolectric, applies the steps given in -Dlauncher (space separated: a button's text or a view
 * id name is tapped, "type:TEXT" types into the focused field, "set:KEY=VALUE" puts a setting of
 * the app, "scale:KG" puts a scale stand-in on /dev/ttyS1 weighing KG, "terminal:VENDOR" a card
 * terminal stand-in of that kind with the card settings pointed at it), then prints the texts on screen, the log of the run and the printer stand-in's file
 * (a PrinterStandIn on 127.0.0.1 at -Dprinter.port, 9100 if unset: point LP1 at it with
 * set:LP1=127.0.0.1:9100), and saves a PNG of the screen.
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
		File printer = new File(System.getProperty("printer.out", "target/printer-out.txt")).getAbsoluteFile();
		printer.delete();
		PrinterStandIn stand = new PrinterStandIn(Integer.getInteger("printer.port", 9100), printer);
		// settings that the app reads as it starts (-Dlauncher.prefs="KEY=VALUE,KEY=VALUE"): put, then the app starts again with them
		String prefs = System.getProperty("launcher.prefs", "");
		for (String kv : prefs.isEmpty() ? new String[0] : prefs.split(","))
			put(kv.split("=", 2));
		String steps = System.getProperty("launcher", "").trim();
		String[] all = steps.isEmpty() ? new String[0] : steps.split("\\s+");
		int first = 0; // the leading set: and terminal: steps go before the start too (the login screen starts the NewCastles service)
		while (first < all.length && all[first].matches("(set|terminal):.*"))
			step(all[first++]);
		me.torvilix.epos.ePOSApplication.IS_SERVER = null; // the server terminal or a client of SERVERIP
		RuntimeEnvironment.getApplication().onCreate();
		start();
		for (String step : java.util.Arrays.copyOfRange(all, first, all.length))
			step(step);
		System.out.println("---- screen " + current.getClass().getSimpleName());
		for (String t : texts())
			System.out.println(t);
		if (!customerTexts().isEmpty())
			System.out.println("---- customer display");
		for (String t : customerTexts())
			System.out.println(t);
		System.out.println("---- log");
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			System.out.println(l.tag + ": " + l.msg);
		waitForPrinter();
		stand.close();
		System.out.println("---- printer stand-in output: " + printer + (printer.exists() ? " (" + printer.length() + " bytes)" : " (nothing printed)"));
		if (printer.exists())
			System.out.println(new String(Files.readAllBytes(printer.toPath()), "ISO-8859-1").replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "."));
		if (services.containsKey("FISCALIP"))
			System.out.println("---- fiscal printer stand-in output: " + FISCAL_OUT + "\n" + new String(Files.readAllBytes(FISCAL_OUT.toPath())));
		System.out.println("---- screen saved to " + png(new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile()));
	}

	public Activity current() {
		return current;
	}

	/**
	 * A card terminal stand-in of that card vendor kind (CREDITCARDVENDOR; CRYPTO: the crypto pay service; JAP: the Lane5000 on
	 * /dev/ttyS3 with the currency JPY; another value: Ingenico on the serial devices), the app's
	 * card settings pointed at it (before the login for NCS, whose service starts there).
	 */
	void terminal(String vendor) throws Exception {
		me.torvilix.epos.standin.CardTerminalStandIns.Terminal t = null;
		android.content.SharedPreferences p = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		switch (vendor) {
		case "CRYPTO": // the crypto pay service's stand-in (the one that set:CRYPTOURL starts), the app's CRYPTOURL and CRYPTOKEY pointed at it
			p.edit().putString("CRYPTOURL", "http://127.0.0.1:8092/").putString("CRYPTOKEY", "merchant-key").commit();
			service("CRYPTOURL", "http://127.0.0.1:8092/");
			break;
		case "NCS": t = new me.torvilix.epos.standin.CardTerminalStandIns.NewCastles(8083); break;
		case "ADYEN": t = new me.torvilix.epos.standin.CardTerminalStandIns.Adyen(0); break;
		case "TPV": t = new me.torvilix.epos.standin.CardTerminalStandIns.Tpv(0); break;
		case "AXEPT": t = new me.torvilix.epos.standin.CardTerminalStandIns.Axept(0); break;
		case "CLOVER": t = new me.torvilix.epos.standin.CardTerminalStandIns.Clover(0); break;
		case "PAX": t = new me.torvilix.epos.standin.CardTerminalStandIns.Pax(0); break;
		case "PCCW": t = new me.torvilix.epos.standin.CardTerminalStandIns.Pccw(1129, "12345678"); break;
		case "IGIP": t = new me.torvilix.epos.standin.CardTerminalStandIns.IngenicoIp(18101); break;
		case "IGSP": t = new me.torvilix.epos.standin.CardTerminalStandIns.IgSpain(RuntimeEnvironment.getApplication()); break;
		case "JAP": t = me.torvilix.epos.standin.CardTerminalStandIns.Lane5000.serial("/dev/ttyS3"); break;
		default: t = me.torvilix.epos.standin.CardTerminalStandIns.IngenicoIp.serial("/dev/ttyS1", "/dev/ttyS3", "/dev/ttyACM0");
		}
		String port = t == null || t.getPort() == 0 || vendor.equals("NCS") || vendor.equals("PCCW") ? "" : ":" + t.getPort();
		p.edit().putString("CREDITCARDVENDOR", vendor).putString("CREDITCARDIP", "127.0.0.1" + port).putBoolean("PRINTCARDRECEIPT", true).commit();
		if (vendor.equals("JAP")) // the Lane5000 service is the one for the yen
			p.edit().putString("CURRENCYCODE", "JPY").commit();
		me.torvilix.epos.ePOSApplication.loadSettings(p);
		if (me.torvilix.epos.hardware.CreditcardManager.instance != null) // a service of another kind: the new one
			me.torvilix.epos.hardware.CreditcardManager.instance.resetCurrentCS();
	}

	static boolean imported;

	/**
	 * The start of a test of the app as a new process makes it: the app's start runs again and the
	 * settings start afresh with those given, the first start of the JVM begins with an empty
	 * database and imports the menu, no order yet; the login screen shows.
	 */
	public void startWithMenu(Consumer<android.content.SharedPreferences.Editor> settings) throws Exception {
		if (!imported) {
			new File(SDCARD, "wellpos-menu.db").delete();
			new File(SDCARD, "wellpos-sales.db").delete();
		}
		me.torvilix.epos.ePOSApplication.started = false;
		java.lang.reflect.Field single = me.torvilix.epos.SettingUtils.class.getDeclaredField("settingUtilsInstance");
		single.setAccessible(true);
		single.set(null, null);   // it holds the settings of the application it was made with
		android.content.SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(me.torvilix.epos.ePOSApplication.context);
		android.content.SharedPreferences.Editor e = pref.edit();
		settings.accept(e);
		e.commit();
		me.torvilix.epos.ePOSApplication.loadSettings(pref);
		start();
		if (!imported && me.torvilix.epos.data.DataSource.getUserByLoginCode("1234") == null)
			steps("wboInfo type:1 OK OK");
		imported = true;
		me.torvilix.epos.ePOSApplication.setCurrentOrder(null);   // a new sign-in, a new order
	}

	/** startWithMenu, then Ann (PIN 1234) signs in: the order screen shows */
	public void signIn(Consumer<android.content.SharedPreferences.Editor> settings) throws Exception {
		startWithMenu(settings);
		pin("1234");
		if (!(current instanceof me.torvilix.epos.ui.activity.ScreenShowActivity))
			throw new IllegalStateException("not signed in: " + texts());
	}

	/** the PIN's digits, then ENTER, on the login screen */
	public void pin(String pin) throws Exception {
		for (char c : pin.toCharArray())
			step("" + c);
		step("ENTER");
	}

	/** the steps, space separated ("_" = space in a text) */
	public void steps(String steps) throws Exception {
		for (String s : steps.split(" "))
			step(s);
	}

	/** lets the app and its background work run until the condition holds (at most 20 s) */
	public void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++)
			settle();
		if (!done.getAsBoolean())
			throw new AssertionError("not done; screen " + texts() + "\n" + log());
	}

	/** storage folders, the back-office menu file in /sdcard/wbo/out, then the app and its login screen */
	public void start() throws Exception {
		ShadowLog.clear();
		Path out = Paths.get(SDCARD.getPath(), "wbo", "out");
		Files.createDirectories(out);
		// the back office's files: the menu and the receipt logo
		for (String name : new String[] { "menu.upd", "receiptlogo.jpg" }) {
			Path file = Paths.get("src/main/assets/wbo/out", name);
			if (Files.exists(file))
				Files.copy(file, out.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
		// the app's classes read this machine's clock (robolectric.properties instruments none of them), and
		// Android's clock (looper, SystemClock) starts at this date and time too, as a phone's
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(Math.max(0, java.time.Clock.systemUTC().millis() - SystemClock.uptimeMillis())));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		// the app's data folder that the code names (BackupTerm: its settings file) is the host's app data folder
		try {
			Path data = Paths.get("/data/data/me.torvilix.epos");
			Files.createDirectories(data.getParent());
			Files.deleteIfExists(data);
			Files.createSymbolicLink(data, RuntimeEnvironment.getApplication().getDataDir().toPath());
			// the journals that a phone's SQLite (journal mode TRUNCATE) keeps beside the databases
			for (String db : new String[] { "wellpos-menu.db-journal", "wellpos-sales.db-journal" })
				new File(SDCARD, db).createNewFile();
		} catch (java.io.IOException e) {
			System.out.println("no /data/data link: " + e);
		}
		okhttpOnHost();
		appTaskRuns();
		// the phone's second screen (an external one, for presentations), where the customer display (POLEDISPLAYTYPE=DUAL) shows
		android.hardware.display.DisplayManager displays = (android.hardware.display.DisplayManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DISPLAY_SERVICE);
		if (displays.getDisplays(android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length == 0)
			org.robolectric.shadows.ShadowDisplayManager.addDisplay("w800dp-h480dp", android.view.Display.TYPE_EXTERNAL);
		startActivity(new Intent(RuntimeEnvironment.getApplication(), Class.forName(START)));
	}

	/**
	 * On Android okhttp reads the trust manager out of the SSL factory that an app hands it (the card
	 * terminals' clients do); on the host (Conscrypt under Robolectric) it cannot, so there the
	 * platform gives the system's trust manager.
	 */
	static void okhttpOnHost() {
		okhttp3.internal.platform.Platform.Companion.resetForTests(new okhttp3.internal.platform.Platform() {
			@Override
			public javax.net.ssl.X509TrustManager trustManager(javax.net.ssl.SSLSocketFactory factory) {
				return platformTrustManager();
			}
		});
	}

	/**
	 * the phone: its task list holds the app's task (card services that answer on the device bring
	 * it to the front), its battery is charged (the NewCastles terminal asks)
	 */
	static void appTaskRuns() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((android.os.BatteryManager) app.getSystemService(android.content.Context.BATTERY_SERVICE))
				.setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 100);
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.id = 1;
		task.topActivity = new android.content.ComponentName(app, START);
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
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
		// at least a second, and on until the app's background tasks (AsyncTask) are done, 20 s at most
		java.util.concurrent.ThreadPoolExecutor bg = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Android's clock runs as this machine's does while the app works (by the time gone, 25 ms at least)
		for (int i = 0; i < 800 && (i < 40 || bg.getActiveCount() > 0 || !shadowOf(android.os.Looper.getMainLooper()).isIdle()); i++) {
			ShadowLooper.idleMainLooper(Math.max(25, java.time.Clock.systemUTC().millis() - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		Application app = RuntimeEnvironment.getApplication();
		if (ShadowUtils.restartRequested) {
			ShadowUtils.restartRequested = false;
			restart();
			return;
		}
		if (current.isFinishing() && controllers.size() > 1) {
			back();
			return;
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null)
			next = shadowOf(current).getNextStartedActivity();
		if (next != null && next.getComponent() == null) // another app's screen, such as a browser: not followed
			android.util.Log.i("Launcher", "opened outside the app: " + next.getAction() + " " + next.getDataString());
		else if (next != null)
			startActivity(next);
	}

	/** a finished screen: the one below it comes back and gets its result, as Android gives it */
	void back() throws Exception {
		Activity done = current;
		controllers.remove(controllers.size() - 1).pause().stop().destroy();
		ActivityController<?> below = controllers.get(controllers.size() - 1);
		current = (Activity) below.get();
		shadowOf(current).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		below.pause().resume();
		settle();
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
		// the settings are read again from their file (a restore may have replaced it)
		java.lang.reflect.Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
		cache.setAccessible(true);
		cache.set(null, null);
		java.lang.reflect.Field single = me.torvilix.epos.SettingUtils.class.getDeclaredField("settingUtilsInstance");
		single.setAccessible(true);
		single.set(null, null);
		me.torvilix.epos.ePOSApplication.loadSettings(android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		startActivity(new Intent(RuntimeEnvironment.getApplication(), Class.forName(START)));
	}

	/** waits (up to 30 s) until the app's print spool folders (/sdcard/spooler/LPn) are empty */
	public static void waitForPrinter() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			File[] lps = new File(SDCARD, "spooler").listFiles((d, n) -> n.startsWith("LP"));
			boolean empty = true;
			for (File lp : lps == null ? new File[0] : lps)
				empty &= lp.list() == null || lp.list().length == 0;
			if (empty && i > 10)
				return;
			Thread.sleep(100);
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
			// a run's back office holds this run's uploads only (not those of an earlier run)
			File[] old = backOffice.received.listFiles();
			for (File f : old == null ? new File[0] : old)
				f.delete();
			backOffice.start(443);
			trust(backOffice.keys(), backOffice.hosts);
		}
		return backOffice;
	}

	static java.security.KeyStore trusted;

	/**
	 * This host resolves the names to 127.0.0.1 (StandInHosts) and trusts the certificates of the
	 * key store besides those trusted already: the default TLS context, and the trust store that
	 * a client made with the platform's trust manager (OkHttp) reads.
	 */
	public static void trust(java.security.KeyStore keys, String... hosts) throws Exception {
		String known = System.getProperty("standin.hosts", "");
		System.setProperty("standin.hosts", known + (known.isEmpty() ? "" : ",") + String.join(",", hosts));
		if (trusted == null) {
			trusted = java.security.KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
		}
		for (String alias : java.util.Collections.list(keys.aliases()))
			trusted.setCertificateEntry(hosts[0] + "-" + alias, keys.getCertificate(alias));
		File store = new File("target/standin-trust.p12");
		try (java.io.OutputStream out = new java.io.FileOutputStream(store)) {
			trusted.store(out, "standin".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		javax.net.ssl.SSLContext.setDefault(ctx);
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	static me.torvilix.epos.standin.FutureTicketingStandIn futureTicketing;
	static me.torvilix.epos.standin.FortressStandIn fortress;
	static me.torvilix.epos.standin.FiskalTrustStandIn fiskaltrust;

	/**
	 * The Future Ticketing stand-in for the account KEY (secret: the FTSECRET setting) at
	 * external.futureticketing.ie (127.0.0.1:443; so not together with the back office's stand-in),
	 * with an event of two products.
	 */
	public static me.torvilix.epos.standin.FutureTicketingStandIn futureTicketing(String key) throws Exception {
		if (futureTicketing == null) {
			String secret = me.torvilix.epos.utils.SettingsUtils.getString("FTSECRET", "");
			futureTicketing = new me.torvilix.epos.standin.FutureTicketingStandIn(key, secret, new File("target/futureticketing"))
					.addEvent(1, "Cup Final", "Adult:20.00:100", "Child:10.00:2").start(443);
			trust(futureTicketing.keys(), me.torvilix.epos.standin.FutureTicketingStandIn.HOST);
		}
		return futureTicketing;
	}

	static com.valrefen.network.standin.FreewayHostStandIn freeway;

	/**
	 * The valrefen (FCC) terminal's stand-ins: the Freeway host, which the card service's URL field
	 * points at (no setting feeds it), and a RUA reader plugged in on USB, where the service looks
	 * for readers when it starts; the free space the store and forward rules check.
	 */
	static void valrefen() throws Exception {
		if (freeway == null) {
			freeway = new com.valrefen.network.standin.FreewayHostStandIn().start();
			me.torvilix.epos.hardware.valrefen.CreditcardService4ValreFen.Companion.getMyInstance().setSERVICE_URL(freeway.url().toString());
			com.landicorp.emv.comm.api.CommunicationManagerBase.attachReader(new com.landicorp.emv.comm.standin.LandiReaderStandIn(
					com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV, "RP45", "USB-0001", "RP45", 80));
			org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 262144, 262144, 262144);
		}
	}

	static final File FISCAL_OUT = new File("target/italy-fiscal-out.txt").getAbsoluteFile();
	static final java.util.Map<String, AutoCloseable> services = new java.util.HashMap<>();

	/**
	 * The stand-in of the service that the setting points at (FISCALIP, FISKALYURL, GLURL, CRYPTOURL), at the
	 * setting's port, once a run: the Italy fiscal printer (its output in target/italy-fiscal-out.txt), fiskaly
	 * with the key and secret the app holds, Guestline for the GLSITEID, GLOPERATOR and GLPASSWORD set before
	 * (a guest in room 12), crypto pay for the CRYPTOKEY set before.
	 */
	public static void service(String key, String value) throws Exception {
		int port = Integer.parseInt(value.replaceAll("^.*:(\\d+)/?$", "$1"));
		if (services.containsKey(key))
			return;
		java.util.function.Function<String, String> set = k -> me.torvilix.epos.utils.SettingsUtils.getString(k, "");
		if (key.equals("FISCALIP")) {
			FISCAL_OUT.delete();
			me.torvilix.epos.standin.ItalyFiscalPrinterStandIn f = new me.torvilix.epos.standin.ItalyFiscalPrinterStandIn(FISCAL_OUT).start(port);
			services.put(key, f::stop);
		} else if (key.equals("FISKALYURL"))
			services.put(key, new me.torvilix.epos.standin.FiskalyStandIn(port, me.torvilix.epos.connect.fiskaly.APIBody.INSTANCE.getApi_key(),
					me.torvilix.epos.connect.fiskaly.APIBody.INSTANCE.getApi_secret()));
		else if (key.equals("GLURL")) {
			me.torvilix.epos.standin.GuestlineStandIn g = new me.torvilix.epos.standin.GuestlineStandIn(port, set.apply("GLSITEID"), set.apply("GLOPERATOR"), set.apply("GLPASSWORD"));
			g.addBooking("12", "BK100", "Mr Smith", "F1001");
			services.put(key, g);
		} else if (key.equals("CRYPTOURL"))
			services.put(key, new me.torvilix.epos.standin.CryptoPayStandIn(port, set.apply("CRYPTOKEY")));
	}

	static me.torvilix.epos.jdelivery.DeliveryBroadcastService delivery;

	/** taps the view with that id name or text ("_" = space), types "type:TEXT" into the focused field, or puts a setting "set:KEY=VALUE" */
	public void step(String raw) throws Exception {
		String step = raw.replace('_', ' ');
		System.out.println(">> " + step);
		if (step.equals("wait") || step.startsWith("wait:")) {
			// a few seconds for background work (saving, printing) that takes longer than a tap's settle;
			// "wait:SECONDS" that long (a server terminal serving the others)
			long end = System.currentTimeMillis() + 1000L * (step.length() > 5 ? Integer.parseInt(step.substring(5)) : 0);
			for (int i = 0; i < 12 || System.currentTimeMillis() < end; i++)
				settle();
		} else if (step.equals("back")) { // the phone's back key
			current.onBackPressed();
		} else if (step.startsWith("set:")) {
			String[] kv = step.substring(4).split("=", 2);
			put(kv);
			if (kv[0].equals("WBOSITENAME")) // the back office's site: its stand-in starts
				backOffice(kv[1]);
			if (kv[0].equals("FTKEY")) // the Future Ticketing account: its stand-in starts
				futureTicketing(kv[1]);
			if (kv[0].equals("FTSERVERIP") && fortress == null) { // the Fortress till API: its stand-in at that port (HTTPS, trusted), a card with a voucher
				(fortress = new me.torvilix.epos.standin.FortressStandIn(new File("target/fortress")).start(Integer.parseInt(kv[1].split(":")[1])))
						.addCard("CARD123456", 2500, "FREECOFFEE=2100");
				trust(fortress.keys(), "127.0.0.1");
			}
			if (kv[0].equals("FTRSTEND9") && fiskaltrust == null) // the fiskaltrust signing service: its stand-in at that port
				fiskaltrust = new me.torvilix.epos.standin.FiskalTrustStandIn().start(java.net.URI.create(kv[1]).getPort());
			if (kv[0].equals("CREDITCARDVENDOR") && kv[1].equals("FCC")) // the valrefen terminal: its stand-ins
				valrefen();
			if (kv[0].matches("FISCALIP|FISKALYURL|GLURL|CRYPTOURL")) // a fiscal or partner service: its stand-in
				service(kv[0], kv[1]);
		} else if (step.startsWith("scale:")) {
			// a weighing scale stand-in on the serial device the app's scale reader opens, KG on it
			me.torvilix.epos.standin.ScaleStandIn.attach("/dev/ttyS1", Double.parseDouble(step.substring(6)));
		} else if (step.startsWith("delivery:")) {
			// the delivery app's broadcast of its order counts (JSON, as given), to the service the app started, run as Android runs it
			Application app = RuntimeEnvironment.getApplication();
			for (Intent s; delivery == null && (s = shadowOf(app).getNextStartedService()) != null;)
				if (s.getComponent().getClassName().equals(me.torvilix.epos.jdelivery.DeliveryBroadcastService.class.getName()))
					delivery = Robolectric.buildService(me.torvilix.epos.jdelivery.DeliveryBroadcastService.class, s).create().get();
			app.sendBroadcast(new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).putExtra("DELIVERY_INFO", raw.substring(9)));
		} else if (step.equals("wallet")) {
			// the customer's wallet pays the crypto payment whose QR code shows: a GET on the code's address
			java.util.Map<String, com.google.gson.JsonObject> pay = ((me.torvilix.epos.standin.CryptoPayStandIn) services.get("CRYPTOURL")).payments;
			new java.net.URL(new ArrayList<>(pay.values()).get(pay.size() - 1).get("qr_code").getAsString()).openStream().close();
		} else if (step.startsWith("line:")) {
			// a finger on the order or tender line that shows the text, in the check's list: the line is selected
			View v = null;
			for (View root : roots())
				v = v != null ? v : line(root, step.substring(5), null);
			if (v == null)
				throw new IllegalStateException("no line: " + step + " on " + texts());
			v.performClick();
		} else if (step.startsWith("terminal:")) {
			terminal(step.substring(9).toUpperCase(java.util.Locale.US));
		} else if (step.startsWith("type:")) {
			EditText e = focusedEdit();
			if (e == null)
				throw new IllegalStateException("no field to type into");
			e.append(step.substring(5));
		} else {
			View v = find(raw);
			if (v == null)
				throw new IllegalStateException("nothing to tap: " + step + " on " + texts());
			if (v.getRootView() == current.getWindow().getDecorView())
				current.onUserInteraction(); // as the screen's window does for each touch
			if (v.hasOnClickListeners())
				v.performClick();
			else if (v.getParent() instanceof android.widget.AdapterView) { // an entry of a list
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
				list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
			} else
				touch(v);
		}
		if (current != null) // not before the start
			settle();
	}

	/** puts a setting ("true"/"false" as a boolean); as the settings screen does, the app takes the settings in again */
	static void put(String[] kv) {
		android.content.SharedPreferences.Editor e = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (kv[1].equals("true") || kv[1].equals("false"))
			e.putBoolean(kv[0], Boolean.parseBoolean(kv[1])).commit();
		else
			e.putString(kv[0], kv[1]).commit();
		me.torvilix.epos.ePOSApplication.loadSettings(android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
	}

	/**
	 * a finger's tap for views that read touches, at a person's pace (on the app's clock, which
	 * Robolectric keeps: the order screen drops a tap within 500 ms of the last): down, held past
	 * the tap timeout, then up
	 */
	static void touch(View v) throws InterruptedException {
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + 10, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	List<View> roots() {
		List<View> roots = new ArrayList<View>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getWindow() != null && !(d instanceof android.app.Presentation))
			roots.add(d.getWindow().getDecorView());
		roots.add(current.getWindow().getDecorView());
		if (netStatus() != null)
			roots.add(netStatus());
		// the app's floating views (overlays such as the delivery status)
		android.view.WindowManager wm = (android.view.WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
		for (View o : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
			if (((android.view.WindowManager.LayoutParams) o.getLayoutParams()).type == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				roots.add(o);
		return roots;
	}

	/** the tills' network status over the screens (SHOWNETSTATUS), when shown */
	static View netStatus() {
		View status = com.yhao.floatwindow.FloatWindow.get() == null ? null : com.yhao.floatwindow.FloatWindow.get().getView();
		return status != null && status.isAttachedToWindow() ? status : null;
	}

	/** the view of that id name, as it is, or else of that text ("_" = space) */
	public View find(String what) {
		int id = current.getResources().getIdentifier(what, "id", current.getPackageName());
		for (View root : roots()) {
			View v = id != 0 ? root.findViewById(id) : null;
			if (v == null)
				v = findText(root, what.replace('_', ' '));
			if (v != null)
				return v;
		}
		return null;
	}

	static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		String shown = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
		// "~TEXT": the first text that holds TEXT (a list entry such as a recalled check)
		if (v instanceof TextView && !(v instanceof EditText)
				&& (text.startsWith("~") ? shown.contains(text.substring(1)) : text.equalsIgnoreCase(shown)))
			return v.isClickable() || v.hasOnClickListeners() || v.getParent() instanceof android.widget.AdapterView ? v : (View) v.getParent();
		if (!(v instanceof TextView) && text.equalsIgnoreCase(String.valueOf(v.getContentDescription()))) // a button such as the action bar's menu
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** in a list (RecyclerView), the first clickable view of the row (the list's child) that shows the text */
	static View line(View v, String text, View row) {
		if (row != null && v.isShown() && (v.isClickable() || v.hasOnClickListeners()) && findText(row, text) != null)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View child = ((ViewGroup) v).getChildAt(i);
				View f = line(child, text, v instanceof android.support.v7.widget.RecyclerView ? child : row);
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

	/** the texts on the customer display (POLEDISPLAYTYPE=DUAL: DualPresentation on the second screen) */
	public List<String> customerTexts() {
		List<String> out = new ArrayList<String>();
		me.torvilix.epos.DualPresentation d = me.torvilix.epos.DualPresentation.getInsstance();
		if (d != null && d.isShowing())
			collectTexts(d.getWindow().getDecorView(), out);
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
		Canvas canvas = new Canvas(b);
		root.draw(canvas);
		if (netStatus() != null) {
			android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) netStatus().getLayoutParams();
			canvas.translate(at.x, at.y);
			netStatus().draw(canvas);
		}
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
