/*
 * Prints the check for the current order. An AsyncTask first runs the automatic promotion check on
 * the UI thread, then in the background makes sure the order has an id and looks up its split
 * orders. Back on the UI thread it either prints all splits via PrintSplitOrderTask, or prints
 * this order to whichever printer type is detected and then marks it as closing and saves it.
 */
package me.torvilix.epos.function.funcs;

import android.os.AsyncTask;
import android.view.View;

import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.PrintSplitOrderTask;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.clover.CloverUtils;
import me.torvilix.epos.hardware.clover.CreditCardService4CloverNative;
import me.torvilix.epos.hardware.igtpv.CreditCardService4TPV;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.CloverTicket;
import me.torvilix.epos.hardware.printing.NCSTicket;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.utils.BitUtils;

public class PrintCheckFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fManager) {
		fManager.registerFunction(new Integer(2006), this);
	}

	@Override
	public void execute(Button btn, View v) {
		try {
			final BaseActivity sa = ePOSApplication.currentActivity;
			final Order order = ePOSApplication.getCurrentOrder();
			// An order with neither items nor voids prints nothing and gets no id.
			if (order.orderitems.size() == 0 && order.voids.size() == 0)
				return;

			// The surrounding try covers only building and starting the task; exceptions thrown
			// later in its callbacks are not caught by it.
			new AsyncTask<Void, Void, List<Long>>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					if (PromotionManager.getInstance().HAVE_PROMOTION
							&& PromotionManager.getInstance().AUTO_PRINT_PROMOTION) {
						PromotionManager
								.getInstance()
								.checkPromotion(true);
					}
				}

				@Override
				protected List<Long> doInBackground(Void... params) {
					try {
						// A new order gets its id here: from the local database service on a
						// server device, or from the server over the socket client otherwise. A
						// failure is printed and leaves id null.
						if (order.id == null) {
							if (ePOSApplication.IS_SERVER) {
								order.id = (Long) DBService.getInstance().execute(
										DBServiceType.NEW_ORDER_ID, null);
							} else {
								try {
									order.id = WSClient.getInstance().execClient(
											"ORDER_ONLY_UPDATE", order,
											Long.class);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Splits are looked up only when splitID is set; null means a single order.
					if (order.splitID != null) {
						return OrderManager.getInstance().hasSplits(order.splitID);
					}
					return null;
				}

				@Override
				protected void onPostExecute(List<Long> a) {
					// More than one id means real splits, e.g. [12, 13] prints both, while a
					// single-entry list or null prints just this order. The split path does not
					// set the closing bit or save here.
					if (a != null && a.size() > 1) {
						PrintSplitOrderTask pot = new PrintSplitOrderTask(a);
						pot.execute();

					} else {
						ePOSApplication.getCurrentOrder().isReprint = true;
						if (CloverUtils.isCLOVERPrinter()) {
							// The card service is initialised only when no current service exists,
							// before the printer is used.
							if (CreditcardManager.getCM().currentCS == null) {
								CreditCardService4CloverNative.getInstance()
										.init(null);
							}
							HardwareManager.getHM(ePOSApplication.context)
									.addJob(CloverTicket.getToPrint(order));
						} else if (NCSUtils.isNCSPrinter()) {
							long modes = 0;
							modes = BitUtils.setBit(modes, NCSTicket.MODE_INVOICE);
							HardwareManager.getHM(ePOSApplication.context)
									.addJob(NCSTicket.getToPrint(order, modes, -1));
						}else if (NCSUtils.isTPVPrinter()) {
							if (CreditcardManager.getCM().currentCS == null) {
								CreditCardService4TPV.getInstance().init(null);
							}
							CreditCardService4TPV.getInstance().printOrder(order);
						} else {
							HardwareManager.getHM(sa).addJob(
									ToPrint.getToPrint(
											ePOSApplication.getCurrentOrder(),
											PrintMode.PRINT_INVOICE));
						}
						// Runs after every single-order printer branch, including the TPV one,
						// which prints directly rather than queueing a job.
						order.setStatusBit(
								Order.TS_IS_CLOSING, true);
						SaveOrderTask sot = new SaveOrderTask(
								order, ePOSApplication.employee, false);
						sot.execute();
					}
				}
			}.execute();
		} catch (Exception e) {

		}

	}

}
