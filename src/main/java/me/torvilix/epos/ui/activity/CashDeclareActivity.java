/*
 * Lets staff declare counted amounts per payment media, keeping a single declaration record
 * between visits. onCreate resets the adapter, then either reloads the pending declaration (status
 * 0) into the adapter's amount map or builds a new one with one zero item per media. The items are
 * the single shared state. updateTotal copies the adapter amounts into them, and saveDB persists
 * them as pending (status 0) or committed (status 99). Submitting commits the declaration and
 * prints a cash declare report. It also opens the drawer and starts an export task. Exiting saves
 * the declaration as pending unless it was already committed.
 */
package me.torvilix.epos.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.torvilix.epos.FunctionList;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.R;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.MediaDeclare;
import me.torvilix.epos.data.MediaDeclareItem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.WBOCashDeclareExportTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.report.CashDeclareReport;
import me.torvilix.epos.report.ReportFilter;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.adapter.CashDeclareListAdapter;
import me.torvilix.epos.ui.adapter.CashDeclareNumberPadAdapter;

public class CashDeclareActivity extends BaseActivity {

	ListView list;
	CashDeclareListAdapter sa;
	TextView tvTotal;
	GridView pad;
	CashDeclareNumberPadAdapter npa;
	DateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat DAYF2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private MediaDeclare mediaDeclare;

