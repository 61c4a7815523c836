/*
 * Lists modifier categories (Mod) as rows labelled with the name followed by " >>", and draws the
 * selected category with a yellow background and black text. Tapping a row stores its id in
 * selectedID, hands that category's modItems to ModifierManager.showModItem and redraws, so the
 * highlight moves to the tapped row. setMod loads a new list and selects its first entry.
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
import me.torvilix.epos.data.Mod
import me.torvilix.epos.data.ModItem
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ui.UIUtils

class ModifierAdapter(private val type: Int) : RecyclerView.Adapter<ModifierAdapter.MyHolder>() {
    val TAG = "WSWS"
    var datas: List<Mod> = ArrayList()
    /**
     * Compared with each Mod's id at bind time; it stays 0 until setMod succeeds or a row is
     * tapped.
     */
    var selectedID: Long = 0

    fun setMod(_datas: List<Mod>) {
        try {
            // If the list is empty or its first id is null, the exception is raised before datas
            // is assigned, so datas and selectedID both keep their previous values.
            selectedID = _datas[0].id!!
            datas = _datas
        } catch (e: Exception) {

        }

    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView

        init {
            tvName = itemView.findViewById<View>(R.id.tvName) as TextView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = View.inflate(ePOSApplication.currentActivity, R.layout.view_mod_cat, null)
        return MyHolder(view)
    }

    fun setModItem(mods: List<ModItem>) {
        ModifierManager.getInstance().showModItem(mods)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val mod = datas[position]
        holder.tvName.text = mod.name + " >>"
        holder.tvName.setOnClickListener {
            selectedID = mod.id!!
            val modItems = mod.modItems
            setModItem(modItems)
            notifyDataSetChanged()
        }
        // The selected row ignores its own colours and the type setting.
        if (mod.id == selectedID) {
            setBackground(holder.tvName, Color.YELLOW)
            holder.tvName.setTextColor(Color.BLACK)
        } else {
            setBackground(holder.tvName, UIUtils.getColor(mod.color))
            // type 0 uses the category's own textColor, and any other value uses black.
            if (type == 0) {
                holder.tvName.setTextColor(UIUtils.getColor(mod.textColor))
            } else {
                holder.tvName.setTextColor(Color.BLACK)
            }
        }
    }

    /**
     * Same pressed and default drawable as in ModItemAdapter: light gray while pressed, otherwise
     * the colour from getOrgColorDrawable.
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
