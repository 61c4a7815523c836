/*
 * Writes one pay-in/pay-out record as a single CSV line in a new file under wboupload, then adds
 * an entry to ePOSApplication.exportJobs. The file name carries site, store, terminal, record id
 * and the current millis, so exporting the same record twice creates two files.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.ePOSApplication;

public class WBOPayInOutExportTask extends AsyncTask<Void, Integer, Boolean> {
	private Context context;
	
	
	private  String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wboupload/";
	PayInOut pio;
	public WBOPayInOutExportTask(Context context, PayInOut pio) {
		this.context = context;
		this.pio = pio;
	}

	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat hf = new SimpleDateFormat("HH:mm:ss");
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
		File sf = new File(WORKING_FOLDER);
		if (!sf.exists())
			sf.mkdir();
		
		String path = getFullFilePath();
		Writer writer = null;

			writer = new FileWriter(path);
		
			// payID 2021 maps to FLOATIN, 2015 to PICKUP, and any other value to PAIDOUT.
			String type = "PAIDOUT";
			if(pio.payID==2021L)
				type = "FLOATIN";
			if(pio.payID==2015L)
				type = "PICKUP";
		// The fields are id, type, date, time, terminal, employee, total and remark. The remark is
		// written unchanged.
		writer.append( pio.id + "," + type + "," + df.format(pio.orderTime) + "," + hf.format(pio.orderTime) + "," + ePOSApplication.termID + "," + pio.employeeID + "," + pio.total + "," + pio.remark+"\n"); 
		writer.close();
			// The entry is added only after the file has been written and closed.
			ePOSApplication.exportJobs.put("");
			return true;
		} catch (Exception e) {
			// A failure just returns false, and onPostExecute ignores the result.
			return false;
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPreExecute() {
		
	}

	public String getFullFilePath(){
		return WORKING_FOLDER + "PayInOut-"+ ePOSApplication.WBO_SITE_NAME+"-"+ ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID+"-"+pio.id.longValue() + "-" + System.currentTimeMillis()+".csv";
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
	}


}
