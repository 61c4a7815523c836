/*
 * Transaction body for DebtRequest: one THeader, item lines and payment lines.
 */
package me.torvilix.epos.connect.fortress.data;

import java.util.List;

public class TDetails {
	public THeader tHeader;
	public List<TOI> tItems;
	public List<TPayment> tPayments;
}
