package com.valnetia.roamreaderunifiedapi.data;

import java.util.Objects;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): a CA public key to load into the reader.
public class PublicKey {
    private final String rid;
    private final String caPublicKeyIndex;
    private final String modulus;
    private final String exponent;
    private final String checksum;

    public PublicKey(String rid, String caPublicKeyIndex, String modulus, String exponent, String checksum) {
        this.rid = rid;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.modulus = modulus == null ? "" : modulus;
        this.exponent = exponent == null ? "" : exponent;
        this.checksum = checksum == null ? "" : checksum;
    }

    public String getRID() {
        return rid;
    }

    public String getRid() {
        return rid;
    }

    public String getCAPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    public String getModulusOfPublicKey() {
        return modulus;
    }

    public String getExponentOfPublicKey() {
        return exponent;
    }

    public String getChecksum() {
        return checksum;
    }

    /** RID, index, then modulus and exponent each with a length, then the checksum. */
    public String getFormattedString() {
        return rid + caPublicKeyIndex + String.format("%04X", modulus.length() / 2) + modulus
                + String.format("%02X", exponent.length() / 2) + exponent + checksum;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PublicKey && getFormattedString().equals(((PublicKey) o).getFormattedString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFormattedString());
    }
}
