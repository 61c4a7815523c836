package me.torvilix.epos.ui.activity;

import android.os.Bundle;

/**
 * The settings screen; while it is open, backup/restore and the fiskaly client choice show their
 * dialogs on it.
 */
public class SettingsActivity extends BaseActivity {
	public static SettingsActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
