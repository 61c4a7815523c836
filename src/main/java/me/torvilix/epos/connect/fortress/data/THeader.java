/*
 * Transaction header inside TDetails, with source identifiers as strings and totals as floats;
 * field names serve as keys.
 */
package me.torvilix.epos.connect.fortress.data;

public class THeader {
	public String Agent;
	public String FGBMemberID;
	public String SaleLocation;
	public String SourceCustomerID;
	public String SourceRecordType;
	public String SourceSystemID;
	public String SourceTillIdentifier;
	public String SupplierTransactionID;
	public String TransactionDateTime;
	public float TransactionDiscountValue;
	public float TransactionMargin;
	public float TransactionPrice;
	public float TransactionTotalPrice;
	public float TransactionVATValue;
	
	/**
	 * Sets FGBMemberID to null; fastjson skips null fields by default, so the key is left out
	 * unless it is assigned.
	 */
	public THeader() {
		this.FGBMemberID = null;
	}
}
