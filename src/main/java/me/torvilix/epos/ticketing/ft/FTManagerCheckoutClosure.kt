package me.torvilix.epos.ticketing.ft

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ticketing.ft.data.Order
import me.torvilix.epos.ticketing.ft.data.addPost
import me.torvilix.epos.ticketing.ft.data.user_order_detail
import me.torvilix.epos.utils.LogUtils

// Posts the pending tickets to the FT service, then continues on the main thread.
internal class FTManagerCheckoutClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val o = ePOSApplication.currentOrder
        val ots = FTManager.orderTickets.map {
            user_order_detail(
                it.eventID.toLong().toInt(),
                it.productID.toLong().toInt(),
                ePOSApplication.currency.df.format(it.price.toDouble()),
                it.qty.toInt()
            )
        }
        // The numeric fields and the "826" string are sent exactly as given here; only the ticket
        // lines vary per checkout.
        val order_struct = listOf(Order(0, 2, 1, 1, 23, "826", ots))
        val body = addPost(order_struct)
        LogUtils.e("FTFTV2", "to post "+Gson().toJson(body))
        // A failed post is only logged; checkout still goes on to the main-thread step below.
        try {
            val r = FTManager.ftAPI.prePost(FTManager.headers, body)
            LogUtils.e("FTFTV2", "post result "+r.body())
            // Only tickets that the service took are moved onto the current order; refused or
            // unsent ones stay pending for the next ticket screen.
            if (r.isSuccessful) {
                o.ordertickets.addAll(FTManager.orderTickets)
                FTManager.orderTickets.clear()
            }
        } catch (e: Exception) {
            LogUtils.e("FTFTV2", e.toString())
        }
        // The follow-up work runs on the main thread because it may touch the UI.
        withContext(Dispatchers.Main, FTManagerCheckoutClosure1x1())
    }
}
