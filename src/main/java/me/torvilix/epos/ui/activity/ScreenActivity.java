/*
 * Shows the screen list: the layout's keypad grid is filled by a ScreenAdapter, no navigation
 * drawer is installed, and each resume sets the header message to "SCREEN LIST".
 */
package me.torvilix.epos.ui.activity;

import android.os.Bundle;
import android.widget.GridView;

import me.torvilix.epos.R;
import me.torvilix.epos.ui.adapter.ScreenAdapter;

public class ScreenActivity extends BaseActivity {

    GridView pad;

    @Override
    protected boolean shouldInstallDrawer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen);
        pad=findViewById(R.id.keypad);
        pad.setAdapter(new ScreenAdapter(this));

    }

    @Override
	protected void onResume() {
		super.onResume();
		showMessage("SCREEN LIST",false, false);
	}

}
