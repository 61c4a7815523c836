/*
 * Stores one row of the payinout table: a name, a remark, a total, a payment id and the employee's
 * id and name, stamped with a time.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "payinout")
public class PayInOut {
    @DatabaseField(id=true)
    public Long id;

    @DatabaseField(index = true)
    public int termID;

    @DatabaseField
    public String name = "";

    @DatabaseField
    public String remark = "";

    @DatabaseField
    public Double total = 0d;

    @DatabaseField
    public Long payID = 0l;

    @DatabaseField
    public Long employeeID = 0l;

    @DatabaseField
    public String employeeName = "";

    /**
     * Defaults to the moment the object is built, not the moment it is saved.
     */
    @DatabaseField
    public Date orderTime = new Date(System.currentTimeMillis());
}
