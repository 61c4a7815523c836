/*
 * Batch summary with counts and amounts held as strings, plus per-card totals in batchTransactions
 * and per-transaction lines in batchDetailRecords.
 */
package me.torvilix.epos.hardware.newcastles.data.data;

import java.util.List;

public class BatchRecord {
	public String returnAmt;
	public String returnCnt;
	public String openTnxId;
	public String creditCnt;
	public String totalGratuityAmt;
	
	public String batchId;
	public String openUtcDateTime;
	public String debitCnt;
	public String saleAmt;
	public String closeUtcDateTime;
	/**
	 * Unlike the string counters, totalCount is a primitive int, so it reads 0 when never set.
	 */
	public int totalCount;
	
	
	public String saleCnt;
	public String creditAmt;
	public String totalAmount;
	public String batchStatus;
	public String debitAmt;
	public String batchSeqNbr;
	
	public List<BatchTransaction> batchTransactions;
	public List<BatchDetailRecord> batchDetailRecords;
	
}
