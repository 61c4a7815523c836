/*
 * Contract for a table function keyed by ID: precheck, receive table picks, confirm.
 */
package me.torvilix.epos.table

import me.torvilix.epos.data.TableStatus

interface ITableHandler {

    fun getFunctionID(): Long

    fun preCheck(): Boolean

    fun handleTable(ts: TableStatus, tbl: String)

    fun handleOK(data: String)

    fun allowLocked(): Boolean

    fun allowOccupied(): Boolean
}
