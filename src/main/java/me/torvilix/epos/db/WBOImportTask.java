/*
 * Imports menu and configuration data from a .upd file in the external-storage folder wbo/out, and
 * shows progress in a modal dialog. It first tells other terminals to run a menu check: a server
 * broadcasts the notice, a client sends a command. It then decodes the file once per class in
 * toSyncs with CSVDecoder, and publishes one message per class, which advances a progress bar
 * whose maximum equals toSyncs.length. When the work ends the OK button is enabled, and dismissing
 * the dialog either restarts the app or shows a failure message.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.File;

import me.torvilix.epos.Utils;
import me.torvilix.epos.data.Account;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.EmployeeJobCode;
import me.torvilix.epos.data.Function;
import me.torvilix.epos.data.JobCode;
import me.torvilix.epos.data.MajorGroup;
import me.torvilix.epos.data.MealPeriod;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Modifier;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevel;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.data.Tax;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.WSServer;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.utils.CSVDecoder;
import me.torvilix.epos.utils.LogUtils;

public class WBOImportTask extends AsyncTask<Void, String, Boolean> {
	private Context context;

	private String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wbo";
	private String OUTPUT_FOLDER = Environment.getExternalStorageDirectory() + "/wbo/out/";
	private int serverResponseCode = 0;
	private String TAG = "SYNCDATA";
	/**
	 * The array order is the import order. Each class adds one progress step because the bar
	 * maximum is toSyncs.length.
	 */
	Class[] toSyncs = new Class[] { MajorGroup.class, Department.class,
			Tax.class, Discount.class, PLU.class, Modifier.class,
			SystemPrinter.class, JobCode.class, Employee.class, EmployeeJobCode.class, Media.class, PriceLevel.class ,
			MealPeriod.class, Screen.class, Button.class, Function.class, Config.class, Account.class };
	MaterialDialog dialog;
	View okButton;
	public WBOImportTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
// If no .upd file is found, srcpath keeps its initial value and every decode call receives it.
String srcpath="";

			// The menu-check notice is best effort: a failure is only printed and the import
			// continues.
			try{
				if(ePOSApplication.IS_SERVER){
					WSServer.informAllMenuCheck();
				}else
					WSClient.getInstance().execClient("MENU_CHECK_NOW", "", String.class);
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				File folder = new File(OUTPUT_FOLDER);
				// listFiles returns null when the folder is missing. The resulting exception goes
				// to the outer catch, which publishes its message and returns false.
				File[] listOfFiles = folder.listFiles();
				// the first .upd file found is imported
				for (int i = 0; i < listOfFiles.length; i++) {
					if (!listOfFiles[i].getName().endsWith(".upd"))
						continue;
					srcpath = listOfFiles[i].getAbsolutePath();
					break;
				}

				CSVDecoder dcr = new CSVDecoder(context);

				for(int i=0; i<toSyncs.length; i++){
					Class dbClass = toSyncs[i];
					String msg = "Updated  ";

					// If one class fails, its message is replaced with the class name and reason,
					// but the remaining classes are still imported and the task still returns
					// true.
					try{
						int number = (int) dcr.decode(srcpath, dbClass);
						msg = msg + number + " record(s)\n";
					}catch(Exception e){
						msg = dbClass.getSimpleName() + " Failed! Reason: "+e.toString()+"\n";
					}
					// The last class's message carries the completion text, so the final dialog
					// content shows it.
					if(i==toSyncs.length-1)
						msg = msg+"All Import Done!";
					publishProgress(msg);
				}
				return true;
			}catch(Exception e){
				publishProgress(e.getMessage());
				return false;
			}
	}
	
	

	@Override
	protected void onProgressUpdate(String... values) {
		// Each message replaces the dialog content instead of appending to it, and each one
		// advances the bar by one.
		dialog.setContent(values[0]);
		dialog.incrementProgress(1);
	}

	@Override
	protected void onPreExecute() {
		// With autoDismiss off and cancelable off, the dialog closes only through onPositive's
		// explicit dismiss.
		dialog = new MaterialDialog.Builder(context)
				.title("Import From "+ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER)
				.content("")
				.theme(Theme.DARK)
				.autoDismiss(false)
				.positiveText("OK")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onNeutral(MaterialDialog dialog) {
						super.onNeutral(dialog);
					}

					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
					}
				})
				.progress(false, toSyncs.length)
				.cancelable(false)
				.build();
		okButton = dialog.getActionButton(DialogAction.POSITIVE);
		// OK stays disabled until onPostExecute, so the dialog cannot be closed while the import
		// runs.
		okButton.setEnabled(false);
		dialog.show();
	}
	
	@Override
	protected void onPostExecute(final Boolean success) {			
		okButton.setEnabled(true);
		// The listener is attached only here, so the restart or the failure dialog follows the
		// user pressing OK.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(success){
					Utils.restart();
					LogUtils.e(TAG, "do nothing");
				}else{
					DialogUtils.getMsgDialog(context, "Import Data Failed!").show();
				}
			}
		});
	}
}
