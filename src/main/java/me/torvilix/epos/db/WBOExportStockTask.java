/*
 * Writes one stock CSV for a single Stock into the wboupload folder on external storage. It writes
 * a W header with id, take date and time, staff, total, type and terminal, then one P line per
 * stock item with the price passed through BeeScale.getValue. After closing the file it puts an
 * empty string on ePOSApplication.exportJobs. The UI callbacks do nothing, and a failure stores
 * its message in msg and returns false.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.ePOSApplication;

public class WBOExportStockTask extends AsyncTask<Void, Integer, Boolean> {
	private String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wboupload/";
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat hf = new SimpleDateFormat("HH:mm:ss");

	DataOutputStream outputStream = null;
	DataInputStream inputStream = null;

	String lineEnd = "\r\n";
	String twoHyphens = "--";
	String boundary = "*****";

	int bytesRead, bytesAvailable, bufferSize;
	byte[] buffer;
	int maxBufferSize = 1024 * 1024;
	String msg = "";
	View okButton;
	Stock stock;

	public WBOExportStockTask(Stock stock) {
		this.stock = stock;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			File folder = new File(WORKING_FOLDER);
			if (!folder.exists()) {
				folder.mkdir();
			}
			String path = getFullFilePath();


			// The file name includes the current milliseconds, so each run creates a new file
			// instead of overwriting an earlier one.
			FileWriter zipW = new FileWriter(path);
//W,WasteID,Waste Date,Waste Time,StaffID,Total,Description,TerminalID,

			
			zipW.append("W,"+stock.id + "," + df.format(stock.takeTime)+ "," + hf.format(stock.takeTime)+ ","
					+ stock.takeByID+ "," + stock.getTotal()+ "," + stock.type+ "," + stock.termID
					+ ",\n");
			
			 

			for (int i = 0; i < stock.stockItems.size(); i++) {
				StockItem item = stock.stockItems.get(i);
				// Item names are written unchanged, so a name containing a comma adds extra fields
				// to its line.
				zipW.append("P,"+item.itemID + "," + item.itemName + ",waste," + item.itemQty + "," + BeeScale.getValue(item.price) + ",\n");
			}
			zipW.close();
			// Reached only after the file is closed without error, so a queue entry always follows
			// a finished file.
			ePOSApplication.exportJobs.put("");
		} catch (Exception e) {
			// An exception while writing leaves the partly written file on disk, and nothing is
			// put on the queue.
			msg = e.getMessage();
			return false;
		}
		return true;
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(Boolean result) {

	}
	public String getFullFilePath(){
		// Name pattern: stock-waste-site-store-terminal-stockID-millis.csv.
		return WORKING_FOLDER + "stock-waste-" + ePOSApplication.WBO_SITE_NAME +"-"+ ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID + "-" + stock.id + "-"+
	    System.currentTimeMillis()+ ".csv";
	}
}
