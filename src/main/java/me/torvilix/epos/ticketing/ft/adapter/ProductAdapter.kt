/*
 * Lists the products of FTManager.currentEvent as single text cells, each showing the currency
 * symbol, price and name and set to 100 pixels tall. Tapping a cell passes that product to
 * FTManager.addProduct. currentEvent must be set before this adapter is counted or bound.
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

class ProductAdapter constructor(private val context: Context):
        RecyclerView.Adapter<ProductAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {

        val view = View.inflate(context, R.layout.view_ft_product, null)
        return MyHolder(view)

    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val d = FTManager.currentEvent.product.get(position)
        // The price is printed as stored, while the ticket lines pass the price through the
        // currency formatter.
        holder.tvName.text = "%s %s\n%s"
                .format(ePOSApplication.currency.symbol, d.price, d.product_name)
        holder.tvName.layoutParams.height = 100
        holder.tvName.setOnClickListener {
            FTManager.addProduct(d)
        }
    }

    override fun getItemCount(): Int {
        return FTManager.currentEvent.product.size
    }

    class MyHolder constructor(itemView: View): RecyclerView.ViewHolder(itemView){
        val tvName = itemView.findViewById<TextView>(R.id.tvName)!!
    }

}
