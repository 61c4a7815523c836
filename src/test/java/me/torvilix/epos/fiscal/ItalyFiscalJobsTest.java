package me.torvilix.epos.fiscal;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.function.funcs.MediaTypeHKFunction;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.ItalyFiscalPrinterStandIn;
import me.torvilix.epos.utils.FileUtils;

/**
 * J27: with the setting ITALY, a cash sale of a Burger goes to the fiscal printer as a fiscal
 * receipt, then the last check (2407), X (2405) and Z (2406) functions; a last check before any
 * receipt is refused by the printer and its command file is kept to be sent again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class ItalyFiscalJobsTest {
	final Launcher app = new Launcher();

	@Test
	public void receiptLastCheckXAndZOnTheFiscalPrinter() throws Exception {
		File out = new File("target/italy-fiscal-out.txt").getAbsoluteFile();
		out.delete();
		File pending = new File(Launcher.SDCARD, "f1fiscal");
		FileUtils.deleteDir(pending);
		// the sent files are moved here under the order's id and clock time, which repeat from run to run
		FileUtils.deleteDir(new File(Launcher.SDCARD, "f1fiscaldone"));
		ItalyFiscalPrinterStandIn printer = new ItalyFiscalPrinterStandIn(out).start();
		try {
			// the menu imported first: the import's restart would start the uploader a second time
			app.startWithMenu(p -> p.putBoolean("ITALY", false));
			// the fiscal printer takes prices with their VAT in, so no tax is added on top of them
			app.signIn(p -> p.putBoolean("ITALY", true).putBoolean("USETAX", false).putString("FISCALIP", printer.address()));
			FunctionManager.getInstance().getFunction(2407).execute(null, null);
			app.waitFor(() -> Launcher.log().contains("STUDY: upload Bad Request 400"));
			assertTrue(pending.list().length > 0);

			app.step("Burger");
			Order order = ePOSApplication.getCurrentOrder();
			OrderTender cash = new OrderTender();
			cash.payID = 1L;
			cash.name = "Cash";
			cash.isTender = true;
			cash.total = 10.0;
			order.orderTenders.add(cash);
			new MediaTypeHKFunction().closeAndSave();
			app.waitFor(() -> text(out).contains("RECEIPT 1  TOTAL 9.95"));
			assertTrue(text(out).contains("=R2/*1/(Burger)/$995"));

			// the kept last check goes again with the next command files, now that a receipt exists
			FunctionManager.getInstance().getFunction(2405).execute(null, null);
			app.waitFor(() -> text(out).contains("X REPORT  day total 9.95") && text(out).contains("COPY OF LAST RECEIPT"));
			FunctionManager.getInstance().getFunction(2406).execute(null, null);
			app.waitFor(() -> text(out).contains("Z REPORT 1  day total 9.95"));
		} finally {
			printer.stop();
		}
	}

	/** a bill sent for signing (getSign, setting ITALYFISCALURL) reaches the printer, whose answer comes back */
	@Test
	public void aBillIsSignedByTheFiscalPrinter() throws Exception {
		File out = new File("target/italy-fiscal-sign-out.txt").getAbsoluteFile();
		out.delete();
		ItalyFiscalPrinterStandIn printer = new ItalyFiscalPrinterStandIn(out).start();
		try {
			app.startWithMenu(p -> p.putString("ITALYFISCALURL", "http://" + printer.address() + "/"));
			String sign = ItalyFiscalPrint.getSign("<Service><cmd>=C1</cmd><cmd>=R2/*1/(Burger)/$995</cmd><cmd>=T1</cmd></Service>");
			assertTrue(sign, sign.contains("<errorCode>0</errorCode><receipt>1</receipt>"));
			assertTrue(text(out).contains("RECEIPT 1  TOTAL 9.95"));
		} finally {
			printer.stop();
		}
	}

	static String text(File f) {
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
