/*
 * Holds product and media sales arrays, which start empty rather than null.
 */
package me.torvilix.epos.report;

public class WBOReport {
	public SalesByProduct[] sales_by_product = new SalesByProduct[0];
	public SalesByMedia[] sales_by_media = new SalesByMedia[0];

}
