/*
 * Maps one major-group record from a positional CSV row onto the ORMLite table "majorgroup", and
 * getTag returns "MJG". Only groupIndex and groupName are stored.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "majorgroup")
@CsvDataType()
public class MajorGroup implements WBOItem{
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
    public Long groupIndex;
    @CsvField(pos = 6)
    @DatabaseField
    public String groupName;
    @CsvField(pos = 7)
    public String lastUpdateTime;
    
    /**
     * Neither a column nor a CSV field. It starts null rather than empty, so iterating it before
     * it is assigned throws NullPointerException.
     */
    public List<Department> childs = null;
	@Override
	public String getTag() {
		return "MJG";
	}
	@Override
	public void debug() {
		
	}
}
