/*
 * Moves selected, already-sent order items from the current order to another table's order.
 * preCheck runs first: it fills the shared toGo list with the selected top-level items and rejects
 * unsent items or an empty selection. handleTable then checks the target table's status and builds
 * a TransferItems request. On an IO coroutine it either performs the transfer locally or sends it
 * over the socket. Back on the main thread, the moved items and their sub-items are removed from
 * the current order and the order view is refreshed.
 */
package me.torvilix.epos.table.handler

import com.alibaba.fastjson.JSON

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.torvilix.epos.data.Orderitem
import me.torvilix.epos.data.TableStatus
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.socketio.WSClient
import me.torvilix.epos.socketio.handler.task
import me.torvilix.epos.table.TableManager
import me.torvilix.epos.table.data.TransferItems
import me.torvilix.epos.ui.UIManager
import me.torvilix.epos.ui.activity.ScreenShowActivity
import me.torvilix.epos.ui.adapter.OrderListAdapter

class TransferItemsHandler : AbstractTableHandler() {

    /**
     * Filled by preCheck and read by handleTable, so preCheck must run before handleTable for each
     * transfer.
     */
    var toGo = mutableListOf<Orderitem>()

    override fun handleTable(ts: TableStatus, tbl: String) {

        // A locked or empty target table only raises an alert, and showLastScreen runs in every
        // case.
        var pass = true
        if(ts.isLocked) {
            pass = false
            alert("Table Is Locked!")
        }else if(ts.noStatus()){
            pass = false
            alert("Table Is Empty!")
        }
        showLastScreen()
        if(pass) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The source is the current order's id and the destination is the target
                    // table's order id.
                    val items = TransferItems(ePOSApplication.currentOrder.id, ts.orderID, processAllItem(toGo), false, ePOSApplication.termID, ePOSApplication.employee)
                    // the server transfers directly, clients forward the request over the socket
                    if(ePOSApplication.IS_SERVER) {
                        TableManager.getInstance()!!.transferItems(items)
                    }else {
                        task(WSClient.getInstance().socket, "TBL_TRANSFER_ITEM", JSON.toJSONString(items))
                    }
                    withContext(Dispatchers.Main) {
                        // Removal happens only if the transfer call returns without throwing; an
                        // exception skips both the removal and the refresh.
                        ePOSApplication.currentOrder.orderitems.removeAll(getAllItem4Remove(toGo))
                        UIManager.updateOrder()
                    }
                }catch (e:Exception) {}
            }
        }
    }

    override fun allowOccupied() = true
    override fun allowLocked() = false
    override fun getFunctionID() = 18015L

    override fun preCheck(): Boolean {
        val sas = ePOSApplication.currentActivity as ScreenShowActivity
        ePOSApplication.currentOrder
        // Cleared each time so that an earlier selection does not carry over.
        toGo.clear()
        (0 until ePOSApplication.selectedPositions.size).mapNotNull { (sas.ola as OrderListAdapter).getItem(
            ePOSApplication.selectedPositions[it]) }.forEach {
            if(it is Orderitem) {
                // Only top-level lines (modifier level 0) are collected; selected modifier lines
                // are skipped, and their parent's sub-items are added by processAllItem.
                if (it.modifierLevel.toInt() == 0) {
                    // A single unsent item aborts the whole check, leaving toGo partly filled.
                    if (it.isNewItem) {
                        alert("Send To Kitchen First")
                        return false
                    }
                    toGo.add(it)
                }
            }
        }
        return if(toGo.isNotEmpty()) {
            true
        }else {
            alert("Select Items First!")
            false
        }
    }

    fun processAllItem(items: List<Orderitem>): List<Orderitem> = mutableListOf<Orderitem>().let{ list ->
        items.filter { it.modifierLevel.toInt() == 0 }.let { list.addAll(it) }
        // Copies each item's subitem entries into its items list, and does the same one level
        // down, so the request carries the nested items; the returned list is a copy of the input.
        list.forEach {
            it.items.addAll(it.subitem)
            it.items.forEach {
                it.items.addAll(it.subitem)
            }
        }
        items.toList()
    }

    // top-level items together with two levels of their sub-items
    fun getAllItem4Remove(items: List<Orderitem>): List<Orderitem> = mutableListOf<Orderitem>().let { list ->
        items.filter { it.modifierLevel.toInt() == 0 }.forEach {
            list.add(it)
            it.subitem.forEach {
                list.add(it)
                it.subitem.forEach {
                    list.add(it)
                }
            }
        }
        list
    }
    private fun removeAll() {
    }
}
