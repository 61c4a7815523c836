/*
 * Runs the end-of-day sales reset off the UI thread: it backs up the sales database file, deletes
 * the day's transactional rows, records a Z entry and zips the backup folder. doInBackground does
 * the work in a fixed order and returns false if any step outside its two inner try blocks throws.
 * onPostExecute then either starts CleanBackupUpload or shows a failure dialog on the Context
 * given to the constructor. When open orders exist, deletions are limited to closed orders' rows
 * so that open orders survive the reset.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.litesuits.common.io.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.torvilix.epos.LoginManager;
import me.torvilix.epos.api.CleanBackupUpload;
import me.torvilix.epos.connect.fiskaltrust.FiskalTrustManager;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Ordervoid;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.data.StockQty;
import me.torvilix.epos.data.SystemLog;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.report.StockStatusReport;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.utils.ZipUtils;

public class EODSalesTask extends AsyncTask<Void, Integer, Boolean> {
	private Context context;
	
	/**
	 * Timestamp used in the copied database name, giving wellpos-sales-yyyy-MM-dd-HH-mm-ss.db;
	 * second resolution keeps several backups from the same day apart.
	 */
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/**
	 * Target folder for the zipped backup; doInBackground creates it if it is absent.
	 */
	private String resetFolder = "/sdcard/wbobackupzip/";
	DateFormat DAYF = new SimpleDateFormat("yyyyMMddHHmmss");

	public EODSalesTask(Context con){
		context = con;
	}
	@Override
	protected void onPreExecute() {
	}


	@Override
	protected Boolean doInBackground(Void... p1) {
		System.out.printf("");
		try {
			if(ePOSApplication.AUTO_CLOCK_OUT_EOD)LoginManager.getLM().clockAllOut();

			// The copy is taken before any deletion, so a failure later in the sequence still
			// leaves the full day's data in the backup file.
			File currentDB = new File("/sdcard/wellpos-sales.db");
			File directory = new File("/sdcard/salesbackup/");
			File dir = new File(resetFolder);


			if(!directory.exists())directory.mkdir();
			if(!dir.exists())dir.mkdir();
			FileUtils.copyFile(currentDB,  new File("/sdcard/salesbackup/wellpos-sales-"+df.format(new Date())+".db"));
			String openClause = "";
			String openTable = "";
			// With open orders present, child tables are filtered to rows whose order is closed
			// and ordermain to closed orders only; otherwise both strings stay empty and every row
			// is deleted.
			if (ePOSApplication.hasOpenOrder()) {
				openClause = " WHERE orderid in (select id from ordermain WHERE isClosed = 1) ";
				openTable = " WHERE isclosed = 1 ";
			}

			if (ePOSApplication.isHK2()) {
				DAO.getInstance().getDao(StockQty.class).executeRawNoArgs("DELETE FROM stockqty");
				StockStatusReport rpt = new StockStatusReport();
				rpt.genReport();
				rpt.closeDailyStock();
			}

			if(ePOSApplication.isFiskalTrust){
				FiskalTrustManager.getInstance().closing();
			}

			// Child tables are cleared before ordermain because openClause's subquery reads
			// ordermain.isClosed; if ordermain were deleted first, the closed orders' child rows
			// would no longer match and would be left behind.
			DAO.getInstance().getDao(Ordervoid.class).executeRawNoArgs("DELETE FROM ordervoid"+openClause);
            DAO.getInstance().getDao(Ordervoid.class).executeRawNoArgs("DELETE FROM ordervoidlog"+openClause);

            DAO.getInstance().getDao(PayInOut.class).executeRawNoArgs("DELETE FROM functionlog");
            DAO.getInstance().getDao(SystemLog.class).executeRawNoArgs("DELETE FROM systemlog");
            DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM payinout");
            DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM orderpay"+openClause);
            DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM ordertax"+openClause);
            DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM orderticket"+openClause);
            DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM orderitem"+openClause);
			DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM cashdeclare");
			DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM mediadeclare");
			DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM employeets");
            DAO.getInstance().getDao(OrderTender.class).executeRawNoArgs("DELETE FROM mediadeclareitem");
			DAO.getInstance().getDao(Order.class).executeRawNoArgs("DELETE FROM ordermain "+openTable);


			// The Z record is written after functionlog was emptied, so it is the entry carried
			// into the new day; its remark holds the next Z counter value from SPIDUtils.
			FunctionLog fun = new FunctionLog();
			fun.id = System.currentTimeMillis();
			fun.functionID = 9999L;
			fun.name = "Z";
			fun.remark =   ""+SPIDUtils.getInstance().nextIDForTag(IDType.Z);
			fun.total = 0d;
			fun.recordTime = new Date();
			DAO.getInstance().getDao(FunctionLog.class).create(fun);
			try{
				DAO.getInstance().getDao(FunctionLog.class).createOrUpdate(fun);
			}catch (Exception e){
			}
			// The shift and call-number counters restart only after all deletions and the Z record
			// have succeeded.
			ePOSApplication.resetShift1();


			SPIDUtils.getInstance().resetZType(IDType.CALLNO);
			// Name shape: WBOBACKUP-<site>-<store>-<termID>-yyyyMMddHHmmss, saved under
			// resetFolder with a .zip suffix.
			String backupZipName = "WBOBACKUP-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID + "-" + DAYF.format(new Date());
			// A zip failure is swallowed, so the reset still reports success.
			try {
				ZipUtils.zipFile("/sdcard/wbobackup", resetFolder + "" + backupZipName + ".zip");
			}catch (Exception e){
			}
			Log.e("EODRESET",  "EODRESET DONE " );
			
		} catch (Exception e) {
			// A failure stops the remaining steps; rows already deleted stay deleted, while the
			// database copy made at the start remains on disk.
			Log.e("EODRESET",  "EODRESETERROR " +  e.getMessage());
			return false;
		}
		return true;
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Only a successful reset triggers CleanBackupUpload; any exception it throws here is
		// printed and not shown to the user.
		if(result) {
			try {
				new CleanBackupUpload().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
            DialogUtils.getMsgDialog(context, "\n Reset Sales Failed!").show();
		}
	}
	
}
