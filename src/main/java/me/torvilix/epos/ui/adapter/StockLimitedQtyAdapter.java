/*
 * Lists PLUs with an editable limit-quantity box per row, where one row at a time is the "current"
 * row, shown red. Focusing a row's box makes it current and clears the activity's pad value. The
 * activity's number pad then calls setQty, which writes the parsed value into that PLU's
 * setLimitedQty and into the visible box. When asked, setQty moves the selection to the next row.
 * Each row stores its quantity EditText as its tag, so the selected box can be reached through the
 * ListView's visible children.
 */
package me.torvilix.epos.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ui.activity.QtySetter;
import me.torvilix.epos.ui.activity.StockLimitedQtyActivity;

public class StockLimitedQtyAdapter extends BaseAdapter implements
		View.OnClickListener, QtySetter {
	/**
	 * Position of the selected row in datas. The value -1 means none is selected.
	 */
	public int currentIdx = -1;
	private List<PLU> datas = new ArrayList<PLU>();
	private StockLimitedQtyActivity mContext;

	/**
	 * Keeps the caller's list itself, not a copy, so getDatas returns that same list.
	 */
	public void updateData(List<PLU> plus) {
		this.datas = plus;
		notifyDataSetChanged();
	}

	private ListView lv;

	public StockLimitedQtyAdapter(StockLimitedQtyActivity context, ListView lv) {
		this.mContext = context;
		this.lv = lv;
		reset();
	}

	/**
	 * Converts the adapter position to a visible-child index. For example, position 12 with first
	 * visible 10 gives child 2. A row that is off screen yields a null child; the resulting
	 * exception is printed and nothing changes.
	 */
	public void resetBG(int position) {
		try {		
			View v1 = lv.getChildAt(position - lv.getFirstVisiblePosition());
			EditText qty = (EditText) v1.getTag();
			qty.setBackgroundColor(Color.WHITE);			
			qty.setTextColor(Color.BLACK);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void setQty(String qty, boolean next) {
		try {
			PLU p = datas.get(currentIdx);
			// If the text is not a number, the PLU keeps its old limit but the box still shows the
			// typed text.
			try {
				p.setLimitedQty = Double.valueOf(qty);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			View v1 = lv.getChildAt(currentIdx - lv.getFirstVisiblePosition());
			EditText startQty = (EditText) v1.getTag();
			if (startQty != null) {
				startQty.setText(qty);
			}
			// Moves the check to the next position and redraws, so getView paints the red
			// highlight on the new row.
			if (next) {
				lv.setItemChecked(currentIdx, false);
				currentIdx++;
				lv.setItemChecked(currentIdx, true);
				notifyDataSetChanged();

			}
		} catch (Exception e) {
			
		}
	}

	public Context getContext() {
		return mContext;
	}

	public List<PLU> getDatas() {
		return datas;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.stock_item,
				parent, false);
		final PLU plu = datas.get(position);
		try {
			DataSource.getDepartment(plu.department);
		} catch (Exception e) {

		}
		DataSource.getMajorGroup(plu.majorGroup);
		TextView name = (TextView) view.findViewById(R.id.name);
		final EditText qty = (EditText) view.findViewById(R.id.qty);
		name.setTypeface(Typeface.MONOSPACE);
		name.setText(StringUtil.rightAdjust("" + plu.id, 6) + "  "
				+ StringUtil.leftAdjust(plu.itemDesc, 22)
		);
		name.setOnClickListener(this);
		name.setTag(plu);
		Double pluqty = plu.setLimitedQty;
		if (pluqty != null) {
			qty.setText(pluqty + "");
		} else {
			qty.setText("0");
		}
		// Clears the old row's colour through resetBG, then takes this row as current. It resets
		// the activity's pad entry so digits start fresh for this row.
		qty.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (currentIdx != position) {
					resetBG(currentIdx);
				}
				currentIdx = position;
				mContext.resetPadValue();
				qty.setBackgroundColor(Color.RED);
				qty.setTextColor(Color.WHITE);
				notifyDataSetChanged();

			}
		});

		if (position == currentIdx) {
			qty.setBackgroundColor(Color.RED);
			qty.setTextColor(Color.WHITE);
		} else {
			qty.setBackgroundColor(Color.WHITE);			
			qty.setTextColor(Color.BLACK);
		}
		view.setTag(qty);
		return view;
	}

	/**
	 * Clears the selection after notifying, so it takes effect at the next redraw.
	 */
	public void reset() {
		notifyDataSetChanged();
		currentIdx = -1;
	}

	@Override
	public void onClick(View v) {
	}
}
