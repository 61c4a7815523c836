/*
 * Maps one employee record between a positional CSV row and the ORMLite table "employee".
 * Positions 1 to 4 exist only in CSV. orderType is a table column with no CSV position, while
 * jobCode and userPassword live only in memory. Members marked @JSONField(serialize=false) are
 * left out of fastjson output.
 */
package me.torvilix.epos.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "employee")
@CsvDataType()
public class Employee implements WBOItem, Serializable  {
    @CsvField(pos = 1)
    public String tableName;
    @CsvField(pos = 2)
    public String command;
    @CsvField(pos = 3)
    public String effectiveDate;
    @CsvField(pos = 4)
    public Boolean sendToNetwork;
    @CsvField(pos = 5)
    @DatabaseField(id = true)
    public Long recordID;
    @CsvField(pos = 6)
    @DatabaseField
    public String LastName;
    @CsvField(pos = 7)
    @DatabaseField
    public String FirstName;
    @CsvField(pos = 8)
    @DatabaseField
    public int LoginCode;
    /**
     * A stored value of 0 means there is no password, and needPassword tests exactly that.
     */
    @CsvField(pos = 9)
    @DatabaseField
    public int Password;
    @CsvField(pos = 10)
    @DatabaseField
    public String CardNumber;
    @CsvField(pos = 11)
    @DatabaseField
    public Long SSN;
    @CsvField(pos = 12)
    @DatabaseField
    public String BirthDate;
    @CsvField(pos = 13)
    @DatabaseField
    public Boolean HourlyPay;
    @CsvField(pos = 14)
    @DatabaseField
    public Boolean RequireClockIn;
    @CsvField(pos = 15)
    @DatabaseField
    public Boolean ClockInOnly;
    @CsvField(pos = 16)
    @DatabaseField
    public Boolean OneTouchLogin;
    @CsvField(pos = 17)
    @DatabaseField
    public Boolean TrainingMode;
    @CsvField(pos = 18)
    @DatabaseField
    public int CashDrawerPort;
    @CsvField(pos = 19)
    @DatabaseField
    public String LastUpdateTime;

    /**
     * Returns true for any non-zero Password, negative values included; for example, 0 gives false
     * and 1234 gives true.
     */
    @JSONField(serialize=false)
    public boolean needPassword(){
    	return Password!=0;
    }
    
    /**
     * Not a table column and not serialized; it starts null.
     */
    @JSONField(serialize=false)
    public JobCode jobCode = null;
    
    /**
     * Stored in the table but absent from the CSV layout, so CSV parsing leaves it at its default
     * of 0.
     */
    @DatabaseField
    public int orderType = 0;
    
    @Override
    @JSONField(serialize=false)
    public String getTag(){
		return "EMP";
	}
    
    @JSONField(serialize=false)
	public long userPassword = 0;
	@Override
	public void debug() {
		
	}
}
