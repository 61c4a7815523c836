/*
 * Archives the sales data and working folders, wipes them and then restarts the app. On a
 * background thread it zips the sales database into the reset folder, resets the stored IDs
 * through SPIDUtils and deletes the database and its journal. It then zips and deletes the backup
 * and upload folders and deletes the spooler and zfiles folders. A progress dialog covers the work
 * and is dismissed just before the restart.
 */
package me.torvilix.epos.db;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.torvilix.epos.Utils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.utils.FileUtils;
import me.torvilix.epos.utils.ZipUtils;

public class ResetSalesTask extends AsyncTask<Void, Integer, Boolean> {
	Dialog progress;
	private Context context;

	/**
	 * The stamp is year, month, day, hour, minute and second with no separators, giving names of
	 * the form "WBOSALESBACKUP-<site>-<store>-<term>-<stamp>.zip".
	 */
	DateFormat DAYF = new SimpleDateFormat("yyyyMMddHHmmss");
	private String resetFolder = "/sdcard/reset/";


	public ResetSalesTask(Context c) {
		this.context = c;

	}


	@Override
	protected Boolean doInBackground(Void... voids) {

		try {
			File resetFolderFile = new File(resetFolder);
			if(!resetFolderFile.exists()){
				// mkdir creates only the last folder level, and its result is not checked.
				resetFolderFile.mkdir();
			}
			String backupName = "WBOSALESBACKUP-"+ePOSApplication.WBO_SITE_NAME+
					"-"+ePOSApplication.WBO_STORE_NUMBER+
					"-"+ePOSApplication.termID+
					"-"+DAYF.format(new Date());
			// Unlike the later steps, this zip has no try of its own. If it throws, the outer
			// catch skips the ID reset and every deletion, so the sales database is kept.
			ZipUtils.zipFile("/sdcard/wellpos-sales.db", resetFolder+backupName+".zip");
			SPIDUtils.getInstance().resetAllID();
			this.deleteFile("/sdcard/wellpos-sales.db");
			// The journal is removed along with the database so that neither file remains.
			this.deleteFile("/sdcard/wellpos-sales.db-journal");


			// Each archive takes a fresh timestamp, so the names can differ by a second.
			backupName = "WBOBACKUP-"+ePOSApplication.WBO_SITE_NAME+
					"-"+ePOSApplication.WBO_STORE_NUMBER+
					"-"+ePOSApplication.termID+
					"-"+DAYF.format(new Date());
			// From here each step has its own try, so one failure does not stop the rest. A folder
			// is deleted even when its zip failed.
			try {
				ZipUtils.zipFile("/sdcard/wbobackup",resetFolder+backupName+".zip");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				FileUtils.deleteDir(new File("/sdcard/wbobackup"));
			} catch (Exception e) {
				e.printStackTrace();
			}


			backupName = "WBOUPLOAD-"+ePOSApplication.WBO_SITE_NAME+
					"-"+ePOSApplication.WBO_STORE_NUMBER+
					"-"+ePOSApplication.termID+
					"-"+DAYF.format(new Date());
			try {
				ZipUtils.zipFile("/sdcard/wboupload",resetFolder+backupName+".zip");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				FileUtils.deleteDir(new File("/sdcard/wboupload"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				FileUtils.deleteDir(new File("/sdcard/spooler"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				FileUtils.deleteDir(new File("/sdcard/zfiles"));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
		}

		// Always TRUE, whatever happened above.
		return Boolean.TRUE;
	}

	/**
	 * Deletes the file if it exists and logs its existence before and after, so a failed delete
	 * shows only in the log.
	 */
	private void deleteFile(String filePath){
		File file = new File(filePath);
		Log.e("DELDEL"," existed  "+file.exists());
		if(file.exists())
			Log.e("DELDEL",file.getAbsolutePath()+" deleted "+file.delete());
		Log.e("DELDEL"," existed still "+new File(filePath).exists());
	}

	@Override
	protected void onPreExecute() {
		progress = DialogUtils.getProgressDialog(context);
		progress.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Dismissed before the restart, which follows unconditionally.
		progress.dismiss();


		Utils.restart();

	}


}
