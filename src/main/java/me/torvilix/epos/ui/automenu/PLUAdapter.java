/*
 * Binds PLU buttons in the auto menu's item grid. Stock-tracked items show their remaining
 * quantity, or "Out of Stock" and no tap action when nothing is left. A tap flags
 * AutoMenuManager.fromAUTOMenu and adds the item through PLUTypeFunction.
 */
package me.torvilix.epos.ui.automenu;

import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.PLUTypeFunction;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.utils.UID;

public class PLUAdapter extends BaseQuickAdapter<PLU, BaseViewHolder> {
    private static PLUTypeFunction function = new PLUTypeFunction();

    public PLUAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final PLU item) {
        boolean enable = true;

        if(StockManager.getInstance().isStock(item.id)){

            double qty = StockManager.getInstance().getQty(item.id);
            Log.e("WEI","stock for "+ item.id +" "+ qty);
            // The quantity is shown truncated, so 2.7 displays as 2; zero or negative counts as
            // out of stock.
            if(qty > 0){
                helper.setText(R.id.tvPLU, item.itemDesc + "\n" + (int)qty);
                enable = true;
            }else{
                helper.setText(R.id.tvPLU, item.itemDesc + "\n" + "Out of Stock");
                enable = false;
            }

        }else{
            helper.setText(R.id.tvPLU, item.itemDesc);
            enable = true;

        }


        if(ePOSApplication.IS_HAND_HELD){
            // On handheld devices the width is 7/10 of WIDTH split in two, for example 600 * 7 /
            // 10 / 2 = 210 px. Other devices use a sixth of WIDTH.
            int magicDepWidth = (AutoMenuManager.WIDTH *7/ 10/2);
            helper.getView(R.id.holder).getLayoutParams().width = magicDepWidth;
            int height = 100;
            helper.getView(R.id.holder).getLayoutParams().height = height;
        }else if(UID.isTablet()){
            int magicDepWidth = AutoMenuManager.WIDTH / 6;
            helper.getView(R.id.holder).getLayoutParams().width = magicDepWidth;
            int height = 80;
            helper.getView(R.id.holder).getLayoutParams().height = height;
        }else {
            int magicDepWidth = AutoMenuManager.WIDTH / 6;
            helper.getView(R.id.holder).getLayoutParams().width = magicDepWidth;
            int height = 100;
            helper.getView(R.id.holder).getLayoutParams().height = height;
        }


        if(enable){
            helper.getView(R.id.tvPLU).setEnabled(true);
            helper.getView(R.id.tvPLU).setClickable(true);
            helper.getView(R.id.tvPLU).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AutoMenuManager.fromAUTOMenu = true;
                    function.addPLU(item.id);

                }
            });
        }else{
            // The button keeps its enabled look but is made unclickable. The listener is removed
            // explicitly because recycled views may still hold a previous item's listener.
            helper.getView(R.id.tvPLU).setEnabled(true);
            helper.getView(R.id.tvPLU).setClickable(false);
            helper.getView(R.id.tvPLU).setOnClickListener(null);

        }

        // Every stock-tracked button gets StockManager's long-click handler, including
        // out-of-stock ones.
        if(StockManager.getInstance().isStock(item.id)){
            StockManager.getInstance().setLongClick(item.id, helper.getView(R.id.tvPLU));
        }

    }

}
