/*
 * Binds ModItem records into RecyclerView rows, each showing the description looked up through
 * DataSource, a badge with the count ModifierManager reports for that item, and a background that
 * turns light gray while pressed. Tapping a name passes the item to ModifierManager.addItem and
 * rebinds every row, so all badges refresh. The constructor type picks the text colour: 0 uses the
 * item's own textColor, and any other value uses black. setModItem swaps the list without
 * redrawing, while setPLU does both on ModDialog's shared adapter.
 */
package me.torvilix.epos.modifier

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import me.torvilix.epos.R
import me.torvilix.epos.data.DataSource
import me.torvilix.epos.data.ModItem
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ui.UIUtils
import me.torvilix.epos.ui.activity.ModDialog

class ModItemAdapter(private val type: Int) : RecyclerView.Adapter<ModItemAdapter.MyHolder>() {
    val TAG = "WSWS"
    /**
     * Rows are bound by index into this list, and getItemCount returns its size, so an empty list
     * shows no rows.
     */
    var datas: List<ModItem> = ArrayList()

    /**
     * Only replaces the reference; the RecyclerView is not notified here, so the caller must
     * trigger the redraw, as setPLU does.
     */
    fun setModItem(_datas: List<ModItem>) {
        try {
            datas = _datas
        } catch (e: Exception) {

        }

    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView
        val vgBadge: ViewGroup
        val tvCount: TextView

        init {
            tvName = itemView.findViewById<View>(R.id.tvName) as TextView
            vgBadge = itemView.findViewById<View>(R.id.vgBadge) as ViewGroup
            tvCount = itemView.findViewById<View>(R.id.tvCount) as TextView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = View.inflate(ePOSApplication.currentActivity, R.layout.view_mod_item, null)
        return MyHolder(view)
    }

    /**
     * Works on ModDialog.itemAdapter rather than on this instance, then redraws that adapter.
     */
    fun setPLU(mods: List<ModItem>) {
        ModDialog.itemAdapter.setModItem(mods)
        ModDialog.itemAdapter.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = datas[position]
        try {
            // If the lookup or any step after it throws, the catch falls back to showing the raw
            // itemID as the name.
            val item1 = DataSource.getItem(item.itemID)
            holder.tvName.text = item1.itemDesc
            holder.tvName.setOnClickListener {
                // After addItem, a full notifyDataSetChanged is used because the badge counts on
                // other rows may have changed too.
                ModifierManager.getInstance().addItem(item)
                notifyDataSetChanged()
            }

            val count = ModifierManager.getInstance().getCount(item)
            // A count of zero or less hides the badge with GONE, so it takes no layout space.
            if (count > 0) {
                holder.vgBadge.visibility = View.VISIBLE
                holder.tvCount.text = count.toString()
            } else {
                holder.vgBadge.visibility = View.GONE
            }


        } catch (e: Exception) {
            holder.tvName.text = item.itemID.toString()
        }

        // Colouring runs outside the try, so it is applied even when the item lookup failed.
        setBackground(holder.tvName, UIUtils.getColor(item.color))
        if (type == 0) {
            holder.tvName.setTextColor(UIUtils.getColor(item.textColor))
        } else {
            holder.tvName.setTextColor(Color.BLACK)
        }

    }

    /**
     * StateListDrawable picks the first state that matches, so the pressed state must come before
     * the empty IntArray(0) set, which matches any state. The key passed to getOrgColorDrawable is
     * built from the colour, for example -256 gives "COLOR@-256".
     */
    fun setBackground(btn: View, i: Int) {
        val s = "COLOR@$i"
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.LTGRAY))
        drawable.addState(IntArray(0), UIUtils.getOrgColorDrawable(s, i))
        btn.background = drawable

    }


    override fun getItemCount(): Int {
        return datas.size
    }
}
