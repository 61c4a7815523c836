/*
 * Card details of a payment; the JSON keys PinVerified and QpsQualified are capitalized, so
 * annotations map them to lowercase fields.
 */
package me.torvilix.epos.hardware.newcastles.data.data;

import com.alibaba.fastjson.annotation.JSONField;

public class Payment {
	public String cardGroup;
	public String cardType;
	public String cardAcquisition;
	public String maskedPan;
	@JSONField(name = "PinVerified")
	public String pinVerified;
	@JSONField(name = "QpsQualified")
	public String qpsQualified;
	public String signatureLine;
}
