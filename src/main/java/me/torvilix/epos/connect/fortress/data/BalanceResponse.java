/*
 * Holder for a balance reply with public fields and no JSON annotations, so reading incoming keys
 * relies on fastjson's default field matching. voucherList holds VoucherList entries, each of
 * whose toString prints a labelled multi-line summary.
 */
package me.torvilix.epos.connect.fortress.data;

import java.util.List;

public class BalanceResponse {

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
	public Object preAuthorisationCode;
	public String priceBandID;
	public String realMemberID;
	public Object redeemVoucherResultList;
	public Object tenders;
	public Object tillSlipLines;
	public String totalBalance;
	public int totalDiscountInPence;
	public int tref;
	public int uniqID;
	public int voucherCount;
	public List<VoucherList> voucherList;

}
