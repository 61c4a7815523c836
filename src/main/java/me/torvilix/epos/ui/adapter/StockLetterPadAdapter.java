/*
 * Shows a grid of letter keys and appends each tapped key to a search field. The keys come from a
 * fixed 5-by-6 table read row by row, so the grid's column count must equal getColumns. Each
 * button is sized from the application's screen dimensions. A tap optionally vibrates, then
 * appends the key's text to etSearch.
 */
package me.torvilix.epos.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.litesuits.common.utils.VibrateUtil;
import com.rengwuxian.materialedittext.MaterialEditText;

import me.torvilix.epos.R;
import me.torvilix.epos.ePOSApplication;

public class StockLetterPadAdapter extends BaseAdapter implements
		View.OnClickListener {

	public static String value = "";
	/**
	 * Five rows of six keys give 30 grid cells. Position p maps to row p / 6 and column p % 6.
	 */
	String pads[][] = new String[][] { { "a", "b", "c", "d", "e", "f" },
			{ "g", "h", "i", "j", "k", "l" },
			{ "m", "n", "o", "p", "q", "r" },
			{ "s", "t", "u", "v", "w", "x" }, { "y", "z", "-", "@", "*", "^" } };

	public ViewGroup holder;
	public MaterialEditText etSearch;

	public StockLetterPadAdapter(MaterialEditText t) {
		this.etSearch = t;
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
		// For example, position 14 gives row 2, column 2, which is "o".
		String pad = pads[position / (pads[0].length)][position
				% (pads[0].length)];
		Button b;
		// Size, layout and listener are set only when the button is created; recycled buttons keep
		// them. The width is WIDTH/12 minus 5, and the height is 60% of HEIGHT cast to int and
		// then divided by 5. For example, WIDTH 1200 and HEIGHT 800 give 95 by 96.
		if (convertView == null) {
			View view = LayoutInflater.from(etSearch.getContext()).inflate(
					R.layout.keyboard_letter_view, parent, false);
			b = (Button) view.findViewById(R.id.button);
			b.setTextSize(30);
			b.getLayoutParams().width = ePOSApplication.WIDTH / 12 - 5;
			b.getLayoutParams().height = (int) (ePOSApplication.HEIGHT * 0.6) / 5;
			b.setOnClickListener(this);
		} else
			b = (Button) convertView.findViewById(R.id.button);
		// Every label in pads is one character, so size 30 applies to each.
		if (pad.length() > 1){
			b.setTextSize(20);
		}else
			b.setTextSize(30);
		b.setText(pad.toLowerCase());
		return b;
	}

	@Override
	public void onClick(View view) {
		if (ePOSApplication.beep)
			VibrateUtil.vibrate(50L);
		Button button = (Button) view;
		String toAdd = button.getText().toString();
		String value = etSearch.getText().toString();
		value += toAdd;
		etSearch.setText(value);

	}

	/**
	 * Must match the length of each pads row.
	 */
	public int getColumns() {
		return 6;
	}
}
