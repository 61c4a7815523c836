package me.torvilix.epos.ui.activity;

import butterknife.ButterKnife;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.WBODownloadTask;
import me.torvilix.epos.db.WBOImportTask;
import me.torvilix.epos.R;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.setting.SettingTools;
import me.torvilix.epos.socketio.ServerManager;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.adapter.GlobalMenuAdapter;
import me.torvilix.epos.utils.LogUtils;

/**
 * What every screen of the app shares: it registers itself as ePOSApplication.currentActivity,
 * shows the header message and the progress dialogs, and takes scanned codes. Where
 * shouldInstallDrawer() is true the screen gets the side menu (GlobalMenuAdapter), opened by the
 * action bar's menu button.
 */
public class BaseActivity extends AppCompatActivity {
	private static final String TAG = "BaseActivity";
	private Dialog progress;
	private MaterialDialog progressText;
	private DrawerLayout drawer;

	protected boolean shouldInstallDrawer() {
		return false;
	}

	@Override
	public void setContentView(int layoutResID) {
		// The screen's own layout must be the first child of the DrawerLayout, as its main
		// content. The menu follows as the START drawer.
		if (shouldInstallDrawer()) {
			drawer = new DrawerLayout(this);
			// The layout is inflated against the drawer without attaching, so its layout params
			// are built for DrawerLayout, and then it is added.
			drawer.addView(getLayoutInflater().inflate(layoutResID, drawer, false));
			ListView menu = new ListView(this);
			menu.setBackgroundColor(Color.WHITE);
			menu.setAdapter(new GlobalMenuAdapter(this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGlobalMenu((String) v.getTag());
				}
			}));
			// The menu is a third of the screen width, e.g. 1280 px wide gives 426 px.
			drawer.addView(menu, new DrawerLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 3,
					DrawerLayout.LayoutParams.MATCH_PARENT, GravityCompat.START));
			// The drawer has to be the content view before the toggle is tied to it and the action
			// bar is asked for.
			super.setContentView(drawer);
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, R.string.menu, R.string.menu);
			drawer.addDrawerListener(toggle);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// This brings the action bar icon in line with the drawer's state, so the menu button
			// shows instead of the up arrow.
			toggle.syncState();
		} else
			super.setContentView(layoutResID);
		ButterKnife.bind(this); // the screen's @BindView fields (its _ViewBinding)
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button, and only where a drawer was installed, opens the menu. Everything
		// else keeps the default handling.
		if (drawer == null || item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);
		// false: the menu opens without animation.
		drawer.openDrawer(GravityCompat.START, false);
		return true;
	}

	/**
	 * A side menu entry, by its command: Version, IP, Update and About have no work in the code.
	 */
	void onGlobalMenu(String cmd) {
		// The drawer is non-null here: menu entries exist only where setContentView installed it.
		drawer.closeDrawer(GravityCompat.START, false);
		if ("Settings".equals(cmd))
			startActivity(new Intent(this, SettingsActivity.class));
		else if ("NETSETTING".equals(cmd))
			new SettingTools().loadSetting();
		else if ("SERVER".equals(cmd))
			ServerManager.getInstance().changeServer();
		else if ("Sync".equals(cmd)) // as Receive Menu
			new WBODownloadTask(this, -1L).execute();
		else if ("REPORT".equals(cmd))
			startActivity(new Intent(this, ReportActivity.class));
		else if ("Exit".equals(cmd)) { // as AppExitFunction
			// exitApp() finishes every activity of the task, not just this one.
			finish();
			exitApp();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set in onCreate and again in onResume, so the last screen to come back to the
		// front is the current one.
		ePOSApplication.currentActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ePOSApplication.currentActivity = this;
	}

	/**
	 * The header line of the screen; isActive marks a warning.
	 */
	public void showMessage(String msg, boolean isActive, boolean autoClose) {
		// Every message is logged at error level. autoClose and count have no effect here.
		Log.e(TAG, (isActive ? "WARNING " : "") + msg);
		setTitle(msg);
	}

	public void showMessage(String msg, boolean isActive, boolean autoClose, int count) {
		showMessage(msg, isActive, autoClose);
	}

	/**
	 * A code read by a scanner; screens that take codes override it.
	 */
	public void scanned(String s) {
	}

	public void showScreen(Long id) {
	}

	public void updateOrder() {
	}

	/**
	 * Asks for the login code of an employee with a security level before the action; on a
	 * terminal that holds no employees yet (a fresh start) the import runs without one.
	 */
	public void showPasswordDialog(final String action) {
		new MaterialDialog.Builder(this)
				.title(action)
				.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
				.negativeText("CANCEL")
				.input("Password", "", new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						Employee e = DataSource.getUserByLoginCode(input.toString());
						boolean fresh = false;
						try {
							// If the count fails, fresh stays false and a valid code is still
							// required.
							fresh = DAO.getInstance().getDao(Employee.class).countOf() == 0;
						} catch (Exception ex) {
							LogUtils.e(TAG, "employee count " + ex);
						}
						// Only an employee whose job code has a SecurityLevel above 0 may go on,
						// except on a fresh terminal.
						if (!fresh && (e == null || e.jobCode == null || e.jobCode.SecurityLevel <= 0)) {
							UIManager.alert("Wrong Password!");
							return;
						}
						// Only "UPDATE" runs anything. Any other action passes the check and does
						// nothing.
						if ("UPDATE".equalsIgnoreCase(action))
							new WBOImportTask(BaseActivity.this).execute();
					}
				})
				.show();
	}

	public void showProgress() {
		// A single dialog is made once and reused. Repeated calls do not stack dialogs.
		if (progress == null)
			progress = DialogUtils.getProgressDialog(this);
		if (!progress.isShowing())
			progress.show();
	}

	public void hideProgress() {
		if (progress != null && progress.isShowing())
			progress.dismiss();
	}

	/**
	 * The "New" variants share the same dialog. They exist so screens can override them, as the
	 * order screen does to redraw the order.
	 */
	public void showProgressNew() {
		showProgress();
	}

	public void hideProgressNew() {
		hideProgress();
	}

	public void showProgressText(String text) {
		if (progressText == null)
			progressText = new MaterialDialog.Builder(this).content("").progress(true, 0).cancelable(false).build();
		// A null text shows "Please wait...".
		progressText.setContent(text == null ? "Please wait..." : text);
		if (!progressText.isShowing())
			progressText.show();
	}

	public void hideProgressText() {
		if (progressText != null && progressText.isShowing())
			progressText.dismiss();
	}

	public void exitApp() {
		finishAffinity();
	}
}
