/*
 * Names the integer codes used by the EMV read flow: start, continue and complete modes, terminal
 * decisions after Generate AC, cryptogram information data, and an online PIN flag. Values repeat
 * across names, with five sharing 0 and four sharing 1, so a value alone does not show which code
 * it is.
 */
package com.valrefen.ram.flow

private const val EMV_START_AMOUNT_DOL = 0
private const val EMV_START_AID_LIST = 1
private const val EMV_START_SWIPE_DATA = 2
private const val EMV_START_CLESS_OFFLINE = 3
private const val EMV_START_CLESS_ONLINE = 4
private const val EMV_COMPLETE_OFFLINE = 0
private const val EMV_CONTINUE_OFFLINE = 0
private const val EMV_CONTINUE_SWIPE_DATA = 2

private const val TERMINAL_DECISION_AFTER_GENERATE_AC_DECLINE = 0

private const val CRYPTOGRAM_INFORMATION_DATA_AAC = 0

private const val SUPPORTS_ONLINE_PIN = 0x40

private const val EMV_COMPLETE_CLESS = 1
private const val EMV_CONTINUE_ONLINE = 1

private const val TERMINAL_DECISION_AFTER_GENERATE_AC_APPROVE = 1

private const val CRYPTOGRAM_INFORMATION_DATA_TC = 0x40
private const val CRYPTOGRAM_INFORMATION_DATA_RFU = 0xc0
