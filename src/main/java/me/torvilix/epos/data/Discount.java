/*
 * Maps one discount record between a positional CSV row parsed by JSEFA and the ORMLite table
 * "discount", and getTag returns the fixed code "DSC". Positions 1 to 4 exist only in CSV, and
 * every later CSV position is also a table column. The taxes list is held only in memory, and
 * compareTo lets discounts be sorted by recordID.
 */
package me.torvilix.epos.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "discount")
@CsvDataType()
public class Discount implements WBOItem, Comparable<Discount>{
    @CsvField(pos = 1)
    public String tableName;
    @CsvField(pos = 2)
    public String command;
    @CsvField(pos = 3)
    public String effectiveDate;
    @CsvField(pos = 4)
    public Boolean sendToNetwork;
    /**
     * This is the table's primary key and the only key that compareTo uses.
     */
    @CsvField(pos = 5)
    @DatabaseField(id = true)
    public Long recordID;
    @CsvField(pos = 6)
    @DatabaseField
    public Double Amount;
    @CsvField(pos = 7)
    @DatabaseField
    public String Name;
    @CsvField(pos = 8)
    @DatabaseField
    public Boolean ItemDiscount;
    @CsvField(pos = 9)
    @DatabaseField
    public Boolean NonTaxable;
    @CsvField(pos = 10)
    @DatabaseField
    public Boolean RecipientID;
    @CsvField(pos = 11)
    @DatabaseField
    public Boolean PrintRemoteOrder;
    @CsvField(pos = 12)
    @DatabaseField
    public Boolean Percent;
    @CsvField(pos = 13)
    @DatabaseField
    public Boolean ServiceCharge;
    @CsvField(pos = 14)
    @DatabaseField
    public Boolean VerifyRecipientID;
    @CsvField(pos = 15)
    @DatabaseField
    public Boolean PrintOfficeCopy;
    @CsvField(pos = 16)
    @DatabaseField
    public Boolean ResetTotalizer;
    @CsvField(pos = 17)
    @DatabaseField
    public Boolean DepartmentLink;
    @CsvField(pos = 18)
    @DatabaseField
    public int SecurityLevel;
    @CsvField(pos = 19)
    @DatabaseField
    public Boolean TaxTable1;
    @CsvField(pos = 20)
    @DatabaseField
    public Boolean TaxTable2;
    @CsvField(pos = 21)
    @DatabaseField
    public Boolean TaxTable3;
    @CsvField(pos = 22)
    @DatabaseField
    public Boolean TaxTable4;
    @CsvField(pos = 23)
    @DatabaseField
    public Boolean TaxTable5;
    @CsvField(pos = 24)
    @DatabaseField
    public Boolean TaxTable6;
    @CsvField(pos = 25)
    @DatabaseField
    public Boolean TaxTable7;
    @CsvField(pos = 26)
    @DatabaseField
    public Boolean TaxTable8;
    @CsvField(pos = 27)
    @DatabaseField
    public Double HALO;
    @CsvField(pos = 28)
    @DatabaseField
    public int ItemLink;
    @CsvField(pos = 29)
    @DatabaseField
    public String LastUpdateTime;
    @CsvField(pos = 30)
    @DatabaseField
    public int RoundingMethod;
    @CsvField(pos = 31)
    @DatabaseField
    public Boolean LoyaltyCoupon;
    @JsonIgnore
    public List<Tax> taxes = new ArrayList<>(10);
	/**
	 * Orders ascending by recordID alone: a discount with recordID 3 sorts before one with 7,
	 * because 3 compared to 7 is negative. A null recordID on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(Discount other) {
		return this.recordID.compareTo(other.recordID);
	}
	@Override
	public void debug() {
		
	}
	@Override
	public String getTag() {
		return "DSC";
	}
}
