/*
 * Lets staff overwrite a price in two ways, each using a numeric input dialog and then a
 * confirmation dialog. Through execute, the first selected line of the current order gets the
 * entered amount, keeping its original sign, and the order view is refreshed. Through the public
 * PLU method, the entered amount becomes price1 of ePOSApplication.plu and is written to the
 * database on OK. The PLU path keeps the old price in a field between the two dialogs, so Cancel
 * on the confirmation can put it back.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.MoneyTextWatcher;

public class PriceOverwriteFunction extends AbstractBaseFunction {
	/**
	 * Set from plu.price1 when OK is pressed in the PLU input dialog, and read back by the Cancel
	 * button of showConfirmPrice. It holds one value per instance, so only the most recent PLU
	 * edit can be undone.
	 */
	private Double previousPrice;

	@Override
	public void register(FunctionManager fManager) {
		// Registers this instance under function id 2302.
		fManager.registerFunction(new Integer(2302), this);
	}

	@Override
	public void execute(Button btn,  View v) {
		try {
			// With no selection the user is alerted and no dialog opens. With several selected
			// lines, only the first entry of selectedPositions is edited.
			if(ePOSApplication.selectedPositions.size() == 0) {
				UIManager.alert(UIManager.getString(R.string.MSG_SELECT_ITEM));
			}else {
				ePOSApplication.resetQty(ePOSApplication.currentActivity);
				int pos = ePOSApplication.selectedPositions.get(0);
				Order o = ePOSApplication.getCurrentOrder();
				// pos indexes orderitems directly. Any exception here, such as an index outside
				// the list, lands in the empty catch and nothing is shown.
				Orderitem oi = o.orderitems.get(pos);
				showInputPriceDialog(oi);
			}
		}catch(Exception e) {
			
		}

	}
	private void showInputPriceDialog( final Orderitem oi) {
		final BaseActivity currentActivity = ePOSApplication.currentActivity;
		final EditText taskEditText = new EditText(currentActivity);
		taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		taskEditText.setTextSize(30.0f);
		if(ePOSApplication.currency.getDecimal()>0) {
			taskEditText.addTextChangedListener(new MoneyTextWatcher(taskEditText));
		}
		FrameLayout tasksWrapper = new FrameLayout(currentActivity);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field spans the dialog width less
		// the 50 and 200 pixel margins.
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(-1, -2);
		params3.leftMargin = 50;
		params3.rightMargin = 200;
		taskEditText.setLayoutParams(params3);
		taskEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		tasksWrapper.addView(taskEditText);
		
		FrameLayout title = new FrameLayout(currentActivity);
		FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(-1, -2);
		params4.topMargin = 50;
		params4.leftMargin = 50;
		TextView to = new TextView(currentActivity);
		to.setTextSize(30.0f);
		// The title shows the absolute value of the current price, so a negative line price
		// appears without its minus sign.
		to.setText("Input new price for "+oi.name+"  Price: "+ ePOSApplication.currency.getDF().format(Math.abs(oi.price)));
		to.setLayoutParams(params4);
		
		title.addView(to);
		
		final AlertDialog tasksDialog = new AlertDialog.Builder(
				currentActivity).setCustomTitle(title).setView(tasksWrapper)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						double np = 0;
						try {
							// Empty or unparsable text leaves np at 0, so the confirmation dialog
							// then offers a new price of 0.
							np = Double.parseDouble(taskEditText.getText().toString());
						}catch(Exception e) {
							ePOSApplication.pioAmount = 0d;
						}
						showConfirmOrderPrice(oi, np);
					}
				}).setNegativeButton("Cancel", null).create();

		// ADJUST_RESIZE lets the dialog shrink when the soft keyboard opens, keeping the field and
		// buttons in view.
		tasksDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		tasksDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				// The buttons exist only once the dialog is shown, so their text size is set in
				// the show listener rather than after create().
				tasksDialog.getButton(
						AlertDialog.BUTTON_POSITIVE).setTextSize(30);
				tasksDialog.getButton(
						AlertDialog.BUTTON_NEGATIVE).setTextSize(30);

			}
		});
		tasksDialog.show();
	}
	private void showConfirmOrderPrice(final Orderitem oi, final double newPrice) {
		// The cast needs the current activity to be a ScreenShowActivity, since updateOrder is
		// called on it after OK.
		final ScreenShowActivity sa = (ScreenShowActivity) ePOSApplication.currentActivity;
		final NormalDialog dialog = new NormalDialog(sa);
		// The message shows newPrice as entered, before the sign rule in the OK handler. With an
		// original of -2.00 and input 3.50 it reads -2.00 to 3.50, while the line ends up at
		// -3.50.
		dialog.isTitleShow(false) 
		.cornerRadius(5)
		.content("\n"+oi.name + " price change from "+ePOSApplication.currency.getDF().format(oi.price)+" to "+ePOSApplication.currency.getDF().format(newPrice)+"\n")
		.contentTextSize(40.0f)
		.contentGravity(Gravity.CENTER)
		.contentTextColor(Color.BLACK)
		.dividerColor(Color.parseColor("#222222"))
		.btnTextSize(30.0f, 30.0f)
		.btnText("Cancel", "OK")
		.widthScale(ePOSApplication.IS_HAND_HELD ? 0.9f : 0.45f)
		.heightScale(0.8f)
		.show();
	// Listener order follows btnText: the first handles Cancel, the second OK. Cancel leaves the
	// price as it was and only clears the selection.
	dialog.setOnBtnClickL(
			new OnBtnClickL() {
				@Override
				public void onBtnClick() {
                    ePOSApplication.selectedPositions.clear();
					dialog.dismiss();
				}
			},
		new OnBtnClickL() {			@Override			public void onBtnClick() {	
                try {
                    // keep the sign of the original price
                    int flaf = 1;
                    // A negative original price makes the new price negative, e.g.
                    // original -2.00 with input 3.50 gives -3.50; zero counts as positive.
                    if(oi.price.doubleValue()<0)
                        flaf=-1;
                    oi.price = newPrice * flaf;
                    // Runs before updateOrder, so the refresh happens after the line total has
                    // been recalculated from the new price.
                    oi.updateLineTotal();
                    ePOSApplication.selectedPositions.clear();
                    sa.updateOrder();
                }catch (Exception ex){
                    // A failure skips the selection clear and the refresh, but the dialog is still
                    // dismissed below.
                    ex.printStackTrace();
                }
			    dialog.dismiss();				}		});
	}
	/**
	 * PLU variant: the entered value is written to price1 of the shared ePOSApplication.plu before
	 * confirmation, and Cancel restores the previous value.
	 */
	public void showInputPriceDialog(final PLU plu) {
		// As in the order-line path, the cast requires the current activity to be a
		// ScreenShowActivity.
		final ScreenShowActivity currentActivity = (ScreenShowActivity) ePOSApplication.currentActivity;
		// Stored globally because the OK handler and showConfirmPrice read the PLU from
		// ePOSApplication.plu, not from this parameter.
		ePOSApplication.plu = plu;
		final EditText taskEditText = new EditText(currentActivity);
		taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		taskEditText.setTextSize(30.0f);
		if(ePOSApplication.currency.getDecimal()>0) {
			taskEditText.addTextChangedListener(new MoneyTextWatcher(taskEditText));
		}
		FrameLayout tasksWrapper = new FrameLayout(currentActivity);
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(-1, -2);
		params3.leftMargin = 50;
		params3.rightMargin = 200;
		taskEditText.setLayoutParams(params3);
		
		tasksWrapper.addView(taskEditText);
		
		FrameLayout title = new FrameLayout(currentActivity);
		FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(-1, -2);
		params4.topMargin = 50;
		params4.leftMargin = 50;
		TextView to = new TextView(currentActivity);
		to.setTextSize(30.0f);
		to.setText("Input new price for "+plu.itemDesc );
		to.setLayoutParams(params4);
		
		title.addView(to);
		
		final AlertDialog tasksDialog = new AlertDialog.Builder(
				currentActivity).setCustomTitle(title).setView(tasksWrapper)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		try {
			// previousPrice is taken before parsing. If the text doesn't parse, price1 stays as it
			// was and Cancel restores that same value.
			previousPrice = ePOSApplication.plu.price1;
			ePOSApplication.plu.price1 = Double.parseDouble(taskEditText.getText().toString());
		}catch(Exception e) {
			ePOSApplication.pioAmount = 0d;
		}
		// The confirmation is shown even after a parse failure, and then offers the unchanged
		// price.
		showConfirmPrice();
					}
				}).setNegativeButton("Cancel", null).create();

		tasksDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		tasksDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				tasksDialog.getButton(
						AlertDialog.BUTTON_POSITIVE).setTextSize(30);
				tasksDialog.getButton(
						AlertDialog.BUTTON_NEGATIVE).setTextSize(30);

			}
		});
		tasksDialog.show();
	}
	private void showConfirmPrice() {
		final ScreenShowActivity currentActivity = (ScreenShowActivity) ePOSApplication.currentActivity;
		final NormalDialog dialog = new NormalDialog(currentActivity);
		dialog.isTitleShow(false) 
		.cornerRadius(5)
		.content("\n"+ePOSApplication.plu.itemDesc + " price change to "+ePOSApplication.currency.getDF().format(ePOSApplication.plu.price1)+"\n")
		.contentTextSize(40.0f)
		.contentGravity(Gravity.CENTER)
		.contentTextColor(Color.BLACK)
		.dividerColor(Color.parseColor("#222222"))
		.btnTextSize(30.0f, 30.0f)
		.btnText("Cancel", "OK")
		.widthScale(ePOSApplication.IS_HAND_HELD ? 0.9f : 0.45f)
		.heightScale(0.8f)
		.show();
	dialog.setOnBtnClickL(
			new OnBtnClickL() {
				@Override
				public void onBtnClick() {
					// Undoes the in-memory change made by the input dialog; nothing has been
					// written to the database at this point.
					ePOSApplication.plu.price1 = previousPrice;
					dialog.dismiss();
				}
			},
		new OnBtnClickL() {			@Override			public void onBtnClick() {	
				try {
					// Only OK persists the PLU. If createOrUpdate throws, the new price1 stays in
					// memory but is not saved.
					DAO.getInstance().getDao(PLU.class).createOrUpdate(ePOSApplication.plu);
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				dialog.dismiss();				}		});
	}
	
}
