/*
 * Builds a master table group in two phases. Each tapped table's ID is appended to a
 * comma-separated list kept in TableManager's data, and the OK step then asks for confirmation and
 * a group name. The flag hasOneOrder lets at most one table with an open order into the list, and
 * only preCheck clears it. tg keeps the list passed to handleOK so that create can join it with
 * the typed name. On the server till the group is created locally; otherwise it is sent through
 * the socket client, and the table status screen is refreshed afterwards.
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
import me.torvilix.epos.table.TableManager
import me.torvilix.epos.tablegroup.TableGroupManager
import me.torvilix.epos.ui.UIManager
import me.torvilix.epos.ui.event.UpdateTSUI

import org.greenrobot.eventbus.EventBus

class MasterTableCreateHandler : AbstractTableHandler() {

    /**
     * Set once a table with an order has been accepted. After that, a second table with an order
     * is refused with a message and is not added.
     */
    var hasOneOrder = false
    /**
     * Holds the table list from the last handleOK call, which create later reads on a background
     * thread.
     */
    var tg = "";

    override fun handleTable(ts: TableStatus, tbl: String) {
        var data = TableManager.getInstance()!!.data
        val orderID = ts.orderID
        // An orderID of 0 or less counts as an empty table, and such a table is always added.
        if (orderID > 0) {
            if (hasOneOrder){
                if(ePOSApplication.isHKNew()){
                    UIManager.showMessage("只能串入空台！\n可以先合并"+ts.tableID, true, true)
                }else{
                    UIManager.showMessage("Only Empty Table " + ts.tableID, true, true)
                }
                return
            }else{
                hasOneOrder = true
            }
        }
        if(data.isEmpty()){
            data = ts.tableID
        }else{
            // Example: data "5" plus table 7 gives "5,7". The updated list is then shown back to
            // the user.
            data = data + "," + ts.tableID
        }
        TableManager.getInstance()!!.data = data
        UIManager.showMessage(data, false, false)
    }

    override fun handleOK(data: String) {
        tg = data
        // An empty list shows no dialog, so no group is created.
        if(data.length > 0){
            MaterialDialog.Builder(ePOSApplication.currentActivity)
                    .theme(Theme.LIGHT)
                    .positiveText(UIManager.getString(R.string.OK))
                    .negativeText(UIManager.getString(R.string.CANCEL))
                    .content(UIManager.getString(R.string.MSG_MASTER_TABLE_CREATE_CONFIRM)+" " +data)
                    .onPositive{  materialDialog, dialogAction ->
                        inputName()
                    }.show();
        }
    }

    fun inputName(){
        MaterialDialog.Builder(ePOSApplication.currentActivity)
                .theme(Theme.LIGHT)
                .positiveText(UIManager.getString(R.string.OK))
                .negativeText(UIManager.getString(R.string.CANCEL))
                .content(UIManager.getString(R.string.MSG_MASTER_TABLE_NAME))
                .input("", "", false) { dialog1, sequence -> create(sequence.toString())}
                .show();
    }

    fun create(input:String){
        object :AsyncTask<Void, Void, Void>() {
            override fun onPostExecute(v: Void?) {
                UIManager.showLastScreen();
                EventBus.getDefault().post(UpdateTSUI())
            }

            // Table group is sent as "<tables>@<name>"
            override fun doInBackground(vararg params: Void?): Void? {
                if(ePOSApplication.IS_SERVER)
                    TableGroupManager.getInstance()!!.createTG(tg + "@" +input)
                else
                    WSClient.getInstance().execClient("TBL_GET_TBLGROUP_CREATE", StringInfo(tg + "@" +input), String::class.java);
                return null;
            }
        }.execute();
    }

    override fun preCheck(): Boolean {
        hasOneOrder = false;
        return true;
    }

    override fun allowLocked(): Boolean {
        return false
    }

    override fun allowOccupied(): Boolean {
        return true
    }

    override fun getFunctionID(): Long {
        return 18018
    }

}
