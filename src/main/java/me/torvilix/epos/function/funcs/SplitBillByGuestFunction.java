/*
 * Splits the current bill into a count of parts typed by the user, once the OrderManager says the
 * order can be split. Otherwise it shows a red alert asking to send the order first, and the
 * device vibrates. The numeric dialog is built in code and hands an accepted count to
 * OrderManager.splitByGuest with byGuest set to true.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class SplitBillByGuestFunction extends AbstractBaseFunction {
	@Override
	public void register(FunctionManager tm) {
		tm.registerFunction(new Integer(2511), this);

	}

	@Override
	public void execute(Button b, View view) {
		ScreenShowActivity current = (ScreenShowActivity)ePOSApplication.currentActivity;
		if(OrderManager.getInstance().canSplit()) { //it will check the order without being sent
			// Always passes true, so the count is forwarded as a split by guest.
			showInputSplitGuestDialog(true);
		}else{
			Alerter.create(ePOSApplication.currentActivity)
					.setTitle("Please Send Order First!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp)
					.show();

			VibrateUtil.vibrate(400);
		}
	}
	/**
	 * byGuest is captured by the OK listener and passed unchanged to splitByGuest.
	 */
	private void showInputSplitGuestDialog(final boolean byGuest){
		final ScreenShowActivity sa = (ScreenShowActivity) ePOSApplication.currentActivity;
		final EditText taskEditText = new EditText(sa);
		taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		taskEditText.setTextSize(30f);
		// The input sits in a FrameLayout so that its 50-pixel left margin takes effect inside the
		// dialog.
		FrameLayout container = new FrameLayout(sa);
		FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 50;
		taskEditText.setLayoutParams(params);
		container.addView(taskEditText);
		FrameLayout titleContainer = new FrameLayout(sa);
		FrameLayout.LayoutParams tparams = new  FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tparams.topMargin = 50;
		tparams.leftMargin = 50;
		TextView title = new TextView(sa);
		title.setTextSize(30f);
		title.setText("Input Split Count");
		title.setLayoutParams(tparams);
		titleContainer.addView(title);
		final AlertDialog dialog = new AlertDialog.Builder(sa)
				.setCustomTitle(titleContainer)
				.setView(container)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty or non-numeric input is ignored here.
						int splitCount;
						try {
							// Digit strings too large for an int also throw here, so an oversized
							// count is handled like non-numeric input.
							splitCount = Integer.parseInt(taskEditText.getText().toString());
						} catch (NumberFormatException e) {
							VibrateUtil.vibrate(400);
							return;
						}
						// Counts above 10 are rejected with an alert. Anything from 10 down, zero
						// included, is passed on unchanged; for example 4 reaches splitByGuest as
						// 4.
						if(splitCount>10){
							VibrateUtil.vibrate(400);
							Alerter.create(sa)
									.setTitle("Split should be less than 10!")
									.setBackgroundColorRes(R.color.material_red_600)
									.setIcon(R.drawable.ic_error_white_24dp)
									.show();
						}else{
							OrderManager.getInstance().splitByGuest(splitCount, byGuest);
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.create();

		Window window = dialog.getWindow();
		// Resize mode lets the dialog window shrink when the soft keyboard opens.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Button text is enlarged here because the buttons can be fetched only once the dialog is
		// shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				android.widget.Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btn.setTextSize(30f);
				btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				btn.setTextSize(30f);
			}
		});
		dialog.show();

	}
}
