/*
 * Provides a 5-by-3 key grid whose presses build a static value string and push it to
 * CashDeclareListAdapter.setQty. A digit key appends to the value, or replaces it when it is 0,
 * and the row updates live. A blank key commits the value and moves to the next row. The value is
 * static, so all instances share it, and the list adapter resets it when a row gains focus.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import me.torvilix.epos.R;
import me.torvilix.epos.ePOSApplication;

public class CashDeclareNumberPadAdapter extends BaseAdapter implements
		View.OnClickListener {

	String[][] pads;

	public static String value = "";

	public CashDeclareNumberPadAdapter(CashDeclareListAdapter context) {
		pads = new String[][] { { "1", "2", "3" }, { "4", "5", "6" },
				{ "7", "8", "9" }, { "00", "0", "000" }, { ".", "", "" } };
		this.context = context;
	}

	@Override
	public int getCount() {
		// 5 rows of 3 keys in pads.
		return 15;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public ViewGroup holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		Button button = null;

		// Row is position / 3 and column is position % 3: position 10 gives row 3, column 1, which
		// is the 0 key.
		String txt = pads[position / 3][position % 3];
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context.getContext());
			v = inflater.inflate(R.layout.keyboard_letter_view, parent, false);
			button = (Button) v.findViewById(R.id.button);
			button.setTextSize(30);
			// With WIDTH 1200 each key is 200 wide; with HEIGHT 800 it is 480 / 4 = 120 tall.
			int width = ePOSApplication.WIDTH / 6;
			button.getLayoutParams().width = width;
			int height = (int) (ePOSApplication.HEIGHT * 0.6) / 4;
			button.setTextColor(Color.BLACK);
			button.getLayoutParams().width = width;
			button.getLayoutParams().height = height;
			button.setOnClickListener(this);
		} else {
			button = (Button) convertView.findViewById(R.id.button);
		}
		button.setTextSize(50);
		button.setText(txt);
		return button;
	}

	public CashDeclareListAdapter context;

	@Override
	public void onClick(View v) {

		Button button = (Button) v;
		String str = button.getText().toString();
		if ("".equalsIgnoreCase(str)) {
			context.setQty(value, true);
			value = "";
		} else if ("".equalsIgnoreCase(str)) {
			CashDeclareNumberPadAdapter.value = "0";
			context.setQty(CashDeclareNumberPadAdapter.value, false);
		} else {
			// Example: value 0 then key 5 gives 5, and a following 00 gives 500; setQty is called
			// without advancing after each press.
			if ("0".equalsIgnoreCase(CashDeclareNumberPadAdapter.value)) {
				CashDeclareNumberPadAdapter.value = str;
			} else {
				CashDeclareNumberPadAdapter.value += str;
			}
			context.setQty(CashDeclareNumberPadAdapter.value, false);
		}
	}

	/**
	 * Must match the row length of pads so the grid lays the keys out as drawn.
	 */
	public int getColumns() {
		return 3;
	}
}
