/*
 * Exports a stock take as a CSV file under wboupload: a header line, then one line per stock item.
 * After the file is written it adds an entry to ePOSApplication.exportJobs. onPostExecute finishes
 * the calling activity whether or not the export succeeded.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.data.StockTake;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.BaseActivity;

public class WBOStockCountExportTask extends AsyncTask<Void, Integer, Boolean> {
	private BaseActivity context;
	/**
	 * Formats with two decimals, so 3 becomes "3.00" and -1.5 becomes "-1.50".
	 */
	public static DecimalFormat QTYF = new DecimalFormat("0.00;-0.00");

	private  String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wboupload/";
	StockTake stockTake;
	public WBOStockCountExportTask(BaseActivity context, StockTake stockTake) {
		this.context = context;
		this.stockTake = stockTake;
	}

	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat hf = new SimpleDateFormat("HH:mm:ss");
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			File sf = new File(WORKING_FOLDER);
			if (!sf.exists())
				sf.mkdir();

			// The same millis value goes into both the file name and the header, so the two can be
			// matched.
			long t = System.currentTimeMillis();
			Date date = new Date();
			String path = getFullFilePath(t, stockTake.typename);
			Writer writer = null;

			writer = new FileWriter(path);


			// The header fields are the literal STOCK_TAKE, millis, type name, date, time,
			// terminal, current employee record id and a trailing empty field. A null
			// ePOSApplication.employee throws, and the task returns false.
			writer.append("STOCK_TAKE"+
					"," + t +
					","+stockTake.typename+
					"," + df.format(date) +
					"," + hf.format(date) +
					"," + ePOSApplication.termID +
					"," + ePOSApplication.employee.recordID +
					","+"\n");
			for(int i=0; i<stockTake.getStockItems().size(); i++){
				StockItem item = (StockItem) stockTake.getStockItems().get(i);
				// Commas are removed from item names so each line keeps its four fields. A null
				// name is written as "null".
				writer.append(item.itemID+","+String.valueOf(item.itemName).replace(",", "")+","+QTYF.format(item.itemQty)+",\n");
			}
			writer.close();
			ePOSApplication.exportJobs.put("");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPreExecute() {

	}

	public String getFullFilePath(long t, String type){
		return WORKING_FOLDER + "STOCK_TAKE-"+type+"-"+ ePOSApplication.WBO_SITE_NAME+"-"+ ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID+"-"+t+".csv";
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The activity is closed on failure as well as success, without the result being reported.
		context.finish();
	}


}
