/*
 * Prepares the current order when the sales screen opens: it either recalls the employee's held
 * order or creates a fresh one, then refreshes the screen on the UI thread. Held orders come from
 * local OrderManager storage when this terminal is the server and from WSClient otherwise. Any
 * recall error yields null and therefore a new order. A new order gets the service charge, the
 * optional AUTOPLU item and the default area.
 */
package me.torvilix.epos.db;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.LoginInfo;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.NetworkUtils;

public class InitOrder4ScreenTask extends AsyncTask<Void, Integer, Boolean> {
	String TAG = "INITORDER";
	Long employeeID = 0L;
	Long AUTOPLU = 0L;
	private boolean onlyNewOrder;
	boolean noRunShowScreen;

	public InitOrder4ScreenTask(Long employeeID, boolean noRecall, boolean noRunShowScreen){
		this.employeeID = employeeID;
		this.onlyNewOrder = noRecall;
		this.noRunShowScreen = noRunShowScreen;
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);

		Log.e("W-BO", "init order 4 screen");
		try {
			// AUTOPLU is stored in the default preferences as a string; a missing value gives "0",
			// and an unparsable one also falls back to 0, which disables the automatic item.
			AUTOPLU = Long.parseLong(defaultSharedPreferences.getString("AUTOPLU", "0"));
		}catch(Exception e){
			AUTOPLU = 0L;
		}

	}
	
	public InitOrder4ScreenTask(Long employeeID, boolean noRecall){
		this(employeeID, noRecall, false);
	}
	

	private Order recallHoldOrderNet(Long empID){
		try {
			return WSClient.getInstance().execClient("ORDER_HOLD_GET", new LoginInfo(empID, new Long(ePOSApplication.termID)), Order.class);
		}catch (Exception e){
			return null;
		}
	}

	private Order recallHoldOrder(Long empID){
		try {
			return OrderManager.getInstance().getLocalHoldOrder(new LoginInfo(empID, new Long(ePOSApplication.termID)));
		}catch (Exception e){
			return null;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Void... p1) {
		try {
			ePOSApplication.IPADDRESS = NetworkUtils.getIPAddress(true).replace(".","");
			//has hold order?
			Order o1 = null;
			// noRecall skips both recall paths, so a new order is always built.
			if (!onlyNewOrder) {
				if (ePOSApplication.IS_SERVER) {
					o1 = recallHoldOrder(employeeID);
				} else {
					o1 = recallHoldOrderNet(employeeID);
				}
			}
			// The mode, the quantity buffer and the selections are cleared only when a new order
			// is built, not when one is recalled.
			if(o1 == null) {
				ePOSApplication.mode = 0;
				ePOSApplication.qty = "";
				ePOSApplication.selectedItems.clear();
				ePOSApplication.selectedPositions.clear();
				o1 = new Order();
				o1.splitID = null;
				o1.newOrder();
				o1.usingTermID = ePOSApplication.termID;
				o1.addSC();
				addAutoPLU(o1);
				AreaManager.getInstance().setDefault_area();
			}
			ePOSApplication.setCurrentOrder(o1);
		}catch (Exception e){
			e.printStackTrace();
		}
		// Always true: errors are only printed, and the UI update still runs.
		return true;
	}

	private void addAutoPLU(Order order) {
		// Adds one unit of the item whose id is AUTOPLU; an id that DataSource does not find is
		// ignored.
		if(AUTOPLU > 0) {
			PLU div = DataSource.getItem(AUTOPLU);
			if(div!=null)
				OrderManager.getInstance().addItem(order, div, 1L, ""+div.id, null, null, 0L);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	@Override
	protected void onPostExecute(Boolean result) {
		// Nothing is refreshed unless the sales screen is the current activity; noRunShowScreen
		// stops it from returning home and updating the table status.
		if(ePOSApplication.currentActivity instanceof ScreenShowActivity) {
			UIManager.updateOrderWithSplits();
			if(!noRunShowScreen) {
				ScreenShowActivity.returnHome();
				((ScreenShowActivity) ePOSApplication.currentActivity).updateTableStatus();
			}
		}
	}
	


}
