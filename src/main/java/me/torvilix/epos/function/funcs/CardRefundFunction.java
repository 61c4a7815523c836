/*
 * Registered under function code 2045, it refunds each selected tender line of the current order
 * and then refreshes the view. askDeleteSelected puts a confirmation dialog in front of the same
 * voidSelected path. Selected lines that are not tenders are ignored.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;

/**
 * Refunds selected tender lines, through the card terminal for the FCC and IG Spain vendors and otherwise by
 * removing the payment.
 */
public class CardRefundFunction extends AbstractBaseFunction{

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(2045,this);
	}

	@Override
	public void execute(Button button, View view) {
		voidSelected(null);
	}
	
	public void askDeleteSelected(View view) {
		// Only the positive button goes on to the refund; the negative and neutral buttons keep
		// the dialog's default handling.
		MaterialDialog.ButtonCallback callback = new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				voidSelected(null);
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
			}

			@Override
			public void onNeutral(MaterialDialog dialog) {
				super.onNeutral(dialog);
			}
		};
		UIManager.showMessage(ePOSApplication.currentActivity, "PLEASE CONFIRM", "Confirm Delete Selected Items?", callback);
	}
	
	public void voidSelected(View view){
		try{
			ScreenShowActivity a = ((ScreenShowActivity) ePOSApplication.currentActivity);
			// With nothing selected, the user is told to select an item and the keyed quantity is
			// left untouched.
			if(ePOSApplication.selectedPositions.size()==0){
				UIManager.alert(UIManager.getString(R.string.MSG_SELECT_ITEM));
				return;
			}
			ePOSApplication.resetQty(ePOSApplication.currentActivity);
			List<Object> items = new ArrayList(0);
			Order order = ePOSApplication.getCurrentOrder();
			// Every position is turned into its object before any refund, so removals in the next
			// loop cannot change which line a later position points to.
			for(int i = 0;i<ePOSApplication.selectedPositions.size();i++){
				int selectedId = ePOSApplication.selectedPositions.get(i);
				Object selected = ((OrderListAdapter)a.ola).getItem(selectedId);
				items.add(selected);
			}
			for(int i = 0;i< items.size();i++){
				if(items.get(i) instanceof OrderTender){
					OrderTender tender = (OrderTender) items.get(i);
					double amount = tender.total;
					tender.order = order;
					// An unsaved order is given a new id first. If that request fails, the error
					// is printed and the refund goes ahead with the id still null.
					if(order.id==null){
						try {
							order.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if("FCC".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) || "IGSP".equalsIgnoreCase(ePOSApplication.CARD_VENDOR)){
						CreditcardManager.getCM().postRefund(tender);
					}else{
						OrderManager.getInstance().removePayment(items.get(i));
					}
				}
			}
			
			// Selection and last-item state are reset so that later functions do not act on lines
			// that may have been removed.
			ePOSApplication.selectedPositions.clear();
			ePOSApplication.lastOI = null;
			ePOSApplication.modifierCallingOI.clear();
			UIManager.updateOrder();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
