/*
 * Receives decoded messages, progress updates and communication errors, each error with a code and
 * the exception that caused it.
 */
package com.valrefen.ram.comm

import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamProgress

interface RamMessageReceivedCallbacks {
    fun messageReceived(responseMessage: RamMessage)
    fun updateProgress(progress: RamProgress)
    fun deviceCommError(errorCode: String, exception: Exception)
}
