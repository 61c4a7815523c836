/*
 * Holds one transaction line of a batch as strings and renders a six-line text summary of it.
 */
package me.torvilix.epos.hardware.newcastles.data.data;

public class BatchDetailRecord {
	
	public String transactionType;
	public String transactionStatus;
	public String maskedPan;
	public String cardType;
	public String authorizedAmount;
	public String approvalCode;
	public String tipAmount;
	public String referenceNumber;
	public String requestedAmount;
	public String responseCode;
	public String responseText;
	public String cardSwiped;
	public String clerkId;
	public String settleAmount;
	public String transactionTime;
	public String gatewayTxnId;
		
	/**
	 * Labels are padded with spaces so the colons line up; the Approval line shows
	 * transactionStatus, not approvalCode, and any null field prints as the text null.
	 */
	@Override
	public String toString() {
		return "Time    :" + transactionTime + "\n" + 
			   "Card    :" + maskedPan  + "\n" + 
			   "Amt     :" + authorizedAmount  + "\n" + 
			   "Approval:" + transactionStatus  + "\n" + 
			   "Type    :" + transactionType  + "\n" + 
			   "Status  :" + responseText;
	}
}
