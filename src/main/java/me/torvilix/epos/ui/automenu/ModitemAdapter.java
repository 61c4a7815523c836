/*
 * Shows the items of one modifier department in AutoModManager's grid. A tap adds the item through
 * PLUTypeFunction, passing the modifier's replacement indexes, then lets AutoModManager.next
 * decide whether to advance.
 */
package me.torvilix.epos.ui.automenu;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Modifier;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.PLUTypeFunction;

public class ModitemAdapter extends BaseQuickAdapter<PLU, BaseViewHolder> {
    /**
     * Static, so one function instance serves every adapter.
     */
    private static PLUTypeFunction function = new PLUTypeFunction();
    /**
     * Must be set through setMod before any tap, since the click handler reads it.
     */
    private  Modifier mod;
    /**
     * Zero means AutoMenuManager.WIDTH is used at the first bind; AutoModManager sets 1000 in
     * dialog mode.
     */
    public int width = 0;
    public ModitemAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }
    public void setMod(Modifier modifier){
        this.mod = modifier;
    }

    @Override
    protected void convert(BaseViewHolder helper, final PLU item) {
       try{
           if(width==0){
               width = AutoMenuManager.WIDTH;
           }
           helper.setText(R.id.tvPLU, item.itemDesc );

           if(ePOSApplication.IS_HAND_HELD){
               // Width fractions of 1/3 and 1/6 match the 3 and 6 grid columns that updateMod
               // sets.
               int magicDepWidth = (width / 3);
               helper.getView(R.id.holder).getLayoutParams().width = magicDepWidth;
               int height = 100;
               helper.getView(R.id.holder).getLayoutParams().height = height;
           }else{
               int magicDepWidth = (width/ 6);
               helper.getView(R.id.holder).getLayoutParams().width = magicDepWidth;
               int height = 100;
               helper.getView(R.id.holder).getLayoutParams().height = height;
           }



           helper.getView(R.id.tvPLU).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   function.addPLU(item.id, mod.change_idx, mod.old_parent);
                   // Cleared after the first add, so only the first pick replaces the line removed
                   // by changeMod and later picks pass 0.
                   mod.change_idx = 0;
                   mod.old_parent = 0;
                   AutoModManager.getInstance().next();
               }
           });

       }catch(Exception ex){

       }
    }

}
