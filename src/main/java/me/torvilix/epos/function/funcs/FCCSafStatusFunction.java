/*
 * On key 20104, asks the FCCSAFPlay singleton to check its status; the button and view passed in
 * are not used.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.valrefen.FCCSAFPlay;

public class FCCSafStatusFunction extends AbstractBaseFunction {
	
	public void register(FunctionManager fm){
		fm.registerFunction(new Integer(20104), this);
	}

	public void execute(Button b, View v) {
		FCCSAFPlay.getInstance().checkStatus();
	}

}
