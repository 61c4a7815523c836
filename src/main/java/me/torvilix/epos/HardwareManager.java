/*
 * Sets up printer output and the cash drawer. The constructor reads eight printer port settings,
 * LP1 to LP8, from the default shared preferences and maps serial names to device paths. It then
 * starts one PrintQueueHandler per usable port on a fixed pool, plus a single PrintJobManager
 * thread. Backup routing between printers is loaded from SystemPrinter rows into the static
 * routeMaps. writeSlowly spools print data to a per-printer file under /sdcard/spooler, and addJob
 * passes jobs to the PrintJobManager. The most recently constructed object is kept as a static
 * instance that getHM returns, and getHM builds one on first use.
 */
package me.torvilix.epos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.hardware.printing.PrintJobManager;
import me.torvilix.epos.hardware.printing.PrintQueueHandler;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.ShellUtils;

public class HardwareManager {

    String TAG = "HM";
    /**
     * Static route table keyed by printer key, such as "LP2". Each entry holds the backup printer
     * key and the banner text "REDIRECTED FROM <NAME>", and setupRoute fills it.
     */
    public static HashMap<String, Pair<String, String> > routeMaps =
            new HashMap<>();

    public boolean allowRoute = false;

    /**
     * Assigned at the start of each constructor run, before anything that can throw, so getHM
     * returns the object even when setup fails partway.
     */
    private static HardwareManager instance;

    /**
     * Static, so each new HardwareManager overwrites it from the LPEPSON preference, which
     * defaults to true.
     */
    public static boolean IS_EPSON_MODE = true;

    /**
     * Maps a printer key ("LP1" to "LP8") to a device path or the raw port value. Only keys with a
     * usable setting are present.
     */
    public HashMap<String, String> ports =
            new HashMap<>();

    List<PrintQueueHandler> pqhs = new ArrayList<PrintQueueHandler>();
    /**
     * Written before the first chunk and after every chunk of a spool file, so chunks A and B give
     * !?~A!?~B!?~EOF.
     */
    public static byte[] delimiter = {(byte)'!',(byte)'?',(byte)'~'};
    PrintJobManager pjm= null;

    /**
     * Set to true when any port setting is USB or BT. The constructor never sets them back to
     * false.
     */
    public static boolean USB = false;
    public static boolean BT = false;
    private Context context;
    private static String encoding = "US-ASCII";

