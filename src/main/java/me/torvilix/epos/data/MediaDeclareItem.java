/*
 * A persisted line of a media declaration whose text and amount fields start as empty or zero
 * rather than null.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "mediadeclareitem")
public class MediaDeclareItem {
	@DatabaseField(id = true)
	public Long id;
	@DatabaseField
	public Long mdid;
	@DatabaseField
	public String name="";
	@DatabaseField
	public String remark="";
	@DatabaseField
	public Double total=0d;
	@DatabaseField
	public Long payID=0L;
}
