/*
 * Periodically uploads CSV files from an external-storage working folder to a back-office HTTPS
 * endpoint as multipart POSTs, and moves each accepted file into a backup folder. startJob starts
 * two threads that share ePOSApplication.exportJobs: a timer thread puts a token into it every
 * five minutes, and a worker thread blocks on it and then runs one pass over the folder. At the
 * start of each pass, files in the error folder are moved back into the working folder. The
 * connection, stream and buffer fields are per-upload scratch state used only by the worker
 * thread.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.FileUtils;
import me.torvilix.epos.utils.ThreadUtils;

public class WBOBGUploadTask {
	/**
	 * 300000 ms between trigger tokens.
	 */
	private static final long FIVE_MINTES = 1000 * 60 * 5;
	private Context context;
	/**
	 * Appended after the site name in getURL, so the store number becomes the value of the
	 * trailing store parameter.
	 */
	private String wbourl = ".backoffice.example/api/pos/collect?store=";
	private String WORKING_FOLDER = Environment
			.getExternalStorageDirectory() + "/wboupload/";
	private String BACKUP_FOLDER = Environment
			.getExternalStorageDirectory() + "/wbobackup/";
	private String ERROR_FOLDER = Environment
			.getExternalStorageDirectory() + "/wboerror/";

	private boolean DEBUG = false;
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat hf = new SimpleDateFormat("HH:mm:ss");

	public WBOBGUploadTask(Context context) {
		super();
		this.context = context;
		
		

	}

	HttpsURLConnection connection = null;
	DataOutputStream outputStream = null;
	DataInputStream inputStream = null;

	String lineEnd = "\r\n";
	String twoHyphens = "--";
	/**
	 * The request body is "--*****\r\n", a Content-Disposition line, a blank line, the file bytes,
	 * then "\r\n--*****--\r\n".
	 */
	String boundary = "*****";

	private String getURL(String api) {

		// The ts parameter holds the current time, so each upload attempt requests a distinct URL.
		String url = "https://" + ePOSApplication.WBO_SITE_NAME + api
				+ ePOSApplication.WBO_STORE_NUMBER + "&ts="
				+ System.currentTimeMillis() + ePOSApplication.appendKey();

		return url;
	}

	int bytesRead, bytesAvailable, bufferSize;
	byte[] buffer;
	int maxBufferSize = 1 * 1024 * 1024;
	String msg = "";
	/**
	 * A .tmp file must be unchanged for longer than 120000 ms before it counts as fully written.
	 */
	private final long TWO_MINUTES = 1000 * 60 * 2;

	public void startJob() {

		// With SKIPUPLOADWBO set, neither thread starts and nothing is uploaded.
		boolean skip = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("SKIPUPLOADWBO", false);
		DEBUG = SettingUtils.getInstance().getSetting("DEBUGWBO", false);

		if (!skip) {
			Log.e("HKHK", "upload job started");
			ThreadUtils.newThread(new Runnable() {
				public void run() {
					bgJob();
				}
			}, getClass().getName() + "BGJOB").start();
			ThreadUtils.newThread(new Runnable() {
				public void run() {
					while (true) {
						try {
							// Clearing before putting leaves at most one pending token from this
							// thread, so the worker does not run back-to-back passes.
							ePOSApplication.exportJobs.clear();
							ePOSApplication.exportJobs.put("");
							Thread.sleep(FIVE_MINTES);
						} catch (Exception e) {
							Log.e("W_BO", "putting job");
						}
					}
				}
			}, getClass().getName() + "EXPORT").start();
		}
	}

	private void bgJob() {
		while (true) {
			try {
				ePOSApplication.exportJobs.take();
				// Drops any extra tokens so that one pass handles everything queued.
				ePOSApplication.exportJobs.clear();
				File f = new File(WORKING_FOLDER);
				if (!f.exists()) {
					f.mkdir();
				}
				File bk = new File(BACKUP_FOLDER);
				if (!bk.exists()) {
					bk.mkdir();
				}
				File errority = new File(ERROR_FOLDER);
				Log.e("HKHK", errority.getAbsolutePath()
						+ " exists "
						+ errority.exists());
				if (!errority.exists()) {
					Log.e("HKHK", "create wboerror");
					errority.mkdir();
				}
				// move failed uploads back into the working folder, never replacing existing files
				FileUtils.moveDir(errority, f, new FileUtils.OnReplaceListener() {
					@Override
					public boolean onReplace(File srcFile, File destFile) {
						return false;
					}
				});
				
				FileInputStream fileInputStream=null;
				
				for (File i : f.listFiles()) {
					if (i.getName().endsWith(".tmp")) {
						Long now = System.currentTimeMillis();
						Log.e("HKHK",
								"now - modified "
										+ (now - i.lastModified()));
						// For example, a file last modified 150000 ms ago is renamed from a.tmp to
						// a.tmp.csv and uploaded in this pass; one modified 60000 ms ago is
						// skipped.
						if (now - i.lastModified() > TWO_MINUTES) {
							int count = 0;
							// Up to three rename attempts, 100 ms apart; on success i points to
							// the new .csv file.
							while (count < 3) {
								try {
									File ii = new File(i.getAbsolutePath()
											+ ".csv");
									if(i.renameTo(ii)){
										i=ii;
										break;
									}										
									Thread.sleep(100);
									count++;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							// still writing
							continue;
						}
					}

					int count = 0;
					// The condition count <= 3 allows up to four attempts; only an exception
					// increments count, and any path without an exception leaves through break
					// inner.
					inner:
					while (count <= 3) {
						try {
							// Files that are neither .csv nor renamed .tmp files are not uploaded.
							if (!i.getName().endsWith(".csv"))
								break;
							URL url = new URL(
									getURL(wbourl));
							connection = (HttpsURLConnection) url
									.openConnection();
							connection.setDoInput(true);
							connection.setDoOutput(true);
							connection.setUseCaches(false);

							connection.setUseCaches(false);// Post method
															// cannot use
															// caches
							connection.setDefaultUseCaches(false);

							connection.setConnectTimeout(10000);
							connection.setReadTimeout(10000);

							connection.setRequestMethod("POST");
							connection.setRequestProperty("Connection",
									"Keep-Alive");
							connection
									.setRequestProperty(
											"Content-Type",
											"multipart/form-data;boundary="
													+ boundary);

							outputStream = new DataOutputStream(
									connection.getOutputStream());

							outputStream.writeBytes(twoHyphens + boundary
									+ lineEnd);
							outputStream
									.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
											+ i.getName() + "\"" + lineEnd);
							outputStream.writeBytes(lineEnd);

							fileInputStream = new FileInputStream(i);
							int retry = 0;
							// Waits up to five seconds, in one-second steps, for the file to
							// report readable bytes; an empty file is then left in place without a
							// request body being sent.
							while (retry < 5
									&& (bytesAvailable = fileInputStream
											.available()) <= 0) {
								try {
									Thread.sleep(1000);
								} catch (Exception eee) {
									eee.printStackTrace();
								}
								retry++;
								Log.e("W-BO", i.getName() + "  retry "
										+ retry);
							}
							if (bytesAvailable > 0) {
								Log.e("W-BO", i.getName() + "  size "
										+ bytesAvailable);
								// Reads in chunks of at most 1 MiB; a 3 MiB file is sent as three
								// 1 MiB chunks.
								bufferSize = Math.min(bytesAvailable,
										maxBufferSize);
								buffer = new byte[bufferSize];

								bytesRead = fileInputStream.read(buffer, 0,
										bufferSize);
								Log.e("W-BO", i.getName() + "  read "
										+ bytesRead);
								while (bytesRead > 0) {
									outputStream.write(buffer, 0,
											bufferSize);
									bytesAvailable = fileInputStream
											.available();
									bufferSize = Math.min(bytesAvailable,
											maxBufferSize);
									bytesRead = fileInputStream.read(buffer,
											0, bufferSize);
								}

								outputStream.writeBytes(lineEnd);
								outputStream.writeBytes(twoHyphens + boundary
										+ twoHyphens + lineEnd);

								int serverResponseCode = connection
										.getResponseCode();
								String serverResponseMessage = connection
										.getResponseMessage();
								// Only a 200 status with the message "OK", in any case, moves the
								// file to the backup folder; otherwise it stays in the working
								// folder for the next pass.
								if (serverResponseCode == 200
										&& "OK".equalsIgnoreCase(serverResponseMessage)) {
									Log.e("W-BO", "OK " + i.getName());
									com.litesuits.common.io.FileUtils.moveFileToDirectory(i, bk, true);
								}
							}

							// Pauses between files for getSleepTime milliseconds.
							Thread.sleep(getSleepTime());

							break inner;
						} catch (Exception ei) {
							try {
								Log.e("W-BO", "up error "+i.getName() + ei.getMessage());
								count++;
							} catch (Exception eLog) {
								eLog.printStackTrace();
							}
						} finally {

							// Runs after every attempt, whether it succeeded or threw, so streams
							// and the connection are released before the next retry or file.
							try {

								if (outputStream != null) {
									Log.e("W-BO",
											i.getName() + "outstream closed");
									outputStream.flush();
									outputStream.close();
								}

								if (fileInputStream != null) {
									Log.e("W-BO",
											i.getName()
													+ "fileinputstream closed");
									fileInputStream.close();
								}

								if (connection != null) {
									connection.disconnect();
									Log.e("W-BO",
											"disconnect");
								}

							} catch (Exception ee) {
								Log.e("W-BO", "error " + ee.getMessage());
							}

						}

					}

				}

			} catch (Exception e) {
				msg = e.getMessage();
				Log.e("HKHK", "upload error " + e.getMessage());
			}
		}
	}
	
	/**
	 * Pause in milliseconds after each file's upload attempt; a subclass can override it.
	 */
	public int getSleepTime(){
		return 5000;
	}

}
