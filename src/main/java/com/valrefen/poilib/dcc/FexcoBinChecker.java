/*
 * Answers bin queries from a BitSet in which each set bit index is a listed bin. It is built by
 * the bin file parser through the package-private constructor.
 */
package com.valrefen.poilib.dcc;

import java.util.BitSet;

public final class FexcoBinChecker implements DccBinChecker
{
    private static final int MINIMUM_BIN = 100000;
    private static final String DCC_PROCESSOR_NAME = "FEXCO";

    private final String processor;
    private final String market;
    private final BitSet values;

    FexcoBinChecker(final String processor, final String market, BitSet values)
    {
        this.processor = processor;
        this.market = market;
        this.values = values;
    }

    @Override
    public boolean isBinInclusive(String bin)
    {
        return isBinInclusive(Integer.parseInt(bin));
    }

    @Override
    public boolean isBinInclusive(int bin)
    {
        // A bin counts only if it is at least 100000, no greater than one past the highest listed
        // bin, and its bit is set; 99999 gives false.
        return bin <= values.length() && bin >= MINIMUM_BIN && values.get(bin);
    }

    @Override
    public boolean isBinExclusive(String bin)
    {
        return isBinExclusive(Integer.parseInt(bin));
    }

    @Override
    public boolean isBinExclusive(int bin)
    {
        // Uses the same range test as the inclusive check, so a bin outside the range is neither
        // inclusive nor exclusive.
        return bin <= values.length() && bin >= MINIMUM_BIN && !values.get(bin);
    }

    @Override
    public String getProcessor()
    {
        return this.processor;
    }

    @Override
    public String getMarket()
    {
        return this.market;
    }

    /**
     * Counts the set bits, which is the number of distinct bins read.
     */
    int numberOfBins()
    {
        return values.cardinality();
    }

    @Override
    public String getDccRateProcessor() { return DCC_PROCESSOR_NAME; }
}
