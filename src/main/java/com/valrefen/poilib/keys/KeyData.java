package com.valrefen.poilib.keys;

/**
 * Working keys sent by the host in a key exchange (hex strings, encrypted under the device's
 * master key) and the MAC (check value) over them.
 */
public class KeyData
{
    /**
     * Fields start null and are filled by the setters. Nothing here checks the hex form or that
     * mac matches the keys.
     */
    private String macKey;
    private String pinKey;
    private String fieldKey;
    private String mac;

    public String getMacKey()
    {
        return macKey;
    }

    public void setMacKey(final String macKey)
    {
        this.macKey = macKey;
    }

    public String getPinKey()
    {
        return pinKey;
    }

    public void setPinKey(final String pinKey)
    {
        this.pinKey = pinKey;
    }

    public String getFieldKey()
    {
        return fieldKey;
    }

    public void setFieldKey(final String fieldKey)
    {
        this.fieldKey = fieldKey;
    }

    public String getMac()
    {
        return mac;
    }

    public void setMac(final String mac)
    {
        this.mac = mac;
    }
}
