/*
 * Deletes old files from three backup and ticket directories on external storage. The age of each
 * file is read from its path: the first eight characters after the last '-' are taken as a
 * yyyyMMdd date. Any file whose date sorts before the date 91 days ago is removed.
 */
package me.torvilix.epos.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.torvilix.epos.utils.LogUtils;

public class CleanBackupUpload extends AsyncTask<Object, String, String> {

	DateFormat df = new SimpleDateFormat("yyyyMMdd");
	@Override
	protected String doInBackground(Object[] params) {
		 deleteFile("/sdcard/wbobackup");
		 deleteFile("/sdcard/wbobackupzip");
		 deleteFile("/sdcard/cardticket");
		return "OK";
	}

	private void deleteFile(String f) {
		try {
			File folder = new File(f);

			if (folder.exists() && folder.isDirectory()) {
				File[] files = folder.listFiles();
				// Only the direct entries of the folder are checked; the code does not look inside
				// subfolders.
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					String filename = file.getAbsolutePath();
						String[] file_name = filename.split("-");

						// The path is split on '-', and the first eight characters after the last
						// '-' are taken. A segment shorter than eight characters throws here, and
						// the catch below then stops the loop for the rest of this folder.
						String last = file_name[file_name.length - 1].substring(0, 8);
						Log.e("BBBBC", "last date is " + last + " " + get90Days());
						// Plain string comparison orders the dates correctly because both sides
						// are fixed-width yyyyMMdd digits, with the year first.
						if (last.compareTo(get90Days()) < 0) {
							LogUtils.e("TEMPDELETE", "delete true");
							file.delete();
						}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	
	/**
	 * Recomputed for every file. It goes back 91 days from now and is formatted the same way as
	 * the dates in the file names.
	 */
	private String get90Days(){
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DAY_OF_YEAR, -91);
		return df.format(cal.getTime());
	}
	
	@Override
	protected void onPostExecute(String s) {

	}
	
	
}
