/*
 * Binds each MajorGroup to a text cell that shows its groupName. A tap stores the cell's adapter
 * position in AutoMenuManager.last_mjg_idx_id and asks the AutoMenuManager instance to update the
 * departments for that group's groupIndex.
 */
package me.torvilix.epos.ui.automenu;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.MajorGroup;

/**
 * The major groups across the top of the auto menu; a tap shows the group's departments.
 */
public class GroupAdapter extends BaseQuickAdapter<MajorGroup, BaseViewHolder> {

    public GroupAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final MajorGroup item) {
        helper.setText(R.id.tvGroup, item.groupName);
        helper.getView(R.id.tvGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not at bind time, so it matches the
                // list as it is now.
                AutoMenuManager.last_mjg_idx_id = helper.getAdapterPosition();
                AutoMenuManager.getInstance().updateDept(item.groupIndex, true);
            }
        });
    }
}
