/*
 * Moves the current order to a table chosen in a single pick. Once the status gate accepts the
 * table, a background coroutine sends the table status to the local TableManager when this device
 * is the server, or to the server over the websocket otherwise. It then points the current order
 * at the new table and goes back to the last screen on the main thread.
 */
package me.torvilix.epos.table.handler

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

class ChangeTableNoHandler : AbstractTableHandler() {
    override fun handleTable(
        ts: TableStatus,
        tbl: String
    ) {
        // Because allowOccupied is false, only a table with no status and no lock gets past here.
        if (!checkTS(ts))
            return
        CoroutineScope(Dispatchers.IO).launch {
            if(ePOSApplication.IS_SERVER) {
                TableManager.getInstance().updateOrder(ts)
            }else {
                WSClient.getInstance().socket.task("TBL_CHANGE_NO",JSON.toJSONString(ts))
            }
            val order = ePOSApplication.getCurrentOrder()
            order.tableID = ts.tableID
            // The table name is filled from tableID too, so both fields hold the same value.
            order.tableName = ts.tableID
            // The screen refresh touches the activity, so it must run on the main thread, not on
            // the IO dispatcher.
            withContext(Dispatchers.Main){
                showLastScreen()
            }
        }
    }

    override fun getFunctionID(): Long {
        return 18014
    }

    override fun allowLocked(): Boolean {
        return false
    }


    override fun allowOccupied(): Boolean {
        return false
    }

    override fun preCheck(): Boolean {
        return true
    }
}
