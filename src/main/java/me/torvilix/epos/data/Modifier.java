/*
 * A modifier row is loaded from positional CSV and persisted by ORMLite. Positions 1 to 4 are row
 * metadata that is not stored. The three trailing fields carry no annotation, so they are neither
 * stored nor parsed.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "modifier")
@CsvDataType()
public class Modifier implements WBOItem{
    @CsvField(pos = 1)
	public String tableName;
	@CsvField(pos = 2)
	public String command;
	@CsvField(pos = 3)
	public String effectiveDate;
	@CsvField(pos = 4)
	public Boolean sendToNetwork;
    /**
     * This is a plain column, not the table id, so ORMLite does not key rows on it.
     */
    @CsvField(pos = 5)
	@DatabaseField
	public Long recordID;
    @CsvField(pos = 6)
	@DatabaseField
	public Integer ModifierIndex;
    @CsvField(pos = 7)
	@DatabaseField
	public int ItemDepartmentLink;    
    @CsvField(pos = 8)
	@DatabaseField
	public int Quantity=1;
    @CsvField(pos = 9)
	@DatabaseField
	public Boolean MenuItem;   
    
	
	public long change_idx=0;
	public long old_parent =0;
	public boolean no_done=false;
    
	@Override
	public String getTag() {
		return "MOD";
	}

	@Override
	public void debug() {
		
	}
}
