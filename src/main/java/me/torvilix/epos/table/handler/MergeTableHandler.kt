/*
 * Moves the current order's sent items onto another table's order. preCheck runs on the server
 * till only. It fills toGo with the top-level items of the current order and refuses if any of
 * them is still unsent or if there are none. handleTable then checks the target table and
 * transfers toGo on an IO coroutine, recalling the resulting order on the main thread. toGo is
 * state shared between the two calls and is cleared at the start of each preCheck.
 */
package me.torvilix.epos.table.handler

import com.alibaba.fastjson.JSON

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.torvilix.epos.data.OIUtils
import me.torvilix.epos.data.Orderitem
import me.torvilix.epos.data.TableStatus
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.socketio.WSClient
import me.torvilix.epos.socketio.handler.task
import me.torvilix.epos.table.TableManager
import me.torvilix.epos.table.data.TransferItems
import me.torvilix.epos.ui.UIManager
import me.torvilix.epos.ui.activity.ScreenShowActivity
import me.torvilix.epos.db.RecallTableTask

class MergeTableHandler : AbstractTableHandler() {
    var toGo: MutableList<Orderitem> = ArrayList()
    override fun handleTable(ts: TableStatus, tbl: String) {
        // b stays true only when the target table is neither locked nor without status. The
        // previous screen is shown in either case.
        var b = true;

        if(ts.isLocked){
            alert("Table Is Locked!")
            b = false
        }else if(ts.noStatus()){
            alert("Table Is Empty!")
            b = false
        }
        showLastScreen()
        if(b){
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    UIManager.showProgressInUI()
                    val order = ePOSApplication.getCurrentOrder()
                    // toGo holds only top-level items, and OIUtils.processAllItem builds the list
                    // that goes into the transfer.
                    val items = TransferItems(order.id, ts.orderID, OIUtils.processAllItem(toGo), true, ePOSApplication.termID, ePOSApplication.employee)
                    if (ePOSApplication.IS_SERVER) {
                        TableManager.getInstance()!!.transferItems(items)
                    }else{
                        task(WSClient.getInstance().socket, "TBL_TRANSFER_ITEM", JSON.toJSONString(items))
                    }
                    withContext(Dispatchers.Main) {
                        UIManager.hideProgressInUI();
                        // The recall uses items.newOrderID, read after the transfer call returns.
                        // An exception anywhere in this block is caught and ignored.
                        RecallTableTask(items.newOrderID, 0, null).execute();
                    }
                }catch (ex:Exception){

                }

            }
        }
    }

    override fun preCheck(): Boolean {
        val activity = ePOSApplication.currentActivity as ScreenShowActivity
        val order = ePOSApplication.getCurrentOrder()
        toGo.clear()
        if(!ePOSApplication.IS_SERVER){//設備
            UIManager.alert("Please Perform On Server Till！");
            return false;
        }

        val l = order.orderitems.size
        var i = 0
        while (i < l) {
            val orderitem = order.orderitems[i]
            // Modifier level 0 marks a top-level item. For example, [dish(0), extra(1), drink(0)]
            // puts dish and drink in toGo, and a single new top-level item ends the whole check
            // with false.
            if (orderitem != null && orderitem.modifierLevel.toInt() == 0) {
                if(orderitem.isNewItem){
                    alert("Send To Kitchen First");
                    return false
                }else {
                    toGo.add(orderitem);
                }
            }
            i++
        }

        if(toGo.isEmpty()){
            alert("Select Items First!");
            return false
        }
        return true;
    }

    /**
     * Flattens top-level items together with two levels of subitems, each parent before its
     * children. A dish with one modifier that has its own modifier yields three entries.
     */
    fun getAllItem4Remove(items:List<Orderitem>):MutableList<Orderitem>{
        val list = mutableListOf<Orderitem>()
        val l = mutableListOf<Orderitem>()
        items.forEach{
            if(it.modifierLevel.toInt() == 0){
                l.add(it)
            }
        }
        l.forEach{ orderitem ->
            list.add(orderitem)
            orderitem.subitem.forEach{
                list.add(it)
                it.subitem.forEach{
                    list.add(it)
                }
            }
        }
        return list
    }

    private fun removeAll(){
    }

    override fun allowLocked(): Boolean {
        return false
    }

    override fun allowOccupied(): Boolean {
        return true
    }

    override fun getFunctionID(): Long {
        return 18004
    }

}
