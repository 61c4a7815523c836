/*
 * Binds each department to a button in the auto menu's department row and sizes the cell by device
 * type. A tap records the row's position and asks AutoMenuManager to show that department's items.
 */
package me.torvilix.epos.ui.automenu;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.UID;

public class DepartmentAdapter extends BaseQuickAdapter<Department, BaseViewHolder> {

    public DepartmentAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final Department item) {
            helper.setText(R.id.tvDepartment, item.departmentDesc);

            // Handheld cells only get a 100 px height, with width from the layout. Tablets and
            // other devices get a sixth of AutoMenuManager.WIDTH, for example 1380 / 6 = 230 px,
            // with heights of 80 and 100.
            if(ePOSApplication.IS_HAND_HELD){
                int height = 100;
                helper.getView(R.id.holder).getLayoutParams().height = height;
            }else if(UID.isTablet()){
                int magicDepWidth = (AutoMenuManager.WIDTH / 6);
                helper.getView(R.id.holder).getLayoutParams().width = magicDepWidth;
                int height = 80;
                helper.getView(R.id.holder).getLayoutParams().height = height;

            }else{
                int magicDepWidth = (AutoMenuManager.WIDTH / 6);
                helper.getView(R.id.holder).getLayoutParams().width = magicDepWidth;
                int height = 100;
                helper.getView(R.id.holder).getLayoutParams().height = height;
            }

            helper.getView(R.id.tvDepartment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it reflects the row's
                    // current place rather than its place at binding.
                    AutoMenuManager.last_dept_idx_id = helper.getAdapterPosition();
                    AutoMenuManager.getInstance().updateItem(item);
                }
            });

    }

}
