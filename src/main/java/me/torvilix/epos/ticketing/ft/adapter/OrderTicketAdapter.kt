/*
 * Lists FTManager's pending order tickets, one row each, followed by one extra TOTAL row.
 * getItemCount reports one more row than there are tickets, and onBindViewHolder treats that last
 * position as the summary row, filled from getTotal and formatted with the app currency. The
 * adapter keeps no copy of the list, so each bind reads FTManager.orderTickets as it is at that
 * moment.
 */
package me.torvilix.epos.ticketing.ft.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import me.torvilix.epos.R
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ticketing.ft.FTManager

class OrderTicketAdapter(private val context: Context):
        RecyclerView.Adapter<OrderTicketAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {

        val view = View.inflate(context, R.layout.view_ft_ticket_line, null)
        return MyHolder(view)

    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // The position equal to the ticket count is the trailing summary row; with no tickets it
        // is position 0 and shows a quantity of 0 and a zero total.
        if(position==FTManager.orderTickets.size){
            holder.tvName.setText("")
            holder.tvEventName.setText("TOTAL")
            val total = getTotal()
            holder.tvPrice.setText("%s %s"
                    .format(ePOSApplication.currency.symbol,
                            ePOSApplication.currency.df.format(total.second)))
            holder.tvQty.setText(total.first.toString())
        }else {
            val ot = FTManager.orderTickets.get(position)
            holder.tvName.text = ot.productName
            holder.tvEventName.text = ot.eventName
            holder.tvPrice.setText("%s %s".format(ePOSApplication.currency.symbol
                    ,  ePOSApplication.currency.df.format(ot.price.toDouble())))
            holder.tvQty.setText(ot.qty.toInt().toString())
        }
    }

    /**
     * Returns the summed quantity and the sum of qty times price, with qty truncated to Int; for
     * example, tickets of 2 at 5.00 and 1 at 3.50 give (3, 13.5).
     */
    fun getTotal():Pair<Int, Double>{
        var qty = 0
        var total:Double = 0.0
        for(ot in FTManager.orderTickets){
            qty+=ot.qty.toInt()
            total += (ot.qty.toInt()*ot.price.toDouble())
        }
        return Pair(qty, total)
    }

    override fun getItemCount(): Int {
        return FTManager.orderTickets.size+1
    }
    class MyHolder constructor(itemView: View): RecyclerView.ViewHolder(itemView){
        val tvName = itemView.findViewById<TextView>(R.id.tvProductName)!!
        val tvPrice = itemView.findViewById<TextView>(R.id.tvProductPrice)!!
        val tvEventName = itemView.findViewById<TextView>(R.id.tvEventName)!!
        val tvQty = itemView.findViewById<TextView>(R.id.tvQty)!!
    }

}
