/*
 * Shows a menu of fiskaltrust actions under key 40001, titled with the cashbox id, the pending,
 * failed and OK job counts, and the last state from FTJobQueueManager. The chosen list position
 * selects one of five actions: till registration, zero receipt, daily closing, retry reset or
 * total calculation. The action runs on a new thread while a progress text is shown.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.connect.fiskaltrust.FTJobQueueManager;
import me.torvilix.epos.connect.fiskaltrust.FiskalTrustManager;
import me.torvilix.epos.connect.fiskaltrust.it.SignConfig;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;

public class FTITFunction extends AbstractBaseFunction {

	public void register(FunctionManager fm){
		fm.registerFunction(new Integer(40001), this);
	}
	@Override
	public void execute(Button b, View v) {
		try{
			// The order of these labels must match the position checks in onSelection, from index
			// 0 for REGISTER TILL to index 4 for CALC TOTAL.
			List<String> items = new ArrayList<String>();
			items.add("       REGISTER TILL");
			items.add("       ZERO RECEIPT");
			items.add("       DAILY CLOSING");
			items.add("       RESET RETRY");
			items.add("       CALC TOTAL");
			String title = "CBOX ID:"+SignConfig.FT_CASHBOX_ID+"\n\nJobs pending/failed/OK: "+FTJobQueueManager.getInstance().getJobsSize()+"/"+
						FTJobQueueManager.getInstance().getFailedSize()+"/"+FTJobQueueManager.getInstance().getOKedSize()+" State:"+FTJobQueueManager.LAST_FTSTATE;
			title = title + "\n\nChoose Action";
			
			UIManager.showItems(title, items, new MaterialDialog.ListCallback() {

				@Override
				public void onSelection(MaterialDialog dialog, View itemView, final int position, CharSequence text) {
					// The list dialog is dismissed before the background work starts.
					dialog.dismiss();
					new Thread(new Runnable() {

						@Override
						public void run() {
							try{
								UIManager.showProgressTextInUI("Processing...");
								if(position==0){
										FiskalTrustManager.getInstance().start();
								}
								if(position==1){
										FiskalTrustManager.getInstance().zero();
								}
								if(position==2){
										FiskalTrustManager.getInstance().closing();
								}
								if(position==3){
										FTJobQueueManager.getInstance().resetRetry();
								}
								if(position==4){
										UIManager.alertUI("Total is "+FiskalTrustManager.getInstance().calcTotal(), 20000);
								}
							}catch(Exception ex){
								
							}finally{
								// Exceptions from the actions are caught and dropped, so this
								// finally block is what removes the progress text when an action
								// throws.
								UIManager.hideProgressTextInUI();
							}
							
						}
						
					}).start();;
					
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		

	}
	
}
