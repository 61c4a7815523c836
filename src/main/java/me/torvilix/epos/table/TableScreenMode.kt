/*
 * Table screen modes: normal, or picking the source or target table.
 */
package me.torvilix.epos.table

enum class TableScreenMode {
    NORMAL,
    CHANGE_FROM,
    CHANGE_TO,
    MERGE_FROM,
    MERGE_TO
}
