package me.torvilix.epos.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import me.torvilix.epos.R;
import me.torvilix.epos.db.ListAllLockedTableStatusTask;
import me.torvilix.epos.ui.adapter.LockedTableAdapter;

/**
 * The open tables and tabs of all terminals; a locked one can be unlocked by a tap.
 */
public class LockedTableListActivity extends BaseActivity {
	LockedTableAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locked_table_list);
		GridView gv = (GridView) findViewById(R.id.lockedtablelist);
		adapter = new LockedTableAdapter();
		gv.setAdapter(adapter);
		// The task fills the adapter once it is already attached to the grid, so the grid shows
		// the result.
		new ListAllLockedTableStatusTask(adapter).execute();
	}

	/**
	 * This takes a View so it fits an onClick handler. The view is not used.
	 */
	public void close(View view) {
		finish();
	}
}
