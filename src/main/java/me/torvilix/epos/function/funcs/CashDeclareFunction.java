/*
 * Under function code 2033, opens the cash declaration screen only when the current order is empty
 * and this terminal is the server. Otherwise it shows a red alert and vibrates for 400 ms.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.CashDeclareActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class CashDeclareFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(2033, this);
	}

	@Override
	public void execute(Button button, View view) {
		ScreenShowActivity a = (ScreenShowActivity) ePOSApplication.currentActivity;
		// Checked first, so a non-empty order blocks the declaration even on the server.
		if (!ePOSApplication.getCurrentOrder().isEmpty()) {
			Alerter.create(a).setTitle("Check Is Not Empty!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp).show();
			VibrateUtil.vibrate(400L);
		} else if (ePOSApplication.IS_SERVER) {
			a.startActivity(new Intent(a, CashDeclareActivity.class));
			// Starting the activity does not block, so the drawer kick is queued while the
			// declaration screen is opening.
			HardwareManager.getHM(ePOSApplication.context).addJob(
					new KickDrawer(1d));
		} else {
			Alerter.create(a).setTitle("Only On Server!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp).show();
			VibrateUtil.vibrate(400L);
		}
	}

}
