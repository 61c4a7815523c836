/*
 * Asks for the number of guests in a numeric dialog and stores it. From a function button, the
 * count goes onto the current order and sets the order's guest-cover status bit. When a table ID
 * is given, the count goes instead to an OpenTableTask together with that table and screen. The
 * dialog is built in code, with a large-text input, a custom title and enlarged OK and Cancel
 * buttons.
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

import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.OpenTableTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;

public class SetCoverFunction extends AbstractBaseFunction {
	@Override
	public void register(FunctionManager tm) {
		tm.registerFunction(new Integer(6300), this);
	}

	@Override
	public void execute(Button b, View view) {
		// A null table ID and screen 0 select the branch that writes to the current order.
		showInputGuestCoverDialog(null, 0);
	}

    private void showInputGuestCoverDialog(final String tableID, final long _screenID){
		final BaseActivity sa = ePOSApplication.currentActivity;

        final EditText taskEditText = new EditText(sa);
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		taskEditText.setTextSize(30f);
		FrameLayout container = new FrameLayout(sa);
		// The input sits in a FrameLayout so that its 50-pixel left margin takes effect inside the
		// dialog.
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
		title.setText(UIManager.getString(R.string.input_guest));
		title.setLayoutParams(tparams);
		titleContainer.addView(title);
		final AlertDialog dialog = new AlertDialog.Builder(sa)
				.setCustomTitle(titleContainer)
				.setView(container)
				.setPositiveButton(UIManager.getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(tableID==null) {
							Order order = ePOSApplication.getCurrentOrder();
							try {
								// Guests is assigned before the status bit, so empty or
								// non-numeric input throws first and leaves both unchanged; the
								// display is still refreshed afterwards.
								order.guests = Long.parseLong(taskEditText.getText().toString());
								order.setStatusBit(Order.STATUS_GUEST_COVER_SET, true);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							UIManager.updateOrder();
						}else{
							// The typed text is parsed when the task is built, and the table and
							// screen are the values captured when the dialog was created.
							new OpenTableTask(null, tableID, Long.parseLong(taskEditText.getText().toString()), _screenID).execute();
						}

					}
				})
				.setNegativeButton(UIManager.getString(R.string.CANCEL), null)
				.create();

		Window window = dialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// The dialog's buttons can be fetched only once it is shown, so their text size is set in
		// this listener rather than after create.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				android.widget.Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btn.setTextSize(30f);
				btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				btn.setTextSize(30f);
			}
		});
		// Focus is requested before showing so that typing goes straight into the count field.
		taskEditText.requestFocus();
		dialog.show();

    }
}
