package com.valrefen.fcc.simple

import com.valrefen.fcc.FccKernel
import com.valrefen.fcc.config.FccConfigManager
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.interfaces.FreewayApi

/**
 * Holds what updating the kernel's config files needs: the config files, the kernel that uses
 * them and the host API. Made by [SingletonFccFactory]; the first commit calls no update on it.
 */
class FccFileUpdater(
    val logger: Logger,
    val configManager: FccConfigManager,
    val kernel: FccKernel,
    val freewayApi: FreewayApi
)
