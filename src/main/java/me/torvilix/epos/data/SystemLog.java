package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A log row of a card terminal exchange (check, total, what was sent and what came back).
 */
@DatabaseTable(tableName = "systemlog")
public class SystemLog {
	@DatabaseField(id = true)
	public Long id;
	@DatabaseField
	public String terminal;
	@DatabaseField
	public String info;
	@DatabaseField
	public String result;
	@DatabaseField
	public int logType;
	@DatabaseField
	public Date recordTime;
	@DatabaseField
	public String checkID;
	/**
	 * A primitive double, so a row without a total reads as 0.
	 */
	@DatabaseField
	public double postTotal;
}
