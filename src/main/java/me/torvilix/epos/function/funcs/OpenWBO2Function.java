/*
 * Registered under function code 2099, this handler opens the device browser on the ".m." variant
 * of the backoffice address, with ePOSApplication.WBO_SITE_NAME as the leading subdomain.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class OpenWBO2Function  extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(new Integer(2099), this);
	}

	@Override
	public void execute(Button b, View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+ePOSApplication.WBO_SITE_NAME+".m.backoffice.example"));
        // The launch goes through ePOSApplication.currentActivity, so that field must hold a live
        // activity when the button is pressed.
        ePOSApplication.currentActivity.startActivity(browserIntent);
	}

}
