/*
 * Payment line listed in TDetails.tPayments; Amount is a float and the capitalised field names are
 * the keys.
 */
package me.torvilix.epos.connect.fortress.data;

public class TPayment {

	public float Amount;
	public String CreditCardType;
	public String Currency;
	public String FGBMemberID;
	public String FGBTransRef;
	public int PaymentLineNumber;
	public String PaymentMethod;
	public String SourceSystemID;
	public String SupplierTransactionID;
	
}
