package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A setting of this terminal kept in the sales database.
 */
@DatabaseTable(tableName = "termconfig")
public class TermConfig {
	/**
	 * name is the key, so each setting has exactly one row.
	 */
	@DatabaseField(id = true)
	public String name;
	@DatabaseField
	public String value;
}
