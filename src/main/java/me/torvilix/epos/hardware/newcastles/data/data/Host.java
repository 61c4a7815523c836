/*
 * Host authorization result; referenceNumber is a long, and tipAmount starts as "0" unless set.
 */
package me.torvilix.epos.hardware.newcastles.data.data;

public class Host {
	public String totalAmount;
	public String responseCode;
	public String responseText;
	public String approvalCode;
	public long referenceNumber;
	public String tranNo;
	public String tipAmount = "0";
	public String baseAmount;
	public String respDateTime;
}
