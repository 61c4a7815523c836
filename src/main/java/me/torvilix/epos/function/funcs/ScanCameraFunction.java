/*
 * Starts a scan on the shared CreditCardService4NewCastles instance when function code 6400 is
 * pressed. Registering also stores this handler in the static instance field.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.newcastles.CreditCardService4NewCastles;

public class ScanCameraFunction extends AbstractBaseFunction {

	/**
	 * Set only by register, so it stays null until the function manager has registered this
	 * handler.
	 */
	public static ScanCameraFunction instance;
	@Override
	public void register(FunctionManager tm) {
		tm.registerFunction(6400, this);
		ScanCameraFunction.instance = this;
	}

	@Override
	public void execute(Button bi, View v){
		CreditCardService4NewCastles.getInstance().scan();
	}
}
