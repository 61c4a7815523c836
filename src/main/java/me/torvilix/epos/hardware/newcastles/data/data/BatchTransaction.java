/*
 * Per-card-type batch totals; every field, including totalCount, is a string, unlike BatchRecord's
 * int totalCount.
 */
package me.torvilix.epos.hardware.newcastles.data.data;

public class BatchTransaction {
	public String returnAmt;
	public String returnCnt;
	public String creditCnt;
	public String totalGratuityAmt;
	public String debitCnt;
	public String saleAmt;
	
	public String totalCount;
	public String saleCnt;
	public String cardType;
	public String creditAmt;
	public String totalAmount;
	public String debitAmt;
}
