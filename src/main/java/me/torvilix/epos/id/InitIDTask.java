/*
 * Runs in the background to seed the ID counter table once. It gets the ID DAO and the default
 * shared preferences, then runs CheckID for each IDType in turn. Types backed by a table pass a
 * MAX query over that table (ORDER_VOID reads the voidid column); the rest pass null, so only
 * their stored preference value counts. The task always reports true, and neither the progress nor
 * the post-execute hook acts on it.
 */
package me.torvilix.epos.id;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import me.torvilix.epos.data.ID;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.IDType;

public class InitIDTask extends AsyncTask<Void, Integer, Boolean>{

	Dao dao = null;
	SharedPreferences pref = null;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			dao = DAO.getInstance().getDao(ID.class);
			pref = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
		}catch(Exception e){
			e.printStackTrace();
		}
		// If getting the DAO or the preferences threw, a null is passed on, and every check then
		// fails inside CheckID's catch blocks without changing anything.
		CheckID checkID = new CheckID(dao, pref);
		checkID.check(IDType.ORDER, "SELECT MAX(ID) FROM ordermain");
		checkID.check(IDType.ORDER_ITEM, "SELECT MAX(ID) FROM orderitem");
		checkID.check(IDType.ORDER_PAY, "SELECT MAX(ID) FROM orderpay");
		checkID.check(IDType.ORDER_VOID, "SELECT MAX(voidid) FROM ordervoidlog");
		checkID.check(IDType.ORDER_TAX, "SELECT MAX(ID) FROM ordertax");
		checkID.check(IDType.ORDER_TICKET, "SELECT MAX(ID) FROM orderticket");
		// PRINTING, CALLNO, REQID, Z, SYSLOG and JOBQUEUE have no table query and rely on
		// preferences alone.
		checkID.check(IDType.PRINTING, null);
		checkID.check(IDType.STOCK, "SELECT MAX(ID) FROM stock");
		checkID.check(IDType.STOCKTAKE, "SELECT MAX(ID) FROM stocktake");
		checkID.check(IDType.STOCKTAKE_ITEM, "SELECT MAX(ID) FROM stockitem");
		checkID.check(IDType.MEDIADECLARE, "SELECT MAX(ID) FROM mediadeclare");
		checkID.check(IDType.MEDIADECLARE_ITEM, "SELECT MAX(ID) FROM mediadeclareitem");
		checkID.check(IDType.EMPLOYEE_TS, "SELECT MAX(ID) FROM employeets");
		checkID.check(IDType.CALLNO, null);
		checkID.check(IDType.REQID, null);
		checkID.check(IDType.Z, null);
		checkID.check(IDType.SYSLOG, null);
		checkID.check(IDType.JOBQUEUE, null);
		return true;

		
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Boolean result) {

	}


}
