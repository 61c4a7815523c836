package com.valrefen.fcc

/**
 * Driver name kept for comparisons against the lane's driver name.
 */
private const val RAM_DRIVER_NAME = "RAM"
