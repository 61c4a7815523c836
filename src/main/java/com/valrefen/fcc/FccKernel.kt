/*
 * Coordinates payment-terminal lanes for an Android app. It attaches device drivers through the
 * lane manager and keeps one FccLaneExecutor per lane ID in laneExecutorArray. Public operations
 * such as transactions, PAL updates, display, signature and print requests are forwarded to that
 * executor, and do nothing or return null when the lane has no executor yet. Attaching and removal
 * run through FccKernelSetUpConnListenerClosure, which may first wait for the device to boot or
 * resume an interrupted PAL update before calling laneAttached. Device-management (AMA) reporting
 * is set up lazily, keeps working when the AMA library is absent, and sends its events on a
 * background executor.
 */
package com.valrefen.fcc

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.SparseArray
import com.valrefen.binmap.BinMap
import com.valrefen.fcc.pal.engine.PalManifestResult
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse
import com.valrefen.fcc.pal.parser.PalManifestVariantAndVersion
import com.valrefen.fcc.printer.PrinterCallback
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.fcc.sigcap.SigCapCallback
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.network.ama.AmaApiFactory
import com.valrefen.network.ama.AmaApiUtils
import com.valrefen.network.ama.AmaManagerFactory
import com.valrefen.network.ama.interfaces.AmaApi
import com.valrefen.network.ama.interfaces.AmaManager
import com.valrefen.network.ama.models.CommandParameters
import com.valrefen.network.ama.models.DeviceConfigFlags
import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.EcosystemEventMessage
import com.valrefen.network.ama.models.EventData
import com.valrefen.network.ama.models.KeyValue
import com.valrefen.network.freeway.FreewayConfig
import com.valrefen.network.freeway.ScrubbingSerializer
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.poilib.AbstractLaneManager
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.LaneConnectionListener
import com.valrefen.poilib.LaneStatusListener
import com.valrefen.poilib.LineDisplayRequest
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.SigCapRequest
import com.valrefen.poilib.dcc.DccBinChecker
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import java.io.IOException
import java.math.BigDecimal
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Bootup wait in milliseconds that onLaneAttached uses when stored PAL manifests are pending and
 * attachLane gave no timeout; 100_000 ms is 100 seconds.
 */
internal const val DEFAULT_PAL_TIMEOUT_MILLIS = 100_000

const val AMA_AFCC_NAME = "AFCC"

/**
 * Constructing the kernel installs its connection and status listeners on laneManager and attempts
 * AMA setup without a URL. logsDirName and daysToKeepLogs only take effect once the logger
 * property is assigned. useAmaSharedCredentials makes setupAma require the storage permissions it
 * checks.
 */
