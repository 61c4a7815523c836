/*
 * Runs a background loop that forwards queued fiscal command files over HTTP. startJob starts a
 * thread running bgJob, which blocks on ePOSApplication.f1ItalyExportJobs; each wake-up triggers
 * one pass over every file in the working folder. Each file's lines are wrapped as <cmd> elements
 * in one <Service> XML document and posted to service.cgi at FISCAL_IP. A file whose POST returns
 * 200 with the message OK is moved to the done folder; any other file stays for a later pass. The
 * connection, streams and reader live in fields and are closed in the finally block of each
 * attempt.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.litesuits.common.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ePOSApplication;

public class ItalyBGUploadTask {

    /**
     * Files waiting to be sent; BACKUP_FOLDER receives the ones the device accepted.
     */
    private String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/f1fiscal/";
    private String BACKUP_FOLDER = Environment.getExternalStorageDirectory()+"/f1fiscaldone/";

    HttpURLConnection connection = null;
    DataOutputStream outputStream = null;
    DataInputStream inputStream = null;
    BufferedReader br;
    String msg = "";
    private Context context;
    private static final String TAG = "STUDY";
    private static InputStream is;

    public ItalyBGUploadTask(Context con) {
        context = con;
    }
    /**
     * Each call starts another thread running the same loop on the shared queue.
     */
    public void startJob(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                bgJob();
            }
        }).start();
    }

    private void bgJob(){
        while (true) {
            try {
                // Blocks until a job is queued; the value taken is not used and serves only to
                // wake the loop.
                ePOSApplication.f1ItalyExportJobs.take();
                // Drops jobs queued in the meantime, because one pass over the folder already
                // covers their files; for example, three quick signals produce one pass, not
                // three.
                ePOSApplication.f1ItalyExportJobs.clear();

                FileInputStream sock = null;

                File dFolder = new File(WORKING_FOLDER);
                if(!dFolder.exists()){
                    dFolder.mkdir();
                }

                File dFolderDone = new File(BACKUP_FOLDER);
                if(!dFolderDone.exists()){
                    dFolderDone.mkdir();
                }


                File[] files = dFolder.listFiles();
                String allxml = "";
                List<String> content = new ArrayList<String>();
                for (int ii = 0; ii < files.length; ii++) {
                    // Up to four attempts per file (i from 0 to 3). Only an exception thrown
                    // before acceptance leads to another attempt; a request that completes ends
                    // the loop for that file, whatever its status.
                    for (int i = 0 ; i <= 3 ; i ++) {
                        boolean accepted = false;
                        try {
                            File file = files[ii];
                            Log.e(TAG, "upload got file " + file.getName());
                            content.clear();

                            sock = new FileInputStream(
                                    file);

                            br = new BufferedReader(new InputStreamReader(
                                    sock));
                            allxml = "";
                            String line = null;

                            while ((line = br.readLine()) != null) {
                                content.add(line);
                                // Example: a file with lines A and B becomes
                                // <Service><cmd>A</cmd><cmd>B</cmd></Service> after the XML
                                // declaration; the line text is inserted unchanged.
                                allxml += "<cmd>"+line+"</cmd>";
                                Log.e(TAG, "read " + line);

                            }
                            allxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Service>"+allxml+"</Service>";
                            Log.e(TAG, "allxml" + allxml);


                            connection = (HttpURLConnection) new URL("http://" + ePOSApplication.FISCAL_IP + "/service.cgi").openConnection();

                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            connection.setUseCaches( false );
                            connection.setDefaultUseCaches( false );
                            // Ten-second connect and read limits keep an unreachable device from
                            // stalling the loop indefinitely.
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(10000);


                            connection.setRequestMethod("POST");


                            connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");

                            outputStream = new DataOutputStream( connection.getOutputStream() );


                            // The text is sent encoded as UTF-8, matching the header.
                            outputStream.write( allxml.getBytes("UTF-8") );
                            int responseCode = connection.getResponseCode();

                            String responseMessage = connection.getResponseMessage();

                            Log.e(TAG, "upload " + responseMessage + " "+responseCode);

                            // Both the status code and the reason phrase must say OK. accepted is
                            // set first, so an exception while reading the reply or moving the
                            // file does not resend the same commands.
                            if(responseCode == HttpURLConnection.HTTP_OK && responseMessage.equalsIgnoreCase("OK")){
                                accepted = true;
                                is = new BufferedInputStream(connection.getInputStream());

                                StringBuffer response = new StringBuffer();

                                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                String line2 = "";
                                while ((line2 = reader.readLine()) != null) {
                                    response.append(line2);
                                }

                                Log.e(TAG, "upload delete file "+file.getName());

                                String str = response.toString();

                                Log.e(TAG, "got result "+str);
                                // Moving the file out of the working folder is what keeps it from
                                // being sent again on the next pass.
                                FileUtils.moveFileToDirectory(file, dFolderDone,true);


                            }




                            // A two-second pause follows each completed request before the next
                            // file.
                            Thread.sleep(2000);
                            break;
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            if (accepted) break;
                        }finally {
                            // Cleanup runs after every attempt; fields from an earlier attempt or
                            // file may still be set, and an error while closing is only logged.
                            try {
                                if(is!=null)is.close();
                                if(br!=null)br.close();
                                if(outputStream!=null){
                                    outputStream.flush();
                                    outputStream.close();
                                }
                                if(sock!=null)sock.close();
                                if(connection!=null)connection.disconnect();
                            }catch (Exception e1){
                                try {
                                    Log.e("dddebug" ,e1.getMessage());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An error outside the per-file attempts ends the current pass, and the loop goes
                // back to waiting for the next job.
                msg = e.getMessage();

                Log.e(TAG, e.getMessage());

            }

        }
    }

    public int getSleepTime() {
        return 1000;
    }

}
