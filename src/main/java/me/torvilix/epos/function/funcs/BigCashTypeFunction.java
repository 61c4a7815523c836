/*
 * Takes a cash payment on the current order from the T14 media button. A Cash tender is built from
 * the keyed amount, or from the full total when nothing is keyed, and any overpayment becomes
 * change or a tip. Full payment ends in print jobs and the inherited showChange, while part
 * payment only refreshes the order.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.R;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class BigCashTypeFunction extends MediaTypeHKFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction("T14", this);
	}

	@Override
	public void execute(Button button, View view) {
		ScreenShowActivity a = ((ScreenShowActivity) ePOSApplication.currentActivity);
		Order order = ePOSApplication.getCurrentOrder();
		Media media = DataSource.getMedia(new Long(button.itemLink));
		if (order.isEmpty()) {
			Alerter.create(a).setTitle("Order Is Empty!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp).show();
			return;
		}
		double qty = 0;
		try {
			// With decimal currencies the keyed string is in minor units, so 1250 becomes 12.50;
			// an unparsable value leaves qty at 0.
			if (ePOSApplication.currency.getDecimal() == 0) {
				qty = Double.parseDouble(ePOSApplication.qty);
			} else {
				qty = Double.parseDouble(ePOSApplication.qty) * 1d / 100d;
			}
		} catch (Exception e) {

		}
		// A negative order total makes the keyed amount be ignored.
		if (ePOSApplication.getCurrentOrder().getTotal() < 0) {
			qty = 0;
		}
		OrderTender ot = new OrderTender();
		ot.name = "Cash";
		if (qty == 0)
			ot.total = BeeScale.getValue(order.getTotal());
		else
			ot.total = BeeScale.getValue(qty);
		order.orderTenders.add(ot);

		boolean needClose = false;
		if (ot.total == (order.getTotal())) {
			needClose = true;
		}

		if (order.getTdrTotal() > order.getTotal()) {
			// Without signature verification on the media or a CARD_TIPS setting, the excess
			// becomes a negative Change tender: a total of 12.50 with 20.00 tendered gives -7.50.
			// Otherwise the excess becomes a positive 7.50 tip financial.
			if(media.VerifySignature==null || !media.VerifySignature || ePOSApplication.CARD_TIPS == null){
				OrderTender oti = new OrderTender();
				oti.name = "Change";
				oti.total = BeeScale.getValue(order.getTotal()
						- order.getTdrTotal());
				order.orderTenders.add(oti);
			}else{
				OrderFinancial of = new OrderFinancial();
				of.name = ePOSApplication.CARD_TIPS.Name;
				of.isTender = false;
				of.isPercent = false;
				of.payID = ePOSApplication.CARD_TIPS.recordID;
				of.total = BeeScale.getValue(order.getTdrTotal() - order.getTotal());
				of.order = order;
				order.orderFinancials.add(of);
			}
			needClose = true;
		}
		if (needClose) {
			// Runs only when the order reports itself closed and no fiscal mode is on. It queues
			// the invoice, or just a drawer kick when receipts are off, and then the work order.
			if (order.isClosed != null && order.isClosed
					&& !ePOSApplication.hasFiscal && !ePOSApplication.isFiskaly
					&& !ePOSApplication.isFiskalTrust) {
				if(ePOSApplication.recieptOn)
					HardwareManager.getHM(a).addJob(
							ToPrint.getToPrint(order,PrintMode.PRINT_INVOICE));
				else
					HardwareManager.getHM(a).addJob(new KickDrawer());
				HardwareManager.getHM(a).addJob(
						ToPrint.getToPrint(order, PrintMode.PRINT_WORK_ORDER));
			}
			showChange(media);
		} else {
			UIManager.updateOrder();
		}
	}

}
