/*
 * Resets a master table group. handleTable asks the user to confirm for the selected table. On OK,
 * the reset runs as a background task: directly through TableGroupManager on the server till, or
 * as a socket request from other terminals. The app then returns to the previous screen. Locked
 * tables are refused and occupied ones are allowed.
 */
package me.torvilix.epos.table.handler

import android.os.AsyncTask

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme

import me.torvilix.epos.R
import me.torvilix.epos.data.TableStatus
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.socketio.WSClient
import me.torvilix.epos.socketio.data.StringInfo
import me.torvilix.epos.tablegroup.TableGroupManager
import me.torvilix.epos.ui.UIManager

class MasterTableResetHandler : AbstractTableHandler() {
    override fun handleTable(ts: TableStatus, tbl: String) {
        // Any exception while building or showing the dialog is caught and ignored, so no reset is
        // started.
        try {
            MaterialDialog.Builder(ePOSApplication.currentActivity)
                    .theme(Theme.LIGHT)
                    .positiveText(UIManager.getString(R.string.OK))
                    .negativeText(UIManager.getString(R.string.CANCEL))
                    .content(UIManager.getString(R.string.MSG_MASTER_TABLE_RESET_CONFIRM)+" " +tbl)
                    .onPositive{  materialDialog, dialogAction ->
                        confirm(tbl)
                    }.show();
        }catch (e:Exception){}
    }

    fun confirm(tbl:String){
        object :AsyncTask<Void, Void, Void>() {
            override fun onPostExecute(v: Void?) {
                UIManager.showLastScreen();
            }

            /**
             * The table ID is passed as given in both branches, and the result of the socket call
             * is not used.
             */
            override fun doInBackground(vararg params: Void?): Void? {
                if(ePOSApplication.IS_SERVER)
                    TableGroupManager.getInstance()!!.resetTG(tbl)
                else
                    WSClient.getInstance().execClient("TBL_RESET_TBLGROUP", StringInfo(tbl), String::class.java);
                return null;
            }
        }.execute();
    }

    override fun allowLocked(): Boolean {
        return false
    }

    override fun allowOccupied(): Boolean {
        return true
    }

    override fun getFunctionID(): Long {
        return 18019;
    }

    override fun preCheck(): Boolean {
        return true
    }

}