	private DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_declare);
		list = (ListView) findViewById(R.id.list_item);
		sa = new CashDeclareListAdapter(this, list);
		list.setAdapter(sa);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		pad = (GridView) findViewById(R.id.pad);
		npa = new CashDeclareNumberPadAdapter(sa);
		pad.setAdapter(npa);
		pad.setNumColumns(npa.getColumns());
		// Reset must come before loadMediaDeclare, which writes stored totals into the adapter's
		// amount map.
		sa.reset();
		loadMediaDeclare();
		setTotal();
	}

	/**
	 * Refreshes the order screen through UIManager and then finishes this screen; both exit paths
	 * end here.
	 */
	public void review(View view){
		UIManager.updateOrder();
		this.finish();
	}
	
	public void clear(View view){
		sa.reset();
		setTotal();
	}
	
	/**
	 * The order matters: totals are copied from the adapter before saveDB(true) marks the record
	 * as 99 and writes it, so the stored, exported and reported amounts match what was entered.
	 */
	private void cashDeclared(){
		
		updateTotal();
		saveDB(true);
		CashDeclareReport cmd = new CashDeclareReport();
		HashMap<String,ReportFilter> filter = new HashMap<String,ReportFilter>(10);
		try {
			ReportFilter rf = new ReportFilter();
			// The report window runs from the last Z function log up to now. When a shift start
			// string is present, it replaces the lower bound; a parse failure leaves the filter
			// map empty.
			rf.from = getLastZTime();
			rf.to = new Date();
			String shift = ePOSApplication.getShift1();
			if(shift.length()>0)
				rf.from = DAYF2.parse(shift);
			filter.put("DATE", rf );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		cmd.genReport(filter);
		List<String> data = cmd.drawReport();
		// Queues the drawer kick before the report lines, so the drawer opens before the printout.
		HardwareManager.getHM(ePOSApplication.context).addJob(new KickDrawer(1.0));
		HardwareManager.getHM(this).addJob(data);
		new WBOCashDeclareExportTask(this, mediaDeclare).execute();
	
	}
	
	public void submit(View view){
		askConfirmSubmit(true);
	}

	public void closeit(View view){
		askConfirmSubmit(false);
	}
	
	/**
	 * Takes recordTime from the last entry the FunctionLog query returns for the Z function. With
	 * no such log, or on a query error, it falls back to a fixed parsed date, and only if parsing
	 * fails does it use the current time.
	 */
	private Date getLastZTime(){
		try {
			List<FunctionLog> logs = DAO.getInstance().getDao(FunctionLog.class).queryForEq("functionID", FunctionList.Z);
			if(logs!=null && logs.size() > 0){
				int idx = logs.size()-1;
				return logs.get(idx).recordTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return DAYF2.parse("2018-01-01 00:00:00");
		} catch (Exception e) {
			return new Date();
		}
	}
	
	/**
	 * Only the first status-0 row is used. Its stored items are attached and each total is placed
	 * in the adapter map, keyed by the Media looked up from the item's payID. Any exception is
	 * swallowed.
	 */
	private void loadMediaDeclare(){
		// load the pending declaration (status 0) or start a new one
		try {
			Map<String,Object> params = new HashMap<String,Object>(10);
			params.put("status", 0L);
			List<MediaDeclare> mds = DAO.getInstance().getDao(MediaDeclare.class).queryForFieldValues(params);
			if(mds!=null && mds.size()>0){
				mediaDeclare = mds.get(0);
				List<MediaDeclareItem> items = DAO.getInstance().getDao(MediaDeclareItem.class).queryForEq("mdid", mediaDeclare.id);
				mediaDeclare.getItems().addAll(items);
				for(int i=0;i<items.size();i++){
					MediaDeclareItem item = items.get(i);
					Media media = DataSource.getMedia(item.payID);
					sa.mediaAmts.put(media, item.total);
				}
			}else{
				createNewMediaDeclare();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds the record in memory only; nothing is written until saveDB. Every media the adapter
	 * lists gets an item with a fresh ID and a 0.0 total, linked back through mdid.
	 */
	private void createNewMediaDeclare(){
		mediaDeclare = new MediaDeclare();
		mediaDeclare.id = SPIDUtils.getInstance().nextIDForTag(IDType.MEDIADECLARE);
		mediaDeclare.status = 0;
		mediaDeclare.employeeID = ePOSApplication.employee.recordID;
		mediaDeclare.employeeName = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
		mediaDeclare.recordTime = new Date();
		List<Media> medias = sa.getDatas();
		for(int i=0;i<medias.size();i++){
			Media media = medias.get(i);
			MediaDeclareItem item = new MediaDeclareItem();
			item.id = SPIDUtils.getInstance().nextIDForTag(IDType.MEDIADECLARE_ITEM);
			item.payID = media.recordID;
			item.name = media.Name;
			item.mdid = mediaDeclare.id;
			item.total = 0.0;
			mediaDeclare.getItems().add(item);
		}
	}
	
	private void submitNow(){
		cashDeclared();
	}
	
	/**
	 * The first button (Cancel) only dismisses. The second (OK) dismisses and then submits when
	 * askSubmit is true, or saves and closes when it is false.
	 */
	private void askConfirmSubmit(boolean askSubmit){
		final NormalDialog dialog = new NormalDialog(this);
		dialog.isTitleShow(false)
			  .cornerRadius(5)
		.content("\nAre you sure to "+(askSubmit?"submit":"exit")+"\n")
			  .contentTextSize(50.0f).contentGravity(Gravity.CENTER)
			  .contentTextColor(Color.BLACK)
		      .dividerColor(Color.parseColor("#222222"))
			  .btnTextSize(30,30f)
			  .btnText("Cancel","OK")
		      .widthScale(0.45f)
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
						dialog.dismiss();
						if(askSubmit){
							submitNow();
						}else{
							saveAndClose();
						}
					}
				}
			);
	}

	public void saveAndClose(){
		// A submitted declaration (status 99) is not saved again as pending.
		if(mediaDeclare.status != 99){
			updateTotal();
			saveDB(false);
		}
		review(null);
	}


	
	/**
	 * Each item's mdid is set again before writing, so the items stay linked to the parent ID.
	 * createOrUpdate lets the same record be saved as pending many times and then committed.
	 * Errors are only logged.
	 */
	private void saveDB(boolean committed){
		try {
			mediaDeclare.status = committed?99:0;
			DAO.getInstance().getDao(MediaDeclare.class).createOrUpdate(mediaDeclare);
			List<MediaDeclareItem> items = mediaDeclare.getItems();
			for(int i=0;i<items.size();i++){
				MediaDeclareItem item = items.get(i);
				item.mdid = mediaDeclare.id;
				DAO.getInstance().getDao(MediaDeclareItem.class).createOrUpdate(item);
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Example: if the map holds 120.5 for Cash and has no entry for Card, the Cash item becomes
	 * 120.5 and the Card item is set to 0.0. Entries that were cleared therefore overwrite older
	 * totals.
	 */
	private void updateTotal(){
		List<MediaDeclareItem> items = mediaDeclare.getItems();
		for(int i=0;i<items.size();i++){
			MediaDeclareItem item = items.get(i);
			Media media = DataSource.getMedia(item.payID);
			Double amt = sa.mediaAmts.get(media);
			if(amt!=null){
				item.total = amt;
			}else{
				item.total = 0.0;
			}
		}
	}

	/**
	 * Shows the number of media rows in the adapter, not a money sum.
	 */
	public void setTotal(){
		int size = sa.getCount();
		tvTotal.setText("Total : "+size+" media(s)"+(size>1?"s":""));
	}

	public void close(View view){
		review(view);
	}
	
}
