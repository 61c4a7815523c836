/*
 * Backs up and restores the terminal's preferences file, the /sdcard epos and wbo folders and two
 * database files to and from a backup directory on removable storage, running root shell commands
 * through RootTools. checkUSB finds that directory and stores it in ePOSApplication.BACKUP_PATH,
 * and buildFolder derives a per-terminal subfolder inside it. Jobs arrive as RsyncEvent objects,
 * either posted on EventBus to addSyncJob, which queues them, or passed directly to runJob, which
 * picks copy, restore or rsync commands by event name. execCmds blocks its caller until the shell
 * finishes, so runJob belongs off the UI thread.
 */
package me.torvilix.epos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.torvilix.epos.event.RsyncEvent;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.ui.activity.SettingsActivity;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RsyncUtils {
    private static final String TAG = "RSYNCUTIL";
    /**
     * Shared instance returned by getInstance, created on its first call.
     */
    private static RsyncUtils instance;
    /**
     * Pattern appended by buildFolder: a 14-digit year-to-second stamp with no separators, so
     * timestamped folder names sort in time order.
     */
    private DateFormat SF =new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Name of the /storage entry that checkUSB accepts as the backup location, compared ignoring
     * case.
     */
    String BACK_DIR = "global-backup";
    /**
     * Both folder fields are static and set by buildFolder: BACKUP_FOLDER is the bare subfolder
     * name, FULL_BACKUP_FOLDER is it joined under BACKUP_PATH, and runJob reads the latter.
     */
    public static String BACKUP_FOLDER = "";
    public static String FULL_BACKUP_FOLDER = "";

    /**
     * Capped at 5000 events; addSyncJob checks remaining capacity before put, so once the queue is
     * full new events are dropped rather than waited on.
     */
    BlockingQueue<RsyncEvent> inQueuue = new ArrayBlockingQueue<RsyncEvent>(5000);

    /**
     * The app's private shared_prefs directory and its default preferences file; backup copies
     * this file out and restoreNow copies it back over the live one.
     */
    String SP_PATH = "/data/data/"+ Utils.getPackageName()+"/shared_prefs";
    String SP_NAME = Utils.getPackageName()+"_preferences.xml";

    /**
     * Leading and trailing spaces let it sit between "rsync" and the source path; --delete makes
     * the destination mirror the source by removing files the source lacks.
     */
    String options = " --recursive --delete ";
    ExecutorService executor;

	public static RsyncUtils getInstance(){
		if(instance==null) {
			instance = new RsyncUtils();
		}
		return instance;
	}

	public RsyncUtils(){
	    executor = Executors.newFixedThreadPool(10);
		RootTools.debugMode = true;
		// Checked once at construction; startRsyncServerNoRootREMOVE uses this cached value, so a
		// binary installed later by checkRsync is not seen by it.
		hasRsyncExe=hasRsync();
	}

	/**
	 * Declared below the constructor, but Java runs field initializers before the constructor
	 * body, so the value set in the constructor is kept.
	 */
	private boolean hasRsyncExe = false;
    private boolean hasRsync(){
		// Only tests that the file exists at this fixed path, not that it is executable.
		return (new File("/system/xbin/rsync").exists());
	}

	/**
	 * If the system app folder named below exists, remounts /system read-write and deletes that
	 * folder over a root shell; output is only logged.
	 */
	private void deleteSuperSU(){
	    try{
            File superSUApp = new File("/system/app/SuperSU");
            LogUtils.e(TAG, "SuperSU exits "+superSUApp.exists());
            if(superSUApp.exists()){
                Command command = new Command(0,"mount -o rw,remount /system", "rm -rf /system/app/SuperSU") {
                    @Override
                    public void commandOutput(int id, String line) {
                        LogUtils.e(TAG, "output "+line);
                    }

                    @Override
                    public void commandTerminated(int id, String reason) {
                        LogUtils.e(TAG, "terminated " +reason);
                    }

                    @Override
                    public void commandCompleted(int id, int exitcode) {
                        LogUtils.e(TAG, "completed " +id+" "+exitcode    );
                    }
                };
                // add queues the command and returns without waiting, unlike execCmds, which polls
                // until the command finishes.
                RootTools.getShell(true).add(command);
            }
        }catch(Exception e){
	        e.printStackTrace();
        }
    }

    public void startRsyncServerNoRootREMOVE(){
		if(!hasRsyncExe) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
                    // The body ends in a sleep of Long.MAX_VALUE milliseconds and an interrupt
                    // jumps to the catch outside the loop, so the body effectively runs once.
                    while(true) {
                        // The daemon is started with --config=/sdcard/rsyncd, so the config and
                        // password files are put on /sdcard before the command runs.
                        copyResources(R.raw.pwd);
                        copyResources(R.raw.rsyncd);
                        Command command = new Command(0,
                                "rm /sdcard/rsync.log",
                                "rsync --daemon --verbose --config=/sdcard/rsyncd --log-file=/sdcard/rsync.log") {
                            @Override
                            public void commandOutput(int id, String line) {
                                LogUtils.e(TAG, "output " + line);
                            }

                            @Override
                            public void commandTerminated(int id, String reason) {
                                LogUtils.e(TAG, "terminated " + reason);
                            }

                            @Override
                            public void commandCompleted(int id, int exitcode) {
                                LogUtils.e(TAG, "completed " + id + " " + exitcode);
                            }
                        };

                        Log.e(TAG, "before start rsync");
                        // false asks for a normal, non-root shell.
                        RootTools.getShell(false).add(command);
                        Log.e(TAG, "rsync daemon started");
                        // keep the daemon thread alive
                        Thread.sleep(Long.MAX_VALUE);
                    }
                }catch(Exception e){
                    Log.e(TAG, "start rsync "+e.getMessage());
                }

			}
		}).start();
	}


	/**
	 * Backup is possible only when checkUSB found a backup directory and the device reports root
	 * access.
	 */
	private boolean isUSBBackupAllowed(){
	    return ePOSApplication.BACKUP_PATH.length()>0 && RootTools.isRootAvailable();
    }

	public void init(boolean needClearForce) {
        checkUSB();
	}

    private void buildFolder(boolean needTimeStamp){
	    String mac = ePOSApplication.MAC_ADDRESS;
	    // Colons are removed, so AA:BB:CC:DD:EE:FF contributes AABBCCDDEEFF and adds no separators
	    // to the name.
	    mac = mac.replaceAll(":","");
        // Dash-separated layout that updateFromUSB parses later; e.g. site S1, store 12, terminal
        // 3 and the MAC above give S1-12-3-AABBCCDDEEFF, three dashes, with a fourth when the
        // timestamp is appended.
        BACKUP_FOLDER =
                (ePOSApplication.WBO_SITE_NAME)+"-"+
                ePOSApplication.WBO_STORE_NUMBER+
                "-"+
                ePOSApplication.termID+"-"+mac;
        if(needTimeStamp) {
            BACKUP_FOLDER = BACKUP_FOLDER + "-"+SF.format(new Date());
        }
        FULL_BACKUP_FOLDER = ePOSApplication.BACKUP_PATH+"/"+BACKUP_FOLDER;
        if(!(new File(FULL_BACKUP_FOLDER)).exists()){
            // execCmds waits for mkdir to finish, so the folder is created before runJob queues
            // its copy commands.
            execCmds(new String[]{"mkdir " + shellQuote(FULL_BACKUP_FOLDER)});
        }
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so it's/x becomes 'it'\''s/x' and the shell sees one argument with no
     * expansion.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * POSTING runs this on the thread that posted the event; events arrive only after
     * registerEvent has registered this instance.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void addSyncJob(RsyncEvent task){
        LogUtils.e(TAG, "got "+task.getEvent());
        try {
            if((isUSBBackupAllowed() || task.getEvent()=="RESTORE")
                    && inQueuue.remainingCapacity()>0){
                LogUtils.e(TAG, "remain " + inQueuue.remainingCapacity() + " " + task.getEvent());
                inQueuue.put(task);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * If /system/xbin/rsync is missing, extracts the binary to /sdcard and copies it into
	 * /system/xbin; either way it sets mode 755 (runnable by all users) under a temporary
	 * read-write remount of /system, then restores read-only.
	 */
	public void checkRsync(){
		LogUtils.e(TAG, "check has Rsync");
		boolean hasRsync = hasRsync();
		if(!hasRsync){
			LogUtils.e(TAG, "not has rsync");
			copyResources(R.raw.rsync);
			copyResources(R.raw.pwd);
			String[] cmd = new String[]{
					"su",
					"mount -o rw,remount /system",
					"cp /sdcard/rsync /system/xbin/rsync",
					"chmod 755 /system/xbin/rsync",
					"mount -o ro,remount /system"
			};
			execCmds(cmd);
			// execCmds has waited for the commands, so this re-check logs whether the install
			// worked.
			LogUtils.e(TAG, "rsync installed ?"+hasRsync());
		}else{
			String[] cmd = new String[]{
					"su",
					"mount -o rw,remount /system",
					"chmod 755 /system/xbin/rsync",
					"mount -o ro,remount /system"
			};
			execCmds(cmd);
			LogUtils.e(TAG, "has rsync already");
		}


	}

	public void checkUSB(){
		try {
			// Cleared first, so if no matching entry is found, or listing /storage throws, backup
			// stays disabled through isUSBBackupAllowed.
			ePOSApplication.BACKUP_PATH="";
			File file = new File("/storage");
			File[] folder = file.listFiles();
			for (int i = 0; i < folder.length; i++) {
			    // self and emulated are the entries Android uses for internal storage, so they are
			    // skipped.
			    if("self".equalsIgnoreCase(folder[i].getName())) continue;
                if("emulated".equalsIgnoreCase(folder[i].getName())) continue;
				if (folder[i].isDirectory()) {
				    Log.e("HKHK","backup folder is "+folder[i].getName());
					// Only a direct child of /storage with this name matches, and the first match
					// wins.
					if (folder[i].getName().equalsIgnoreCase(BACK_DIR)) {
						LogUtils.e(TAG, "path found! "+folder[i].getAbsolutePath());
                        ePOSApplication.BACKUP_PATH=folder[i].getAbsolutePath();
						break;
					}
				}
			}
			LogUtils.e(TAG, ePOSApplication.BACKUP_PATH);
		}catch(Exception e){
			LogUtils.e(TAG, e.getMessage());
		}
	}

	/**
	 * Streams a raw resource to /sdcard under its resource entry name, in 1024-byte chunks.
	 */
	public void copyResources(int resourceId) {

		Context context = ePOSApplication.context;
		InputStream myInput = context.getResources().openRawResource(resourceId);
		String name = context.getResources().getResourceEntryName(resourceId);

		if(new File(name).exists()){
			return;
		}
		try {
			OutputStream myOutput = new FileOutputStream(new File("/sdcard", name));

			// Transfer bytes from myInput to myOutput
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, and only length bytes are written, so the final
			// partial chunk is not padded.
			while ((length = myInput.read(buffer, 0, 1024)) != -1) {
				myOutput.write(buffer, 0, length);
			}
			myInput.close();
			myOutput.close();

		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "Setup::copyResources - " + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, "Setup::copyResources - " + e.getMessage());
		}
	}

    /**
     * Shows a numeric field prefilled with termID; OK starts a RESTORE of path using whatever
     * terminal ID was entered.
     */
    private void showInputTermIDDialog(Context context, final String path, String termID){
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setTextSize(30F);
        editText.setText(termID);
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 50;
        params.rightMargin = 200;
        editText.setLayoutParams(params);
        container.addView(editText);

        FrameLayout container2 = new FrameLayout(context);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.topMargin = 50;
        TextView te = new TextView(context);
        te.setTextSize(30F);
        te.setText("     Input New Terminal ID");
        te.setLayoutParams(params2);
        container2.addView(te);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(container2)
                .setView(container)
                .setPositiveButton("OK",null)
                .setNegativeButton("Cancel",null)
                .create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // getButton returns the buttons only once the dialog is showing, so sizing and the OK
        // handler are set here; that handler replaces the default one and dismisses the dialog
        // itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog1) {
                Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                c.setTextSize(30F);
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextSize(30F);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // runJob blocks in execCmds and then restarts the app, so it runs on its
                        // own thread while the progress dialog shows on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runJob(new RsyncEvent("RESTORE", path, editText.getText().toString()));
                            }
                        }).start();
                        showProgress();
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    public void registerEvent(){
        // EventBus rejects registering the same subscriber twice, so registration is skipped if
        // already done.
        if(!EventBus.getDefault().isRegistered(this)) {
            LogUtils.e(TAG, "resiter rsynctuils");
            EventBus.getDefault().register(this);
        }
    }

    public void showProgress(){
        // Any exception while showing is swallowed, so a job proceeds without the progress dialog.
        try {
            DialogUtils.getProgressDialog(SettingsActivity.instance).show();
        } catch (Exception e) {
        }
    }

    public void updateFromUSB(final Context context){
        List<String> dirs = new ArrayList<String>();
        File root = new File("/storage");
        if(root.exists()) {
            File[] ex = root.listFiles();
            for(int i = 0; i < ex.length ; i++){
                File file = ex[i];
                LogUtils.e(TAG, file.getAbsolutePath());
                // Volume names must be 9 characters with a dash at index 4, the ABCD-1234 form;
                // only their direct subfolders are examined.
                if(file.isDirectory() && (file.getName().length()==9) &&  (file.getName().charAt(4)=='-')){
                    File[] files = file.listFiles();
                    for (int ii = 0; ii < files.length; ii++) {
                        File f = files[ii];
                        LogUtils.e(TAG, f.getAbsolutePath());
                        // Three or more dashes matches the names buildFolder produces, with or
                        // without a timestamp.
                        if(f.isDirectory() && countMatches(f.getName(),"-")>=3){
                            LogUtils.e(TAG, "adding "+f.getAbsolutePath());
                            dirs.add(f.getAbsolutePath());
                        }
                    }
                }
            }
        }

        final String[] jobs = new String[dirs.size()];
        for(int j = 0; j < dirs.size() ; j++){
            jobs[j] = dirs.get(j);
        }

        new MaterialDialog.Builder(context)
                .title("Choose Backup")
                .items(jobs)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // which is -1 while nothing is selected, matching the initial selection
                        // passed above.
                        if((which)>=0){
                            // Splits the full path, not just the folder name:
                            // /storage/ABCD-1234/S1-12-3-AABBCCDDEEFF gives /storage/ABCD,
                            // 1234/S1, 12, 3, so index 3 is the terminal ID as long as the site
                            // name has no dash.
                            String termID= jobs[which].split("-")[3];
                            showInputTermIDDialog(context, jobs[which], termID);
                        }
                        return true;
                    }
                })
                .positiveText("OK")
                .negativeText("Cancel")
                .show();
    }

    /**
     * Removes every match and divides the length drop by find's length, e.g. a-b-c becomes abc and
     * (5-3)/1 = 2; replaceAll treats find as a regular expression, and find must be non-empty
     * since its length is the divisor.
     */
    public static int countMatches(String str, String find) {
        String newStr = str.replaceAll(find, "");
        int diff = (str.length() - newStr.length()) / find.length();
        return diff;
    }



	public void startRsyncServer() {
	}

    private void restoreNow(String path, String termID){
        // Backup paths are quoted because they come from directory names on the storage; old jpg
        // files in wbo/out are deleted before wbo is copied back, so only the backup's images
        // remain there.
        String[] globalCmds = new String[]{
                "cp -f "+shellQuote(path+"/"+SP_NAME)+" "+SP_PATH,
                "cp -f -R "+shellQuote(path+"/epos")+" /sdcard",
                "rm /sdcard/wbo/out/*.jpg",
                "cp -f -R "+shellQuote(path+"/wbo")+" /sdcard",
                "cp -f "+shellQuote(path+"/wellpos-sales.db")+" /sdcard",
                "cp -f "+shellQuote(path+"/wellpos-menu.db")+" /sdcard"};
        execCmds(globalCmds);
        SharedPreferences prefs= ePOSApplication.context.getSharedPreferences(
                ePOSApplication.context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
        // Written after the preferences file is copied back so the entered ID overrides the
        // restored one; commit writes synchronously, so the values are on disk before restart,
        // e.g. ID 7 gives STATIONNAME T7.
        prefs.edit().putString("TERMID",termID).commit();
        prefs.edit().putString("STATIONNAME","T"+termID).commit();
        Utils.restart();
    }

	/**
	 * Dispatches on event name ignoring case: RESTORE takes data1 as the backup path and data2 as
	 * the terminal ID; BACKUP rescans storage, builds a new timestamped folder, copies into it and
	 * restarts; any other name mirrors with rsync.
	 */
	public void runJob(RsyncEvent rsyncEvent){
        LogUtils.e(TAG, "Execute "+rsyncEvent.getEvent());
	    if(rsyncEvent.getEvent().equalsIgnoreCase("RESTORE")){
            restoreNow(rsyncEvent.getData1(), rsyncEvent.getData2());
        } else if(rsyncEvent.getEvent().equalsIgnoreCase("BACKUP")){
            checkUSB();
            buildFolder(true);
            String backupFolder = shellQuote(FULL_BACKUP_FOLDER);
            String[] globalCmds = new String[]{
                    "cp -f "+SP_PATH+"/"+SP_NAME+" "+ backupFolder,
                    "cp -f -R /sdcard/epos "+backupFolder,
                    "cp -f -R /sdcard/epos /sdcard",
                    "cp -f -R /sdcard/wbo "+backupFolder,
                    "cp -f /sdcard/wellpos-sales.db "+backupFolder,
                    "cp -f /sdcard/wellpos-menu.db "+backupFolder};
            execCmds(globalCmds);
            Utils.restart();
        }else{
	        // This branch does not rescan or rebuild, so it targets whatever folder buildFolder
	        // last set.
	        String backupFolder = shellQuote(FULL_BACKUP_FOLDER);
	        String[] globalCmds = new String[]{
                    "rsync "+options+SP_PATH+"/"+SP_NAME+" "+ backupFolder,
                    "rsync "+options+"/sdcard/epos "+backupFolder,
                    "rsync "+options+"/sdcard/epos /sdcard",
                    "rsync "+options+"/sdcard/wbo "+backupFolder,
                    "rsync "+options+"/sdcard/wellpos-sales.db "+backupFolder,
                    "rsync "+options+"/sdcard/wellpos-menu.db "+backupFolder};
            execCmds(globalCmds);
        }
    }


	public void syncDB(){
	}


	/**
	 * Logs each command, runs them all as one Command in a root shell and polls isFinished once a
	 * second, so the caller blocks until the shell reports completion; exceptions from the shell
	 * are swallowed.
	 */
	private void execCmds(String[] cmds) {
		for(int i = 0; i<cmds.length ; i++){
			LogUtils.e(TAG, "need execute "+cmds[i]);
		}
		Command command = new Command(0, false, cmds) {
			@Override
			public void commandOutput(int id, String line) {
				LogUtils.e(TAG, " cmd " + id + " " + line);
			}

			@Override
			public void commandTerminated(int id, String reason) {
				LogUtils.e(TAG, " cmd terminaed " + id + " " + reason);
			}

			@Override
			public void commandCompleted(int id, int exitcode) {
				LogUtils.e(TAG, " cmd completed " + id + " " + exitcode);
			}
		};

		try {
		    RootTools.getShell(true).add(command);
            while(!command.isFinished()){
                try {
                    Thread.sleep(1000);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
		}catch(Exception e){
		}
	}


}
