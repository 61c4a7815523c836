/*
 * Runs a background pipeline that bundles CSV exports from the upload folder into zip archives and
 * posts each archive to the back-office collect endpoint. startJob starts two threads. One is a
 * timer that drops an empty signal into ePOSApplication.exportJobs every ZIP_WAIT_MS. The other is
 * a worker that waits on that queue, zips the CSVs among the first MAX_FILES folder entries, then
 * uploads every zip in the zip subfolder. A zip answered with 200 OK is moved into the backup
 * folder; any other zip stays put and is sent again on a later round.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.litesuits.common.io.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.ThreadUtils;
import me.torvilix.epos.utils.Zipper;

public class WBOBGZipUploadTask {
	
	/**
	 * Path and query placed after the site name; getURL appends the store number directly, so this
	 * must end with store=.
	 */
	private String wbourl = ".backoffice.example/api/pos/collect?store=";
	private String pingUrl = ".backoffice.example/api/pos/ping?";
	/**
	 * CSV files dropped here are picked up for zipping; the tmp and zip subfolders are created
	 * inside it, so they also appear in its listing.
	 */
	private String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/wboupload/";
	private String BACKUP_FOLDER = Environment.getExternalStorageDirectory()+"/wbobackup/";
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat pf = new SimpleDateFormat("yyyyMMddHHmmss");
	DateFormat hf = new SimpleDateFormat("HH:mm:ss");
	HttpsURLConnection connection = null;
	DataOutputStream outputStream = null;
    DataInputStream inputStream = null;
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary =  "*****";
    int bytesRead, bytesAvailable, bufferSize;
    byte[] buffer;
    /**
     * Upper bound of 1 MiB on each chunk read from a zip before Base64 encoding.
     */
    int maxBufferSize = 1 * 1024 * 1024;
    private Context context;
    private static final int MAX_FILES = 100;
    String msg = "";
    long lastTimeDone = 0;
    /**
     * Both the minimum gap between upload rounds and the period of the wake-up thread; set by
     * startJob.
     */
    long ZIP_WAIT_MS = 0;
	public WBOBGZipUploadTask(Context c){
		this.context = c;
	}
	
	/**
	 * Builds an https URL from the site name, the given path, the store number, a ts of the
	 * current epoch milliseconds and the suffix from appendKey.
	 */
	private String getURL(String u) {
		return "https://"+ePOSApplication.WBO_SITE_NAME+u+ePOSApplication.WBO_STORE_NUMBER+"&ts="+System.currentTimeMillis()+ePOSApplication.appendKey();
	}
	
	private String getPingURL(String u, int count) {
		return "https://"+ePOSApplication.WBO_SITE_NAME+pingUrl+"store="+ePOSApplication.WBO_STORE_NUMBER+"&terminal="+ePOSApplication.termID+"&files_pending="+count+ePOSApplication.appendKey();
	}
	
	public void startJob() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isSkipWbo = sp.getBoolean("SKIPUPLOADWBO", false);
		// zipMinutes of 5 gives 300000 ms; 0 is raised to 1 ms so the wait is never zero.
		ZIP_WAIT_MS = ePOSApplication.zipMinutes * 60 * 1000;
		if(ZIP_WAIT_MS == 0){
			ZIP_WAIT_MS=1;
		}
		// Resetting to 0 lets the first signal pass the elapsed-time check in bgJob.
		lastTimeDone = 0;
		// With SKIPUPLOADWBO set, neither thread starts and CSVs simply accumulate in the working
		// folder.
		if(!isSkipWbo) {
			ThreadUtils.newThread(new Runnable(){
				@Override
				public void run() {
					bgJob();
				}
		
			},this.getClass().getName()+"bg").start();
			
			// Timer thread: clearing before each put keeps at most this one signal queued, so
			// missed ticks do not pile up into back-to-back rounds.
			ThreadUtils.newThread(new Runnable(){

				@Override
				public void run() {
					while(true){
						try{
							ePOSApplication.exportJobs.clear();
							ePOSApplication.exportJobs.put("");
							Thread.sleep(ZIP_WAIT_MS);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
				}
			
			},this.getClass().getName()+"ZIPWAIT").start();
		}
		
	}
	
	/**
	 * Endless worker loop with one round per signal; an exception in a round is kept in msg and
	 * the loop goes back to waiting.
	 */
	private void bgJob(){
		while(true){
			try {
				ePOSApplication.exportJobs.take();
				// Drops signals that arrived meanwhile, so several puts collapse into one round.
				ePOSApplication.exportJobs.clear();
				// lastTimeDone moves only after an upload finishes without an exception, so
				// signals within ZIP_WAIT_MS of that are skipped; a round with nothing to send
				// leaves it unchanged.
				if( (System.currentTimeMillis() - lastTimeDone) > ZIP_WAIT_MS){	
					File myFolder = new File(WORKING_FOLDER);
					if(!myFolder.exists())myFolder.mkdir();
					
					File folder = new File(WORKING_FOLDER+"tmp");
					if(!folder.exists())folder.mkdir();
					
					File zipFolder = new File(WORKING_FOLDER+"zip");
					if(!zipFolder.exists())zipFolder.mkdir();
					
					File backFolder = new File(BACKUP_FOLDER);
					if(!backFolder.exists())backFolder.mkdir();
					
					File[] files = myFolder.listFiles();
					List<File> csvFiles = new ArrayList<File>();
					// The cap counts listing entries, not CSVs: with 150 entries only the first
					// 100 are examined, and non-CSV entries such as the tmp and zip folders use up
					// slots.
					int limit = files.length;
					if(files.length > MAX_FILES ) limit = MAX_FILES;
					for(int i=0;i<limit;i++) {
						File f = files[i];
						if(f.getName().endsWith(".csv")) {
							csvFiles.add(f);
						}
					}
					if(csvFiles.size() > 0) {
						// The listing is taken before this pause, so CSVs written during it wait
						// for a later round; only the listed files are zipped and then deleted.
						Thread.sleep(30000);
						Zipper.zip(csvFiles, zipFolder.getAbsolutePath()+"/"+getZipName(csvFiles));
						for(int i=0;i<csvFiles.size();i++) {
							csvFiles.get(i).delete();
						}
					}
					
					FileInputStream fileInputStream = null;
					files = zipFolder.listFiles();
					// Every entry in the zip folder is sent, including zips left from earlier
					// rounds.
					for(int i=0,l=files.length; i<l; i++){
						// retry each upload up to 3 times
						for(int tryTime=0;tryTime<=3;++tryTime){
							try{
								File myFile = (File)files[i];
								// A non-zip entry leaves the retry loop at once without a request.
								if(!myFile.getName().endsWith(".zip"))break;
								fileInputStream = new FileInputStream(myFile);
								connection = (HttpsURLConnection) new URL(getURL(wbourl)).openConnection();
								connection.setDoInput(true);
								connection.setDoOutput(true);
								connection.setUseCaches(false);
								connection.setUseCaches(false);                 //Don't use a Cached Copy
								connection.setDefaultUseCaches(false);
								connection.setConnectTimeout(10000); 
								connection.setReadTimeout(10000);
								connection.setRequestMethod("POST");
								connection.setRequestProperty("Connection", "Keep-Alive");
								connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
								outputStream = new DataOutputStream( connection.getOutputStream() );
								outputStream.writeBytes(twoHyphens + boundary + lineEnd);
							    outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + myFile.getName() +"\"" + lineEnd);
							    outputStream.writeBytes(lineEnd);
							    
							    // The multipart body carries the zip Base64-encoded; chunk size
							    // follows available(), capped at maxBufferSize.
							    bytesAvailable = fileInputStream.available();
								bufferSize = Math.min(bytesAvailable, maxBufferSize);
								buffer = new byte[bufferSize];

								bytesRead = fileInputStream.read(buffer, 0, bufferSize);
								
								while (bytesRead > 0) {
									// Each chunk is encoded on its own with DEFAULT flags, so the
									// body is a run of separately padded, line-wrapped Base64
									// blocks, one per read.
									byte[] bytesToSend = Base64.encode(buffer, 0, bytesRead, Base64.DEFAULT);
									outputStream.write(bytesToSend);

									bytesAvailable = fileInputStream.available();
									bufferSize = Math.min(bytesAvailable, maxBufferSize);
									bytesRead = fileInputStream.read(buffer, 0, bufferSize);
								}
							    outputStream.writeBytes(lineEnd);
							    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
							    int serverResponseCode = connection.getResponseCode();
							    String serverResponseMessage = connection.getResponseMessage();
							    
							    // Both the 200 code and an OK reason phrase are required;
							    // otherwise the zip stays in the zip folder and the break below
							    // still ends its retries, leaving it for the next round.
							    if(serverResponseCode == 200 && "OK".equalsIgnoreCase(serverResponseMessage)) {  
							    		FileUtils.moveFileToDirectory(myFile, backFolder, true);
							    	
							    }
							    // The 5-second pause follows each completed request, success or
							    // not.
							    Thread.sleep(getSleepTime());
								lastTimeDone = System.currentTimeMillis();
								break;
							}catch(Exception e){
								// failed, try again
							}finally{
								try{
									 // Runs after every attempt; the streams and connection are
									 // fields, so each attempt's objects are closed here before
									 // the next attempt reassigns them.
									 if(outputStream != null) {
										 outputStream.flush();
										 outputStream.close();
									 }
									 if(fileInputStream != null)fileInputStream.close();
									 if(connection != null)connection.disconnect();
								}catch(Exception ee){}
							}
						}
					}
				}
			}catch(Exception e) {
				msg = e.getMessage();
			}
		}
	}
	
	/**
	 * Sorts the list in place, so the caller's csvFiles order changes too; the name is
	 * site-store-Tterm-start-end-count-timestamp.zip.
	 */
	private String getZipName(List<File> files) {
		Collections.sort(files);
		String start = "ERROR";
		String end = "ERROR";
		try{
			// Takes the fifth hyphen-separated field of the first and last names; for
			// CASHDECLARE-site-store-term-millis.csv that is millis.csv when the site name has no
			// hyphen. A short name leaves both start and end as ERROR, since the catch resets
			// start and end is assigned after it.
			start = files.get(0).getName().split("-")[4];
			end = files.get(files.size()-1).getName().split("-")[4];
		}catch(Exception e){
			start = "ERROR";
		}
		return ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+"-T"+ePOSApplication.termID+"-"+start+"-"+end+"-"+files.size()+"-"+pf.format(new Date(System.currentTimeMillis()))+".zip";
	}
	
	/**
	 * Pause in milliseconds after each upload; public and non-final, so a subclass can change it.
	 */
	public int getSleepTime(){
		return 5000;
	}
}
