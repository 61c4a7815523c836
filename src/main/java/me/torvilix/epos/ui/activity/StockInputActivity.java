package me.torvilix.epos.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import me.torvilix.epos.R;
import me.torvilix.epos.ui.adapter.StockListAdapter;
import me.torvilix.epos.ui.adapter.StockNumberPadAdapter;

/**
 * Stock count entry: the stock items of the S1..S5 screens with a quantity each, typed on a
 * number pad that shows when a quantity field takes the focus.
 */
public class StockInputActivity extends BaseActivity {
	StockListAdapter adapter;
	GridView numberPad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_input);
		ListView lv = (ListView) findViewById(R.id.stocklist);
		adapter = new StockListAdapter(this, lv);
		lv.setAdapter(adapter);
		numberPad = (GridView) findViewById(R.id.stocknumberpad);
		// The pad's keys go to the stock list adapter, which owns the focused quantity field.
		numberPad.setAdapter(new StockNumberPadAdapter(adapter));
		// Starts hidden; showNumberPad shows it and nothing here hides it again.
		numberPad.setVisibility(View.GONE);
	}

	public void showNumberPad() {
		numberPad.setVisibility(View.VISIBLE);
	}

	public void close(View view) {
		finish();
	}
}
