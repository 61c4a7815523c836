package com.valrefen.network.ama.models

/**
 * These command events are sent as a response to the backend for executed commands, indicating the
 * possible failure points while executing them.
 */
enum class CommandEvent(val value: Int) {
    /**
     * Each numeric value is what gets reported to the backend, so existing numbers must not
     * change.
     */
    Unknown(0),
    Unsupported(1),
    DownloadFailed(2),
    PayloadValidationFailed(3),
    PayloadExecutionStarted(4),
    PayloadExecutionFailed(5),
    PayloadExecutionSucceeded(6),
    Acknowledged(7),
}
