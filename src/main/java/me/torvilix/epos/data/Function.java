/*
 * Maps one function record from a positional CSV row onto the ORMLite table "function", and getTag
 * returns "FNC". Positions 1 to 4 exist only in CSV, and positions 5 to 31 are all table columns.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "function")
@CsvDataType()
public class Function implements WBOItem{
    @CsvField(pos = 1)
    public String tableName;
    @CsvField(pos = 2)
    public String command;
    @CsvField(pos = 3)
    public String effectiveDate;
    @CsvField(pos = 4)
    public Boolean sendToNetwork;
    /**
     * Stored as a plain column. Unlike the other tables here, no field of this class is marked id
     * = true, so ORMLite has no primary key for this table.
     */
    @CsvField(pos = 5)
    @DatabaseField
    public Long recordID;
    @CsvField(pos = 6)
    @DatabaseField
    public int security;
    @CsvField(pos = 7)
    @DatabaseField
    public String functionName;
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
    /**
     * Held as text, whereas Department parses its TrackUser and TrackSystem columns as Boolean;
     * here the CSV text is kept as it is.
     */
    @CsvField(pos = 13)
    @DatabaseField
    public String trackSystem;
    @CsvField(pos = 14)
    @DatabaseField
    public String trackUser;
    @CsvField(pos = 15)
    @DatabaseField
    public int showCaptionFlag;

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
    public int bitmapImage;
    @CsvField(pos = 21)
    @DatabaseField
    public int bitmapPosition;
    @CsvField(pos = 22)
    @DatabaseField
    public int font;
    @CsvField(pos = 23)
    @DatabaseField
    public int fontSize;
    @CsvField(pos = 24)
    @DatabaseField
    public int fontStyle;
    @CsvField(pos = 25)
    @DatabaseField
    public int fontColor;
    /**
     * fontColor and fontColor1 to fontColor5 are six separate stored ints.
     */
    @CsvField(pos = 26)
    @DatabaseField
    public int fontColor1;
    @CsvField(pos = 27)
    @DatabaseField
    public int fontColor2;
    @CsvField(pos = 28)
    @DatabaseField
    public int fontColor3;
    @CsvField(pos = 29)
    @DatabaseField
    public int fontColor4;
    @CsvField(pos = 30)
    @DatabaseField
    public int fontColor5;
    @CsvField(pos = 31)
    @DatabaseField
    public String lastUpdateTime;
	@Override
	public String getTag() {
		return "FNC";
	}
	@Override
	public void debug() {
		
	}
}
