/*
 * Adds a catalogue item (PLU) to the current order when a button of type "T3" is pressed. The item
 * id may first be rewritten by a size prefix from the auto menu or from SizeItemFunction. The
 * pending quantity comes from the shared ePOSApplication.qty string and is checked against the
 * maximum and against stock. The item then goes straight to OrderManager, or passes through a name
 * dialog, a price dialog, or both. Dialog callbacks re-enter addPLUItem, which is how the name and
 * price prompts chain, and state passes through static fields on ePOSApplication, AutoMenuManager
 * and SizeItemFunction.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.automenu.AutoMenuManager;
import me.torvilix.epos.ui.automenu.AutoModManager;
import me.torvilix.epos.utils.MoneyTextWatcher;

public class PLUTypeFunction extends AbstractBaseFunction{

	@Override
	public void register(FunctionManager fm) {
		// Keyed by the string "T3", where the other handlers shown use numeric codes.
		fm.registerFunction("T3", this);
	}

	/**
	 * Entry point without config ids. It refuses only when the line count already exceeds
	 * MAX_OI_LINE_CNT: with a limit of 50, an order holding 50 lines still accepts a 51st, and at
	 * 51 lines the press is refused.
	 */
	public void addPLU(long b) {
		if(ePOSApplication.getCurrentOrder().getItemCount() > ePOSApplication.MAX_OI_LINE_CNT){ 
			UIManager.alert("Exceed maximum "+ePOSApplication.MAX_OI_LINE_CNT+" lines allowed!", 5000);
		}else{
			addPLU(b, 0, 0);
		}
	}
	
	/**
	 * Resolves the final item id and quantity, then routes to the right add path. Any exception is
	 * printed and the press adds nothing. configID and configID2 reach the order only on the
	 * direct path; the dialog paths add with zero ids.
	 */
	public void addPLU(long b, long configID, long configID2) {
		try{
			BaseActivity currentActivity = (BaseActivity)ePOSApplication.currentActivity;
			// An empty or "0" quantity is normalised to "". parseLong later rejects that, so the
			// quantity falls back to 1.
			if ( ePOSApplication.qty .length() == 0 || "0".equalsIgnoreCase(ePOSApplication.qty) ) {
				ePOSApplication.qty = "";
			}
			PLU item = null;
			Log.e("AUTO", AutoMenuManager.selected_prefix);
			// a size prefix picked in the auto menu is prepended to form the real item id
			if( AutoMenuManager.selected_prefix.length()>0 && AutoMenuManager.fromAUTOMenu && 
					AutoMenuManager.selected_prefix.equalsIgnoreCase("0000")==false){
				try{
					// Example: prefix "12" with item 345 gives id 12345. An empty prefix or "0000"
					// is skipped. fromAUTOMenu is reset even if parsing fails, so the prefix
					// applies to one press only.
					b = Long.parseLong( AutoMenuManager.selected_prefix + b);
					
				}catch (Exception ee) {
					ee.printStackTrace();
				}
				AutoMenuManager.fromAUTOMenu=false;
				item = DataSource.getItem(b);
				// A prefixed id with no matching item means that size is not stocked. The press
				// ends here with a vibration and a red alert.
				if(item == null) {
					VibrateUtil.vibrate(400);
					Alerter.create(currentActivity)
					.setTitle("Not available in this size!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp)
					.show();
					return;
				}else{
					Log.e("AUTO", "to use itemid "+b);
				}
			}
			// same for a size prefix chosen through the size item function
			if( SizeItemFunction.PREFIX.length()>0 ){
				try{
					b = Long.parseLong( SizeItemFunction.PREFIX + b);
					item  = DataSource.getItem(b);
					// PREFIX is cleared only after the prefixed id parses. If parsing throws, both
					// b and PREFIX are left unchanged and the plain id is looked up below.
					SizeItemFunction.PREFIX ="";
					if(item==null){
						VibrateUtil.vibrate(400);
						Alerter.create(currentActivity)
						.setTitle("Not available in this size!")
						.setBackgroundColorRes(R.color.material_red_600)
						.setIcon(R.drawable.ic_error_white_24dp)
						.show();
						return;
					}
				}catch (Exception ee) {
					ee.printStackTrace();
				}
				Log.e("AUTO", "to use itemid "+b);
			}
			
			// Looked up again from the possibly prefixed b. Ids of zero or below are ignored even
			// if an item exists.
			item = DataSource.getItem(b);
			if ( item != null && b > 0 ) {
				long selected = 1;
				
				Double pp = 0.0;
				
				try{
					// Example: qty "3" gives 3; "" or non-numeric text throws and falls back to 1;
					// "-2" becomes 1.
					selected = Long.parseLong(ePOSApplication.qty);
					// Above MAX_QTY the pending qty is reset to "1" rather than cleared, and
					// nothing is added.
					if ( selected > ePOSApplication.MAX_QTY ){
						ePOSApplication.qty = "1";
						VibrateUtil.vibrate(400);
						Alerter.create(currentActivity)
							.setTitle("Exceed Maximum Qty!")
							.setBackgroundColorRes(R.color.material_red_600)
							.setIcon(R.drawable.ic_error_white_24dp)
							.show();
						return;
					}
					if ( selected <= 0 ) selected = 1;
					
				}catch(Exception e){
					selected = 1;
				}
				// Stock blocks the add only for items flagged limitQty. For example, 2 in stock
				// against a qty of 3 gives "Out of Stock".
				double qStock = StockManager.getInstance().getQty(item.id);
				if ( item.limitQty != null && item.limitQty == true && qStock < selected ) {
					UIManager.alert("Out of Stock",5000);
					return;
				}
				// spellIt takes precedence. An item that is both spellIt and openPrice gets the
				// name dialog first, and addPLUItem then opens the price dialog.
				if( item.spellIt != null && item.spellIt) {
					this.showInputOpenNameDialog(item, (int)selected, ""+b);
				}else	if( item.openPrice != null && item.openPrice  ) {
						this.showInputOpenPriceDialog(item, (int)selected, ""+b, null);
				}else{
					// pp is 0 here, and this is the only path that forwards the caller's config
					// ids.
					this.addPLUItem(item, (int)selected, ""+b, pp, null, configID, configID2);
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void execute(Button b, View v) {
		ScreenShowActivity currentActivity = (ScreenShowActivity)ePOSApplication.currentActivity;
		// A positive screenLink switches screens as well; the item in itemLink is added either
		// way.
		if ( b.screenLink > 0 ){
			currentActivity.showScreen(new Long(b.screenLink));
			
		}
		ePOSApplication.getCurrentOrder();
		// Goes through the overload with the line-count guard.
		this.addPLU(new Long(b.itemLink));
	}
	
	
	/**
	 * Numeric price entry for open-price items. _openname carries a name already typed in the name
	 * dialog, so both reach the order together. The item is also stored in ePOSApplication.plu.
	 */
	private void showInputOpenPriceDialog(final PLU plu, final int qty, final String _itemID, final String _openname){
		final ScreenShowActivity currentActivity = (ScreenShowActivity)ePOSApplication.currentActivity;
		ePOSApplication.plu  = plu;
		final EditText taskEditText = new EditText(currentActivity);
		taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		taskEditText.setTextSize(30);
		if(ePOSApplication.currency.getDecimal()>0) {
			// The watcher is attached only for currencies with decimal places; whole-unit
			// currencies keep the raw digit input.
			taskEditText.addTextChangedListener(new MoneyTextWatcher(taskEditText));
		}
		ViewGroup container = new FrameLayout(currentActivity);
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    params.leftMargin = 50;
	    params.rightMargin = 200;
	    taskEditText.setLayoutParams(params);
	    
		container.addView(taskEditText);
		
		
		ViewGroup container2 = new FrameLayout(currentActivity);
	    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    params2.topMargin = 50;
	    params2.leftMargin = 50;
	    TextView tl = new TextView(currentActivity);
	    tl.setTextSize(30);
	    tl.setText("Input Price For "+plu.itemDesc+ " x " +qty);
	    tl.setLayoutParams(params2);
	    container2.addView(tl);
		
		final AlertDialog dialog = new AlertDialog.Builder(currentActivity)
		.setCustomTitle(container2)
		.setView(container)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					// Example: typing "12.50" for a negativePrice item adds -12.5. Empty or
					// unparseable text throws, so nothing is added. Typing 0 makes addPLUItem
					// reopen this dialog.
					double pp = Double.parseDouble(taskEditText.getText().toString());
					if ( plu.negativePrice)	pp *=-1;
					PLUTypeFunction.this.addPLUItem(plu, qty, _itemID, pp, _openname);
				}catch(Exception e) {
					ePOSApplication.pioAmount = 0;
				}
			}
		})
		.setNegativeButton("Cancel", null)
		.create();
		dialog.getWindow().setSoftInputMode (
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				// Button sizes are set in onShow because AlertDialog.getButton returns the buttons
				// only once the dialog is showing.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(30);
			}
		} );
		
		dialog.show();
	}
	
	/**
	 * Free-text name prompt for spellIt items. OK passes the text on as the open name with a price
	 * of 0.
	 */
	private void showInputOpenNameDialog(final PLU plu, final int qty,final String _itemID){
		final ScreenShowActivity currentActivity = (ScreenShowActivity)ePOSApplication.currentActivity;
		ePOSApplication.plu  = plu;
		final EditText taskEditText = new EditText(currentActivity);
		taskEditText.setInputType(InputType.TYPE_CLASS_TEXT );
		taskEditText.setTextSize(30);
		ViewGroup container = new FrameLayout(currentActivity);
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    params.leftMargin = 50;
	    params.rightMargin = 200;
	    taskEditText.setLayoutParams(params);
	    
		container.addView(taskEditText);
		
		
		ViewGroup container2 = new FrameLayout(currentActivity);
	    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    params2.topMargin = 50;
	    params2.leftMargin = 50;
	    TextView tl = new TextView(currentActivity);
	    tl.setTextSize(30);
	    tl.setText("Input Name For "+plu.itemDesc+ " x " +qty);
	    tl.setLayoutParams(params2);
	    container2.addView(tl);
		
		final AlertDialog dialog = new AlertDialog.Builder(currentActivity)
		.setCustomTitle(container2)
		.setView(container)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					// A price of 0 lets addPLUItem decide whether an open-price prompt must
					// follow. An empty field passes "" as the name.
					PLUTypeFunction.this.addPLUItem(plu, qty, _itemID, 0, taskEditText.getText().toString());
				}catch(Exception e) {
					ePOSApplication.pioAmount = 0;
				}
			}
		})
		.setNegativeButton("Cancel", null)
		.create();
		dialog.getWindow().setSoftInputMode (
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(30);
			}
		} );
		
		dialog.show();
	}
	
	
	/**
	 * Gate for dialog results. An open-price item with price 0 is sent back to the price dialog,
	 * keeping the entered name. Everything else is added with config ids 0.
	 */
	private void addPLUItem(PLU plu, int qty, String _itemID, double pp, String _openname){
		Log.e("HKHK", "plu "+pp + " "+_openname );

		if( plu.openPrice != null && plu.openPrice  ){
			
				if(pp==0) {
					this.showInputOpenPriceDialog(plu, qty, ""+_itemID, _openname);
					return;
				}
		}
		
		this.addPLUItem(plu,qty,_itemID,pp,_openname,0,0);
	}
	/**
	 * Performs the actual add. The config ids reach addItem in the order configID2, then configID.
	 * Clearing qty afterwards makes the next press start from quantity 1. checkMod is skipped when
	 * isHK is true, and the order view is refreshed last.
	 */
	private void addPLUItem(PLU plu, int qty, String _itemID, double pp, String _openname, long configID, long configID2){
		try{
		final ScreenShowActivity currentActivity = (ScreenShowActivity)ePOSApplication.currentActivity;
		OrderManager.getInstance().addItem(plu, qty, _itemID, pp, _openname, configID2, configID);
		ePOSApplication.qty = "";
		if(ePOSApplication.isHK()==false) AutoModManager.getInstance().checkMod(plu);
		currentActivity.updateOrder();
		}catch(Exception ee) {
			ee.printStackTrace();
		}
	}
	
}
