package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A log line of a device exchange (card terminal requests and results) kept in the sales database.
 */
@DatabaseTable(tableName = "systemlog")
public class SystemLog {
	@DatabaseField(id = true)
	public Long id;
	@DatabaseField
	public int logType;
	@DatabaseField
	public String terminal;
	@DatabaseField
	public String info;
	@DatabaseField
	public String result;
	@DatabaseField
	public Date recordTime;
	@DatabaseField
	public String checkID;
	@DatabaseField
	public double postTotal;
}
