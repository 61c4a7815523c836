package com.valrefen.network.ama.testing

/**
 * Test mode of the AMA manager: the callback gets each command id as its execution starts and
 * names the step that is made to fail.
 */
interface AmaTestingManager {
    @AmaTestingFunction
    fun addTestingCommandExecutionCallback(action: (String) -> AmaTestingExecutionErrorStep)

    /**
     * After removal, commands are no longer given a forced failing step.
     */
    @AmaTestingFunction
    fun removeTestingCommandExecutionCallback()
}
