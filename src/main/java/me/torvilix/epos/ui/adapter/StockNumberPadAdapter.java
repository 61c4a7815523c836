/*
 * Shows a numeric keypad grid and sends the entry to a QtySetter after each key. The typed text
 * builds up in the static value field, which is shared by all instances. Each digit sends the
 * partial value without advancing. "OK" sends it with next set to true and clears it, and "C"
 * sends "0".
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
import me.torvilix.epos.ui.activity.QtySetter;

public class StockNumberPadAdapter extends BaseAdapter implements
		View.OnClickListener {

	public static String value = "";
	/**
	 * Five rows of three keys give 15 cells. Position 13 maps to row 4, column 1, which is "C".
	 */
	String pads[][] = new String[][] { { "1", "2", "3" }, { "4", "5", "6" },
			{ "7", "8", "9" }, { ".", "0", "00" }, { "", "C", "OK" } };

	public ViewGroup holder;
	public QtySetter qtySetter;
	private boolean showNumberPad = false;

	public StockNumberPadAdapter(QtySetter t) {
		this.qtySetter = t;
	}

	@Override
	public int getCount() {
		return pads.length * pads[0].length;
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
		// Position p maps to row p / 3 and column p % 3.
		String pad = pads[position / (pads[0].length)][position
				% (pads[0].length)];
		Button button = null;
		// The width is WIDTH/6, and the height is 60% of HEIGHT cast to int and then divided by 5.
		// For example, WIDTH 1200 and HEIGHT 800 give 200 by 96.
		if (convertView == null) {

			View view = LayoutInflater
					.from(ePOSApplication.currentActivity).inflate(
							R.layout.keyboard_letter_view, parent, false);
			button = (Button) view.findViewById(R.id.button);
			button.setTextSize(30);
			int widthEach = ePOSApplication.WIDTH / 6;
			button.getLayoutParams().width = widthEach;
			int heightEach = (int) (ePOSApplication.HEIGHT * 0.6) / 5;
			button.setTextColor(Color.BLACK);
			button.getLayoutParams().width = widthEach;
			button.getLayoutParams().height = heightEach;
			button.setOnClickListener(this);
		} else
			button = (Button) convertView.findViewById(R.id.button);
		// Runs for both new and recycled buttons, so the displayed text size is 50.
		button.setTextSize(50);
		button.setText(pad);
		return button;
	}

	public void resetValue() {
		value = "";
	}

	@Override
	public void onClick(View view) {
		Button button = (Button) view;
		String pad = button.getText().toString();

		// Passing true lets the setter store the value and move to the next row. The buffer is
		// then cleared for that row.
		if ("OK".equalsIgnoreCase(pad)) {
			qtySetter.setQty(value, true);
			resetValue();
		} else if ("C".equalsIgnoreCase(pad)) {

			// Keeping "0" in the buffer lets the next digit replace it, not append to it.
			resetValue();
			value = "0";
			qtySetter.setQty("0", false);
		} else {
			// A leading "0" is replaced. For example, "0" then "5" gives "5", while "5" then "00"
			// gives "500".
			if ("0".equalsIgnoreCase(value)) {
				value = pad;
			} else {
				value = value + pad;
			}
			qtySetter.setQty(value, false);
		}
	}

	/**
	 * Must match the length of each pads row.
	 */
	public int getColumns() {
		return 3;
	}

}
