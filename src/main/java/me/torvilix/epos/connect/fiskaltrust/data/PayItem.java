/*
 * Public-field holder for one payment line: amount, quantity, description, a long case code with
 * its data, and accounting and money identifiers; no logic.
 */
package me.torvilix.epos.connect.fiskaltrust.data;

public class PayItem {
    public double Amount;
    public String Description;
    public long ftPayItemCase;
    public String ftPayItemCaseData;
    public double Quantity;
    public String AccountNumber;
    public String CostCenter;
    public String MoneyGroup;
    public String MoneyNumber;
}
