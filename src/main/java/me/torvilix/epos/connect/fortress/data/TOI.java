/*
 * Item line listed in TDetails.tItems, with capitalised public fields used directly as keys.
 * Price, margin, discount, VAT and conversion fields are floats, so a value such as 1.5 survives,
 * unlike in TItem, where they are int.
 */
package me.torvilix.epos.connect.fortress.data;

public class TOI {

	public String ActionType;
	public String Campaign;
	public String CampaignCode;
	public String CampaignEventCode;
	public float ConversionFactor;
	public String Currency;
	public float DiscountValue;
	public int LineNumber;
	public float Margin;
	public String NoteDefinitionName;
	public String PC1;
	public String PC2;
	public String PC3;
	public String PC4;
	public String PC5;
	public String PC6;
	public String ProductCode;
	public String ProductDescription;
	public String ProductSupplier;
	public int Quantity;
	public String SpecificDetail;
	public float TotalPrice;
	public String TypeOfTransaction;
	public String UOM;
	public float UnitPrice;
	public float VATValue;
}
