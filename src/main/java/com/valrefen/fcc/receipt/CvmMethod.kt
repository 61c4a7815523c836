package com.valrefen.fcc.receipt

/**
 * How the cardholder was verified, as read from the chip's CVM result or the PIN data.
 */
enum class CvmMethod {
    OFFLINE_PIN, ONLINE_PIN, SIGNATURE, NO_CVM
}
