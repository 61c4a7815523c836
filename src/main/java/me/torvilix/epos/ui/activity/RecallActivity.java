/*
 * Shows a grid of bar tabs, built by BarTabAdapter for the recall type in the RECALLTYPE extra,
 * and hands a chosen order back to the starting activity. returnResult sends the order id, plus
 * the tab text when present, under RESULT_OK. Cancel finishes without a result, which the caller
 * receives as RESULT_CANCELED.
 */
package me.torvilix.epos.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import me.torvilix.epos.R;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.adapter.BarTabAdapter;

public class RecallActivity extends BaseActivity {

	Button btnCancel ;
	GridView pad;
	private int type = 0;
	String msg ="";
	BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen);

		int type = getIntent().getIntExtra("RECALLTYPE", 0);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				closeme();
			}});

		pad = (GridView)findViewById(R.id.keypad);

		// Handheld terminals get 3 columns; all others get 10.
		if(ePOSApplication.IS_HAND_HELD)
			pad.setNumColumns(3);
		else
			pad.setNumColumns(10);
		pad.setAdapter(new BarTabAdapter(this, type));

		showMessage("<Back", false, false);
	}

	private void closeme(){
		finish();
	}


	public void returnResult(Pair<Long, String> orderInfo){

		Intent i = new Intent();

		i.putExtra("ORDERID", orderInfo.first);
		// TAB is added only when the order has tab text, so the caller must allow it to be absent.
		if(orderInfo.second != null){
			i.putExtra("TAB", orderInfo.second);
		}
		setResult(RESULT_OK, i );
		finish();

	}

	@Override
	protected boolean shouldInstallDrawer() {
		return false;
	}
}
