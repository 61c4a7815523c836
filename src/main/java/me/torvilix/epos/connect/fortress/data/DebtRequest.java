/*
 * Fastjson data holder for a debt request, laid out like BalanceRequest with the same capitalised
 * keys. Unlike it, tDetails and tRedeemedVoucher are typed, holding a TDetails tree and
 * RedeemVoucherItem lines, and transDescriptionID is a long.
 */
package me.torvilix.epos.connect.fortress.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class DebtRequest {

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
	/**
	 * These two fields are unannotated, so their keys follow fastjson's default naming.
	 */
	public TDetails tDetails;
	public List<RedeemVoucherItem> tRedeemedVoucher;
	@JSONField(name = "TillCode")
	public String tillCode;
	@JSONField(name = "TransDescription")
	public String transDescription;
	@JSONField(name = "TransDescriptionID")
	public long transDescriptionID;
	@JSONField(name = "TransRef")
	public String transRef;
	@JSONField(name = "UniqID")
	public long uniqID;
}
