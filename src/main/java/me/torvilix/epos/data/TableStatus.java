package me.torvilix.epos.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.utils.BitUtils;

/**
 * The state of an open table or tab as the table buttons show it: the order on it, its status bits
 * (Order.TS_IS_*), guests, total and times.
 */
public class TableStatus {
	public String tableID;
	public Long orderID;
	public Long status = 0L;
	public Long termID;
	public String tab;
	public Double ordTotal;
	public String time;
	public Long guestCount;
	public String startTime;

	/**
	 * Kept out of fastjson output, so the computed flag is not sent as a field.
	 */
	@JSONField(serialize = false)
	public boolean isLocked() {
		// A null status counts as no bits set.
		return status != null && BitUtils.getBit(status, Order.TS_IS_LOCKED);
	}

	@JSONField(serialize = false)
	public boolean isClosing() {
		return status != null && BitUtils.getBit(status, Order.TS_IS_CLOSING);
	}

	/** no order on the table */
	public boolean noStatus() {
		// orderID 0 counts as no order, the same as null.
		return orderID == null || orderID == 0;
	}

	/**
	 * Over time: the table has had no activity for longer than the TABLEOTMINS setting (60 minutes).
	 */
	@JSONField(serialize = false)
	public boolean isOT() {
		// Needs the full "yyyy-MM-dd HH:mm:ss" (19 characters). Anything after it, such as
		// milliseconds, is cut off.
		if (time == null || time.length() < 19)
			return false;
		try {
			Date last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.substring(0, 19));
			long minutes = SettingUtils.getInstance().getSetting("TABLEOTMINS", 60L);
			// With the default 60 minutes the limit is 3,600,000 ms. A time that does not parse
			// never counts as over.
			return System.currentTimeMillis() - last.getTime() > minutes * 60 * 1000;
		} catch (Exception e) {
			return false;
		}
	}
}
