package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

/**
 * A tax rate from the back office (percent). TaxIdent starting with "G" marks GST, "Q" QST; a
 * BaseSale above zero applies the tax only from that net price on.
 */
@DatabaseTable(tableName = "tax")
@CsvDataType()
public class Tax implements WBOItem {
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
	public String Name;
	@CsvField(pos = 7)
	@DatabaseField
	public Double Rate;
	@CsvField(pos = 8)
	@DatabaseField
	public String TaxIdent;
	@CsvField(pos = 9)
	@DatabaseField
	public Double BaseSale = 0d;

	@Override
	public String getTag() {
		return "TAX";
	}

	@Override
	public void debug() {
	}
}
