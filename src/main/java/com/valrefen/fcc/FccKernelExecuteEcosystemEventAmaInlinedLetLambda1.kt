/*
 * Runnable that reports one AMA ecosystem event off the caller's thread. If the device is not
 * activated and an activation key is configured, it activates first and gives up when activation
 * fails; with no key and no activation it sends nothing. Once activated, it sends ServiceStart
 * once per kernel and then the message, and a positive report result triggers a sync of server
 * commands. Every exception is logged rather than rethrown.
 */
package com.valrefen.fcc

import com.valrefen.network.ama.interfaces.AmaApi
import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.EcosystemEventMessage

internal class FccKernelExecuteEcosystemEventAmaInlinedLetLambda1(
    private val api: AmaApi,
    private val kernel: FccKernel,
    private val message: EcosystemEventMessage) : Runnable {

    override fun run() {
        try {
            if (!api.deviceActivated()) {
                if (!kernel.generalConfig.deviceManagementActivationKey.isNullOrEmpty()) {
                    if (!api.activate(kernel.generalConfig.deviceManagementActivationKey!!)) {
                        kernel.logger.e("Device management failed to activate!")
                        return
                    }
                }
            }

            if (api.deviceActivated()) {
                // The flag is set only after ServiceStart has been sent, so an exception while
                // sending leads to another attempt with the next event.
                if (!kernel.amaServiceStartSent) {
                    val serviceStartMessage = EcosystemEventMessage(EcosystemEvent.ServiceStart).apply {
                        applicationAttributes = AMA_APPLICATION_ATTR
                        machineAttributes = AMA_MACHINE_ATTR
                    }
                    api.reportEcosystemEvent(serviceStartMessage)
                    kernel.amaServiceStartSent = true
                }

                if (api.reportEcosystemEvent(message) > 0) {
                    kernel.amaManager?.syncAmaCommandsFromServer()
                }
            }


        } catch (e: Exception) {
            kernel.logger.e("Failed to get response. ${e.localizedMessage}", e)
        }
    }
}
