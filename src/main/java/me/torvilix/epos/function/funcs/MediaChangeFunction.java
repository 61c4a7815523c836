/*
 * Lets the user swap the payment media on an order's first tender. changePayment(Order) must run
 * first. It saves the order, fills mediaList and shows the media names in a dialog. The picked
 * index goes to confirmChange for a yes/no prompt, and on yes changePayment(int) rewrites the
 * tender, saves it and reloads the order. The button path registered under 18022 ends in an empty
 * _execute and does nothing.
 */
package me.torvilix.epos.function.funcs;

import android.util.Pair;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.RecallFullOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;

public class MediaChangeFunction extends AbstractBaseFunction {
	

	
	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(new Integer(18022), this);
	}

	@Override
	public void execute(Button bInfo, View button) {
		_execute(bInfo, button);
	}
	
	/**
	 * Set by changePayment(Order) and read by the later dialog callbacks; both stay null until
	 * that call.
	 */
	Order order = null;
	List<Media> mediaList = null;
	
	public void changePayment(Order o){
		order = o;
		// Names and media are added in the same loop, so row i of the dialog is mediaList.get(i);
		// picking the third row gives which = 2 and mediaList.get(2).
		Collection<String> list = new ArrayList<String>();
		mediaList = new ArrayList<>();
		for(Media m: DataSource.getAllMedias().values()){
			list.add(m.Name);
			mediaList.add(m);
		}
		new MaterialDialog.Builder(ePOSApplication.currentActivity)
		.title(ePOSApplication.isHK()?"选择新的付款方式":"Choose New Tender")
		.positiveText(ePOSApplication.isHK()?"取消":"CANCEL")
		.items(list)
		.itemsCallback(new MaterialDialog.ListCallback() {
			
			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int which,
					CharSequence text) {
				confirmChange(which);
			}
		}).show();
	}
	
	
	private void confirmChange(final int _which){
		// Only the first tender is shown and replaced, so the order needs at least one tender.
		OrderTender tender = order.orderTenders.get(0);
		Media media = mediaList.get(_which);
		new MaterialDialog.Builder(ePOSApplication.currentActivity)
		.title("確定新的付款方式").content("替換 "+tender.name + "為 "+media.Name).positiveText("確定")
		.negativeText("取消").onPositive(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				changePayment(_which);
				
			}
		}).show();
	}
	
	private void changePayment(int index){
		try{
		Media media = mediaList.get(index);
		OrderTender ot = order.orderTenders.get(0);

		// Report group, name and pay ID are copied together so the stored tender matches the new
		// media.
		ot.reportGroup = media.TotalsMediaID;
		ot.name = media.Name;
		ot.payID = media.recordID;
		DBService.getInstance().execute(
				DBServiceType.UPDATE_ORDERTENDER_TO_DB,
				new Pair<Order,OrderTender>(order, ot));
		RecallFullOrderTask rfot = new RecallFullOrderTask(ot.order.id);
		rfot.execute(); 
		}catch(Exception e) {
			e.printStackTrace();
		}
	}


	public void _execute(Button bInfo, View button){
	}

	
}
