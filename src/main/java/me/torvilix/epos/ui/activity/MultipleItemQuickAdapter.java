/*
 * Binds report rows into one shared row layout with four text columns; each row is blanked first,
 * then filled from its content. Content that arrives as a fastjson JSONObject is turned back into
 * a label class first: a TITLE row becomes a TitleLabel, and other rows are chosen by whether a
 * qty key is present. Any other non-null content shows its toString() in the name column.
 */
package me.torvilix.epos.ui.activity;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.report.NameQtyTotalLabel;
import me.torvilix.epos.report.NameTotalLabel;
import me.torvilix.epos.report.TitleLabel;

/**
 * Shows the rows of a report on screen: a title row in its gravity and size, a line row as
 * name, quantity, total and percent columns.
 */
public class MultipleItemQuickAdapter extends BaseQuickAdapter<MultipleItem, BaseViewHolder> {

    public MultipleItemQuickAdapter(Context context, List<MultipleItem> data) {
        // One layout serves every row type; the type only decides which columns convert() fills.
        super(R.layout.report_row_view, data);
        // mContext is the base adapter's field, set here from the caller's context.
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).getItemType();
    }

    @Override
    protected void convert(BaseViewHolder helper, MultipleItem item) {
        Object content = item.getContent();
        TextView name = helper.getView(R.id.tvRowName);
        // Recycled holders keep their old text, so all four columns are cleared; a name-total row
        // then leaves qty and percent blank.
        helper.setText(R.id.tvRowName, "").setText(R.id.tvRowQty, "").setText(R.id.tvRowTotal, "").setText(R.id.tvRowPercent, "");
        if (content instanceof JSONObject) {
            String json = content.toString();
            if (item.getItemType() == MultipleItem.TITLE) {
                content = JSON.parseObject(json, TitleLabel.class);
            } else if (((JSONObject) content).containsKey("qty")) {
                content = JSON.parseObject(json, NameQtyTotalLabel.class);
            } else {
                content = JSON.parseObject(json, NameTotalLabel.class);
            }
        }
        if (content instanceof TitleLabel) {
            TitleLabel label = (TitleLabel) content;
            // A gravity of 0 (unset) falls back to LEFT.
            name.setGravity(label.gravity == 0 ? Gravity.LEFT : label.gravity);
            name.setTextSize(label.fontsize);
            helper.setText(R.id.tvRowName, label.name);
        } else if (content instanceof NameQtyTotalLabel) {
            NameQtyTotalLabel label = (NameQtyTotalLabel) content;
            // Line rows put gravity back to LEFT, since a title row may have changed it on this
            // recycled view.
            name.setGravity(Gravity.LEFT);
            helper.setText(R.id.tvRowName, label.name).setText(R.id.tvRowQty, label.qty)
                    .setText(R.id.tvRowTotal, label.total).setText(R.id.tvRowPercent, label.percent);
        } else if (content instanceof NameTotalLabel) {
            NameTotalLabel label = (NameTotalLabel) content;
            name.setGravity(Gravity.LEFT);
            helper.setText(R.id.tvRowName, label.name).setText(R.id.tvRowTotal, label.total);
        } else if (content != null) {
            helper.setText(R.id.tvRowName, content.toString());
        }
    }
}
