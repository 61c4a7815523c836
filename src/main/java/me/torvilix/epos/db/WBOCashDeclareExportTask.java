/*
 * Writes one cash declaration to a CSV file in the shared upload folder on a background thread,
 * then puts an empty signal on ePOSApplication.exportJobs so the zip uploader can pick the file
 * up. The calling activity is finished on success and shown a toast on failure.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import me.torvilix.epos.data.MediaDeclare;
import me.torvilix.epos.data.MediaDeclareItem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.BaseActivity;

public class WBOCashDeclareExportTask extends AsyncTask<Void, Integer, Boolean> {
	
	private String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/wboupload/";
	
	MediaDeclare mediaDeclare;
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat hf = new SimpleDateFormat("HH:mm:ss");
	private BaseActivity context;
	
	public WBOCashDeclareExportTask(BaseActivity c, MediaDeclare m){
		this.context = c;
		this.mediaDeclare = m;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try{
			
			File myFolder = new File(WORKING_FOLDER);
			if(!myFolder.exists())myFolder.mkdir();
			
			String outputFile = getFullFilePath();
	    	// Each item becomes one line of CASH_DECLARE, id, payID, name, total, record date,
	    	// record time, terminal and employee, ending with a trailing comma; values are written
	    	// unquoted.
	    	FileWriter myFile = new FileWriter(outputFile);
	    	MediaDeclareItem item;
	    	for(int i=0;i<mediaDeclare.getItems().size();i++){
	    		item = (MediaDeclareItem) mediaDeclare.getItems().get(i);
	       		myFile.append("CASH_DECLARE,"+item.id+","+item.payID+","+item.name+","+item.total+","+
	    		df.format(mediaDeclare.recordTime)+","+hf.format(mediaDeclare.recordTime)+","+
	       		ePOSApplication.termID+"," +mediaDeclare.employeeID+","+ "\n");
	       	}
	         		
			myFile.close();
			// Signalled only after close, so the file is complete before the uploader lists it;
			// any exception skips the signal and returns false.
			ePOSApplication.exportJobs.put("");
			return true;
		}catch(Exception e){
			Log.e("WBOCashDeclareExport", "Cash declaration export failed", e);
			return false;
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	@Override
	protected void onPreExecute() {
		
	}
	@Override
	protected void onPostExecute(Boolean result) {
		// The activity is closed only when the export succeeded.
		if(result == null || !result){
			Toast.makeText(context, "Cash declaration export failed", Toast.LENGTH_LONG).show();
			return;
		}
		context.finish();
	}
	
	public String getFullFilePath(){
		// The fifth hyphen-separated field is the epoch-millisecond stamp plus .csv, which the
		// uploader's zip naming reads as the start and end of a batch.
		return this.WORKING_FOLDER+"CASHDECLARE-"+ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID+"-"+System.currentTimeMillis()+".csv";
	}
	
	

}
