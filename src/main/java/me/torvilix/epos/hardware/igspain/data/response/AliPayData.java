/*
 * The response's Alipay and partner transaction IDs, set by JSON parsing.
 */
package me.torvilix.epos.hardware.igspain.data.response;

public class AliPayData {

    public String aliPayTransId;
    public String partnerTransId;
}
