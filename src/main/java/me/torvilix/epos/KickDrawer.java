/*
 * Holds the amount for a drawer kick, taken from the current order total or passed in.
 */
package me.torvilix.epos;

public class KickDrawer {
	public double total = 0;
	
	public KickDrawer(){
		total = ePOSApplication.getCurrentOrder().orderTotal;
	}

    public KickDrawer(double kickTotal){
        total = kickTotal;

    }
}
