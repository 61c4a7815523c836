/*
 * Holds tableID, termID and nullable employee; no-arg constructor gives empty defaults.
 */
package me.torvilix.epos.socketio

import me.torvilix.epos.data.Employee

data class TableInfo2(
        val tableID: String,
        val termID: Long,
        val employee: Employee?
) {

    constructor(): this("", 0, null)
}