    /**
     * Setup runs in one try block. An exception before the PrintJobManager is created leaves pjm
     * null, and addJob then discards every job.
     */
    public HardwareManager(Context context) {
        try {

        this.context = context;
        instance = this;
        LogUtils.e(TAG,"HM started");

        SharedPreferences sharePreference =
                PreferenceManager.getDefaultSharedPreferences(context);
        IS_EPSON_MODE =
                sharePreference.getBoolean("LPEPSON",true);



            // Receives every LPn value, including disabled ones, so index n-1 always holds LPn's
            // setting. setupRoute relies on this to look up ports by printer id.
            List<String> ps = new ArrayList<>();

            for(int i =1; i<=8; i++){
                String key = "LP"+i;
                // LP1 defaults to "com1", which the case-insensitive COM1 test maps to /dev/ttyS2.
                // LP2 to LP8 default to "N", which means unused.
                String port = sharePreference.getString(key,i==1?"com1":"N");

                Log.e("PJM","port "+i+" "+port);



                ps.add(port);
                // The N test is case-sensitive, so a value such as "none" passes here and is
                // skipped only by the upper-case test when handlers are created.
                if(port.startsWith("N") || port.length()==0){
                    continue;
                }



                if("COM1".equalsIgnoreCase(port)){
                    ports.put(key, "/dev/ttyS2");
                    continue;
                }
                if("COM2".equalsIgnoreCase(port)){
                    ports.put(key, "/dev/ttyS1");
                    continue;
                }
                if("COM4".equalsIgnoreCase(port)){
                    ports.put(key, "/dev/ttyS3");
                    continue;
                }
                // Any other value, including COM3, is stored exactly as given.
                if(port.length()>0) {
                    ports.put(key, port);
                }
                // USB and BT are still stored in ports as literal text; the flags only record that
                // at least one such port exists.
                if("USB".equalsIgnoreCase(port)){
                    USB = true;
                }
                if("BT".equalsIgnoreCase(port)){BT = true;}
            }

            Log.e("PJM","total ports "+ports.size());
            if(ports.size()>0) {
                // The pool has one thread per stored port. The count is taken before any
                // lower-case N values are skipped below.
                pqServices = Executors.newFixedThreadPool(ports.size());
                Iterator<String> iter = ports.keySet().iterator();
                // routeMaps is filled before any handler thread is submitted.
                setupRoute(ps);
                while (iter.hasNext()) {
                    String key = iter.next();

                    String port = ports.get(key);
                    if (port.toUpperCase().startsWith("N")) {
                        continue;
                    }
                    Log.e(TAG, "creating " + port + " " + key);
                    PrintQueueHandler pqh = new PrintQueueHandler(key, this.ports);
                    pqhs.add(pqh);
                    this.pqServices.submit(pqh);
                }
            }



        // The job manager runs on its own single thread, however many ports are configured.
        pjobServices = Executors.newSingleThreadExecutor();

        pjm = new PrintJobManager();
        pjobServices.submit(pjm);

            addWOJobs();

        }catch(Exception e){

            Log.e("PJM","adding error "+ e.getMessage());

        }

    }

