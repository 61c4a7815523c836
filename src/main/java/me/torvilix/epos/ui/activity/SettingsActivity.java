/*
 * Builds its whole screen in code: a vertical list inside a ScrollView, with one button per job
 * name, one check box per switch key and one tappable label per text key, each read from a string
 * array. Check boxes and text dialogs write straight to the default SharedPreferences through
 * save(), which commits and then reloads the app's settings. The static instance field points at
 * the screen from onCreate until its onDestroy, for code elsewhere to reach it.
 */
package me.torvilix.epos.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import me.torvilix.epos.R;
import me.torvilix.epos.connect.fiskaly.FISManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.BackupTerm;

/**
 * The settings screen; while it is open, backup/restore and the fiskaly client choice show their
 * dialogs on it. Its jobs come first, then one entry per setting of the app's default preferences
 * (a text setting is edited in a dialog, an on/off one is a check box); a saved value is taken in
 * at once (ePOSApplication.loadSettings).
 */
public class SettingsActivity extends BaseActivity {
	/**
	 * Holds the most recently created screen; only that same screen's onDestroy clears it, so
	 * destroying an older screen after a newer one was created leaves the newer reference in
	 * place.
	 */
	public static SettingsActivity instance;
	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setTitle("Settings");
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		// Job labels double as the keys matched in run(), so each entry in settings_jobs must
		// equal a case there exactly, or its button does nothing.
		for (final String job : getResources().getStringArray(R.array.settings_jobs)) {
			Button b = new Button(this);
			b.setText(job);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					run(job);
				}
			});
			list.addView(b);
		}
		for (final String key : getResources().getStringArray(R.array.setting_switches)) {
			CheckBox c = new CheckBox(this);
			c.setText(key);
			// Only a stored Boolean true checks the box; a missing key, or a value stored as
			// another type, shows unchecked.
			c.setChecked(Boolean.TRUE.equals(pref.getAll().get(key)));
			c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton b, boolean on) {
					// Each toggle is saved at once; there is no separate save step.
					save(pref.edit().putBoolean(key, on));
				}
			});
			list.addView(c);
		}
		for (final String key : getResources().getStringArray(R.array.setting_texts)) {
			final TextView t = new TextView(this);
			t.setText(key);
			t.setPadding(0, 8, 0, 8);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The value is read at tap time, so the dialog shows what was last saved, and
					// any stored type is shown through toString().
					Object value = pref.getAll().get(key);
					new MaterialDialog.Builder(SettingsActivity.this).title(key).positiveText("OK").negativeText("CANCEL")
							.input(key, value == null ? "" : value.toString(), true, new MaterialDialog.InputCallback() {
								@Override
								public void onInput(MaterialDialog dialog, CharSequence input) {
									// A blank entry is allowed and saved as an empty string; the
									// key is always rewritten as a String.
									save(pref.edit().putString(key, input.toString()));
								}
							}).show();
				}
			});
			list.addView(t);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	void save(SharedPreferences.Editor edit) {
		// commit() writes before it returns, so loadSettings sees the value just set.
		edit.commit();
		ePOSApplication.loadSettings(pref);
	}

	void run(String job) {
		BackupTerm backup = BackupTerm.getInstance();
		// The String switch compares with equals(); a label with no matching case runs nothing.
		switch (job) {
		case "Backup": backup.backup(); break;
		case "Restore": backup.restore(); break;
		case "Backup Menu": backup.backupMenu(); break;
		case "Backup Setting To Local": backup.backupSettingToLocal(); break;
		case "Restore Setting From Local": backup.restoreSettingFromLocal(); break;
		case "Create TSS": FISManager.INSTANCE.createTSS(); break;
		case "Init TSS": FISManager.INSTANCE.initTSS(); break;
		case "Change PIN": FISManager.INSTANCE.changePIN(); break;
		case "Create Client": FISManager.INSTANCE.createClient(); break;
		case "List Client": FISManager.INSTANCE.listClient(); break;
		}
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only if it still points at this screen.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
