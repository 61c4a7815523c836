/*
 * Defines a canned failed battery-poll reply, with an Error response code and "Failed Poll"
 * details.
 */
package com.valrefen.rua.flow

import com.valnetia.roamreaderunifiedapi.constants.Command
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode

private const val FAILED_POLL = "Failed Poll"

/**
 * Internal, so other files in this module can reuse it.
 */
internal val FAILED_POLL_MSG = mapOf(
    Parameter.Command to Command.BatteryInfoWithChargingStatus,
    Parameter.ResponseCode to ResponseCode.Error,
    Parameter.ErrorDetails to FAILED_POLL
)

