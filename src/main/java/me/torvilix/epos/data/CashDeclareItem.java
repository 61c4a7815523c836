package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cditem")
public class CashDeclareItem {

    /**
     * Both cdid and id are marked uniqueCombo=true, so together they identify one item within one
     * declaration.
     */
    @DatabaseField(uniqueCombo=true)
    public Long cdid;
    
    @DatabaseField(uniqueCombo=true)
    public Long id;
    
    @DatabaseField
    public String name = "";
    
    @DatabaseField
    public String remark = "";
    
    @DatabaseField
    public Double total = 0D;
    
    @DatabaseField
    public Long payID = 0L;
}
