/*
 * Restores the sales database from a zip backup at a fixed external-storage path once the user
 * confirms. restoreZip shows an alert if the zip is missing; otherwise showConfirm opens a dialog
 * giving the backup's modification time. Only the dialog's OK button calls _restore, which sets
 * the current database aside, unzips the backup and puts the old file back if extraction throws.
 * Every alert and dialog is attached to ePOSApplication.currentActivity.
 */
package me.torvilix.epos.net;

import android.graphics.Color;
import android.view.Gravity;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.tapadoo.alerter.Alerter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.torvilix.epos.R;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.ZipUtils;

public class RestoreSalesDB {

	public static void restoreZip() {
		File file=new File("/sdcard/r10sync/sale.zip");
		if(!file.exists()){
			Alerter.create(ePOSApplication.currentActivity)
			.setTitle("No Backup DB Found!")
			.setBackgroundColorRes(R.color.material_red_600)
			.setIcon(R.drawable.ic_error_white_24dp)
			.show();
		}
		else{
			showConfirm(file);
		}
	}
	
	private static void showConfirm(final File file) {
		final NormalDialog dialog = new NormalDialog(ePOSApplication.currentActivity);
		DateFormat fmt = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
		// Handheld devices get the dialog at 0.9 of the width instead of 0.45; the text, buttons
		// and height are otherwise identical.
		if(ePOSApplication.IS_HAND_HELD){
			dialog.isTitleShow(false).cornerRadius(5).content("\nFile Backup "+ fmt.format(new Date(file.lastModified())) + ", Restore Now\n").contentTextSize(20).contentGravity(Gravity.CENTER).contentTextColor(Color.BLACK)
					.dividerColor(Color.parseColor("#222222")).btnTextSize(30, 30)
					.btnText("Cancel", "OK")
					.widthScale(0.9f)
					.heightScale(0.8f)
					.show();
		}else{
			dialog.isTitleShow(false).cornerRadius(5).content("\nFile Backup "+fmt.format(new Date(file.lastModified()))+ ", Restore Now\n").contentTextSize(20).contentGravity(Gravity.CENTER).contentTextColor(Color.BLACK)
					.dividerColor(Color.parseColor("#222222")).btnTextSize(30, 30)
					.btnText("Cancel", "OK")
					.widthScale(0.45f)
					.heightScale(0.8f)
					.show();
		}
		
		// The listeners follow the btnText order: the first is Cancel and only closes the dialog;
		// the second is OK and runs the restore after closing.
		dialog.setOnBtnClickL(
				new OnBtnClickL() {
					@Override
					public void onBtnClick() {
						dialog.dismiss();
					}
				},
				new OnBtnClickL() {
					@Override
					public void onBtnClick() {
						dialog.dismiss();
						_restore(file);
					}
				});
		
		
	}

	
	/**
	 * Moves the current database aside before unzipping, and puts it back if extraction fails.
	 */
	private static void _restore(File file) {
		File db = new File("/sdcard/wellpos-sales.db");
		File old = new File("/sdcard/wellpos-sales.db.bak");
		try {
			// Moving it aside first stops the extracted file meeting an existing one of the same name.
			if(db.exists()){ old.delete(); db.renameTo(old); }
			ZipUtils.unzipFile(file,new File("/sdcard"));
			// This line is reached only when unzipFile returns without throwing, so the set-aside
			// copy is discarded.
			old.delete();
		} catch (Exception e) {
			e.printStackTrace();
			// This runs only when a backup exists; any partly written database is removed first so
			// the backup can take its place.
			if(old.exists()){ db.delete(); old.renameTo(db); }
			Alerter.create(ePOSApplication.currentActivity)
			.setTitle("Restore Failed!")
			.setBackgroundColorRes(R.color.material_red_600)
			.setIcon(R.drawable.ic_error_white_24dp)
			.show();
		}
	}
	
}
