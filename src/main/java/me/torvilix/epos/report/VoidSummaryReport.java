/*
 * Builds a fixed layout with no query. After the base report lines and addItemQtyTotal output come
 * an empty entry, a rule and a Total row that always shows 0 and 0.00, then three blank lines.
 */
package me.torvilix.epos.report;

import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.ui.activity.MultipleItem;

public class VoidSummaryReport extends BaseReport{

	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {
		super.genReport(filters);
		super.addItemQtyTotal();
        datas.add(new MultipleItem(4,1,""));
        addLine();
        datas.add(new MultipleItem(2,1,new NameQtyTotalLabel("Total","0","0.00")));
        addBlank();
        addBlank();
        addBlank();
        return datas;

	}
	@Override
	public String getName() {
		return "Void Summary Report";
	}
}
