/*
 * Maps one department record between a positional CSV row, read or written through JSEFA, and the
 * ORMLite table "department". Each field's CSV column comes from its pos value. Only fields that
 * also carry @DatabaseField become table columns, so the leading table, command, date and network
 * columns and several flags travel in CSV only. getTag returns the fixed code "DPT" required by
 * WBOItem.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

/**
 * The class declares both the table name and the CSV type; the order of a CSV row comes from each
 * pos value, not from the order of declaration.
 */
@DatabaseTable(tableName = "department")
@CsvDataType()
public class Department implements WBOItem{
    @CsvField(pos = 1)
    public String tableName;
    @CsvField(pos = 2)
    public String command;
    @CsvField(pos = 3)
    public String effectiveDate;
    @CsvField(pos = 4)
    public Boolean sendToNetwork;
    /**
     * CSV column 5 is the table's primary key, so its value must be unique for each stored row.
     */
    @CsvField(pos = 5)
    @DatabaseField(id = true)
    public Long id;
    @CsvField(pos = 6)
    @DatabaseField
    public int screenLink;
    @CsvField(pos = 7)
    @DatabaseField
    public int Course;
    @CsvField(pos = 8)
    @DatabaseField
    public long majorGroup;
    @CsvField(pos = 9)
    @DatabaseField
    public String departmentDesc;
    @CsvField(pos = 10)
    @DatabaseField
    public String prompt;
    @CsvField(pos = 11)
    @DatabaseField
    public Boolean TaxTable1;
    @CsvField(pos = 12)
    @DatabaseField
    public Boolean TaxTable2;
    @CsvField(pos = 13)
    @DatabaseField
    public Boolean TaxTable3;
    @CsvField(pos = 14)
    @DatabaseField
    public Boolean TaxTable4;
    @CsvField(pos = 15)
    @DatabaseField
    public Boolean TaxTable5;
    @CsvField(pos = 16)
    @DatabaseField
    public Boolean TaxTable6;
    @CsvField(pos = 17)
    @DatabaseField
    public Boolean TaxTable7;
    @CsvField(pos = 18)
    @DatabaseField
    public Boolean TaxTable8;
    @CsvField(pos = 19)
    @DatabaseField
    public int RemoteCopyCount;
    @CsvField(pos = 20)
    @DatabaseField
    public int categoryUsage;
    @CsvField(pos = 21)
    public Boolean TrackUser;
    @CsvField(pos = 22)
    public Boolean TrackSystem;
    @CsvField(pos = 23)
    public Boolean ServerSlip;
    @CsvField(pos = 24)
    public String LastUpdateTime;
    @CsvField(pos = 25)
    @DatabaseField
    public int AgeRestriction;
    @CsvField(pos = 26)
    @DatabaseField
    public Boolean SortScreenByName;
    @CsvField(pos = 27)
    @DatabaseField
    public int modifierScreenLink;
    @CsvField(pos = 28)
    public Boolean IncrBevCount;
    @CsvField(pos = 29)
    public Boolean FSQualified;
    @CsvField(pos = 30)
    public Boolean IncrTaxExemptCount;
    @CsvField(pos = 31)
    public Boolean IncrFoodCount;
    @CsvField(pos = 32)
    public Boolean IsBottleDeposit;
    @CsvField(pos = 33)
    public Boolean ReqBottleDeposit;
	/**
	 * The code is a constant and does not depend on any field value.
	 */
	@Override
	public String getTag() {
		return "DPT";
	}
	@Override
	public void debug() {
		
	}
}
