package me.torvilix.epos.connect.fiskaltrust;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.torvilix.epos.connect.fiskaltrust.data.FtSignature;
import me.torvilix.epos.connect.fiskaltrust.it.ITReceiptCase;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.MediaTypeHKFunction;
import me.torvilix.epos.launcher.Launcher;
import me.torvilix.epos.standin.FiskalTrustStandIn;

/**
 * J27 (fiskaltrust Italy): with the setting FISKALTRUST, a closed sale is signed through the job
 * queue and the signature kept on the order's row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication.class,
		shadows = {me.torvilix.epos.launcher.ShadowDexFile.class, me.torvilix.epos.launcher.ShadowUtils.class})
public class FiskalTrustSaleTest {
	final Launcher app = new Launcher();
	/** one stand-in for the class: the app's fiskaltrust client is made once */
	static FiskalTrustStandIn ft;

	@AfterClass
	public static void stop() {
		ft.stop();
	}

	String signedSale(double paid) throws Exception {
		if (ft == null)
			ft = new FiskalTrustStandIn().start();
		app.signIn(p -> p.putBoolean("FISKALTRUST", true).putString("FTRSTEND9", ft.url()).putString("FTCBOX9", "1,cbox-1,token-1").putString("PJOBH", "HK"));
		app.step("Burger");
		Order order = ePOSApplication.getCurrentOrder();
		OrderTender cash = new OrderTender();
		cash.payID = 1L;
		cash.name = "Cash";
		cash.isTender = true;
		cash.total = paid;
		order.orderTenders.add(cash);
		new MediaTypeHKFunction().closeAndSave();
		String[] response = new String[1];
		app.waitFor(() -> {
			try {
				Order row = order.id == null ? null : (Order) DAO.getInstance().getDao(Order.class).queryForId(order.id);
				response[0] = row == null ? null : row.response;
			} catch (Exception e) {
			}
			return response[0] != null && response[0].length() > 0;
		});
		return response[0];
	}

	@Test
	public void aSaleIsSignedAndTheSignatureKeptOnTheOrder() throws Exception {
		String response = signedSale(9.95);
		assertTrue(response, response.contains("\"ftQueueID\":\"queue-cbox-1\""));
		// the signature the Italian receipt prints in its footer (ToPrintITHandler): a SHA-256 in Base64
		FtSignature footer = FiskalTrustManager.getInstance().getData(response, ITReceiptCase.FORMAT_TYPE_FOOTER_NEW);
		assertTrue(footer.data, footer.data.length() == 44);
		// the reprint reads the signed row back and the HK receipt prints its signatures
		ePOSApplication.setCurrentOrder(null);
		app.step("Staff");
		app.step("Reprint");
		String first = com.alibaba.fastjson.JSON.parseObject(response).getJSONArray("ftSignatures").getJSONObject(0).getString("data");
		app.waitFor(() -> Launcher.log().contains("<span class='f1 kv tf25'><b>" + first + "</b>"));
	}
}
