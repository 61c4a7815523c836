/*
 * Shows one Orderitem, coi, and its sub-items in the same row layout: row 0 is coi with its
 * quantity, and row n is coi.getSubitem()[n - 1]. Name, total and panel toggling behave as in
 * OrderItemListAdapter. Deletes go to AutoModManager.deleteOI, and the modifier button ends up
 * invisible on every row.
 */
package me.torvilix.epos.modifier

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import me.torvilix.epos.R
import me.torvilix.epos.data.Orderitem
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ui.automenu.AutoModManager

class OrderItemModListAdapter : RecyclerView.Adapter<OrderItemModListAdapter.MyHolder>() {
    /**
     * Binding row 0 forces qty and linetotal with !!, so the default empty Orderitem only binds if
     * both are set.
     */
    var coi: Orderitem = Orderitem()

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView
        val tvQty: TextView
        val tvLineTotal: TextView
        val vgFunction: ViewGroup
        val btnDelete: Button
        val btnMod: Button
        val vgMod: ViewGroup
        val tvMods: TextView

        init {
            tvName = itemView.findViewById<View>(R.id.tvItemName) as TextView
            tvQty = itemView.findViewById<View>(R.id.tvQty) as TextView
            tvLineTotal = itemView.findViewById<View>(R.id.tvAmount) as TextView
            vgFunction = itemView.findViewById<View>(R.id.vgFunction) as ViewGroup
            btnDelete = itemView.findViewById<View>(R.id.btnDelete) as Button
            btnMod = itemView.findViewById<View>(R.id.btnMod) as Button
            vgMod = itemView.findViewById<View>(R.id.vgMods) as ViewGroup
            tvMods = itemView.findViewById<View>(R.id.tvMods) as TextView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = View.inflate(ePOSApplication.currentActivity, R.layout.view_orderitem_mod_line, null)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // getSubitem is called again here and in getItemCount, so it must return the same order
        // each time for positions to match.
        val orderitems = coi.getSubitem()
        var oi2: Orderitem? = null
        holder.vgFunction.visibility = View.GONE
        holder.vgMod.visibility = View.GONE
        holder.btnMod.visibility = View.INVISIBLE
        // Row 0 is the current item, the other rows are its sub-items
        if (position == 0) {
            oi2 = coi
            holder.tvQty.text = oi2.qty!!.toInt().toString()
        } else {
            oi2 = orderitems[position - 1]
            holder.tvQty.text = ""
        }
        // A null or non-zero modifierLevel gets the "  * " marker, and level 0 shows the plain
        // name.
        if (oi2!!.modifierLevel == null || oi2.modifierLevel != 0L) {
            holder.tvName.text = "  * " + oi2.name
        } else {
            holder.tvName.text = oi2.name
        }
        // Only positive totals are shown, formatted with the currency's DF.
        if (oi2.linetotal!!.toDouble() > 0) {
            val df = ePOSApplication.currency.getDF()
            holder.tvLineTotal.text = df.format(oi2.linetotal!!.toDouble())
        } else {
            holder.tvLineTotal.text = ""
        }

        if ((oi2.modifierLevel ?: 0L) > 1) {
            holder.btnMod.visibility = View.INVISIBLE
        } else {
            holder.btnMod.visibility = View.VISIBLE
        }
        val finalOi = oi2
        holder.tvName.setOnClickListener {
            // Row 0, which is coi itself, never opens the function panel, and the toggle is lost
            // on the next rebind.
            if (position != 0) {
                if (holder.vgFunction.visibility == View.VISIBLE) {
                    holder.vgFunction.visibility = View.GONE
                } else {
                    holder.vgFunction.visibility = View.VISIBLE
                }
            }
        }

        // Delete is hidden in ModifierManager.ADD_MODE or AutoModManager.CHANGE_MODE, and shown
        // only when neither is set.
        if (ModifierManager.ADD_MODE) {
            holder.btnDelete.visibility = View.INVISIBLE
        } else {
            holder.btnDelete.visibility = View.VISIBLE
            if (AutoModManager.CHANGE_MODE) {
                holder.btnDelete.visibility = View.INVISIBLE
            }
        }
        // Every row ends with the modifier button INVISIBLE, whatever its modifier level.
        holder.btnMod.visibility = View.INVISIBLE
        holder.btnDelete.setOnClickListener {
            AutoModManager.getInstance().deleteOI(finalOi)
        }
    }

    override fun getItemCount(): Int {
        // The extra one is for row 0, which shows coi itself.
        return coi.getSubitem().size + 1
    }
}
