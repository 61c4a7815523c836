package com.valrefen.poilib.host;

import com.valrefen.poilib.InteracData;

/**
 * Host support can optionally provide a MAC calculator and override a block procedure
 */
public abstract class MacCalculator
{
    /**
     * Each method builds the bytes to be MACed for one message direction from the INTERAC data.
     */
    public abstract byte[] getKeyLoadResponseMacBlock(InteracData interacData);

    public abstract byte[] getTransactionRequestMacBlock(InteracData interacData);

    public abstract byte[] getTransactionResponseMacBlock(InteracData interacData);
}
