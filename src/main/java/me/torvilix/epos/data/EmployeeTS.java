/*
 * Stores employee timestamp events in the ORMLite table "employeets", with int constants defined
 * for the type field; it has no CSV mapping.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "employeets")
public class EmployeeTS implements Comparable<EmployeeTS>, Serializable{
	public final static int CLOCK_IN = 0;
	public final static int CLOCK_OUT = 1;
	public final static int BREAK_TIME = 2;
	public final static int BREAK_BACK = 3;
	public final static int LOGIN = 9;
	@DatabaseField(id = true)
    public Long id;
	@DatabaseField
	public Long employeeID;
	@DatabaseField
	public Date recordTime;
	@DatabaseField
	public int type;
	@DatabaseField
    public String name;
	@DatabaseField
	public int termID;
	/**
	 * Sorts by employeeID, then by recordTime within the same employee, so each employee's events
	 * come out in time order. A null ID or time throws NullPointerException.
	 */
	@Override
	public int compareTo(EmployeeTS other) {
		if(this.employeeID.equals(other.employeeID))
			return this.recordTime.compareTo(other.recordTime);
		return this.employeeID.compareTo(other.employeeID);
	}
	
}
