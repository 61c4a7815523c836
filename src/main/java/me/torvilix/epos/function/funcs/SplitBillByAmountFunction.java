/*
 * Opens a dialog for splitting the current bill by amount, but only when the OrderManager reports
 * that the order can be split. Otherwise a red alert asks to send the order first and the device
 * vibrates. The dialog body is the view_split_by_amount layout, whose rvSplit list is filled by an
 * OrderSplitAmountListAdapter in a single-column grid. Large OK and Cancel buttons sit below it.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderSplitAmountListAdapter;

public class SplitBillByAmountFunction extends AbstractBaseFunction {
	@Override
	public void register(FunctionManager tm) {
		tm.registerFunction(new Integer(2510), this);

	}

	@Override
	public void execute(Button b, View view) {
		if(OrderManager.getInstance().canSplit()) { //it will check the order without being sent
			showInputSplitAmountDialog();
		}else{
			Alerter.create(ePOSApplication.currentActivity)
					.setTitle("Please Send Order First!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp)
					.show();

			VibrateUtil.vibrate(400);
		}
	}
    private void showInputSplitAmountDialog() {


        final ScreenShowActivity sa = (ScreenShowActivity) ePOSApplication.currentActivity;
		View view = LayoutInflater.from(sa).inflate(R.layout.view_split_by_amount, null);
		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.rvSplit);

		OrderSplitAmountListAdapter splitAmountListAdapter = new OrderSplitAmountListAdapter();
		// A grid with span 1 places one row per line, so the adapter's rows stack like a vertical
		// list.
		GridLayoutManager manager = new GridLayoutManager(sa, 1);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(splitAmountListAdapter);
		final AlertDialog dialog = new AlertDialog.Builder(sa)
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setNegativeButton("Cancel", null)
				.create();

		Window window = dialog.getWindow();
		// Resize mode lets the dialog window shrink when the soft keyboard opens instead of being
		// covered by it.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Buttons can be fetched with getButton only after the dialog is shown, so their text size
		// is set in this listener.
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
