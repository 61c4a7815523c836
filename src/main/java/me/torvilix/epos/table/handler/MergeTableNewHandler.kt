/*
 * Runs a two-tap table merge. The first tap picks a non-empty source table and the second picks a
 * non-empty target. After the checks pass, a confirmation dialog calls confirmUpdate, which moves
 * the source order into the target order. The fromTS and toTS fields hold the selection between
 * taps, and preCheck clears them before each merge starts.
 */
package me.torvilix.epos.table.handler

import com.afollestad.materialdialogs.MaterialDialog
import com.alibaba.fastjson.JSON

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.torvilix.epos.OrderManager
import me.torvilix.epos.data.TableStatus
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.socketio.WSClient
import me.torvilix.epos.socketio.handler.task
import me.torvilix.epos.table.TableManager
import me.torvilix.epos.table.data.TransferItems
import me.torvilix.epos.ui.UIManager

class MergeTableNewHandler : AbstractTableHandler() {
    /**
     * Source table from the first tap. While it is null, the next tap is read as the source
     * choice.
     */
    var fromTS: TableStatus? = null
    var toTS: TableStatus? = null
    override fun handleTable(ts: TableStatus, tbl: String) {
        if (fromTS == null) {
            // An orderID of 0 marks an empty table. It is rejected, so the handler keeps waiting
            // for a source.
            if (ts.orderID == 0L) {
                fromTS = null
                if(ePOSApplication.isHKNew()) UIManager.alert("不能選擇空台") else UIManager.alert("No Empty Table")
                return
            }
            fromTS = ts
            if(ePOSApplication.isHKNew()) UIManager.prompt("請選擇要合併去的台號") else UIManager.prompt("Choose Table To Merge to")
        } else if (toTS == null) {
            // An empty target is rejected and toTS stays null, so the next tap is tried as the
            // target again.
            if (ts.orderID == 0L) {
                if(ePOSApplication.isHKNew()) UIManager.alert("不能選擇空台") else UIManager.alert("No Empty Table")
            } else {
                toTS = ts
                try {
                    if (fromTS?.tableID == toTS?.tableID) {
                        UIManager.alert("Table Cannot Be Same!")
                        return
                    }
                } catch (e: Exception) {
                }
                if (ePOSApplication.IS_SERVER) {
                    // Only a server checks the combined line count before the dialog opens. A
                    // count equal to MAX_OI_LINE_CNT passes, and anything above it shows an alert
                    // for 5000 and stops the merge.
                    if (OrderManager.getInstance().getMergedPLUCount(fromTS?.orderID!!, toTS?.orderID!!) > ePOSApplication.MAX_OI_LINE_CNT) {
                        UIManager.alertUI("Exceed maximum " + ePOSApplication.MAX_OI_LINE_CNT + " lines allowed after merge!", 5000)
                        return
                    }
                }

                MaterialDialog.Builder(ePOSApplication.currentActivity)
                        .title(if(ePOSApplication.isHKNew()) "確定" else "Confirm")
                        .content(if(ePOSApplication.isHKNew()) "確定合併"+fromTS?.tableID+"到"+toTS?.tableID else "Confirm Merge " + fromTS?.tableID + " TO " + toTS?.tableID)
                        .positiveText(if(ePOSApplication.isHKNew()) "確定" else "OK")
                        .negativeText(if(ePOSApplication.isHKNew()) "取消" else "CANCEL")
                        .onPositive { _, _ -> confirmUpdate(toTS!!) }
                        .onNegative { _, _ -> showLastScreen()
                        }
                        .show();
            }
        }
    }

    fun confirmUpdate(ts: TableStatus) {
        // Runs on the IO dispatcher, so the progress calls use the UI-safe variants. Navigation
        // and the success prompt switch back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                UIManager.showProgressInUI()
                // The request goes from the source order to the target order, with an empty item
                // list, the true flag, and this terminal and employee.
                val rc = TransferItems(fromTS?.orderID!!, ts.orderID, ArrayList(), true,ePOSApplication.termID, ePOSApplication.employee)
                if (ePOSApplication.IS_SERVER) {
                    // A server sets closeOld and transfers locally. A client sends the same
                    // request as JSON under TBL_TRANSFER_ITEM.
                    rc.closeOld = true;
                    TableManager.getInstance()!!.transferItems(rc)
                } else {
                    WSClient.getInstance().socket.task("TBL_TRANSFER_ITEM", JSON.toJSONString(rc))
                }
                UIManager.hideProgressInUI()
                withContext(Dispatchers.Main) {
                    showLastScreen()
                    if(ePOSApplication.isHKNew()) UIManager.prompt("合併成功！") else UIManager.prompt("Merge Success!")
                }
            } catch (e: Exception) {

            }
        }
    }

    override fun getFunctionID(): Long {
        return 18024
    }

    override fun allowOccupied(): Boolean {
        return false;
    }

    override fun allowLocked(): Boolean {
        return false;
    }

    /**
     * Non-server terminals are refused. Otherwise both selections are cleared, so each merge
     * starts again at choosing the source.
     */
    override fun preCheck(): Boolean {
        if (!ePOSApplication.IS_SERVER) {
            UIManager.alert("Please Perform On Server Till！")
            return false
        }
        this.fromTS = null
        this.toTS = null
        if(ePOSApplication.isHKNew()) UIManager.prompt("請先選擇需合併台號") else UIManager.prompt("Please Choose Table To Merge")
        return true
    }

}
