/*
 * Maps a CSV row that carries an index, a job code number and a pay rate onto the ORMLite table
 * "employeejobcode". Positions 1 to 4 exist only in CSV, and getTag returns "EJC".
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "employeejobcode")
@CsvDataType()
public class EmployeeJobCode implements WBOItem{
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
    public int EmployeeJobCodeIndex;
    @CsvField(pos = 7)
    @DatabaseField
    public int JobCode;
    /**
     * BigDecimal keeps the rate as an exact decimal, with no binary rounding.
     */
    @CsvField(pos = 8)
    @DatabaseField
    public BigDecimal PayRate;
	@Override
	public String getTag() {
		return "EJC";
	}
	@Override
	public void debug() {
		
	}
}
