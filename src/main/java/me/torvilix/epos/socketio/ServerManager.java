/*
 * Lets the user choose which till acts as the server. The constructor parses the "TILLS" setting
 * into two index-aligned lists: display names and Terminal objects. changeServer lists the names,
 * and the chosen position goes to confirm. confirm first zips the sales and menu databases into a
 * timestamped backup, then asks the user to confirm, writes "SERVERIP" and restarts the app. The
 * singleton is built on the first getInstance call, so the list reflects "TILLS" as it stood at
 * that moment.
 */
package me.torvilix.epos.socketio;

import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.Utils;
import me.torvilix.epos.db.Terminal;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.NetworkUtils;
import me.torvilix.epos.utils.ZipUtils;

public class ServerManager {

    /**
     * With six S letters, SimpleDateFormat zero-pads the millisecond count to six digits, so
     * backup names stay fixed-width and sort by time as plain text.
     */
    DateFormat DF = new SimpleDateFormat("yyyyMMddHHmmssSSSSSS");

    public static ServerManager getInstance(){
        if(instance == null){
            instance = new ServerManager();
        }
        return instance;
    }

    public static ServerManager instance;

    public ServerManager(){
        terminals.clear();
        String tills = SettingUtils.getInstance().getSetting("TILLS");
        String[] tillArray = tills.split(";");
        for(int i = 0 ; i < tillArray.length ; i++){
            String[] tillInfo = tillArray[i].split(",");
            if(tillInfo.length < 2){
                continue;
            }
            String termID = tillInfo[1];
            String site = tillInfo[0];
            // The second field is compared, ignoring case, with this device's address; a match is
            // relabelled "This Till".
            if(isSelf(termID)){
                site = "This Till";
            }
            // names and terminals are always appended together, so a list position chosen in
            // changeServer indexes the matching Terminal in confirm.
            names.add(site + " " + termID);
            terminals.add(new Terminal(site, termID, "1"));
        }
    }

    /**
     * Each call writes a new pair of zips that share one timestamp. Failures are only printed, so
     * confirm carries on even if the backup fails.
     */
    public void backup(){
        File file = new File("/sdcard/dbbackup");
        if(!file.exists()){
            file.mkdir();
        }
        try {
            String zipFileName = DF.format(new Date());
            ZipUtils.zipFile(new File("/sdcard/wellpos-sales.db"), new File("/sdcard/dbbackup/sales-" + zipFileName + ".zip"));
            ZipUtils.zipFile(new File("/sdcard/wellpos-menu.db"), new File("/sdcard/dbbackup/menu-" + zipFileName + ".zip"));

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    List<Terminal> terminals = new ArrayList<>();
    List<String> names = new ArrayList<>();
    /**
     * The positive button, labelled "Cancel", only closes the list; tapping a till passes its
     * position to confirm.
     */
    public void changeServer(){
        new MaterialDialog.Builder(ePOSApplication.currentActivity)
                .title("Set New Server")
                .positiveText("Cancel")
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        confirm(position);
                    }
                })
                .show();
    }

    private boolean isSelf(String store){
        return NetworkUtils.getIPAddress(true).equalsIgnoreCase(store);
    }

    private void confirm(int index){
        // The backup is taken before the confirmation dialog, so it exists even if the user then
        // backs out.
        backup();
        final Terminal t = terminals.get(index);
        if(isSelf(t.store)) {
            new MaterialDialog.Builder(ePOSApplication.currentActivity)
                    .title("Confirm")
                    .positiveText("OK")
                    .content("Set This Till As Server?")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Stores "0" instead of an address when the chosen entry is this till,
                            // then restarts.
                            SettingUtils.getInstance().putSetting("SERVERIP", "0");
                            Utils.restart();
                        }
                    })
                    .show();
        }else{
            new MaterialDialog.Builder(ePOSApplication.currentActivity)
                .title("Confirm")
                .content("Set Server To " + t.site + "?\nPlease Be Warned The Data On This Till\n Will Be Replaced From " + t.site)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog1, @NonNull DialogAction which) {
                        // Stores the chosen till's store value as the new server address, then
                        // restarts.
                        SettingUtils.getInstance().putSetting("SERVERIP", t.store);
                        Utils.restart();
                    }
                }).show();
        }
    }
}
