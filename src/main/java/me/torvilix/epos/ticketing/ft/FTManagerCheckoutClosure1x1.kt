package me.torvilix.epos.ticketing.ft

import kotlinx.coroutines.CoroutineScope

import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ui.activity.BaseActivity
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent

import org.greenrobot.eventbus.EventBus

/**
 * Finishes the checkout on the UI side: hides the progress, closes the screen and refreshes the order UI.
 */
internal class FTManagerCheckoutClosure1x1 : suspend (CoroutineScope) -> Unit {

    /**
     * Runs on the main thread because checkout launches it with Dispatchers.Main, which the view
     * calls require.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = ePOSApplication.currentActivity as BaseActivity
        activity.hideProgress()
        // The event is posted after the screen closes so that the order screen underneath
        // refreshes.
        ePOSApplication.currentActivity.finish()
        EventBus.getDefault().post(OrderUIUpdateEvent())
    }
}
