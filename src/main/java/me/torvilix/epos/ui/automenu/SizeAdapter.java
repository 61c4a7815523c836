package me.torvilix.epos.ui.automenu;

import android.graphics.Color;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.torvilix.epos.R;

/**
 * The sizes of the shown department; the size picked gives the prefix that the next PLU button
 * puts before its item number (AutoMenuManager.selected_prefix, "0000" for standard).
 */
public class SizeAdapter extends BaseQuickAdapter<AutoMenuManager.Size, BaseViewHolder> {
    /**
     * Static, so the choice outlives this adapter and is shared by every SizeAdapter; rows are
     * matched to it by reference.
     */
    public static AutoMenuManager.Size selected = null;

    public SizeAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final AutoMenuManager.Size item) {
        helper.setText(R.id.tvSize, item.sizename);
        helper.getView(R.id.tvSize).setBackgroundColor(item == selected ? Color.YELLOW : Color.LTGRAY);
        helper.getView(R.id.tvSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = item;
                AutoMenuManager.selected_prefix = item.prefix;
                // Prefix and position are kept together; the next PLU button reads the prefix.
                AutoMenuManager.selected_size = helper.getAdapterPosition();
                // Redraws every row so the earlier choice loses its yellow.
                notifyDataSetChanged();
            }
        });
    }
}
