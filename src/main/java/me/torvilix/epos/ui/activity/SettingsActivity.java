package me.torvilix.epos.ui.activity;

import android.os.Bundle;
import android.view.View;

import me.torvilix.epos.R;
import me.torvilix.epos.utils.BackupTerm;

/**
 * The settings screen; while it is open, backup/restore and the fiskaly client choice show their
 * dialogs on it. Its entries: backup and restore of the settings and menu (to and from a drive
 * chosen on the file chooser, or the local folder).
 */
public class SettingsActivity extends BaseActivity {
	public static SettingsActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_settings);
	}

	public void backup(View v) {
		BackupTerm.getInstance().backup();
	}

	public void backupMenu(View v) {
		BackupTerm.getInstance().backupMenu();
	}

	public void restore(View v) {
		BackupTerm.getInstance().restore();
	}

	public void backupSettingToLocal(View v) {
		BackupTerm.getInstance().backupSettingToLocal();
	}

	public void restoreSettingFromLocal(View v) {
		BackupTerm.getInstance().restoreSettingFromLocal();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
