/*
 * A payment media definition is read from a positional CSV row and persisted by ORMLite under
 * recordID. CSV positions 1 to 4 are row metadata without DatabaseField, so they are not stored.
 * The pos values must match the input column order. getPort picks the card scheme link when it is
 * present, otherwise the totals media ID.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "media")
@CsvDataType()
public class Media implements WBOItem{
	@CsvField(pos = 1)
	public String tableName;
	@CsvField(pos = 2)
	public String command;
	@CsvField(pos = 3)
	public String effectiveDate;
	@CsvField(pos = 4)
	public Boolean sendToNetwork;
    /**
     * This is the primary key. Saving a row with an existing recordID targets that same record.
     */
    @CsvField(pos = 5)
	@DatabaseField(id=true)
	public Long recordID;
    @CsvField(pos = 6)
	@DatabaseField
	public Long ChangeMediaID;
    /**
     * This is a primitive long, so a missing value becomes 0 and never null. getPort relies on
     * that.
     */
    @CsvField(pos = 7)
	@DatabaseField
	public long TotalsMediaID;    
    @CsvField(pos = 8)
	@DatabaseField
	public String Name;
    @CsvField(pos = 9)
	@DatabaseField
	public Boolean InDepositList;
    @CsvField(pos = 10)
	@DatabaseField
	public Boolean OpenSecondaryDrawer;
    @CsvField(pos = 11)
	@DatabaseField
	public Boolean VerifySignature;
    @CsvField(pos = 12)
	@DatabaseField
	public int ServiceType;
    @CsvField(pos = 13)
	@DatabaseField
	public int ServiceClass;
    @CsvField(pos = 14)
	@DatabaseField
	public String ChangeDesc;
    @CsvField(pos = 15)
	@DatabaseField
	public Double ExchangeRate;
    @CsvField(pos = 16)
	@DatabaseField
	public int reserved1;
    @CsvField(pos = 17)
	@DatabaseField
	public int DecimalsInCurrency;
    @CsvField(pos = 18)
	@DatabaseField
	public int SecurityLevel;
    @CsvField(pos = 19)
	@DatabaseField
	public int OvertenderToGratuity;
    @CsvField(pos = 20)
	@DatabaseField
	public Boolean UseAsChange;
    @CsvField(pos = 21)
	@DatabaseField
	public Boolean GiveChange;
    @CsvField(pos = 22)
	@DatabaseField
	public Boolean OpenDrawer;
    @CsvField(pos = 23)
	@DatabaseField
	public Boolean PrintSignature;
    @CsvField(pos = 24)
	@DatabaseField
	public Boolean SpeedTender;
    @CsvField(pos = 25)
	@DatabaseField
	public Boolean Sellable;
    @CsvField(pos = 26)
	@DatabaseField
	public Boolean ChargeAcct;
    @CsvField(pos = 27)
	@DatabaseField
	public Boolean PrintOfficeCopy;
    @CsvField(pos = 28)
	@DatabaseField
	public Boolean PayInFull;
    @CsvField(pos = 29)
	@DatabaseField
	public Boolean reserved2;
    @CsvField(pos = 30)
	@DatabaseField
	public Boolean PrintSecondVoucher;
    @CsvField(pos = 31)
	@DatabaseField
	public Boolean ForeignCurrency;
    @CsvField(pos = 32)
	@DatabaseField
	public Boolean PrintExchangeRate;
    @CsvField(pos = 33)
	@DatabaseField
	public Boolean TriangulationConversion;
    @CsvField(pos = 34)
	@DatabaseField
	public Double Denomination;
    @CsvField(pos = 35)
	@DatabaseField
	public Double ChangeHALO;
    @CsvField(pos = 36)
	@DatabaseField
	public int DiscountLink;
    @CsvField(pos = 37)
	@DatabaseField
    public String LastUpdateTime;
    @CsvField(pos = 38)
	@DatabaseField
    public String CardSchemeLink;
    @CsvField(pos = 39)
	@DatabaseField
    public int RoundingMethod;
    @CsvField(pos = 40)
	@DatabaseField
    public Boolean Debit;
    @CsvField(pos = 41)
	@DatabaseField
    public Boolean EmplCharge;
    @CsvField(pos = 42)
	@DatabaseField
    public Boolean EBT;
    
    /**
     * For example, with CardSchemeLink null and TotalsMediaID 12, it returns "12". An empty link
     * string is returned as-is.
     */
    public String getPort(){
    	return CardSchemeLink==null?TotalsMediaID+"":CardSchemeLink;
    }

	@Override
	public String getTag() {
		return "MED";
	}

	@Override
	public void debug() {
		
	}
}
