/*
 * Holds host control values behind getters only; the fields are protected so subclasses fill them
 * in. Defaults are an empty reference number, an eight-zero trace number and no new keys needed.
 */
package com.valrefen.poilib.host;

public class ControlData
{
    protected String pnsMidTid;
    protected String keyIndex;
    protected String hostTransRefNum = "";
    protected String traceNumber = "00000000";
    protected boolean newKeysNeeded;

    public String getPnsMidTid()
    {
        return pnsMidTid;
    }

    public String getKeyIndex()
    {
        return keyIndex;
    }

    public String getHostTransRefNum()
    {
        return hostTransRefNum;
    }

    public String getTraceNumber()
    {
        return traceNumber;
    }

    public boolean areNewKeysNeeded()
    {
        return newKeysNeeded;
    }
}
