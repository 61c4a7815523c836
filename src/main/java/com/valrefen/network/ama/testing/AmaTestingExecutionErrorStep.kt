package com.valrefen.network.ama.testing

/**
 * The step of a command's execution at which a forced failure is raised in test mode.
 */
enum class AmaTestingExecutionErrorStep {
    /**
     * The test callback returns one of these for each command id.
     */
    FAILED_ACK,
    FAILED_REPORT_EXECUTION_START,
    FAILED_DOWNLOAD,
    FAILED_UPLOAD,
    FAILED_FINAL_COMMAND_REPORTING_EVENT
}
