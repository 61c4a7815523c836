/*
 * Builds a stock-take list from the PLUs linked to the buttons of screens S1 to S5, and records an
 * entered quantity per PLU. allStockItems holds the full list and datas the filtered subset that
 * is shown. Quantities live in a map keyed by PLU rather than by position, so they survive
 * filtering. Focusing a row's quantity box makes it current and asks a StockInputActivity host to
 * show its number pad. The pad then calls setQty for the current row.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.ui.activity.QtySetter;
import me.torvilix.epos.ui.activity.StockInputActivity;

public class StockListAdapter extends BaseAdapter implements View.OnClickListener,
		QtySetter {
	/**
	 * A position in datas, not in allStockItems, so it is reset whenever the filter changes.
	 */
	public int currentIdx = -1;
	private List<PLU> datas = new ArrayList<PLU>();
	private List<PLU> allStockItems = new ArrayList<PLU>();
	/**
	 * Returned directly by getPluQtys, so callers see and can change the live map.
	 */
	private HashMap<PLU, Double> pluqtys = new HashMap<PLU, Double>();

	private Context mContext;

	public StockListAdapter(Context context, ListView lv) {
		this.mContext = context;
		this.lv = lv;
		reset();
	}

	private ListView lv;

	/**
	 * Maps the position to a visible child. An off-screen row causes a caught and printed
	 * exception.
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

	public HashMap<PLU, Double> getPluQtys() {
		return pluqtys;
	}

	/**
	 * Returns null for a PLU that has no entered quantity.
	 */
	public Double getPLUFromQty(PLU plu) {
		return pluqtys.get(plu);
	}

	@Override
	public void setQty(String qty, boolean next) {
		try {
			// With currentIdx -1, or with text that does not parse, the call throws before
			// anything is stored. The outer catch then leaves the map and the box unchanged.
			PLU p = datas.get(currentIdx);
			pluqtys.put(p, Double.valueOf(qty));

			View v1 = lv.getChildAt(currentIdx - lv.getFirstVisiblePosition());

			EditText startQty = (EditText) v1.getTag();
			if (startQty != null) {
				startQty.setText(qty);
			}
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

	/**
	 * Screens are read in order S1 to S5. A PLU linked from two buttons appears twice, and a
	 * missing screen adds nothing.
	 */
	private void buildStockItems() {
		datas.clear();
		allStockItems.clear();
		allStockItems.addAll(getPLUFromScreen("S1"));
		allStockItems.addAll(getPLUFromScreen("S2"));
		allStockItems.addAll(getPLUFromScreen("S3"));
		allStockItems.addAll(getPLUFromScreen("S4"));
		allStockItems.addAll(getPLUFromScreen("S5"));
		datas.addAll(allStockItems);
	}

	private List<PLU> getPLUFromScreen(String s) {
		List<PLU> plus = new ArrayList<PLU>();
		// Sorting changes the screen's own button list in place.
		Screen stockScreen = DataSource.getScreenByName(s);
		if (stockScreen != null) {
			List<Button> stockButtons = stockScreen.buttons;
			// order buttons by row, then by column
			Collections.sort(stockButtons, new Comparator<Button>() {
				@Override
				public int compare(Button lhs, Button rhs) {
					// Sorts by top-left row, then by column. For example, buttons at (1,3), (0,5)
					// and (1,0) end up as (0,5), (1,0), (1,3).
					int a = lhs.tlRow - rhs.tlRow;
					if (a == 0) {
						return lhs.tlCol - rhs.tlCol;
					} else
						return a;
				}

			});
			for (int i = 0; i < stockButtons.size(); i++) {
				Button btn = stockButtons.get(i);
				// Buttons whose link finds no item are skipped.
				PLU plu = DataSource.getItem(new Long(btn.itemLink));
				if (plu != null)
					plus.add(plu);
			}
		}
		return plus;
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

		// Reads the quantity by PLU, so a row shows its value after re-filtering. A row with no
		// entry shows "0".
		Double pluqty = pluqtys.get(plu);
		if (pluqty != null) {
			qty.setText(pluqty + "");
		} else {
			qty.setText("0");
		}
		// Clears the previous row's colour, marks this row current and redraws. The number-pad
		// request happens only when the context is a StockInputActivity.
		qty.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (currentIdx != position) {
					resetBG(currentIdx);
				}
				currentIdx = position;
				qty.setBackgroundColor(Color.RED);
				qty.setTextColor(Color.WHITE);
				notifyDataSetChanged();

				if (mContext instanceof StockInputActivity) {
					((StockInputActivity) mContext).showNumberPad();
				}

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
	 * Rebuilds both lists from the screens and clears the selection. Entered quantities stay in
	 * pluqtys.
	 */
	public void reset() {
		buildStockItems();
		notifyDataSetChanged();
		currentIdx = -1;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Case-insensitive substring match on the description, and null matches every item. For
	 * example, "Cola" matches "Diet cola 330ml". This method does not notify the view.
	 */
	public void updateSearchList(String search) {
		datas.clear();
		if (search == null)
			search = "";
		for (int i = 0; i < allStockItems.size(); i++) {
			PLU plu = allStockItems.get(i);
			if (plu.itemDesc.toLowerCase().contains(search.toLowerCase())) {
				datas.add(plu);
			}
		}
	}

	/**
	 * Filters, clears the selection, which would otherwise point at a different row, then redraws.
	 */
	public void updateData(String text) {
		datas.clear();
		updateSearchList(text);
		currentIdx = -1;
		notifyDataSetChanged();
	}

}
