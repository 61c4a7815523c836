/*
 * Maps one job-code record between a 46-field positional CSV row and the ORMLite table "jobcode",
 * and getTag returns "JOB". Positions 1 to 4 exist only in CSV, and every later position is also a
 * table column. isAutoMenu is the one derived value; it reads the DrawerAssignment flag with a
 * null guard.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "jobcode")
@CsvDataType()
public class JobCode  implements WBOItem{
    @CsvField(pos = 1)
    public String tableName;
    @CsvField(pos = 2)
    public String command;
    @CsvField(pos = 3)
    public String effectiveDate;
    @CsvField(pos = 4)
    public Boolean sendToNetwork;
    /**
     * This is the table's primary key, so its value must be unique for each stored row.
     */
    @CsvField(pos = 5)
    @DatabaseField(id = true)
    public Long recordID;
    @CsvField(pos = 6)
    @DatabaseField
    public String Name;
    @CsvField(pos = 7)
    @DatabaseField
    public Boolean Tipped;
    @CsvField(pos = 8)
    @DatabaseField
    public Boolean LogoutAfterTrans;
    @CsvField(pos = 9)
    @DatabaseField
    public Boolean RequireInitialLoan;
    @CsvField(pos = 10)
    @DatabaseField
    public Boolean TipShare;
    @CsvField(pos = 11)
    @DatabaseField
    public Boolean RecallOtherOperatorChecks;
    @CsvField(pos = 12)
    @DatabaseField
    public Boolean TenderChecks;
    @CsvField(pos = 13)
    @DatabaseField
    public Boolean AutoCreateCheck;
    @CsvField(pos = 14)
    @DatabaseField
    public Boolean TenderOtherOperatorChecks;
    @CsvField(pos = 15)
    @DatabaseField
    public Boolean AllowBankLoans;
    @CsvField(pos = 16)
    @DatabaseField
    public Boolean DrawerAssignment;
    @CsvField(pos = 17)
    @DatabaseField
    public Boolean MgtTotals;
    @CsvField(pos = 18)
    @DatabaseField
    public int SecurityLevel;
    @CsvField(pos = 19)
    @DatabaseField
    public int DefaultOrderType;
    /**
     * Screen1 to Screen8 are eight independent int columns in CSV positions 20 to 27.
     */
    @CsvField(pos = 20)
    @DatabaseField
    public int Screen1;
    @CsvField(pos = 21)
    @DatabaseField
    public int Screen2;
    @CsvField(pos = 22)
    @DatabaseField
    public int Screen3;
    @CsvField(pos = 23)
    @DatabaseField
    public int Screen4;
    @CsvField(pos = 24)
    @DatabaseField
    public int Screen5;
    @CsvField(pos = 25)
    @DatabaseField
    public int Screen6;
    @CsvField(pos = 26)
    @DatabaseField
    public int Screen7;
    @CsvField(pos = 27)
    @DatabaseField
    public int Screen8;
    /**
     * BigDecimal keeps the pay rate as an exact decimal.
     */
    @CsvField(pos = 28)
    @DatabaseField
    public BigDecimal BasePayRate;
    @CsvField(pos = 29)
    @DatabaseField
    public int PgmModeLogoutTime;
    @CsvField(pos = 30)
    @DatabaseField
    public int POSModeLogoutTime;
    /**
     * LastUpdateTime sits at position 31 and positions 32 to 46 follow it, so a CSV row must carry
     * those columns after it for the later fields to land in the right place.
     */
    @CsvField(pos = 31)
    @DatabaseField
    public String LastUpdateTime;
    @CsvField(pos = 32)
    @DatabaseField
    public Boolean RecallPaidChecks;
    @CsvField(pos = 33)
    @DatabaseField
    public Boolean MgtSecurity;
    @CsvField(pos = 34)
    @DatabaseField
    public int EarlyClockIn;
    @CsvField(pos = 35)
    @DatabaseField
    public int LateClockIn;
    @CsvField(pos = 36)
    @DatabaseField
    public int EarlyClockOut;
    @CsvField(pos = 37)
    @DatabaseField
    public int LateClockOut;
    @CsvField(pos = 38)
    @DatabaseField
    public Boolean DeliveryDriver;
    /**
     * DefaultDept1 to DefaultDept8 fill CSV positions 39 to 46, the last columns of the row.
     */
    @CsvField(pos = 39)
    @DatabaseField
    public int DefaultDept1;
    @CsvField(pos = 40)
    @DatabaseField
    public int DefaultDept2;
    @CsvField(pos = 41)
    @DatabaseField
    public int DefaultDept3;
    @CsvField(pos = 42)
    @DatabaseField
    public int DefaultDept4;
    @CsvField(pos = 43)
    @DatabaseField
    public int DefaultDept5;
    @CsvField(pos = 44)
    @DatabaseField
    public int DefaultDept6;
    @CsvField(pos = 45)
    @DatabaseField
    public int DefaultDept7;
    @CsvField(pos = 46)
    @DatabaseField
    public int DefaultDept8;
    
    /**
     * Returns the DrawerAssignment flag and treats a missing value as false: null gives false and
     * Boolean.TRUE gives true. The guard avoids the NullPointerException that unboxing null would
     * throw.
     */
    public boolean isAutoMenu(){
    	return this.DrawerAssignment == null ? false : this.DrawerAssignment.booleanValue();
    }
	@Override
	public String getTag() {
		return "JOB";
	}
	@Override
	public void debug() {
		
	}
}
