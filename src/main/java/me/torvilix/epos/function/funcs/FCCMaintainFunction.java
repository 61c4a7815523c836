/*
 * On key 20103, runs the maintenance routine on the FCCSAFPlay singleton; the button and view
 * passed in are not used.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.valrefen.FCCSAFPlay;

public class FCCMaintainFunction extends AbstractBaseFunction {
	
	public void register(FunctionManager fm){
		fm.registerFunction(new Integer(20103), this);
	}

	public void execute(Button b, View v) {
		FCCSAFPlay.getInstance().runMaintain();
	}

}
