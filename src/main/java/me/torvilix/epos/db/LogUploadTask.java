/*
 * Periodically uploads CSV files from a working folder on external storage to the back-office
 * collect endpoint and moves each accepted file into a backup folder. Unless the SKIPUPLOADWBO
 * preference is set, startJob starts two threads: a worker running bgJob, and a timer that every
 * five minutes empties ePOSApplication.exportJobs and puts one token into it. bgJob blocks on that
 * queue, so each token wakes one upload pass, and anything else put into the queue also wakes one.
 * The connection, stream and buffer fields are reused by every upload attempt of the worker
 * thread.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.litesuits.common.io.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.ePOSApplication;

public class LogUploadTask {

    private Context context ;
    /**
     * Path and query prefix that getURL appends to the site name; the store number follows the
     * trailing store= parameter.
     */
    private String wbourl = ".backoffice.example/api/pos/collect?store=";
    /**
     * Timer period in milliseconds: 300000 ms is five minutes.
     */
    private static final long FIVE_MINTES = 300000;
    private String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wboupload/";
    private String BACKUP_FOLDER = Environment.getExternalStorageDirectory() + "/wbobackup/";
    DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    DateFormat hf = new SimpleDateFormat("HH:mm:ss");
    HttpsURLConnection connection = null;
    DataOutputStream outputStream = null;
    DataInputStream inputStream = null;
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary =  "*****";

    int bytesRead, bytesAvailable, bufferSize;
    byte[] buffer;
    int maxBufferSize = 1024*1024;
    public LogUploadTask(Context c) {
        this.context = c;
    }

    /**
     * Builds the request URL from the site name, the given path, the store number, a ts parameter
     * holding the current time in milliseconds so each URL differs, and whatever
     * ePOSApplication.appendKey adds.
     */
    private String getURL(String u) {
        return "https://" + ePOSApplication.WBO_SITE_NAME + u+ePOSApplication.WBO_STORE_NUMBER+"&ts="+System.currentTimeMillis() + ePOSApplication.appendKey();
    }

    public void startJob() {
        boolean skip =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SKIPUPLOADWBO", false);
        if(!skip) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bgJob();
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(true) {
                        try {
                            // Clearing before the put keeps this thread from stacking tokens, so
                            // ticks that fire while the worker is busy do not turn into
                            // back-to-back passes.
                            ePOSApplication.exportJobs.clear();
                            ePOSApplication.exportJobs.put("");
                            Thread.sleep(FIVE_MINTES);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }
    String msg = "";
    private void bgJob() {
        while(true) {
            try {
                // Blocks until a token arrives; clearing afterwards drops any extra tokens queued
                // meanwhile, so one pass serves them all.
                ePOSApplication.exportJobs.take();
                ePOSApplication.exportJobs.clear();
                File w = new File( WORKING_FOLDER);
                if(!w.exists())
                    w.mkdir();
                File b = new File(BACKUP_FOLDER);
                if(!b.exists())
                    b.mkdir();
                File[] files = w.listFiles();
                FileInputStream fileInputStream = null;
                // Each file gets up to four attempts (retryTime 0 to 3). Only an exception leads
                // to another attempt; any completed response, accepted or not, ends the loop
                // through the break below.
                for(int i = 0 ; i < files.length; i++) {
                    for(int retryTime = 0 ; retryTime <=3; retryTime++) {
                        try {
                            File f =  files[i];
                            // A non-CSV file leaves the retry loop at once, so it is skipped and
                            // stays in the working folder.
                            if (!f.getName().endsWith(".csv"))
                                break;
                            fileInputStream = new FileInputStream(f);
                            connection = (HttpsURLConnection) new URL(getURL(wbourl)).openConnection();
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            connection.setUseCaches(false);
                            connection.setDefaultUseCaches(false);
                            connection.setConnectTimeout(10*1000);
                            connection.setReadTimeout(10*1000);
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                            outputStream = new DataOutputStream(connection.getOutputStream());
                            // Multipart body: the opening boundary line, the part header naming
                            // the file, a blank line, then the raw file bytes.
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=" + "\"" + f.getName() +"\"" + lineEnd);
                            outputStream.writeBytes(lineEnd);

                            // The file is copied in chunks of at most maxBufferSize (1 MiB), each
                            // sized from available(), until a read returns no bytes.
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, maxBufferSize);
                            buffer = new byte[bufferSize];

                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            while (bytesRead > 0)
                            {
                                // write upload buffer
                                outputStream.write(buffer, 0, bufferSize);
                                bytesAvailable = fileInputStream.available();
                                bufferSize = Math.min(bytesAvailable, maxBufferSize);

                                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            }
                            outputStream.writeBytes(lineEnd);
                            // Closing boundary, the boundary followed by --, which marks the end
                            // of the multipart body.
                            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                            int responseCode = connection.getResponseCode();
                            String responseMessage = connection.getResponseMessage();
                            // Only status 200 with the message OK counts as accepted. The file
                            // then moves to the backup folder, which is created if needed, so
                            // later passes no longer find it in the working folder.
                            if(responseCode == 200 && "OK".equalsIgnoreCase(responseMessage)) {
                                FileUtils.moveFileToDirectory(f, b, true);
                            }
                            Thread.sleep(getSleepTime());
                            break;
                        } catch(Exception e) {
                            // failed upload: try the same file again
                        } finally {
                            // Runs after every attempt, successful or not, and releases the
                            // streams and the connection before a retry or the next file.
                            try {
                                if (outputStream != null) {
                                    outputStream.flush();
                                    outputStream.close();
                                }
                                if (fileInputStream != null)
                                    fileInputStream.close();
                                if (connection != null)
                                    connection.disconnect();
                            } catch(Exception e) {

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure outside the per-file attempts, such as while preparing the folders, is
                // kept in msg, and the loop goes back to waiting for the next token.
                msg = e.getMessage();
            }
        }
    }

    /**
     * Pause in milliseconds after a file whose upload got a response: one second.
     */
    public int getSleepTime() {
        return 1000;
    }

}
