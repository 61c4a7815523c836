/*
 * Runs FTManager.testRun in the calling coroutine. Then, only if FTManager.base is non-null, it
 * switches to the main thread to hide the current activity's progress indicator and start
 * FTActivity.
 */
package me.torvilix.epos.ticketing.ft

import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.torvilix.epos.ePOSApplication

// Runs the test request and opens the FT screen once data is loaded.
internal class FTManagerTestClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        FTManager.testRun()
        // When base is still null, the progress indicator stays shown and no screen is opened.
        if(FTManager!!.base!=null) {
            withContext(Dispatchers.Main) {
                val intent = Intent(ePOSApplication.currentActivity, FTActivity::class.java)
                ePOSApplication.currentActivity.hideProgress()
                ePOSApplication.currentActivity.startActivity(intent)
            }
        }
    }
}
