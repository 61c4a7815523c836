package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

import java.util.List;

/**
 * A screen of buttons from the back office; its buttons are the Button rows whose recordID is the
 * screen's recordID. The first four CSV fields are import metadata and are not stored.
 */
@DatabaseTable(tableName = "screen")
@CsvDataType()
public class Screen implements WBOItem {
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
	public String name;
	/** clicks after which the screen returns to the previous one; 0 means never */
	@CsvField(pos = 7)
	@DatabaseField
	public int exitAfter;
	@CsvField(pos = 8)
	@DatabaseField
	public boolean showCheckWindow;
	/** a modifier screen that opens by itself */
	@CsvField(pos = 9)
	@DatabaseField
	public boolean template;

	/**
	 * buttons and checkWindowButton have no DatabaseField, so ORMLite neither stores nor loads
	 * them. They stay null until the code that loads the screen sets them.
	 */
	public List<Button> buttons;
	public Button checkWindowButton;

	@Override
	public String getTag() {
		return "SCR";
	}

	@Override
	public void debug() {
	}
}
