/*
 * Runs the kernel end to end under Robolectric. openLane gets the singleton factory, attaches an
 * emulated device to lane 0 and waits until the lane reports open. Each test then checks the lane
 * or drives a PAL update on it. The lane listener records every connection status in a shared
 * queue and answers a connected but not open status by opening the lane. waitFor pumps the main
 * looper while polling, because callbacks posted there run only when the test idles it.
 */
package com.valrefen.fcc

import android.net.Uri
import android.os.Looper
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse
import com.valrefen.fcc.simple.CombinedPoiDeviceConnectionStatus
import com.valrefen.fcc.simple.FccCompositeLaneListener
import com.valrefen.fcc.simple.FccSingleLaneManager
import com.valrefen.fcc.simple.SingletonFccFactory
import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.emulated.EmulatedDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The kernel jobs as the app joins them (SingletonFccFactory, SimpleFccManager, lane 0), on poilib's
 * emulated device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app start (ePOSApplication) is another part
class FccKernelJobsTest {

    /**
     * Prints each message to standard output with its level, so a failing run shows the kernel's
     * own log.
     */
    private val logger = object : Logger(LogLevel.DEBUG) {
        override fun printLog(logLevel: LogLevel, message: String) = println("[fcc] $logLevel $message")
    }

    /**
     * Filled from the listener and read by the test, hence a thread-safe queue. It keeps every
     * status in order, so a test can find one that has since been replaced.
     */
    private val statuses = LinkedBlockingQueue<CombinedPoiDeviceConnectionStatus>()

    /** Boots the kernel, attaches the emulated device and opens its lane as the app's listener does. */
    private fun openLane(): FccSingleLaneManager {
        val factory = SingletonFccFactory.get(RuntimeEnvironment.getApplication(), logger)
        factory.init()
        val manager = factory.simpleFccManager
        val lane = manager.getSingleLaneManager(0)
        // The listener is set before attachLane, so the first status the attach produces is
        // already seen.
        lane.setListener(object : FccCompositeLaneListener {
            override fun onConnectionStatusChanged(connectionStatus: CombinedPoiDeviceConnectionStatus) {
                statuses.add(connectionStatus)
                // Opening only when connected and not yet open keeps the driver from being asked
                // again once the lane is open; a later status with open set falls through this
                // branch.
                if (connectionStatus.connected && !connectionStatus.open) lane.driver?.openLane()
            }
            override fun onProgressMessageChanged(poiDeviceProgressMessage: PoiDeviceProgressMessage?) {}
            override fun onCurrentTransactionChanged(transactionUuid: UUID?) {}
        })
        manager.attachLane(EmulatedDevice())
        // Returns only once isOpen holds; otherwise waitFor fails the test after its deadline.
        waitFor { lane.isOpen }
        return lane
    }

    private fun waitFor(condition: () -> Boolean) {
        // A 15-second deadline; on timeout the loop ends and the assertion below fails instead of
        // hanging.
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            // Idling runs whatever has been posted to the main looper so far, and the sleep gives
            // the driver's own threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue("condition reached in time", condition())
    }

    @Test
    fun kernelBootsAndConnectsALane() {
        val lane = openLane()
        assertTrue(lane.hasDeviceAttached())
        assertTrue(statuses.contains(CombinedPoiDeviceConnectionStatus.LaneOpen))
        assertEquals("Emulated Device", lane.driver!!.underlyingDevice.properties.name)
    }

    @Test
    fun palPackageIsParsedVerifiedAndApplied() {
        val results = LinkedBlockingQueue<Any>()
        // The call returns a non-null value at once; the update's outcome arrives later through
        // the callbacks.
        assertNotNull(runPalUpdate("1.0", results))
        waitFor { results.isNotEmpty() }
        // The cast fails the test if the first result is a failure response.
        val response = results.poll() as PalUpdateSuccessResponse
        val result = response.manifestResults.single()
        assertTrue(result.manifestInstalled)
        // Name and version come from the manifest.dat that runPalUpdate writes.
        assertEquals("EmvTables", result.manifestName)
        assertEquals("1.2.0.0", result.manifestVersion)
    }

    @Test
    fun palPackageFailingVerificationIsReportedOnceAsFailed() {
        val results = LinkedBlockingQueue<Any>()
        runPalUpdate("2.0", results) // the device has 1.0
        waitFor { results.isNotEmpty() }
        // After the first result, the test keeps pumping for one more second. A second completion,
        // if one were raised, would then land in the queue before the isEmpty check.
        val end = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(results.poll() is PalUpdateFailureResponse)
        assertTrue("completion reported once", results.isEmpty())
    }

    /** a PAL package for the emulated device whose verify.dat asks for [verifyVersion], run on an open lane; its results go to [results] */
    private fun runPalUpdate(verifyVersion: String, results: LinkedBlockingQueue<Any>): Any? {
        val lane = openLane()
        // Written to the app's cache directory; each call overwrites the same file.
        val zip = File(RuntimeEnvironment.getApplication().cacheDir, "update.zip")
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            out.putNextEntry(ZipEntry("manifest.dat"))
            // Two headers and a description, then ENDHEADER, then the commands: a NOP for the
            // EMULATED driver and APPLY.
            out.write("NAME=EmvTables\nVERSION=1.2.0.0\nDESCRIPTION=test tables\nENDHEADER\nNOP -driver=EMULATED\nAPPLY\n".toByteArray())
            out.putNextEntry(ZipEntry("verify.dat"))
            // verify.dat names the same manifest and version; only the verifyversion line differs
            // between the passing and the failing test.
            out.write("NAME=EmvTables\nVERSION=1.2.0.0\nverifyversion $verifyVersion\n".toByteArray())
        }
        return lane.runPalUpdate(Uri.fromFile(zip), object : PalUpdateCallbacks {
            override fun onSuccess(response: PalUpdateSuccessResponse) { results.add(response) }
            override fun onFailure(response: PalUpdateFailureResponse) { results.add(response) }
        })
    }
}
