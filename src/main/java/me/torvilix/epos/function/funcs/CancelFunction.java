/*
 * Cancels the current order only while it has no id. Each top-level item is removed with a CANCEL
 * reason, and financials and tenders are replaced by a single zero CASH tender. The order is then
 * closed, logged as a no sale, printed and saved. oldCancel runs the same steps with reason code 1
 * instead of 1901, and execute calls only cancelOrder.
 */
package me.torvilix.epos.function.funcs;

import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.FunctionList;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.ui.SecManager;

import org.jgroups.util.Triple;

public class CancelFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(2005, this);
	}

	@Override
	public void execute(Button button, View view) {
		Order order = ePOSApplication.getCurrentOrder();
		cancelOrder();
	}

	public void cancelOrder() {
		try {
			Order order = ePOSApplication.getCurrentOrder();
			if (order.id == null) {

				// The items are copied so that whatever removeItem does to order.orderitems cannot
				// skip or repeat entries in this loop.
				List<Orderitem> tmpOis = order.orderitems;
				List<Orderitem> items = new ArrayList();
				items.addAll(tmpOis);
				// The current employee stands as approver for each removal, and the field is set
				// back to null once the loop ends.
				SecManager.approvedBy = ePOSApplication.employee;
				for (int i = 0; i < items.size(); i++) {

					Orderitem oi = items.get(i);

					// only top-level items; their modifiers go with them
					if (oi.parent_index == -1l) {
						Pair<Integer, String> engPair = new Pair<Integer, String>(
								1901, "CANCEL");

						OrderManager.getInstance().removeItem(oi, engPair);
					}
				}
				SecManager.approvedBy = null;

				// Old payments and adjustments are dropped and replaced by one CASH tender of 0,
				// credited to the current employee and terminal.
				order.orderFinancials.clear();
				order.orderTenders.clear();
				OrderTender ot = new OrderTender();
				ot.payID = 1l;
				ot.reportGroup = 1l;
				ot.name = "CASH";
				ot.isTender = true;
				ot.employee_id = ePOSApplication.employee.recordID;
				ot.employee_name = ePOSApplication.employee.FirstName;
				ot.orderTime = new Date();
				ot.termID = ePOSApplication.termID;
				ot.order = order;
				order.orderTenders = order.orderTenders == null ? new ArrayList<OrderTender>()
						: order.orderTenders;

				ot.total = 0d;
				order.orderTenders.add(ot);
				order.closeOrder(ePOSApplication.employee);
				// Logged under the NO_SALE code with the current order's total as it stands after
				// the removals.
				DBService.getInstance().submit(
						DBServiceType.UPDATE_FUNCTION_LOG,
						new Triple<Integer, String, Double>(FunctionList.NO_SALE, "No Sale",
								ePOSApplication.getCurrentOrder().getTotal()));
				// The invoice job is queued before the save task is started.
				HardwareManager.getHM(ePOSApplication.context).addJob(
						ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));
				new SaveOrderTask(order, ePOSApplication.employee, true)
						.execute();
			}
		} catch (Exception e) {
			// Any exception stops the cancel at that step with only a printed stack trace, and the
			// steps before it stay applied.
			e.printStackTrace();
		}
	}

	public void oldCancel() {
		try {
			Order order = ePOSApplication.getCurrentOrder();
			if (order.id == null) {

				List<Orderitem> tmpOis = order.orderitems;
				List<Orderitem> items = new ArrayList();
				items.addAll(tmpOis);
				SecManager.approvedBy = ePOSApplication.employee;
				for (int i = 0; i < items.size(); i++) {

					Orderitem oi = items.get(i);

					// only top-level items; their modifiers go with them
					if (oi.parent_index == -1l) {
						// Same flow as cancelOrder except for this reason code of 1.
						Pair<Integer, String> engPair = new Pair<Integer, String>(
								1, "CANCEL");

						OrderManager.getInstance().removeItem(oi, engPair);
					}
				}
				SecManager.approvedBy = null;

				order.orderFinancials.clear();
				order.orderTenders.clear();
				OrderTender ot = new OrderTender();
				ot.payID = 1l;
				ot.reportGroup = 1l;
				ot.name = "CASH";
				ot.isTender = true;
				ot.employee_id = ePOSApplication.employee.recordID;
				ot.employee_name = ePOSApplication.employee.FirstName;
				ot.orderTime = new Date();
				ot.termID = ePOSApplication.termID;
				ot.order = order;
				order.orderTenders = order.orderTenders == null ? new ArrayList<OrderTender>()
						: order.orderTenders;

				ot.total = 0d;
				order.orderTenders.add(ot);
				order.closeOrder(ePOSApplication.employee);
				DBService.getInstance().submit(
						DBServiceType.UPDATE_FUNCTION_LOG,
						new Triple<Integer, String, Double>(FunctionList.NO_SALE, "No Sale",
								ePOSApplication.getCurrentOrder().getTotal()));
				HardwareManager.getHM(ePOSApplication.context).addJob(
						ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));
				new SaveOrderTask(order, ePOSApplication.employee, true)
						.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