class FccKernel(
    context: Context,
    internal val api: FreewayApi,
    internal val laneManager: AbstractLaneManager<Int>,
    private val logsDirName: String = "logs",
    private val daysToKeepLogs: Int = 5,
    private val useAmaSharedCredentials: Boolean = false
) {
    companion object {
        /**
         * The same permission list that missingPermissions checks against, so callers can request
         * these before relying on shared AMA credentials.
         */
        val REQUIRED_PERMISSIONS: Array<String> = AmaApiUtils.AMA_REQUIRED_PERMISSIONS;

        /**
         * When using useAmaSharedCredentials this intent can be used to automatically take users to the action screen to accept the required
         * external file read/write permissions on Android 30+.
         */
        fun getManageAllFilesPermissionIntent(context: Context): Intent? {
            return AmaApiUtils.getManageAllFilesPermissionIntent(context)
        }

        /**
         * Checks the locally registered REQUIRED_PERMISSIONS and determines which ones are missing from the Application Context.
         *
         * @return A set of permission strings which have not been granted for this app.
         */
        fun missingPermissions(context: Context): Set<String> {
            return AmaApiUtils.missingPermissions(context)
        }
    }

    /**
     * Only the application context is retained; every file path, AMA call and PAL operation below
     * uses it.
     */
    internal val appContext = context.applicationContext

    /**
     * Shared pool for lane executors and AMA event submission, with one core thread and at most 8;
     * extra threads are dropped after 5 idle minutes. A SynchronousQueue holds no tasks, so a
     * ninth concurrent submission is rejected by the default policy rather than queued.
     */
    internal var executorService: ThreadPoolExecutor = ThreadPoolExecutor(
        1, 8, 5, TimeUnit.MINUTES, SynchronousQueue()
    )
    /**
     * Single-thread scheduler handed only to the initial RollingLog; the logger setter creates a
     * separate one for its replacement log.
     */
    private val scheduledExecutorService: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    /**
     * Maps a lane ID to its executor. An entry appears only once laneAttached or the PAL reboot
     * path runs, so a lane can be known to laneManager and still be absent here while it boots.
     */
    internal val laneExecutorArray = SparseArray<FccLaneExecutor>()

    internal val scrubbingSerializer: ScrubbingSerializer = ScrubbingSerializer.getInstance()

    /**
     * The initial log writes under filesDir with RollingLog's own defaults; logsDirName and
     * daysToKeepLogs are applied only when logger is assigned.
     */
    internal var rollingLog: RollingLog = RollingLog(scheduledExecutorService, appContext.filesDir.path, LogShim(null))

    /**
     * This one holder instance is passed to every FccLaneExecutor created in onLaneAttached; the
     * config property setters below write into it rather than into the kernel.
     */
    internal var configHolder: FccConfigHolder = FccConfigHolder(appContext)

    /**
     * A {@link LaneConnectionListener} the caller of this kernel can specify in order to
     * receive updates when lanes attach or detach.
     */
    var laneConnListener: LaneConnectionListener<Int>? = null

    var binMap: BinMap
        get() {
            return configHolder.binMap
        }
        set(binMap) {
            configHolder.binMap = binMap
            rollingLog.d("BinMap has been updated in FccKernel")
        }

    var receiptConfig: ReceiptConfig
        get() {
            return configHolder.receiptConfig
        }
        set(receiptConfig) {
            configHolder.receiptConfig = receiptConfig
            rollingLog.d("ReceiptConfig has been updated in FccKernel")
        }

    var generalConfig: FccGeneralConfig
        get() {
            return configHolder.generalConfig
        }
        set(generalConfig) {
            configHolder.generalConfig = generalConfig
            // Assigning a general config re-runs AMA setup so a new deviceManagementUrl reaches
            // the AMA API; setupAma decides whether it only updates the URL or rebuilds the API.
            setupAma(generalConfig.deviceManagementUrl)
            rollingLog.d("FccGeneralConfig has been updated in FccKernel")
        }

    var dccBinChecker: DccBinChecker?
        get() {
            return configHolder.dccBinChecker
        }
        set(dccBinChecker) {
            configHolder.dccBinChecker = dccBinChecker
            rollingLog.d("DccBinChecker has been updated in FccKernel")
        }

    var progressListener: LaneProgressListener? = null
        set(value) {
            field = value
            // The holder gets a wrapper, not the listener itself. The wrapper reads the kernel's
            // current progressListener on every call, so assigning null later stops delivery and a
            // new value is picked up without registering again.
            this.configHolder.progressListener = (object : LaneProgressListener {
                override fun onProgress(laneId: Int, message: PoiDeviceProgressMessage) {
                    progressListener?.let {
                        rollingLog.d("Progress: ${message.name}")
                        it.onProgress(laneId, message)
                    }
                }
            })
            rollingLog.d("LaneProgressListener has been updated in FccKernel")
        }

    @Suppress("unused")
    var freewayConfig: FreewayConfig? = null

    /**
     * Assigning wraps the value in LogShim and replaces rollingLog with a new RollingLog that uses
     * logsDirName and daysToKeepLogs. The Freeway and AMA APIs are then pointed at it, but
     * setLogger is not called again on drivers or lane executors that already received the
     * previous rollingLog.
     */
    var logger: Logger = LogShim(null)
        set(value) {
            field = LogShim(value)
            val scheduledExecutorService: ScheduledExecutorService =
                Executors.newSingleThreadScheduledExecutor()
            rollingLog = RollingLog(
                scheduledExecutorService, appContext.filesDir.path, logger, logsDirName, daysToKeepLogs
            )
            api.setLogger(rollingLog)
            this.amaApi?.setLogger(rollingLog)
        }

    /**
     * @return A set of all attached lanes with their IDs and drivers.
     */
    val lanes: HashSet<FccLane>
        get() {
            // Built fresh on every read from laneManager's enumeration, so the result is a
            // snapshot; when enumerateAllLanes returns null the set is empty.
            val lanes = HashSet<FccLane>()
            laneManager.enumerateAllLanes()?.let {
                for (lane in it.entries)
                    lanes.add(FccLane(lane.key, lane.value))
            }
            return lanes
        }

    /**
     * One-shot bootup timeout that onLaneRemoved sets from a pending PAL manifest; palBootup reads
     * and clears it, so it applies only to the next PAL bootup.
     */
    internal var nextLaneBootupTimeout: Int? = null

    /**
     * Per-driver timeouts stored by attachLane and removed by onLaneAttached. A driver attached
     * without a timeout has no entry, so it attaches without a bootup wait unless PAL manifests
     * are pending.
     */
    internal val laneBootupTimeouts = HashMap<PoiDeviceDriver, Int>()

    /**
     * The lane that getAmaDeviceInfo locks: the most recently opened lane, or 0 when onLaneOpened
     * receives null.
     */
    internal var defaultLaneForAMA: Int = 0

    /**
     * Wraps the per-lane listeners added through addLaneStatusListener. The inner listener only
     * reacts to a lane opening, by recording the AMA default lane and reporting a DeviceAttach
     * event for that lane's driver.
     */
    internal val kernelLaneStatusListener =
        KernelLaneStatusListener(object : LaneStatusListener<Int> {
            override fun onLaneOpened(laneId: Int?) {
                defaultLaneForAMA = laneId ?: 0

                val driver: PoiDeviceDriver = laneManager.getLane(laneId)
                deviceAttachEvent(driver)
            }

            override fun onLaneClosed(laneId: Int?) {}
        })

    /**
     * These are declared above the init block, which matters because Kotlin runs property
     * initializers and init blocks in source order; a null initializer placed below init would
     * overwrite what setupAma(null) assigns there.
     */
    internal var amaManager: AmaManager? = null
    private var amaApi: AmaApi? = null
    /**
     * Set by the AMA event runnable once it has sent ServiceStart, so that event goes out only
     * once per kernel instance.
     */
    internal var amaServiceStartSent = false

    /**
     * Installs the connection listener that creates and tears down lane executors, points the
     * Freeway API at rollingLog and registers the status listener. AMA starts without a URL until
     * generalConfig supplies one.
     */
    init {
        setUpConnListener()

        api.setLogger(this.rollingLog)
        laneManager.setLaneStatusListener(kernelLaneStatusListener)

        // Set up AMA without a device management URL
        setupAma(null)
    }

    private fun setUpConnListener() {
        laneManager.setConnListener(FccKernelSetUpConnListenerClosure(this))
    }

    /**
     * Waits for the device to boot, then lets FccKernelPalBootupClosure decide whether a stored
     * PAL update resumes. A pending nextLaneBootupTimeout takes priority over the passed timeout
     * and is cleared. For example, a stored manifest timeout of 300 gives 300000 ms even when
     * attachLane asked for 60000.
     */
    internal fun palBootup(laneId: Int, laneExecutor: FccLaneExecutor, driver: PoiDeviceDriver, timeout: Int) {
        val pending = nextLaneBootupTimeout
        val palBootupListener = FccKernelPalBootupClosure(this, driver, laneExecutor, laneId)
        val bootupTimeout = pending ?: timeout
        nextLaneBootupTimeout = null
        bootupListener(laneId, bootupTimeout, palBootupListener)
    }

    /**
     * Call this to set pending PalUpdateCallbacks for all PAL updates received on a driver as it is being attached.
     * This method only applies to integrated devices.
     */
    fun setPendingPalCallbackForDriver(driver: PoiDeviceDriver, callbacks: PalUpdateCallbacks) {
        // Preconditions: the driver must be ALWAYS_CONNECTED and no lane executor may exist yet,
        // or IllegalStateException is thrown. The callbacks go to the kernel-wide
        // pendingPalCallbacks, which the PAL bootup closure uses when no callbacks were saved for
        // the device's serial.
        if (driver.underlyingDevice.properties.connectionType != PoiDeviceConnectionType.ALWAYS_CONNECTED)
            throw IllegalStateException(
                "Only integrated devices should set Pending PAL callbacks " +
                        "at the kernel."
            )

        if (this.laneExecutorArray.size() > 0)
            throw IllegalStateException(
                "Pending PAL callbacks should be set before the lane is attached."
            )
        pendingPalCallbacks = callbacks
    }

    /**
     * Keyed by device serial number. onLaneRemoved fills it from the removed executor, and
     * FccKernelPalBootupClosure consumes each entry with remove once the device is back.
     */
    internal var pendingPalCallbacksForDriver = HashMap<String, PalUpdateCallbacks>()

    /**
     * Also keyed by serial; the PAL bootup closure treats a missing entry as true.
     */
    internal var shouldOpenAfterReboot = HashMap<String, Boolean>()

    /**
     * Returns whatever ID laneManager.attachLane assigns. No executor is created here:
     * onLaneAttached builds it, possibly after a bootup wait, so operations on the new ID return
     * null until laneAttached has run.
     */
    fun attachLane(driver: PoiDeviceDriver, bootupTimeout: Int? = null): Int {
        // remember the bootup timeout override for this driver
        bootupTimeout?.let { laneBootupTimeouts[driver] = it }

        // The driver gets the current rollingLog and the app's files directory before the lane
        // manager sees it.
        driver.setLogger(rollingLog)
        driver.setLocalFilesDirectory(appContext.filesDir.path)
        return laneManager.attachLane(driver)
    }

    /**
     * @return The UUID of the request. null if the lane is not attached.
     */
    @Throws(FccLaneOperationFailedException::class, MalformedURLException::class)
    fun runTransaction(req: TransactionRequest, url: URL, laneID: Int, callbacks: FccCallbacks, cardReadOptions: CardReadOptions? = null): UUID? {
        val laneExecutor = laneExecutorArray.get(laneID)
        // The URL passes through UrlHelper.ensureTrailingSlash before the executor uses it, and
        // the AMA device ID of the lane's driver is passed along with the request.
        return laneExecutor?.run(
            req, UrlHelper.ensureTrailingSlash(url),
            callbacks, getAmaDeviceId(laneManager.getLane(laneID)), cardReadOptions
        )
    }

    /**
     * @return The UUID of the request. null if the lane is not attached.
     */
    fun runPalUpdate(palManifestFile: Uri, @Suppress("UNUSED_PARAMETER") context: Context, laneID: Int, callbacks: PalUpdateCallbacks): UUID? {
        // Overload for callers that pass a Context; the argument is ignored and appContext is used
        // instead.
        return runPalUpdate(palManifestFile, laneID, callbacks)
    }

    /**
     * @return The UUID of the request. null if the lane is not attached.
     */
    fun runPalUpdate(palManifestFile: Uri, laneID: Int, callbacks: PalUpdateCallbacks): UUID? {

        val laneExecutor = laneExecutorArray.get(laneID)
        // The caller's callbacks are wrapped so that AMA events for each manifest result are
        // reported before the caller hears of success or failure.
        return laneExecutor?.runUpdate(
            palManifestFile, laneManager, appContext,
            wrapPalUpdateCallbacksForAma(laneManager.getLane(laneID), callbacks), kernelLaneStatusListener
        )
    }

    fun runPendingAMAEvents() {
        this.amaApi?.runPendingEvents()
    }

    private fun wrapPalUpdateCallbacksForAma(driver: PoiDeviceDriver, callbacks: PalUpdateCallbacks): PalUpdateCallbacks {
        return object: PalUpdateCallbacks {
            override fun onSuccess(response: PalUpdateSuccessResponse) {
                logger.i("PAL Success")
                response.manifestResults.forEach {
                    logger.d("$it")
                }
                handleResults(response.manifestResults)
                callbacks.onSuccess(response)
            }

            override fun onFailure(response: PalUpdateFailureResponse) {
                logger.i("PAL Failure")
                response.manifestResults.forEach {
                    logger.d("$it")
                }
                handleResults(response.manifestResults, response.errorMessage())
                callbacks.onFailure(response)
            }

            /**
             * Reports nothing when the driver has no AMA device ID. Otherwise each event from
             * toAmaEvents becomes one deviceEventAma call, carrying the failure message when there
             * is one.
             */
            fun handleResults(manifestResults: List<PalManifestResult>, message: String? = null) {
                val deviceId = getAmaDeviceId(driver)
                if (deviceId != null) {
                    for (event in manifestResults.toAmaEvents(message)) {
                        deviceEventAma(deviceId, event.event, null, event.eventData, event.responseText)
                    }
                }
            }
        }
    }

    fun getManifestVersionsForLane(laneID: Int, @Suppress("UNUSED_PARAMETER") context: Context): HashMap<String, PalManifestVariantAndVersion>? {
        return getManifestVersionsForLane(laneID)
    }

    fun getManifestVersionsForLane(laneID: Int): HashMap<String, PalManifestVariantAndVersion>? {
        val laneExecutor = laneExecutorArray.get(laneID)
        return laneExecutor?.getManifestVersions()
    }

    /**
     * @return The UUID of the request. null if the lane is not attached.
     */
    @Throws(FccLaneOperationFailedException::class)
    fun readRawCardData(laneID: Int, callbacks: RawCardDataCallback, cardReadOptions: CardReadOptions? = null): UUID? {
        val laneExecutor = laneExecutorArray.get(laneID)
        return laneExecutor?.readRawCardData(callbacks, cardReadOptions)
    }

    /**
     * @return The UUID of the request. null if the lane is not attached.
     * @throws PoiLibFailureException when we fail to cancel from within the poilib.
     */
    @Throws(PoiLibFailureException::class)
    fun cancel(laneID: Int): UUID? {
        val laneExecutor = laneExecutorArray.get(laneID)
        return laneExecutor?.cancel()
    }

    fun isBusy(laneID: Int): UUID? {
        val laneExecutor = laneExecutorArray.get(laneID)
        return laneExecutor?.isBusy()
    }

    fun isOpen(laneID: Int): Boolean {
        // The inner return exits isOpen directly, and the elvis false covers a missing lane or a
        // null state. For example, no driver for the ID gives false, a CLOSED state gives false,
        // and any other state gives true.
        return laneManager.getLane(laneID)?.state?.let {
            return it != PoiDeviceState.CLOSED
        } ?: false
    }

    /**
     * Executor cleanup is not done here; FccKernelSetUpConnListenerClosure.onLaneRemoved does it.
     */
    fun removeLane(laneID: Int) {
        laneManager.getLane(laneID)?.deviceRemoved()
    }

    fun getLaneDriver(laneID: Int): PoiDeviceDriver? {
        return laneManager.getLane(laneID)
    }

    /**
     * Returns the first lane, in enumeration order, whose device name equals deviceName. A null
     * deviceName matches a device whose name is null, and a null enumeration yields null.
     */
    fun getLaneIdIfAttached(deviceName: String?): Int? {
        (laneManager.enumerateAllLanes() ?: emptyMap()).forEach { (key, value) ->
            if (value.underlyingDevice.properties.name == deviceName)
                return key
        }

        return null
    }

    @Throws(FccLaneOperationFailedException::class, PoiLibFailureException::class)
    fun updateDisplay(laneID: Int, displayRequest: FccDisplayRequest) {
        val laneExecutor = laneExecutorArray.get(laneID)
        laneExecutor?.runDisplayRequest(displayRequest)
    }

    @Throws(FccLaneOperationFailedException::class)
    fun sigCap(laneID: Int, sigCapRequest: SigCapRequest, sigCapCallback: SigCapCallback): UUID? {
        val laneExecutor = laneExecutorArray.get(laneID)
        return laneExecutor?.runSigCapRequest(
            sigCapRequest,
            sigCapCallback
        )
    }

    @Throws(FccLaneOperationFailedException::class)
    fun print(laneID: Int, receiptContent: String, printerCallback: PrinterCallback) {
        val laneExecutor = laneExecutorArray.get(laneID)
        laneExecutor?.runPrintRequest(receiptContent, printerCallback)
    }

    fun addLaneStatusListener(laneID: Int, laneStatusListener: LaneStatusListener<Int>) {
        kernelLaneStatusListener.addPosStatusListener(laneID, laneStatusListener)
    }

    fun removeLaneStatusListener(laneID: Int): LaneStatusListener<Int>? {
        return kernelLaneStatusListener.removePosStatusListener(laneID)
    }

    fun clearDeviceManagementCredentials(): Boolean {
        // Returns false both when AMA has not been set up and when clearing fails.
        return amaApi?.clearCredentials() == true
    }

    fun getAmaManager(): AmaManager? {
        return this.amaManager
    }

    /**
     * With shared credentials, setup is skipped and logged until all-files access is granted on
     * API 30 and above and no AMA permission is missing; externalFileReadWritePermissionsGranted
     * retries it later.
     */
    @SuppressLint("MissingPermission")
    private fun setupAma(deviceManagementUrl: String?) {
        try {
            if (useAmaSharedCredentials) {
                if ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    logger.e(
                        "Cannot set up AMA. Environment.isExternalStorageManager() required for " +
                                "FccKernel.useAmaSharedCredentials on Android 30+. " +
                                "FccKernel.externalFileReadWritePermissionsGranted can be called at runtime after accepting permissions."
                    )
                    return
                }
                if (AmaApiUtils.missingPermissions(appContext).isNotEmpty()) {
                    logger.e("Cannot set up AMA. Permissions: [${
                        AmaApiUtils.missingPermissions(appContext).joinToString()
                    }] required for FccKernel.useAmaSharedCredentials. " +
                            "FccKernel.externalFileReadWritePermissionsGranted can be called at runtime after accepting permissions."
                    )
                    return
                }
            }
            // An existing API with a non-null URL only has its URL changed. In every other case,
            // including an existing API with a null URL, both the API and the manager are rebuilt.
            if (amaApi != null && deviceManagementUrl != null) {
                amaApi!!.setURL(UrlHelper.ensureTrailingSlash(deviceManagementUrl))
            } else {
                val url = deviceManagementUrl?.let { UrlHelper.ensureTrailingSlash(deviceManagementUrl) }
                amaApi = AmaApiFactory.create(appContext, url, appContext.filesDir.path, "AFCC", rollingLog)
                amaManager = AmaManagerFactory.create(appContext, amaApi!!, FccCommandExecutionCallback(appContext, this, logger), rollingLog)
            }
        } catch (err: NoClassDefFoundError) {
            // NoClassDefFoundError means the AMA library is not on the runtime classpath; the
            // kernel keeps running with amaApi unchanged.
            logger.i("AMA Library is not present!")
        } catch (err: Exception) {
            logger.e("Failed to set up AMA API!", err)
        }
    }

    private fun deviceAttachEvent(driver: PoiDeviceDriver) {
        try {
            // Attach events are sent only for drivers that have an AMA device ID, with machine
            // attributes taken from getMachineData.
            getAmaDeviceId(driver)?.let {
                deviceEventAma(
                    it,
                    EcosystemEvent.DeviceAttach,
                    getMachineData(driver, logger)
                )
            }
        } catch (err: NoClassDefFoundError) {
            logger.i("AMA Library is not present, ignoring attach event!")
        }
    }

    internal fun deviceDetachEvent(deviceId: String) {
        try {
            deviceEventAma(deviceId, EcosystemEvent.DeviceDetach)
        } catch (err: NoClassDefFoundError) {
            logger.i("AMA Library is not present, ignoring detach event!")
        }
    }

    /**
     * Builds one EcosystemEventMessage per call; an empty device ID is logged and the event
     * dropped.
     */
    private fun deviceEventAma(deviceId: String, event: EcosystemEvent,
                               machineAttributes: List<KeyValue>? = null, eventData: EventData? = null, responseText: String? = null) {
        if (deviceId.isEmpty()) {
            logger.i("Device ID cannot be blank!")
            return
        }
        val message = EcosystemEventMessage(event)
        message.deviceId = deviceId
        message.machineAttributes = machineAttributes
        message.eventData = eventData
        message.responseText = responseText
        executeEcosystemEventAma(message)
    }

    /**
     * Submits an [EcosystemEventMessage] to the AMA API on the executor.
     */
    private fun executeEcosystemEventAma(message: EcosystemEventMessage) {
        // Lazy setup covers events raised before any successful setup. If setup still fails
        // because of permissions or a missing library, amaApi stays null and the event is skipped
        // without notice.
        if (amaApi == null)
            setupAma(null) // amaApi is not set up yet, set it up without a URL

        amaApi?.let {
            // The event runs on executorService, off the calling thread; activation and reporting
            // happen in FccKernelExecuteEcosystemEventAmaInlinedLetLambda1.
            executorService.submit(FccKernelExecuteEcosystemEventAmaInlinedLetLambda1(it, this, message))
        }
    }

    /**
     * Kernel-wide fallback PAL callbacks from setPendingPalCallbackForDriver; the PAL bootup
     * closure reads them but does not clear them.
     */
    internal var pendingPalCallbacks: PalUpdateCallbacks? = null

    /**
     * Runs the next transaction via SAF on the given lane.
     */
    fun runNextTransactionViaSaf(laneID: Int) {
        val laneExecutor = laneExecutorArray.get(laneID)
        laneExecutor?.runNextTransactionViaSaf()
    }

    internal fun getPalHistory() = configHolder.palHistory

    /**
     * Final step of attaching. The lane becomes reachable through laneExecutorArray before the
     * app's laneConnListener is told, so that listener can issue operations on the lane at once.
     */
    internal fun laneAttached(laneId: Int, deviceDriver: PoiDeviceDriver, laneExecutor: FccLaneExecutor) {
        laneExecutorArray.put(laneId, laneExecutor)
        laneConnListener?.onLaneAttached(laneId, deviceDriver)
    }

    /**
     * Listens on the lane until it has booted, then runs runAfterBootedFn.
     */
    internal fun bootupListener(laneID: Int, timeOutToPal: Int, runAfterBootedFn: () -> Unit) {
        // Records the start time the closure measures its timeout against, re-registers the kernel
        // status listener and installs FccKernelBootupListenerClosure for the lane. pollDevice
        // starts the sequence; the closure then reads device info and calls runAfterBootedFn when
        // DEVICE_INFO_COMPLETE arrives.
        val bootupTimestamp = System.currentTimeMillis()
        val driver = laneManager.getLane(laneID)
        laneManager.setLaneStatusListener(kernelLaneStatusListener)
        laneManager.setLaneListener(laneID, true, FccKernelBootupListenerClosure(this,
            driver, runAfterBootedFn, bootupTimestamp, timeOutToPal, laneID
        ))
        val pd = laneManager.getLane(laneID)
        pd.pollDevice()
    }

    @Throws(PoiLibFailureException::class)
    internal fun getAmaDeviceInfo(parameters: CommandParameters?, amaLockCallback: AmaLockCallback<PoiDeviceFilesData>) {
        val amaLock: AmaLock
        try {
            // If no executor exists for defaultLaneForAMA, get returns null, and the resulting
            // exception is caught here like any other locking failure and reported through
            // onFailure.
            amaLock = laneExecutorArray.get(defaultLaneForAMA).lockForAma(laneManager)
        } catch (ex: Exception) {
            amaLockCallback.onFailure("Failed to lock the lane.", ex)
            return
        }
        // The lock is released in the finally block after any event this listener handles.
        // Exceptions thrown by the callbacks are only logged.
        amaLock.setEventListener(PoiEventListener { event ->
            try {
                when (event.type) {
                    PoiEventType.REQUEST_COMPLETE -> {
                        val completeEvent = event as RequestCompletePoiEvent
                        if (completeEvent.resultType == RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO) {
                            val filesData = completeEvent.getData<Any>() as PoiDeviceFilesData
                            for (file in filesData.files)
                                // Size is logged in whole units of 1000 bytes, so 2500 bytes logs
                                // as 2kb and null contents log as 0kb.
                                logger.d("AMA File: ${file.filename} ${file.hash} ${(file.contents?.size
                                    ?: 0) / 1000}kb")
                            amaLockCallback.onSuccess(filesData)
                        } else {
                            amaLockCallback.onFailure("AMA unexpected RequestComplete event: ${completeEvent.resultType}")
                        }
                    }
                    PoiEventType.REQUEST_FAILED -> {
                        logger.e("AMA operation failed.", (event as? ErrorPoiEvent)?.exception)
                        amaLockCallback.onFailure("AMA operation failed.", (event as? ErrorPoiEvent)?.exception)
                    }
                    PoiEventType.INFORMATIONAL -> {
                        logger.i("Got info message: ${(event as? InformationalPoiEvent)?.message}")
                    }
                    else -> {
                        amaLockCallback.onFailure("AMA unexpected event: ${event.type}")
                    }
                }
            } catch (ex: Exception) {
                logger.e("AMA Operation failed.", ex)
            } finally {
                amaLock.unlock()
            }
        })
        // LinkedHashSet keeps wildcards in the order the flags are processed and drops duplicates,
        // so a caller wildcard already in CONFIG_WILDCARDS is sent once. The LOG flag adds no
        // wildcard; it only sets requestLogs.
        val wildcards = LinkedHashSet<String>()
        var requestLogs = false
        if (parameters != null) {
            if (parameters.getDeviceConfigLogFlags() != null) {
                for (flags in parameters.getDeviceConfigLogFlags()!!) {
                    when (flags) {
                        DeviceConfigFlags.CONFIG -> wildcards.addAll(CONFIG_WILDCARDS)
                        DeviceConfigFlags.NON_CONFIG -> wildcards.addAll(NON_CONFIG_WILDCARDS)
                        DeviceConfigFlags.IMAGE -> wildcards.addAll(IMAGE_WILDCARDS)
                        DeviceConfigFlags.OTHER -> wildcards.addAll(OTHER_WILDCARDS)
                        DeviceConfigFlags.LOG -> requestLogs = true
                        else -> {}
                    }
                }
            }
            if (parameters.wildcards != null) {
                wildcards.addAll(parameters.wildcards!!)
            }
        }
        val request = PoiDeviceFilesRequest(wildcards, requestLogs)
        // The request goes to the locked lane's driver, and its result arrives later through the
        // listener set above.
        amaLock.driver.getPoiDeviceFiles(request)
    }

    /**
     * A null-safe chain plus an NPE catch, so any missing link yields null instead of throwing.
     */
    internal fun getDeviceName(driver: PoiDeviceDriver?): String? {
        val name: String?
        name = try {
            driver?.underlyingDevice?.properties?.name
        } catch (_: NullPointerException) {
            null
        }
        return name
    }

    /**
     * The serial number read here is the device ID that keys pending PAL callbacks and reopen
     * flags in the kernel's maps.
     */
    internal fun getDeviceId(driver: PoiDeviceDriver?): String? {
        val deviceId: String?
        deviceId = try {
            driver?.underlyingDevice?.properties?.serialNumber
        } catch (_: NullPointerException) {
            null
        }
        return deviceId
    }

    /**
     * Send a line display request to the PinPad
     */
    @Throws(PoiLibFailureException::class)
    fun lineDisplay(laneId: Int, request: LineDisplayRequest) {
        laneExecutorArray.get(laneId)?.runLineDisplayRequest(request)
    }

    @Throws(PoiLibFailureException::class)
    fun continuePayment(laneId: Int, withAmount: BigDecimal) {
        laneExecutorArray.get(laneId)?.runContinuePayment(withAmount)
    }

    @Throws(IOException::class)
    fun externalFileReadWritePermissionsGranted() {
        // Copied to a local so the smart cast holds. Without an API, setup is retried with the
        // configured deviceManagementUrl, since permissions may have been granted by now.
        val amaApi = this.amaApi
        if (amaApi != null) {
            amaApi.externalFileReadWritePermissionsGranted()
        } else {
            setupAma(generalConfig.deviceManagementUrl)
        }
    }
}
