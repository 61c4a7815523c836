/*
 * Screen button layout record, mapped both to a CSV row through JSefa and to the ORMLite "button"
 * table, tagged "BTN" as a WBOItem. CSV columns 1 to 4 are header fields with no database column.
 * The CSV record number and the database key are kept apart. The database key is a local id taken
 * from a static counter when the object is built, and it never appears in the CSV row.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.torvilix.epos.ePOSApplication;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "button")
@CsvDataType()
public class Button implements WBOItem{

    /**
     * Primary key of the button table; it comes from the constructor's counter, not from CSV
     * input.
     */
    @DatabaseField(id=true)
    public long id;

	@CsvField(pos = 1)
	public String tableName;
	@CsvField(pos = 2)
	public String command;
	@CsvField(pos = 3)
	public String effectiveDate;
	@CsvField(pos = 4)
	public Boolean sendToNetwork;
	
	/**
	 * Stored as an ordinary column rather than the key, so two rows with the same recordID do not
	 * collide in the database.
	 */
	@CsvField(pos = 5)
	@DatabaseField
	public Long recordID;
	
	@CsvField(pos = 6)
	@DatabaseField
	public int buttonIndex;
	
	@CsvField(pos = 7)
	@DatabaseField
	public String caption;
	
	@CsvField(pos = 8)
	@DatabaseField
	public int tlCol;
	
	@CsvField(pos = 9)
	@DatabaseField
	public int tlRow;
	
	@CsvField(pos = 10)
	@DatabaseField
	public int width;
	
	
	@CsvField(pos = 11)
	@DatabaseField
	public int height;
	
	@CsvField(pos = 12)
	@DatabaseField
	public int buttonColor;
	
	
	@CsvField(pos = 13)
	@DatabaseField
	public int reserved1;
	
	@CsvField(pos = 14)
	@DatabaseField
	public int round;
	
	@CsvField(pos = 15)
	@DatabaseField
	public Boolean showCaptionFlag;
	
	@CsvField(pos = 16)
	@DatabaseField
	public int reserved2;
	
	@CsvField(pos = 17)
	@DatabaseField
	public int buttonType;
	
	
	@CsvField(pos = 18)
	@DatabaseField
	public int screenLink;
	
	@CsvField(pos = 19)
	@DatabaseField
	public int itemLink;
	
	@CsvField(pos = 20)
	@DatabaseField
	public String bitmapImage;
	
	@CsvField(pos = 21)
	@DatabaseField
	public int bitmapPosition;
	
	@CsvField(pos = 22)
	@DatabaseField
	public String font;
	
	@CsvField(pos = 23)
	@DatabaseField
	public int fontSize;
	
	
	@CsvField(pos = 24)
	@DatabaseField
	public int fontStyle;
	
	
	@CsvField(pos = 25)
	@DatabaseField
	public int fontColor;
	
	@CsvField(pos = 26)
	@DatabaseField
	public String lastUpdateTime;
	
	/**
	 * Each new Button takes the current value of the static ePOSApplication.id and moves the
	 * counter up by one, so ids from one counter differ within a run.
	 */
	public Button(){
		id = ePOSApplication.id++;
	}
	
	@Override
	public String getTag() {
		return "BTN";
	}

	@Override
	public void debug() {
		
	}
}
