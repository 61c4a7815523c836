/*
 * Holds one process-wide factory that builds and shares the FCC object graph: a store-and-forward
 * layer, the Freeway API over it, a replay engine, the kernel with its configs, the file updater
 * and the SimpleFccManager. get() creates the single instance, and init() must then run before any
 * built property is read. Each such property is backed by a delegate that throws
 * IllegalStateException until init() has completed. get() and init() share the same companion
 * lock, so they never run at the same time.
 */
package com.valrefen.fcc.simple

import android.content.Context
import com.valrefen.fcc.FccKernel
import com.valrefen.fcc.config.FccConfigManager
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.FreewayApiFactory
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.freeway.saf.ReplayEngine
import com.valrefen.network.saf.safdatabase.ReplayEngineFactory
import com.valrefen.network.saf.safdatabase.StoreAndForwardFactory
import com.valrefen.poilib.SimpleLaneManager
import kotlin.reflect.KProperty

class SingletonFccFactory private constructor(
    context: Context,
    val logger: Logger,
) {
    /**
     * Only the application context is kept, so an Activity passed in is not retained by the
     * singleton.
     */
    private val appContext = context.applicationContext

    val configManager = FccConfigManager(context, logger, "AFCC")

    /**
     * Public read, private write: only init() assigns these, and reading any of them before init()
     * completes throws.
     */
    var simpleFccManager by CheckInitializationDelegate<SimpleFccManager>()
        private set
    var replayEngine by CheckInitializationDelegate<ReplayEngine>()
        private set
    var freewayApi by CheckInitializationDelegate<FreewayApi>()
        private set
    var fccFileUpdater by CheckInitializationDelegate<FccFileUpdater>()
        private set

    companion object {
        private val lock = Any()
        private var instance: SingletonFccFactory? = null

        /**
         * Later calls return the first instance, and the context and logger they pass are ignored.
         */
        fun get(context: Context, logger: Logger): SingletonFccFactory {
            synchronized(lock) {
                if (instance == null) {
                    instance = SingletonFccFactory(context.applicationContext, logger)
                }
                return instance!!
            }
        }
    }

    /**
     * Volatile so the delegates' check sees the flag set by init() on another thread without
     * taking the lock.
     */
    @Volatile
    private var initialized = false

    @Throws(IllegalStateException::class)
    fun init() {
        synchronized(lock) {
            // The flag is set only after the objects are built, so a second caller waits for the
            // first to finish.
            if (initialized) return

        // Built in dependency order: store-and-forward first, then the API over it, then the
        // replay engine and kernel that both use that API.
        val storeAndForward = StoreAndForwardFactory.create(
            appContext,
            configManager.offlineConfig.get()
        )
        val api = FreewayApiFactory.create(
            storeAndForward,
            35000,
            false
        )
        freewayApi = api

        replayEngine = ReplayEngineFactory.create(appContext, api)

        val laneManager = SimpleLaneManager(1)
        FccKernel(appContext, api, laneManager).also { k ->
            k.logger = logger
            // These configs must be present; a null value throws here and leaves the factory
            // uninitialized.
            k.receiptConfig = configManager.receiptConfig.get()!!
            k.generalConfig = configManager.fccGeneralConfig.get()!!
            k.binMap = configManager.binMapConfig.get()!!
            // Unlike the three configs above, a null DCC bin checker config is passed through to
            // the kernel.
            k.dccBinChecker = configManager.dccBinCheckerConfig.get()

            // The updater shares the same kernel and API as simpleFccManager, and both are
            // assigned before initialized becomes true.
            fccFileUpdater = FccFileUpdater(logger, configManager, k, api)

            // Passing true turns on progress display, so the manager records each lane's latest
            // progress message.
            simpleFccManager = SimpleFccManager(k, true)
        }
        // If any step above throws, initialized stays false and a later init() rebuilds
        // everything; properties assigned before the failure stay stored but cannot be read.
        initialized = true
        }
    }

    /**
     * Inner so it can read the outer initialized flag; each delegated property gets its own
     * instance.
     */
    inner class CheckInitializationDelegate<T : Any> {
        /**
         * Reading before init() has finished throws IllegalStateException.
         */
        private lateinit var value: T

        operator fun getValue(thisRef: Any, property: KProperty<*>): T {
            // The flag, not the lateinit value, gates reads, so a value set during a failed init()
            // still cannot be read.
            check(initialized) {
                "Must call init() on FccFactory before accessing properties!"
            }
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, newV: T) {
            value = newV
        }
    }
}
