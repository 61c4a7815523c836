/*
 * Customer charge account record that maps both to a CSV row read or written by JSefa and to the
 * ORMLite "account" table. The class also implements WBOItem, tags itself "CHG" and orders
 * accounts by record ID. Each CSV column's position is fixed by its annotation, so reordering
 * fields does not change the file layout.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@CsvDataType()
@DatabaseTable(tableName = "account")
public class Account  implements WBOItem, Comparable<Account>{
	/**
	 * Columns 1 to 4 have no DatabaseField annotation, so ORMLite never stores them; they exist
	 * only in the CSV row.
	 */
	@CsvField(pos = 1)
	public String tableName;
	@CsvField(pos = 2)
	public String command;
	@CsvField(pos = 3)
	public String effectiveDate;
	@CsvField(pos = 4)
	public Boolean sendToNetwork;
	/**
	 * recordID is both CSV column 5 and the table's primary key, so two rows with the same value
	 * map to one database record.
	 */
	@CsvField(pos = 5)
	@DatabaseField(id=true)
	public Long recordID;
	
	@CsvField(pos = 6)
	@DatabaseField
	public String AccountNumber;
	
	@CsvField(pos = 7)
	@DatabaseField
	public String Name;
	
	@CsvField(pos = 8)
	@DatabaseField
	public String Address1;
	
	@CsvField(pos = 9)
	@DatabaseField
	public String Address2;

	@CsvField(pos = 10)
	@DatabaseField
	public String City;
	
	@CsvField(pos = 11)
	@DatabaseField
	public String State;

	@CsvField(pos = 12)
	@DatabaseField
	public String ZipCode;
	
	@CsvField(pos = 13)
	@DatabaseField
	public String PhoneNumber;
	
	
	@CsvField(pos = 14)
	@DatabaseField
	public Double CreditLimit;
	
	
	@CsvField(pos = 15)
	@DatabaseField
	public Boolean Disabled;
	
	@CsvField(pos = 16)
	@DatabaseField
	public Boolean DecliningBalance;
	
	
	@CsvField(pos = 17)
	@DatabaseField
	public String LastUpdateTime;
	
	@CsvField(pos = 18)
	@DatabaseField
	public String Email;

	@CsvField(pos = 19)
	@DatabaseField
	public String Notes1;
	
	@CsvField(pos = 20)
	@DatabaseField
	public String Notes2;
	
	@CsvField(pos = 21)
	@DatabaseField
	public Double LifetimePoints;
	
	@CsvField(pos = 22)
	@DatabaseField
	public Double RedeemedPoints;

	@Override
	public String getTag() {
		return "CHG";
	}

	@Override
	public void debug() {
		
	}
	
	/**
	 * Sorts ascending by recordID; both accounts must have a non-null recordID for Long.compareTo
	 * to work.
	 */
	public int compareTo(Account account){
		return recordID.compareTo(account.recordID);
	}
}
