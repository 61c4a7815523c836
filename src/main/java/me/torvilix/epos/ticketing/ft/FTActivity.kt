/*
 * Builds the ticketing screen and hands its two lists and three adapters to FTManager, which keeps
 * them as shared state and drives them afterwards. The event grid starts on the event adapter fed
 * from FTManager.base, and the home and checkout buttons call back into FTManager.
 */
package me.torvilix.epos.ticketing.ft

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import me.torvilix.epos.R
import me.torvilix.epos.ticketing.ft.adapter.EventAdapter
import me.torvilix.epos.ticketing.ft.adapter.OrderTicketAdapter
import me.torvilix.epos.ticketing.ft.adapter.ProductAdapter
import me.torvilix.epos.ui.activity.BaseActivity

/**
 * The Future Ticketing screen: the events (then an event's products) on the left, the tickets of
 * the current order on the right, with home and checkout buttons.
 */
class FTActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ft)
        // These lookups must follow setContentView; the !! throws here if the layout lacks either
        // id, rather than later inside FTManager.
        FTManager.rvEvent = findViewById<RecyclerView>(R.id.rvEvent)!!
        FTManager.rvOrderList = findViewById<RecyclerView>(R.id.rvOrderList)!!
        FTManager.eventAdapter = EventAdapter(this, FTManager.base)
        FTManager.productAdapter = ProductAdapter(this)
        FTManager.orderTicketAdapter = OrderTicketAdapter(this)
        FTManager.rvOrderList.layoutManager = LinearLayoutManager(this)
        FTManager.rvOrderList.adapter = FTManager.orderTicketAdapter
        // Events show in a three-column grid; productAdapter is built above but not attached here.
        FTManager.rvEvent.layoutManager = GridLayoutManager(this, 3)
        FTManager.rvEvent.adapter = FTManager.eventAdapter
        findViewById<Button>(R.id.ftHome)!!.setOnClickListener { FTManager.goHome() }
        findViewById<Button>(R.id.ftCheckout)!!.setOnClickListener { FTManager.checkout() }
    }
}
