/*
 * Fastjson data holder for a balance request; each annotated field is written under the
 * capitalised name in its @JSONField, so renaming a Java field leaves its key unchanged.
 */
package me.torvilix.epos.connect.fortress.data;

import com.alibaba.fastjson.annotation.JSONField;

public class BalanceRequest {
	@JSONField(name = "ACN")
	public int aCN;
	@JSONField(name = "Action")
	public String action;
	@JSONField(name = "Amount")
	public int amount;
	@JSONField(name = "MediaIdentifier")
	public String mediaIdentifier;
	@JSONField(name = "MediaType")
	public int mediaType;
	@JSONField(name = "MemberID")
	public Object memberID;
	@JSONField(name = "OperatorLogin")
	public String operatorLogin;
	@JSONField(name = "POSID")
	public int pOSID;
	public Object tDetails;
	public Object tRedeemedVoucher;
	@JSONField(name = "TillCode")
	public String tillCode;
	@JSONField(name = "TransDescription")
	public Object transDescription;
	@JSONField(name = "TransDescriptionID")
	public int transDescriptionID;
	@JSONField(name = "TransRef")
	public Object transRef;
	@JSONField(name = "UniqID")
	public long uniqID;
}
