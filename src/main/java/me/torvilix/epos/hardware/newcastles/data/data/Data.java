/*
 * Transaction payload that groups the host, Emv and payment results with amounts and a batch
 * record.
 */
package me.torvilix.epos.hardware.newcastles.data.data;

public class Data {
	public Host host;
	public Emv emv;
	public Payment payment;
	public String totalAmount;
	public String multipleMessage;
	
	public String merchantName;
	public BatchRecord batchRecord;
	
}
