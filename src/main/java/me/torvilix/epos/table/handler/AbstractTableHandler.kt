/*
 * Shared base for table handlers. It supplies a long-lived alert, a status gate that subclasses
 * call before acting, and a return to the previously shown screen that also refreshes the order
 * and table status views; subclasses decide through allowOccupied whether the gate rejects tables
 * with a status.
 */
package me.torvilix.epos.table.handler

import me.torvilix.epos.R
import me.torvilix.epos.data.TableStatus
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.table.ITableHandler
import me.torvilix.epos.ui.UIManager
import me.torvilix.epos.ui.activity.ScreenShowActivity

abstract class AbstractTableHandler : ITableHandler {

    fun alert(msg: String) {
        UIManager.alert(msg, 20000)
    }

    protected fun showLastScreen() {
        // The cast assumes the foreground activity is a ScreenShowActivity; any other activity
        // throws ClassCastException.
        val ctx = ePOSApplication.currentActivity as ScreenShowActivity
        ctx.showScreen(ePOSApplication.lastScreenID)
        ctx.updateOrder()
        ctx.updateTableStatus()
    }

    protected fun checkTS(ts: TableStatus): Boolean {
        if (ts.isLocked()) {
            alert(UIManager.getString(R.string.MSG_TABLE_OPENED_AT) + ts.termID)
            return false
        } else if (!allowOccupied() && !ts.noStatus()) {
            alert("Table Occupied!")
            return false
        }
        return true
    }

    override fun handleOK(data: String) {

    }
}
