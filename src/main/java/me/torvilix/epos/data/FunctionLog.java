/*
 * Holds one log row in the ORMLite table "functionlog". Text fields start empty, numbers start at
 * zero, and recordTime is set when the object is built.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "functionlog")
public class FunctionLog{
    @DatabaseField(id = true)
    public Long id;
    @DatabaseField
	public String name = "";
    @DatabaseField
	public String remark = "";
    @DatabaseField
	public Double total = 0d;
    @DatabaseField
    public Long functionID = 0L;
    @DatabaseField
    public Long staffID = 0L;
    @DatabaseField
    public String staffName = "";
    /**
     * Indexed, so queries that filter on termID can use the index.
     */
    @DatabaseField(index = true)
    public int termID;
    @DatabaseField
    public Date recordTime = new Date(System.currentTimeMillis());
}
