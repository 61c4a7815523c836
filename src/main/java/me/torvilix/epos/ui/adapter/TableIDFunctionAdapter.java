/*
 * Shows a two-button Cancel/OK bar for a QtyActivity. Cancel closes the activity. OK sets the
 * table id to "OK" and the "QTY" item to an empty string.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import me.torvilix.epos.R;
import me.torvilix.epos.ui.activity.QtyActivity;

public class TableIDFunctionAdapter extends BaseAdapter implements
		View.OnClickListener {
 
	public String TAG = "FUNCTIONADAPTER";

	public QtyActivity context;
	/**
	 * Each label doubles as the button tag that onClick matches.
	 */
	String[] functions = new String[] { "Cancel",  "OK" };

	public TableIDFunctionAdapter(QtyActivity context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return functions.length;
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

		View view = null;
		Button textView = null;
		// Reuses convertView when given. Text, size and listener are reset every time because
		// recycled buttons may hold the other label.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.keyboard_button_view, parent, false);
		} else {
			view = convertView;
		}
		textView = (Button) view.findViewById(R.id.button);
		textView.setTextSize(20);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setText(functions[position]);
		textView.setOnClickListener(this);
		// Each button fills the parent's height and an equal share of its width. For example, a
		// 600-pixel-wide parent gives 300 per button.
		textView.getLayoutParams().height = parent.getHeight();
		textView.getLayoutParams().width = parent.getWidth() / getCount();
		textView.setTag(functions[position]);
		return textView;
	}

	@Override
	public void onClick(View v) {
		if ("CANCEL".equalsIgnoreCase(v.getTag().toString())) {
			context.finish();

		} else {
			context.setTableID("OK");
			context.setItem("QTY", "");
		}
	}
}
