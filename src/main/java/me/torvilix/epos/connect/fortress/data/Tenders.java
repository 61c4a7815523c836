/*
 * Tender breakdown in a DebtResponse, with paymentCardType left untyped.
 */
package me.torvilix.epos.connect.fortress.data;

public class Tenders {

	public int discount;
	public int ecash;
	public int paymentCard;
	public Object paymentCardType;
	public int storeValue;
}
