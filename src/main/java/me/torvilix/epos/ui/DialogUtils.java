/*
 * Builds MaterialDialog dialogs with fixed texts: the first two are returned unshown for the
 * caller to show and dismiss, while showInputDialog shows its own.
 */
package me.torvilix.epos.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;

import me.torvilix.epos.ePOSApplication;

/**
 * The app's plain dialogs: a message with OK, a progress spinner and a one-line input.
 */
public class DialogUtils {
	public static Dialog getMsgDialog(Context context, String msg) {
		return new MaterialDialog.Builder(context)
				.content(msg)
				.positiveText("OK")
				.build();
	}

	/**
	 * An indeterminate spinner that the user cannot cancel, so the caller has to dismiss it.
	 */
	public static Dialog getProgressDialog(Context context) {
		return new MaterialDialog.Builder(context)
				.content("Please wait...")
				.progress(true, 0)
				.cancelable(false)
				.build();
	}

	/**
	 * Built on ePOSApplication.currentActivity, not a passed context, so that activity must still
	 * be alive; the setter receives the entered text as a String.
	 */
	public static void showInputDialog(String title, final ISetValue setter) {
		new MaterialDialog.Builder(ePOSApplication.currentActivity)
				.title(title)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.input("", "", new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						setter.setValue(input.toString());
					}
				})
				.show();
	}
}
