/*
 * Voucher record tied to a member and media, adding acn, memberID and mediaIdentifier to the
 * fields VoucherList carries.
 */
package me.torvilix.epos.connect.fortress.data;

public class VoucherDetail {

	public int acn;
	public String categoryCode;
	public int discountAmount;
	public int discountPercentage;
	public int discountType;
	public String longDescription;
	public String mediaIdentifier;
	public int mediaType;
	public String memberID;
	public String productCode;
	public int quantity;
	public String shortDescription;
	public String subVoucherCodes;
	public String subVoucherLongDescription;
	public String subVoucherShortDescription;
	public String voucherCode;
	
	
	/**
	 * Gives a compact code:description form; for example, code V1 and description Free tea give
	 * V1:Free tea, and a null part prints as null.
	 */
	@Override
	public String toString() {
		return this.voucherCode + ":"+this.shortDescription;
	}
}
