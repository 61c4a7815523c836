/*
 * Writes one wastage CSV for a single Stock into the wboupload folder on external storage. It
 * writes a W header, one P line per item carrying the staff who took the stock instead of a price,
 * and a closing M line with the taker and approver. Once the file is closed it puts an empty
 * string on ePOSApplication.exportJobs. The UI callbacks do nothing, and a failure stores its
 * message in msg and returns false.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.ePOSApplication;

public class WBOExportWastageTask extends AsyncTask<Void, Integer, Boolean> {
	private String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wboupload/";
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat hf = new SimpleDateFormat("HH:mm:ss");

	HttpURLConnection connection = null;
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

	public WBOExportWastageTask(Stock stock) {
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


			FileWriter zipW = new FileWriter(path);
//W,WasteID,Waste Date,Waste Time,StaffID,Total,Description,TerminalID,

			
			zipW.append("W,"+stock.id + "," + df.format(stock.takeTime)+ "," + hf.format(stock.takeTime)+ ","
					+ stock.takeByID+ "," + stock.getTotal()+ "," + stock.type+ "," + stock.termID
					+ ",\n");
			
			 

			for (int i = 0; i < stock.stockItems.size(); i++) {
				StockItem item = stock.stockItems.get(i);
				// Commas are removed from item names so a name like "Milk, 2L" becomes "Milk 2L"
				// and stays one field. String.valueOf writes a null name as "null".
				zipW.append("P,"+item.itemID + "," + String.valueOf(item.itemName).replace(",", "") + ",waste," + item.itemQty + "," + stock.takeByID + ","+stock.takeByName+",\n");
			}
			// A comma is written between takeByName and approvedByID, so each value has its
			// own field.
			zipW.append("M,CASH,0,1,"+stock.takeByID + ","+stock.takeByName+","+stock.approvedByID+","+stock.approvedByName+"\n");
			zipW.close();
			// Only reached after the file is closed without error, so each queue entry follows a
			// complete file.
			ePOSApplication.exportJobs.put("");
		} catch (Exception e) {
			msg = e.getMessage();
			// The partly written file stays on disk on failure, and nothing is put on the queue.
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
		// The "stock-wastage-" prefix keeps these files apart from the "stock-waste-" files of
		// WBOExportStockTask in the same folder.
		return WORKING_FOLDER + "stock-wastage-" + ePOSApplication.WBO_SITE_NAME +"-"+ ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID + "-" + stock.id + "-"+
	    System.currentTimeMillis()+ ".csv";
	}
}
