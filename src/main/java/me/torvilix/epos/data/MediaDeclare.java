/*
 * A persisted media declaration holds an in-memory list of its item lines. getTotal sums that
 * list, so the lines must be added through getItems before totalling.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "mediadeclare")
public class MediaDeclare {
	@DatabaseField(id = true)
	public Long id;
	@DatabaseField
	public Long typeID=0L;
	@DatabaseField
	public String typeName="";
	@DatabaseField
	public Long employeeID=0L;
	@DatabaseField
	public String employeeName="";
	@DatabaseField
	public Date recordTime=new Date(System.currentTimeMillis());
	@DatabaseField
	public int status=0;
	
	@DatabaseField(index = true)
	public int termID;
	
	@DatabaseField(index = true)
	public int storeID;
	
	/**
	 * This has no DatabaseField, so ORMLite neither saves nor loads it and it starts empty on
	 * every load.
	 */
	private List<MediaDeclareItem> items;
	
	public List<MediaDeclareItem> getItems(){
		if(this.items==null){
			items = new ArrayList<MediaDeclareItem>();			
		}
		return this.items;
	}

	/**
	 * Adds each item total, so an empty list gives 0.0. A null item total throws on unboxing.
	 */
	public Double getTotal(){
		Double result =0D;
		for(int i=0;i<this.getItems().size();i++){
			result += this.items.get(i).total;
		}
		return result;
	}
}
