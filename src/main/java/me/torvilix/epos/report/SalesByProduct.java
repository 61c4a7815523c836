/*
 * Plain holder for one product's sales figures, codes, department and group.
 */
package me.torvilix.epos.report;

public class SalesByProduct {
	public String article_name;
	public String article_code;
	public String barcode;
	public double gross_sales;
	public double net_sales;
	public double totalqty;
	public String department;
	public String group;
}
