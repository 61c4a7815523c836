package me.torvilix.epos.data;

import java.math.BigDecimal;

import me.torvilix.epos.ePOSApplication;

public class BeeScale {
	public static double getValue(double raw){
		return getValue(raw, 0);
	}
	// scale 0 means the currency's own number of decimals; HKD rounds away from zero
	public static double getValue(double raw, int scale){
		// BigDecimal(double) takes the exact binary value, so rounding can differ from the printed
		// decimal. ROUND_UP moves 1.001 to 1.01 and -1.001 to -1.01.
		return (ePOSApplication.isHKD() ?
				BigDecimal.valueOf(raw).setScale(scale==0?ePOSApplication.currency.getDecimal():scale, BigDecimal.ROUND_UP):
				new BigDecimal(raw).setScale(scale==0?ePOSApplication.currency.getDecimal():scale, BigDecimal.ROUND_HALF_UP)).doubleValue();
	}
}
