/*
 * Records a pay-in or pay-out entry through three dialogs: amount, then a free-text note, then
 * confirmation. The chosen code, caption, amount and text are held in static ePOSApplication
 * fields (pioid, pioName, pioAmount, pioText) between steps. The flow starts only on an empty
 * order. Confirming builds a PayInOut, stores it through DAO, queues it with the HardwareManager,
 * queues a KickDrawer job where needed and starts WBOPayInOutExportTask. Cancelling any dialog
 * ends the flow without saving.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

import java.util.Date;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.WBOPayInOutExportTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.utils.MoneyTextWatcher;

public class PaidoutFunction extends AbstractBaseFunction{

	@Override
	public void register(FunctionManager fm) {
		// The handled codes are 2015, 2021, 2022 and the range 2016–2020; that range also decides
		// when the drawer is kicked.
		fm.registerFunction( new Integer ( 2021 ) , this) ;
		fm.registerFunction( new Integer ( 2015 ) , this);
		fm.registerFunction( new Integer ( 2022 ) , this);
		for( int i = 2016; i<=2020; i++)	fm.registerFunction( new Integer ( i ) , this);
	}

	@Override
	public void execute(Button b, View v) {
		try{
			if( ePOSApplication.getCurrentOrder().orderitems.size() > 0 ){
				UIManager.alert("Order is not empty!");
				return;
			}
			// For 2016–2020 the drawer kick is queued before any amount is entered, so it happens
			// even if the user later cancels. The confirm step skips the kick for these codes, so
			// each completed flow kicks once.
			if(b.itemLink>=2016 && b.itemLink<=2020) { //open drawer.
				HardwareManager.getHM(ePOSApplication.context).addJob(new KickDrawer(1));
			}
			// Resets the amount and text so values from an earlier, cancelled flow do not carry
			// into this one.
			ePOSApplication.pioid = b.itemLink;
			ePOSApplication.pioName = b.caption;
			ePOSApplication.pioAmount = 0;
			ePOSApplication.pioText = "";
			this.showInputAmountDialog();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Step one. OK stores the parsed amount and moves on to the text step in every case.
	 */
	private void showInputAmountDialog(){
		final BaseActivity currentActivity = (BaseActivity)ePOSApplication.currentActivity;
		final EditText taskEditText = new EditText(currentActivity);
		taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		taskEditText.setTextSize(30);
		
		if(ePOSApplication.currency.getDecimal()>0) {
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
	    tl.setText("Input "+ePOSApplication.pioName+" Amount");
	    tl.setLayoutParams(params2);
	    container2.addView(tl);
		
		final AlertDialog dialog = new AlertDialog.Builder(currentActivity)
		.setCustomTitle(container2)
		.setView(container)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					// Empty or non-numeric input records 0 rather than aborting, so confirming an
					// empty field saves a zero amount.
					ePOSApplication.pioAmount = Double.parseDouble(taskEditText.getText().toString());
				}catch(Exception e) {
					ePOSApplication.pioAmount = 0;
				}
				PaidoutFunction.this.showInputTextDialog();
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
	 * Step two, built directly on currentActivity. OK stores the note and opens the confirmation
	 * showing the caption and the amount.
	 */
	private void showInputTextDialog(){
		final EditText taskEditText = new EditText(ePOSApplication.currentActivity);
		taskEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		taskEditText.setTextSize(30);
		ViewGroup container = new FrameLayout(ePOSApplication.currentActivity);
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    params.leftMargin = 50;
	    taskEditText.setLayoutParams(params);
		container.addView(taskEditText);
		
		ViewGroup container2 = new FrameLayout(ePOSApplication.currentActivity);
	    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    params2.topMargin = 50;
	    TextView tl = new TextView(ePOSApplication.currentActivity);
	    tl.setTextSize(30);
	    tl.setText("    Input "+ePOSApplication.pioName+" Info");
	    tl.setLayoutParams(params2);
	    container2.addView(tl);
		
		final AlertDialog dialog = new AlertDialog.Builder(ePOSApplication.currentActivity)
		.setCustomTitle(container2)
		.setView(container)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ePOSApplication.pioText  =taskEditText.getText().toString();
				// The amount is shown through the currency's getDF() formatter, so it matches the
				// currency's decimal places.
				showConfirm(ePOSApplication.pioName+" "+ePOSApplication.currency.getDF().format(ePOSApplication.pioAmount));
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
	 * Step three. The first button, Cancel, matches the first listener and the second, OK, matches
	 * the second. The dialog takes 90% of the screen width on handhelds and 45% otherwise.
	 */
	private void showConfirm(String desc){
		final NormalDialog dialog = new NormalDialog(ePOSApplication.currentActivity);
		dialog.isTitleShow(false)
		.cornerRadius(5)
		.content("\n"+desc+"\n" )
		.contentTextSize(40)
		.contentGravity(Gravity.CENTER)
		.contentTextColor(Color.BLACK)
		.dividerColor(Color.parseColor("#222222"))
		.btnTextSize(30, 30)
		.btnText("Cancel", "OK")
		.widthScale( ePOSApplication.IS_HAND_HELD? 0.90f:0.45f )
		.heightScale(0.8f)
		.show();
		 dialog.setOnBtnClickL(
		          new OnBtnClickL() {
		            @Override
		            public void onBtnClick() {
		              dialog.dismiss();
		            }
		          },
		          new OnBtnClickL() {
		            @Override
		            public void onBtnClick() {
		            	final PayInOut p = new PayInOut();
		    			// The current time in milliseconds serves as the record id.
		    			p.id = System.currentTimeMillis();
		    			p.employeeID = ePOSApplication.employee.recordID;
		    			p.employeeName =ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
		    			p.payID = (long) ePOSApplication.pioid ;
		    			p.name = ePOSApplication.pioName ;
		    			p.total = ePOSApplication.pioAmount ;
		    			p.orderTime = new Date();
		    			p.remark = ePOSApplication.pioText;

		    			// A storage failure is printed and the flow continues, so the record is
		    			// still queued with the hardware manager and exported.
		    			try{
		    				DAO.getInstance().getDao(PayInOut.class).createOrUpdate(p);
		    				DataSource.putItem(ePOSApplication.plu);
		    			}catch(Exception e) {
		    				e.printStackTrace();
		    			}
		    			
		    			HardwareManager.getHM(ePOSApplication.context).addJob(p);
		    			HardwareManager.getHM(ePOSApplication.context).addJob(p);
		    			// The kick is queued only for codes outside 2016–2020, since those codes
		    			// were already kicked in execute.
		    			if(ePOSApplication.pioid <2016 || ePOSApplication.pioid > 2020) 
		    				HardwareManager.getHM(ePOSApplication.context).addJob(new KickDrawer(1));
		    			
		    			// The export starts after the local save and the hardware jobs, with the
		    			// current activity passed in.
		    			new WBOPayInOutExportTask(ePOSApplication.currentActivity, p).execute();
		    			
		              dialog.dismiss();
		            }
		          });
	}
}
