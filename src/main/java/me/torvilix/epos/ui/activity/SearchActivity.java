package me.torvilix.epos.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import me.torvilix.epos.R;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.adapter.SearchListAdapter;

/**
 * Product search: the items whose name begins with what is typed; a tap adds one to the order.
 * With ISBARCODE (price check) a scanned or typed barcode shows the item and its price instead.
 */
public class SearchActivity extends BaseActivity {
	SearchListAdapter adapter;
	EditText etSearch;
	TextView tvPrice;
	boolean isBarcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		isBarcode = getIntent().getBooleanExtra("ISBARCODE", false);
		etSearch = (EditText) findViewById(R.id.etSearch);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		ListView lv = (ListView) findViewById(R.id.searchlist);
		adapter = new SearchListAdapter(this);
		lv.setAdapter(adapter);
		// The watcher is added only outside barcode mode, so in price-check mode typing never
		// filters the list; a lookup happens only on the search button or a scan.
		if (!isBarcode) {
			etSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Emptying the field resets the list instead of searching with an empty
					// prefix.
					if (s.length() == 0)
						adapter.reset();
					else
						adapter.updateData(s.toString(), false);
				}
			});
		}
	}

	/** the search button: in barcode mode looks the typed code up */
	public void search(View view) {
		// In barcode mode the typed code goes through the same path as a scanned one.
		if (isBarcode)
			scanned(etSearch.getText().toString());
		else
			adapter.updateData(etSearch.getText().toString(), false);
	}

	/**
	 * Shows the item's description with price1 in the app currency's format, or the code that
	 * matched nothing.
	 */
	@Override
	public void scanned(String s) {
		PLU plu = DataSource.getItem(s);
		if (plu == null) {
			tvPrice.setText("Item Not Found For " + s);
		} else {
			tvPrice.setText(plu.itemDesc + "  " + ePOSApplication.currency.getDF().format(plu.price1));
		}
	}

	public void close(View view) {
		finish();
	}
}
