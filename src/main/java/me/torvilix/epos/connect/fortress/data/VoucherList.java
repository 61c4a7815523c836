/*
 * Voucher entry held in BalanceResponse.voucherList.
 */
package me.torvilix.epos.connect.fortress.data;

public class VoucherList {

	public String categoryCode;
	public int discountAmount;
	public int discountPercentage;
	public int discountType;
	public String longDescription;
	public int mediaType;
	public String productCode;
	public int quantity;
	public String shortDescription;
	public String subVoucherCodes;
	public String subVoucherLongDescription;
	public String subVoucherShortDescription;
	public String voucherCode;
	
	/**
	 * Builds four newline-separated labelled lines, padding the labels so the colons line up, with
	 * a null code or description printed as null.
	 */
	@Override
	public String toString() {
		return "Voucher Code : "+this.voucherCode + "\nProduct Code : "+this.productCode+"\nDescription  : "+this.shortDescription+"\nQuantity     : "+this.quantity;
	}
}
