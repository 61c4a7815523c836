/*
 * Pairs a chosen price level, -1 for none, with the time its range ends.
 */
package me.torvilix.epos.data;

public class PriceLevelResult {
    public int pricelevel;
    public String nextTo;

    public PriceLevelResult(int pricelevel, String nextTo){
        this.pricelevel = pricelevel;
        this.nextTo = nextTo;
    }

}
