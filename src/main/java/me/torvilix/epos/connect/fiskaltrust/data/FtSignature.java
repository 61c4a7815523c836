/*
 * Public-field holder for one signature: a long type code, caption, data and an int format number.
 */
package me.torvilix.epos.connect.fiskaltrust.data;

public class FtSignature {

    public long ftSignatureType;
    public String caption;
    public String data;
    public int ftSignatureFormat;
}
