package me.torvilix.epos.ui;

import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Function;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.security.SecListener;
import me.torvilix.epos.utils.LogUtils;

/**
 * Security levels: a function, discount or media with a security level above the signed-in
 * employee's job code level asks for the login code of an employee whose level is high enough;
 * approvedBy holds who approved the last check.
 */
public class SecManager {
	private static final String TAG = "SecManager";
	public static Employee approvedBy;
	private static SecManager instance;

	public static SecManager getInstance() {
		if (instance == null)
			instance = new SecManager();
		return instance;
	}

	public void checkSecuirtyFunction(int functionID, SecListener listener) {
		Function f = DataSource.getFunction(Long.valueOf(functionID));
		// An unknown function id counts as level 0, which always passes.
		checkSecuirtyLevel(f == null ? 0 : f.security, listener);
	}

	public void checkSecuirtyLevel(int level, SecListener listener) {
		// Cleared first so a failed or cancelled check leaves no approver behind.
		approvedBy = null;
		if (allowed(ePOSApplication.employee, level)) {
			approvedBy = ePOSApplication.employee;
			listener.ok();
		} else {
			showCheckLoginCodeDialog(level, listener, true);
		}
	}

	private static boolean allowed(Employee e, int level) {
		// A level of 0 or below needs no code.
		if (level <= 0)
			return true;
		// With no signed-in employee or no job code, any positive level fails.
		return e != null && e.jobCode != null && e.jobCode.SecurityLevel >= level;
	}

	/**
	 * Asks for an employee's login code; the dialog comes back until a known code is entered when
	 * it is not cancelable.
	 */
	public void showCheckLoginCodeDialog(boolean cancelable) {
		// With level 0 and no listener, any known code passes and only sets approvedBy.
		showCheckLoginCodeDialog(0, null, cancelable);
	}

	private void showCheckLoginCodeDialog(final int level, final SecListener listener, final boolean cancelable) {
		new MaterialDialog.Builder(ePOSApplication.currentActivity)
				.title("Security Code")
				.content(level > 0 ? "Security level " + level + " required" : "Enter login code")
				.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
				.cancelable(cancelable)
				.negativeText(cancelable ? "CANCEL" : "")
				.input("Code", "", new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						Employee e = DataSource.getUserByLoginCode(input.toString());
						// A known code below the level is refused like an unknown one.
						if (e == null || !allowed(e, level)) {
							LogUtils.e(TAG, e == null ? "code not found" : "level too low");
							UIManager.alert(e == null ? "Wrong Code!" : "Not Allowed!");
							if (!cancelable)
								showCheckLoginCodeDialog(level, listener, cancelable);
							return;
						}
						// Set before listener.ok so the listener can read who approved.
						approvedBy = e;
						if (listener != null)
							listener.ok();
					}
				})
				.show();
	}
}
