/*
 * Public-field holder for one charged receipt line: amounts, quantity, unit price, VAT rate and
 * amount, product and accounting identifiers, and a long case code with its extra data; it has no
 * logic.
 */
package me.torvilix.epos.connect.fiskaltrust.data;

public class ChargeItem {

    public double Amount;
    public double Quantity;
    public double VATRate;
    public String ProductGroup;
    public String ProductNumber;
    public String ProductBarcode;
    public double UnitPrice;
    public double VATAmount;
    public String CostCenter;
    public String AccountNumber;
    public String Description;
    public String Unit;
    public long ftChargeItemCase;
    public String ftChargeItemCaseData;
}
