/*
 * Records a cash declaration in the ORMLite "cashdeclare" table: who declared it, for which store
 * and terminal, and the total. Non-key fields start with defaults, so an unfilled declaration
 * still has empty strings, a zero total and the creation time.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "cashdeclare")
public class CashDeclare {

    @DatabaseField(id=true)
    public Long id;
    
    @DatabaseField(index=true)
    public int storeID;
    
    @DatabaseField(index=true)
    public int termID;
    
    @DatabaseField
    public String name = "";
    
    @DatabaseField
    public String remark = "";
    
    @DatabaseField
    public Double total = 0D;
    
    @DatabaseField
    public Long employeeID = 0L;
    
    @DatabaseField
    public String employeeName = "";
    
    @DatabaseField
    public Long payID = 1L;

    /**
     * Set to the moment the object is built, not the moment it is saved.
     */
    @DatabaseField
    public Date recordTime =  new Date(System.currentTimeMillis());
    
    /**
     * Has no ORMLite annotation, so the items list is never written to or loaded from the table;
     * it holds entries in memory only.
     */
    List<CashDeclareItem> items =  new ArrayList<CashDeclareItem>();
}
