/*
 * Works out the GST already contained in a tax-inclusive order total and formats it as a
 * two-decimal string.
 */
package me.torvilix.epos.currency;

import java.text.DecimalFormat;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Tax;

public class SGPUtils {

	public static DecimalFormat F5 = new DecimalFormat("0.00;-0.00");
	
	public static double getGST(Order order, Tax tax){
		// Takes the tax share out of a gross amount, then rounds it with BeeScale: a total of 107
		// at Rate 7 gives 107*7/107 = 7.00.
		return BeeScale.getValue(order.getTotal()*tax.Rate/(tax.Rate+100));
	}
	
	public static String getTaxString(Order order, Tax tax){
		return F5.format(getGST(order,tax));
	}
	
}
