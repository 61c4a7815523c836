/*
 * Backs up and restores the terminal's settings, menu data and sales data. Each zip backup empties
 * and reuses the single /sdcard/tmp staging folder, copies the chosen files into it, and zips it
 * into a timestamped archive under /sdcard, which some paths then copy by root to a folder the
 * user picked. Restores unzip an archive into the same staging folder, copy files back from its
 * inner tmp folder, and restart the app. askDrive is the shared entry point for backup, backupMenu
 * and restore: it opens a chooser and routes the chosen path by a command code. A separate
 * plain-text route writes the default preferences as key:type:value lines under /sdcard/r10setting
 * and reads them back.
 */
package me.torvilix.epos.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.litesuits.common.utils.VibrateUtil;
import com.stericson.RootTools.RootTools;
import com.tapadoo.alerter.Alerter;
import com.thl.filechooser.FileChooser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import me.torvilix.epos.R;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.Utils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.SettingsActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BackupTerm {
    /**
     * Backups copy this whole folder into the staging root, but restores write back only the
     * SP_NAME file.
     */
    String SP_PATH="/data/data/me.torvilix.epos/shared_prefs";
    /**
     * The default preferences file: the one file restored from an archive, and the file whose
     * TERMID entry changeXml rewrites.
     */
    String SP_NAME="me.torvilix.epos_preferences.xml";
    /**
     * Root against which the menu and sales database files and the wbo folders are resolved, both
     * when staging and when restoring.
     */
    String DATA_PATH="/sdcard";
    String MENU_FILE1="wellpos-menu.db";
    String MENU_FILE2="wellpos-menu.db-journal";
    String SALE_FILE1="wellpos-sales.db";
    String SALE_FILE2="wellpos-sales.db-journal";
    String WBO_UPD_FOLDER="wbo";
    String WBO_UPLOAD_FOLDER="wboupload";
    String WBO_BACKUP_FOLDER="wbobackup";
    /**
     * Files in this folder are copied flat into the staging root, not as a subfolder, by
     * backupJimi and backupNow.
     */
    String WBO_BACKUP_SALES="salesbackup";

    /**
     * Compact stamp with year through second run together, used in zip archive names.
     */
    DateFormat DAYF = new SimpleDateFormat("yyyyMMddHHmmss"); // set the format to display date time
    /**
     * Dashed stamp used in the names of the plain-text setting files.
     */
    DateFormat DAYL = new SimpleDateFormat("yyyy-MM-dd-HHmmss"); // set the format to display date time

    /**
     * Created lazily by getInstance; it is public and has no locking.
     */
    public static BackupTerm instance;
    /**
     * Passed as the third argument of every copyDirectory call here and never changed in this
     * class.
     */
    boolean replace = true;

    /**
     * Command 0 opens a folder chooser, and the chosen folder goes to backupSetting.
     */
    public void backup(){
        askDrive(0);
    }
    /**
     * Writes one line per default-preference entry as key, value class name and value, e.g. TERMID
     * holding String "3" becomes TERMID:java.lang.String:3; restoreFromFile reads back only
     * Boolean, String and Integer entries.
     */
    public void backupSettingToLocal() {
        File dir = new File("/sdcard/r10setting");
        // mkdir creates only the last folder, so /sdcard itself must already exist.
        if(!dir.exists()) {
            dir.mkdir();
        }
        // The name has no extension; site, store number and terminal id let files from several
        // terminals share the folder.
        String fileName =dir + "/SETTING-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER + "-"  + ePOSApplication.termID + "-" + DAYL.format(new Date());
        File f = new File(fileName);
        SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
        Map<String, ?> entries = sp1.getAll();
        BufferedWriter bw = null;
        try {
            // If any exception occurs, the catch below does nothing, so the alert and vibration
            // show only after a full write.
            bw = new BufferedWriter(new FileWriter(f));
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                // restoreFromFile splits only on the first two colons, so a value may contain
                // colons but a key must not.
                bw.write(entry.getKey() + ":" + entry.getValue().getClass().getName() + ":" + entry.getValue());
                bw.newLine();
            }
            bw.flush();
            // Shown on the SettingsActivity instance, so that activity must exist when this runs.
            Alerter.create(SettingsActivity.instance)
                    .setTitle("Setting backuped to "+fileName+" successfully!")
                    .setBackgroundColorRes(R.color.material_blue_600)
                    .setDuration(10000)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            VibrateUtil.vibrate(400L);
        } catch (Exception e) {

        }
    }

    /**
     * Command 1 opens a folder chooser, and the chosen folder goes to backupMenuNow.
     */
    public void backupMenu() {
        askDrive(1);
    }

    /**
     * Runs root copies so the target can be an external drive: the wbo out folder contents plus
     * the menu database and its journal go into drive/wbodata.
     */
    public void backupMenuNow(String drive) {

        // Clearing first leaves only this run's files in the target folder.
        RootTools.deleteFileOrDirectory(drive+"/wbodata/*", true);
        RootTools.copyFile("/sdcard/wbo/out/*", drive+"/wbodata", true, true);
        RootTools.copyFile("/sdcard/"+MENU_FILE1, drive+"/wbodata", true, true);
        RootTools.copyFile("/sdcard/"+MENU_FILE2, drive+"/wbodata", true, true);
        Toast.makeText(ePOSApplication.currentActivity, "Menu Backuped to USB", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds an archive of the flattened sales-backup files, the menu and sales databases without
     * journals, and the upload and backup folders. It returns the archive name relative to
     * /sdcard, or an empty string on any exception.
     */
    public String backupJimi() {
        try{
            String backupFile = "BACKUP-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER  + "-"  + ePOSApplication.termID + "-" + DAYF.format(new java.util.Date());

            File tmp = new File("/sdcard/tmp");
            if(!tmp.exists()) {
                tmp.mkdir();
            }
            // Emptying the staging folder keeps files from an earlier run out of this archive.
            com.litesuits.common.io.FileUtils.cleanDirectory(tmp);

            File dir = new File (DATA_PATH+"/"+WBO_BACKUP_SALES);
            // If the folder is missing, listFiles returns null, the loop throws, and the catch
            // turns that into the empty result.
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                com.litesuits.common.io.FileUtils.copyFile(f, new File("/sdcard/tmp", f.getName()));
            }

            //3。通用备份文件

            com.litesuits.common.io.FileUtils.copyFile(new File(DATA_PATH+"/"+MENU_FILE1), new File("/sdcard/tmp/"+MENU_FILE1));

            com.litesuits.common.io.FileUtils.copyFile(new File(DATA_PATH+"/"+SALE_FILE1), new File("/sdcard/tmp/"+SALE_FILE1));
            //4。通用备份文件
            com.litesuits.common.io.FileUtils.copyDirectory(new File(DATA_PATH+"/"+WBO_UPLOAD_FOLDER), new File("/sdcard/tmp/"+WBO_UPLOAD_FOLDER), replace);
            com.litesuits.common.io.FileUtils.copyDirectory(new File(DATA_PATH+"/"+WBO_BACKUP_FOLDER), new File("/sdcard/tmp/"+WBO_BACKUP_FOLDER), replace);
            // The zip is written to /sdcard, outside the staging folder, so the next
            // cleanDirectory does not remove it.
            ZipUtils.zipFile("/sdcard/tmp", "/sdcard/"+backupFile+".zip");
            return backupFile+".zip";
        }catch(Exception e) {
            return "";
        }
    }

    /**
     * Reached through askDrive command 0. It stages every shared-preferences file, the menu
     * database with its journal and the wbo folder, zips them, and copies the archive to the
     * chosen folder by root. The result is reported only by toast.
     */
    public void backupSetting(String drive) {

        try{
            String backupFile = "BACKUP-SETTING-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER  + "-"  + ePOSApplication.termID + "-" + DAYF.format(new java.util.Date());

            File tmp = new File("/sdcard/tmp");
            if(!tmp.exists()) {
                tmp.mkdir();
            }
            com.litesuits.common.io.FileUtils.cleanDirectory(tmp);


            //2。备份配置文件
            com.litesuits.common.io.FileUtils.copyDirectory(new File(SP_PATH), new File("/sdcard/tmp"), replace);

            //3。通用备份文件

            com.litesuits.common.io.FileUtils.copyFile(new File(DATA_PATH+"/"+MENU_FILE1), new File("/sdcard/tmp/"+MENU_FILE1));
            com.litesuits.common.io.FileUtils.copyFile(new File(DATA_PATH+"/"+MENU_FILE2), new File("/sdcard/tmp/"+MENU_FILE2));
            //4。通用备份文件
            com.litesuits.common.io.FileUtils.copyDirectory(new File(DATA_PATH+"/"+WBO_UPD_FOLDER), new File("/sdcard/tmp/"+WBO_UPD_FOLDER), replace);


            //5.最终的压缩文件
            ZipUtils.zipFile("/sdcard/tmp", "/sdcard/"+backupFile+".zip");
            // Without a chosen drive, or with /sdcard itself chosen (cp refuses to copy a file onto
            // itself), the zip stays only under /sdcard.
            if(drive !=null && !new File(drive).getCanonicalFile().equals(new File("/sdcard").getCanonicalFile())){
                // A failed root copy reports failure and returns before the success toast, but the
                // archive under /sdcard is kept.
                if(!RootTools.copyFile("/sdcard/"+backupFile+".zip", drive+"/"+backupFile+".zip", true, true)) {
                    Toast.makeText(ePOSApplication.currentActivity, "BACKUP FAILED!", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(ePOSApplication.currentActivity, "BACKUP SUCCESS!", Toast.LENGTH_LONG).show();

        }catch(Exception e) {
            Toast.makeText(ePOSApplication.currentActivity, "BACKUP FAILED!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Makes the broadest archive in this class: sales-backup files, all preference files, both
     * databases with journals, and all three wbo folders. It covers everything backupSetting and
     * backupJimi stage.
     */
    private void backupNow(String drive) {
        try{
            String backupFile = "BACKUP-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER  + "-"  + ePOSApplication.termID + "-" + DAYF.format(new java.util.Date());

            File tmp = new File("/sdcard/tmp");
            if(!tmp.exists()) {
                tmp.mkdir();
            }
            com.litesuits.common.io.FileUtils.cleanDirectory(tmp);


            //1。备份销售数据文件
            File dir = new File (DATA_PATH+"/"+WBO_BACKUP_SALES);
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                com.litesuits.common.io.FileUtils.copyFile(f, new File("/sdcard/tmp", f.getName()));
            }


            //2。备份配置文件
            com.litesuits.common.io.FileUtils.copyDirectory(new File(SP_PATH), new File("/sdcard/tmp"), replace);

            //3。通用备份文件

            com.litesuits.common.io.FileUtils.copyFile(new File(DATA_PATH+"/"+MENU_FILE1), new File("/sdcard/tmp/"+MENU_FILE1));
            com.litesuits.common.io.FileUtils.copyFile(new File(DATA_PATH+"/"+MENU_FILE2), new File("/sdcard/tmp/"+MENU_FILE2));

            com.litesuits.common.io.FileUtils.copyFile(new File(DATA_PATH+"/"+SALE_FILE1), new File("/sdcard/tmp/"+SALE_FILE1));
            com.litesuits.common.io.FileUtils.copyFile(new File(DATA_PATH+"/"+SALE_FILE2), new File("/sdcard/tmp/"+SALE_FILE2));
            //4。通用备份文件
            com.litesuits.common.io.FileUtils.copyDirectory(new File(DATA_PATH+"/"+WBO_UPD_FOLDER), new File("/sdcard/tmp/"+WBO_UPD_FOLDER), replace);
            com.litesuits.common.io.FileUtils.copyDirectory(new File(DATA_PATH+"/"+WBO_UPLOAD_FOLDER), new File("/sdcard/tmp/"+WBO_UPLOAD_FOLDER), replace);
            com.litesuits.common.io.FileUtils.copyDirectory(new File(DATA_PATH+"/"+WBO_BACKUP_FOLDER), new File("/sdcard/tmp/"+WBO_BACKUP_FOLDER), replace);


            //5.最终的压缩文件
            Toast.makeText(ePOSApplication.currentActivity, "BACKUP SUCCESS!", Toast.LENGTH_LONG).show();
            ZipUtils.zipFile("/sdcard/tmp", "/sdcard/"+backupFile+".zip");
            // With no drive given, the archive stays only under /sdcard.
            if(drive !=null){
                RootTools.copyFile("/sdcard/"+backupFile+".zip", drive+"/"+backupFile+".zip", true, true);
            }

        }catch(Exception e) {
            Toast.makeText(ePOSApplication.currentActivity, "BACKUP FAILED!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unzips the given archive and copies back the default preferences, both database pairs and
     * the three folders, then restarts. If any copy throws, the later copies and the restart are
     * skipped.
     */
    private void restoreNow(String fileName) {
        try{

            File tmp = new File("/sdcard/tmp");
            if(!tmp.exists()) {
                tmp.mkdir();
            }
            com.litesuits.common.io.FileUtils.cleanDirectory(tmp);

            // The restore paths below read from a tmp folder inside the staging folder, so archive
            // entries are expected under a top-level tmp folder.
            ZipUtils.unzipFile(fileName, "/sdcard/tmp");

            com.litesuits.common.io.FileUtils.copyFile(new File("/sdcard/tmp/tmp/"+SP_NAME), new File(SP_PATH+"/"+SP_NAME));
            com.litesuits.common.io.FileUtils.copyFile(new File("/sdcard/tmp/tmp/"+MENU_FILE1), new File(DATA_PATH+"/"+MENU_FILE1));
            com.litesuits.common.io.FileUtils.copyFile(new File("/sdcard/tmp/tmp/"+MENU_FILE2), new File(DATA_PATH+"/"+MENU_FILE2));
            com.litesuits.common.io.FileUtils.copyFile(new File("/sdcard/tmp/tmp/"+SALE_FILE1), new File(DATA_PATH+"/"+SALE_FILE1));
            com.litesuits.common.io.FileUtils.copyFile(new File("/sdcard/tmp/tmp/"+SALE_FILE2), new File(DATA_PATH+"/"+SALE_FILE2));
            com.litesuits.common.io.FileUtils.copyDirectory(new File("/sdcard/tmp/tmp/"+WBO_UPD_FOLDER), new File(DATA_PATH+"/"+WBO_UPD_FOLDER), replace);
            com.litesuits.common.io.FileUtils.copyDirectory(new File("/sdcard/tmp/tmp/"+WBO_UPLOAD_FOLDER), new File(DATA_PATH+"/"+WBO_UPLOAD_FOLDER), replace);
            com.litesuits.common.io.FileUtils.copyDirectory(new File("/sdcard/tmp/tmp/"+WBO_BACKUP_FOLDER), new File(DATA_PATH+"/"+WBO_BACKUP_FOLDER), replace);

            Utils.restart();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached through askDrive command 2. It restores the preferences file, the menu database pair
     * and the wbo folder, but keeps this terminal's current TERMID. Sales data is left as it is.
     */
    private void restoreSetting(String fileName) {
        try{

            File tmp = new File("/sdcard/tmp");
            if(!tmp.exists()) {
                tmp.mkdir();
            }
            com.litesuits.common.io.FileUtils.cleanDirectory(tmp);

            ZipUtils.unzipFile(fileName, "/sdcard/tmp");
            // Read before the copy, because afterwards the preferences file would hold the
            // backup's terminal id; it falls back to "1" when the setting is unset.
            String termID = SettingUtils.getInstance().getSetting("TERMID", "1");
            Log.e("WEI", "before restore termid "+termID);
            com.litesuits.common.io.FileUtils.copyFile(new File("/sdcard/tmp/tmp/"+SP_NAME), new File(SP_PATH+"/"+SP_NAME));
            // The id is written into the XML file on disk, so it takes effect when the restart
            // reloads preferences.
            changeXml(SP_PATH+"/"+SP_NAME, termID);

                    // The menu database pair is restored but not the sales database, so the
                    // terminal's sales stay as they were.
                    com.litesuits.common.io.FileUtils.copyFile(new File("/sdcard/tmp/tmp/" + MENU_FILE1), new File(DATA_PATH + "/" + MENU_FILE1));
                    com.litesuits.common.io.FileUtils.copyFile(new File("/sdcard/tmp/tmp/" + MENU_FILE2), new File(DATA_PATH + "/" + MENU_FILE2));
            com.litesuits.common.io.FileUtils.copyDirectory(new File("/sdcard/tmp/tmp/" + WBO_UPD_FOLDER), new File(DATA_PATH + "/" + WBO_UPD_FOLDER), replace);

            Utils.restart();
        }catch(Exception u) {
            Log.e("WEI", "error "+u.getMessage());
        }
    }

    /**
     * Parses the preferences XML, sets the text of each string element whose first attribute value
     * equals TERMID (ignoring case) to termValue, and writes the document back to the same path as
     * UTF-8. For example, an element named TERMID holding 7 with termValue 2 ends up holding 2.
     * Errors are only logged.
     */
    public void changeXml(String path, String termValue){
        Document doc =null;
        try {

            FileInputStream readin =  new FileInputStream (path);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(readin);

            // Only string-typed entries are checked, so an id stored as another type is left
            // unchanged.
            NodeList nodeList = doc.getElementsByTagName("string");

//先找一个要修改的标签

            for (int i = 0 ; i < nodeList.getLength();i++){

                Node name=nodeList.item(i);

                if(name.getNodeType()==Node.ELEMENT_NODE){

                    // In a preferences file each entry element carries the key as its name
                    // attribute, which this reads as the first attribute.
                    Node name_data=name.getAttributes().item(0);//获取第一个节点的内容

                    if(name_data.getTextContent().equalsIgnoreCase("TERMID")){
                        Log.e("WEI", name.getAttributes().getLength()+"  "+name_data.getNodeName()+" "+name_data.getTextContent()+" "+name.getTextContent());

                    // The loop does not stop here, so every matching entry is replaced.
                    name.setTextContent(termValue);// 修改节点



                }}

            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");

            DOMSource source = new DOMSource(doc);

            // Writing starts only after parsing has finished, so overwriting the source path is
            // fine.
            StreamResult result = new StreamResult(new File(path));

            transformer.transform(source, result);

        } catch (Exception e) {
            Log.e("WEI", "write error "+e.getMessage());
        }

    }


    /**
     * Reads lines written by backupSettingToLocal into one preferences editor, commits once after
     * the whole file, then shows a dialog whose any-button restarts the app.
     */
    private void restoreFromFile(File f) {


        SharedPreferences.Editor editor = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context).edit();
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = br.readLine()) != null) {
                // With a limit of 3, TERMID:java.lang.String:a:b gives key TERMID, type
                // java.lang.String and value a:b.
                String[] arr = line.split(":", 3);
                // A line with no colon is skipped with a console message.
                if (arr.length > 1) {
                    String key = arr[0];
                    String type = arr[1];
                    String value = arr[2];
                    try {
                        // Matched by substring of the class name; Long, Float and other types
                        // match no branch and are dropped. Boolean.valueOf gives false for
                        // anything but true, ignoring case.
                        if (type.contains("Boolean")) {
                            editor.putBoolean(key, Boolean.valueOf(value));
                        } else if (type.contains("String")) {
                            editor.putString(key, value);
                        } else if (type.contains("Integer")) {
                            editor.putInt(key, Integer.valueOf(value));
                        }
                    } catch(Exception e) {}

                } else {
                    System.out.println("No Key:Value found in line, ignoring: " + line);
                }

            }
            // commit writes to disk synchronously, so the values are stored before the dialog can
            // trigger a restart.
            editor.commit();
            UIManager.showOKMessage(SettingsActivity.instance, "Restored", f.getName()+" restored successfully!", new MaterialDialog.ButtonCallback() {
                @Override
                public void onAny(MaterialDialog dialog) {
                    dialog.dismiss();
                    Utils.restart();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 2 opens a zip chooser, and the chosen archive goes to restoreSetting.
     */
    public void restore() {
        askDrive(2);
    }

    /**
     * Lists the files in /sdcard/r10setting in a dark dialog, and tapping one restores it through
     * restoreFromFile. Because autoDismiss is off, the list stays open until CLOSE is pressed.
     */
    public void restoreSettingFromLocal() {
        final List<File> items = new ArrayList<File>();

        File dir = new File("/sdcard/r10setting");
        if(!dir.exists()) {
            dir.mkdir();
        }
        // listFiles gives no guaranteed order, so the list is not sorted by time.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            items.add(files[i]);
        }
        new MaterialDialog.Builder(SettingsActivity.instance)
                .title("Restore From")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // which indexes items directly because the dialog was built from that same
                        // list.
                        restoreFromFile(items.get(which));
                    }
                })
                .theme(Theme.DARK)
                .positiveText("CLOSE")
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .show();
    }

    /**
     * Creates the shared instance on the first call; there is no locking.
     */
    public static BackupTerm getInstance() {
        if(instance==null){
            instance = new BackupTerm();
    }
        return instance;
    }

    /**
     * cmd 0 goes to backupSetting, 1 to backupMenuNow and any other value to restoreSetting. Codes
     * below 2 pick a folder with files hidden, while others pick a zip, e.g. 2 passes the chosen
     * archive path to restoreSetting.
     */
    public void askDrive(final int cmd){
        // The empty listener given here is replaced by setFileChoosenListener below.
        FileChooser fc = new FileChooser(ePOSApplication.currentActivity, new FileChooser.FileChoosenListener() {
            @Override
            public void onFileChoosen(String choosenFile) {

            }
        });

        fc.setBackIconRes(R.drawable.appicon);
        fc.setTitle("Please Choose");

        fc.setDoneText("CHOOSE");
        fc.setFileChoosenListener(new FileChooser.FileChoosenListener() {
            @Override
            public void onFileChoosen(String choosenFile) {  //choosenFile USB路径
                if(cmd==0){
                    backupSetting(choosenFile);
                }else if(cmd==1){
                    backupMenuNow(choosenFile);
                }else{
                    restoreSetting(choosenFile);
                }
            }
        });
        if(cmd<2){
            fc.setChooseType("type_folder");
            fc.showFile(false);
        }else{
            fc.setChooseType("type_zip");
            fc.showFile(true);
        }
        fc.open(); //不调用无法显示选择列表

    }

}
