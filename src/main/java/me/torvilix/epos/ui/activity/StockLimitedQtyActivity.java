/*
 * Shows every PLU flagged for a limited quantity, lets the user edit those limits, and saves them.
 * onCreate wires a list adapter and a number-pad adapter that is handed the list adapter.
 * loadStockQty then reads the flagged PLUs, copies any stored StockQty amount onto each one's
 * setLimitedQty, and gives them to the list. The plus list is shared state: saveDB later writes
 * one StockQty row per entry in it, so loading must come before saving. Submit and close both go
 * through a confirmation dialog, and confirming a submit saves, finishes and re-initialises
 * StockManager.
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
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.STOCK_TYPE;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.data.StockQty;
import me.torvilix.epos.data.StockTake;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.WBOStockCountExportTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.ui.adapter.StockLimitedQtyAdapter;
import me.torvilix.epos.ui.adapter.StockNumberPadAdapter;

public class StockLimitedQtyActivity extends BaseActivity{
	
	/**
	 * Timestamp format for the date line of the printout built in submitNow.
	 */
	private DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	STOCK_TYPE stock_type = null;
	
	GridView pad;
	ListView list;
	
	TextView tvTotal;
	
	StockLimitedQtyAdapter sa;
	StockNumberPadAdapter npa;
	
	boolean showNumberPad = false;
	public static DecimalFormat QTYF =  new  DecimalFormat("");
	
	MaterialEditText txtSearch;
	
	/**
	 * Flagged PLUs sorted by id; loadStockQty fills this list and saveDB reads it back.
	 */
	List<PLU> plus = null;
	
	private StockTake stockTake;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_limited_qty);
		list = (ListView) findViewById(R.id.list_item);
		sa = new StockLimitedQtyAdapter(this, list);
		list.setAdapter(sa);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		txtSearch = (MaterialEditText) findViewById(R.id.txtSearch);
		pad = (GridView) findViewById(R.id.pad);
		npa = new StockNumberPadAdapter(sa);
		pad.setAdapter(npa);
		pad.setNumColumns(npa.getColumns());
		// Rows must be loaded first, since setTotal counts the adapter's rows.
		loadStockQty();
		setTotal();
	}

	public void resetPadValue(){
		this.npa.resetValue();
	}
	private void loadStockQty(){
		try {
			plus = DAO.getInstance().getDao(PLU.class).queryForEq("limitQty", true);
			List<StockQty> list = DAO.getInstance().getDao(StockQty.class).queryForAll();
			Collections.sort(list);
			// Orders PLUs by ascending id: for ids 3 and 7 the comparator gives 3 - 7 = -4, so 3
			// comes first.
			Collections.sort(plus, new Comparator<PLU>(){

				@Override
				public int compare(PLU lhs, PLU rhs) {
					return (int) (lhs.id - rhs.id);
				}
				
			});
			// For each PLU, every StockQty with the same item id copies its quantity in. If
			// several match, the last one in the sorted list wins, and a PLU with no match keeps
			// the value it was loaded with.
			for(int i =0; i<plus.size(); i++){
				PLU plu = plus.get(i);
				for(int j = 0; j<list.size(); j++){
					StockQty st = list.get(j);
					if(plu.id == st.itemID.longValue()){
						plu.setLimitedQty = st.itemQty;
					}
				}
			}
			sa.updateData(plus);
		} catch (Exception e) {
			// Any database error is only printed, and the adapter keeps whatever data it already
			// had.
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the second dialog button acts: with isSubmit true it saves and closes, otherwise it
	 * finishes without saving. The first button just dismisses the dialog.
	 */
	private void askConfirmSubmit(boolean isSubmit){
		final NormalDialog  dialog = new NormalDialog(this);
		dialog.isTitleShow(false)
					.cornerRadius(5)
					.content("\nAre you sure to "+(isSubmit ? "update": "cancel")+"\n")
					.contentTextSize(50)
					.contentGravity(Gravity.CENTER)
					.contentTextColor(0xFF000000)
					.dividerColor(Color.parseColor(""))
					.btnTextSize(30, 30)
					.btnText("Cancel", "")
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
						if(isSubmit){
							saveAndClose();
						} else{
							finish();
						}
					}
				});

		
	}
	
	public void close(View v){
		
	}
	
	private void saveDB(boolean update){
		try {
			// Each PLU becomes a new StockQty carrying its id, description and edited limit, and
			// createOrUpdate inserts or overwrites the matching row. An exception stops the loop,
			// and rows written before it stay in place.
			List<StockQty> stocks = new ArrayList<StockQty>();
			
			for(int i = 0; i< plus.size(); i++){
				PLU plu = plus.get(i);
				StockQty st = new StockQty();
				st.itemID = plu.id;
				st.itemName = plu.itemDesc;
				st.itemQty = plu.setLimitedQty;
				DAO.getInstance().getDao(StockQty.class).createOrUpdate(st);
				stocks.add(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveAndClose(){
		// finish does not end this method, so StockManager.init still runs after the activity is
		// marked to close.
		this.saveDB(false);
		this.review(null);
		StockManager.getInstance().init();
	}
	public void review(View v){
		finish();
	}
	public void clear(View v){
		// Empties the search box, resets the adapter and recounts the total line.
		txtSearch.setText("");
		sa.reset();
		setTotal();
	}
	
	public void showNumberPad(){
		pad.setAdapter(npa);
		pad.setNumColumns(npa.getColumns());
		npa.notifyDataSetChanged();
		// The pad value is static and shared, so it is reset here before fresh input.
		StockNumberPadAdapter.value = "0";
	}
	public void submit(View v){
		askConfirmSubmit(true);
	}
	public void closeit(View v){
		askConfirmSubmit(false);
	}

	public void submitNow(){
		// Builds the printout line by line: header, site name, stock type, time, till and
		// employee, then one row per stock item. Each item row pads the name to 30 and
		// right-aligns the quantity in 16, matching the 46-dash rules, and a total row follows.
		// The lines go to the HardwareManager job queue before the quantities are saved and the
		// export task starts.
		List<String> data = new ArrayList<String>();
		data.add("");
		data.add("");
		data.add(ePOSApplication.WBO_SITE_NAME);
		data.add(this.stock_type.getDesc());
		data.add(DF.format(new Date()));
		data.add("");
		data.add("Till:"+ePOSApplication.termID+" Employee:"+ePOSApplication.employee.FirstName+ " "+ePOSApplication.employee.LastName);
		data.add(""+StringUtil.leftAdjust("-", 46, "-"));
		for(int i =0; i<stockTake.getStockItems().size(); i++){
			StockItem si = (StockItem) stockTake.getStockItems().get(i);
			data.add(StringUtil.leftAdjust(si.itemName, 30)+
					 StringUtil.rightAdjust(QTYF.format(si.itemQty)+"", 16));
		}
		data.add(""+StringUtil.leftAdjust("-", 46, "-"));
		data.add(StringUtil.leftAdjust("-", 46, "-"));
		data.add(StringUtil.leftAdjust("Total", 30)+
				 				StringUtil.rightAdjust(QTYF.format(stockTake.getTotal())+"", 16));
		data.add("\n\n");
		data.add("");
		data.add(StringUtil.leftAdjust("-", 26, "-"));
		data.add("");
		data.add("Signature");
		HardwareManager.getHM(this.sa.getContext()).addJob(data);
		saveDB(true);
		new WBOStockCountExportTask(this, stockTake).execute();
	}
	public void setTotal(){
		int _limitedCount = sa.getCount(); 
		tvTotal.setText("Total : "+_limitedCount+" item"+(_limitedCount>1 ? "": ""));
	}

}
