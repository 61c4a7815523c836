package com.valrefen.rua.conn

/**
 * The search window is 5000 ms. Bonded devices are included for Bluetooth but not for USB.
 */
private const val SEARCH_DURATION_MS = 5000L // 5 seconds
private const val INCLUDE_BONDED_DEVICES = true
private const val DONT_INCLUDE_BONDED_DEVICES_USB = false
