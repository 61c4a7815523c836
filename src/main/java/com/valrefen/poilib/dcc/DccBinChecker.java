/*
 * Contract for testing card bins against a DCC bin list and naming its processor and market.
 */
package com.valrefen.poilib.dcc;

public interface DccBinChecker
{
    boolean isBinInclusive(String bin);
    boolean isBinInclusive(int bin);
    boolean isBinExclusive(String bin);
    boolean isBinExclusive(int bin);
    String getProcessor();
    String getMarket();
    String getDccRateProcessor();
}
