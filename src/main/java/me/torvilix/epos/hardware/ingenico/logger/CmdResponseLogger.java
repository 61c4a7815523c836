/*
 * Builds one SystemLog record from a card-payment step and passes it to the DBService singleton as
 * an UPDATE_SYSTEM_LOG job; any exception is printed and swallowed, so logging never fails the
 * caller.
 */
package me.torvilix.epos.hardware.ingenico.logger;

import java.util.Date;

import me.torvilix.epos.Version;
import me.torvilix.epos.data.SystemLog;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.data.CreditCardData;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;

public class CmdResponseLogger
{

	public void logResult(CreditCardData data, String info,
			String result, int logType)
	{
		try
		{
			SystemLog syslog = new SystemLog();

			// Check ID and post total are filled only when both the card data and its order exist;
			// otherwise those fields stay unset.
			if (data != null && data.order != null)
			{
				syslog.checkID = "" + data.order.id;
				syslog.postTotal = data.postTotal;
			}
			syslog.terminal = ePOSApplication.WBO_SITE_NAME
					+ "-"
					+ ePOSApplication.WBO_STORE_NUMBER
					+ "-"
					+ ePOSApplication.termID + " " + Version.getVersion();
			syslog.info = info;
			syslog.result = result;
			syslog.logType = logType;
			syslog.recordTime = new Date();

			DBService.getInstance().execute(DBServiceType.UPDATE_SYSTEM_LOG,
					syslog);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
