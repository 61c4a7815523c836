/*
 * A printer record imported from a back-office CSV line by JSefa and stored by ORMLite in the
 * systemprinter table. CSV positions 1 to 4 are read but have no database column. From position 5
 * on every field is also stored, with id as the primary key. The nine header lines and nine footer
 * lines sit in fixed positions.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

/**
 * A printer of the back office: its number (id, 1 is the receipt printer), name and the header
 * and footer lines printed on its receipts.
 */
@DatabaseTable(tableName = "systemprinter")
@CsvDataType()
public class SystemPrinter implements WBOItem {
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
	public Long id;
	@CsvField(pos = 6)
	@DatabaseField
	public String Name;
	/**
	 * Header line n sits at CSV position 6 + n and footer line n at 15 + n, so topMess3Text is
	 * field 9 and botMess3Text is field 18.
	 */
	@CsvField(pos = 7)
	@DatabaseField
	public String topMess1Text;
	@CsvField(pos = 8)
	@DatabaseField
	public String topMess2Text;
	@CsvField(pos = 9)
	@DatabaseField
	public String topMess3Text;
	@CsvField(pos = 10)
	@DatabaseField
	public String topMess4Text;
	@CsvField(pos = 11)
	@DatabaseField
	public String topMess5Text;
	@CsvField(pos = 12)
	@DatabaseField
	public String topMess6Text;
	@CsvField(pos = 13)
	@DatabaseField
	public String topMess7Text;
	@CsvField(pos = 14)
	@DatabaseField
	public String topMess8Text;
	@CsvField(pos = 15)
	@DatabaseField
	public String topMess9Text;
	@CsvField(pos = 16)
	@DatabaseField
	public String botMess1Text;
	@CsvField(pos = 17)
	@DatabaseField
	public String botMess2Text;
	@CsvField(pos = 18)
	@DatabaseField
	public String botMess3Text;
	@CsvField(pos = 19)
	@DatabaseField
	public String botMess4Text;
	@CsvField(pos = 20)
	@DatabaseField
	public String botMess5Text;
	@CsvField(pos = 21)
	@DatabaseField
	public String botMess6Text;
	@CsvField(pos = 22)
	@DatabaseField
	public String botMess7Text;
	@CsvField(pos = 23)
	@DatabaseField
	public String botMess8Text;
	@CsvField(pos = 24)
	@DatabaseField
	public String botMess9Text;
	/** The printer that takes this printer's tickets when it fails (0: none). */
	@CsvField(pos = 25)
	@DatabaseField
	public long BackupPrinterID;

	/**
	 * The record-type tag required by WBOItem, like "SCR" for Screen and "TAX" for Tax.
	 */
	@Override
	public String getTag() {
		return "PRN";
	}

	@Override
	public void debug() {
	}
}
