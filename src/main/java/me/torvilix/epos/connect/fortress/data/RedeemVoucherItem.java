/*
 * One voucher line redeemed in a DebtRequest, written by fastjson under the capitalised names in
 * each @JSONField.
 */
package me.torvilix.epos.connect.fortress.data;

import com.alibaba.fastjson.annotation.JSONField;

public class RedeemVoucherItem {
	@JSONField(name = "CategoryCode")
	public String categoryCode;
	@JSONField(name = "DiscountAmount")
	public int discountAmount;
	@JSONField(name = "DiscountPercentage")
	public int discountPercentage;
	@JSONField(name = "DiscountType")
	public int discountType;
	@JSONField(name = "ProductCode")
	public String productCode;
	@JSONField(name = "VoucherCode")
	public String voucherCode;

	/**
	 * Defaults for callers that set none: a quantity of one, a redemption ID of zero, and a
	 * non-null sub-voucher code so that key is still written.
	 */
	@JSONField(name = "Quantity")
	public int quantity = 1;
	@JSONField(name = "SubVoucherCode")
	public String subVoucherCode = "";
	@JSONField(name = "RedemptionID")
	public int redemptionID = 0;
}
