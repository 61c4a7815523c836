package com.valrefen.network.ama

/**
 * Sent as the User-Agent value and carries the library version string, so it should change with
 * each release.
 */
const val USER_AGENT_VALUE = "FPAndroidAmaLib/1.4.0"
const val AMA_API_BASE = "assetmanagement/api/v1/"
const val CHECK_COMMANDS_URL = AMA_API_BASE + "cmd/commands/check/"
const val ACTIVATE_URL = "authorizationserver/auth/activationkeys/"
const val COMMANDS_URL = AMA_API_BASE + "cmd/commands/"
const val REPORT_EVENTS_URL = AMA_API_BASE + "eco/events/"

/**
 * Query parameter names; they are matched by the server as written, including case.
 */
const val AGGREGATE_NAME_QUERY = "AggregateName"
const val APPLICATION_NAME_QUERY = "ApplicationName"
const val AUTO_ACK_QUERY = "AutoAck"
