package me.torvilix.epos.ui.activity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.report.BaseReport;

/**
 * The report list of the report screen: one row a report, showing its name.
 */
public class ReportAdapter extends BaseQuickAdapter<BaseReport, BaseViewHolder> {

	/**
	 * The row layout must contain the view R.id.name, which convert() fills.
	 */
	public ReportAdapter(int layoutResId, List<BaseReport> data) {
		super(layoutResId, data);
	}

	@Override
	protected void convert(BaseViewHolder helper, BaseReport item) {
		// Only the report's name is shown. The report is made when it is picked.
		helper.setText(R.id.name, item.getName());
	}
}
