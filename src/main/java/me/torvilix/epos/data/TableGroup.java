package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group of tables joined as one (master table): its name and the table ids, comma separated.
 */
@DatabaseTable(tableName = "TableGroup")
public class TableGroup {
	/**
	 * The database sets id on insert, so a new group leaves it null.
	 */
	@DatabaseField(generatedId = true)
	public Long id;
	@DatabaseField
	public String name;
	/**
	 * For example, "3,4,7" joins tables 3, 4 and 7.
	 */
	@DatabaseField
	public String tblIDs;
}
