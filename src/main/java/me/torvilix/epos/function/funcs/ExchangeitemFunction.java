/*
 * Puts the current order into refund mode for an exchange and is registered under key 2300 and
 * keys 2351 to 2360. execute sets is_refund, sets ePOSApplication.mode to 10, keeps the button's
 * itemLink in the static EXCHANGE_ID, refreshes the order and asks for return items to be scanned.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;

public class ExchangeitemFunction extends AbstractBaseFunction {
	
	public static ExchangeitemFunction instance;
	public void register(FunctionManager fm){
		fm.registerFunction(new Integer(2300), this);
		for(int i=2351;i<=2360;i++){
			fm.registerFunction(new Integer(i), this);
		}
		instance = this;
	}
	
	public static int EXCHANGE_ID;

	public void execute(Button bInfo, View v) {
		try {
			ePOSApplication.getCurrentOrder().is_refund = true;
			ePOSApplication.mode = 10;
			EXCHANGE_ID = bInfo.itemLink;
			UIManager.updateOrder();
			UIManager.alert("Please Scan Return Items!");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
