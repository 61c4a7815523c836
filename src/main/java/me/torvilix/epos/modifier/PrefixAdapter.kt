/*
 * Shows a fixed list of prefix strings as a single-choice RecyclerView list and mirrors the choice
 * into ModifierManager.prefix. selected holds the chosen row index, or -1 for none. Each click
 * toggles it, writes the row's string or an empty string to ModifierManager, and then rebinds
 * every row so only the chosen one is drawn gray with white text. resetPrefix clears both from
 * outside.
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
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ui.UIUtils

class PrefixAdapter : RecyclerView.Adapter<PrefixAdapter.MyHolder>() {
    var datas = arrayOf("走", "轉", "多", "少", "加")
    fun resetPrefix() {
        selected = -1
        ModifierManager.prefix = ""
        notifyDataSetChanged()
    }

    var selected = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val item = View.inflate(ePOSApplication.currentActivity, R.layout.view_mod_item, null);
        return MyHolder(item)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data = datas[position]

        holder.tvName.text = data
        if (position == selected) {
            setBackground(holder.tvName, Color.GRAY)
            holder.tvName.setTextColor(0xFFFFFFFF.toInt())
        } else {
            setBackground(holder.tvName, Color.WHITE)
            holder.tvName.setTextColor(0xFF000000.toInt())
        }
        // The listener captures this bind's position and data. Clicking the selected row clears
        // the choice, and any other row replaces it; for example, with selected at 1, clicking row
        // 3 sets selected to 3 and the prefix to datas[3].
        holder.tvName.setOnClickListener {
            if (selected == position) {
                selected = -1
                ModifierManager.prefix = ""
            } else {
                selected = position
                ModifierManager.prefix = data
            }
            notifyDataSetChanged()
        }
    }


    /**
     * StateListDrawable uses the first entry whose states match, and the empty state set matches
     * anything, so the pressed entry must be added first or its light gray would never show.
     */
    fun setBackground(btn: View, color: Int) {
        val key = "COLOR@$color"
        val sld = StateListDrawable()
        sld.addState(
            intArrayOf(android.R.attr.state_pressed),
            ColorDrawable(Color.LTGRAY)
        )
        sld.addState(
            IntArray(0), UIUtils.getOrgColorDrawable(key, color))
        btn.setBackground(sld)
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView

        init {
            // The inflated layout must contain a TextView with id tvName, or !! throws when the
            // holder is built.
            tvName = itemView.findViewById<TextView>(R.id.tvName)!!
        }
    }


}
