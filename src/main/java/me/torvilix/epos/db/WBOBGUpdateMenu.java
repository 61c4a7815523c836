/*
 * Keeps the local menu and master data in step with the back office. A thread polls the needs_sync
 * endpoint and compares the start of the reply with the MENULASTTS setting. When they differ it
 * downloads the data zip, clears the working folder except that zip, unpacks it into
 * OUTPUT_FOLDER, and decodes the first .upd file into each class in toSyncs. It then resets
 * DataSource and stores the new value. isFeteching makes the poll skip while an import is under
 * way. A CheckMenuNow event either wakes the polling thread early or, when none exists, starts a
 * new one.
 */
package me.torvilix.epos.db;

import android.os.Environment;
import android.util.Log;

import com.litesuits.common.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.Account;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.EmployeeJobCode;
import me.torvilix.epos.data.Function;
import me.torvilix.epos.data.JobCode;
import me.torvilix.epos.data.MajorGroup;
import me.torvilix.epos.data.MealPeriod;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Modifier;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevel;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.data.Tax;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.event.CheckMenuNow;
import me.torvilix.epos.utils.CSVDecoder;
import me.torvilix.epos.utils.DecompressFast;
import me.torvilix.epos.utils.ThreadUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WBOBGUpdateMenu {


    /**
     * getURL appends the store number directly to these paths.
     */
    private String wbourl = ".backoffice.example/api/pos/needs_sync?store=";
    /**
     * Set just before a download. It is cleared in importFile's finally block or in downloadMenu's
     * catch block, and while it is true the loop skips the poll.
     */
    private boolean isFeteching = false;
    private String dlwbourl = ".backoffice.example/api/pos/data?store=";

    /**
     * cleanDirectoryExceptDL empties WORKING_FOLDER before each unzip, and OUTPUT_FOLDER lies
     * inside it, so output from an earlier import is removed first.
     */
    private String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wbo";
    private String OUTPUT_FOLDER = Environment.getExternalStorageDirectory() + "/wbo/out/";

    private Thread checkMenuThread = null;

    private String getURL(String urlPath){
        return  "https://" + ePOSApplication.WBO_SITE_NAME + urlPath + ePOSApplication.WBO_STORE_NUMBER;
    }

    /**
     * The order in which CSVDecoder loads the classes. Each class is decoded from the same .upd
     * file, and a failing class is logged while the others still run.
     */
    Class[] toSyncs = {
            MajorGroup.class,
            Department.class,
            Tax.class,
            Discount.class,
            PLU.class,
            Modifier.class,
            SystemPrinter.class,
            JobCode.class,
            Employee.class,
            EmployeeJobCode.class,
            Media.class,
            PriceLevel.class,
            MealPeriod.class,
            Screen.class,
            Button.class,
            Function.class,
            Config.class,
            Account.class
    };




    /**
     * Zero means one pass and then the thread exits. A positive value is the number of minutes
     * between polls.
     */
    private long CHECK_MNIUTES;

    /**
     * Registers for CheckMenuNow events. With zero minutes, no thread runs until such an event
     * arrives.
     */
    public WBOBGUpdateMenu(long checkMinutes){
        CHECK_MNIUTES = checkMinutes;
        EventBus.getDefault().register(this);
        if(CHECK_MNIUTES >0) {
            startThread();
        }
    }

    /**
     * Runs on the posting thread. interrupt() makes the pending or next Thread.sleep throw, and
     * the loop then checks again at once. If no thread exists, it starts one.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void checkMenuNow(CheckMenuNow checkMenuNow){
        try {
            if (checkMenuThread != null) {
                checkMenuThread.interrupt();
            } else {
                startThread();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private void startThread(){
        checkMenuThread = ThreadUtils.newThread(new Runnable() {
        @Override
        public void run() {
            String status = "", lastTs="";
            while(true) {
                Log.e("HKHK", "start check menu");
                URL url = null;
                HttpsURLConnection connection = null;
                InputStream input = null;
                try {
                    // skip the check while a download is still in progress
                    if(!isFeteching){
                        url = new URL(getURL(wbourl));
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.connect();
                        // status is always built from all 10 bytes, so a shorter reply keeps
                        // trailing zero characters. The stored value carries the same characters,
                        // so later comparisons stay consistent.
                        byte[] data = new byte[10];
                        input = url.openStream();
                        input.read(data);
                        status = new String(data);
                        lastTs = SettingUtils.getInstance().getSetting("MENULASTTS","0") + "";
                        Log.e("CHECKMENU", "read " + lastTs + "  status " + status );

                        // Any difference triggers a download, not only a newer value. With the
                        // default "0" stored, the first successful poll always downloads.
                        if(!lastTs.equalsIgnoreCase(status)){
                            isFeteching = true;
                            downloadMenu();

                            // Saved only when downloadMenu returns normally. If it throws, the old
                            // value remains and the next poll tries again.
                            SettingUtils.getInstance().putSetting("MENULASTTS",status);
                        }
                    }
                    Log.e("CHECKMENU", "last ts " + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " check " + status + " read " + lastTs);


                } catch (Exception e) {

                    Log.e("CHECKMENU", "error " + e.getMessage());
                }finally {
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                        // In one-shot mode the loop ends here, and checkMenuThread is then set to
                        // null so a later event can start a new thread.
                        if(CHECK_MNIUTES==0){
                            isFeteching = false;
                            break;
                        }
                        // This sleep runs after every pass, including passes that failed.
                        Thread.sleep(CHECK_MNIUTES*60 * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            checkMenuThread = null;
        }
    }, getClass().getName() + "CHECKMENU") ;
        checkMenuThread.start();
    }

    /**
     * Throws on failure after clearing isFeteching, so the caller does not record the new status.
     */
    private void downloadMenu() throws Exception{
        try{
            //download to local
            Log.e("CHECKMENU", "download menu");
            File folder = new File(WORKING_FOLDER);
            if(!folder.exists()){
                folder.mkdir();
            }
            String updFile = "data.zip";
            // An existing dldone.zip is unpacked instead of downloading. Otherwise the download is
            // written to data.zip.
            if(!new File(WORKING_FOLDER+"/dldone.zip").exists()){
                URL url = new URL(getURL(dlwbourl));
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                connection.connect();
                // The returned length is ignored; the copy below simply reads until the end of the
                // stream.
                connection.getContentLength();

                // download the file
                InputStream input = url.openStream();

                // Output stream
                File folder2 = new File(WORKING_FOLDER);
                if(!folder2.exists()){
                    folder2.mkdir();
                }
                FileOutputStream output = new FileOutputStream(WORKING_FOLDER + "/data.zip");

                byte data[] = new byte[1024];
                long total = 0;

                int count;
                // Copies in 1024-byte chunks until read returns -1. total is used only for
                // logging.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    Log.e("CHECKMENU"," count " + count + " total " + total );
                    // writing data to file
                    output.write(data, 0, count);
                }

                // closing streams
                input.close();
                output.close();
            }else{
                updFile = "dldone.zip";
            }

            // Decompress
            File zipFile = new File(WORKING_FOLDER+"/"+updFile);
            // Deletes everything in WORKING_FOLDER except the zip about to be unpacked, including
            // the out folder from the last run.
            cleanDirectoryExceptDL(new File(WORKING_FOLDER), updFile);

            new DecompressFast(WORKING_FOLDER+"/"+updFile, OUTPUT_FOLDER).unzip();

            //Import
            importFile();


        }catch(Exception e){
            Log.e("CHECKMENU", "download error " + e.getMessage());
            // Cleared here so a failed download does not block later polls, then rethrown so the
            // status is not saved.
            isFeteching = false;
            throw e;
        }
    }
    /**
     * Directories are removed recursively. For a file, a failed delete throws
     * FileNotFoundException if the file was already absent, and IOException otherwise.
     */
    public static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            FileUtils.deleteDirectory(file);
        } else {
            boolean filePresent = file.exists();
            if (!file.delete()) {
                if (!filePresent) {
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                String message =
                        "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

    /**
     * Tries to delete every entry even after errors, and rethrows only the last IOException once
     * all have been tried. The kept name is matched case-insensitively.
     */
    public static void cleanDirectoryExceptDL(File directory, String dldone) throws IOException {
        if (!directory.exists()) {
            String message = directory + " does not exist";
            throw new IllegalArgumentException(message);
        }

        if (!directory.isDirectory()) {
            String message = directory + " is not a directory";
            throw new IllegalArgumentException(message);
        }

        File[] files = directory.listFiles();
        if (files == null) {  // null if security restricted
            throw new IOException("Failed to list contents of " + directory);
        }

        IOException exception = null;
        for (File file : files) {
            try {
                if(!file.getName().equalsIgnoreCase(dldone))
                    forceDelete(file);
            } catch (IOException ioe) {
                exception = ioe;
            }
        }

        if (null != exception) {
            throw exception;
        }
    }

    /**
     * Uses only the first .upd file in listing order. If OUTPUT_FOLDER cannot be listed, the
     * resulting exception is wrapped and rethrown below.
     */
    private void importFile(){

        try{
            Log.e("CHECKMENU", "import file");
            File[] fList = (new File(OUTPUT_FOLDER)).listFiles();
            String updFile = "";
            for(int i=0;i<fList.length;i++){
                File f = fList[i];
                if(!f.getName().endsWith(".upd"))
                    continue;
                updFile = f.getAbsolutePath();
                break;
            }

            CSVDecoder sync = new CSVDecoder(ePOSApplication.context);
            for (int i=0;i<toSyncs.length;i++){

                String status;
                Class c = toSyncs[i];
                try {
                    // Each decode result is logged only, so a failed class does not stop the rest
                    // of the import.
                    int updateCount = (int) sync.decode (updFile, c);
                    status = "Updated  " + updateCount + " record(s)\n";
                } catch (Exception e) {
                    status = c.getSimpleName() + " Failed! Reason: " + e.toString() + "\n";
                }
                Log.e("CHECKMENU", "status " + status);
            }
            Log.e("CHECKMENU", "to reset data");
            // Runs after all classes have been tried, whether or not some of them failed.
            DataSource.reset();
        }catch(Exception e){
            Log.e("CHECKMENU", "import error " + e.getMessage());
            // The wrapped exception passes through downloadMenu, which rethrows it, so the polling
            // loop does not store the new status.
            throw new RuntimeException(e);
        }finally{
            // Always clears the flag so the next poll can run, whether the import succeeded or
            // failed.
            isFeteching = false;
        }



    }

}
