/*
 * Changes a table in two picks plus a confirmation. preCheck clears both selections and prompts
 * for the source. The first handleTable call must pick a table with an order and stores it in
 * fromTS. The second must pick an empty table, which becomes toTS. The target then takes the
 * source's orderID and a dialog asks for confirmation. Confirming runs confirmUpdate, which sends
 * the target status locally or over the websocket, moves the current order to the new table,
 * resets it and returns to the last screen. Cancelling only returns to the last screen.
 */
package me.torvilix.epos.table.handler

import com.afollestad.materialdialogs.MaterialDialog
import com.alibaba.fastjson.JSON

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.torvilix.epos.data.TableStatus
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.socketio.WSClient
import me.torvilix.epos.socketio.handler.task
import me.torvilix.epos.table.TableManager
import me.torvilix.epos.ui.UIManager

class ChangeTableNoNewHandler : AbstractTableHandler() {

    /**
     * The selections persist between handleTable calls. A null fromTS means the source pick is
     * still awaited, and a null toTS means the target pick is.
     */
    var fromTS: TableStatus? = null
    var toTS: TableStatus? = null

    // First pick selects the occupied source table, second pick the empty target table.
    override fun handleTable(
        ts: TableStatus,
        tbl: String
    ) {
        if (fromTS == null) {
            // An orderID of 0 marks a table with no order, so it cannot be the source. The null
            // assignment keeps the handler waiting for the first pick.
            if(ts.orderID==0L) {
                fromTS = null
                if(ePOSApplication.isHK()){
                    UIManager.alert("不能選擇空台")
                } else{
                    UIManager.alert("Not Empty Table!")

                }
                return
            }
            fromTS = ts
            if(ePOSApplication.isHKNew()){
                UIManager.prompt("請選擇要改去的台號")
            } else{
                UIManager.prompt("Please Choose New Table")
            }
            return
        }
        if (toTS == null) {
            // Any positive orderID marks an occupied table, so it is refused as the target and the
            // user can pick again.
            if(ts.orderID > 0L) {
                if(ePOSApplication.isHKNew()){
                    UIManager.alert("請選擇空台")
                } else{
                    UIManager.alert("Choose Empty Table")

                }
                return
            }
            toTS = ts
            // Copying the source orderID onto the picked status object is what carries the order
            // to the new table when confirmUpdate sends it.
            ts.orderID = this.fromTS!!.orderID
            MaterialDialog.Builder(ePOSApplication.currentActivity)
                .title(if(ePOSApplication.isHKNew()) "確定" else "Confirm")
                .content( if(ePOSApplication.isHKNew()) "確定由${this.fromTS!!.tableID}改到${this.toTS!!.tableID}" else "Change From ${this.fromTS!!.tableID} To ${this.toTS!!.tableID}")
                .positiveText(if(!ePOSApplication.isHKNew()) "OK" else "確定")
                .negativeText( if(ePOSApplication.isHKNew()) "取消" else "CANCEL")
                .onPositive { dialog, which ->
                    confirmUpdate(this.toTS!!)
                }
                .onNegative { dialog, which ->
                    showLastScreen()

                }.show()
        }
    }

    fun confirmUpdate(ts:TableStatus){
        CoroutineScope(Dispatchers.IO).launch {
            if(ePOSApplication.IS_SERVER) {
                TableManager.getInstance().updateOrder(ts)
            }else {
                WSClient.getInstance().socket.task("TBL_CHANGE_NO",JSON.toJSONString(ts))
            }
            val order = ePOSApplication.getCurrentOrder()
            order.tableID = ts.tableID
            order.tableName = ts.tableID
            withContext(Dispatchers.Main){
                // The current order is cleared right after being rebound. The result of the
                // following getCurrentOrder call is discarded.
                ePOSApplication.setCurrentOrder(null)
                ePOSApplication.getCurrentOrder()
                showLastScreen()
                UIManager.prompt(if(ePOSApplication.isHKNew()) "更改成功！" else "Change Success!")
            }
        }
    }

    override fun getFunctionID(): Long {
        return 18023
    }

    override fun allowLocked(): Boolean {
        return false
    }


    override fun allowOccupied(): Boolean {
        return false
    }

    /**
     * Resetting here makes every run of this function start again from the source pick.
     */
    override fun preCheck(): Boolean {
        fromTS = null
        toTS = null
        if(ePOSApplication.isHKNew()){
            UIManager.prompt("請先選擇需改台號")
        } else{
            UIManager.prompt("Please Choose Table to Change")

        }
        return true
    }
}
