/*
 * Sets the app-wide price level from one of five function codes, 3001 to 3005, saves it in the
 * default shared preferences and refreshes the order display.
 */
package me.torvilix.epos.function.funcs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;

public class SelectPriceLevelFunction extends AbstractBaseFunction {
	public void register(FunctionManager tm){
		for(int i = 3001;i<=3005;i++){
			tm.registerFunction(new Integer(i), this);
		}
	}

	@Override
	public void execute(Button bi, View v){
		// Code 3001 gives level 1 and 3005 gives level 5; apply then writes the preference in the
		// background.
		ePOSApplication.PRICE_LEVEL = bi.itemLink-3000;
		SharedPreferences defaultSharedData = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
		defaultSharedData.edit()
				.putInt("PRICELEVEL", ePOSApplication.PRICE_LEVEL)
				.apply();
		UIManager.updateOrder();
	}
}
