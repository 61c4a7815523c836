/*
 * Shows each entry of a Base's data list as a card with its name and an image that Glide loads
 * from img_path. Tapping the name or the image stores that entry as FTManager.currentEvent and
 * asks FTManager to show products, so the product list follows whichever event was tapped last.
 */
package me.torvilix.epos.ticketing.ft.adapter

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import me.torvilix.epos.R
import me.torvilix.epos.ticketing.ft.FTManager
import me.torvilix.epos.ticketing.ft.data.Base
import me.torvilix.epos.ticketing.ft.data.Data
import me.torvilix.epos.utils.LogUtils

class EventAdapter constructor(private val context: Context, private val base: Base):
        RecyclerView.Adapter<EventAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {

        val view = View.inflate(context, R.layout.view_ft_event, null)
        return MyHolder(view)

    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val d = base.data.get(position)
        holder.tvName.text = d.name
        holder.tvName.setOnClickListener {
            showProduct(d)
        }
        holder.tvImage.setOnClickListener {
            showProduct(d)
        }
        LogUtils.e("FTFTV2","url-> "+d.img_path)
        // Any exception while forcing the 400 by 400 size is swallowed, so the image load below
        // still runs with whatever size the layout gives.
        try {
            holder.tvImage.layoutParams.width = 400
            holder.tvImage.layoutParams.height = 400
            holder.cvFrame.layoutParams.width = 400
            holder.cvFrame.layoutParams.height = 400
        }catch (ex:Exception){}
        Glide.with(context).load(d.img_path).into(holder.tvImage)
    }

    override fun getItemCount(): Int {
        return base.data.size
    }

    /**
     * currentEvent must be set before showProduct, because ProductAdapter reads its products from
     * FTManager.currentEvent.
     */
    fun showProduct(d: Data){
        FTManager.currentEvent = d
        FTManager.showProduct()
    }
    class MyHolder constructor(itemView: View): RecyclerView.ViewHolder(itemView){
        val tvName = itemView.findViewById<TextView>(R.id.tvName)!!
        val tvImage = itemView.findViewById<ImageView>(R.id.ivImage)!!
        val cvFrame = itemView.findViewById<CardView>(R.id.cvFrame)!!
    }

}
