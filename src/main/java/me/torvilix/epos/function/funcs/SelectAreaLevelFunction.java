/*
 * Maps eleven function codes, 2049 to 2059, onto area numbers and switches the AreaManager to the
 * chosen area.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class SelectAreaLevelFunction extends AbstractBaseFunction {
	public void register(FunctionManager tm){
		for(int i = 2049;i<=2059;i++){
			tm.registerFunction(new Integer(i), this);
		}
	}

	@Override
	public void execute(Button bi, View v){
		// Code 2049 gives area 1 and 2059 gives area 11; for example 2052 minus 2048 selects area
		// 4.
		int AREA = bi.itemLink - 2048;
		AreaManager.getInstance().setArea(AREA);
	}
}