    /**
     * Loads every SystemPrinter row and scans for a matching id. It returns null when no row
     * matches or the query fails.
     */
    private SystemPrinter getSystemPrinter(int id){
        SystemPrinter st = null;
        try {
            Dao<SystemPrinter, Long> dao = DAO.getInstance().getDao(SystemPrinter.class);

            List<SystemPrinter> l = dao.queryForAll();
            for(int i =0; i<l.size(); i++){

                if(l.get(i).id==id){
                    return l.get(i);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return st;
    }

    /**
     * Printer ids are 1-based, so id 2 reads ps index 1, the LP2 setting. An id outside 1 to 8
     * throws IndexOutOfBoundsException.
     */
    private String getPort(long id, List<String> ps){
        return ps.get((int) (id-1));
    }

    // Maps each printer with a configured backup printer to that backup's port key
    private void setupRoute(List<String> ps){
        try {
            Dao<SystemPrinter, Long> dao = DAO.getInstance().getDao(SystemPrinter.class);

            List<SystemPrinter> l = dao.queryForAll();
            for(int i =0; i<l.size(); i++){

                if(l.get(i).BackupPrinterID==0){
                    //printer has no backup
                    continue;
                }
                // An exception from this lookup, such as one for an id above 8, reaches the outer
                // catch and ends processing of the remaining printers.
                String port = getPort(l.get(i).id, ps);
                if(port.length()<=0 || "N".equalsIgnoreCase(port)){
                    //printer port not in use
                    continue;
                }
                // Failures from here on are caught per printer, so a bad backup id skips only that
                // printer.
                try {
                    port = getPort(l.get(i).BackupPrinterID, ps);
                    if(port.length()<=0 || "N".equalsIgnoreCase(port)){
                        //backup printer port not in use
                        continue;
                    }

                    // For example, printer 2 named "Bar" with backup 3 gives the routeMaps entry
                    // "LP2" -> ("LP3", "REDIRECTED FROM BAR").
                    String printerName = "LP"+l.get(i).id;

                    String backupPrinterName = "LP"+l.get(i).BackupPrinterID;

                    // Fetches the printer by id to read its Name. A null result throws on the next
                    // line and is caught per printer.
                    SystemPrinter p1 = getSystemPrinter(l.get(i).id.intValue());
                    Pair<String, String> p = new Pair<String, String>(
                            backupPrinterName, "REDIRECTED FROM "+p1.Name.toUpperCase());
                    routeMaps.put(printerName, p);

                }catch(Exception ee){
                    ee.printStackTrace();
                }

            }
        }catch(Exception e){
            LogUtils.e(TAG, e.getMessage());
        }
    }



    ExecutorService pqServices = null;
    ExecutorService pjobServices = null;
  /**
   * Jobs are dropped without notice when construction failed before pjm was created.
   */
  public void addJob(Object print){
        if(pjm!=null){
            pjm.addJob(print);
        }

    }

    /**
     * Calls addJob() on each queue handler the constructor created, in creation order.
     */
    public void addWOJobs(){
    	for(int i =0 ; i< pqhs.size(); i++){
    		pqhs.get(i).addJob();
    	}
    }



    /**
     * Creates the manager on the first call, and the context is used only then. Later calls ignore
     * the context and return the existing instance.
     */
    public static HardwareManager getHM(Context context){

        if(instance==null){
            try {
                new HardwareManager(context);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }

    public void writeSlowly(List<byte[]> data, String key){
        writeSlowly(data, key, false);
    }

    /**
     * Spools data for the printer key to a new file /sdcard/spooler/<key>/<key>-<millis>, creating
     * both directories if they are missing. A key with no port, or with a port that is empty or
     * starts with N, writes nothing.
     */
    public void writeSlowly(List<byte[]> data, String key, boolean cutAfterFinish){

        String port = ports.get(key);
        if(port==null
                || port.startsWith("N")
                || port.length()==0){
            return;
        }

        OutputStream os = null;
        try {

            File fd = new File("/sdcard/spooler");
            if(!fd.exists()) {
                fd.mkdir();
            }
            fd = new File("/sdcard/spooler/"+key);
            if(!fd.exists()) {
                fd.mkdir();
            }

            File f = new File(fd+"/"+key+"-"+System.currentTimeMillis());


            Thread.sleep(50);
            os = new FileOutputStream(f);
            os.write(delimiter);
            for (int i = 0; i < data.size(); i++) {
                byte[] b = data.get(i);
                // Each chunk is changed in place before it is written, so the caller's arrays
                // change too.
                replacePound(b);
                os.write(b);
                os.write(delimiter);
            }

            // The EOF marker follows the final delimiter and ends the file.
            os.write("EOF".getBytes());


        }catch(Exception e){
            // Failures are logged, and the finally block still closes any opened stream. A partly
            // written file stays in the spool directory.
            Log.e(TAG, "spool write failed for " + key, e);
        }finally{
            if(os != null){
                try {

                    os.close();
                    os = null;

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes 200 to the aml_cashbox sysfs node through a shell command. Errors are only printed.
     */
    public void kickDrawer(){

        try {

                ShellUtils.execCmd("echo 200 > /sys/class/aml_cashbox/cashbox", false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only when the currency code equals "ISO", ignoring case; otherwise the data is
     * unchanged. Bytes are rewritten in place, so {0xC2, 0xA3, '5'} becomes {' ', 156, '5'}.
     * Neither replacement value matches a later test, so each byte changes at most once.
     */
    private void replacePound(byte[] data){

            if("ISO".equalsIgnoreCase(ePOSApplication.currency.getCode())){
                for(int i =0 ; i<data.length; i++){
                    if(data[i]=='#'){
                        data[i]=(byte)156;
                    }
                    if(data[i]==(byte)0xef){
                        data[i]=' ';
                    }
                    if(data[i]==(byte)0xBF){
                        data[i]=' ';
                    }
                    if(data[i]==(byte)0xBD){
                        data[i]=(byte)156;
                    }
                    if(data[i]==(byte)0xc2){
                        data[i]=' ';
                    }
                    if(data[i]==(byte)0xA3){
                        data[i]=(byte)156;
                    }
                }
            }



    }

    public void doNothing(){}
}
