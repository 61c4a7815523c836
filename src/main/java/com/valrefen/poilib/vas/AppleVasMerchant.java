/*
 * Merchant entry tagged VasType.APPLE that carries a URL, a filter and an encryption flag.
 * Instances can only be made through the create overloads, which chain down to the three-argument
 * form, so every instance holds the fixed APPLE_VAS_FILTER. The shorter overloads default the URL
 * to "" and the encryption flag to true.
 */
package com.valrefen.poilib.vas;

@SuppressWarnings("unused")
public class AppleVasMerchant extends VasMerchant {

    private static final String APPLE_VAS_FILTER = "0100000000";
    private final String url;
    private final String filter;
    private final boolean encryptedFlag;

    public static AppleVasMerchant create(String id) {
        return create(id, true);
    }

    public static AppleVasMerchant create(String id, boolean encrypted) {
        return create(id, "", encrypted);
    }

    public static AppleVasMerchant create(String id, String url, boolean encrypted) {
        return new AppleVasMerchant(id, url, APPLE_VAS_FILTER, encrypted);
    }

    private AppleVasMerchant(String id, String url, String filterFlags, boolean encrypted) {
        super(id, VasType.APPLE);

        this.url = url;
        this.filter = filterFlags;
        this.encryptedFlag = encrypted;
    }

    public String getUrl() {
        return url;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isEncryptedFlag() {
        return encryptedFlag;
    }
}
