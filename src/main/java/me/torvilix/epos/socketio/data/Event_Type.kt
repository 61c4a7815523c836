/*
 * Collects the event-name strings used with the socket layer as compile-time constants, so Kotlin
 * callers embed the values and must be recompiled when one changes. When a name is passed as
 * eventType to task, the acknowledgement's first value has to equal this exact string before the
 * call resumes.
 */
package me.torvilix.epos.socketio.data

object Event_Type {
    const val ORDER_MAXID = "ORDER_MAXID"
    /**
     * The value differs from the constant's name, so the wire name is ORDER_GET_TYPE_OPEN.
     */
    const val ORDER_GET_ALL_TYPE_TABLE = "ORDER_GET_TYPE_OPEN"
    /**
     * The value is ORDER_GET_ALL_OPEN, not the constant's name.
     */
    const val ORDER_GET_ALL_OPEN_TABLE = "ORDER_GET_ALL_OPEN"
    const val ORDER_GET_ALL_OPEN_TAB = "ORDER_GET_ALL_OPEN_TAB"
    const val ORDER_GET_ALL_OPEN_ORDER = "ORDER_GET_ALL_OPEN_ORDER"
    const val ORDER_GET_ALL_ISSUE_ORDER = "ORDER_GET_ALL_ISSUE_ORDER"

    const val ORDER_GET = "ORDER_GET"
    const val TS_GET = "TS_GET"

    const val STOCK_GET_ALL = "STOCK_GET_ALL"
    const val PREF_GET_ALL = "PREF_GET_ALL"


    const val TS_PUT = "TS_PUT"
    const val STOCK_SET = "STOCK_SET"
    const val STOCK_PUT_ALL = "STOCK_PUT_ALL"
    /**
     * The value is plain LOGIN, without the LOGIN_ prefix.
     */
    const val LOGIN_LOGIN = "LOGIN"
    const val LOGIN_LOGOUT = "LOGOUT"

    const val TBL_GET_TBLGROUP_CREATE = "TBL_GET_TBLGROUP_CREATE"
    const val TBL_GET_TBLGROUP = "TBL_GET_TBLGROUP"
    const val TBL_GET = "TBL_GET"
    const val TBL_TRANSFER_ITEM = "TBL_TRANSFER_ITEM"
    const val TBL_CHANGE_NO = "TBL_CHANGE_NO"

    const val TBL_SPLIT = "TBL_SPLIT"
    const val TBL_RESET_TBLGROUP = "TBL_RESET_TBLGROUP"
    const val TBL_MERGE = "TBL_MERGE"

    const val ORDER_UPDATE = "ORDER_UPDATE"
    const val ORDER_STATUS_UPDATE = "ORDER_STATUS_UPDATE"
    const val ORDER_HOLD_GET = "ORDER_HOLD_GET"
    const val ORDER_GET_SPLIT_ORDER = "ORDER_GET_SPLIT_ORDER"

    const val ORDER_ITEM_UPDATE = "ORDER_ITEM_UPDATE"
    const val ORDER_ITEM_LINE_COUNT = "ORDER_ITEM_LINE_COUNT"

    const val ORDER_ONLY_UPDATE = "ORDER_ONLY_UPDATE"

    const val MENU_CHECK_NOW = "MENU_CHECK_NOW"

    const val REPORT_XZ = "REPORT_XZ"

    const val EMPLOYEE_GET_TIMESHEET = "EMPLOYEE_GET_TIMESHEET"

    const val EMPLOYEE_UPDATE_TIMESHEET = "EMPLOYEE_UPDATE_TIMESHEET"

}
