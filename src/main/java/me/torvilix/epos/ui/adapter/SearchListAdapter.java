/*
 * Shows PLU search results as one-line, fixed-width rows and turns a tap on a row into an order
 * line. A search activity calls updateData with the typed text; it looks the name up through
 * DataSource.getItemName and refreshes the list, and reset empties it. Each row's name view
 * carries its PLU as a tag. The shared onClick reads that tag, closes the activity, adds the item
 * through the OrderManager singleton and then refreshes the order display through UIManager.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.MajorGroup;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.utils.LogUtils;

public class SearchListAdapter extends BaseAdapter implements View.OnClickListener {

	private BaseActivity mContext;
	private List<PLU> datas = new ArrayList<PLU>();

	public SearchListAdapter(BaseActivity mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.itemfound,
				parent, false);
		PLU plu = datas.get(position);
		LogUtils.e(this.getClass().toString(),"PLU is:" + plu.id);
		Department department = DataSource.getDepartment(plu.department);
		MajorGroup majorGroup = DataSource.getMajorGroup(plu.majorGroup);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView qty = (TextView) view.findViewById(R.id.qty);
		Button checkPrice = (Button) view.findViewById(R.id.checkPrice);
		name.setTypeface(Typeface.MONOSPACE);
		// The row reads: the id right-aligned in 6 characters, two spaces, the description padded
		// to 30, the price from the currency's formatter right-aligned in 11, then the department
		// name and group name, each padded to 10. If a lookup returns null, the dereference
		// throws. The failure is only logged, the name keeps its layout text, and the row can
		// still be tapped.
		try {
			name.setText(StringUtil.rightAdjust("" + plu.id, 6) + "  "
					+ StringUtil.leftAdjust(plu.itemDesc, 30)
					+ StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(plu.price1), 11)
							+ "  D:"
							+ StringUtil.leftAdjust(department.departmentDesc,
									10)
							+ " G:"
							+ StringUtil.leftAdjust(majorGroup.groupName, 10));
		} catch (Exception e) {
			LogUtils.e(this.getClass().toString(),"failed :" + plu.id);
		}

		// The tag carries the PLU to onClick, so the click handler needs no position lookup.
		name.setOnClickListener(this);
		name.setTag(plu);

		return view;
	}

	/**
	 * Clears the results and notifies the list so it redraws empty.
	 */
	public void reset() {
		datas.clear();
		notifyDataSetChanged();
	}

	public void updateData(String pluname, boolean advanceMode) {
		datas.clear();
		String[] args = pluname.trim().split(" ");
		if (args.length > 1) {
			String query = "";
			for (int i = 0; i < args.length; i++) {
				String param = args[i];
				query += (query.length() == 0 ? "" : " ") + (param + "%");
			}
		}
		// In advance mode, one trailing "q" is dropped before searching. For example, "colaq"
		// becomes "cola".
		if (advanceMode) {
			if (pluname.endsWith("q")) {
				pluname = pluname.substring(0, pluname.length() - 1);
			}
		}
		// Any exception from the lookup is swallowed and a null result adds nothing, so both cases
		// leave an empty list. notifyDataSetChanged still runs, so the view redraws either way.
		try {
			List<PLU> sdatas = new ArrayList<PLU>();
			sdatas = DataSource.getItemName(pluname);

			if (sdatas != null)
				datas.addAll(sdatas);
		} catch (Exception e) {

		}

		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		PLU plu = (PLU) v.getTag();
		mContext.finish();
		OrderManager.getInstance().addItem(plu, 0L, ""+plu.id, null, null,0L);
		UIManager.updateOrder();
	}
}
