/*
 * Maps stock operation kinds to numeric function IDs and display labels, with a reverse lookup
 * from ID to constant.
 */
package me.torvilix.epos;

public enum STOCK_TYPE {
	MANAGER_COUNT(6106,"Manager Count"),
	CLOSING_STOCK(6107,"Closing Stock"),
	WASTE_1(6108,"Waste 1"),
	WASTE_2(6109,"Waste 2"),
	TRANSFER_IN(6114,"Tranfer In"),
	TRANSFER_OUT(6115,"Transfer Out"),
	LIMITED_QTY(2520,"Manager Count");



	STOCK_TYPE(int function_id,String desc){
		this.function_id=function_id;
		this.desc=desc;
	}

	int function_id;

	String desc;

	public int getValue(){
		return function_id;
	}

	public String getDesc(){
		return desc;
	}

	/**
	 * Linear search over values(); an ID with no constant, e.g. 6110, throws
	 * IllegalArgumentException.
	 */
	public static	STOCK_TYPE getStockTypeEnum(int function_id){
		for(STOCK_TYPE f:values()){
			if(f.function_id==function_id) return f;
		}

		throw new IllegalArgumentException("");
	}


}
