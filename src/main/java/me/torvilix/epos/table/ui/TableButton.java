/*
 * Lays out a table button as two centred lines in a vertical LinearLayout: the table's caption and
 * a status line built from a TableStatus. setStatus fills the status line from the open order, and
 * resetStatus empties it and turns both lines black.
 */
package me.torvilix.epos.table.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.ePOSApplication;

/**
 * A table button that shows, under the table's caption, the guests, total and time of the order
 * open on it.
 */
public class TableButton extends LinearLayout {
	private final TextView caption;
	private final TextView status;

	public TableButton(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		caption = new TextView(context);
		status = new TextView(context);
		caption.setGravity(Gravity.CENTER);
		status.setGravity(Gravity.CENTER);
		addView(caption);
		addView(status);
	}

	public void setCaption(String text) {
		caption.setText(text);
	}

	public void setTextColor(int color) {
		caption.setTextColor(color);
		status.setTextColor(color);
	}

	/**
	 * Each part is skipped when its field is null, and a guest count of 0 is left out; 4 guests
	 * with a total formatted as 12.50 give "4P 12.50". The time line keeps characters 11 to 15,
	 * and a time shorter than 16 characters is dropped. The sb argument is not read.
	 */
	public void setStatus(TableStatus ts, Button sb) {
		StringBuilder s = new StringBuilder();
		if (ts.guestCount != null && ts.guestCount > 0)
			s.append(ts.guestCount).append("P ");
		if (ts.ordTotal != null)
			s.append(ePOSApplication.currency.getDF().format(ts.ordTotal));
		if (ts.time != null && ts.time.length() >= 16)
			s.append('\n').append(ts.time.substring(11, 16));
		status.setText(s.toString());
	}

	public void resetStatus() {
		status.setText("");
		setTextColor(Color.BLACK);
	}
}
