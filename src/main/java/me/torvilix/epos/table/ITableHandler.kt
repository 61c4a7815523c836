package me.torvilix.epos.table

import me.torvilix.epos.data.TableStatus

/**
 * Contract for one table function; TableManager keys each implementation by its functionID, so IDs
 * must be unique.
 */
interface ITableHandler {

    val functionID: Long

    fun preCheck(): Boolean

    fun handleTable(ts: TableStatus, tbl: String?)

    fun handleOK(text: String?)

    fun allowLocked(): Boolean

    fun allowOccupied(): Boolean
}
