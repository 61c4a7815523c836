/*
 * Stores one long value per row in the table "id", keyed by the idType string.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "id")
public class ID{
	@DatabaseField(id = true)
	public String idType;
	@DatabaseField
	public long idValue;
}
