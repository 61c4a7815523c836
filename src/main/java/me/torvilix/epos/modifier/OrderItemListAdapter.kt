/*
 * Lists the item being modified and then the order's lines, reading both from
 * ModifierManager.currentState on every bind instead of keeping a copy. Row 0 is currentState.oi
 * with its quantity, and row n is order.orderitems[n - 1]. getItemCount takes its size from
 * buildTree() plus one, but binding indexes orderitems, so orderitems needs at least as many
 * entries as buildTree() returns. Delete and text-modifier actions go back to ModifierManager, and
 * at level 1 each order row also lists its sub-items.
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

class OrderItemListAdapter : RecyclerView.Adapter<OrderItemListAdapter.MyHolder>() {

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
        val view = View.inflate(ePOSApplication.currentActivity, R.layout.view_orderitem_line, null)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val orderitems = ModifierManager.getInstance().currentState.order.orderitems
        val oi = ModifierManager.getInstance().currentState.oi
        var oi2: Orderitem? = null
        // Holders are recycled, so every bind resets these views; otherwise a row could keep the
        // open panel or the mods strip of an earlier item.
        holder.vgFunction.visibility = View.GONE
        holder.vgMod.visibility = View.GONE
        holder.btnMod.visibility = View.INVISIBLE
        // Row 0 is the item being modified, the other rows are the order lines
        if (position == 0) {
            oi2 = oi
            holder.tvQty.text = oi!!.qty!!.toInt().toString()
        } else {
            oi2 = orderitems!![position - 1]
            holder.tvQty.text = ""
        }
        // A null or non-zero modifierLevel adds an indent marker; for example, level 1 "Cheese"
        // shows as "  * Cheese", while level 0 shows the plain name.
        if (oi2!!.modifierLevel == null || oi2.modifierLevel != 0L) {
            holder.tvName.text = "  * " + oi2.name
        } else {
            holder.tvName.text = oi2.name
        }
        // Zero or negative totals show blank, and positive ones are formatted with the currency's
        // DF.
        if (oi2.linetotal!!.toDouble() > 0) {
            val df = ePOSApplication.currency.getDF()
            holder.tvLineTotal.text = df.format(oi2.linetotal!!.toDouble())
        } else {
            holder.tvLineTotal.text = ""
        }

        // The modifier button is shown for level null, 0 or 1, and hidden for level 2 and deeper.
        if ((oi2.modifierLevel ?: 0L) > 1) {
            holder.btnMod.visibility = View.INVISIBLE
        } else {
            holder.btnMod.visibility = View.VISIBLE
        }
        // A non-null val copy that the click lambdas below capture.
        val finalOi = oi2
        holder.tvName.setOnClickListener {
            if (position != 0) {
                // Toggles the panel locally without a rebind, so any later rebind closes it again.
                // Row 0 never opens it.
                if (holder.vgFunction.visibility == View.VISIBLE) {
                    holder.vgFunction.visibility = View.GONE
                } else {
                    holder.vgFunction.visibility = View.VISIBLE
                }
            }
        }

        // INVISIBLE, not GONE, so the button keeps its space and the layout does not shift between
        // modes.
        if (ModifierManager.ADD_MODE) {
            holder.btnDelete.visibility = View.INVISIBLE
        } else {
            holder.btnDelete.visibility = View.VISIBLE
        }
        holder.btnDelete.setOnClickListener {
            ModifierManager.getInstance().deleteOI(finalOi)
        }
        holder.btnMod.setOnClickListener {
            ModifierManager.getInstance().checkTextMod(finalOi)
        }
        val orderitems2 = ModifierManager.getInstance().currentState.order.orderitems
        if (position > 0) {
            // Only at level 1 do order rows list their sub-items, joined by getTextMods with a "
            // > " prefix. If an item has no sub-items, the strip stays GONE.
            if (ModifierManager.getInstance().level == 1) {
                val mods = oi2!!.getSubitem(orderitems2)
                if (mods.size > 0) {
                    holder.vgMod.visibility = View.VISIBLE
                    holder.tvMods.text = "  > " + ModifierManager.getInstance().getTextMods(mods)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra one is for row 0, the item being modified.
        return ModifierManager.getInstance().buildTree().size + 1
    }
}
