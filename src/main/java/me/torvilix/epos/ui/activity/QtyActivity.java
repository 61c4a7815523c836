package me.torvilix.epos.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import me.torvilix.epos.R;
import me.torvilix.epos.ui.adapter.QtyFunctionAdapter;
import me.torvilix.epos.ui.adapter.QtyKBAdapter;
import me.torvilix.epos.ui.adapter.TableIDFunctionAdapter;

/**
 * A number pad that asks for a quantity, or with MODE "MODE_TABLE_ID" for a table number.
 * OK returns the number to the caller (extras "QTY" or "TABLEID"); an empty entry is refused.
 */
public class QtyActivity extends BaseActivity {
	public static final String MODE_TABLE_ID = "MODE_TABLE_ID";
	EditText display;
	TextView title;
	boolean tableMode;
	String tableID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qty);
		// A missing MODE, or any other value, means quantity mode.
		tableMode = MODE_TABLE_ID.equals(getIntent().getStringExtra("MODE"));
		title = (TextView) findViewById(R.id.tvQtyTitle);
		title.setText(tableMode ? "Table No." : getString(R.string.input_qty));
		display = (EditText) findViewById(R.id.qtydisplay);
		GridView keypad = (GridView) findViewById(R.id.qtykeypad);
		keypad.setAdapter(new QtyKBAdapter(this, keypad, display));
		GridView functions = (GridView) findViewById(R.id.qtyfunctions);
		if (tableMode)
			functions.setAdapter(new TableIDFunctionAdapter(this));
		else
			functions.setAdapter(new QtyFunctionAdapter(this));
	}

	/** OK of the table pad */
	public void setTableID(String s) {
		// This is only stored. setItem() returns what is on the display.
		tableID = s;
	}

	/** OK: the number on the display goes back to the caller */
	public void setItem(String name, String value) {
		String v = display.getText().toString().trim();
		// The pattern takes digits with an optional fraction: "12", "3.5" and "3." are accepted;
		// "", ".5" and "-1" are refused.
		if (v.length() == 0 || !v.matches("[0-9]+(\\.[0-9]*)?")) {
			showMessage(tableMode ? "Please input table number" : "Please input quantity", true, true);
			return;
		}
		Intent data = new Intent();
		// The extra is named "TABLEID" in table mode and otherwise by `name`. `value` is not used.
		data.putExtra(tableMode ? "TABLEID" : name, v);
		setResult(RESULT_OK, data);
		finish();
	}
}
