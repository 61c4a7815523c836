/*
 * Connects the EPOS app to the Future Ticketing web API and keeps the state for its ticket-selling
 * screen. The object builds the HTTP client once and keeps one shared header map that every API
 * call sends. The same recycler view is switched between an event grid and a product grid. Order
 * tickets collect in a list until checkout. The views, adapters and currentEvent are lateinit, so
 * they must be assigned before the screen methods run.
 */
package me.torvilix.epos.ticketing.ft

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

import com.google.gson.GsonBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.torvilix.epos.data.Orderitem
import me.torvilix.epos.data.Orderticket
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ticketing.ft.adapter.EventAdapter
import me.torvilix.epos.ticketing.ft.adapter.OrderTicketAdapter
import me.torvilix.epos.ticketing.ft.adapter.ProductAdapter
import me.torvilix.epos.ticketing.ft.data.Base
import me.torvilix.epos.ticketing.ft.data.Data
import me.torvilix.epos.ticketing.ft.data.Product
import me.torvilix.epos.ui.activity.BaseActivity
import me.torvilix.epos.utils.LogUtils
import me.torvilix.epos.utils.SettingsUtils

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

object FTManager {
    const val TAG: String = "FTFTV2"
    private const val KEY = "FTTOKEN"
    private lateinit var token: String
    internal lateinit var ftAPI: FTApi
    lateinit var base: Base
    lateinit var rvOrderList: RecyclerView
    lateinit var rvEvent: RecyclerView
    lateinit var eventAdapter: EventAdapter
    lateinit var productAdapter: ProductAdapter
    private var items: List<Orderitem> = ArrayList()
    var orderTickets : MutableList<Orderticket> = ArrayList<Orderticket>()
    /**
     * Holds the Authorization header, which is written by testRun and getToken and passed to every
     * request so all calls use the same token.
     */
    internal val headers = HashMap<String, String>()
    /**
     * Runs once, the first time FTManager is accessed; connect and write time out after 20 seconds
     * and read after 30.
     */
    init {
        LogUtils.e(TAG,"init ftapi")
        val client = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        val retrofit = Retrofit.Builder()
                .baseUrl("https://external.futureticketing.ie/")
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
                .client(client)
                .build()
        ftAPI = retrofit.create(FTApi::class.java)
    }


    suspend fun testRun() {
        try {
            token = SettingsUtils.getValue(KEY)
            // The header is set even when the stored token is empty; getToken then overwrites it
            // with a fresh value.
            headers.put("Authorization", token)
            LogUtils.e(TAG, "token is ${if (token.isEmpty()) "empty" else "set"}")
            // Only an empty stored token causes a token request here; a stale token is caught by
            // the failed event request below.
            if(token.isEmpty()) {
                getToken(ftAPI)
            }
            var response = ftAPI.getEvent(headers)
            // A null response compares as not true, so it takes the same path as a failed request.
            if(response?.isSuccessful == true) {
                LogUtils.e(TAG, response.message())
            } else {
                // an unsuccessful request is taken as an expired token
                getToken(ftAPI)
                // After a token refresh this run stops without setting base, so testRun has to be
                // called again to load events.
                return
            }
            // If the body is null, the !! throws; the catch below logs it, and base stays as it
            // was.
            base = response.body()!!
            var delivery = ftAPI.getDelivery(headers)
            LogUtils.e(TAG, delivery.body().toString())
            var site = ftAPI.getSite(headers)
            LogUtils.e(TAG, site.body().toString())
        }catch(e:Exception) {
            LogUtils.e(TAG, "error $e")
        }
    }

    suspend fun getToken(ftAPI: FTApi) {
        LogUtils.e(TAG,"get tocken")
        var response = ftAPI.getToken()
        // The stored value already carries the "Bearer " prefix, so testRun can put it into the
        // header unchanged.
        token = "Bearer ${response?.body()?.token}"
        headers.put("Authorization", token)
        SettingsUtils.setValue(KEY, token)
    }

    fun test() {
        // The cast throws if the current activity is not a BaseActivity.
        var activity = ePOSApplication.currentActivity as BaseActivity
        activity.showProgress()
        // the test closure runs testRun and opens the FT screen on the main thread (nothing started it)
        CoroutineScope(Dispatchers.IO).launch(block = FTManagerTestClosure())
    }

    lateinit var currentEvent : Data

    lateinit var orderTicketAdapter : OrderTicketAdapter
    fun showProduct() {
        rvEvent.adapter = productAdapter
        // Products are laid out four per row, and goHome lays out events three per row.
        rvEvent.layoutManager = GridLayoutManager(ePOSApplication.currentActivity, 4)
        productAdapter.notifyDataSetChanged()
    }
    fun goHome() {
        rvEvent.adapter = eventAdapter
        rvEvent.layoutManager = GridLayoutManager(ePOSApplication.currentActivity, 3)
        eventAdapter.notifyDataSetChanged()
    }
    lateinit var  currentProduct : Product
    /**
     * Ticket details come from currentEvent, not from the product alone, so an event must be
     * selected first; adding the same product twice creates two tickets of qty 1 each.
     */
    fun addProduct(product: Product) {
        val orderTicket = Orderticket()
        orderTicket.qty=1
        orderTicket.setProduct(currentEvent, product)
        orderTicket.order = ePOSApplication.getCurrentOrder()
        orderTickets.add(orderTicket)
        orderTicketAdapter.notifyDataSetChanged()
    }

    fun checkout() {
        var activity = ePOSApplication.currentActivity as BaseActivity
        activity.showProgress()
        // the checkout closure posts the tickets, then finishes on the main thread (nothing started it)
        CoroutineScope(Dispatchers.IO).launch(block = FTManagerCheckoutClosure())

    }
}
