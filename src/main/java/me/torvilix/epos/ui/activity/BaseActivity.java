package me.torvilix.epos.ui.activity;

import butterknife.ButterKnife;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.WBOImportTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.LogUtils;

/**
 * What every screen of the app shares: it registers itself as ePOSApplication.currentActivity,
 * shows the header message and the progress dialogs, and takes scanned codes.
 */
public class BaseActivity extends AppCompatActivity {
	private static final String TAG = "BaseActivity";
	private Dialog progress;
	private MaterialDialog progressText;

	protected boolean shouldInstallDrawer() {
		return false;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		ButterKnife.bind(this); // the screen's @BindView fields (its _ViewBinding)
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
							fresh = DAO.getInstance().getDao(Employee.class).countOf() == 0;
						} catch (Exception ex) {
							LogUtils.e(TAG, "employee count " + ex);
						}
						if (!fresh && (e == null || e.jobCode == null || e.jobCode.SecurityLevel <= 0)) {
							UIManager.alert("Wrong Password!");
							return;
						}
						if ("UPDATE".equalsIgnoreCase(action))
							new WBOImportTask(BaseActivity.this).execute();
					}
				})
				.show();
	}

	public void showProgress() {
		if (progress == null)
			progress = DialogUtils.getProgressDialog(this);
		if (!progress.isShowing())
			progress.show();
	}

	public void hideProgress() {
		if (progress != null && progress.isShowing())
			progress.dismiss();
	}

	public void showProgressNew() {
		showProgress();
	}

	public void hideProgressNew() {
		hideProgress();
	}

	public void showProgressText(String text) {
		if (progressText == null)
			progressText = new MaterialDialog.Builder(this).content("").progress(true, 0).cancelable(false).build();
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
