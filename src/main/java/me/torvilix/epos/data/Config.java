/*
 * Key and value configuration row with up to six string values. It is mapped to a CSV row through
 * JSefa and to the ORMLite "config" table, and tagged "CFG" as a WBOItem.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@CsvDataType()
@DatabaseTable(tableName = "config")
public class Config  implements WBOItem{
	
	public Config(){
		
	}
	
	/**
	 * CSV mapping starts at column 2, so column 1 of the row is not bound to any field.
	 */
	@CsvField(pos = 2)
	@DatabaseField
	public String key;
	
	@CsvField(pos = 3)
	@DatabaseField
	public String value1;
	
	@CsvField(pos = 4)
	@DatabaseField
	public String value2;
	
	@CsvField(pos = 5)
	@DatabaseField
	public String value3;
	
	@CsvField(pos = 6)
	@DatabaseField
	public String value4;
	
	@CsvField(pos = 7)
	@DatabaseField
	public String value5;
	
	@CsvField(pos = 8)
	@DatabaseField
	public String value6;

	/**
	 * Database primary key only; it has no CsvField, so it is left unset by a CSV import and
	 * omitted from a CSV export.
	 */
	@DatabaseField(id=true)
	public Long recordID;
	
	@Override
	public String getTag() {
		return "CFG";
	}
	
	@Override
	public void debug() {
		
	}
}
