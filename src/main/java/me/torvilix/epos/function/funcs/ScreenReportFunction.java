/*
 * Opens the report activity from function code 4050, but only when the device runs as server. On
 * any other device it shows a red "Only On Server!" alert and vibrates instead, and no activity is
 * started.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ReportActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class ScreenReportFunction extends AbstractBaseFunction {
	@Override
	public void register(FunctionManager tm) {
		tm.registerFunction(new Integer(4050), this);
	}

	@Override
	public void execute(Button b, View view) {
		// The cast expects the foreground activity to be a ScreenShowActivity; any other activity
		// makes it throw before the server check.
		ScreenShowActivity current = (ScreenShowActivity) ePOSApplication.currentActivity;
		if (ePOSApplication.IS_SERVER) {
			Intent it = new Intent(current, ReportActivity.class);
			current.startActivity(it);
		}else {
			Alerter.create(current)
					.setTitle("Only On Server!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp)
					.show();

			VibrateUtil.vibrate(400);
		}

	}
}
