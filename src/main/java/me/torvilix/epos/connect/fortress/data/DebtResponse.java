/*
 * Holder for a debt reply, matching BalanceResponse field for field except that tenders is a
 * Tenders object, tillSlipLines a list of strings and preAuthorisationCode a String, while
 * voucherList stays untyped.
 */
package me.torvilix.epos.connect.fortress.data;

import java.util.List;

public class DebtResponse {

	public int acn;
	public String action;
	public String allowToSpend;
	public int amount;
	public String comboIDList;
	public Object discountData;
	public String discountLevel;
	public Object email;
	public String errorCode;
	public String errorDesc;
	public int errorNumber;
	public int isDirectAuthEnabled;
	public int mediaType;
	public String memberID;
	public String memberName;
	public String preAuthorisationCode;
	public String priceBandID;
	public String realMemberID;
	public Object redeemVoucherResultList;
	public Tenders tenders;
	public List<String> tillSlipLines;
	public String totalBalance;
	public int totalDiscountInPence;
	public int tref;
	public int uniqID;
	public int voucherCount;
	public Object voucherList;

}
